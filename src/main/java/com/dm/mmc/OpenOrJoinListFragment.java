/*
 * Landing menu offering to open a store, join a store, delete the account or log out. Open and
 * join each push their own fragment. Account deletion is entered only after a confirm dialog
 * returns true. Logout clears the stored and in-memory login and replaces the activity with the
 * login screen.
 */
package com.dm.mmc;

import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.account.DeleteAccountListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.activity.Login3rdActivity;

import java.util.List;

public class OpenOrJoinListFragment extends CommonListFragment {

    public OpenOrJoinListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new CmdListItem(R.string.openstore, mActivity.getString(R.string.openstore)));
        listModel.add(new CmdListItem(R.string.joinstore, mActivity.getString(R.string.joinstore)));
        // Built as an MmcListItem rather than a CmdListItem, yet it is handled by the same command
        // switch under R.string.delete_account.
        listModel.add(new MmcListItem(R.string.delete_account, mActivity));
        listModel.add(new CmdListItem(R.string.logout, mActivity.getString(R.string.logout)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.openstore:
                mActivity.enter(new StoreInfoListFragment(mActivity));
                break;
            case R.string.joinstore:
                mActivity.enter(new StoreSelectListFragment(mActivity));
                break;
            case R.string.delete_account:
                ConfirmDialog.open(mActivity, mActivity.getString(R.string.delete_account_tip), result -> {
                    // Cancelling the dialog does nothing; only a confirmed result opens the
                    // deletion flow.
                    if (!result) {
                        return;
                    }
                    mActivity.enter(new DeleteAccountListFragment(mActivity, true));
                });
                break;
            case R.string.logout:
                logout();
                break;
        }
    }

    private void logout() {
        // Both the persisted preferences and the in-memory login response are cleared before the
        // login screen starts.
        PreferenceCache.clearPreference();
        MemCache.setLoginResponse(null);

        Intent loginActivity = new Intent(getActivity(), Login3rdActivity.class);
        // Passes false so the login screen does not sign straight back in.
        loginActivity.putExtra("INTENT_KEY_AUTO_LOGIN", false);
        getActivity().startActivity(loginActivity);
        // Finishing the current activity stops back navigation from returning to this menu.
        getActivity().finish();
    }

    @Override
    public String getPromptText() {
        return "开店或加入店选择界面";
    }

}
