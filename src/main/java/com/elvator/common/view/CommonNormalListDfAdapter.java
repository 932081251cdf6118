/*
 * Adapter that renders CommonListDfItem rows using one of five layouts, chosen by whether an item
 * has an icon, a description or a second description. Items come from a supplied list or are built
 * from string resource ids. getView reuses a recycled row when its tagged wrapper has the same
 * view type, then fills in background, title, descriptions and icon, falling back to the
 * CommonListDfItem defaults. setToSelectedRow applies the selected fonts and saves the ones it
 * replaced, and setToUnselectedRow restores and clears them, so the two are expected to be called
 * in pairs.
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

public class CommonNormalListDfAdapter extends CommonNormalListAdapter {
	/**
	 * Type values index DEFAULT_NORMAL_ITEM_LAYOUTS. ICON and DES add together (base 0, icon 1,
	 * description 2, both 3), while DES_2 is a separate value, 4.
	 */
	public static final int DEFAULT_ITEM_VIEW_BASE				= 0;
	public static final int DEFAULT_ITEM_VIEW_ICON				= 1;
	public static final int DEFAULT_ITEM_VIEW_DES				= 2;
	public static final int DEFAULT_ITEM_VIEW_ICON_DES			= 3;
	public static final int DEFAULT_ITEM_VIEW_DES_2				= 4;
	
	/**
	 * Order must match the type constants, and the length must match getViewTypeCount.
	 */
	protected static final int DEFAULT_NORMAL_ITEM_LAYOUTS[] = {
			R.layout.normal_list_item_base,
			R.layout.normal_list_item_icon,
			R.layout.normal_list_item_description,
			R.layout.normal_list_item_icon_description,
			R.layout.common_list_item_icon_description2,
	};
	
	/**
	 * Stays null until items are set; getCount reports 0 for null.
	 */
	protected List<? extends CommonListDfItem> items 				= null;
	protected LayoutInflater inflater								= null;
	
	private Context mContext										= null;
	
	// fonts to restore when the selected row becomes unselected
	private Font unselectedItemTitleFont;
	private Font unselectedItemDesFont;

	public CommonNormalListDfAdapter(Context ct) {
		mContext = ct;
		inflater = LayoutInflater.from(ct);
	}
	
	public CommonNormalListDfAdapter(Context ct, List<? extends CommonListDfItem> items) {
		this(ct);
		
		this.items = items;
	}
	
	public CommonNormalListDfAdapter(Context ct, int[] tResouceIds) {
		this(ct, generateItemsFromResource(ct, tResouceIds));
	}
	
	public void setItemsData(List<CommonListDfItem> items) {
		// A null list is ignored and the current items are kept; otherwise the list is stored by
		// reference.
		if (items != null) {
			this.items = items;
		}
	}

	public void setItemsData(Context ct, int [] tResouceIds) {
		if (tResouceIds != null) {
			setItemsData(generateItemsFromResource(ct, tResouceIds));
		}
	}
	
	private static List<CommonListDfItem> generateItemsFromResource(Context ct, int [] tResouceIds) {
		List<CommonListDfItem> items = new ArrayList<CommonListDfItem>();
		for (int i = 0; i < tResouceIds.length; ++i) {
			// Each resource id is passed with its resolved string, and the remaining arguments are
			// left unset as null or ICON_ID_NOT_SET.
			items.add(new CommonListDfItem(tResouceIds[i], ct.getResources().getString(tResouceIds[i]), null, CommonListDfItem.ICON_ID_NOT_SET, null));
		}
		
		return items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public CommonListItem getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// An out-of-range position or a null entry yields ID_NOT_SET instead of throwing.
		if (getCount() <= position || items.get(position) == null) {
			return CommonListDfItem.ID_NOT_SET;
		}
		
		return items.get(position).itemId;
	}
	
	@Override
	public int getItemViewType(int position) {
		CommonListDfItem tItem = items.get(position);
		// A non-empty second description wins over every other field. Otherwise bits are added: an
		// item with an icon and a description gets 0 + 1 + 2 = 3.
		if (tItem.getCommonDescription2() != null && tItem.getCommonDescription2().toString().length() != 0) {
			return DEFAULT_ITEM_VIEW_DES_2;
		}
		
		int typeIdx = DEFAULT_ITEM_VIEW_BASE;
		if (tItem.getCommonIcon(mContext) != null || tItem.getCommonIconId() != CommonListDfItem.ICON_ID_NOT_SET) {
			typeIdx += DEFAULT_ITEM_VIEW_ICON;
		}
		
		if (tItem.getCommonDescription() != null && tItem.getCommonDescription().toString().length() != 0) {
			typeIdx += DEFAULT_ITEM_VIEW_DES;
		}
		
		return typeIdx;
	}

	@Override
	public View getView(int position, boolean selected, View convertView,
			ViewGroup parent, boolean fastScrolling) {
		if (getCount() <= position) {
			return convertView;
		}
		
		CommonListDfItem item = items.get(position);
		CommonListDfItemWrapper wrap = null;
		int typeIdx = getItemViewType(position);
		boolean newWrapNeeded = true;

		if (convertView != null) {
			// Assumes the recycled row was tagged by this adapter with a CommonListDfItemWrapper.
			wrap = (CommonListDfItemWrapper)convertView.getTag();

			if (wrap.getViewType() == typeIdx) {
				/* No need to inflate a new view, so set newWrapNeeded to false */
				newWrapNeeded = false;
			}
		}

		if (newWrapNeeded) {
			// Inflated without attaching, because the ListView adds the row itself.
			convertView = inflater.inflate(DEFAULT_NORMAL_ITEM_LAYOUTS[typeIdx], parent, false);

			wrap = new CommonListDfItemWrapper(convertView);
			wrap.setViewType(typeIdx);

			convertView.setTag(wrap);
		}
		
		Drawable background = item.getBackground(mContext);
		if (background == null) {
			background = CommonListDfItem.getDefBackground(mContext);
		}
		// Set on every call, because a recycled row still carries the previous item's background.
		convertView.setBackgroundDrawable(background);
		
		Object title = item.getTransFormedCommonTitle();
		wrap.getTitleView().setText(title.toString());
		Font titleFont = item.getTitleFont(mContext);
		if (titleFont == null) {
			titleFont = CommonListDfItem.getDefTitleFont(mContext);
		}
		
		setFont(wrap.getTitleView(), titleFont);

		// Show description text view
		if (typeIdx == DEFAULT_ITEM_VIEW_DES_2) {
			// The DES_2 layout is then treated as icon plus description, so both later steps also
			// run. For example, 4 becomes 3, the description step leaves 1, and the icon step
			// runs.
			typeIdx = DEFAULT_ITEM_VIEW_ICON_DES;
			wrap.getDesView2().setText(item.getCommonDescription2().toString());
			Font desFont = item.getDesFont(mContext);
			if (desFont == null) {
				desFont = CommonListDfItem.getDefDesFont(mContext);
			}

			setFont(wrap.getDesView2(), desFont);
		}

		// Subtracting decodes the bits. Type 2 gives 0 here, so the icon test (0 − 1) then fails.
		// Type 1 fails this test, and the icon test gives 0 and passes.
		if (typeIdx - DEFAULT_ITEM_VIEW_DES >= 0) {
			typeIdx -= DEFAULT_ITEM_VIEW_DES;
			
			// Only the DES_2 path can reach this with a null description, which is shown as empty.
			wrap.getDesView().setText(item.getCommonDescription() != null ? item.getCommonDescription().toString() : "");
			Font desFont = item.getDesFont(mContext);
			if (desFont == null) {
				desFont = CommonListDfItem.getDefDesFont(mContext);
			}
			
			setFont(wrap.getDesView(), desFont);
		}

		// Show icon view (or icon - description view)
		if (typeIdx - DEFAULT_ITEM_VIEW_ICON >= 0) {
			ImageView icon = wrap.getIcon();
			Drawable iconDrawable = null;
			
			// Multi-selected items show the multi_selected drawable instead of their own icon.
			if (item.isMultiSelected()) {
				iconDrawable = mContext.getResources().getDrawable(R.drawable.multi_selected);
			} else {
				iconDrawable = item.getCommonIcon(mContext);
			}

			// Falls back to the resource id. If it is not found, the ImageView's drawable is
			// cleared.
			if (iconDrawable == null){
				try {
					iconDrawable = mContext.getResources().getDrawable(item.getCommonIconId());
				} catch (Resources.NotFoundException e) {
					icon.setImageDrawable(null);
				}
			}

			if (iconDrawable != null) {
				icon.setImageDrawable(iconDrawable);
			}

			Rect iconSize = item.getIconSize(mContext);
			if (iconSize == null) {
				iconSize = CommonListDfItem.getDefIconSize(mContext);
			}

			// Always set icon LayoutParams, as icon's size may be changed.
			ViewGroup.LayoutParams para = icon.getLayoutParams();
			// Applied on every bind, since a recycled row may hold another item's icon size.
			para.width = iconSize.width();
			para.height = iconSize.height();
			
		}

		return convertView;
	}
	
	@Override
	public void setToUnselectedRow(Context ct, int pos, View row) {
		// The saved fonts are cleared even when the row is null, so a later restore does not use
		// stale values.
		if (row != null) {
			CommonListDfItemWrapper wrap = (CommonListDfItemWrapper)row.getTag();
			// A null saved font makes setFont do nothing, so a row whose fonts were never replaced
			// keeps its current look.
			setFont(wrap.getTitleView(), unselectedItemTitleFont);
			setFont(wrap.getDesView(), unselectedItemDesFont);
		}
		
		unselectedItemTitleFont = null;
		unselectedItemDesFont = null;
	}

	@Override
	public void setToSelectedRow(Context ct, int pos, View row) {
		if (row != null) {
			CommonListDfItemWrapper wrap = (CommonListDfItemWrapper)row.getTag();
			CommonListDfItem item = items.get(pos);

			Font selTitleFont = item.getSelectedTitleFont(ct);
			// setFont returns the row's previous size and color; these are kept for
			// setToUnselectedRow.
			unselectedItemTitleFont = setFont(wrap.getTitleView(), selTitleFont);

			Font selDesFont = item.getSelectedDesFont(ct);
			unselectedItemDesFont = setFont(wrap.getDesView(), selDesFont);
		}
	}
	
	/**
	 * Returns the replaced font only when both the view and the font are non-null. Size is read
	 * and written in pixels, so a restore gives back the same size; only the default color of the
	 * ColorStateList is saved.
	 */
	private Font setFont(TextView v, Font f) {
		Font oldFont = null;

		if (v != null && f != null) {
			float oldSize = v.getTextSize();
			int oldC = v.getTextColors().getDefaultColor();
			oldFont = new Font(oldSize, oldC);

			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, f.size);
			v.setTextColor(f.color);
		}

		return oldFont;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the five entries of DEFAULT_NORMAL_ITEM_LAYOUTS.
		return 5;
	}

}
