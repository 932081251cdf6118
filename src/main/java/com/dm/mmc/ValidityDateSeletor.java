/*
 * Offers a list of validity-period choices for a customer card and turns the chosen one into a
 * ValidityDate. With a customer it sends that choice to the server; without one it hands it to the
 * refresh handler. The Usefor mode picks which rows fillListView shows. A click in
 * onCmdItemClicked either calls handleValidityDate at once, opens a number input, or starts a date
 * picker whose result comes back through onActivityResult. For points cards the fee row stores a
 * typed fee and then a payment method in the money, paytype and payName fields, which are sent
 * with the update request. The reply's expiry date and expired flag are copied into the shared
 * customer object before the handler is notified.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.support.SimpleTimeInputActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ValidityDateSeletor extends CommonListFragment{
	/**
	 * May be null when the three-argument constructor is used; a null customer makes
	 * handleValidityDate pass its result to the handler instead of posting an update.
	 */
	private final Customer customer;
	private final ValidityDateSeletor.Usefor usefor;
	private float money = 0F;//续期费用
	private int paytype = -1;//支付方式 -1是现金
	/**
	 * Used only for the fee row's text built by getMoneyDesc; the server gets paytype, not this
	 * name.
	 */
	private String payName = "现金";
	public ValidityDateSeletor(CommonListActivity activity, Usefor usefor, RefreshRequestHandler handler, Customer customer) {
		super(activity,handler);
		this.usefor = usefor;
		this.customer = customer;
		// Seeding money from the grade fee gives the fee row and the update request a value before
		// the user types any fee.
		if(customer != null && customer.getGrade() != null)
			money = customer.getGrade().getFee();
	}
	public ValidityDateSeletor(CommonListActivity activity, Usefor usefor, RefreshRequestHandler handler) {
		this(activity, usefor, handler, null);
	}
	@Override
	public void fillListView(List<ListItem> listModel) {
		// Each of the four Usefor values assigns an array; every row's id is a string resource id,
		// which onCmdItemClicked switches on.
		int[] array = null;
		if(usefor == Usefor.EXTEND ){
			array = new int[]{R.string.indefinite, R.string.extendhalfyear, R.string.extendoneyear, R.string.extendtwoyear, R.string.extendthreeyear,
					R.string.customextendmonths, R.string.customextenddays, R.string.customextenddate};
			// Only points cards with a grade get the fee row; money starts at the grade fee and keeps
			// the fee typed in when the list is filled again.
			if(customer != null && customer.getGrade() != null && customer.getGrade().getCardType() == CardType.POINTS){
				// The vip_card_money id sends a click on this row to the fee input in
				// onCmdItemClicked.
				listModel.add(new MmcListItem(R.string.vip_card_money, mActivity.getString(R.string.vip_card_money), getMoneyDesc()));
			}
		}else if(usefor == Usefor.SET){
			array = new int[]{R.string.indefinite, R.string.halfyear, R.string.oneyear, R.string.twoyear, R.string.threeyear,
					R.string.custommonths, R.string.customdays,R.string.customdate};
					
		}else if(usefor == Usefor.CHARGEACTIVITY){
			// This mode has no indefinite row and no custom date row; it starts with extendnone,
			// which maps to CustomerTerm.NONE with value 0.
			array = new int[]{R.string.extendnone, R.string.extendhalfyear, R.string.extendoneyear, R.string.extendtwoyear, R.string.extendthreeyear,
					R.string.customextendmonths, R.string.customextenddays};
		}else if(usefor == Usefor.CHARGEACTION){
			// This mode offers both "none" and "indefinite", plus every custom option.
			array = new int[]{R.string.extendnone, R.string.indefinite, R.string.extendhalfyear, R.string.extendoneyear, R.string.extendtwoyear, R.string.extendthreeyear,
					R.string.customextendmonths, R.string.customextenddays, R.string.customextenddate};
		}
		// The resource id is both the row's command id and the source of its label.
		for(int i = 0; i < array.length; i++)
			listModel.add(new MmcListItem(array[i], mActivity.getString(array[i])));

	}

	/**
	 * Opens a nested payment list; its handler stores the pick, rewrites the fee row's description
	 * through item.cmdDes, goes back and refreshes this list. It is reached only after a valid fee
	 * is typed.
	 */
	private void chosePayment(final CmdListItem item){
		mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object obj) {
				// An Integer comes from the cash row and is -1, so paytype returns to its cash
				// default.
				if(obj instanceof Integer){
					paytype = (int)obj;
					payName = "现金";
				}else if(obj instanceof Payment){
					Payment payment = (Payment)obj;
					paytype = payment.getId();
					payName = payment.getName();
				}
				item.cmdDes = getMoneyDesc();
				mActivity.back();
				refreshModel();
			}
		}) {

			@Override
			public void fillListView(List<ListItem> listModel) {
				// Without a cached payment list, this list stays empty until the sync callback
				// refills it; fillListView then runs again and finds the cache.
				if(PreferenceCache.getPaymentList() == null){
					MMCUtil.syncPayMentList(mActivity, new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object object) {
							refreshListView();	
						}
					});
				}else{
					// Command id -1 matches paytype's cash value, and onCmdItemClicked below acts
					// only on that id.
					listModel.add(new MmcListItem(-1, "现金"));//添加现金一项
					listModel.addAll(PreferenceCache.getPaymentList());			
				}
			}
			@Override
			public void onCmdItemClicked(CmdListItem cmdItem) {
				if(cmdItem.cmdStrId == -1) handler.onRefreshRequest(-1);
			}

			@Override
			public void onDataItemClicked(ListItem listItem) {
				if(listItem instanceof Payment) handler.onRefreshRequest(listItem);
			}
			@Override
			public String getPromptText() {
				return "支付方式选择界面";
			}
		});
	}
	
	@Override
	public void onCmdItemClicked(final CmdListItem cmdItem) {
		// The plain and "extend" labels map to the same MONTH counts, 6, 12, 24 and 36; nothing
		// here tells setting and extending apart.
		switch(cmdItem.cmdStrId){
		case R.string.indefinite:
			// FOREVER carries -1 as its value.
			handleValidityDate(CustomerTerm.FOREVER, -1);
			break;
		case R.string.halfyear:
			handleValidityDate(CustomerTerm.MONTH, 6);
			break;
		case R.string.oneyear:
			handleValidityDate(CustomerTerm.MONTH, 12);
			break;
		case R.string.twoyear:
			handleValidityDate(CustomerTerm.MONTH, 24);
			break;
		case R.string.threeyear:
			handleValidityDate(CustomerTerm.MONTH, 36);
			break;
		case R.string.extendhalfyear:
			handleValidityDate(CustomerTerm.MONTH, 6);
			break;
		case R.string.extendoneyear:
			handleValidityDate(CustomerTerm.MONTH, 12);
			break;
		case R.string.extendtwoyear:
			handleValidityDate(CustomerTerm.MONTH, 24);
			break;
		case R.string.extendthreeyear:
			handleValidityDate(CustomerTerm.MONTH, 36);
			break;
		case R.string.customextendmonths:
		case R.string.custommonths:
			// The validated text is parsed as a long; for example "18" gives MONTH with 18, which
			// getDescription shows as "18个月".
			MmcInputDialog.openInput(this, cmdItem.cmdStrId == R.string.customextendmonths ? "请输入延期的月数" : "请输入有效月数", null, InputType.TYPE_CLASS_NUMBER,
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

						@Override
						public void onInput(String inputString) {
							handleValidityDate(CustomerTerm.MONTH, Long.valueOf(inputString));
						}	    	
			});
			break;
		case R.string.customextenddays:
		case R.string.customdays:
			MmcInputDialog.openInput(this, cmdItem.cmdStrId == R.string.customextenddays ? "请输入延期的天数" : "请输入有效天数", null, InputType.TYPE_CLASS_NUMBER,
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

				@Override
				public void onInput(String inputString) {
					handleValidityDate(CustomerTerm.DAY, Long.valueOf(inputString));
				}	    	
			});
			break;
		case R.string.customextenddate:
		case R.string.customdate:
			// Each of the two pickers uses its own request code, so onActivityResult can tell
			// their results apart.
			if(PreferenceCache.isSimpleTimeSelector(mActivity))
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false, false, false, null);
			else
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.REQUESTCODE_FOR_DATE, false);
			break;
		case R.string.vip_card_money:
			// The input is prefilled with the grade fee; this row is only listed when customer and
			// grade are non-null.
			MmcInputDialog.openInput(this, "请输入会费", String.valueOf(customer.getGrade().getFee()), InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
		    	@Override
		    	public void onInput(String inputString) {
		    		try {
		    			float s = Float.valueOf(inputString);
		    			// A negative fee goes to the catch block just like a parse error, so money
		    			// keeps its old value and no payment picker opens.
		    			if(s < 0) throw new Exception("value error");
		    			money = s;
		    		}catch(Exception e) {
		    			MMCUtil.syncPrompt("您输入的会费有误！请重新输入");
		    			return;
		    		}
		    		// The payment choice follows only a fee that was accepted.
		    		chosePayment(cmdItem);
		    	}

		    });
			break;
		case R.string.extendnone:
			handleValidityDate(CustomerTerm.NONE, 0);
			break;
		default:
		}		
	}
	/**
	 * Wraps the choice in a ValidityDate: with a customer it is posted to the server, otherwise
	 * the caller receives it through the handler and applies it.
	 */
	private void handleValidityDate(CustomerTerm customerTerm, long value){
		ValidityDate validityDate = new ValidityDate(mActivity);
		validityDate.setCustomerTerm(customerTerm);
		validityDate.setValue(value);
		if(customer != null) {
			updateCustomerValidityDate(validityDate);
		}else{
			handler.onRefreshRequest(validityDate);
		}
	}
	private String getMoneyDesc(){
		// For example, money 100 with cash gives "缴纳100.00元，现金".
		return String.format(Locale.CHINA, "缴纳%.2f元，%s", money, payName);
	}
	/**
	 * A term plus a value whose unit depends on the term: months for MONTH, days for DAY, epoch
	 * milliseconds for TIMESTAMP; FOREVER carries -1 and NONE carries 0.
	 */
	public static class ValidityDate{
		private CustomerTerm customerTerm ;
		private long value;
		private Context context;
		public ValidityDate(Context context){
			this.context = context;
			// Defaults to FOREVER, so an instance whose term is never set describes itself as
			// indefinite.
			customerTerm = CustomerTerm.FOREVER;
		}
		public CustomerTerm getCustomerTerm() {
			return customerTerm;
		}
		public void setCustomerTerm(CustomerTerm customerTerm) {
			this.customerTerm = customerTerm;
		}
		public long getValue() {
			return value;
		}
		public void setValue(long value) {
			this.value = value;
		}
		public String getDescription(){
			if(customerTerm == CustomerTerm.FOREVER)
				return context.getString(R.string.indefinite);
			else if(customerTerm == CustomerTerm.MONTH){
				// Only 6, 12, 24 and 36 months get named labels; any other count is printed as a
				// number of months.
				if(value == 6)
					return context.getString(R.string.halfyear);
				else if(value == 12)
					return context.getString(R.string.oneyear);
				else if(value == 24)
					return context.getString(R.string.twoyear);
				else if(value == 36)
					return context.getString(R.string.threeyear);
				else
					return value + "个月";
			}else if(customerTerm == CustomerTerm.DAY){
				return value + "天";	
			}else if(customerTerm == CustomerTerm.NONE){
				return context.getString(R.string.extendnone);
			}else{
				// Any term other than FOREVER, MONTH, DAY or NONE is shown as a date read from value in
				// milliseconds.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(value);
				return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(calendar.getTime());
			}
		}
	}

	@Override
	public String getPromptText() {
		// CHARGEACTIVITY and CHARGEACTION share the last prompt.
		if(usefor == Usefor.EXTEND) return "延期时间选择界面";
		else if(usefor == Usefor.SET) return "有效期设置界面";
		return "延期设置界面";
	}
	public static enum Usefor{
		EXTEND,
		SET,
		CHARGEACTIVITY, // 充值优惠活动
		CHARGEACTION
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two pickers answer with different result codes: RESULT_OK from the date select,
		// RESPONSE_CODE_INPUT from the simple time input.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == StartActivityRequestCode.REQUESTCODE_FOR_DATE) {
				final int year = data.getIntExtra("SelectResult1", 0);
				final int month = data.getIntExtra("SelectResult2", 0);
				final int date = data.getIntExtra("SelectResult3", 0);
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				// The picker's month is 1-based and Calendar.MONTH is 0-based; for example 3
				// becomes 2, which is March.
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, date);
				// 23:59:59 makes the whole chosen day count; milliseconds keep the current time's
				// value from Calendar.getInstance.
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				handleValidityDate(CustomerTerm.TIMESTAMP, calendar.getTimeInMillis());
			}
		}else if(resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
			if(requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE) {
				SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
					@Override
					public void onInputDate(Date date) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.set(Calendar.HOUR_OF_DAY, 23);
						calendar.set(Calendar.MINUTE, 59);
						calendar.set(Calendar.SECOND, 59);
						handleValidityDate(CustomerTerm.TIMESTAMP, calendar.getTimeInMillis());
					}
				});
			}
		}
	}
	public void updateCustomerValidityDate(final ValidityDate validityDate){
		// The update is carried in headers: id, field set to the term's enum name, and term set to
		// the value.
		MmcAsyncPostDialog httpPost = new MmcAsyncPostDialog(mActivity, null, "修改会员有效期");
		httpPost.setHeader("id", String.valueOf(customer.getId()));
		httpPost.setHeader("field", validityDate.getCustomerTerm().name());
		httpPost.setHeader("term", String.valueOf(validityDate.getValue()));
		// Because money was seeded from the grade fee, a points card with a positive fee sends
		// money and paymentid even if the fee row was never used; paymentid is then -1.
		if(customer.getGrade() != null && customer.getGrade().getCardType() == CardType.POINTS && money > 0){
			httpPost.setHeader("money", String.valueOf(money));
			httpPost.setHeader("paymentid", String.valueOf(paytype));
		}
		httpPost.request(MMCUtil.getUrl("api/customer/update.do"), new DefaultIAsyncPostTask(customer,false) {
			private DataResponse<Customer> customerResponse = null;
			@Override
			public void onUpdate() {
				// Reads the reply parsed in handleResponse; only vdate and expired are copied into
				// the shared customer, and the server's copy goes to the handler.
				Customer customer = customerResponse.getObject();
				ValidityDateSeletor.this.customer.setVdate(customer.getVdate());
				ValidityDateSeletor.this.customer.setExpired(customer.isExpired());
				handler.onRefreshRequest(customer);
			}
			@Override
			public int handleResponse(String response) throws Exception {
				try {
					Log.d("-------update/create  response:" + response);
					// The body is parsed twice: as DataResponse<Customer> for onUpdate, and into
					// the inherited response field, whose code is the result; a parse failure
					// returns HANDLE_EXCEPTION.
					customerResponse = JSON.parseObject(response, new TypeReference<DataResponse<Customer>>() {
					});
					this.response = JSON.parseObject(response, new TypeReference<DataResponse<BeanListItem>>() {
					});

					if(this.response != null){
						return this.response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
}
