/*
 * Lets the user tick several entries of a list and hand the ticked ones back, with subclasses
 * supplying the entries and deciding what happens to the result. fillListView wraps each bean from
 * getListItems in a MultipSelItem, which holds its own selected flag, and brackets them with an
 * "ensure" command and a "select all" command. Clicking a data row toggles one flag, "select all"
 * sets every flag, and "ensure" or a right fling gathers the ticked beans into onSelectedFinish.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.entity.BeanListItem;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipleSelCommonListFragment extends CommonListFragment {

	/**
	 * When true, "ensure" is listed first and "select all" last; the default false puts "select
	 * all" on top and "ensure" at the bottom.
	 */
	private boolean reOptions = false;

	public MultipleSelCommonListFragment(CommonListActivity activity) {
		super(activity);
	}

	public MultipleSelCommonListFragment(CommonListActivity activity, RefreshRequestHandler refreshRequestHandler) {
		super(activity, refreshRequestHandler);
	}

	public MultipleSelCommonListFragment(CommonListActivity activity, RefreshRequestHandler refreshRequestHandler,
			boolean reOptions) {
		super(activity, refreshRequestHandler);
		this.reOptions = reOptions;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (reOptions) {
			listModel.add(new MmcListItem(R.string.ensure, mActivity.getString(R.string.ensure)));
		} else {
			listModel.add(new MmcListItem(R.string.selectall, mActivity.getString(R.string.selectall)));
		}
		// Called on every fill, so each bean gets a new wrapper whose flag starts from the bean's
		// own selected state.
		List<BeanListItem> list = getListItems();
		if (!Fusion.isEmpty(list)) {
			for (BeanListItem item : list) {
				listModel.add(new MultipSelItem(item));
			}
		}
		if (reOptions) {
			listModel.add(new MmcListItem(R.string.selectall, mActivity.getString(R.string.selectall)));
		} else {
			listModel.add(new MmcListItem(R.string.ensure, mActivity.getString(R.string.ensure)));
		}
	}

	protected abstract List<BeanListItem> getListItems();

	protected abstract void onSelectedFinish(List<BeanListItem> itemsSelected);

	@Override
	public void onRightFling() {
		List<ListItem> model = getListModel();
		List<BeanListItem> itemsSelected = new ArrayList<BeanListItem>();
		// Collects beans in list order, skipping command rows, which are not MultipSelItem.
		for (ListItem item : model) {
			if (item instanceof MultipSelItem) {
				MultipSelItem multipSelItem = ((MultipSelItem) item);
				if (multipSelItem.isSelected()) {
					itemsSelected.add(multipSelItem.getBeanListItem());
				}
			}
		}
		// With nothing ticked the user only hears a prompt ("you have not selected any option")
		// and onSelectedFinish is not called.
		if (itemsSelected.size() == 0) {
			MMCUtil.syncForcePrompt("您还没有选中任何选项");
		} else {
			onSelectedFinish(itemsSelected);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// any command other than "ensure" ends with every item set to this state
		boolean selected = false;
		switch (item.cmdStrId) {
		case R.string.ensure:
			onRightFling();
			return;

		case R.string.selectall:
			// Relabels this same command row, so the next click on it reaches the cancel case and
			// the row keeps toggling between the two labels.
			item.cmdStrId = R.string.cancelselectall;
			item.cmdStr = mActivity.getString(R.string.cancelselectall);
			selected = true;
			MMCUtil.syncForcePrompt("已全部选中");
			break;

		case R.string.cancelselectall:
			item.cmdStrId = R.string.selectall;
			item.cmdStr = mActivity.getString(R.string.selectall);
			MMCUtil.syncForcePrompt("已取消全部选中");
			break;
		}
		List<ListItem> model = getListModel();
		for (ListItem listItem : model) {
			if (listItem instanceof MultipSelItem) {
				((MultipSelItem) listItem).setSelected(selected);
			}
		}
		// Redraws the list so every row shows its new status text.
		refreshModel();
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof MultipSelItem) {
			((MultipSelItem) item).toggleSelected();
			refreshModel();
		}
	}

	static class MultipSelItem extends ListItem {

		private final BeanListItem beanListItem;
		private boolean isSelected;

		public MultipSelItem(BeanListItem beanListItem) {
			this.beanListItem = beanListItem;
			// Only the starting value is taken from the bean; later toggles change this flag and
			// never write back to the bean.
			this.isSelected = beanListItem.isSelected();
		}

		@Override
		protected String getItem() {
			return beanListItem.getItem();
		}

		@Override
		protected String getDescription() {
			// With bean description "A", a ticked row reads "A，已选中"; with an empty description it
			// reads only the status.
			String tag = beanListItem.getDescription();
			if (Fusion.isEmpty(tag)) {
				return (!isSelected) ? "未选中" : "已选中";
			} else {
				return tag + "，" + ((!isSelected) ? "未选中" : "已选中");
			}
		}

		@Override
		protected String getSpeakString() {
			return beanListItem.getSpeakString() + "，" + ((isSelected) ? "已选中" : "未选中");
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public void toggleSelected() {
			isSelected = !isSelected;
			MMCUtil.syncPrompt(((isSelected) ? "已选中" : "未选中") + beanListItem.getSpeakString());
		}

		public BeanListItem getBeanListItem() {
			return beanListItem;
		}
	}
}
