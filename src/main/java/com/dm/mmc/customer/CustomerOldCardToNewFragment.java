/*
 * Lets the user move an existing customer onto a new card by choosing another grade, editing the
 * card serial and choosing whether points carry over, then submitting. doPreFillList builds the
 * selectable grades from the cached grade list, syncing that list first when the cache is empty,
 * and leaves the screen if no other grade is available. Rows are drawn by sectionIds and
 * sourceDesc from newGrade, newSerialNumber and isTransPoints, which the click handlers change
 * before calling refreshListView. confirm checks the grade and asks the user, then doSubmit sends
 * the change through CustomerModel with this fragment as the callback.
 */
package com.dm.mmc.customer;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableListFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;

import java.util.ArrayList;
import java.util.List;

public class CustomerOldCardToNewFragment extends TableListFragment implements ApiCallback<ApiResponse> {
    private final CustomerModel apiClient;

    private final Customer customer;

    private List<CustomerGrade> fullGrades;

    private boolean isTransPoints;
    private String newSerialNumber;
    private CustomerGrade newGrade;

    private CustomerOldCardToNewFragment(CommonListActivity aActivity, final Customer customer) {
        super(aActivity);
        apiClient = ApiModel.Builder.getInstance(CustomerModel.class)
                .context(aActivity)
                .progress(true)
                .get();

        this.customer = customer;
        // The serial starts as the customer's current card number, so it is submitted unchanged
        // unless the user edits it.
        this.newSerialNumber = customer.getSerial();
    }

    public static void enter(CommonListActivity activity, final Customer customer) {
        activity.enter(new CustomerOldCardToNewFragment(activity, customer));
    }

    @Override
    protected boolean doPreFillList() {
        // A non-null fullGrades marks that grade loading has started, so the sync runs at most
        // once per fragment, even while it is still pending.
        if (fullGrades == null) {
            fullGrades = new ArrayList<>();
            List<CustomerGrade> localGrades = PreferenceCache.getCustomerGradeList();
            if (Fusion.isEmpty(localGrades)) {
                // Returns true while the sync runs. Its callback fills fullGrades, and the empty
                // check below is only reached on a later pre-fill.
                MMCUtil.syncCustomerGrades(this, object -> initializeGrades());

                return true;
            } else {
                initializeGrades();
            }
        }

        if (Fusion.isEmpty(fullGrades)) { // 无数据退出
            MMCUtil.syncPrompt("没有可以更换的会员卡类型了！无法进行操作...");
            this.mActivity.back();
            return true;
        }

        return false;
    }

    private void initializeGrades() {
        fullGrades.clear();
        List<CustomerGrade> localGrades = PreferenceCache.getCustomerGradeList();
        if (Fusion.isEmpty(localGrades)) {
            return;
        }

        for (CustomerGrade grade: localGrades) {
            // Skips grades whose readonly is 1 and the grade the customer already holds. For
            // example, cached grades A (current), B (readonly 1) and C leave only C.
            if (grade.getReadonly() != 1 && grade.getId() != customer.getGrade().getId()) {
                fullGrades.add(grade);
            }
        }

        if (fullGrades.size() > 0) { // 默认选择第一张卡
            // The first remaining grade is preselected, so confirm can pass without an explicit
            // choice.
            newGrade = fullGrades.get(0);
        }
    }

    @Override
    protected int[] sectionIds(int section) {
        return new int[] {
                R.string.customername, R.string.phone_number, R.string.grade_type, R.string.cardid,
                R.string.vip_points_trans,
                R.string.confirm
        };
    }

    @Override
    protected boolean sourceIsHide(int srcStrId) {
        switch (srcStrId) {
            case R.string.vip_points_trans:
                // The points row is hidden when the customer has zero points or the chosen grade
                // has pointable 0.
                return customer.getPoints() == 0 || newGrade.getPointable() == 0;
            default:
                return false;
        }
    }

    @Override
    protected String sourceDesc(final int srcStrId) {
        switch (srcStrId) {
            case R.string.customername:
                return customer.getName();
            case R.string.phone_number:
                return customer.getTel();
            case R.string.grade_type:
                return this.newGrade == null ? "未选择" : this.newGrade.getName();
            case R.string.cardid:
                return newSerialNumber;
            case R.string.vip_points_trans:
                return isTransPoints ? "转移积分" : "不转移积分";
            default:
                return null;
        }
    }

    @Override
    public void onCmdItemClicked(final CmdListItem clickedItem) {
        switch (clickedItem.cmdStrId) {
            case R.string.grade_type:
                selectNewGrade();
                break;
            case R.string.vip_points_trans:
                changePointsTransConfig();
                break;
            case R.string.cardid:
                inputSerialNumber();
                break;
            case R.string.confirm:
                confirm();
                break;
            default:
                break;
        }
    }

    private void inputSerialNumber() {
        MmcInputDialog.openInput(this,
                "请输入会员卡号",
                newSerialNumber,
                InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator,
                text -> {
                    newSerialNumber = text;

                    refreshListView();
                });
    }

    private void selectNewGrade() {
        DataSelector.enter(mActivity, this.fullGrades, object -> {
            // Leaves the selector screen first. If the returned object is not a CustomerGrade, the
            // previous grade is kept.
            mActivity.back();

            if (object instanceof CustomerGrade) {
                this.newGrade = (CustomerGrade) object;
            }
            refreshListView();
        });
    }

    private void changePointsTransConfig() {
        // Each tap flips the flag, and the row text follows from sourceDesc after the refresh.
        this.isTransPoints = !this.isTransPoints;

        refreshListView();
    }

    private void confirm() {
        if (newGrade == null) { // 异常校验
            MMCUtil.syncPrompt("您还没有选择正确的会员卡类型");
            return;
        }

        // 转移积分标识
        isTransPoints = isTransPoints && newGrade.getPointable() == 1;

        // The points flag has just been cleared for any grade whose pointable is not 1, so
        // doSubmit sends false for it even if the user turned it on. The submit only runs when the
        // dialog returns true.
        ConfirmDialog.open(mActivity,
                "确认要进行原资料办新卡操作吗？",
                result -> {
                    if (result) {
                        doSubmit();
                    }
                });
    }

    private void doSubmit() {
        // A customer with no vdate is sent as FOREVER with term 0. Otherwise the card is sent as
        // TIMESTAMP with the vdate in epoch milliseconds.
        String termTypeName = customer.getVdate() == null ? CustomerTerm.FOREVER.name() : CustomerTerm.TIMESTAMP.name();
        long term = customer.getVdate() == null ? 0 : customer.getVdate().getTime();
        // Sends the customer id, the points flag, the new serial, the grade id and the term pair
        // derived above. The outcome arrives in syncSuccess with the result, or in syncFailed.
        apiClient.old2newCard(customer.getId(), isTransPoints,
                newSerialNumber, newGrade.getId(), termTypeName, term,
                this);
    }

    @Override
    public void syncSuccess(ApiResponse result) {
        MMCUtil.syncPrompt(result.getResult());
        // The server message is always shown, but the screen only closes on RC_OK, so a rejected
        // change keeps the user's entries for another try.
        if (result.getCode() == IResponseCode.RC_OK) { //更新成功就退出
            mActivity.back();
        }
    }

    @Override
    public void syncSuccess() {
    }

    @Override
    public void syncFailed() {
        // A network failure shows a prompt and keeps the screen open with the current choices.
        MMCUtil.syncPrompt("网络连接异常，请稍后再试！...");
    }
}
