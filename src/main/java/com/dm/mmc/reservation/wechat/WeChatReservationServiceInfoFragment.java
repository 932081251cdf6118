/*
 * Lists the current store's services sorted by priority, each with its WeChat price. The user can
 * edit a price, or reorder the list locally and then save the order. The working list services is
 * copied once from the cached services, and the move actions change it in place. Each row's
 * command id is its index in that list. An anonymous CommonListFragment serves as an action
 * submenu and sends the chosen action id back through its callback. Price edits are saved at once.
 * Order changes set changePriority, which makes leaving the screen ask for confirmation until
 * saveServicePriority succeeds.
 */
package com.dm.mmc.reservation.wechat;

import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.DefaultIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeChatReservationServiceInfoFragment extends CommonListFragment {
    private List<Service> services;
    /**
     * Set after the first sync request, so an empty cache after that sync shows a prompt instead
     * of syncing again.
     */
    private boolean loadServices = false;
    /**
     * True while the shown order differs from the saved one; isBackConfirm returns it.
     */
    private boolean changePriority = false;
    private final int storeId;

    public WeChatReservationServiceInfoFragment(CommonListActivity mActivity) {
        super(mActivity);
        // Needs a current store in the cache when the fragment is built.
        storeId = AsyncMemCacheUtils.getCurrentStore().getId();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // On the first empty cache, requests a service sync and rebuilds the list when it
        // finishes.
        if (Fusion.isEmpty(PreferenceCache.getStoreServices(storeId))) {
            if (loadServices) {
                MMCUtil.syncPrompt("请添加服务后再试！");
                return;
            }
            loadServices = true;
            MMCUtil.syncServiceList(this, false, storeId, object -> refreshListView());
            return;
        }
        // Copies and sorts only once, so later refreshes keep the user's unsaved reordering.
        if (Fusion.isEmpty(services)) {
            Service[] arr = PreferenceCache.getStoreServices(storeId).toArray(new Service[0]);
            // Sorts by ascending priority; services with equal priority keep their cached order,
            // because sorting an object array is stable.
            Arrays.sort(arr, (o1, o2) -> {
                if (o1.getPriority() == o2.getPriority()) {
                    return 0;
                }
                return o1.getPriority() < o2.getPriority() ? -1 : 1;
            });
            services = new ArrayList<>(Arrays.asList(arr));
        }
        for (int i = 0, size = services.size(); i < size; i++) {
            Service service = services.get(i);
            // The command id is the list index, which onCmdItemClicked uses to find the service.
            listModel.add(new MmcListItem(i, service.getName(), MMCUtil.getFloatToStr(service.getWxprice()) + "元"));
        }
        // The id -1 can never clash with an index.
        listModel.add(new MmcListItem(-1, "保存位置数据"));
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        if(item.cmdStrId == -1) {
            saveServicePriority();
        } else {
            final int cmdStrId = item.cmdStrId;
            // These flags hide the move actions that make no sense at either end of the list.
            boolean top = (item.cmdStrId == 0), bottom = (item.cmdStrId == services.size() - 1);
            mActivity.enter(new CommonListFragment(mActivity, object -> {
                if (object instanceof Integer) {
                    int vid = (Integer) object;
                    Service get = services.get(cmdStrId);
                    // Moves remove the service first and then reinsert it. In [A,B,C], moving B
                    // (index 1) up leaves [A,C] and inserts at 0, giving [B,A,C]. Moving it down
                    // inserts at 2, giving [A,C,B].
                    if (vid != 0) {
                        services.remove(cmdStrId);
                    }
                    switch (vid) {
                        case 0:
                            // Nothing was removed for action 0, so this is the same service as
                            // get.
                            final Service service = services.get(cmdStrId);
                            new SimpleInputDialog.Builder(mActivity)
                                    .title("请输入服务的微信显示价格")
                                    .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                    .resultCallBack(result -> {
                                        if (TextUtils.isEmpty(result)) return;
                                        // Relies on the number validator having accepted the text.
                                        float wxprice = Float.parseFloat(result);
                                        saveServicePrice(item, service, wxprice);
                                    }).validator(MMCUtil.getNumberInputValidator()).build().show();
                            break;
                        case 1:
                            services.add(0, get);
                            changePriority = true;
                            refreshListView();
                            break;
                        case 2:
                            services.add(cmdStrId - 1, get);
                            changePriority = true;
                            refreshListView();
                            break;
                        case 3:
                            services.add(cmdStrId + 1, get);
                            changePriority = true;
                            refreshListView();
                            break;
                        case 4:
                            services.add(get);
                            changePriority = true;
                            refreshListView();
                            break;
                    }
                }
            }) {
                @Override
                public void fillListView(List<ListItem> listModel) {
                    listModel.add(new MmcListItem(0, "修改微信显示价格"));
                    if (!top) listModel.add(new MmcListItem(1, "移至首位"));
                    if (!top) listModel.add(new MmcListItem(2, "上移"));
                    if (!bottom) listModel.add(new MmcListItem(3, "下移"));
                    if (!bottom) listModel.add(new MmcListItem(4, "移至末位"));
                    // With a single service both flags are true and only the price action remains,
                    // so that action is triggered at once.
                    if (top && bottom) handler.onRefreshRequest(0);
                }

                @Override
                public void onCmdItemClicked(CmdListItem item) {
                    // Leaves the submenu before passing the chosen id to the callback.
                    mActivity.back();
                    handler.onRefreshRequest(item.cmdStrId);
                }

                @Override
                public String getPromptText() {
                    return "操作界面";
                }
            });
        }
    }

    @Override
    public boolean isBackConfirm() {
        return changePriority;
    }

    /**
     * Posts the service id and new price. On update it patches the working list at the row's index
     * and updates the row text, using the index the row had when it was clicked.
     */
    private void saveServicePrice(final CmdListItem item, Service service, final float wxprice) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, "修改服务项目微信显示价格", "修改服务项目微信显示价格");
        dialog.setHeader("id", String.valueOf(service.getId()));
        dialog.setHeader("wxprice", String.valueOf(wxprice));
        dialog.request(MMCUtil.getUrl("api/service/update.do"), new DefaultIAsyncPostTask(service, false) {
            @Override
            public void onUpdate() {
                services.get(item.cmdStrId).setWxprice(wxprice);
                item.cmdDes = MMCUtil.getFloatToStr(wxprice) + "元";
                refreshListView();
            }
        });
    }

    /**
     * Collects the ids in the current on-screen order; their order in the JSON array carries the
     * new order.
     */
    private void saveServicePriority() {
        List<Integer> servicesIds = new ArrayList<>();
        for (Service service : services) {
            servicesIds.add(service.getId());
        }
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, "修改服务项目微信显示价格", "修改服务项目微信显示价格");
        dialog.setHeader("ids", JSON.toJSONString(servicesIds));
        dialog.request(MMCUtil.getUrl("api/service/priority.do"), new AsyncPostDialog.IAsyncPostTask() {
            @Override
            public int handleResponse(String value) {
                return JSON.parseObject(value).getIntValue("code");
            }

            @Override
            public boolean onSuccess() {
                // The flag is cleared first so the delayed back skips the confirmation prompt. The
                // store's services are then synced again.
                changePriority = false;
                MMCUtil.syncServiceList(WeChatReservationServiceInfoFragment.this, false, storeId);
                // Closes the screen after a 200 ms delay.
                new Handler().postDelayed(mActivity::back, 200);
                return true;
            }

            @Override
            public boolean onFail() {
                MMCUtil.syncPrompt("保存失败！");
                return true;
            }
        });
    }

    @Override
    public String getBackConfirmPromt() {
        return "您还未保存位置信息，是否退出？";
    }

    @Override
    public String getPromptText() {
        return "微信服务价格和优先级设置";
    }
}
