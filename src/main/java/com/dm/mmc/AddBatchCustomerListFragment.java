/*
 * Collects the settings for issuing a batch of member cards to one organization, shows them as
 * list rows and posts them to the createarray endpoint. fillListView builds one row per field from
 * the current values. onCmdItemClicked routes each row click to an input dialog, a toggle or a
 * selection screen, and their callbacks write back into the shared fields. The confirm row checks
 * the fields in a fixed order and calls addCustomers only when every check passes.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;

/**
 * 单位集体办卡
 */
public class AddBatchCustomerListFragment extends CommonInfoListFragment{
	private String organization = null;//单位名称
	private CustomerGrade customerGrade= null;//会员类型
	private String serialStart = null;//办卡起始卡号
	/**
	 * Zero means no count entered yet: the row shows an empty value and confirm refuses to
	 * proceed.
	 */
	private int count;//生成会员卡数量
	/**
	 * Flipped by each click on its row; sent to the server as avoid=1 only while true.
	 */
	private boolean skipnum  = false;//是否跳过带4的卡号
	/**
	 * Money and bonus keep the raw input strings and stay null until entered; a non-null money
	 * later requires a payment method.
	 */
	private String money = null;//充值金额
	private String bonus = null;//赠送金额
	private Payment payment = null; ///支付方式
	
