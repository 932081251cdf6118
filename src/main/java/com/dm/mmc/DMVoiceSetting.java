/*
 * Builds the speaker voice settings list. Each fill reloads the values from PreferenceCache and
 * adds one row per setting, but the balance, valid and bye rows appear only when the current role
 * has the voice permission. Clicks are dispatched on the row's string-resource id. The enable and
 * voice-type rows toggle a local preference at once. The valid and balance rows send a
 * store-option change and update the row only in its callback. The bye and volume rows open a
 * child list whose choice comes back through a refresh handler. Each path ends by setting the
 * clicked row's description and calling refreshModel.
 */
package com.dm.mmc;

import android.content.Context;
import android.media.AudioManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;

import java.util.List;

public class DMVoiceSetting extends CommonListFragment {
	private int voiceType, voiceVolume;
	private boolean voiceEnable;
	private boolean validEnable, balanceEnable;
	/**
	 * Labels indexed by byeType: 0 is the fixed first label, 1 the woman speaker, 2 the man
	 * speaker; the child bye list uses the same indexes as item ids.
	 */
	private String[] byeTypeStrs;
	private int byeType;

	public DMVoiceSetting(CommonListActivity mActivity) {
		super(mActivity);
	}
	
	/**
	 * Runs at the start of every fillListView, so the rows always reflect the stored preferences
	 * rather than earlier in-memory edits.
	 */
	private void initValues() {
		voiceType = PreferenceCache.getDMSpeakerType(this.mActivity);
		voiceVolume = PreferenceCache.getDMSpeakerVolume(this.mActivity);
		voiceEnable = PreferenceCache.getDMSpeakerEnable(this.mActivity);
		validEnable = PreferenceCache.getDMSpeakerValidEnable();
		balanceEnable = PreferenceCache.getDMSpeakerBalanceEnable(this.mActivity);
		byeType = PreferenceCache.getDMSpeakerByeType(this.mActivity);
		
		// The order here must match the stored byeType, since fillListView and the bye handler
		// index this array directly, so a stored value must be 0, 1 or 2.
		byeTypeStrs = new String[]{"不播放",
				mActivity.getString(R.string.speaker_woman),
				mActivity.getString(R.string.speaker_man)};
		
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		initValues();
		Role role = MemCache.getRole();
		// Managers are checked against "m_svoice" and every other role against "c_svoice"; the
		// result gates three rows below.
		boolean hasPermission = RolePermission.hasPermission(role, (role== Role.MANAGER?"m_svoice":"c_svoice"));

		listModel.add(new CmdListItem(R.string.speaker_enable,
				this.mActivity.getString(R.string.speaker_enable), voiceEnable ? "开":"关"));
		if (hasPermission) {
			listModel.add(new CmdListItem(R.string.speaker_balance_enable,
					this.mActivity.getString(R.string.speaker_balance_enable), balanceEnable ? "开":"关"));
			listModel.add(new CmdListItem(R.string.speaker_valid_enable,
					this.mActivity.getString(R.string.speaker_valid_enable), validEnable ? "开":"关"));
		}
		// Only 1 shows the woman label; any other value, such as 2 or 0, shows the man label.
		String voiceTypeString = voiceType == 1 ? mActivity.getString(R.string.speaker_woman) : mActivity.getString(R.string.speaker_man);
		listModel.add(new CmdListItem(R.string.speaker_type,
				this.mActivity.getString(R.string.speaker_type), voiceTypeString));
		if (hasPermission) {
			listModel.add(new CmdListItem(R.string.speaker_bye,
					this.mActivity.getString(R.string.speaker_bye), byeTypeStrs[byeType]));
		}
		listModel.add(new CmdListItem(R.string.speaker_volume,
				this.mActivity.getString(R.string.speaker_volume), String.valueOf(voiceVolume)));
	}
	
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// cmdStrId is the string resource id the row was built with in fillListView, so each case
		// matches one row.
		switch (item.cmdStrId) {
		case R.string.speaker_enable:
			voiceEnable = !voiceEnable;
			PreferenceCache.setDMSpeakerEnable(this.mActivity, voiceEnable);
			item.cmdDes = voiceEnable ? "开": "关";
			MMCUtil.syncForcePrompt(voiceEnable ? "已开启" : "已关闭");
			refreshModel();
			break;
		case R.string.speaker_valid_enable:
			// Reads the current value from the store options; Boolean.valueOf gives true only for
			// "true" ignoring case, so null or any other text counts as off and a click turns it
			// on.
			boolean validEnable = Boolean.valueOf(PreferenceCache.getStoreOption(Option.VOICE_VALID_ENABLE));
			String validDesc = !validEnable ? "开启" : "关闭";
			StoreOption soption = new StoreOption();
			soption.setKey(Option.VOICE_VALID_ENABLE.getKey());
			soption.setValue(String.valueOf(!validEnable));
			// The row text and prompt change only inside the handler, so the display moves only
			// when changeStoreOption invokes the callback.
			MMCUtil.changeStoreOption(this, "修改"
					+ this.mActivity.getString(R.string.speaker_valid_enable) + "设置为" + validDesc, soption,
					new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object res) {
							item.cmdDes = validDesc;
							MMCUtil.syncForcePrompt("已" + validDesc);
							refreshModel();
						}
					}, false);
			break;
		case R.string.speaker_balance_enable:
			// Same flow as the valid case, for the balance option.
			boolean balanceEnable = Boolean.valueOf(PreferenceCache.getStoreOption(Option.VOICE_BALANCE_ENABLE));
			String balanceDesc = !balanceEnable ? "开启" : "关闭";
			StoreOption storeOption = new StoreOption();
			storeOption.setKey(Option.VOICE_BALANCE_ENABLE.getKey());
			storeOption.setValue(String.valueOf(!balanceEnable));
			MMCUtil.changeStoreOption(this, "修改"
					+ this.mActivity.getString(R.string.speaker_balance_enable) + "设置为" + balanceDesc, storeOption,
					new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object res) {
							item.cmdDes = balanceDesc;
							MMCUtil.syncForcePrompt("已" + balanceDesc);
							refreshModel();
						}
					}, false);
			break;
		case R.string.speaker_type:
			// Flips between 1 and 2; any other stored value, for example 0, becomes 1.
			int newVoiceType = (this.voiceType == 1 ? 2 : 1);
			
			this.voiceType = newVoiceType;
			
			String newSpeakerTypeName;
			switch (newVoiceType) {
			case 1:
				newSpeakerTypeName = this.mActivity.getString(R.string.speaker_woman);;
				break;
			case 2:
				newSpeakerTypeName = this.mActivity.getString(R.string.speaker_man);;
				break;
			default:
				newSpeakerTypeName = this.mActivity.getString(R.string.speaker_tts);
				break;
			}
			PreferenceCache.setDMSpeakerType(this.mActivity, this.voiceType);
			item.cmdDes = newSpeakerTypeName;
			MMCUtil.syncForcePrompt("已设置为：" + newSpeakerTypeName);
			refreshModel();
			break;
		case R.string.speaker_bye:
			// The child list gives its rows ids 0, 1 and 2, and a click passes that id as the tag,
			// which is cast to Integer and stored as the new byeType.
			this.mActivity.enter(new CommonListFragment(this.mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object tag) {
					mActivity.back();
					byeType = (Integer)tag;
					PreferenceCache.setDMSpeakerByeType(mActivity, byeType);
					item.cmdDes = byeTypeStrs[byeType];
					
					// Also rewrites the bye row found in the list model by its id, stopping at the
					// first match.
					List<ListItem> listModel = getListModel();
					for (ListItem listItem : listModel) {
						if (listItem instanceof CmdListItem) {
							CmdListItem cmdListItem = (CmdListItem) listItem;
							if (cmdListItem.cmdStrId == R.string.speaker_bye) {
								cmdListItem.cmdDes = byeTypeStrs[byeType];
								break;
							}
						}
					}
					
					refreshModel();
				}
			}) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					listModel.add(new CmdListItem(0, byeTypeStrs[0]));
					listModel.add(new CmdListItem(1, byeTypeStrs[1]));
					listModel.add(new CmdListItem(2, byeTypeStrs[2]));
				}
				
				@Override
				public void onCmdItemClicked(CmdListItem item) {
					handler.onRefreshRequest(item.cmdStrId);
				}
				
				@Override
				public String getPromptText() {
					return "真人语音结束语播报方式选择";
				}
			});
			break;
			
		case R.string.speaker_volume:
			this.mActivity.enter(new CommonListFragment(this.mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object tag) {
					mActivity.back();
					voiceVolume = PreferenceCache.getDMSpeakerVolume(mActivity);
					item.cmdDes = String.valueOf(voiceVolume);
					refreshModel();
				}
			}) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					AudioManager audioManager =(AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
					// Falls back to 7 when the audio service is unavailable; otherwise the alarm
					// stream's maximum is used, and rows run from 0 to that maximum inclusive, so
					// a maximum of 7 gives 8 rows.
					int maxVolumn = 7;
					if (audioManager != null) {
						maxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					}
					for (int i = 0; i <= maxVolumn; i++) {
						listModel.add(new CmdListItem(i, String.valueOf(i)));
					}
				}
				
				@Override
				public void onCmdItemClicked(CmdListItem item) {
					// The volume is saved before the handler runs; the handler then rereads it
					// from PreferenceCache, so the parent row shows the stored value.
					PreferenceCache.setDMSpeakerVolume(mActivity, item.cmdStrId);
					handler.onRefreshRequest(null);
				}
				
				@Override
				public String getPromptText() {
					return "真人语音音量设置";
				}
			});
			break;
			
		}
	}

	@Override
	public String getPromptText() {
		return this.mActivity.getString(R.string.speaker_setting);
	}
}
