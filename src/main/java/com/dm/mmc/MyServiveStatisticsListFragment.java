/*
 * Offers a menu of time ranges (today, yesterday, a picked day, this month, last month, a picked
 * month) and opens either the employee commission view or the commodity commission view for the
 * chosen range, depending on model. Fixed ranges are resolved directly in onCmdItemClicked. A
 * picked day or month starts a picker activity, and the result comes back through
 * onActivityResult, either as year/month/day extras or as a parsed date from
 * SimpleTimeInputActivity. In every branch a criteria string is built first and the start and end
 * millis are read right after it.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Store;
import com.dm.support.SimpleTimeInputActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyServiveStatisticsListFragment extends CommonListFragment {

	/**
	 * 
	 * 0：员工提成统计
	 * 
	 * 1：商品销售提成统计
	 * 
	 */
	private int model = 0;

	public MyServiveStatisticsListFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * 
	 * @param model
	 *            0：员工提成统计 1：商品销售提成统计
	 */
	public MyServiveStatisticsListFragment(CommonListActivity activity, int model) {
		super(activity);
		this.model = model;
	}

	/**
	 * Six range entries in a fixed order, then whatever help entry the instructions fragment
	 * appends.
	 */
	@Override
	public void fillListView(List<ListItem> listModel) {
		int[] strArray = { R.string.statistics_today, R.string.statistics_yesterday, R.string.statistics_selectday,
				R.string.statistics_thismonth, R.string.statistics_lastmonth, R.string.statistics_selectmonth };
		for (int strId : strArray) {
			listModel.add(new MmcListItem(strId, mActivity.getString(strId)));
		}
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmditem) {
		int cmdStrId = cmditem.cmdStrId;
		switch (cmdStrId) {
		case R.string.announcement:
			mActivity.enter(new AnnouncementListFragment(mActivity, false));
			break;

		case R.string.systemnotice:
			mActivity.enter(new AnnouncementListFragment(mActivity, true));
			break;

		// Offset 0 means today; getStartTimeMillis and getEndTimeMillis take no arguments and are
		// read right after the criteria call in every branch, so keep that order when changing a
		// case.
		case R.string.statistics_today: {
			String criteria = P3A4DateListFragment.getTheDayCriteria(0);
			long start = P3A4DateListFragment.getStartTimeMillis();
			long end = P3A4DateListFragment.getEndTimeMillis();
			if (model == 1) {
				// 商品
				mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, start, end));
			} else {
				// 员工
				mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, start, end));
			}
		}
			break;

		case R.string.statistics_yesterday: {
			String criteria = P3A4DateListFragment.getTheDayCriteria(-1);
			long start = P3A4DateListFragment.getStartTimeMillis();
			long end = P3A4DateListFragment.getEndTimeMillis();
			if (model == 1) {
				// 商品
				mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, start, end));
			} else {
				// 员工
				mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, start, end));
			}
		}
			break;

		// Same flow with an offset of two days back.
		case R.string.statistics_thedaybeforeyesterday: {
			String criteria = P3A4DateListFragment.getTheDayCriteria(-2);
			long start = P3A4DateListFragment.getStartTimeMillis();
			long end = P3A4DateListFragment.getEndTimeMillis();
			if (model == 1) {
				// 商品
				mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, start, end));
			} else {
				// 员工
				mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, start, end));
			}
		}
			break;

		case R.string.statistics_thismonth:
			queryThisMonth();
			break;

		// The month string for the employee view is the current month minus one, formatted as
		// four-digit year then two-digit month; the commodity view gets only the criteria and
		// millis.
		case R.string.statistics_lastmonth: {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -1);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
			String month = dateFormat.format(calendar.getTime());
			String criteria = P3A4DateListFragment.getTheMonthCriteria(mActivity, -1);
			long start = P3A4DateListFragment.getStartTimeMillis();
			long end = P3A4DateListFragment.getEndTimeMillis();
			if (model == 1) {
				// 商品
				mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, start, end));
			} else {
				// 员工
				mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, month, start, end));
			}
		}
			break;

		// The user preference decides between the simple text input activity and the date picker;
		// each reports back with a different code, both handled in onActivityResult.
		case R.string.statistics_selectday:
			if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false,
						false, false, null);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAY_VALUE_RESULT, false);
			}
			break;

		case R.string.statistics_selectmonth:
			if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false,
						false, false, true, null);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_MONTH_VALUE_RESULT, true);
			}
			break;

		default:
			break;
		}
		// Runs for every command, including those that have just entered another fragment, so the
		// help handler sees each cmdStrId.
		UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, cmdStrId, "H_EMPLOYEESTATISTIC");
	}

	/**
	 * Shared by the "this month" entry and by any picked month that equals the current one.
	 */
	private void queryThisMonth() {
		String criteria = P3A4DateListFragment.getTheMonthCriteria(mActivity, 0);
		long start = P3A4DateListFragment.getStartTimeMillis();
		long end = P3A4DateListFragment.getEndTimeMillis();
		if (model == 1) {
			// 商品
			mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, start, end));
		} else {
			// 员工
			String month = P3A4DateListFragment.getMonth();
			mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, month, start, end));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == StartActivityRequestCode.GET_DAY_VALUE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				// Month arrives 1-based, hence m - 1 for Calendar; missing extras default to 0.
				int y = data.getIntExtra("SelectResult1", 0);
				int m = data.getIntExtra("SelectResult2", 0);
				int d = data.getIntExtra("SelectResult3", 0);

				Calendar start = Calendar.getInstance();
				start.set(Calendar.YEAR, y);
				start.set(Calendar.MONTH, m - 1);
				start.set(Calendar.DATE, d);

				// End is exactly one calendar day after start, and both keep the current time of
				// day from getInstance.
				Calendar end = Calendar.getInstance();
				end.set(Calendar.YEAR, y);
				end.set(Calendar.MONTH, m - 1);
				end.set(Calendar.DATE, d);
				end.add(Calendar.DATE, 1);

				String criteria = P3A4DateListFragment.getDateCriteria(start, end);
				long startMillis = P3A4DateListFragment.getStartTimeMillis();
				long endMillis = P3A4DateListFragment.getEndTimeMillis();

				if (model == 1) {
					mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, startMillis, endMillis));
				} else {
					mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, startMillis, endMillis));
				}
			}
		} else if (requestCode == StartActivityRequestCode.GET_MONTH_VALUE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				int y = data.getIntExtra("SelectResult1", 0);
				int m = data.getIntExtra("SelectResult2", 0);

				Calendar calendar = Calendar.getInstance();
				int curYear = calendar.get(Calendar.YEAR);
				int curMonth = calendar.get(Calendar.MONTH);

				// Day 1 is set before the month so that a current day such as 31 cannot roll the
				// date into the next month when the chosen month is shorter.
				calendar.set(Calendar.DATE, 1);
				calendar.set(Calendar.YEAR, y);
				calendar.set(Calendar.MONTH, m - 1);
				Store store = MemCache.getStore();
				Date date = store.getCdate();
				Calendar created = Calendar.getInstance();
				created.setTime(date);
				int createdYear = created.get(Calendar.YEAR);
				int createdMonth = created.get(Calendar.MONTH);

				// Three cases: the current month reuses queryThisMonth; a month at or after the
				// store's creation month gets a custom range; an earlier month only gets a "no
				// statistics yet" prompt.
				if (y == curYear && curMonth == m - 1) {
					queryThisMonth();
				} else if (y > createdYear || (y == createdYear && m - 1 >= createdMonth)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
					// Formatted before the day is moved, so it names the chosen month itself.
					String month = dateFormat.format(calendar.getTime());

					// With a picked month of 3 and a store getSdate() of 10, the range runs from
					// day 10 of month 3 to day 10 of month 4; picking month 12 carries the end
					// into the next year through add.
					calendar.set(Calendar.DATE, store.getSdate());
					Calendar start = Calendar.getInstance();
					start.setTimeInMillis(calendar.getTimeInMillis());
					calendar.add(Calendar.MONTH, 1);
					Calendar end = Calendar.getInstance();
					end.setTimeInMillis(calendar.getTimeInMillis());

					String criteria = P3A4DateListFragment.getDateCriteria(start, end);
					long startMillis = P3A4DateListFragment.getStartTimeMillis();
					long endMillis = P3A4DateListFragment.getEndTimeMillis();

					if (model == 1) { // 商品
						mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, startMillis, endMillis));
					} else { // 员工
						mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, month, startMillis, endMillis));
					}
				} else {
					MMCUtil.syncForcePrompt("暂时没有统计数据");
				}
			}
		} else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
			boolean isMonth = false;
			if (data != null) {
				isMonth = data.getBooleanExtra("OPTION_KEY_MONTH", false);
			}

			// A final copy is needed because isMonth is reassigned and the anonymous callback can
			// only read effectively final locals.
			final boolean inputMonth = isMonth;
			SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {

				@Override
				public void onInputDate(Date parseResult) {
					if (inputMonth) {
						Calendar picked = Calendar.getInstance();
						picked.setTime(parseResult);
						int y = picked.get(Calendar.YEAR);
						// Converted to 1-based so the block below can reuse the same m - 1
						// arithmetic as the picker branch.
						int m = picked.get(Calendar.MONTH) + 1;

						Calendar calendar = Calendar.getInstance();
						int curYear = calendar.get(Calendar.YEAR);
						int curMonth = calendar.get(Calendar.MONTH);

						calendar.set(Calendar.DATE, 1);
						calendar.set(Calendar.YEAR, y);
						calendar.set(Calendar.MONTH, m - 1);
						Store store = MemCache.getStore();
						Date date = store.getCdate();
						Calendar created = Calendar.getInstance();
						created.setTime(date);
						int createdYear = created.get(Calendar.YEAR);
						int createdMonth = created.get(Calendar.MONTH);

						// Same three-way choice as the picker month result.
						if (y == curYear && curMonth == m - 1) {
							queryThisMonth();
						} else if (y > createdYear || (y == createdYear && m - 1 >= createdMonth)) {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
							String month = dateFormat.format(calendar.getTime());

							calendar.set(Calendar.DATE, store.getSdate());
							Calendar start = Calendar.getInstance();
							start.setTimeInMillis(calendar.getTimeInMillis());
							calendar.add(Calendar.MONTH, 1);
							Calendar end = Calendar.getInstance();
							end.setTimeInMillis(calendar.getTimeInMillis());

							String criteria = P3A4DateListFragment.getDateCriteria(start, end);
							long startMillis = P3A4DateListFragment.getStartTimeMillis();
							long endMillis = P3A4DateListFragment.getEndTimeMillis();

							if (model == 1) { // 商品
								mActivity
										.enter(new CommodityCommissonListFragment(mActivity, criteria, startMillis, endMillis));
							} else { // 员工
								mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, month, startMillis,
										endMillis));
							}
						} else {
							MMCUtil.syncForcePrompt("暂时没有统计数据");
						}
					} else {
						// A parsed day becomes a one-day range starting at the parsed instant.
						Calendar start = Calendar.getInstance();
						start.setTime(parseResult);

						Calendar end = Calendar.getInstance();
						end.setTime(parseResult);
						end.add(Calendar.DATE, 1);

						String criteria = P3A4DateListFragment.getDateCriteria(start, end);
						long startMillis = P3A4DateListFragment.getStartTimeMillis();
						long endMillis = P3A4DateListFragment.getEndTimeMillis();

						if (model == 1) {
							mActivity.enter(new CommodityCommissonListFragment(mActivity, criteria, startMillis, endMillis));
						} else {
							mActivity.enter(new EmployeeSalaryListFragment(mActivity, criteria, startMillis, endMillis));
						}
					}
				}
			});
		}
	}

	@Override
	public String getPromptText() {
		// Spoken screen title; model 1 names the commodity sales commission screen, any other
		// value the service statistics screen.
		if (model == 1) {
			return "商品销售提成统计界面";
		}
		return "我的服务统计界面";
	}
}
