/*
 * Builds the reservation reminder settings list from values in PreferenceCache and lets the user
 * edit them. Advance-notice and delay minutes are edited through a generated sub-list, the
 * reminder sound through a ringtone selector, and the speech and dialog reminders by toggling them
 * in place. The minute settings and both toggles are written to PreferenceCache and then
 * ReservationWarner.getInstance().change() is called. The sound row makes no such call here.
 */
package com.dm.mmc.reservation.client;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.support.ReservationRingtoneSelectorActivity;
import com.dm.support.ReservationWarner;

import java.text.MessageFormat;
import java.util.List;

public class ReservationRingSettingListFragment extends CommonListFragment {

	public ReservationRingSettingListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// 预约通知时间
		int warnningTime = PreferenceCache.getReservationWarnningMinutesOnAdance(mActivity);
		// MessageFormat formats the minutes with the default locale's number format. So 60 reads
		// as one hour, 30 becomes "提前30分钟", and in many locales 1500 would show grouping as
		// "1,500".
		listModel.add(new MmcListItem(
				R.string.reservation_notify_time, mActivity.getString(R.string.reservation_notify_time), MessageFormat.format(warnningTime == 60 ? "提前1小时" : "提前{0}分钟", warnningTime)));
		// 预约延迟时间
		int delayTime = PreferenceCache.getReservationEffectMinutesDelayed(mActivity);
		listModel.add(new MmcListItem(
				R.string.reservation_expend_time, mActivity.getString(R.string.reservation_expend_time), MessageFormat.format(delayTime == 60 ? "延迟1小时" : "延迟{0}分钟", delayTime)));
		// 预约提醒声音效果
		String soundEffect = "关闭";
		// The row keeps the "关闭" label when no sound URI is stored, or when RingtoneManager cannot
		// resolve the stored URI to a Ringtone. Otherwise it shows the ringtone's title.
		if(PreferenceCache.getSoundEffect(mActivity) == null) {
			soundEffect = "关闭";
		} else {
			Ringtone ringtone = RingtoneManager.getRingtone(mActivity, Uri.parse(PreferenceCache.getSoundEffect(mActivity)));
			if(ringtone != null) {
				soundEffect = ringtone.getTitle(mActivity);
			}
		}
		listModel.add(new MmcListItem(
				R.string.soundeffect, mActivity.getString(R.string.soundeffect), soundEffect));
		// 预约提醒语音效果
		String speechEffect = PreferenceCache.isSpeechEffectEnabled(mActivity) ? "开启" : "关闭";
		listModel.add(new MmcListItem(
				R.string.speecheffect, mActivity.getString(R.string.speecheffect), speechEffect));
		// 弹窗提醒
		String dialogEffect = PreferenceCache.isDialogEffectEnabled(mActivity) ? "开启" : "关闭";
		listModel.add(new MmcListItem(
				R.string.dialogeffect, mActivity.getString(R.string.dialogeffect), dialogEffect));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch(item.cmdStrId) {
		case R.string.reservation_notify_time:
		case R.string.reservation_expend_time:
			// Copied into a final local so the anonymous fragment below can tell which of the two
			// settings it edits. Both settings share the same list of choices.
			final int cmdStrId = item.cmdStrId;
			CommonListFragment fragment = new CommonListFragment(mActivity) {

				@Override
				public String getPromptText() {
					return cmdStrId == R.string.reservation_expend_time ? "预约有效延迟时间设置界面" : "预约提醒时间设置界面";
				}

				@Override
				public void fillListView(List<ListItem> list) {
					String name = cmdStrId == R.string.reservation_expend_time ? "延迟" : "提前";
					// Ids 0, 1 and 2 are local to this sub-list and are matched in its own
					// onCmdItemClicked, not against resource ids.
					list.add(new MmcListItem(0, name + "30分钟"));
					list.add(new MmcListItem(1, name + "1小时"));
					list.add(new MmcListItem(2, name + "自定义分钟"));
				}

				@Override
				public void onCmdItemClicked(CmdListItem item) {
					switch(item.cmdStrId) {
					case 0:
						setReservationWarnningOption(30);
						mActivity.back();
						break;
					case 1:
						setReservationWarnningOption(60);
						mActivity.back();
						break;
					case 2:
						// The number validator is relied on to keep the text parseable by
						// Integer.parseInt. The value is saved and the sub-list closed only inside
						// the confirm callback.
						MmcInputDialog.openInput(mActivity, "请输入预约提醒提前分钟数", null, null, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), text -> {
							setReservationWarnningOption(Integer.parseInt(text));
							mActivity.back();
						});
						break;
					}
				}

				// Stores the minutes under the delay setting or the advance-notice setting,
				// depending on cmdStrId, then tells ReservationWarner that the settings changed.
				private void setReservationWarnningOption(int option) {
					if(cmdStrId == R.string.reservation_expend_time) {
						PreferenceCache.setReservationEffectMinutesDelayed(ReservationRingSettingListFragment.this, option);
					} else {
						PreferenceCache.setReservationWarnningMinutesOnAdance(ReservationRingSettingListFragment.this, option);
					}
					ReservationWarner.getInstance().change();
				}
				
			};
			mActivity.enter(fragment);
			break;
		case R.string.soundeffect:
			// When MMCUtil.isDMUser() is false, the ringtone selector is started with request code
			// 181. In either case an empty fragment with a blank prompt is entered afterwards.
			if(!MMCUtil.isDMUser()) {
				Intent intent = new Intent(mActivity, ReservationRingtoneSelectorActivity.class);
				mActivity.startActivityForResult(intent, 181);
			}
			
			CommonListFragment soundEffectFragment = new CommonListFragment(mActivity) {
				@Override
				public void fillListView(List<ListItem> listItems) {
				}
			
				@Override
				public String getPromptText() {
					return "";
				}
			};
			mActivity.enter(soundEffectFragment);
			break;
			
		case R.string.speecheffect:
			// Flips the stored flag, announces the new state, sets this row's description directly
			// and redraws the list, then notifies ReservationWarner. The dialog toggle below
			// follows the same order.
			boolean enabled = !PreferenceCache.isSpeechEffectEnabled(mActivity);
			PreferenceCache.setSpeechEffectEnable(mActivity, enabled);
			String text = enabled ? "开启" : "关闭";
			MMCUtil.syncForcePrompt("切换为" + text);
			item.cmdDes = text;
			refreshModel();
			ReservationWarner.getInstance().change();
			break;
		case R.string.dialogeffect:
			boolean enableDialogEffect = !PreferenceCache.isDialogEffectEnabled(mActivity);
			PreferenceCache.setDialogEffectEnable(mActivity, enableDialogEffect);
			String content = enableDialogEffect ? "开启" : "关闭";
			MMCUtil.syncForcePrompt("切换为" + content);
			item.cmdDes = content;
			refreshModel();
			ReservationWarner.getInstance().change();
			break;
		}
	}

	@Override
	public String getPromptText() {
		return "预约提醒设置界面";
	}

}
