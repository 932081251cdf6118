/*
 * Lets the user choose whether this phone sends SMS for no store, the current store or all stores,
 * and through which SIM slot, and keeps that choice in a private SharedPreferences file. The
 * settings list feeds onCmdItemClicked, which either clears the file or goes to enterSlotSelect.
 * enterSlotSelect checks SIM readiness, shows a slot picker when both slots are ready, and hands a
 * store id and slot id to saveAndBack. saveAndBack writes the choice only after a confirmation
 * dialog and then notifies SmsService. The getters and getCurrentSettingDes read the same file
 * back, so one cached instance per activity serves both editing and lookup.
 */
package com.dm.mmc.smsservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;

import java.util.List;

public class PreferenceListFragment extends CommonListFragment{

    /**
     * Keys of the preferences file: a store id of -1 means all stores, and an absent slot key
     * reads back as -1, meaning no particular slot.
     */
    static final String SMS_PREFERENCE_NAME = "sms_preference";
    static final String PREFERENCE_BOSSID = "boss_id";
    static final String PREFERENCE_STOREID = "store_id";
    static final String PREFERENCE_SMSSENDER_ENABLE = "sms_device";
    static final String PREFERENCE_SLOTID = "slot_id";

    private final SharedPreferences sp;

    private static PreferenceListFragment mPreferenceListFragment;

    public static PreferenceListFragment getInstance(CommonListActivity mActivity) {
        // A new instance is built whenever the activity differs, so the static field never hands
        // back a fragment bound to another activity.
        if(mPreferenceListFragment==null||mActivity!=mPreferenceListFragment.mActivity) {
            mPreferenceListFragment = new PreferenceListFragment(mActivity);
        }
        return mPreferenceListFragment;
    }

