/*
 * Bridges CommonListDfItem's getters to simple protected hooks. Subclasses such as FileItem
 * override only the ones they need, and the rest return null or ICON_ID_DEFAULT.
 */
package com.elvator.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elvator.common.view.CommonListDfItem;

public class ListItem extends CommonListDfItem implements Comparable {
	protected boolean actionDirectly = false;
	public boolean isDummy = false;

	protected Drawable getIcon() {
		return null;
	}
	
	protected int getIconResourceId() {
		return CommonListDfItem.ICON_ID_DEFAULT;
	}
	
	protected String getItem() {
		return null;
	}

	protected String getDescription() {
		return null;
	}
	
	protected String getDescription2() {
		return null;
	}

	protected String getSpeakString() {
		return null;
	}

	@Override
	public Object getCommonTitle() {
		return getItem();
	}

	@Override
	public Object getCommonDescription() {
		return getDescription();
	}

	@Override
	public Object getCommonDescription2() {
		return getDescription2();
	}

	@Override
	public int getCommonIconId() {
		return getIconResourceId();
	}

	@Override
	public Drawable getCommonIcon(Context ct) {
		return getIcon();
	}

	@Override
	public String getDfCommonSpeakString(Context ct) {
		return getSpeakString();
	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}
}
