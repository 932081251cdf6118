/*
 * Holds the content of one default list row (title, two descriptions, icon drawable or icon
 * resource ID, item ID and multi-select flag) and supplies the fonts, background, icon size and
 * speech text the adapter asks for. Per-item getters such as getTitleFont delegate to static
 * defaults built lazily from resources on first use, chosen by the current ListTouchFormActivity
 * theme and shared by every item until resetDefBackground clears them.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.speaker.Readable;

/**
 * 默认使用的ListItem,也可视为ListItem的基类元素 其中包含了一些默认属性的获取方法的实现<br>
 * (例如获取图标或背景的默认方法)<br>
 * 该类中的getXXXXX与setXXXX方法，可以用来直接简单地获取、设置标题、描述及图标等信息<br>
 * 
 *
 * @see CommonListDfAdapter
 */
public class CommonListDfItem extends CommonListItem {
	/**
	 * 字体设置类<br>
	 * 包含了字体大小与颜色信息，通过TextView#setTextSize(int, float)和
	 * TextView#setTextColor(int)在显示时进行设置
	 * 
	 */
	public static class Font {
		/**
		 * TextView#setTextSize(int unit, float size)中的size的值，单位为像素
		 */
		protected float size;
		/**
		 * TextView#setTextColor(int color)中的color的值
		 */
		protected int color;

		/**
		 * Size is in pixels and color a packed ARGB int, matching how the adapter applies them
		 * with COMPLEX_UNIT_PX and setTextColor.
		 */
		public Font(float pSize, int pColor) {
			this.size = pSize;
			this.color = pColor;
		}
	}



	/**
	 * 默认的图标ID
	 */
	public static final int ICON_ID_DEFAULT = R.drawable.ind_unread;

	/**
	 * 图标的ID未被设置时的情况
	 */
	public static final int ICON_ID_NOT_SET = -1;

	/**
	 * Same value the adapter's getItemId returns for missing entries.
	 */
	public static final int ID_NOT_SET = -1;

	/**
	 * ListItem的ID
	 */
	public int itemId = ID_NOT_SET;
	/**
	 * 默认背景，根据当前主题生成
	 * 
	 * @see CommonListDfItem#getBackground(Context)
	 */
	private static Drawable def_bg = null;

	/**
	 * 默认标题文字属性，根据当前主题生成
	 */
	private static Font def_title_font = null;

	/**
	 * 默认描述文字属性，根据当前主题生成
	 */
	private static Font def_des_font = null;

	/**
	 * 默认图标大小
	 */
	private static Rect def_icon_size = null;

	/**
	 * ListItem中项目名称
	 */
	private Object title = null;

	/**
	 * ListTiem中项目的附加描述<br>
	 * 具体作用由子类实现的方法确定，基类没有特殊用途<br>
	 * <strong>仅提供接口</strong>
	 */
	private Object description = null;
	
	/**
	 * When non-empty, the adapter uses the layout with two description lines for this item.
	 */
	private Object description2 = null;

	/**
	 * ListItem中需要显示的图标的资源ID
	 */
	private int iconId = ICON_ID_NOT_SET;

	/**
	 * ListItme中需要显示的图标<br>
	 * 优先级高于{@code iconId},若该属性不为空，则优先显示该属性描述的图标
	 */
	private Drawable icon = null;

	/**
	 * 是否已经多选。<br>
	 * 若已经多选，则在显示时在此项前标注"多选标志"
	 */
	private boolean isMultiSelected = false;

	/**
	 * Leaves title null, so getTransFormedCommonTitle is what turns it into "" for display and
	 * speech.
	 */
	public CommonListDfItem() {
	}

