/*
 * ListView that builds a CommonNormalListDfAdapter from the given data and installs it, replacing
 * any previous adapter on every call.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elvator.common.ListItem;

import java.util.List;

public class CommonNormalListView extends ListView {
	
	public CommonNormalListView(Context context) {
		super(context);
	}

	public CommonNormalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonNormalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setItemsData(List<? extends ListItem> items) {
		// The generic cast is unchecked, so every element must be a CommonListDfItem for the
		// adapter to read it.
		setAdapter(new CommonNormalListDfAdapter(getContext(), (List<? extends CommonListDfItem>)items));
	}

	public void setItemsData(int [] tResouceIds) {
		setAdapter(new CommonNormalListDfAdapter(getContext(), tResouceIds));
	}
}
