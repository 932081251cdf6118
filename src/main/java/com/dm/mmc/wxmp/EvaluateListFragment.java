/*
 * Shows a list of customer comments fetched from the server, filtered by a date range and a score
 * band. The constructor sets the range to the seven days ending at 23:59:59 today. Any change to
 * the start date, end date or score band re-queries page 0 through syncCommentData. Its callback
 * stores commentList and pagination and then calls refreshListView. fillListView builds the date,
 * score and paging rows around the comments, except on its first call, which only starts the
 * initial query. Picked dates come back through onActivityResult, from either a date selector or
 * the simple time input screen, chosen by a preference.
 */
package com.dm.mmc.wxmp;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Pagination;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.StartActivityRequestCode;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.MpComment;
import com.dm.mms.entity.MpListResponse;
import com.dm.mms.enumerate.Role;
import com.dm.support.SimpleTimeInputActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EvaluateListFragment extends CommonListFragment {
	/**
	 * Null until the first successful response, then created and updated on each later one; the
	 * paging clicks and the detail-screen refresh read its page.
	 */
	private Pagination pagination;
	private List<MpComment> commentList;
	/**
	 * Makes the first fillListView call start a fetch instead of adding rows.
	 */
	private boolean isFirstEnter = true;
	/**
	 * Index into prizeInfoArr; 0 sends no score headers, and 1 to 5 map to the score bands set in
	 * syncCommentData.
	 */
	private int curPrizeIndex = 0;
	/**
	 * Each label's array index is used as the cmdStrId of its row in the score picker, so the
	 * clicked index comes back as the new curPrizeIndex.
	 */
	private static final String[] prizeInfoArr = {"全部", "5分", "4分", "3分", "2分", "1分"};
	private Date startTime;
	private Date endTime;
	private static java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd");
	public EvaluateListFragment(CommonListActivity activity){
		super(activity);
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		// Today's date at 23:59:59; the milliseconds keep whatever getInstance produced.
		c.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 23, 59, 59);
		endTime = c.getTime();
		// Going back seven days from the end gives the start, e.g. an end of the 10th at 23:59:59
		// gives a start of the 3rd at 23:59:59.
		c.add(Calendar.DAY_OF_YEAR, -7);
		startTime = c.getTime();
	}
	private String getTimeStr(){
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy.MM.dd");
		return format.format(startTime) + " 至 " + format.format(endTime);
	}
	/**
	 * Returns true for the BOSS and MANAGER roles; for any other role, only when startTime is
	 * later than the calendar value built below.
	 */
	private boolean checkoutTime(){
		if (MemCache.getRole() != Role.BOSS && MemCache.getRole() != Role.MANAGER){
			Calendar today = Calendar.getInstance();
			today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_YEAR), 0, 0, 0);
			if (startTime.getTime() > today.getTimeInMillis())
				return true;
			else
				return false;
		}
		return true;
	}
	/**
	 * Sends the range as epoch-millisecond headers together with the page number and, for a
	 * nonzero score index, a prizestart/prizeend band; a successful response replaces commentList
	 * as a whole instead of appending to it.
	 */
	private void syncCommentData(int page){
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "");
		asyncPostDialog.setHeader("start", String.valueOf(startTime.getTime()));
		asyncPostDialog.setHeader("end", String.valueOf(endTime.getTime()));
		asyncPostDialog.setHeader("page", String.valueOf(page));
		// Scores are on a 0–100 scale: index 1 ("5分") is exactly 100, 2 is 80–99, 3 is 60–79, 4 is
		// 40–59 and 5 is 0–39; e.g. choosing "3分" sends 60 and 79, and index 0 matches no case.
		switch (curPrizeIndex) {
			case 1:
				asyncPostDialog.setHeader("prizestart", "100");
				asyncPostDialog.setHeader("prizeend", "100");
				break;
			case 2:
				asyncPostDialog.setHeader("prizestart", "80");
				asyncPostDialog.setHeader("prizeend", "99");
				break;
			case 3:
				asyncPostDialog.setHeader("prizestart", "60");
				asyncPostDialog.setHeader("prizeend", "79");
				break;
			case 4:
				asyncPostDialog.setHeader("prizestart", "40");
				asyncPostDialog.setHeader("prizeend", "59");
				break;
			case 5:
				asyncPostDialog.setHeader("prizestart", "0");
				asyncPostDialog.setHeader("prizeend", "39");
				break;
		}
		asyncPostDialog.request(
				MMCUtil.getUrl("api/mp/querycommentlist.do"),
				new AsyncPostDialog.IAsyncPostTask() {
					DataResponse<MpListResponse<MpComment>> response;
					@Override
					public int handleResponse(String responseString) throws Exception {
						try {
							Log.d("----------submit queue response:" + responseString);
							response = JSON.parseObject(responseString, new TypeReference<DataResponse<MpListResponse<MpComment>>>() {});
							if (null != response)
								return response.getCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}

					@Override
					public boolean onSuccess() {
						if (null != response && null != response.getObject()) {
							MpListResponse<MpComment> listResp = response.getObject();
							// A non-OK code only shows the server's result text and leaves the
							// current list and paging untouched.
							if (response.getCode() != IResponseCode.RC_OK){
								MMCUtil.syncPrompt(response.getResult());
								return true;
							}
							if (listResp.getContent() == null || listResp.getContent().size() == 0)
								MMCUtil.syncForcePrompt("未查询到评价");
							else
								MMCUtil.syncForcePrompt("查询成功");
							if (pagination == null)
								pagination = new Pagination();
							// The server's last and first flags are inverted into hasNext and
							// hasPrev, and its page number is kept for the next, previous and
							// refresh requests.
							pagination.setHasNext(!listResp.getLast());
							pagination.setHasPrev(!listResp.getFirst());
							pagination.setPage(listResp.getNumber());
							commentList = listResp.getContent();
							refreshListView();
						}
						return true;
					}

					@Override
					public boolean onFail() {
						// On failure the prompt is shown and the list is redrawn with the data it
						// already holds.
						MMCUtil.syncPrompt("没有找到订单信息！");
						refreshListView();
						return false;
					}
				});
	}
	
	@Override
	public void fillListView(List<ListItem> list) {
		// The first call adds no rows; the list gets its content when the query's callback calls
		// refreshListView.
		if (isFirstEnter){
			isFirstEnter = false;
			syncCommentData(0);
			return;
		}
		list.add(new CmdListItem(R.string.wxmp_time_start, "开始日期：" + sdf.format(startTime)));
		list.add(new CmdListItem(R.string.wxmp_time_end, "结束日期：" + sdf.format(endTime)));
		list.add(new CmdListItem(R.string.wxmp_order_type, "评分：" + prizeInfoArr[curPrizeIndex]));
		if (Fusion.isEmpty(commentList))
			list.add(new CmdListItem(0, "未查询到评价"));
		else
			list.addAll(commentList);
		// Paging rows appear only after a response has created pagination; their string resource
		// ids double as command ids.
		if (null != pagination) {
			if (pagination.isHasPrev())
				list.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
			if (pagination.isHasNext())
				list.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof MpComment){
			mActivity.enter(new EvaluateDetailListFragment(mActivity, (MpComment)item, new RefreshRequestHandler(){
				@Override
				public void onRefreshRequest(Object o) {
					// Reloads the same page after the detail screen asks for a refresh; pagination
					// is set by then, because comment rows exist only after a successful response.
					syncCommentData(pagination.getPage());
				}
			}));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
			case R.string.nextpage:
				// Page 0 leads to a request for page 1, and any other page n to n + 1, e.g. page 2
				// to page 3; pagination is non-null here, because the next-page row is added only
				// when it exists.
				if (pagination.getPage() == 0)
					syncCommentData(1);
				else
					syncCommentData(pagination.getPage() + 1);
				break;
			case R.string.previouspage:
				syncCommentData(pagination.getPage() -1);
				break;
			case R.string.wxmp_time_start:
			// wxmp_order_time takes the same path as the start date.
			case R.string.wxmp_order_time:
				if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
					// request codes 14/15 keep the simple time input results apart from the date selector's 6/7
					MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_START, false, false, false, null);
				} else {
					MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAYSTART_VALUE_RESULT, false);
				}
				break;
			case R.string.wxmp_time_end:
				if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
					MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_END, false, false, false, null);
				} else {
					MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAYEND_VALUE_RESULT, false);
				}
				break;
			case R.string.wxmp_order_type:
				// Opens a picker that lists each score label with its index; a click hands that
				// index to the handler, which stores it, goes back and queries page 0.
				mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object o) {
							if (o instanceof Integer){
								curPrizeIndex = (Integer)o;
								mActivity.back();
								syncCommentData(0);
							}
						}
					}){			
						@Override
						public void fillListView(List<ListItem> list) {
							for (int i = 0, len = prizeInfoArr.length; i< len; i++)
								list.add(new CmdListItem(i, prizeInfoArr[i]));
						}

						@Override
						public void onCmdItemClicked(CmdListItem item) {
							handler.onRefreshRequest(item.cmdStrId);
						}

						@Override
						public String getPromptText() {
							return "评分区间选择界面";
						}
					});
				break;
			default:
				break;
        }
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == StartActivityRequestCode.GET_DAYSTART_VALUE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				// The extras hold year, month and day; the month is taken as 1-based, hence month
				// - 1 for Calendar, e.g. a returned 3 becomes Calendar month 2, March.
				int year = data.getIntExtra("SelectResult1", 0);
		        int month = data.getIntExtra("SelectResult2", 0);
		        int day = data.getIntExtra("SelectResult3", 0);
		        // The chosen start day begins at 00:00:00.
		        Calendar cal = Calendar.getInstance();
		        cal.set(year, month - 1, day, 0, 0, 0);
		        cal.set(Calendar.MILLISECOND, 0);
		        startTime = cal.getTime();
		        syncCommentData(0);
			}
		} else if (requestCode == StartActivityRequestCode.GET_DAYEND_VALUE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				int year = data.getIntExtra("SelectResult1", 0);
		        int month = data.getIntExtra("SelectResult2", 0);
		        int day = data.getIntExtra("SelectResult3", 0);
		        Calendar c = Calendar.getInstance();
				// Ending at 23:59:59 keeps the whole chosen day inside the range.
				c.set(year, month - 1, day, 23, 59, 59);
				endTime = c.getTime();
				syncCommentData(0);
			}
		} else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
			SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
				@Override
				public void onInputDate(Date date) {
					if (requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_START) {
						// The start bound takes the returned date exactly as given.
						startTime = date;
						syncCommentData(0);
					} else if (requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_END) {
						// end of the chosen day: next midnight minus one second
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.DATE, 1);
						// E.g. a date of 00:00 on the 5th becomes 00:00 on the 6th, then 23:59:59
						// on the 5th.
						cal.add(Calendar.SECOND, -1);
						endTime = cal.getTime();
						syncCommentData(0);
					}
				}
			});
		}
	}
	
	@Override
	public String getPromptText() {
		return "评价查询界面";
	}
}
