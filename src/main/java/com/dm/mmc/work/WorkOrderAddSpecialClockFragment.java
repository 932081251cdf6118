/*
 * Form for choosing a service from the store's services and an add-on count, which are handed to
 * the callback on confirm. The list shows the current service, the count (starting at 1) and a
 * confirm row, and each selection updates a field and redraws the list. The fragment never calls
 * back() itself; in WorkOrderAddClockFragment the callback handles leaving it.
 */
package com.dm.mmc.work;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Service;

import java.util.ArrayList;
import java.util.List;

class WorkOrderAddSpecialClockFragment extends CommonListFragment {
	/**
	 * Receives the chosen service and count when the confirm row is clicked.
	 */
	protected interface OnResultCallback {
		public void onResult(Service service, float count);
	}

	private float addCount;
	private Service service;
	private final OnResultCallback callback;

	protected WorkOrderAddSpecialClockFragment(CommonListActivity activity, OnResultCallback callback, Service service) {
		super(activity);

		this.callback = callback;
		this.service = MMCUtil.copyObject(service, Service.class);
		addCount = 1;
	}

	@Override
	public void fillListView(List<ListItem> mItemList) {
		mItemList.add(new MmcListItem(R.string.service, mActivity, this.service.getName()));
		mItemList.add(new MmcListItem(R.string.add_service_count, mActivity, MMCUtil.getFloatToStr(addCount) + "次"));

		mItemList.add(new MmcListItem(R.string.confirm, mActivity));
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdItem) {
		// Rows are told apart by the string resource id they were built with in fillListView.
		switch (cmdItem.cmdStrId) {
		case R.string.service:
			doSelectService();
			break;
		case R.string.add_service_count:
			doSelectCount();
			break;
		case R.string.confirm:
			doConfirm();
			break;
		}
	}

	private void doSelectService() {
		DataSelector.enter(mActivity, PreferenceCache.getStoreServices(), (object) -> {
			// The selector is closed first; a result that is not a Service leaves the current
			// service unchanged.
			mActivity.back();
			if(object instanceof Service) {
				this.service = MMCUtil.copyObject((Service) object, Service.class);
				refreshListView();
			}
		});
	}

	private void doSelectCount() {
		InputDialog.IInputHandler inputHandler = (text) -> {
			// An empty entry reopens the count selector.
			if (text.isEmpty()) {
				this.doSelectCount();
				return;
			}

			float count = Float.parseFloat(text);
			this.addCount = count;
			refreshListView();
		};

		List<Object> tempClocks = new ArrayList<>();
		// Same choices as in WorkOrderAddClockFragment: 0 opens free entry, and the rest run from
		// 0.5 to 5.0 in half steps.
		tempClocks.add(0F);
		for (int i = 1; i <= 10; i++) {
			tempClocks.add(0.5F * i);
		}

		DataSelector.enter(mActivity, tempClocks, (object) -> {
			mActivity.back();

			if (!(object instanceof Float))
				return;
			float count = (float) object;
			if (count == 0) {
				MmcInputDialog.openInput(this, "请输入加钟次数", "1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
						MmcInputDialog.DefaultValidator, inputHandler);
			} else {
				inputHandler.onInput(String.valueOf(count));
			}

		}, (object) -> {
			float count = (float) object;
			if (count == 0)
				return "输入加钟次数";
			else
				return MMCUtil.getFloatToStr(count) + "次";
		});

	}

	private void doConfirm() {
		// Fields are passed as they stand, so the default count of 1 is sent if the count row was
		// never used.
		this.callback.onResult(this.service, this.addCount);
	}
}
