/*
 * Builds rows for a CommonListView from CommonListDfItem data, picking one of five bundled layouts
 * per item. getItemViewType turns an item's content into a layout index, and getView inflates or
 * reuses a row tagged with a CommonListDfItemWrapper holding that index, then fills title,
 * descriptions and icon. setToSelectedRow and setToUnselectedRow swap fonts on one row and
 * remember the originals in instance fields. Item fonts, backgrounds and icon sizes fall back to
 * the shared defaults in CommonListDfItem.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;
import com.elvator.common.view.CommonListDfItem.Font;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认的{@link CommonGestureListView}的Adapter类
 * <p>
 * 本类中包含了5种默认的ListItem布局，见{@link #DEFAULT_ITEM_LAYOUTS}，其中使用的元素:
 * <ul>
 * <li>TextView {@code tv_list_item_title},标题文本
 * <li>ImageView {@code iv_list_item_icon},Item图标
 * <li>TextView {@code tv_list_item_description},描述文本
 * <li>TextView {@code tv_list_item_description2},描述文本2
 * </ul>
 * </p>
 * 在需要使用默认ListItem布局的情况下，可以直接使用本类，并传入相关{@link CommonListDfItem}参数<br>
 * 若需要使用自定义的Item布局，需要继承本类，并重写{@code getView}方法
 * 
 *
 */
public class CommonListDfAdapter extends CommonListAdapter {
	/**
	 * Types combine like flags: ICON adds 1, DES adds 2, so both give 3; 4 is chosen outright when
	 * a second description exists. Each value indexes DEFAULT_ITEM_LAYOUTS.
	 */
	public static final int DEFAULT_ITEM_VIEW_BASE = 0;
	public static final int DEFAULT_ITEM_VIEW_ICON = DEFAULT_ITEM_VIEW_BASE + 1;
	public static final int DEFAULT_ITEM_VIEW_DES = DEFAULT_ITEM_VIEW_BASE + 2;
	public static final int DEFAULT_ITEM_VIEW_ICON_DES = DEFAULT_ITEM_VIEW_BASE + 3;
	public static final int DEFAULT_ITEM_VIEW_DES_2 = DEFAULT_ITEM_VIEW_BASE + 4;

	/**
	 * 默认Item布局，一共5种
	 */
	protected static final int[] DEFAULT_ITEM_LAYOUTS = {
			R.layout.common_list_item_base, // 仅有文字
			R.layout.common_list_item_icon, // 图标+文字
			R.layout.common_list_item_description, // 描述+文字
			R.layout.common_list_item_icon_description, // 图标+描述+文字
			R.layout.common_list_item_icon_description2 // 图标+描述+描述2+文字
	};

	/**
	 * 需要显示的Item数据列表
	 */
	protected List<? extends CommonListDfItem> items = null;
	/**
	 * Created from the constructor's Context and used for every row inflation.
	 */
	protected LayoutInflater inflater = null;
	/**
	 * 选中的Item的原本字体
	 */
	private Font unselectedItemDesFont;
	/**
	 * Title font replaced by setToSelectedRow, restored and cleared by setToUnselectedRow; these
	 * fields hold state for one selected row at a time.
	 */
	private Font unselectedItemTitleFont;

	/**
	 * Context used for item drawables, fonts and sizes in getView and getItemViewType.
	 */
	private Context mContext = null;

	/**
	 * 不带Item数据的构造方法
	 * 
	 * @param ct
	 */
	public CommonListDfAdapter(Context ct) {
		this.mContext = ct;
		this.inflater = LayoutInflater.from(ct);
	}

	/**
	 * 生成{@link CommonListDfAdapter}的构造方法
	 * 
	 * @param ct
	 *            Context对象
	 * @param items
	 *            需要显示的AdapterItem数据
	 */
	public CommonListDfAdapter(Context ct,
			List<? extends CommonListDfItem> items) {
		this.mContext = ct;
		this.items = items;
		this.inflater = LayoutInflater.from(ct);
	}

	public CommonListDfAdapter(Context ct, int[] tResouceIds) {
		this(ct, generateItemsFromResource(ct, tResouceIds));
	}

	public void setItemsData(List<CommonListDfItem> items) {
		// A null list is ignored and the previous data stays; no change notification is sent here.
		if (items != null) {
			this.items = items;
		}
	}

	public void setItemsData(Context ct, int[] tResouceIds) {
		if (tResouceIds != null) {
			setItemsData(generateItemsFromResource(ct, tResouceIds));
		}
	}

