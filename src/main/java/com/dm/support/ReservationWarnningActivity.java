/*
 * Shows the reservations that ReservationWarner currently finds in their warning span, and closes
 * itself once none are left. Tapping an item stops the ringtone through the handler the warner
 * passes in. After the user confirms, it posts an update marking the reservation FINISHED. On
 * success it asks the warner to refetch and drops the item from the list.
 */
package com.dm.support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mms.entity.Reservation;
import com.dm.mms.enumerate.ReservState;
import com.dm.ui.activity.HomeActivity;
import com.dm.ui.base.PCListActivity;

import java.util.List;

public class ReservationWarnningActivity extends PCListActivity {
	/**
	 * Assigned by ReservationWarner before the activity starts; message 3 is its ringtone-stop
	 * code.
	 */
	public static Handler warnningHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notifyThemeChange();
		enter(new ReservationsListFragment(this));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A repeat launch while the activity is open rebuilds the list from the warner's current
		// warnings.
		if (mCurrentLevel == 1) {getCurrentLevel().getCurrentPage().refreshListView();}
	}

	private class ReservationsListFragment extends CommonListFragment {
		public ReservationsListFragment(CommonListActivity activity) {
			super(activity);
		}

		@Override
		public void fillListView(List<ListItem> listModel) {
			// Read fresh from the warner, so the dialog matches the span check at the moment it is
			// filled.
			List<Reservation> warningReservations = ReservationWarner.getInstance().getWarningReservations();
			if (Fusion.isEmpty(warningReservations)) {
				ReservationWarnningActivity.this.finish();
			} else {
				listModel.addAll(warningReservations);
			}
		}

		@Override
		public void onDataItemClicked(ListItem item) {
			if (warnningHandler != null) {warnningHandler.sendEmptyMessage(3);}
			if (item instanceof Reservation) {
				final Reservation dependentReservation = (Reservation) item;
				ConfirmDialog.open(mActivity, "确定不再提醒该预约？", Choice -> {if (Choice) {handleReservation(dependentReservation);}});
			}
		}

		private void handleReservation(final Reservation reservation) {
			MmcAsyncPostDialog asyncPostTask = new MmcAsyncPostDialog(mActivity, null, "更新预约");
			asyncPostTask.setHeader("id", String.valueOf(reservation.getId()));
			// FINISHED is one of the states excluded from the warning span, so the refetched
			// reservation no longer alerts.
			asyncPostTask.setHeader("state", ReservState.FINISHED.name());
			asyncPostTask.setHeader("storeid", String.valueOf(reservation.getStoreId()));
			asyncPostTask.request(MMCUtil.getUrl("api/reservation/update.do"), new ApiResponseIAsyncPostTask() {
				@Override
				public boolean onSuccess() {
					HomeActivity.notifyReservationChange();
					MMCUtil.syncForcePrompt("预约不再提醒成功");
					// Refetches so the warner drops the reservation and re-arms its alarm.
					ReservationWarner.getInstance().change();
					List<ListItem> listModel = getListModel();
					listModel.remove(reservation);
					if (Fusion.isEmpty(listModel)) {
						ReservationWarnningActivity.this.finish();
					} else {
						refreshModel();
					}
					return true;
				}
			});
		}

		@Override
		public String getPromptText() {
			return "预约提醒界面";
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any ringtone that is still playing when the dialog goes away.
		if (warnningHandler != null) {warnningHandler.sendEmptyMessage(3);}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
