/*
 * Base adapter for CommonListView: the framework getView is sealed and forwards to an abstract
 * variant that also receives whether the row is selected and whether the list is flinging.
 */
package com.elvator.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CommonListAdapter extends BaseAdapter {

	

	/**
	 * 获取item对应的显示对象，该方法为有效方法
	 * 
	 * @param pos
	 * @param convertView
	 * @param parent
	 * @param isSelected
	 * @param isFling
	 * @return
	 */
	public abstract View getView(int pos, boolean isSelected,View convertView, ViewGroup parent, boolean isFling);
	
	
	/**
	 * 仅供{@link CommonListView}使用，转调带选中及fling状态的getView方法
	 * 
	 * @see #getView(int, boolean, View, ViewGroup, boolean)
	 */
	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		if (!(parent instanceof CommonListView)) {
			throw new IllegalArgumentException("CommonListAdapter can only used by CommonListView!");
		}

		CommonListView listView = (CommonListView) parent;
		// 判断是否是选中项的显示对象
		boolean isSelected = pos == listView.getSelectedPosition();

		// 获取列表是否处于fling状态
		boolean isFling = listView.isFling();

		// 获取该项的显示对象类型
		int viewType = getItemViewType(pos);
		// 请求item显示的回调函数
		CommonListView.OnItemShowingListener l = listView.getOnItemShowingListener();
		if (null != l) {
			l.onItemShowing(pos, isFling);
		}
		// 若该项显示对象类型与先前获取的类型不同，则显示对象无法复用
		if (getItemViewType(pos) != viewType) {
			// The showing listener may change the item, so a type that differs after the callback
			// discards the recycled view.
			convertView = null;
		}

		View item = getView(pos, isSelected, convertView, parent, isFling);
		// 如果是选中项，则设置列表的“选中显示对象”
		if (isSelected) {
			// Gives the list a reference to the row built for its selected position.
			listView.setToSelectedView(item);
		}
		return item;
	}

	public void setToSelectedRow(Context ct, int pos, View row) {
	}

	public void setToUnselectedRow(Context ct, int pos, View row) {
	}

	@Override
	public CommonListItem getItem(int position) {
		// Returns null here; adapters with real data override it.
		return null;
	}
}