	/**
	 * 根据参数tResouceIds中的资源ID获取可显示的Item列表
	 * 
	 * @param ct
	 *            调用本方法的Context对象
	 * @param tResouceIds
	 *            需要显示的资源ID列表
	 * @return Item列表
	 */
	private static List<CommonListDfItem> generateItemsFromResource(Context ct,
			int[] tResouceIds) {
		List<CommonListDfItem> list = new ArrayList<CommonListDfItem>();
		// Each resource ID serves as the item ID and as the string resource for the title; no
		// description or icon is set.
		for (int i = 0; i < tResouceIds.length; ++i) {
			// 根据资源ID构造一个基本的ListItem
			CommonListDfItem item = new CommonListDfItem(
					tResouceIds[i] /* 使用资源ID来进行识别 */,
					ct.getResources().getString(tResouceIds[i])/* 调用传入的Context获取该ID对应的Resource的String形式 */,
					null, CommonListDfItem.ICON_ID_NOT_SET, null);
			list.add(item);
		}

		return list;
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public CommonListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns ID_NOT_SET for a position at or beyond the count or for a null entry.
		return getCount() > position && items.get(position) != null ? items
				.get(position).itemId : CommonListDfItem.ID_NOT_SET;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: an item with an icon ID and a non-empty description gives 0|1|2 = 3; a
		// non-empty second description returns 4 before icon and description are checked.
		CommonListDfItem item = this.items.get(position);
		// 包含描述2时使用专门的布局
		if (item.getCommonDescription2() != null
				&& item.getCommonDescription2().toString().length() != 0) {
			return DEFAULT_ITEM_VIEW_DES_2;
		}
		int retType = DEFAULT_ITEM_VIEW_BASE;
		// 根据是否包含图标和是否包含描述来确定使用哪种布局
		// 判断是否包含图标图片
		if (item.getCommonIcon(mContext) != null
				|| item.getCommonIconId() != CommonListDfItem.ICON_ID_NOT_SET) {
			retType |= DEFAULT_ITEM_VIEW_ICON;
		}
		// 判断是否包含描述字符串
		if (item.getCommonDescription() != null
				&& item.getCommonDescription().toString().length() != 0) {
			retType |= DEFAULT_ITEM_VIEW_DES;
		}
		return retType;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of layouts, since every type returned by getItemViewType indexes
		// that array.
		return DEFAULT_ITEM_LAYOUTS.length;
	}

	@Override
	public View getView(int pos, boolean isSelected, View convertView,
			ViewGroup parent, boolean isFling) {
		// A position past the data returns the recycled view untouched.
		if (getCount() <= pos) {
			return convertView;
		}

		CommonListDfItemWrapper wrapper = null;
		// 需要显示的Item
		CommonListDfItem item = this.items.get(pos);
		int viewType = getItemViewType(pos);
		// 判断当前需要显示的ListItem是否可以被复用
		boolean reuseable = false;
		if (null != convertView) {
			// convertView is expected to be a row built here, tagged with its wrapper; a type
			// mismatch forces a new inflation.
			wrapper = (CommonListDfItemWrapper) convertView.getTag();
			if (wrapper.getViewType() != viewType) {
				reuseable = false;
			} else {
				reuseable = true;
			}
		}
		// 如果不可复用，则需要新建一个ViewWrapper
		if (!reuseable) {
			// 新建一个ListItem View
			convertView = inflater.inflate(DEFAULT_ITEM_LAYOUTS[viewType],
					parent, false);
			// 将新建的ListIte View放入ViewWrapper中复用
			wrapper = new CommonListDfItemWrapper(convertView);
			// Storing the type in the tag lets later calls decide whether this row can be reused.
			wrapper.setViewType(viewType);
			convertView.setTag(wrapper);
		}

		// 获取背景
		Drawable bg = item.getBackground(mContext);
		convertView.setBackgroundDrawable(bg == null ? //
				/**/CommonListDfItem.getDefBackground(mContext) //
				: bg);

		// 获取标题内容
		Object titleObj = item.getTransFormedCommonTitle();
		wrapper.getTitleView().setText(titleObj.toString());
		// 获取标题字体设置
		Font titleFont = item.getTitleFont(mContext);
		setFont(
				wrapper.getTitleView(),
				titleFont != null ? //
				/*      */titleFont //
						: CommonListDfItem.getDefTitleFont(mContext));

		// The type is decoded by peeling parts off: 4 fills the second description and continues
		// as 3; 3 or 2 then fill the description and drop to 1 or 0; a remaining 1 means an icon.
		// So 4 fills both descriptions and the icon, while 2 fills only the description.
		if (viewType == DEFAULT_ITEM_VIEW_DES_2) {
			viewType = DEFAULT_ITEM_VIEW_ICON_DES;
			// 获取描述内容
			wrapper.getDesView2().setText(item.getCommonDescription2().toString());
			// 获取描述字体设置
			Font desFont = item.getDesFont(mContext);
			setFont(
					wrapper.getDesView2(),
					desFont != null ? //
					/*    */desFont //
							: CommonListDfItem.getDefDesFont(mContext));

		}

		if (0 <= viewType - DEFAULT_ITEM_VIEW_DES) {
			viewType -= DEFAULT_ITEM_VIEW_DES;
			// 获取描述内容
			wrapper.getDesView().setText(item.getCommonDescription() != null
					? item.getCommonDescription().toString() : "");
			// 获取描述字体设置
			Font desFont = item.getDesFont(mContext);
			setFont(
					wrapper.getDesView(),
					desFont != null ? //
					/*        */desFont //
							: CommonListDfItem.getDefDesFont(mContext));

		}

		// 进行图标操作
		if (0 <= --viewType) {
			// 图标的获取顺序：
			// 1. 多选标志
			// 2. 从item中获取
			// 3. 从资源ID中获取
			ImageView icon = wrapper.getIcon();
			Drawable iconDrawable = null;

			if (item.isMultiSelected()) {
				iconDrawable = mContext.getResources().getDrawable(
						R.drawable.multi_selected);
			} else {
				iconDrawable = item.getCommonIcon(mContext);// item中获取图标
			}

			// 根据资源ID获取Icon
			if (iconDrawable == null) {
				try {
					// ICON_ID_NOT_SET or an unknown ID throws NotFoundException, which is
					// swallowed. The ImageView is then cleared below.
					iconDrawable = mContext.getResources().getDrawable(
							item.getCommonIconId() /* 资源ID获取图标 */);
				} catch (Resources.NotFoundException e) {
					// 资源ID未找到对应的图标
				}
			}

			// 设置图标
			if (iconDrawable != null) {
				icon.setImageDrawable(iconDrawable);
			} else {
				icon.setImageDrawable(null);
			}

			// 设置Icon的显示大小
			Rect iconSize = item.getIconSize(mContext);
			if (iconSize == null) {
				iconSize = CommonListDfItem.getDefIconSize(mContext);
			}
			// The icon's existing layout params are resized in place to the item's size or the
			// shared default.
			ViewGroup.LayoutParams lp = icon.getLayoutParams();
			lp.width = iconSize.width();
			lp.height = iconSize.height();
		}

		// 返回该ListItem对应的View
		return convertView;
	}

