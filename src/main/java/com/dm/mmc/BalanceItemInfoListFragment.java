/*
 * Edit form for one income/expense category, used for adding, updating or only viewing depending
 * on `operate`. The name, type and remark are held in fields and shown as rows, and clicks on
 * those rows change the fields without touching any entity. Only the confirm row sends a request.
 * Adding posts a new `BalanceItem` to the create endpoint and, on success, appends it to the
 * `PreferenceCache` list. Updating posts the id and the changed fields, then writes name and
 * remark into the item that was passed in.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BalanceItem;
import com.dm.mms.enumerate.BalanceType;

import java.util.ArrayList;
import java.util.List;

public class BalanceItemInfoListFragment extends CommonInfoListFragment {
	/**
	 * Set only by the three-argument constructor; `updateBalanceItem` dereferences it, so UPDATE
	 * mode must be built through that constructor.
	 */
	private BalanceItem balanceItem = null;
	private BalanceType type;
	private String name;
	private String remark;

	/**
	 * Static, so it is shared by every instance: toggling the type on one form makes later add
	 * forms start with that type.
	 */
	private static BalanceType defaultType = BalanceType.RECEIPT;

	public BalanceItemInfoListFragment(CommonListActivity mActivity) {
		super(mActivity);
		type = defaultType;
	}

	public BalanceItemInfoListFragment(CommonListActivity mActivity,
			CommonListFragment.RefreshRequestHandler handler) {
		super(mActivity, handler);
		type = defaultType;
	}

	public BalanceItemInfoListFragment(CommonListActivity mActivity,
			BalanceItem balanceItem, InfoOperate operate) {
		super(mActivity, operate);
		this.balanceItem = balanceItem;

		// Values are copied into fields so that edits stay local until the update request succeeds
		// and `onUpdate` writes them back.
		name = balanceItem.getName();
		remark = balanceItem.getRemark();
		type = balanceItem.getType();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.name, mActivity
				.getString(R.string.name), name));

		// Type is hidden while updating, and `updateBalanceItem` never sends it, so a type can
		// only be chosen when adding.
		if (operate != InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.type, mActivity
					.getString(R.string.type), type.getDescription()));
		}

		listModel.add(new MmcListItem(R.string.remark, mActivity
				.getString(R.string.remark), remark));

		// CHECK mode gets no confirm row, matching the early return in `onCmdItemClicked`.
		if (operate == InfoOperate.ADD)
			listModel.add(new MmcListItem(R.string.confirmadd, mActivity
					.getString(R.string.confirmadd)));
		else if (operate == InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity
					.getString(R.string.confirmupdate)));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		if (operate == InfoOperate.CHECK)
			return;

		switch (item.cmdStrId) {
		case R.string.name:
			MmcInputDialog.openInput(this, "请输入收支类型名称", name,
					InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator,
					new InputDialog.IInputHandler() {
						@Override
						public void onInput(String s) {
							// The form is marked changed only when the new text differs from the
							// old value; `cmdDes` is then set so the refreshed row shows the new
							// text before it is spoken.
							setChanged(!s.equals(name));
							name = s;
							item.cmdDes = s;
							refreshModel();

							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.type:
			// Flips between the two types, e.g. RECEIPT becomes EXPENSE and EXPENSE becomes
			// RECEIPT, and remembers the choice in `defaultType`.
			setChanged(true);
			type = type == BalanceType.RECEIPT ? BalanceType.EXPENSE
					: BalanceType.RECEIPT;
			defaultType = type;

			item.cmdDes = type.getDescription();
			refreshModel();

			MMCUtil.syncPrompt("切换为" + type.getDescription());
			break;
		case R.string.remark:
			MmcInputDialog.openInput(this, "请输入备注", remark,
					InputType.TYPE_CLASS_TEXT, null,
					new InputDialog.IInputHandler() {
						@Override
						public void onInput(String s) {
							setChanged(!s.equals(remark));
							remark = s;
							item.cmdDes = s;
							refreshModel();

							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.confirmadd:
			// Only adding checks for an empty name; the update path sends whatever name is set.
			if (Fusion.isEmpty(name)) {
				MMCUtil.syncPrompt("名称不能为空，请输入名称");
				return;
			}
			addBalanceItem();
			break;
		case R.string.confirmupdate:
			updateBalanceItem();
			break;
		default:
			break;
		}
	}

	private void addBalanceItem() {
		final BalanceItem balanceItem = new BalanceItem();
		balanceItem.setName(name);
		balanceItem.setType(type);
		balanceItem.setRemark(remark);

		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null,
				"添加收支类型");
		// The whole entity travels as JSON in a request header rather than in a body.
		postDialog.setHeader("balanceitem", balanceItem.toJSONString());
		postDialog.request(MMCUtil.getUrl("api/balanceitem/create.do"),
				new DefaultIAsyncPostTask(balanceItem, true) {
					@Override
					public void onUpdate() {
						List<BalanceItem> balanceItems = PreferenceCache
								.getBalanceItems();
						// The cache is null when the list was never loaded, so a fresh list is
						// started rather than dropping the new item.
						if (balanceItems == null) {
							balanceItems = new ArrayList<BalanceItem>();
						}
						balanceItems.add(balanceItem);
						PreferenceCache.setBalanceItems(balanceItems);

						// With a handler, navigation is left to it; the manager's handler pops
						// this form itself before passing the item on.
						if (handler == null)
							mActivity.back();
						else {
							handler.onRefreshRequest(balanceItem);
						}
					}
				});
	}

	private void updateBalanceItem() {
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null,
				"修改收支类型");
		postDialog.setHeader("id", String.valueOf(balanceItem.getId()));

		// Name and remark are passed along with the current item, so `checkAndAdd` can decide per
		// field what goes into the request.
		MMCUtil.checkAndAdd(postDialog, balanceItem, name, "name");
		MMCUtil.checkAndAdd(postDialog, balanceItem, remark, "remark");

		postDialog.request(MMCUtil.getUrl("api/balanceitem/update.do"),
				new DefaultIAsyncPostTask(balanceItem, false) {
					@Override
					public void onUpdate() {
						// The item given by the manager screen is the same instance held in the
						// cached list, so updating it here also updates that list.
						balanceItem.setName(name);
						balanceItem.setRemark(remark);
						mActivity.back();
					}
				});
	}

	@Override
	public String getPromptText() {
		if (operate == InfoOperate.ADD) {
			return "收支类型添加界面";
		} else if (operate == InfoOperate.UPDATE) {
			return "收支类型修改界面";
		} else if (operate == InfoOperate.CHECK) {
			return "收支类型查看界面";
		}

		// Any other operate value has no prompt.
		return null;
	}

}
