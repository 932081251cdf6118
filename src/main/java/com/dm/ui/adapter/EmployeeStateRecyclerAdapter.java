/*
 * Shows one card per employee, with a title and description built from that employee's current
 * service state in the work orders. Callers supply employees through reloadEmployeeList and orders
 * through resetEmployeeOrder; both copy the data into lists the adapter owns and then refresh
 * everything. On each bind, getEmployeeItem picks the employee's most advanced main service detail
 * across all orders and builds a spoken-style description; when there is none, getDefaultInfo
 * falls back to the employee's own description. Clicks go through one shared listener that reads
 * the position and employee stored as view tags.
 */
package com.dm.ui.adapter;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EmployeeStateRecyclerAdapter extends RecyclerView.Adapter<EmployeeStateRecyclerAdapter.EmployeeViewHolder> implements View.OnClickListener {

    private List<Employee> employeeList = new ArrayList<>();
    private List<WorkOrder> orderList = new ArrayList<>();
    private OnLoadItemCallBack callBack;
    private OnEmployeeCardSelected listener;

    public EmployeeStateRecyclerAdapter(OnEmployeeCardSelected listener) {
        this.listener = listener;
    }

    public void setLoadCallBack(OnLoadItemCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Copies the caller's list instead of keeping it, so later changes to that list do not reach
     * the adapter until it is reloaded; an empty input leaves the cards cleared.
     */
    public void reloadEmployeeList(List<Employee> employeeList) {
        this.employeeList.clear();
        if (!Fusion.isEmpty(employeeList)) {
            this.employeeList.addAll(employeeList);
        }
        notifyDataSetChanged();
    }

    public void resetEmployeeOrder(List<WorkOrder> orderList) {
        this.orderList.clear();
        if (!Fusion.isEmpty(orderList)) {
            this.orderList.addAll(orderList);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the title and description for one card. It scans every detail of every order, keeps
     * only this employee's main service rows, and ranks them so that in progress beats finished,
     * which beats waiting. The first detail to reach the highest state wins, because later ties do
     * not replace it; for example, one finished and one waiting detail yield the finished one.
     */
    private EmployeeInOrderInfo getEmployeeItem(int position, Employee employee) {
        if (Fusion.isEmpty(orderList)) {
            return getDefaultInfo(position, employee);
        }

        //1.根据第position个员工，从工单列表中获取对应的工单详情
        WorkOrderDetail detail = null;
        //2.选择状态值最高的详情：正在>完成>等待
        int curState = 0; //0空闲、1等待、2完成、3正在
        WorkOrder order = null;
        for (WorkOrder orderItem : orderList) {
            if (Fusion.isEmpty(orderItem.getOrderDetail())) {
                continue;
            }
            for (WorkOrderDetail orderDetail : orderItem.getOrderDetail()) {
                // Skips rows with a goodId or a parent detailId, and rows for other employees;
                // rows with a parent are counted later against that parent.
                if (orderDetail.getGoodId() > 0 || orderDetail.getDetailId() > 0
                        || orderDetail.getEmployee().getId() != employee.getId()) {
                    continue;
                }
                int state; //当前状态，0空闲、1等待、2完成、3正在
                // No start date means waiting, a start without a finish means in progress, and
                // both dates mean finished.
                if (orderDetail.getCdate() == null) {
                    state = 1;  //等待
                } else if (orderDetail.getFdate() == null) {
                    state = 3;  //正在
                } else {
                    state = 2;  //完成
                }
                if (state > curState) {
                    curState = state;
                    detail = orderDetail;
                    order = orderItem;
                }
            }
        }

        // No matching detail in any order, so the default description is used.
        if (detail == null) {
            return getDefaultInfo(position, employee);
        }

        // The title is the employee item followed by the state text from getStateInfo.
        String item = String.format(Locale.CHINA, "%s%s", employee.getItem(), getStateInfo(curState));
        StringBuilder builder = new StringBuilder();
        //序号，xx房xx床，按摩，A项目1次，加钟1次，开始时间xx:xx，于xx:xx结束服务
        builder.append("序号").append(position + 1).append("，");
        Bed bed = detail.getBed();
        Room room = detail.getRoom();
        // The location text takes one of three paths: a bed without a room is looked up in the
        // cached room list, a bed with a room uses both item texts, and a room alone is shown as
        // is.
        if (bed != null && (!Fusion.isEmpty(PreferenceCache.getRoomList()) || room != null)) {
            if (room == null) {
                for (Room roomItem : PreferenceCache.getRoomList()) {
                    boolean isIn = false;
                    if (Fusion.isEmpty(roomItem.getBedList())) {
                        continue;
                    }
                    for (Bed bedItem : roomItem.getBedList()) {
                        if (bedItem.getId() != bed.getId()) {
                            continue;
                        }
                        isIn = true;
                        String roomName = roomItem.getName();
                        // A trailing 房 or 床 is stripped before being added back, so 3房 and A床 give
                        // 3房A床 rather than doubled characters.
                        if (roomName.endsWith("房")) {
                            roomName = roomName.substring(0, roomName.length() - 1);
                        }

                        String bedName = bedItem.getName();
                        if (bedName.endsWith("床")) {
                            bedName = bedName.substring(0, bedName.length() - 1);
                        }
                        builder.append(roomName).append("房").append(bedName).append("床，");
                        break;
                    }
                    // Stops at the first room that contains the bed; if no room does, no location
                    // is written.
                    if (isIn) {
                        break;
                    }
                }
            } else {
                String roomName = room.getItem();
                if (roomName.endsWith("房")) {
                    roomName = roomName.substring(0, roomName.length() - 1);
                }
                // The bed item text may carry a 床位： prefix, which is removed before the trailing 床
                // check.
                String bedName = bed.getItem().replace("床位：", "");
                if (bedName.endsWith("床")) {
                    bedName = bedName.substring(0, bedName.length() - 1);
                }
                builder.append(roomName).append("房").append(bedName).append("床，");
            }
        } else if (room != null && !Fusion.isEmpty(room.getItem())) {
            builder.append(room.getItem()).append("，");
        }

        builder.append(detail.getAssignType().getDescription()).append("，")
                .append(detail.getService().getName()).append(detail.getServiceCount()).append("次");
        int addCount = 0;
        int totalDuration = detail.getDuration();
        // Adds up the count and minutes of every ADD detail that points at the chosen detail. For
        // example, a 60-minute service with two one-count, 30-minute add-ons gives 加钟2次 and 120
        // minutes in total.
        for (WorkOrderDetail item1 : order.getOrderDetail()) {
            if (item1.getAssignType() == AssignType.ADD && item1.getDetailId() == detail.getId()) {
                addCount += item1.getServiceCount();
                totalDuration += item1.getDuration();
            }
        }
        if (addCount > 0) {
            builder.append("，加钟").append(addCount).append("次");
        }
        if (detail.getCdate() != null) {
            String startTime = MMCUtil.formatResTime(detail.getCdate());
            builder.append("，开始时间").append(startTime);

            if (detail.getFdate() == null) {
                // Elapsed time since the start in whole minutes, truncated; it is shown only when
                // positive.
                long offsetTime = new Date().getTime() - detail.getCdate().getTime();
                int minute = (int) (offsetTime / 1000 / 60);
                if (offsetTime > 0) {
                    builder.append("，已开始").append(minute).append("分钟");
                }
                // Remaining time is the total minus the elapsed time: with a total of 90, 60
                // elapsed gives 剩余30, 100 elapsed gives 超时10, and exactly 0 is reported as 超时0.
                minute = totalDuration - minute;
                if (minute > 0) {
                    builder.append("，剩余").append(minute).append("分钟");
                } else {
                    builder.append("，超时").append(Math.abs(minute)).append("分钟");
                }
            } else {
                String timeEnd = MMCUtil.formatResTime(detail.getFdate());
                builder.append("，于").append(timeEnd).append("结束服务");
            }
        } else {
            // Service has not started, so only the planned total, including add-ons, is shown.
            builder.append("，预计服务时长").append(totalDuration).append("分钟");
        }

        return new EmployeeInOrderInfo(item, builder.toString());
    }

    /**
     * Strips any earlier ，序号N and ，停排 from the description before adding the current ones, so
     * rebinding does not pile them up. For example, X，序号5，停排 at position 0 for a working employee
     * becomes X，序号1.
     */
    private EmployeeInOrderInfo getDefaultInfo(int position, Employee employee) {
        String value = employee.getDescription().replaceAll("，序号\\d+", "");
        StringBuilder builder = new StringBuilder();
        builder.append(value);
        builder.append("，序号").append(position + 1);
        value = builder.toString().replaceAll("，停排", "");
        builder = new StringBuilder(value);
        builder.append(employee.isLeaved() ? "，停排" : "");
        return new EmployeeInOrderInfo(employee.getItem(), builder.toString());
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new EmployeeViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_employee_state, viewGroup, false));
    }

    /**
     * Stores the position and employee as tags so the single onClick can recover them; the up card
     * hides on the first item and the down card on the last.
     */
    @Override
    public void onBindViewHolder(EmployeeViewHolder holder, int position) {
        Employee item = employeeList.get(position);
        holder.itemView.setTag(R.id.tag_index, position);
        holder.itemView.setTag(R.id.tag_employee, item);
        holder.itemView.setOnClickListener(this);

        EmployeeInOrderInfo info = getEmployeeItem(position, item);
        holder.text_title.setText(info.item);
        holder.text_desc.setText(info.desc);
        //进行样式调整
        holder.card_up.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.card_down.setVisibility(position == employeeList.size() - 1 ? View.GONE : View.VISIBLE);
        holder.text_work.setText(item.isLeaved() ? R.string.worker_resume : R.string.worker_stop);

        // On API 16 and above, the card is read as one accessible item whose description joins the
        // title and description. Its children are hidden from accessibility so they are not read
        // twice.
        if (Build.VERSION.SDK_INT >= 16) {
            holder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            holder.text_desc.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.text_title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.itemView.setContentDescription(info.item + "，" + info.desc);
        }

        // Fires once per bind, including each rebind of a recycled view.
        if (callBack != null) {
            callBack.onLoadItem();
        }
    }

    @Override
    public int getItemCount() {
        return employeeList.size();
    }

    @Override
    public void onClick(View v) {
        Object index = v.getTag(R.id.tag_index);
        Object employee = v.getTag(R.id.tag_employee);
        // Views that lack either tag of the right type are ignored.
        if (index instanceof Integer && employee instanceof Employee) {
            listener.selected((Integer) index, (Employee) employee);
        }
    }

    public static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView text_title;
        TextView text_desc;
        TextView text_work;
        CardView card_up;
        CardView card_down;
        CardView card_work;
        CardView card_group;
        ImageView ic;

        public EmployeeViewHolder(View itemView) {
            super(itemView);
            text_title = itemView.findViewById(R.id.text_title);
            text_desc = itemView.findViewById(R.id.text_desc);
            text_work = itemView.findViewById(R.id.btn_worker);
            card_up = itemView.findViewById(R.id.card_up);
            card_down = itemView.findViewById(R.id.card_down);
            card_work = itemView.findViewById(R.id.card_level);
            card_group = itemView.findViewById(R.id.card_group_employee_state_buttons);
            ic = itemView.findViewById(R.id.ic);
        }
    }

    //0空闲、1等待、2完成、3正在
    private String getStateInfo(int stateValue) {
        // State 0 never comes from getEmployeeItem, because it returns the default info when no
        // detail matches.
        switch (stateValue) {
            case 1:
                return "，等待上钟";
            case 3:
                return "，正在上钟";
            case 2:
                return "，已完成";
            default:
                return "空闲";
        }
    }

    /**
     * Pairs the title and description text for one card.
     */
    private static class EmployeeInOrderInfo {
        String item;
        String desc;

        public EmployeeInOrderInfo(String item, String desc) {
            this.item = item;
            this.desc = desc;
        }
    }

    /**
     * Receives the tapped card's position as of its last bind, along with its employee.
     */
    public interface OnEmployeeCardSelected {
        void selected(int index, Employee worker);
    }

    /**
     * Called after every bind.
     */
    public interface OnLoadItemCallBack {
        void onLoadItem();
    }
}
