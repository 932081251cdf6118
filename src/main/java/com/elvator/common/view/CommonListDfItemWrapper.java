/*
 * Caches lookups of the title, description, second-description and icon views inside one inflated
 * row, plus the layout type that row was inflated with, so the adapter can reuse rows without
 * repeated searches.
 */
package com.elvator.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

/**
 * 默认的ListItem的ViewWrapper类<br>
 * 在使用{@link CommonListDfAdapter}时，若不重写
 * {@link CommonListDfAdapter#getView(int, boolean, android.view.View, android.view.ViewGroup, boolean)} 的源方法，
 * 需要注意在调用此构造方法时传入的{@code View}对象为其中加载的ListItem类型
 * 
 *
 * @see CommonListDfAdapter
 */
public class CommonListDfItemWrapper {
	// Item中标题文本元素的引用
	private TextView tvTitle = null;
	// Item中描述文本元素的引用
	private TextView tvDescription = null;
	
	private TextView tvDescription2 = null;
	// Item中图标元素的引用
	private ImageView ivIcon = null;
	// ListItem界面的总元素
	private View base = null;
	/**
	 * ListItem对应的ViewType
	 */
	private int viewType = 0;

	/**
	 * 本类的构造函数，需要的输入参数中的row必须为{@link CommonListDfAdapter}中
	 * 所使用的ListItem元素
	 * 
	 * @param row
	 *            ListItem中的Base View对象
	 */
	public CommonListDfItemWrapper(View row) {
		// A null row is rejected up front because every getter searches inside it.
		if (row == null) {
			throw new IllegalArgumentException(
					"Base view of view wrapper must not be null!");
		}
		this.base = row;
	}

	/**
	 * 获取标题文本元素
	 * 
	 * @return id为tv_list_item_title的TextView
	 */
	public TextView getTitleView() {
		// The first call searches the row and caches the view; if the layout has no view with this
		// ID the result is null, is not cached, and is searched again on the next call.
		if (this.tvTitle == null) {
			this.tvTitle = (TextView) this.base
					.findViewById(R.id.tv_list_item_title);
		}
		return this.tvTitle;
	}

	/**
	 * 获取描述文本元素
	 * 
	 * @return id为tv_list_item_description的TextView
	 */
	public TextView getDesView() {
		if (this.tvDescription == null) {
			this.tvDescription = (TextView) this.base
					.findViewById(R.id.tv_list_item_description);
		}
		return this.tvDescription;
	}
	
	public TextView getDesView2() {
		if (this.tvDescription2 == null) {
			this.tvDescription2 = (TextView) this.base
					.findViewById(R.id.tv_list_item_description2);
		}
		return this.tvDescription2;
	}

	/**
	 * 获取图标元素
	 * 
	 * @return id为iv_list_item_icon的ImageView
	 */
	public ImageView getIcon() {
		if (this.ivIcon == null) {
			this.ivIcon = (ImageView) this.base
					.findViewById(R.id.iv_list_item_icon);
		}
		return this.ivIcon;
	}

	/**
	 * @return ViewType
	 */
	public int getViewType() {
		// Stays 0, the base layout type, until the adapter sets the type it inflated.
		return viewType;
	}

	/**
	 * @param viewType
	 *            设置viewType
	 */
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