	/**
	 * @param pTitle
	 *            标题
	 * @param pDescription
	 *            描述
	 * @param pIconId
	 *            图标Drawable资源ID
	 * @param pIcon
	 *            图标
	 * @param pSpeakString
	 *            朗读内容
	 */
	public CommonListDfItem(int pItemId, Object pTitle, Object pDescription,
			int pIconId, Drawable pIcon, Readable pSpeakString) {
		super(pSpeakString);
		this.itemId = pItemId;
		// setCommonTitle stores "" for a null title; description and icon keep null as given.
		this.setCommonTitle(pTitle);
		this.description = pDescription;
		this.iconId = pIconId;
		this.icon = pIcon;
	}
	
	public CommonListDfItem(int pItemId, Object pTitle, Object pDescription, Object pDescription2,
			int pIconId, Drawable pIcon, Readable pSpeakString) {
		super(pSpeakString);
		this.itemId = pItemId;
		this.setCommonTitle(pTitle);
		this.description = pDescription;
		this.description2 = pDescription2;
		this.iconId = pIconId;
		this.icon = pIcon;
	}

	/**
	 * @param pTitle
	 *            标题
	 */
	public CommonListDfItem(int pItemId, Object pTitle) {
		// Builds a title-only item with no description, no icon and no speech text.
		this(pItemId, pTitle, null, ICON_ID_NOT_SET, null, null);
	}

	/**
	 * @param pTitle
	 *            标题
	 * @param pDescription
	 *            描述
	 * @param pIconId
	 *            图标Drawable资源ID
	 * @param pIcon
	 *            图标
	 */
	public CommonListDfItem(int pItemId, Object pTitle, Object pDescription,
			int pIconId, Drawable pIcon) {
		this(pItemId, pTitle, pDescription, pIconId, pIcon, null);
	}

	/**
	 * Instance hook defaulting to the shared background; the adapter still uses the default when
	 * an override returns null.
	 */
	public Drawable getBackground(Context ct) {
		return getDefBackground(ct);
	}

