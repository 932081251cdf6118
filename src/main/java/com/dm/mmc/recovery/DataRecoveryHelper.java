/*
 * Base for recovery helpers: it holds the recovery API model and is itself the ApiCallback for
 * both the list query and the recovery request. syncSuccess tells them apart by response type. A
 * QueryResponse becomes a list of DataRecoveryItem for the callback; any other response is treated
 * as a recovery result. Subclasses supply the name resource, the two requests and what to do after
 * a successful recovery.
 */
package com.dm.mmc.recovery;

import android.app.Activity;

import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.BeanListItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.DataRecoveryModel;

import java.util.ArrayList;
import java.util.List;

public abstract class DataRecoveryHelper<T extends BeanListItem> implements ApiCallback<ApiResponse> {

    protected final DataRecoveryModel apiInstance;
    protected OnDataRecoveryCallback<T> callback = null;
    protected final String helperName;
    /**
     * Stored for subclasses to use in their requests; the base class only keeps it.
     */
    protected String criteria = null;

    protected DataRecoveryHelper(Activity activity) {
        apiInstance = ApiModel.Builder.getInstance(DataRecoveryModel.class).context(activity).progress(true).get();
        // getHelperId runs inside this constructor, before subclass fields are initialised, so
        // overrides must not read subclass instance state.
        helperName = activity.getString(getHelperId());
    }

    public abstract int getHelperId();

    public abstract void onRecoverySuccess();

    public void setCallback(OnDataRecoveryCallback<T> callback) {
        this.callback = callback;
    }

    public OnDataRecoveryCallback<T> getCallback() {
        return callback;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public String getCriteria() {
        return criteria;
    }

    public DataRecoveryModel getApiInstance() {
        return apiInstance;
    }

    public abstract void requestInvalidData();

    @Override
    public void syncSuccess(ApiResponse response) {
        if (response instanceof QueryResponse) {
            List<DataRecoveryItem<T>> list = new ArrayList<>();
            // A non-OK query still delivers an empty list, so the fragment shows its no-data
            // dialog.
            if (response.getCode() == IResponseCode.RC_OK) {
                for (BeanListItem item : (List<BeanListItem>) ((QueryResponse) response).getItems()) {
                    //noinspection unchecked
                    list.add(generatorRecoveryItem((T) item));
                }
            }
            // With no callback set, results are dropped; on the recovery path onRecoverySuccess is
            // skipped too.
            if (callback != null) {
                callback.onGetInvalidDataList(list);
            }
        } else {
            if (callback != null) {
                boolean success = response.getCode() == IResponseCode.RC_OK;
                if (success) {
                    onRecoverySuccess();
                }
                // Success uses the helper name plus a fixed suffix; failure shows the server's
                // result text.
                String message = success ? helperName + "成功！" : response.getResult();
                callback.onRecoveryResult(success, message);
            }
        }
    }

    public DataRecoveryItem<T> generatorRecoveryItem(T item) {
        // DataRecoveryItem is abstract, so an empty anonymous subclass is made; override this to
        // change how rows look.
        return new DataRecoveryItem<T>(item) {
        };
    }

    public final DataRecoveryFragment<?> getFragment(CommonListActivity activity) {
        return new DataRecoveryFragment<>(activity, this);
    }

    public abstract void recoveryItem(int id);

    /**
     * The default returns null. DataRecoveryFragment passes this value straight back to its
     * caller.
     */
    public String buildCustomCriteria(String customInput) {
        return null;
    }

    public String getCustomCriteriaName() {
        return null;
    }

    @Override
    public void syncSuccess() {
    }
}
