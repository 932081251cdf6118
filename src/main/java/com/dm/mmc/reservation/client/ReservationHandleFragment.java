/*
 * Lets the user set a reservation's status to handled, refused or finished and posts the change to
 * the server. Choosing refused first opens a picker of refuse reasons stored as a JSON array in a
 * store option, where new reasons can be added and saved. The chosen state and reason are kept in
 * fields and sent as request headers by updataReservation. When the server answers with one of two
 * codes, it offers to resend with force set.
 */
package com.dm.mmc.reservation.client;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.DefaultIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.ReservState;
import com.dm.ui.activity.HomeActivity;

import java.util.List;

/**
 * 预约状态修改窗口
 * （可以直接修改预约的成交状态）
 */
public class ReservationHandleFragment extends CommonListFragment {

    private Reservation reservation;

    /**
     * Starts as the reservation's status note, never null. It is sent as the remark for every
     * state, not only refusals.
     */
    private String refuseReason;

    /**
     * The state to send; it is set before each request, while the reservation itself changes only
     * after the server accepts.
     */
    private ReservState state;

    public ReservationHandleFragment(CommonListActivity activity, Reservation reservation, RefreshRequestHandler handler) {
        super(activity, handler);
        this.reservation = reservation;
        refuseReason = reservation.getStatusNote();
        refuseReason = null == refuseReason ? "" : refuseReason;
        state = reservation.getState();
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Options are plain text items; clicks are matched back to states by comparing
        // descriptions.
        listItems.add(new BeanListItem(ReservState.HANDLED.getDescription()));
        listItems.add(new BeanListItem(ReservState.REFUSE.getDescription()));
        listItems.add(new BeanListItem(ReservState.FINISHED.getDescription()));
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof BeanListItem) {
            String item = ((BeanListItem)listItem).getItem();
            if (ReservState.HANDLED.getDescription().equals(item)) {
                state = ReservState.HANDLED;
                updataReservation(false);
            } else if (ReservState.REFUSE.getDescription().equals(item)) {
                state = ReservState.REFUSE;
                // Inside this anonymous fragment, handler is the lambda passed here. Both picking
                // and adding a reason close the picker, store the reason (blank becomes empty) and
                // post the update.
                mActivity.enter(new CommonListFragment(mActivity, object -> {
                    mActivity.back();
                    String s = (String)object;
                    refuseReason = Fusion.isEmpty(s) ? "" : s;
                    updataReservation(false);
                }) {

                    JSONArray arrReaItem = null;

                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        String temp = PreferenceCache.getStoreOption(Option.RESERVATION_REFUSE_REASON);
                        // The literal text "null" yields two built-in reasons, an empty value
                        // yields none, and any other value is parsed as a JSON array.
                        if("null".equals(temp)){
                            arrReaItem = new JSONArray();
                            arrReaItem.add("预约的时间所有师傅都已有安排，请调整时间后再进行预约，请见谅");
                            arrReaItem.add("预约指定的项目暂时无法安排，请见谅");
                        } else if (Fusion.isEmpty(temp)) {
                            arrReaItem = new JSONArray();
                        } else {
                            arrReaItem = JSON.parseArray(temp);
                        }

                        for (int i = 0; i < arrReaItem.size(); i++) {
                            String text = arrReaItem.get(i).toString();
                            listItems.add(new BeanListItem(text));
                        }
                        listItems.add(new CmdListItem(R.string.add, mActivity.getString(R.string.add)));
                    }
                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        if (item.cmdStrId == R.string.add) {
                            MmcInputDialog.openInput(this, "请输入拒绝该预约的原因，最多输入50个字符", refuseReason, InputType.TYPE_CLASS_TEXT, new Validator() {
                                @Override
                                public String isValid(String content) {
                                    return Fusion.isEmpty(content) ? "输入内容不能为空" : null;
                                }

                                @Override
                                public String getLimitString() {
                                    return "输入内容不能为空";
                                }

                                @Override
                                public int getMaxLength() {
                                    return 50;
                                }

                                @Override
                                public boolean isMultiLine() {
                                    return false;
                                }
                            }, text -> {
                                // The new reason is appended and the whole array is saved as the
                                // store option through the outer fragment. The text is then used
                                // directly as the chosen reason.
                                arrReaItem.add(text);
                                StoreOption option = new StoreOption();
                                option.setKey(Option.RESERVATION_REFUSE_REASON.getKey());
                                option.setValue(arrReaItem.toJSONString());
                                MMCUtil.changeStoreOption(ReservationHandleFragment.this, "更新拒绝预约原因", option);
                                handler.onRefreshRequest(text);
                            });
                        }
                    }

                    @Override
                    public void onDataItemClicked(ListItem listItem) {
                        if (listItem instanceof BeanListItem) {
                            handler.onRefreshRequest(((BeanListItem) listItem).getItem());
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "拒绝预约原因选择界面";
                    }
                });
            } else if (ReservState.FINISHED.getDescription().equals(item)) {
                state = ReservState.FINISHED;
                updataReservation(false);
            }
        }
    }

    private void updataReservation(boolean force) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "处理预约", true);
        dialog.setHeader("storeid",reservation.getStoreId() + "");
        dialog.setHeader("id",reservation.getId() + "");
        dialog.setHeader("status", state.name());
        dialog.setHeader("remark", refuseReason);
        // force is 0 on the first try and 1 only when the user confirms after one of the two
        // flagged failure codes.
        dialog.setHeader("force", force ? "1" : "0");
        dialog.request(MMCUtil.getUrl("api/reservation/status.do"), new DefaultIAsyncPostTask(reservation, false) {
            @Override
            public void onUpdate() {
                HomeActivity.notifyReservationChange();

                // State is copied onto the reservation only after success, and the reason goes to
                // the caller's handler.
                reservation.setState(state);
                handler.onRefreshRequest(refuseReason);
                MMCUtil.syncPrompt("处理预约完成！");
            }

            @Override
            public boolean onFail() {
                // For these two codes the server message is shown with a confirm, and accepting
                // resends with force in place of the usual failure handling. Declining changes
                // nothing.
                if(response.getCode() == 31102 || response.getCode() == 31105){
                    ConfirmDialog.open(mActivity, response.getResult() + "\n是否仍然修改预约状态？", choice -> {
                        if(choice){
                            updataReservation(true);
                        }
                    });
                    return true;
                } else {
                    // Any other failure drops the reservation reference, leaves the screen and
                    // falls back to the default failure handling.
                    reservation = null;
                    mActivity.back();
                    return super.onFail();
                }
            }
        });
    }

    @Override
    public String getPromptText() {
        return "处理预约状态界面";
    }

}
