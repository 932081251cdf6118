/*
 * Shows the employee queue in a RecyclerView fed by the activity-scoped HomeActivityViewModel, and
 * lets permitted roles reorder employees or change their state. Tapping a card calls selected,
 * which builds a dialog of action labels. The picked label is dispatched by option, and every
 * reorder action rebuilds the full id order from the view model's current list and submits it
 * through AsyncMemCacheUtils. The view model's employee and order LiveData push data back into the
 * adapter, so the fragment never edits its own list. Item-load callbacks are debounced so that
 * focus moves to the first visible card once loading settles.
 */
package com.dm.ui.fragment;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvator.support.Fusion;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.adapter.EmployeeStateRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 排钟操作界面fragment
 */
public class EmployeeQueueFragment extends Fragment implements EmployeeStateRecyclerAdapter.OnEmployeeCardSelected,
        EmployeeStateRecyclerAdapter.OnLoadItemCallBack {

    /**
     * Each label is both the dialog item text and the key that option compares the picked text
     * against, so changing a label also changes what gets dispatched.
     */
    private static final String OPTION_UP = "上移";
    private static final String OPTION_DOWN = "下移";
    private static final String OPTION_TOP = "移至首位";
    private static final String OPTION_BOTTOM = "移至末尾";
    private static final String OPTION_LEAVE = "停排";
    private static final String OPTION_RELAX = "请假";
    private static final String OPTION_WORK = "复排";
    private static final String OPTION_TURN = "修改圈数";
    private static final String OPTION_CURRENT = "移动至指定员工下方";

    /**
     * True from each onResume until the focus timer fires; while true, every item load restarts
     * that timer.
     */
    private boolean isFirstLoad = true;

    private View contentView;
    private ImageView icNone;
    private TextView textNone;
    private RecyclerView recyclerView;
    private EmployeeStateRecyclerAdapter adapter;

    private HomeActivityViewModel viewModel;

    private final Handler resetFocusHandler = new Handler();
    /**
     * Runs only after item loads have been quiet for one second. It clears isFirstLoad first, so
     * later item loads no longer reschedule it.
     */
    private final Runnable resetFocusRunnable = () -> {
        isFirstLoad = false;
        onLoadOver();
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. A kept view must first be detached
        // from its old parent, because adding a view that already has a parent throws
        // IllegalStateException.
        if (contentView != null) {
            ViewGroup group = (ViewGroup) contentView.getParent();
            if (group != null) {
                group.removeView(contentView);
            }
        } else {
            // Only the first call inflates and runs initializeView, so the adapter and LiveData
            // observers are set up once per fragment instance.
            contentView = inflater.inflate(R.layout.fragment_employee_queue, container, false);
            recyclerView = contentView.findViewById(R.id.recycler_employee);
            icNone = contentView.findViewById(R.id.ic_none);
            textNone = contentView.findViewById(R.id.text_none);
            initializeView();
        }
        return contentView;
    }

    private void initializeView() {
        // The icon and text are hidden from accessibility because the empty state is announced
        // through the description that changeContentView sets on contentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            icNone.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            textNone.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        adapter = new EmployeeStateRecyclerAdapter(this);
        adapter.setLoadCallBack(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Shows the empty state until the first employee list arrives.
        changeContentView(true);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Getting the model from the activity shares one instance with the host activity. Both
            // observers are bound to this fragment's lifecycle.
            viewModel = ViewModelProviders.of(activity).get(HomeActivityViewModel.class);
            // Each delivered list replaces the adapter's contents and switches between the list
            // and the empty view.
            viewModel.getEmployeeList().observe(this, employees -> {
                adapter.reloadEmployeeList(employees);
                changeContentView(Fusion.isEmpty(employees));
            });
            // The order list only reorders the employees the adapter already holds.
            viewModel.getOrderList().observe(this, orders -> adapter.resetEmployeeOrder(orders));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the first-load focus behaviour each time the fragment returns to the foreground.
        isFirstLoad = true;
        if (viewModel != null) {
            viewModel.resetSelectedMenu(R.id.menu_queue);
        }
    }

    @Override
    public void onLoadItem() {
        // Debounce: while isFirstLoad is set, each load cancels the pending runnable and posts a
        // new one. If items load every 200 ms, onLoadOver fires 1000 ms after the last load.
        if (isFirstLoad) {
            resetFocusHandler.removeCallbacks(resetFocusRunnable);
            resetFocusHandler.postDelayed(resetFocusRunnable, 1000);
        }
    }

    public void onLoadOver() {
        // needResetFocus works as a one-shot skip. When it is false, this call leaves focus alone
        // and sets it back to true, so the next settle does move focus. With no view model, focus
        // always moves.
        if (viewModel == null || viewModel.needResetFocus) {
            if (adapter.getItemCount() > 0) {
                // getChildAt(0) is the top attached child, which after scrolling may not be
                // adapter position 0. requestFocusFromTouch also takes focus while the device is
                // in touch mode.
                View view = recyclerView.getChildAt(0);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                holder.itemView.clearFocus();
                holder.itemView.requestFocus();
                holder.itemView.requestFocusFromTouch();
            }
        } else {
            viewModel.needResetFocus = true;
        }
    }

    private void changeContentView(boolean isEmpty) {
        contentView.setContentDescription(isEmpty ? "没有员工" : "");
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        icNone.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        textNone.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void selected(int position, Employee employee) {
        // BOSS is always allowed, MANAGER and CASHIER each need their own permission key, and any
        // other role returns without showing a menu.
        boolean isPermissible;
        switch (MemCache.getRole()) {
            case MANAGER:
                isPermissible = RolePermission.hasPermission(MemCache.getRole(), "m_dqm");
                break;
            case CASHIER:
                isPermissible = RolePermission.hasPermission(MemCache.getRole(), "c_dqm");
                break;
            case BOSS:
                isPermissible = true;
                break;
            default:
                isPermissible = false;
                break;
        }

        if (!isPermissible) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        List<String> options = new ArrayList<>();
        // Top and up are offered only below the first position, and down and bottom only above the
        // last. A single employee gets neither pair.
        if (position > 0) {
            options.add(OPTION_TOP);
            options.add(OPTION_UP);
        }

        if (position < adapter.getItemCount() - 1) {
            options.add(OPTION_DOWN);
            options.add(OPTION_BOTTOM);
        }

        options.add(OPTION_CURRENT);

        // When getMiniProgram returns 1, an employee who is not leaved and has queue state 0 gets
        // both stop options, and any other combination gets only OPTION_WORK. Otherwise the choice
        // depends on isLeaved alone.
        if (MemCache.getMiniProgram() == 1) {
            if (!employee.isLeaved() && employee.getQueueState() == 0) {
                options.add(OPTION_LEAVE);
                options.add(OPTION_RELAX);
            } else {
                options.add(OPTION_WORK);
            }
        } else {
            if (employee.isLeaved()) {
                options.add(OPTION_WORK);
            } else {
                options.add(OPTION_LEAVE);
            }
        }

        Role role = MemCache.getRole();
        // Every role other than MANAGER, BOSS included, is checked against the cashier key here.
        boolean permission = RolePermission.hasPermission(role, role == Role.MANAGER ? "m_fr" : "c_fr");
        if (permission) {
            options.add(OPTION_TURN);
        }

        // The callback hands over the item text, not its index, so option relies on the labels
        // matching the constants.
        new MaterialDialog.Builder(context)
                .title("排钟操作")
                .items(options)
                .itemsCallback((dialog, v, p, s) -> option(s.toString(), employee)).show();
    }

    private void option(String option, Employee employee) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Up example: for [A,B,C] moving C, reaching C inserts it before the last collected id,
        // giving [A,C,B]. Down example: for [A,B,C] moving A, A is skipped and next is set, B is
        // added, then A is appended, giving [B,A,C].
        if (OPTION_UP.equals(option) || OPTION_DOWN.equals(option)) {
            boolean next = false;
            int id = employee.getId();
            boolean down = OPTION_DOWN.equals(option);
            // Reads the view model's latest value, so the new order is built from the list the
            // observer last delivered.
            List<Employee> employees = viewModel.getEmployeeList().getValue();
            if (employees == null) {
                return;
            }

            List<Integer> ids = new ArrayList<>();
            for (Employee entity : employees) {
                int empId = entity.getId();
                boolean canAdd = true;
                if (empId == id) {
                    canAdd = false;
                    if (down) {
                        next = true;
                        continue;
                    } else {
                        if (ids.size() > 0) {
                            // Inserting at size minus one places the moved id just before the
                            // employee that preceded it. At the first position nothing precedes
                            // it, so it is simply added.
                            ids.add(ids.size() - 1, id);
                        } else {
                            ids.add(id);
                        }
                    }
                }

                if (canAdd) {
                    ids.add(empId);
                }

                if (down && next) {
                    next = false;
                    ids.add(id);
                }
            }

            // 下移的员工已在末尾时保留在末尾
            if (next) {
                ids.add(id);
            }

            AsyncMemCacheUtils.submitEmployeeStateQueue(activity, ids, null);
        } else if (OPTION_TOP.equals(option) || OPTION_BOTTOM.equals(option)) {
            List<Employee> employees = viewModel.getEmployeeList().getValue();
            if (Fusion.isEmpty(employees)) {
                return;
            }

            int id = employee.getId();
            List<Integer> ids = new ArrayList<>();
            for (Employee entity : employees) {
                if (entity.getId() == id) {
                    continue;
                }
                ids.add(entity.getId());
            }

            // The id is removed during the loop and then inserted at 0 or at the new size. For
            // [A,B,C], moving B to the bottom gives [A,C] and then [A,C,B].
            ids.add(OPTION_TOP.equals(option) ? 0 : ids.size(), id);
            AsyncMemCacheUtils.submitEmployeeStateQueue(activity, ids, null);
        } else if (OPTION_CURRENT.equals(option)) {
            List<Employee> employees = viewModel.getEmployeeList().getValue();
            if (Fusion.isEmpty(employees)) {
                return;
            }
            List<String> items = new ArrayList<>();

            // 遍历取得排队状态员工的记录
            int current = employee.getId();
            for (Employee entity : employees) {
                if (entity.getId() == current) {
                    continue;
                }
                items.add(entity.getItem());
            }

            new MaterialDialog.Builder(activity)
                    .title("员工选择").items(items)
                    .itemsCallback((dialog, v, p, s) -> moveCurrent(s.toString(), employee.getId())).show();
        } else if (OPTION_LEAVE.equals(option) || OPTION_WORK.equals(option) || OPTION_RELAX.equals(option)) { // 设置停复排
            // In this mode, stop and relax each send value 1 to their own endpoint. Work sends 0
            // to the endpoint that matches the current state, checking isLeaved before a non-zero
            // queue state. An employee in neither state returns without a request.
            if (MemCache.getMiniProgram() == 1) {
                String method = null;
                String key = null;
                String value = "1";
                if (OPTION_LEAVE.equals(option)) {
                    method = "api/employee/suspension.do";
                    key = "suspension";
                } else if (OPTION_RELAX.equals(option)) {
                    method = "api/employee/leave.do";
                    key = "leave";
                } else if (OPTION_WORK.equals(option)) {
                    if (employee.isLeaved()) {
                        key = "leave";
                    } else if (employee.getQueueState() != 0) {
                        key = "suspension";
                    }

                    if (employee.isLeaved()) {
                        method = "api/employee/leave.do";
                    } else if (employee.getQueueState() != 0) {
                        method = "api/employee/suspension.do";
                    }

                    if (Fusion.isEmpty(key) || Fusion.isEmpty(method)) {
                        return;
                    }

                    value = "0";
                }

                AsyncMemCacheUtils.handleKnEmployeeState(activity, employee.getId(), key, value, method);
            } else {
                // Sets the flag on the passed Employee instance itself before submitting that
                // instance.
                employee.setLeaved(OPTION_WORK.equals(option));
                AsyncMemCacheUtils.submitEmployeeLeaveState(activity, employee, null);
            }
        } else if (OPTION_TURN.equals(option)) { // 设置修改圈数
            new MaterialDialog.Builder(activity)
                    .title("修改圈数")
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input("", null, (dialog, input) -> {
                        String value = input.toString();
                        if (value.trim().length() > 0) {
                            int count;
                            try {
                                count = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                MMCUtil.syncPrompt("圈数无效");
                                return;
                            }
                            AsyncMemCacheUtils.submitEmployeeTurnCount(activity, employee, count, new AsyncMemCacheUtils.AsyncPostCallback() {
                                @Override
                                public void asyncSuccess(Object... params) {
                                    MMCUtil.syncPrompt("修改圈数成功!");
                                    // On success, prompts the user and calls
                                    // HomeActivity.notifyEmployeeChange.
                                    HomeActivity.notifyEmployeeChange();
                                }

                                @Override
                                public void asyncFailed(Object... params) {
                                }
                            });
                        }
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show();
        }
    }

    /**
     * Rebuilds the order without the moved id and re-inserts it right after any employee whose
     * getItem text equals target. For [A,B,C], moving A below C gives [B,C,A]. Matching is by
     * display text, not id.
     */
    private void moveCurrent(String target, int id) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        List<Employee> employees = viewModel.getEmployeeList().getValue();
        if (Fusion.isEmpty(employees)) {
            return;
        }

        List<Integer> ids = new ArrayList<>();
        for (Employee entity : employees) {
            if (entity.getId() == id) {
                continue;
            }

            ids.add(entity.getId());
            if (target.equals(entity.getItem())) {
                ids.add(id);
            }
        }
        AsyncMemCacheUtils.submitEmployeeStateQueue(activity, ids, null);
    }
}
