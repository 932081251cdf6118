/*
 * Shows a read-only summary of a reservation's payment: member name and phone, followed by either
 * the once-card services it used or the pay type, amount paid and coupon. When the reservation
 * reports no pay info to show, no rows are added and the screen backs out shortly after.
 */
package com.dm.mmc.reservation.client;

import android.os.Handler;
import android.util.Log;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.ReservationData;

import java.util.List;
import java.util.Locale;

public class ReservationPayOrderFragment extends CommonListFragment {
    private final Reservation reservation;

    public ReservationPayOrderFragment(CommonListActivity activity, Reservation reservation) {
        super(activity);
        this.reservation = reservation;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        if (reservation.canShowPayInfo()) {
            // Rows get ids 0, 1, 2 and so on in order, so the final index equals the number of
            // rows, which is logged.
            int index = 0;
            items.add(new MmcListItem(index++, reservation.getName(), "会员姓名"));
            items.add(new MmcListItem(index++, reservation.getTel(), "联系方式"));
            if (reservation.isOnceCard()) {
                // Joins every ReservationData as count, 次 and service name, separated by a
                // full-width comma. Two entries give 次卡核销服务：<count1>次<name1>，<count2>次<name2>.
                StringBuilder sb = new StringBuilder("次卡核销服务：");
                for (int i = 0, size = reservation.getData().size(); i < size; i++) {
                    if (i > 0) {
                        sb.append("，");
                    }
                    ReservationData data = reservation.getData().get(i);
                    sb.append(MMCUtil.getFloatToStr(data.getCount()));
                    sb.append("次");
                    sb.append(data.getSname());
                }
                items.add(new MmcListItem(index++, sb.toString()));
            } else {
                items.add(new MmcListItem(index++, reservation.getPayType().getDisplay()));
                items.add(new MmcListItem(index++, String.format(Locale.CHINA, "支付%s元", MMCUtil.getFloatToStr(reservation.getPayMoney()))));
                // With a coupon, the row shows the discount amount along with the coupon text;
                // otherwise it shows a fixed no-coupon text.
                if (!Fusion.isEmpty(reservation.getUseCoupon())) {
                    items.add(new MmcListItem(index++, String.format(Locale.CHINA, "优惠%s元", MMCUtil.getFloatToStr(reservation.getCouponMoney())), reservation.getUseCoupon()));
                } else {
                    items.add(new MmcListItem(index++, "未使用优惠券"));
                }
            }
            Log.d("ignore", "reservation order info label count: " + index);
        } else {
            // A new Handler posts to the calling thread's looper, so back runs 200 ms later rather
            // than in the middle of this fill pass.
            new Handler().postDelayed(mActivity::back, 200);
        }
    }

    @Override
    public String getPromptText() {
        return null;
    }
}
