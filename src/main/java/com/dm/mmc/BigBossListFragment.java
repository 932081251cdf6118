package com.dm.mmc;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.UmPushHelper;
import com.dm.mmc.account.UserInfoListFragment;
import com.dm.mmc.boss.BossSettingFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.activity.Login3rdActivity;
import com.dm.ui.activity.tool.ContentShowActivity;

import java.util.List;
import java.util.Locale;

/**
 * Boss main menu of the list UI: the current store (whose own menu is BossListFragment), the
 * chain stores, boss settings, opening a store, join applications and notices, followed by the
 * account items every main menu ends with.
 */
public class BigBossListFragment extends CommonListFragment {

    /**
     * Push receiver, registered once on the hosting activity; MainActivity unregisters it in
     * onDestroy.
     */
    public static BroadcastReceiver receiver;

    /**
     * True until the boss options have been loaded for this menu. The quick-login path loads them
     * before entering and passes false.
     */
    private boolean needSyncOptions;

    public BigBossListFragment(CommonListActivity activity) {
        this(activity, true);
    }

    public BigBossListFragment(CommonListActivity activity, boolean needSyncOptions) {
        super(activity);
        this.needSyncOptions = needSyncOptions;
        initUM();
    }

    /**
     * A WeChat push makes the boss's device ask for the new message count and, with the voice
     * alert on, announce new messages, as the home screen does.
     */
    private void initUM() {
        if (receiver == null) {
            UmPushHelper helper = UmPushHelper.getInstance();
            new Handler().post(helper::init);
            final Handler countHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    int newCount = data == null ? 0 : data.getInt("newCount", 0);
                    if (newCount > 0 && PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_voice)) {
                        MMCUtil.syncForcePrompt("您有新的微信消息！");
                    }
                }
            };
            receiver = helper.registerReceiver(mActivity, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    AsyncMemCacheUtils.queryWxCustomMessageCount(mActivity, countHandler);
                }
            });
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (needSyncOptions) {
            needSyncOptions = false;
            // Refreshes the list once the options have arrived.
            syncStoreOptions(this, null);
        }
        String currentStoreName = PreferenceCache.getCurrentStoreName(mActivity);
        listModel.add(new MmcListItem(R.string.currentstore,
                mActivity.getString(R.string.currentstore) + currentStoreName));
        listModel.add(new MmcListItem(R.string.chainstoremanager, mActivity));
        listModel.add(new MmcListItem(R.string.boss_settings, mActivity));
        listModel.add(new MmcListItem(R.string.openstore, mActivity));
        long applicantCount = PreferenceCache.getApplicantCount(mActivity);
        if (applicantCount > 0) {
            listModel.add(new MmcListItem(R.string.applicant, String.format(Locale.ENGLISH, "%s(%d)",
                    mActivity.getString(R.string.applicant), applicantCount)));
        } else {
            listModel.add(new MmcListItem(R.string.applicant, mActivity));
        }
        listModel.add(new MmcListItem(R.string.systemnotice, mActivity));
        addAbortItems(mActivity, listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        switch (cmdStrId) {
            case R.string.currentstore:
                mActivity.enter(new BossListFragment(mActivity));
                break;
            case R.string.chainstoremanager:
                mActivity.enter(new StoresListFragment(mActivity));
                break;
            case R.string.boss_settings:
                mActivity.enter(new BossSettingFragment(mActivity));
                break;
            case R.string.openstore:
                mActivity.enter(new StoreInfoListFragment(mActivity));
                break;
            case R.string.applicant:
                mActivity.enter(new ApplicantListFragment(mActivity));
                break;
            case R.string.systemnotice:
                mActivity.enter(new AnnouncementListFragment(mActivity, true));
                break;
            default:
                onAbortItemClick(mActivity, cmdStrId);
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "老板主界面";
    }

    /**
     * Adds the account items that close every main menu: user info, feedback, instructions,
     * about and log out.
     */
    public static void addAbortItems(CommonListActivity activity, List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.userinfo, activity));
        listModel.add(new MmcListItem(R.string.feedback, activity));
        listModel.add(new MmcListItem(R.string.use_instructions, activity));
        listModel.add(new MmcListItem(R.string.abort, activity));
        listModel.add(new MmcListItem(R.string.logout, activity));
    }

    /**
     * Handles the items added by addAbortItems. Callers pass every clicked id, so any other id
     * does nothing here.
     */
    public static void onAbortItemClick(CommonListActivity activity, int cmdStrId) {
        switch (cmdStrId) {
            case R.string.userinfo:
                activity.enter(new UserInfoListFragment(activity));
                break;
            case R.string.feedback:
                activity.enter(new FeedbackListFragment(activity));
                break;
            case R.string.use_instructions:
                activity.enter(new UseInstructionsListFragment(activity));
                break;
            case R.string.abort: {
                Intent intent = new Intent(activity, ContentShowActivity.class);
                intent.putExtra("ContentDetail", "示例企业（c） 2015-2020");
                activity.startActivity(intent);
                break;
            }
            case R.string.logout: {
                // Clears the login as the settings screen does, then opens the login screen with
                // auto-login off.
                PreferenceCache.clearPreference();
                MemCache.setLoginResponse(null);
                Intent intent = new Intent(activity, Login3rdActivity.class);
                intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
                activity.startActivity(intent);
                activity.finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the boss options; the handler is told when they arrive, or with none the list is
     * refreshed.
     */
    public static void syncStoreOptions(CommonListFragment fragment, RefreshRequestHandler handler) {
        MMCUtil.syncStoreOptions(fragment, handler);
    }
}
