/*
 * Lets a logged-in account bind itself as an employee of a given store by confirming a phone
 * number with an SMS verification code. The two input items write into phoneNumber and verifyCode
 * and redraw the list. getVerification throttles code requests through lasSendTime and
 * canGetVerifyCode. bind refuses to post until a code was requested and entered. A successful bind
 * clears the stored login and restarts at the login screen, while a failure returns to the
 * join-store list for the same store.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Store;
import com.dm.ui.activity.Login3rdActivity;

import java.util.List;

public class FastJoinStoreListFragment extends CommonListFragment {

	private String phoneNumber;
	private String verifyCode;
	/**
	 * Time of the last code request in milliseconds. It starts at 0, so the first request always
	 * clears the 60-second window, and most failure paths reset it to 0 to allow an immediate
	 * retry.
	 */
	private long lasSendTime;
	/**
	 * Cleared while a code request is in flight so a second tap cannot start another; both
	 * callbacks set it back to true.
	 */
	private boolean canGetVerifyCode;
	/**
	 * Set as soon as the get-code item is tapped, before the throttle check runs, and read only by
	 * bind.
	 */
	private boolean hasSendVerifyCode;
	private Store store;

	public FastJoinStoreListFragment(CommonListActivity mActivity, Store store) {
		super(mActivity);
		this.store = store;
		// Prefilled with the login name of the cached account, which the user may replace through
		// the phone number item.
		phoneNumber = MemCache.getDmAccount().getLogin();
		verifyCode = "";
		hasSendVerifyCode = false;
		canGetVerifyCode = true;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.phone_number, mActivity, phoneNumber));
		listModel.add(new MmcListItem(R.string.verificationcode, mActivity, verifyCode));
		listModel.add(new MmcListItem(R.string.getverification, mActivity));
		listModel.add(new MmcListItem(R.string.ok, mActivity));
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		// Dispatches on the string resource id each item was built with in fillListView.
		switch (cmdListItem.cmdStrId){
			case R.string.phone_number:
				new SimpleInputDialog.Builder(this.mActivity).inputType(InputType.TYPE_CLASS_NUMBER).validator(MMCUtil.getPhoneInputValidator()).title("请输入手机号")
						.actionEnter(true).resultCallBack(s -> {
					phoneNumber = s;
					refreshListView();
				}).build().show();
				break;
			case R.string.verificationcode:
				new SimpleInputDialog.Builder(this.mActivity).inputType(InputType.TYPE_CLASS_NUMBER).validator(MmcInputDialog.DefaultValidator).title("请输入验证码")
						.actionEnter(true).resultCallBack(s -> {
					verifyCode = s;
					refreshListView();
				}).build().show();
				break;
			case R.string.getverification:
				hasSendVerifyCode = true;
				getVerification(phoneNumber);
				break;
			case R.string.ok:
				bind();
				break;
		}
	}

	private void bind() {
		if (!hasSendVerifyCode) {
			MMCUtil.syncForcePrompt("请先获取验证码");
			return;
		}
		if (Fusion.isEmpty(verifyCode)) {
			MMCUtil.syncForcePrompt("请输入验证码");
			return;
		}
		// The bind request carries everything in headers: account id, phone, code, session token
		// and target store id.
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "绑定员工");
		dialog.setHeader("accountid", String.valueOf(MemCache.getDmAccount().getId()));
		dialog.setHeader("mobile", phoneNumber);
		dialog.setHeader("code", verifyCode);
		dialog.setHeader("token", MemCache.getToken());
		dialog.setHeader("storeid", String.valueOf(store.getId()));
		dialog.request(MMCUtil.getUrl("api/employee/bind.do"), new AsyncPostDialog.IAsyncPostTask() {

			private JSONObject jsonObject = null;

			@Override
			public boolean onSuccess() {
				// jsonObject was filled by handleResponse, and its result text is shown as the
				// server's message.
				MMCUtil.syncForcePrompt(jsonObject.getString("result"));
				//清除登陆信息，重新登陆
				PreferenceCache.clearPreference();
				MemCache.setLoginResponse(null);
				mActivity.startActivity(new Intent(mActivity, Login3rdActivity.class));
				mActivity.finish();
				return true;
			}

			@Override
			public boolean onFail() {
				// jsonObject stays null when the reply could not be parsed, so a fixed message is
				// used then.
				MMCUtil.syncForcePrompt(jsonObject != null ? jsonObject.getString("result") : "绑定员工失败");
				// Pops this fragment and pushes a fresh join-store list for the same store, so the
				// user starts the join flow again.
				mActivity.back();
				mActivity.enter(new JoinStoreListFragment(mActivity, store));
				return true;
			}

			@Override
			public int handleResponse(String response) {
				// Parse failures are logged and reported as code 0 instead of being thrown.
				try {
					jsonObject = JSON.parseObject(response);
					return jsonObject.getInteger("code");
				} catch (Exception e) {
					Log.d("DM_DEBUG", e.toString(), e);
					return 0;
				}
			}
		});

	}

	//获取验证码
	private void getVerification(String tel) {
		// Example: a request at time T followed by a tap at T+30000 ms gives 30000 < 60000, so the
		// tap is refused with a prompt.
		if (!canGetVerifyCode || System.currentTimeMillis() - lasSendTime < 60 * 1000) {
			MMCUtil.syncPrompt("短时间内不能重复获取验证码！");
			return;
		}
		// The guard above ensures the flag is true here, so this sets it to false until a callback
		// restores it.
		canGetVerifyCode = !canGetVerifyCode;
		final String phoneNumber = tel;
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取验证码");
		dialog.setHeader("mobile", phoneNumber);
		dialog.setHeader("ct", "3");
		dialog.request(MMCUtil.GETVERIFICATIONURL, new AsyncPostDialog.IAsyncPostTask() {

			DataResponse<Integer> response = null;

			@Override
			public boolean onSuccess() {
				MMCUtil.syncPrompt("已向您的手机发送验证码，请注意查收");
				// The 60-second window starts only after the server confirms the send.
				lasSendTime = System.currentTimeMillis();
				canGetVerifyCode = true;
				return true;
			}

			@Override
			public boolean onFail() {
				lasSendTime = System.currentTimeMillis();
				canGetVerifyCode = true;
				String errMsg;
				if (response != null) {
					// Codes 9000, 9007, 9008 and 9001 are handled here and keep lasSendTime at the
					// current time, so the 60-second throttle stays in force after them.
					if (response.getCode() == 9000) {
						// For 9000 the code field is filled with a fixed value and redrawn instead
						// of waiting for user input.
						verifyCode = "1111";
						refreshListView();
						return true;
					} else if (response.getCode() == 9007) {
						MMCUtil.syncForcePrompt("该手机号码已经被注册，请直接登陆");
						return true;
					} else if (response.getCode() == 9008) {
						MMCUtil.syncForcePrompt("该手机号码尚未注册,无法使用重置密码功能");
						return true;
					} else if (response.getCode() == 9001) {
						MMCUtil.syncPrompt("已向您的手机发送验证码，请注意查收");
						return true;
					}
				}
				// Any other failure shows the server's result text, or a generic failure text when
				// there is none.
				if (response != null && response.getResult() != null) {
					errMsg = response.getResult();
				} else {
					errMsg = "获取验证码失败";
				}
				final String result = errMsg;
				if (result.contains("手机号码格式错误")) {
					// Unlike the special codes above, every remaining failure clears the throttle
					// so the user can retry at once.
					lasSendTime = 0;
					SimpleConfirmDialog dialog = new SimpleConfirmDialog(mActivity, posOrNegOpt -> {});
					dialog.setContent(errMsg);
					dialog.setCancelString("");
					dialog.show();
				} else {
					lasSendTime = 0;
					ConfirmDialog.open(mActivity, errMsg + "，需要重新获取验证码吗？", new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean positive) {
							if (positive) {
								// Retries with the number captured for this request; with
								// lasSendTime at 0 and the flag restored, the throttle check lets
								// it through.
								getVerification(phoneNumber);
							}
						}
					});
				}

				return true;
			}

			@Override
			public int handleResponse(String response) {
				try {
					com.elvator.support.Log.d("----------get verification response:" + response);
					// The parsed object is kept in the response field so onFail can inspect its
					// code and result.
					DataResponse<Integer> dataResponse = JSON.parseObject(response, new TypeReference<DataResponse<Integer>>() {});
					this.response = dataResponse;
					if (dataResponse != null) {
						return dataResponse.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when parsing throws or yields null.
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "加入店";
	}

}
