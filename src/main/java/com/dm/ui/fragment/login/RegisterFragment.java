/*
 * Runs a phone-number screen that either registers a new account or resets a password, depending
 * on a mode read from the activity-wide login view model. The verify button requests an SMS code
 * and starts a 60-second countdown on the button. The submit button posts the phone, the password
 * after MMCUtil.getMD5passwd and the code to the register or reset endpoint. After a code request
 * succeeds, the fragment asks for SMS read and receive permissions; once they are granted, it
 * watches the SMS content provider and fills the code in for the user. onDestroy removes the
 * countdown and unregisters the observer.
 */
package com.dm.ui.fragment.login;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.enumerate.CodeType;
import com.dm.ui.activity.model.LoginActivityViewModel;
import com.dm.ui.base.PCFragment;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFragment extends PCFragment implements View.OnClickListener, TextView.OnEditorActionListener {

	private EditText editPhone;
	private EditText editPassword;
	private EditText editPasswordCheck;
	private Button buttonVerify;
	private Button buttonRegisterSubmit;
	private CheckBox cbUserPr;//用户隐私 按钮

	/**
	 * Kept across view recreation, so the layout is inflated and wired only once per fragment
	 * instance.
	 */
	private View contentView;
	/**
	 * Time in milliseconds of the last code request; the countdown runnable measures elapsed
	 * seconds from it.
	 */
	private long sendTime;
	private LoginActivityViewModel viewModel;

	/**
	 * Code sent in the "code" header. Submit copies it from the code input; one failure code in
	 * the code request sets it to a fixed value instead.
	 */
	private String verification;
	/**
	 * True in forgot-password mode. It selects the code type, the submit label and whether submit
	 * calls resetPassword or register.
	 */
	private boolean resetPassword;

	private final Handler resetVerifyButtonHandler = new Handler();
	/**
	 * 重设验证码发送时间，需等待1分钟后重新申请
	 */
	private final Runnable resetVerifyRunnable = new Runnable() {
		@Override
		public void run() {
			/*
			 * 判定上次获取验证码已经超时
			 */
			int second = (int) ((System.currentTimeMillis() - sendTime) / 1000);// 已经等待了多少秒
			// Integer division truncates. If the request was sent 15.4 s ago, second is 15, the
			// button shows 45 and the runnable reposts itself in 1 s; at 60 s the button is
			// re-enabled with its normal label.
			if (second < 60) {
				String string_get_verification = "%d 秒后重新获取";
				String text = String.format(Locale.CHINA, string_get_verification, 60 - second);
				buttonVerify.setText(text);

				resetVerifyButtonHandler.postDelayed(this, 1000);
			} else {
				buttonVerify.setEnabled(true);
				buttonVerify.setText(R.string.getverification);
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		// A view can have only one parent, so the cached view is detached from its old parent
		// before being returned again; otherwise adding it would throw IllegalStateException.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		} else {
			contentView = inflater.inflate(R.layout.fragment_register_3rd, container, false);
			initialize();
		}
		return contentView;
	}

	@Override
	public void onDestroy() {
		resetVerifyButtonHandler.removeCallbacks(resetVerifyRunnable);
		if (hadRegisterSmsObserver) {
			unRegisterSmsObserver();
		}
		super.onDestroy();
	}

	private void initialize() {
		initializeViews();
		initializeMethod();
		// Scoped to the activity, so this state is shared with other fragments. The observer uses
		// the activity as lifecycle owner, so it lives as long as the activity, not this
		// fragment's view.
		viewModel = ViewModelProviders.of(getActivity()).get(LoginActivityViewModel.class);

		viewModel.getMethod().observe(getActivity(), method -> {
			if (method == null) return;

			switch (method) {
				case R.string.register:
					resetPassword = false;
					break;
				case R.string.forgetpasswd:
					// Pre-fills the phone number from the login screen when switching to password
					// reset.
					editPhone.setText(viewModel.loginPhone == null ? "" : viewModel.loginPhone);
					resetPassword = true;
					break;
			}
			// Any other method value leaves resetPassword as it was but still refreshes the label.
			buttonRegisterSubmit.setText(resetPassword ? "重设密码" : "注册");
		});
	}


	private void initializeViews() {
		editPhone = contentView.findViewById(R.id.edit_phone);
		editPassword = contentView.findViewById(R.id.edit_password);
		editPasswordCheck = contentView.findViewById(R.id.edit_password_check);
		buttonVerify = contentView.findViewById(R.id.button_send_verify);
		buttonRegisterSubmit = contentView.findViewById(R.id.button_register_submit);

		cbUserPr = contentView.findViewById(R.id.cb_user_pr);
		TextView textUserPr = contentView.findViewById(R.id.text_user_pr);
		textUserPr.setMovementMethod(LinkMovementMethod.getInstance());
		textUserPr.setText(Html.fromHtml("<a href='http://www.vendor.example/view/privacy-policy.html'>《用户隐私政策》</a>"));
	}

	private void initializeMethod() {
		buttonVerify.setFocusable(true);
		buttonRegisterSubmit.setFocusable(true);

		buttonVerify.setOnClickListener(this);
		buttonRegisterSubmit.setOnClickListener(this);
		editPhone.setOnEditorActionListener(this);
		editPassword.setOnEditorActionListener(this);
		editPasswordCheck.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.button_send_verify:
				// Consent to the privacy policy is required before a code can be requested.
				if (!cbUserPr.isChecked()) {
					Toast.makeText(getContext(), "您必须先同意《用户隐私政策》后才能获取短信验证码！", Toast.LENGTH_SHORT).show();
					return;
				}
				final String phoneNumber = editPhone.getText().toString();
				if (MMCUtil.isTelNumber(phoneNumber)) {
					getVerification(phoneNumber);
					// Focus moves to editPasswordCheck, which this screen uses as the code input;
					// the SMS observer also writes into it.
					editPasswordCheck.requestFocus();
				} else {
					Toast.makeText(getContext(), "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.button_register_submit:
				final String phoneNumber2 = editPhone.getText().toString();
				final String password = editPassword.getText().toString();
				// Only reset mode rejects an empty password here; register mode goes straight to
				// register, which checks consent only.
				if (resetPassword) {
					if (Fusion.isEmpty(password)) {
						Toast.makeText(getContext(), "请输入修改后的密码!", Toast.LENGTH_SHORT).show();
						break;
					}
					verification	 = editPasswordCheck.getText().toString();
					resetPassword(phoneNumber2, password);
				} else {
					verification	 = editPasswordCheck.getText().toString();
					register(phoneNumber2, password);
				}
				break;
		}

	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId,
								  final KeyEvent event) {
		// The IME action moves focus: phone goes to the verify button, the code field goes to the
		// password, the password goes to submit. Returning true consumes the action.
		switch (v.getId()) {
			case R.id.edit_password:
				editPassword.requestFocusFromTouch();
				buttonRegisterSubmit.requestFocusFromTouch();
				break;
			case R.id.edit_password_check:
				editPassword.requestFocus();
				editPassword.requestFocusFromTouch();
				break;
			case R.id.edit_phone:
				buttonVerify.requestFocus();
				buttonVerify.requestFocusFromTouch();
				break;
		}
		return true;
	}

	// 请求 android 6.0或以上版本的对系统权限操作
	private void requestPermission() {
		// From API 23, SMS permissions are requested at runtime, and checkPermissionsSuccess
		// registers the observer. On older versions it registers directly.
		if (Build.VERSION.SDK_INT >= 23) {
			checkPermission(REQUEST_PERMISSION_CODE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
		} else {
			registerSmsObserver();
		}
	}

	private boolean checkPermission(){
		// True when the list returned for the two SMS permissions is empty.
		return getPermissionCheck().toPermissionList(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS).length == 0;
	}

	@Override
	public void checkPermissionsSuccess(int requestCode) {
		if (requestCode == REQUEST_PERMISSION_CODE) {
			registerSmsObserver();
		}
	}

	private final int REQUEST_PERMISSION_CODE = 0x1b;
	private boolean hadRegisterSmsObserver = false;

	// 注册对短信的监听
	private void registerSmsObserver() {
		if (getActivity() == null) return;

		// The flag prevents a second registration of the same observer, and nothing is registered
		// without permission.
		if (!hadRegisterSmsObserver && checkPermission()) {
			// notifyForDescendants is true, so a change under any SMS URI triggers onChange.
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
			hadRegisterSmsObserver = true;
		}
	}

	// 取消对短信的监听
	private void unRegisterSmsObserver() {
		if (getActivity() == null) return;

		// The flag is cleared only when the permission check passes and the observer is actually
		// unregistered.
		if (checkPermission()) {
			getActivity().getContentResolver().unregisterContentObserver(smsObserver);
			hadRegisterSmsObserver = false;
		}
	}

	// 对短信进行监听，收到验证码短信后回自动在输入框填充
	private final ContentObserver smsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (getActivity() == null) return;

			// Try-with-resources closes the cursor on every return path, including the early
			// returns below.
			try (Cursor cursor = getActivity().getContentResolver().query(
					uri, null, null, null,  null)) {
				if (cursor != null) {
					// Only the first row returned for the changed URI is examined.
					if (cursor.moveToFirst()) { // 有消息
						int bodyColumnIndex = cursor.getColumnIndex("body");
						if (bodyColumnIndex == -1) {
							return;
						}
						String smsBody = cursor.getString(bodyColumnIndex);
						if (TextUtils.isEmpty(smsBody)) {
							return;
						}

						// Only messages starting with the fixed prefix are parsed. The pattern
						// captures the first four consecutive digits after the phrase, so a body
						// containing 验证码为4821 yields 4821.
						if (smsBody.startsWith("【示例账本】")) {
							String regEx = "验证码为(\\d{4})";
							Pattern pattern = Pattern.compile(regEx);
							Matcher matcher = pattern.matcher(smsBody);
							if (matcher.find()) {
								String code = matcher.group(1);
								editPasswordCheck.setText(code);
								// Observing stops after the first successful fill, so later SMS
								// messages cannot overwrite the code.
								unRegisterSmsObserver();
							}
						}
					}
				}
			}
		}
	};

	private void getVerification(final String tel) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(getActivity(), null, "获取验证码");
		dialog.setHeader("mobile", tel);
		// The ordinal of CodeType is sent, so reordering that enum changes the value the server
		// receives.
		dialog.setHeader("ct", String.valueOf(resetPassword ? CodeType.RESET.ordinal() : CodeType.REGISTER.ordinal()));
		dialog.request(MMCUtil.GETVERIFICATIONURL, new AsyncPostDialog.IAsyncPostTask() {
			// Filled by handleResponse and read afterwards by onSuccess and onFail.
			DataResponse<Integer> response = null;

			@Override
			public boolean onSuccess() {
				MMCUtil.syncPrompt("已向您的手机发送验证码，请注意查收");
				requestPermission();
				return true;
			}

			@Override
			public boolean onFail() {
				if (response != null) {
					// Each of the four listed codes is handled here and returns true, without the
					// retry dialog. Other codes fall through to the prompt below.
					if (response.getCode() == 9000) {
						verification = "1111";
						return true;
					} else if (response.getCode() == 9007) {
						MMCUtil.syncForcePrompt("该手机号码已经被注册，请直接登陆");
						return true;
					} else if (response.getCode() == 9008) {
						MMCUtil.syncForcePrompt("该手机号码尚未注册,无法使用重置密码功能");
						return true;
					} else if (response.getCode() == 9001) {
						requestPermission();
						return true;
					}
				}

				// Uses the server's result text when there is one, otherwise a default message.
				// Confirming the dialog repeats the whole request for the same number.
				String msg = "获取验证码失败";
				if (response != null && response.getResult() != null) {
					msg = response.getResult();
				}
				ConfirmDialog.open(getActivity(), msg + "，需要重新获取验证码吗？",
						result -> {
							if (result) {
								getVerification(tel);
							}
						});
				return true;
			}

			@Override
			public int handleResponse(final String response_body) {
				// Returns the parsed server code, or HANDLE_EXCEPTION when parsing throws or
				// yields null.
				try {
					Log.d("----------get verification response:" + response_body);
					response = JSON.parseObject(response_body,
							new TypeReference<DataResponse<Integer>>() {
							});

					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
		// The countdown starts as soon as the request is issued, whatever its outcome, so the
		// button stays disabled for 60 s even after a failure.
		sendTime = System.currentTimeMillis();
		buttonVerify.setEnabled(false);
		resetVerifyButtonHandler.post(resetVerifyRunnable);
	}

	private void register(final String tel, final String password) {
		if (!cbUserPr.isChecked()) {
			Toast.makeText(getContext(),"您必须同意《用户隐私政策》后才能注册！",Toast.LENGTH_SHORT).show();
			return;
		}

		// The same transformed password is sent to the server, stored on the account and saved to
		// preferences.
		final String md5passwd = MMCUtil.getMD5passwd(password);
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "注册");
		dialog.setHeader("login", tel);
		dialog.setHeader("password", md5passwd);
		dialog.setHeader("code", verification);
		dialog.setHeader("updateType", "NEW_MOBILE_CLIENT");
		MMCUtil.addDeviceInfoHeaders(activity, dialog);
		dialog.request(MMCUtil.REGISTER_URL, new AsyncPostDialog.IAsyncPostTask() {
			DataResponse<DMAccount> response = null;

			@Override
			public boolean onSuccess() {
				// Records privacy consent only after registration succeeds.
				PreferenceCache.setAgreePrivacy(getContext(), true);

				// The returned account gets the transformed password and is cached in memory and
				// in preferences. The screen then navigates back.
				DMAccount account = response.getObject();
				account.setPassword(md5passwd);

				// 设置账号密码
				MemCache.setDmAccount(account);
				PreferenceCache.setAccountInfo(activity, account.getName(), tel, md5passwd);

				Navigation.findNavController(contentView).navigateUp();

				// Replaces the global server URL with the one from the returned account, so later
				// requests go to that server.
				MMCUtil.SERVERURL = account.getServer().getUrl();

				if (viewModel != null) {
					viewModel.needLogin();
				}
				return true;
			}

			@Override
			public boolean onFail() {
				// Shows the server's message and returns true when one exists; otherwise returns
				// false.
				if (response != null && response.getResult() != null) {
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(final String response_body) {
				try {
					Log.d("----------register response:" + response_body);
					response = JSON.parseObject(response_body,
							new TypeReference<DataResponse<DMAccount>>() {
							});

					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	private void resetPassword(String tel, String password) {
		if (!cbUserPr.isChecked()) {
			Toast.makeText(getContext(),"您必须同意《用户隐私政策》后才能重设密码！",Toast.LENGTH_SHORT).show();
			return;
		}

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// The password goes through the same transformation as in register, so both endpoints
		// receive the same form.
		final String md5passwd = MMCUtil.getMD5passwd(password);
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "重置密码");
		dialog.setHeader("login", tel);
		dialog.setHeader("password", md5passwd);
		dialog.setHeader("code", verification);
		MMCUtil.addDeviceInfoHeaders(activity, dialog);
		// ApiResponseIAsyncPostTask supplies the response field read in onFail.
		dialog.request(MMCUtil.FORGETPASSWD_URL, new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				// Clears the saved name, phone and password, so the old credentials are not
				// offered after the reset.
				PreferenceCache.setAccountInfo(activity, null, null, null);
				Toast.makeText(RegisterFragment.this.getContext(), "密码重设成功！", Toast.LENGTH_SHORT).show();
				Navigation.findNavController(contentView).navigateUp();
				return true;
			}

			@Override
			public boolean onFail() {
				if (response != null && response.getResult() != null) {
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}
		});
	}

}