	@Override
	public void setToUnselectedRow(Context ct, int pos, View row) {
		if (row != null) {
			CommonListDfItemWrapper wrapper = (CommonListDfItemWrapper) row
					.getTag();
			// Restores the fonts saved by setToSelectedRow; a null saved font makes setFont leave
			// that view unchanged. The saved fonts are cleared even when row is null.
			this.setFont(wrapper.getTitleView(), this.unselectedItemTitleFont);
			this.setFont(wrapper.getDesView(), this.unselectedItemDesFont);
			this.setFont(wrapper.getDesView2(), this.unselectedItemDesFont);
		}
		this.unselectedItemTitleFont = null;
		this.unselectedItemDesFont = null;
	}

	@Override
	public void setToSelectedRow(Context ct, int pos, View row) {
		if (row != null) {
			CommonListDfItemWrapper wrapper = (CommonListDfItemWrapper) row
					.getTag();
			CommonListDfItem item = this.items.get(pos);
			// setFont returns each view's font before the change, or null when the item gives no
			// selected font or the view is absent, so items with no selected fonts leave the row
			// untouched.
			this.unselectedItemTitleFont = this.setFont(wrapper.getTitleView(),
					item.getSelectedTitleFont(ct));
			this.unselectedItemDesFont = this.setFont(wrapper.getDesView(),
					item.getSelectedDesFont(ct));
			Font desFont2 = this.setFont(wrapper.getDesView2(),
					item.getSelectedDesFont(ct));
			// One saved description font serves both description views; the first view's original
			// wins and the second's is used only when the first gave none.
			if (this.unselectedItemDesFont == null) {
				this.unselectedItemDesFont = desFont2;
			}
		}
	}

	/**
	 * 设置字体等信息
	 * 
	 * @param v
	 *            {@code TextView}对象
	 * @param f
	 *            字体信息对象
	 * @return 原本的字体信息
	 */
	public Font setFont(TextView v, Font f) {
		// Size is read and reapplied in pixels so the saved Font can restore it; the saved color
		// is the text's default-state color only.
		Font origin = null;
		if (v != null && f != null) {
			float originSize = v.getTextSize();
			int originColor = v.getTextColors().getDefaultColor();
			origin = new Font(originSize, originColor);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size);
			v.setTextColor(f.color);
		}
		return origin;
	}
}
