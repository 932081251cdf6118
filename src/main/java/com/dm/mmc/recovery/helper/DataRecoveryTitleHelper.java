/*
 * Title recovery helper: lists invalid titles by the current criteria and restores one by id,
 * passing itself as the callback for both calls. After a restore it saves null as the cached title
 * list.
 */
package com.dm.mmc.recovery.helper;

import android.app.Activity;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.recovery.DataRecoveryHelper;
import com.dm.mms.entity.Title;

public class DataRecoveryTitleHelper extends DataRecoveryHelper<Title> {

    protected DataRecoveryTitleHelper(Activity context) {
        super(context);
    }

    @Override
    public void requestInvalidData() {
        apiInstance.listInvalidTitle(criteria, this);
    }

    @Override
    public void recoveryItem(int id) {
        apiInstance.recoveryTitle(id, this);
    }

    @Override
    public void onRecoverySuccess() {
        PreferenceCache.saveTitleList(null);
    }

    @Override
    public int getHelperId() {
        return R.string.data_recovery_title;
    }

}
