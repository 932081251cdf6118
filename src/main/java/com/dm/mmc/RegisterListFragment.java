/*
 * Drives a phone-number registration or password-reset flow through chained dialogs and one list
 * screen. The flow collects a phone number, and for registration a password, then requests an SMS
 * code. It shows a countdown screen from which the user can re-request or enter the code. Finally
 * it posts a register or reset request. The phone, password and code fields carry state between
 * asynchronous callbacks, and the resetPasswd flag chosen at construction picks which endpoint and
 * which retry prompts are used.
 */
package com.dm.mmc;

import android.os.CountDownTimer;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.enumerate.CodeType;
import com.dm.ui.fragment.mmc.LoginListFragment;

import java.util.List;

public class RegisterListFragment {
	private String tel;
	private String passwd;
	private String verification;

	private final CommonListFragment mListFragment;
	private final CommonListActivity mActivity;
	private final boolean resetPasswd;

	boolean canRegetVerification = true;
	private SimpleInputDialog verificationMmcInputDialog = null;
	private boolean inputed = false;
	private boolean hadRegisterSmsObserver = false;
	private boolean ignoreBackConfirm = false;
	private boolean firstGetVerifyCode = true;
	/**
	 * List screen with two commands: re-request the code and enter it. Its countdown blocks
	 * re-requests until it finishes.
	 */
	private class RetryGetVerificationListFragment extends CommonListFragment {
		/**
		 * Holds milliseconds despite its name; the timer overwrites it with the remaining time on
		 * every tick.
		 */
		private long leftSecond = 60000;
		private CountDownTimer timer = null;

		public RetryGetVerificationListFragment(CommonListActivity parent) {
			super(parent);
		}

		@Override
		public void fillListView(List<ListItem> listModel) {
			// Set only by fastResetPassword, where the phone number is shown from the cached
			// account because no number was typed.
			if(ignoreBackConfirm){
				listModel.add(new MmcListItem(R.string.phone_number, mActivity, MemCache.getDmAccount().getLogin()));
			}
			
			listModel.add(new MmcListItem(R.string.regetverification,
					mActivity.getString(firstGetVerifyCode ? R.string.getverification : R.string.regetverification),
					mActivity.getString(firstGetVerifyCode ? R.string.getverification : R.string.regetverification)));
			listModel.add(new MmcListItem(R.string.inputverification, mActivity
					.getString(R.string.inputverification)));
		}
		
		/**
		 * Relies on the re-request command being second to last, with the enter-code item last. If
		 * the list no longer matches that shape, the timer is stopped so ticks stop touching a
		 * stale model.
		 */
		private void updateUI() {
			List<ListItem> listModel = getListModel();
			boolean getVerificationListItemUpdated = false;
			if(!Fusion.isEmpty(listModel) && listModel.size()>=2){
				ListItem listItem = listModel.get(listModel.size()-2);
				if(listItem instanceof CmdListItem){
					CmdListItem cmdListItem=(CmdListItem)listItem;	
					if(cmdListItem.cmdStrId==R.string.regetverification){
						// Example: 42500 ms left gives 42500 / 1000 = 42, shown as
						// "42秒后点击重新获取验证码".
						cmdListItem.cmdDes = leftSecond == 0 ? "点击重新获取验证码"
								: (leftSecond / 1000) + "秒后点击重新获取验证码";
						refreshModel();
						getVerificationListItemUpdated = true;
					}
				}
			}
			
			if(!getVerificationListItemUpdated){
				stopCountdownTimer();
			}
		}

		@Override
		public void onCmdItemClicked(CmdListItem item) {
			switch (item.cmdStrId) {
			case R.string.regetverification:
				// A re-request is allowed only once less than one second remains, which in
				// practice means after onFinish has set the value to 0.
				if (leftSecond >= 1000) {
					MMCUtil.syncPrompt(leftSecond / 1000
							+ "秒后才能重新获取验证码");
				} else
					getVerification(tel);
				break;
			case R.string.inputverification:
				inputVerification();
				break;
			}
		}

		@Override
		public boolean isBackConfirm() {
			return !ignoreBackConfirm;
		}

		@Override
		public String getBackConfirmPromt() {
			return resetPasswd ? "确定要放弃重置密码吗？" : "确定要放弃注册吗？";
		}

		private void stopCountdownTimer() {
			if (timer != null)
				timer.cancel();
		}
		
		/**
		 * Cancels any running timer first, so repeated code requests never leave two timers
		 * ticking against the same field. A leftTime of 0 finishes at once and unlocks
		 * re-requesting immediately.
		 */
		private void startCountdownTimer(long leftTime) {
	        stopCountdownTimer();
	        leftSecond = leftTime;
	        timer =
	        new CountDownTimer(leftSecond, 1000) {

	            public void onTick(long millisUntilFinished) {
	                leftSecond = millisUntilFinished;
	                updateUI();
	            }

	            public void onFinish() {
	                leftSecond = 0;
	                updateUI();
	            }
	        }.start();
		}