	public AddBatchCustomerListFragment(CommonListActivity activity) {
		super(activity);
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		// A default grade is looked up only while none is held, so a grade picked by the user
		// survives later list rebuilds; the lookup can still yield null, hence the null check on
		// the grade row.
		if (customerGrade == null) {
			customerGrade = CustomerInfoListFragment.initDefaultCustomerGrade(this, true);
		}
		listModel.add(new MmcListItem(R.string.organization, mActivity.getString(R.string.organization), organization));
		listModel.add(new MmcListItem(R.string.counts_card_type, mActivity.getString(R.string.counts_card_type), customerGrade==null?null:customerGrade.getName()));
		listModel.add(new MmcListItem(R.string.serialstart, mActivity.getString(R.string.serialstart), serialStart));
		// A count of 0 is shown as an empty value rather than "0".
		listModel.add(new MmcListItem(R.string.count, mActivity.getString(R.string.count), count>0?String.valueOf(count):null));
		listModel.add(new MmcListItem(R.string.skipnum, mActivity.getString(R.string.skipnum), skipnum?"是":"否"));
		listModel.add(new MmcListItem(R.string.chargevalue, mActivity.getString(R.string.chargevalue), money==null?null:(money+"元")));
		listModel.add(new MmcListItem(R.string.addvalue, mActivity.getString(R.string.addvalue), bonus==null?null:(bonus+"元")));
		listModel.add(new MmcListItem(R.string.addbatchcustomerpayment, mActivity.getString(R.string.addbatchcustomerpayment), payment!=null?payment.getName():null));
		listModel.add(new MmcListItem(R.string.confirmaddcustomers, "确定办卡"));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Each row is identified by the string resource id it was created with in fillListView.
		switch (item.cmdStrId) {
		case R.string.organization://单位名称
			MmcInputDialog.openInput(this, "请输入单位名称", organization,
					InputType.TYPE_CLASS_TEXT,
					MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String inputString) {
							setChanged(true);
							organization = inputString;
							// The clicked row's description is updated together with the field, so
							// it shows the new value at once.
							item.cmdDes = organization;
							
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.counts_card_type: //会员卡类型
			final List<CustomerGrade> gradeList = PreferenceCache.getCustomerGradeList();
			// Fewer than two grades counts as none; for example, a list holding one grade still
			// gets the "no card type" prompt.
			if(Fusion.isEmpty(gradeList) || gradeList.size() < 2){
				MMCUtil.syncPrompt("您还没有创建任何会员卡类型，请添加会员卡类型后再试");
			}else{
				mActivity.enter(new CustomerGradeManagerLisFragment(mActivity, CustomerGradeManagerLisFragment.SELECT_TYPE_IGNORE_COUNTS_CARD, new CommonListFragment.RefreshRequestHandler() {				
					@Override
					public void onRefreshRequest(Object customerGrade) {
						AddBatchCustomerListFragment.this.setChanged(true);	
						// The chosen object is cast to CustomerGrade, and the handler then backs
						// out of the selection screen.
						AddBatchCustomerListFragment.this.customerGrade = (CustomerGrade) customerGrade;									
						mActivity.back();
					}				
				}));
			}
			break;
		case R.string.serialstart:// 办卡起始卡号
			MmcInputDialog.openInput(this, "请输入办卡起始卡号", serialStart,
					InputType.TYPE_CLASS_NUMBER,
					MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String inputString) {
							setChanged(true);
							serialStart = inputString;
							item.cmdDes = serialStart;
							
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.count:///生成会员卡数量
			MmcInputDialog.openInput(this, "请输入生成卡的数量", count>0?String.valueOf(count):null,
					InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

						@Override
						public void onInput(String inputString) {
							setChanged(true);
							// The input passed the number validator, so it is parsed directly; for
							// example, "25" sets count to 25.
							count = Integer.valueOf(inputString);
							item.cmdDes = inputString;
							
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.skipnum://切换是否跳过带4的卡号
			setChanged(true);
			// Toggles in place with no dialog; each click reverses the previous state.
			skipnum = !skipnum;
			MMCUtil.syncPrompt(skipnum?"切换为跳过带4的卡号":"切换为不跳过带4的卡号");
			item.cmdDes = skipnum ? "是" : "否";
			refreshModel();
			break;
		case R.string.chargevalue: //充值金额
			MmcInputDialog.openInput(this, "请输入充值金额", money,
					InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String inputString) {
							setChanged(true);
							money = inputString;
							// The 元 suffix matches the format fillListView uses for this row.
							item.cmdDes = inputString + "元";
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.addvalue://赠送金额
			MmcInputDialog.openInput(this, "请输入赠送金额", bonus,
					InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String inputString) {
							setChanged(true);
							bonus = inputString;
							item.cmdDes = inputString + "元";
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		
		case R.string.addbatchcustomerpayment: /// 支付方式
			mActivity.enter(new PaymentManagerListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					setChanged(true);
					// Whatever the payment screen hands back is cast to Payment and kept until the
					// next selection.
					payment = (Payment) object;
					mActivity.back();
				}
			}));
			break;
		case R.string.confirmaddcustomers:// 确定办卡
			// Checks run in this order and stop at the first failure, so only one prompt is spoken
			// per click.
			if(organization == null){
				MMCUtil.syncPrompt("单位名称不能为空,请输入单位名称");
			}else if(serialStart == null){
				MMCUtil.syncPrompt("办卡起始卡号不能为空,请输入办卡起始卡号");
			}else if(count == 0){
				MMCUtil.syncPrompt("办卡数量不能为空,请输入办卡数量");
			}else {
				// The limit is read from the store options and parsed on every confirm; with a
				// limit of 100 and a count of 150, the prompt reports 100.
				int max = Integer.valueOf( PreferenceCache.getStoreOption(Option.BATCH_CUSTOMER_MAX) );
				if(count > max){
					MMCUtil.syncPrompt(MessageFormat.format("办卡数量不能超过{0},请重新输入办卡数量",max));
				}else if(customerGrade == null){
					MMCUtil.syncPrompt("会员卡类型不能为空,请选择会员卡类型");
				}else if(money != null && payment == null){
					MMCUtil.syncPrompt("单位集体办卡支付方式不能为空,请选择单位集体办卡支付方式");
				}else{
					addCustomers();
				}
			}			
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Reached only after confirm's checks pass, so customerGrade is non-null when its id is read
	 * below.
	 */
	private void addCustomers(){
		MmcAsyncPostDialog serverDialog = new MmcAsyncPostDialog(mActivity, null, "单位集体办卡");
		serverDialog.setHeader("organization", organization);
		serverDialog.setHeader("serial", serialStart);
		// The avoid header is set only when skipping is on and left out otherwise.
		if(skipnum){
			serverDialog.setHeader("avoid", String.valueOf(1));
		}
		serverDialog.setHeader("count", String.valueOf(count));
		serverDialog.setHeader("gradeid", String.valueOf(customerGrade.getId()));
		// Money and bonus are set as stored, including null when they were never entered.
		serverDialog.setHeader("money", money);
		serverDialog.setHeader("bonus", bonus);
		// paymentid is added only when a payment method was chosen, which confirm requires
		// whenever money is set.
		if(payment != null){
			serverDialog.setHeader("paymentid", String.valueOf(payment.getId()));
		}
		serverDialog.request(MMCUtil.getUrl("api/customer/createarray.do"), new ApiResponseIAsyncPostTask() {		
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("单位集体办卡成功！");
				mActivity.back();				
				return true;							
			}
		});
	}
	
	@Override
	public String getPromptText() {
		return "单位集体办卡界面";
	}
	
}
