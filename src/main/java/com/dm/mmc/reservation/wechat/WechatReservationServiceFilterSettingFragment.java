/*
 * Lets the user choose, per service, whether it can be reserved through WeChat, and posts the
 * resulting hidden set to the server. enter makes sure the cached service list is loaded, syncing
 * it first when empty, before pushing the fragment. The list shows a confirm command followed by
 * one row per service. Tapping a row flips that service's hide flag in place and marks the screen
 * changed. Confirm then either goes back or sends the ids of every hidden service as a JSON array,
 * and syncSuccess(ApiResponse) prompts and returns on success.
 */
package com.dm.mmc.reservation.wechat;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Service;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.AbstractNetModel;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class WechatReservationServiceFilterSettingFragment extends CommonListFragment implements ApiCallback<ApiResponse> {
    /**
     * Set on any row tap, even when a second tap restores the original flag, so confirm will still
     * save in that case.
     */
    private boolean isDataChanged = false;
    /**
     * Holds the list the cache returned at entry; taps change the flags on these Service objects,
     * and doSave reads those flags back.
     */
    private List<Service> fullServices;
    private final ServiceFilterApiClient apiClient;
    private WechatReservationServiceFilterSettingFragment(CommonListActivity parent) {
        super(parent);
        this.apiClient = new ServiceFilterApiClient(parent);
    }

    public static void enter(CommonListActivity parent) {
        // Deferred so the same entry code can run either immediately or after an asynchronous sync
        // succeeds.
        Runnable enterFunc = () -> {
            WechatReservationServiceFilterSettingFragment fragment = new WechatReservationServiceFilterSettingFragment(parent);
            fragment.fullServices = PreferenceCache.getServiceList();
            parent.enter(fragment);
        };

        // A sync happens only when the cached list is missing or empty.
        if (Fusion.isEmpty(PreferenceCache.getServiceList())) {
            AsyncMemCacheUtils.syncServiceList(-1, true, new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... objects) {
                    // A successful sync can still leave the list empty, and that case shows the
                    // same prompt as a failed sync.
                    if (Fusion.isEmpty(PreferenceCache.getServiceList())) {
                        MMCUtil.syncForcePrompt("您还没有添加任何服务项目");
                    }
                    else {
                        enterFunc.run();
                    }
                }

                @Override
                public void asyncFailed(Object... objects) {
                    MMCUtil.syncForcePrompt("您还没有添加任何服务项目");
                }
            });
        } else {
            enterFunc.run();
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new MmcListItem(R.string.confirm, mActivity));

        // Service rows follow the confirm command in the cached list's order.
        for (Service item : fullServices) {
            listItems.add(new ServiceFilterSetting(item));
        }
    }

    @Override
    public void onDataItemClicked(ListItem dataItem) {
        if (dataItem instanceof ServiceFilterSetting) {
            isDataChanged = true;
            ServiceFilterSetting temp = ((ServiceFilterSetting) dataItem);
            Service item = temp.service;
            // The row description is re-read from the flipped flag, so 可预约 becomes 不可预约 and the
            // reverse.
            item.setHideInWechat(!item.isHideInWechat());
            dataItem.setCommonDescription(temp.getDescription());
            refreshModel();
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Only the confirm command is handled; it saves only when some row was tapped.
        if (cmdItem.cmdStrId == R.string.confirm) {
            if (isDataChanged) {
                doSave();
            }
            else {
                mActivity.back();
            }
        }
    }

    private void doSave() {
        // Sends the full hidden set, not just the rows that changed; for example, services 3 and 7
        // hidden give the field value [3,7], and none hidden gives [].
        List<Integer> ids = new ArrayList<>();
        for (Service item : fullServices) {
            if (item.isHideInWechat()) {
                ids.add(item.getId());
            }
        }

        String jsonStr = JSON.toJSONString(ids);
        // The response comes back in syncSuccess(ApiResponse) because this fragment is passed as
        // the callback.
        apiClient.save(jsonStr, this);
    }

    @Override
    public void syncSuccess() {

    }

    @Override
    public void syncSuccess(ApiResponse apiResponse) {
        // A non-OK code shows the server's result text and leaves the screen open, so the user can
        // try again.
        if (apiResponse.getCode() == IResponseCode.RC_OK) {
            MMCUtil.syncForcePrompt("保存成功！");
            mActivity.back();
        }
        else {
            MMCUtil.syncForcePrompt(apiResponse.getResult());
        }
    }

    /**
     * Reads its title and status from the wrapped Service on each call, so a row reflects a toggle
     * without being rebuilt.
     */
    private static class ServiceFilterSetting extends ListItem {
        final Service service;

        ServiceFilterSetting(Service data) {
            this.service = data;
        }

        @Override
        protected String getItem() {
            return this.service.getItem();
        }

        @Override
        protected String getDescription() {
            return this.service.isHideInWechat() ? "不可预约" : "可预约";
        }
    }

    /**
     * A form-encoded POST whose ids field carries the JSON array string built in doSave.
     */
    private interface ServiceFilterApi {
        @FormUrlEncoded
        @POST("api/service/hideInWhat.do")
        Single<ApiResponse> saveServiceFilter(@Field("ids") String ids);
    }

    /**
     * resetApiInstance runs after the context and progress options are set; save relies on the
     * apiInstance it builds.
     */
    private static class ServiceFilterApiClient extends AbstractNetModel<ServiceFilterApi> {
        ServiceFilterApiClient(CommonListActivity activity) {
            this.context(activity);
            this.progress(true);
            this.resetApiInstance();
        }

        void save(String ids, ApiCallback<ApiResponse> callback) {
            this.execute(this.apiInstance.saveServiceFilter(ids), callback);
        }
    }
}