		@Override
		public String getPromptText() {
			return "重新获取验证码或输入验证码界面";
		}
	}

	private RetryGetVerificationListFragment retryGetVerificationListFragment = null;

	public RegisterListFragment(CommonListFragment parent, boolean resetPasswd) {
		mListFragment = parent;
		mActivity = parent.getActivity();
		this.resetPasswd = resetPasswd;
	}

	/**
	 * Reached only once verification holds a code; the resetPasswd flag picks the endpoint.
	 */
	private void executeAfterVerification() {
		if (resetPasswd)
			resetPasswd(tel, passwd);
		else
			register(tel, passwd);
	}

	public void inputTel() {
		MmcInputDialog.openInput(mActivity, "请输入手机号码", null, null, InputType.TYPE_CLASS_PHONE,
				MMCUtil.getPhoneInputValidator(), new InputDialog.IInputHandler() {

					@Override
					public void onInput(String content) {
						tel = content;
						// An invalid number shows a prompt and reopens the same dialog, so the
						// user stays here until the format check passes.
						if (!MMCUtil.isTelNumber(tel)) {
							MMCUtil.syncForcePrompt("手机号码格式有误，请检查");
							inputTel();
						} else {
							if (resetPasswd)
								passwd = content.substring(content.length() - 6);
							if (resetPasswd)
								getVerification(tel);
							else
								inputPasswd();
						}
					}
				});
	}

	/**
	 * Skips the phone dialog and the back confirmation. Entering with 0 ms lets the user request
	 * the first code right away from the list.
	 */
	public void fastResetPassword(String phoneNumber){
		ignoreBackConfirm = true;
		tel = phoneNumber;
		passwd = phoneNumber.substring(phoneNumber.length() - 6);
		enterRetryGetVerificationListFragment(0);
	}
	
	private void inputPasswd() {
		MmcInputDialog.openInput(mActivity, "请输入密码", passwd, null,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true,
				MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {

					@Override
					public void onInput(String content) {
						passwd = content;
						getVerification(tel);
					}
				});
	}
	
	private void inputVerification() {
		inputed = false;		
		// The validator accepts exactly four characters; on input the code is stored and submitted
		// at once.
		verificationMmcInputDialog = new SimpleInputDialog.Builder(this.mActivity)
			.title("请输入4位验证码，如果长时间未收到验证短信，请返回重新获取验证码。").resultCallBack(input -> {verification = input;executeAfterVerification();})
			.validator(new InputValidator(4,4,false) {

				@Override
				public String getLimitString() {
					return "";
				}
			})
			.build();	
		verificationMmcInputDialog.show();
	}
	
	private void closeVerificationMmcInputDialog() {
		if(verificationMmcInputDialog!=null) {
			inputed = false;
			verificationMmcInputDialog.dismiss();
		}
	}

	/**
	 * The screen is created and entered only once, so later code requests just restart its
	 * countdown instead of stacking new screens.
	 */
	private void enterRetryGetVerificationListFragment(long leftTime) {
		if (retryGetVerificationListFragment == null) {
			retryGetVerificationListFragment = new RetryGetVerificationListFragment(
					mActivity);
			mActivity.enter(retryGetVerificationListFragment);
		}
		retryGetVerificationListFragment
				.startCountdownTimer(leftTime);
	}

