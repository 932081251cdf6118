/*
 * Builds the main menu for a store staff member and sends each menu choice to the screen or
 * request behind it. What the menu shows depends on MemCache.getRole(): the employee role gets
 * work order, reservation, payroll and account commands, while any other role gets six salary
 * statistics periods. Construction starts background work at once: a store option fetch that sets
 * the shared employeeWorkorderGant flag and then refreshes the list, and a room sync into
 * PreferenceCache. Day and month picker results come back through onActivityResult, which turns
 * the pick into a date range and opens EmployeeSalaryListFragment. Each P3A4DateListFragment
 * criteria call is followed at once by getStartTimeMillis and getEndTimeMillis, and every path
 * keeps that order.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Criteria;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.UmPushHelper;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.reservation.employee.OwnerReservationListFragment;
import com.dm.mmc.system.SystemNoticeFragment;
import com.dm.mmc.technician.MyPayrollLogQueryFragment;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ReservationModel;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmployeeListFragment extends CommonListFragment
{
  /**
   * Shared by all instances. It stays false until AsyncGetStoreOption gets an OK reply, and is
   * then set from a background thread to the reply's "object" value, which may be null. The
   * assign_off_manager command passes on whatever value it holds at click time, so a click before
   * the fetch ends sees false.
   */
  public static Boolean employeeWorkorderGant = false;

  /**
   * Work starts in this order: push init, the option fetch, then the room sync. The fetch runs on
   * an AsyncTask, so its result is not ready when the constructor returns.
   */
  public EmployeeListFragment(CommonListActivity parent)
  {
    super(parent);
    this.initUM();
    (new EmployeeListFragment.AsyncGetStoreOption(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        EmployeeListFragment.this.refreshListView();
      }
    })).execute(new String[0]);
    // Only the first callback value is used: it is parsed as a list of Room and saved to
    // PreferenceCache. A call with no values saves nothing.
    AsyncMemCacheUtils.syncRoom(new AsyncMemCacheUtils.DefaultAsyncPostCallback() {
      @Override
      public void asyncSuccess(Object... data) {
        if (data.length > 0)
        {
          PreferenceCache.saveRoomList(MMCUtil.parseListObject(data[0], Room.class));
        }
      }
    });
  }

  /**
   * The helper's init runs once right away and once more later from the current thread's message
   * queue, because new Handler() with no looper argument binds to the calling thread's looper.
   */
  private void initUM() {
    UmPushHelper helper = UmPushHelper.getInstance();
    helper.init();
    (new Handler()).post(helper::init);
  }

  /**
   * An employee's menu is built in three blocks: work order and reservation entries, then four
   * personal statistics commands, then notice, account, feedback, instructions and abort. Any
   * other role, null included, gets only the six statistics periods. The entries keyed "e_wq" and
   * "e_an" are added through RolePermission, not directly.
   */
  @Override
  public void fillListView(List<ListItem> listModel) {
    Role role = MemCache.getRole();
    if (role == Role.EMPLOYEE)
    {
      listModel.add(new CmdListItem(R.string.assign_off_manager, this.mActivity.getString(R.string.assign_off_manager)));
      RolePermission.getInstance().addExecuteItem(listModel, "e_wq", this.mActivity);
      listModel.add(new MmcListItem(R.string.reservation_employee_owner, this.mActivity));
    }

    if (role == Role.EMPLOYEE)
    {
      listModel.add(new CmdListItem(R.string.myservive_statistics, this.mActivity.getString(R.string.myservive_statistics)));
      listModel.add(new CmdListItem(R.string.commodity_sales_commission_statistics, this.mActivity.getString(R.string.commodity_sales_commission_statistics)));
      listModel.add(new CmdListItem(R.string.mywage_prepaylog, this.mActivity.getString(R.string.mywage_prepaylog)));
      listModel.add(new CmdListItem(R.string.my_payroll_log, this.mActivity.getString(R.string.my_payroll_log)));
    }
    else
    {
      // The array order is the display order, and each id serves as both the item's key and its
      // label text.
      int[] statisticsIds = new int[] { R.string.statistics_today, R.string.statistics_yesterday, R.string.statistics_selectday,
          R.string.statistics_thismonth, R.string.statistics_lastmonth, R.string.statistics_selectmonth };
      int count = statisticsIds.length;

      for (int i = 0; i < count; i++) {
        int strId = statisticsIds[i];
        listModel.add(new MmcListItem(strId, this.mActivity.getString(strId)));
      }
    }

    if (role == Role.EMPLOYEE)
    {
      RolePermission.getInstance().addExecuteItem(listModel, "e_an", this.mActivity);
      listModel.add(new CmdListItem(R.string.systemnotice, this.mActivity.getString(R.string.systemnotice)));
      listModel.add(new CmdListItem(R.string.userinfo, this.mActivity.getString(R.string.userinfo)));
      listModel.add(new CmdListItem(R.string.feedback, this.mActivity.getString(R.string.feedback)));
      listModel.add(new CmdListItem(R.string.use_instructions, this.mActivity.getString(R.string.use_instructions)));
      listModel.add(new CmdListItem(R.string.abort, this.mActivity.getString(R.string.abort)));
    }
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    // The three nested switches act as one dispatch on the clicked string id, and an id that none
    // of them matches does nothing here. Whatever the id, it is handed to
    // BigBossListFragment.onAbortItemClick at the end.
    int cmdStrId = item.cmdStrId;
    switch (cmdStrId) {
      case R.string.announcement:
        this.mActivity.enter(new AnnouncementListFragment(this.mActivity, false));
        break;
      case R.string.assign_off_manager:
        this.mActivity.enter(new EmployeeOrderManagerListFragment(this.mActivity, employeeWorkorderGant));
        break;
      case R.string.commodity_sales_commission_statistics:
        this.mActivity.enter(new MyServiveStatisticsListFragment(this.mActivity, 1));
        break;
      case R.string.currentworkqueuestate:
        this.mActivity.enter(new WorkerStateListFragment(this.mActivity));
        break;
      case R.string.quit_store:
        // quitStore runs only on a true result from the confirmation dialog; a false result does
        // nothing.
        ConfirmDialog.open(this.mActivity, "退出店面后，您将不能再登录店面查看自己的服务信息，如果要查看自己的服务记录必须重新申请加入店并得到老板的同意关联后才能查看，您确定要退出吗？", (result) -> {
          if (result) {
            this.quitStore();
          }
        });
        break;
      case R.string.reservation_employee_owner:
        // Reservations are queried for the current employee id with a progress indicator. A result
        // that Fusion.isEmpty reports as empty only shows a prompt. Otherwise the list is reversed
        // in place, so the next fragment gets the reply's order back to front.
        ApiModel.Builder.getInstance(ReservationModel.class).context(this.mActivity).progress(true).get().queryOwnerReservation(MemCache.getEmployeeId(), new DefaultApiCallback<List<Reservation>>() {
          @Override
          public void syncSuccess(List<Reservation> result) {
            if (Fusion.isEmpty(result))
            {
              MMCUtil.syncPrompt("没有查询到预约信息");
            }
            else
            {
              Collections.reverse(result);
              EmployeeListFragment.this.mActivity.enter(new OwnerReservationListFragment(EmployeeListFragment.this.mActivity, result));
            }
          }
        });
        break;
      case R.string.statistics_lastmonth:
      {
        // The month string is computed here from the calendar, while the criteria and the millis
        // come from getTheMonthCriteria with offset -1.
        Calendar lastMonth = Calendar.getInstance();
        // Subtracting one month crosses the year boundary, so in January of year Y the month
        // string is Y-1 followed by "12".
        lastMonth.add(Calendar.MONTH, -1);
        String month = (new SimpleDateFormat("yyyyMM", Locale.ENGLISH)).format(lastMonth.getTime());
        String criteria = P3A4DateListFragment.getTheMonthCriteria(this.mActivity, -1);
        long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
        long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
        this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, month, startTimeMillis, endTimeMillis));
        break;
      }
      case R.string.systemnotice:
        SystemNoticeFragment.enter(this.mActivity);
        break;
      default:
        switch (cmdStrId) {
          case R.string.my_payroll_log:
            MyPayrollLogQueryFragment.enter(this.mActivity);
            break;
          case R.string.myservive_statistics:
            this.mActivity.enter(new MyServiveStatisticsListFragment(this.mActivity));
            break;
          case R.string.mywage_prepaylog:
            // The picker calls back with a Criteria or null. A null value opens the wage log with
            // allMonths true and an empty month. A non-null value reads the month from
            // P3A4DateListFragment.getMonth(). back() leaves the picker level before the wage log
            // page is entered.
            this.mActivity.enter(new P3A4DateListFragment(this.mActivity, (criteria) -> {
              String month;
              boolean allMonths;
              if ((Criteria)criteria != null)
              {
                month = P3A4DateListFragment.getMonth();
                allMonths = false;
              }
              else
              {
                allMonths = true;
                month = "";
              }

              this.mActivity.back();
              this.mActivity.enter(new MyWageprepaytLogPageFragment(this.mActivity, allMonths, month));
            }, true));
            break;
          default:
            switch (cmdStrId) {
              case R.string.statistics_selectday:
                // With the simple selector preference on, day and month picks both use
                // REQUEST_CODE_SIMPLE_DATE and come back through the last branch of
                // onActivityResult, where the OPTION_KEY_MONTH extra tells them apart. Otherwise
                // each kind of pick gets its own request code.
                if (PreferenceCache.isSimpleTimeSelector(this.mActivity)) {
                  MMCUtil.startSimpleTimeInputActivity(this.mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false, false, false, null);
                  break;
                }
                MMCUtil.startDateSelect(this.mActivity, StartActivityRequestCode.GET_DAY_VALUE_RESULT, false);
                break;
              case R.string.statistics_selectmonth:
                if (PreferenceCache.isSimpleTimeSelector(this.mActivity)) {
                  MMCUtil.startSimpleTimeInputActivity(this.mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false, false, false, true, null);
                  break;
                }
                MMCUtil.startDateSelect(this.mActivity, StartActivityRequestCode.GET_MONTH_VALUE_RESULT, true);
                break;
              case R.string.statistics_thedaybeforeyesterday:
              {
                // The offset counts days from today: -2 here, with 0 for today and -1 for
                // yesterday below.
                String criteria = P3A4DateListFragment.getTheDayCriteria(-2);
                long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
                long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
                this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, startTimeMillis, endTimeMillis));
                break;
              }
              case R.string.statistics_thismonth:
                this.queryThisMonth();
                break;
              case R.string.statistics_today:
              {
                String criteria = P3A4DateListFragment.getTheDayCriteria(0);
                long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
                long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
                this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, startTimeMillis, endTimeMillis));
                break;
              }
              case R.string.statistics_yesterday:
              {
                String criteria = P3A4DateListFragment.getTheDayCriteria(-1);
                long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
                long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
                this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, startTimeMillis, endTimeMillis));
                break;
              }
              default:
                break;
            }
            break;
        }
        break;
    }

    BigBossListFragment.onAbortItemClick(this.mActivity, cmdStrId);
  }

  /**
   * The unlink request carries the employee id as an "id" header. On success the activity drops
   * back one level, the cached role is cleared, a DMFragmentActivity is started on the no_role
   * fragment, and only then is the current activity finished.
   */
  private void quitStore() {
    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(this.mActivity, null, "正在退出");
    dialog.setHeader("id", String.valueOf(MemCache.getEmployeeId()));
    dialog.request(MMCUtil.getUrl("api/employee/unlink.do"), new ApiResponseIAsyncPostTask()
    {
      @Override
      public boolean onSuccess()
      {
        // mCurrentLevel - 1 is the level just below this fragment's level.
        int level = EmployeeListFragment.this.mActivity.mCurrentLevel - 1;
        EmployeeListFragment.this.mActivity.notifyBackToPreviousLevel(EmployeeListFragment.this.mActivity, level);
        MemCache.setRole(null);
        Intent intent = new Intent(EmployeeListFragment.this.getActivity(), DMFragmentActivity.class);
        intent.putExtra("KEY_FRAGMENT_ID", R.id.no_role);
        EmployeeListFragment.this.getActivity().startActivity(intent);
        EmployeeListFragment.this.getActivity().finish();
        return true;
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // fillListView gives employees no statistics period items, and every result is ignored for
    // them, the simple selector branch included.
    if (MemCache.getRole() == Role.EMPLOYEE)
    {
      return;
    }
    if (requestCode == StartActivityRequestCode.GET_DAY_VALUE_RESULT)
    {
      // A cancelled picker does nothing.
      if (resultCode != Activity.RESULT_OK) {
        return;
      }
      // Extras default to 0 when absent. The month arrives 1-based and Calendar months are
      // 0-based, hence the -1. Picking month 3, day 31 sets MONTH to 2 and DAY_OF_MONTH to 31, and
      // end.add(DATE, 1) rolls the end to day 1 of month 4, giving a one-day span.
      int year = intent.getIntExtra("SelectResult1", 0);
      int monthOfYear = intent.getIntExtra("SelectResult2", 0);
      int day = intent.getIntExtra("SelectResult3", 0);
      Calendar start = Calendar.getInstance();
      start.set(Calendar.YEAR, year);
      start.set(Calendar.MONTH, monthOfYear - 1);
      start.set(Calendar.DAY_OF_MONTH, day);
      Calendar end = Calendar.getInstance();
      end.set(Calendar.YEAR, year);
      end.set(Calendar.MONTH, monthOfYear - 1);
      end.set(Calendar.DAY_OF_MONTH, day);
      end.add(Calendar.DATE, 1);
      String criteria = P3A4DateListFragment.getDateCriteria(start, end);
      long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
      long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
      this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, startTimeMillis, endTimeMillis));
    }
    else
    {
      if (requestCode == StartActivityRequestCode.GET_MONTH_VALUE_RESULT)
      {
        if (resultCode != Activity.RESULT_OK) {
          return;
        }
        int year = intent.getIntExtra("SelectResult1", 0);
        int monthOfYear = intent.getIntExtra("SelectResult2", 0);
        // The day is set to 1 before the year and month are set. Otherwise a current day such as
        // 31 would roll a shorter selected month, such as month 2, over into the next month.
        Calendar selected = Calendar.getInstance();
        int currentYear = selected.get(Calendar.YEAR);
        int currentMonth = selected.get(Calendar.MONTH);
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(Calendar.YEAR, year);
        selected.set(Calendar.MONTH, monthOfYear - 1);
        Store store = MemCache.getStore();
        Date cdate = store.getCdate();
        Calendar created = Calendar.getInstance();
        created.setTime(cdate);
        int createdYear = created.get(Calendar.YEAR);
        int createdMonth = created.get(Calendar.MONTH);
        // There are three outcomes. The current month reuses queryThisMonth. A month from the
        // store's creation month onward gets a settlement range. An earlier month only shows a
        // no-data prompt. Creation is compared by year first, then by 0-based month.
        if (year == currentYear && currentMonth == monthOfYear - 1) {
          this.queryThisMonth();
        } else if (year > createdYear || year == createdYear && monthOfYear - 1 >= createdMonth) {
          // The month string is formatted while the day is still 1, before the settle day replaces
          // it. The range runs from the store's settle day (getSdate) in the selected month to the
          // same day one month later. For example, with settle day 5 and month 3 of year Y, the
          // month string is "Y03" and the range runs from day 5 of month 3 to day 5 of month 4.
          String month = (new SimpleDateFormat("yyyyMM", Locale.ENGLISH)).format(selected.getTime());
          int settleDay = store.getSdate();
          selected.set(Calendar.DAY_OF_MONTH, settleDay);
          Calendar start = Calendar.getInstance();
          start.setTimeInMillis(selected.getTimeInMillis());
          selected.add(Calendar.MONTH, 1);
          Calendar end = Calendar.getInstance();
          end.setTimeInMillis(selected.getTimeInMillis());
          String criteria = P3A4DateListFragment.getDateCriteria(start, end);
          long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
          long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
          this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, month, startTimeMillis, endTimeMillis));
        } else {
          // the selected month lies before the store was created
          MMCUtil.syncForcePrompt("暂时没有统计数据");
        }
      } else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT && requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE) {
        // inputMonth is false when the intent is null, so a missing intent is handled as a day
        // pick.
        final boolean inputMonth = intent != null && intent.getBooleanExtra("OPTION_KEY_MONTH", false);

        SimpleTimeInputActivity.parseIntent(intent, new SimpleTimeInputActivity.DefaultParseDataCallback() {
          @Override
          public void onInputDate(Date result) {
            Calendar selected;
            Calendar end;
            String criteria;
            long startTimeMillis;
            long endTimeMillis;
            // This mirrors the GET_MONTH_VALUE_RESULT branch with the creation test inverted: a
            // month before creation gets the prompt, and any other month that is not the current
            // one gets a settlement range from store.getSdate(). Adding 1 to Calendar.MONTH lets
            // the same 1-based month arithmetic as the picker branch be reused.
            if (inputMonth) {
              Calendar input = Calendar.getInstance();
              input.setTime(result);
              int year = input.get(Calendar.YEAR);
              int monthOfYear = input.get(Calendar.MONTH) + 1;
              selected = Calendar.getInstance();
              int currentYear = selected.get(Calendar.YEAR);
              int currentMonth = selected.get(Calendar.MONTH);
              selected.set(Calendar.DAY_OF_MONTH, 1);
              selected.set(Calendar.YEAR, year);
              selected.set(Calendar.MONTH, monthOfYear - 1);
              Store store = MemCache.getStore();
              Date cdate = store.getCdate();
              Calendar created = Calendar.getInstance();
              created.setTime(cdate);
              int createdYear = created.get(Calendar.YEAR);
              int createdMonth = created.get(Calendar.MONTH);
              if (year == currentYear && currentMonth == monthOfYear - 1) {
                EmployeeListFragment.this.queryThisMonth();
              } else if (year <= createdYear && (year != createdYear || monthOfYear - 1 < createdMonth)) {
                MMCUtil.syncForcePrompt("暂时没有统计数据");
              } else {
                String month = (new SimpleDateFormat("yyyyMM", Locale.ENGLISH)).format(selected.getTime());
                selected.set(Calendar.DAY_OF_MONTH, store.getSdate());
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(selected.getTimeInMillis());
                selected.add(Calendar.MONTH, 1);
                end = Calendar.getInstance();
                end.setTimeInMillis(selected.getTimeInMillis());
                criteria = P3A4DateListFragment.getDateCriteria(start, end);
                startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
                endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
                EmployeeListFragment.this.mActivity.enter(new EmployeeSalaryListFragment(EmployeeListFragment.this.mActivity, criteria, month, startTimeMillis, endTimeMillis));
              }
            } else {
              // A day pick spans from the returned date to one day later, keeping the time of day
              // carried in result.
              selected = Calendar.getInstance();
              selected.setTime(result);
              end = Calendar.getInstance();
              end.setTime(result);
              end.add(Calendar.DATE, 1);
              criteria = P3A4DateListFragment.getDateCriteria(selected, end);
              startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
              endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
              EmployeeListFragment.this.mActivity.enter(new EmployeeSalaryListFragment(EmployeeListFragment.this.mActivity, criteria, startTimeMillis, endTimeMillis));
            }

          }
        });
      }
    }

  }

  /**
   * Offset 0 builds the criteria for the current month. The month string is read with getMonth
   * after getTheMonthCriteria, unlike the last-month case, which formats its own month string.
   */
  private void queryThisMonth() {
    String criteria = P3A4DateListFragment.getTheMonthCriteria(this.mActivity, 0);
    long startTimeMillis = P3A4DateListFragment.getStartTimeMillis();
    long endTimeMillis = P3A4DateListFragment.getEndTimeMillis();
    String month = P3A4DateListFragment.getMonth();
    this.mActivity.enter(new EmployeeSalaryListFragment(this.mActivity, criteria, month, startTimeMillis, endTimeMillis));
  }

  @Override
  public String getPromptText() {
    // Returns fixed prompt text; the role does not change it.
    return "员工主界面";
  }

  // Loads the store's work order employee grant option and notifies the handler on success.
  public static class AsyncGetStoreOption extends AsyncTask<String, Integer, Integer>
  {
    /**
     * After an OK reply it receives an empty message with what 1; no other message is sent.
     */
    private final Handler handler;

    /**
     * Package-private; the outer constructor passes it a handler on the main looper.
     */
    AsyncGetStoreOption(Handler handler) {
      this.handler = handler;
    }

    /**
     * The form asks for the WORK_ORDER_EMPLOYEE_GRANT option of the cached store, with "false" as
     * the default and the session token, using 10-second connect and read timeouts.
     * HttpRequest.ok() is true only for status 200, so any other status skips parsing.
     */
    @Override
    protected Integer doInBackground(String... strings) {
      try
      {
        HttpRequest request = HttpRequest.post(MMCUtil.getUrl("api/store/getoption.do"));
        request.connectTimeout(10000);
        request.readTimeout(10000);
        Store store = MemCache.getStore();
        Map map = new HashMap<>();
        map.put("key", Option.WORK_ORDER_EMPLOYEE_GRANT.getKey());
        map.put("defaultvalue", "false");
        map.put("storeid", String.valueOf(store.getId()));
        map.put("token", MemCache.getToken());
        request.form(map);
        int code;
        if (!request.ok())
        {
          code = request.code();
        }
        else
        {
          code = 200;
        }

        if (code == 200)
        {
          // The body is parsed twice: first as an ApiResponse to check that its code is RC_OK,
          // then as a plain JSON object to read the "object" field as a Boolean.
          String body = request.body();
          if (body != null && JSON.parseObject(body, new TypeReference<ApiResponse>() {}).getCode() == IResponseCode.RC_OK)
          {
            EmployeeListFragment.employeeWorkorderGant = JSON.parseObject(body).getBoolean("object");
            this.handler.sendEmptyMessage(1);
          }
        }
      }
      catch (Exception e)
      {
      }

      // Any exception, network errors included, is swallowed, leaving the flag unchanged and
      // sending no message. The returned 1 is the same on every path.
      return 1;
    }
  }
}