	public static Drawable getDefBackground(Context ct) {
		// If the theme matches neither constant, nothing is built and null is returned, and the
		// next call tries again.
		if (def_bg == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				def_bg = new ColorDrawable(ct.getResources().getColor(
						R.color.common_list_item_bg_normal));
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				def_bg = new ColorDrawable(ct.getResources().getColor(
						R.color.common_list_item_bg_normal_2));
			}
		}
		return def_bg;
	}

	/**
	 * Clears the cached background and fonts so the next getter rebuilds them for the current
	 * theme; the cached icon size is kept.
	 */
	public static void resetDefBackground() {
		def_bg = null;
		def_des_font = null;
		def_title_font = null;
	}

	public Rect getIconSize(Context ct) {
		return getDefIconSize(ct);
	}

	public static Rect getDefIconSize(Context ct) {
		// The icon is square: a common_list_icon_size of 48 px gives a 48 by 48 Rect.
		if (def_icon_size == null) {
			int iconSize = ct.getResources().getDimensionPixelSize(
					R.dimen.common_list_icon_size);
			def_icon_size = new Rect(0, 0, iconSize, iconSize);
		}
		return def_icon_size;
	}

	public Font getTitleFont(Context ct) {
		return getDefTitleFont(ct);
	}

	public static Font getDefTitleFont(Context ct) {
		// Both theme branches read the same size dimension and differ only in the color resource.
		if (def_title_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				float fontSize = ct
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_title_size_normal);
				int fontColor = ct
						.getResources()
						.getColor(R.color.common_list_item_title_color_normal);
				def_title_font = new Font(fontSize, fontColor);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float fontSize = ct
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_title_size_normal);
				int fontColor = ct
						.getResources()
						.getColor(
								R.color.common_list_item_title_color_normal_2);
				def_title_font = new Font(fontSize, fontColor);
			}
		}
		return def_title_font;
	}

	public Font getDesFont(Context ct) {
		return getDefDesFont(ct);
	}

	public static Font getDefDesFont(Context ct) {
		// As with the title font, only the color resource depends on the theme.
		if (def_des_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				float fontSize = ct
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_des_size_normal);
				int fontColor = ct.getResources().getColor(
						R.color.common_list_item_des_color_normal);
				def_des_font = new Font(fontSize, fontColor);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float fontSize = ct
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_des_size_normal);
				int fontColor = ct.getResources().getColor(
						R.color.common_list_item_des_color_normal_2);
				def_des_font = new Font(fontSize, fontColor);
			}
		}
		return def_des_font;
	}

	

	public int getItemHeight(Context ct) {
		return getDefItemHeight(ct);
	}
	
	public int getItemHeight2(Context ct){
		// Read from resources on each call, not cached like the other defaults.
		return ct.getResources().getDimensionPixelSize(R.dimen.common_list_item_height2);
	}

	public static int getDefItemHeight(Context ct) {
		return ct.getResources().getDimensionPixelSize(
				R.dimen.common_list_item_height);
	}

	public Object getCommonTitle() {
		return title;
	}

	/**
	 * Returns "" instead of null, which only a default-constructed item can hold because
	 * setCommonTitle replaces null.
	 */
	public Object getTransFormedCommonTitle() {
		Object titleObj = this.getCommonTitle();
		if (titleObj == null) {
			titleObj = "";
		}
		return titleObj;
	}

	public void setCommonTitle(Object pTitle) {
		if (pTitle == null) {
			pTitle = "";
		}
		this.title = pTitle;
	}

	public Object getCommonDescription() {
		return description;
	}

	public void setCommonDescription(Object pDescription) {
		this.description = pDescription;
	}
	
	public Object getCommonDescription2() {
		return description2;
	}

	public void setCommonDescription2(Object pDescription) {
		this.description2 = pDescription;
	}

	public int getCommonIconId() {
		return iconId;
	}

	public void setCommonIconId(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * The Context is not used here; it is available to overriding classes.
	 */
	public Drawable getCommonIcon(Context context) {
		return icon;
	}

	public void setCommonIcon(Drawable drawable) {
		this.icon = drawable;
	}

	/**
	 * 获取Item默认朗读内容，格式为 标题 + 分隔符 + 描述
	 * 
	 * @param ct
	 *            调用{@link CommonListItem}的{@link Context}
	 * @return 默认朗读内容
	 */
	@Override
	protected String getDfCommonSpeakString(Context ct) {
		// Example: title "Lobby" with a null description gives "Lobby" followed by the short
		// separator string and nothing else.
		Resources res = ct.getResources();
		String itemName = this.getTransFormedCommonTitle().toString();
		Object itemDesObj = this.getCommonDescription();
		if (itemDesObj == null) {
			itemDesObj = "";
		}
		return new StringBuilder().append(itemName)
				.append(res.getString(R.string.speaker_separator_short))
				.append(itemDesObj).toString();
	}

	/**
	 * 获取是否已经多选
	 * 
	 * @return
	 */
	public boolean isMultiSelected() {
		return isMultiSelected;
	}

	/**
	 * 设置是否已经多选
	 * 
	 * @param isMultiSelected
	 */
	public void setMultiSelected(boolean isMultiSelected) {
		// When set, the adapter shows its multi-selected drawable in place of the item's icon.
		this.isMultiSelected = isMultiSelected;
	}

	/**
	 * 获取Item选中时使用的描述字体属性
	 * 
	 * @param ct
	 *            对{@link Context}的引用
	 * @return 选中时Item应当设置的描述字体属性
	 * @see Font
	 */
	public Font getSelectedDesFont(Context ct) {
		// Null means no selected style: the adapter's setFont then changes nothing and saves no
		// original.
		return null;
	}

	/**
	 * 获取Item选中时使用的标题字体属性
	 * 
	 * @param ct
	 *            对{@link Context}的引用
	 * @return 选中时Item应当设置的标题字体属性
	 * @see Font
	 */
	public Font getSelectedTitleFont(Context ct) {
		// Same null contract as the selected description font.
		return null;
	}
}