	private void getVerification(final String tel) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取验证码");
		dialog.setHeader("mobile", tel);
		// Sends the enum ordinal as the code type, so the server value depends on the declaration
		// order of CodeType.
		dialog.setHeader("ct", String.valueOf(((resetPasswd ? CodeType.RESET
				: CodeType.REGISTER)).ordinal()));
		dialog.request(MMCUtil.GETVERIFICATIONURL, new AsyncPostDialog.IAsyncPostTask() {
			DataResponse<Integer> response = null;
			@Override
			public boolean onSuccess() {
				firstGetVerifyCode = false;
				MMCUtil.syncPrompt("已向您的手机发送验证码，请注意查收");
				// The server returns the wait in seconds; for example, 60 becomes 60000 ms for the
				// countdown.
				int timeLimit = (response.getObject()) * 1000;
				enterRetryGetVerificationListFragment(timeLimit);
				inputVerification();
				return true;
			}

			@Override
			public boolean onFail() {
				if (response != null) {
					// Code 9000 bypasses the code dialog and submits with a fixed verification
					// value.
					if (response.getCode() == 9000) {
						verification = "1111";
						executeAfterVerification();
						return true;
					} else if (response.getCode() == 9007) {
						MMCUtil.syncForcePrompt("该手机号码已经被注册，请直接登陆");
						return true;
					}else if(response.getCode() == 9008){
						MMCUtil.syncForcePrompt("该手机号码尚未注册,无法使用重置密码功能");
						return true;
					}
					else if (response.getCode() == 9001) {
						// Code 9001 is handled like success, opening the countdown and code dialog
						// with the returned wait, but without the sent-code prompt.
						int timeLimit = (response.getObject()) * 1000;
						enterRetryGetVerificationListFragment(timeLimit);
						inputVerification();
						return true;
					}
				}
				
				// Any other failure falls back to the server's message, or a generic one, and
				// offers to repeat the request.
				String failMessage = (response!=null && response.getResult()!=null) ? response.getResult() : "获取验证码失败";
				ConfirmDialog.open(mActivity, failMessage+"，需要重新获取验证码吗？", new FullScreenDialog.onResultListener() {
				
					@Override
					public void onResult(boolean success) {
						if(success) {
							getVerification(tel);
						}					
					}
				});
				return true;
			}

			@Override
			public int handleResponse(String response) throws Exception {
				try {
					Log.d("----------get verification response:" + response);
					// The parsed body is kept in the field, because onSuccess and onFail read it
					// after this method returns the server code.
					this.response = JSON.parseObject(response,
							new TypeReference<DataResponse<Integer>>() {
							});
					if (this.response != null)
						return this.response.getCode();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// Returned when parsing throws or yields null, so the dialog can treat it apart
				// from server codes.
				return AsyncPostDialog.HANDLE_EXCEPTION;// local parse exception
			}
		});
	}

	private void register(final String tel, String passwd) {
		// Only the MD5 form is sent and cached; the plain password stays in the passwd field for a
		// retry.
		final String md5passwd = MMCUtil.getMD5passwd(passwd);
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "注册");
		dialog.setHeader("login", tel);
		dialog.setHeader("password", md5passwd);
		dialog.setHeader("code", verification);
		dialog.setHeader("updateType", "NEW_MOBILE_CLIENT");
		MMCUtil.addDeviceInfoHeaders(mActivity, dialog);
		dialog.request(MMCUtil.REGISTER_URL, new AsyncPostDialog.IAsyncPostTask() {
			DataResponse<DMAccount> response = null;

			@Override
			public boolean onSuccess() {
				DMAccount account = response.getObject();
				account.setPassword(md5passwd);
				MemCache.setDmAccount(account);
				PreferenceCache.setAccountInfo(mActivity, account.getName(), tel,
						md5passwd);
				mActivity.back();
				// The server URL from the new account is stored before login2 runs.
				MMCUtil.SERVERURL = account.getServer().getUrl();
				LoginListFragment.login2(mListFragment);
				return true;
			}

			@Override
			public boolean onFail() {
				// The finally block runs even when false is returned. On code 9013 the code dialog
				// is reopened; otherwise the user is sent back to password entry, or to the code
				// dialog in reset mode.
				try{
					if (response == null || response.getResult() == null)
						return false;
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}finally{
					if (response!=null && response.getCode() == 9013) {
						inputVerification();
					} else
						if(resetPasswd)
							inputVerification();
						else
							inputPasswd();

				}
			}

			@Override
			public int handleResponse(String response) throws Exception {
				try {
					Log.d("----------register response:" + response);
					this.response = JSON.parseObject(response,
							new TypeReference<DataResponse<DMAccount>>() {
							});
					if (this.response != null)
						return this.response.getCode();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;// local parse exception
			}
		});
	}

	private void resetPasswd(final String tel, String passwd) {
		final String md5passwd = MMCUtil.getMD5passwd(passwd);
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "重置密码");
		dialog.setHeader("login", tel);
		dialog.setHeader("password", md5passwd);
		dialog.setHeader("code", verification);
		MMCUtil.addDeviceInfoHeaders(mActivity, dialog);
		dialog.request(MMCUtil.FORGETPASSWD_URL, new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("密码已重置为手机号码后六位数字");
				// Saved credentials are cleared, since the stored password no longer matches.
				PreferenceCache.setAccountInfo(mActivity, null, null, null);
				mActivity.back();
				return true;
			}

			@Override
			public boolean onFail() {
				try{
					if (this.response == null || this.response.getResult() == null)
						return false;
					MMCUtil.syncForcePrompt(response.getResult());
					return true;					
				}finally{
					// As in register, reopening the prompt happens in finally, after the error
					// message, on every failure path.
					if(response!=null  && response.getCode() == 9013){
						inputVerification();
					}else if (resetPasswd) {
						inputVerification();
					} else
						inputPasswd();				
				}
			}
		});
	}
}
