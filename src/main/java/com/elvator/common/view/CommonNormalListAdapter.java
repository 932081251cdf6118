/*
 * Base adapter for CommonNormalListView that routes the standard getView to an extended getView,
 * passing false for both the selected and fastScrolling flags.
 */
package com.elvator.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CommonNormalListAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Any other parent is rejected with IllegalArgumentException.
		if (!(parent instanceof CommonNormalListView)) {
			throw new IllegalArgumentException("CommonNormalListAdapter can only used by CommonNormalListView!");
		}
		
		return getView(position, false, convertView, parent, false);
	}

	public abstract View getView(int position, boolean selected,
			View convertView, ViewGroup parent, boolean fastScrolling);
	
	@Override
	public CommonListItem getItem(int position) {
		// Returns null unless a subclass overrides it.
		return null;
	}
	
	/**
	 * Default no-op hooks called when a row loses or gains selection.
	 */
	public void setToUnselectedRow(Context ct, int pos, View row) {
		
	}
	
	public void setToSelectedRow(Context ct, int pos, View row) {
		
	}

}
