/*
 * Shows the owner's reservations as a list. Each reservation adds one row for every string its
 * getOwnerDisplay returns, and every such row carries that reservation's id, so several rows can
 * share one id.
 */
package com.dm.mmc.reservation.employee;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MmcListItem;
import com.dm.mms.entity.Reservation;

import java.util.List;

public class OwnerReservationListFragment extends CommonListFragment {

    private final List<Reservation> reservationList;

    /**
     * The list is kept by reference, and fillListView reads whatever it holds at each fill.
     */
    public OwnerReservationListFragment(CommonListActivity mActivity, List<Reservation> reservationList) {
        super(mActivity);
        this.reservationList = reservationList;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        for (Reservation reservation : this.reservationList) {
            for (String item : reservation.getOwnerDisplay()) {
                listModel.add(new MmcListItem(reservation.getId(), item));
            }
        }
    }

    @Override
    public String getPromptText() {
        return "我的预约";
    }
}