    private PreferenceListFragment(CommonListActivity mActivity){
        super(mActivity);
        sp =  mActivity.getSharedPreferences(SMS_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Each item's id is its string resource id, which onCmdItemClicked compares against.
        listModel.add(new MmcListItem(R.string.notsetted, mActivity.getString(R.string.notsetted)));
        listModel.add(new MmcListItem(R.string.currentstoresmsdevice, mActivity.getString(R.string.currentstoresmsdevice)));
        listModel.add(new MmcListItem(R.string.allstoresmsdevice, mActivity.getString(R.string.allstoresmsdevice)));
    }

    @Override
    public void onCmdItemClicked(final CmdListItem listItem) {
        final int cmdStrId = listItem.cmdStrId;
        if(cmdStrId==R.string.notsetted) {
            // Clearing removes every key, so the getters fall back to -1, -1, false and -1.
            clearSettings();
            MMCUtil.syncForcePrompt("设置成功");
            mActivity.back();
        }else if(cmdStrId==R.string.allstoresmsdevice){
            // -1 is the all-stores marker that getCurrentSettingDes accepts for any current store.
            enterSlotSelect(-1);
        }else if(cmdStrId==R.string.currentstoresmsdevice){
            enterSlotSelect(PreferenceCache.getCurrentStoreId(mActivity));
        }
    }

    private void enterSlotSelect(final int storeId){
        SmsSender sender = SmsSender.getInstance(mActivity);
        // The slot choice is offered only when both SmsSender and SlotNetworkOperater report a
        // multi-SIM device; otherwise slot -1 is used.
        if(sender.isMultipSimDevice()&& SlotNetworkOperater.isMultipSimDevice(mActivity)){
            // If both slots are ready the user picks; if only one is ready it is used directly; if
            // neither is ready only a prompt is shown.
            if(SlotNetworkOperater.getSimState(mActivity, 0) == TelephonyManager.SIM_STATE_READY &&SlotNetworkOperater.getSimState(mActivity, 1) == TelephonyManager.SIM_STATE_READY) {
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        // Item ids 0 and 1 are the slot indexes later passed to saveAndBack.
                        listModel.add(new MmcListItem(0, SlotNetworkOperater.getNetworkOperateName(mActivity, 0) + "卡一"));
                        listModel.add(new MmcListItem(1, SlotNetworkOperater.getNetworkOperateName(mActivity, 1) + "卡二"));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        // The picker is popped before the confirmation opens, so the final back in
                        // saveAndBack leaves the settings list itself.
                        mActivity.back();
                        final int cmdStrId = item.cmdStrId;
                        saveAndBack(storeId, cmdStrId);
                    }

                    @Override
                    public String getPromptText() {
                        return "手机卡选择界面";
                    }
                });
            }else if(SlotNetworkOperater.getSimState(mActivity, 0) == TelephonyManager.SIM_STATE_READY){
                saveAndBack(storeId, 0);
            }else if(SlotNetworkOperater.getSimState(mActivity, 1) == TelephonyManager.SIM_STATE_READY){
                saveAndBack(storeId, 1);
            }else {
                MMCUtil.syncForcePrompt("手机上sim卡未准备好");
            }
        }else{
            if(SlotNetworkOperater.getSimState(mActivity, -1) == TelephonyManager.SIM_STATE_READY){
                saveAndBack(storeId, -1);
            }else{
                MMCUtil.syncForcePrompt("手机上sim卡未准备好");
            }
        }
    }

    private void saveAndBack(final int storeId, final int slotId){
        String noun = "";
        if(storeId==-1) {
            noun += "所有店面短信";
        } else{
            noun += "当前店面短信";
        }
        // The operator name is also looked up for slot -1 and is appended only when it is
        // non-null.
        String operatorName = SlotNetworkOperater.getNetworkOperateName(mActivity, slotId);
        String slotName = null;
        if(slotId==0||slotId==1){
            if(slotId==0){
                slotName="卡一";
            }else{
                slotName="卡二";
            }
        }
        StringBuilder sb = new StringBuilder("您选择把本手机");

        if(operatorName!=null){
            sb.append(operatorName);
        }

        if(slotName!=null){
            sb.append(slotName);
        }

        sb.append("作为"+noun+"的短信发送设备，请在系统设置或者手机管家类程序中允许点明云记账开机自启动，并确保手机卡内余额充足，确定进行此项操作吗？");
        // Nothing is stored unless the user confirms; cancelling leaves the earlier settings in
        // place.
        ConfirmDialog.open(mActivity, sb.toString(), result -> {
            if(result) {
                SharedPreferences.Editor editor = sp.edit();
                // The current boss id is saved so the setting counts only for that same boss, as
                // getCurrentSettingDes checks.
                editor.putInt(PREFERENCE_BOSSID, MemCache.getBossId());
                editor.putInt(PREFERENCE_STOREID, storeId);
                editor.putBoolean(PREFERENCE_SMSSENDER_ENABLE, true);
                // A slot of -1 removes the key instead of storing it, so getSlotId returns its -1
                // default.
                if(slotId>=0){
                    editor.putInt(PREFERENCE_SLOTID, slotId);
                }else{
                    editor.remove(PREFERENCE_SLOTID);
                }
                editor.apply();
                MMCUtil.syncForcePrompt("设置成功！如果短信发送不生效或者失败，请检查权限是否允许本软件\"获取手机信息\"，如提供\"空白通行证\"则无法发送。若无该设置且依旧无法使用，请打开设置\"跳转系统短信发送界面手动发送\"。");
                // apply updates the in-memory preferences at once, so SmsService can read the new
                // values right after this call.
                SmsService.PreferenceChange(mActivity);
                mActivity.back();
            }
        });
    }

    public void clearSettings(){
        sp.edit().clear().apply();
        // SmsService is told about the cleared settings in the same way as after a save.
        SmsService.PreferenceChange(mActivity);
    }

    public int getBossId(){
        // Returns -1 when the value was never saved or has been cleared.
        return sp.getInt(PREFERENCE_BOSSID, -1);
    }

    public int getStoreId(){
        return sp.getInt(PREFERENCE_STOREID, -1);
    }

    public boolean isSmsSenderEnable(){
        return sp.getBoolean(PREFERENCE_SMSSENDER_ENABLE, false);
    }

    public int getSlotId(){
        return sp.getInt(PREFERENCE_SLOTID, -1);
    }

    public String getCurrentSettingDes(){
        int boss_id = getBossId();
        int store_id = getStoreId();
        // The description is produced only when the sender is enabled, the boss matches and the
        // stored store is -1 or the current one; for example, a stored store of 5 with current
        // store 7 gives the not-set text.
        if(isSmsSenderEnable()&&boss_id==MemCache.getBossId()&&(store_id==-1||store_id==PreferenceCache.getCurrentStoreId(mActivity))){

            String noun = "";
            if(store_id==-1) {
                noun += "所有店面短信";
            } else{
                noun += "当前店面短信";
            }

            String operatorName = null;
            String slotName = null;

            int slotId = getSlotId();
            // Unlike saveAndBack, the operator name is queried only for slots 0 and 1, so a
            // single-SIM setting describes no operator.
            if(slotId==0||slotId==1){
                operatorName = SlotNetworkOperater.getNetworkOperateName(mActivity, slotId);
                if(slotId==0){
                    slotName = "卡一";
                }else{
                    slotName = "卡二";
                }
            }

            StringBuilder sb = new StringBuilder("使用本机");

            if(operatorName!=null){
                sb.append(operatorName);
            }

            if(slotName!=null){
                sb.append(slotName);
            }

            sb.append("发送");

            sb.append(noun);

            return sb.toString();

        }else{
            return "未设置";
        }
    }

    @Override
    public String getPromptText() {
        return "短信发送设备设置界面";
    }
}
