/*
 * Builds the settings list for the logged-in account and routes each tapped row to a dialog, a
 * child screen or a server request. fillListView picks which rows appear from the SDK level, bind
 * mode, role and saved theme, and onCmdItemClicked switches on the tapped row's string resource
 * id. Server calls go through AsyncPostDialog subclasses that carry the account's login headers.
 * Their success callbacks write the new values into the DMAccount held by the fragment and then
 * refresh the list, so row labels and confirm texts show the new state. Two anonymous
 * CommonListFragment screens show a store's validity status and a paged account log.
 */
package com.dm.mmc.account;

import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.DeviceFeature;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.DefaultIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.StoresListFragment;
import com.dm.mmc.UpdatePasswordListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.AccountFinance;
import com.dm.mms.entity.AuthLog;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.Login3rdActivity;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserInfoListFragment extends CommonListFragment{

	/**
	 * Taken from MemCache once, at construction. Rows, request headers and success handlers all
	 * read and write this same object.
	 */
	private final DMAccount dmAccount;
	public UserInfoListFragment(CommonListActivity parent) {
		super(parent);
		dmAccount = MemCache.getDmAccount();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.nickname, mActivity.getString(R.string.nickname),dmAccount.getName()));
		listModel.add(new MmcListItem(R.string.id, mActivity.getString(R.string.id),dmAccount.getIdentity()));
		listModel.add(new MmcListItem(R.string.account, mActivity, dmAccount.getLogin()));

		listModel.add(new MmcListItem(R.string.changepasswd, mActivity.getString(R.string.changepasswd)));
		listModel.add(new MmcListItem(R.string.forgetpasswd, mActivity));
		listModel.add(new MmcListItem(R.string.account_set_secret_phone, mActivity));
		listModel.add(new MmcListItem(R.string.account_change_login, mActivity));

		// Bind and unbind rows appear only below Android P (API 28). Unbind shows only when bind
		// mode is 1 or 3 and isBindImeiNew is true. For example, bind mode 3 with the flag set
		// gives unbind, and bind mode 2 gives bind.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			if ((dmAccount.getBindMode() == 1 || dmAccount.getBindMode() == 3) && dmAccount.isBindImeiNew()) {
				listModel.add(new MmcListItem(R.string.unbindingdevice,mActivity.getString(R.string.unbindingdevice)));
			} else {
				listModel.add(new MmcListItem(R.string.bindingdevice,mActivity.getString(R.string.bindingdevice)));
			}
		}

		// The description shows "禁止" only when the login policy is exactly 1. Any other value,
		// such as 3, shows "允许".
		listModel.add(new MmcListItem(R.string.computerlogin, mActivity.getString(R.string.computerlogin), dmAccount.getLoginPolicy()==1?"禁止":"允许"));

		listModel.add(new MmcListItem(R.string.checkaccountlog, mActivity.getString(R.string.checkaccountlog)));
		
		// Only bosses and managers get this row, so the periodvalidity case below only needs to
		// handle those two roles.
		if(Role.BOSS == MemCache.getRole() || Role.MANAGER == MemCache.getRole()){
			listModel.add(new MmcListItem(R.string.periodvalidity, mActivity.getString(R.string.periodvalidity)));
		}
		
		//主题切换功能点
		CmdListItem item = new CmdListItem(R.string.themesettings, mActivity.getString(R.string.themesettings), (PreferenceCache.getThemeInfo(mActivity)==1?"标准模式":"低视力模式"));
		// A stored theme of 1 gives the standard-mode label. Any other stored value gives the
		// low-vision label.
		listModel.add(item);
		
		// Hidden for bosses and data managers. The label appends the current store's shop name, so
		// this row needs a current store in AsyncMemCacheUtils.
		if(MemCache.getRole() != Role.BOSS && !MemCache.isDataManager())
		{
			listModel.add(new MmcListItem(R.string.quit_store, mActivity.getString(R.string.quit_store) + AsyncMemCacheUtils.getCurrentStore().getShopName()));
		}
		listModel.add(new MmcListItem(R.string.delete_account, mActivity));
		listModel.add(new MmcListItem(R.string.logout, mActivity.getString(R.string.logout)));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// Rows with no case here, such as the plain account row, do nothing when tapped.
		switch (item.cmdStrId) {
		case R.string.account_set_secret_phone:
			setSecretPhone();
			break;
		case R.string.account_change_login:
			doChangeLoginPhone();
			break;
		case R.string.periodvalidity:
			// A boss with exactly one store skips the picker. Any other store count, zero
			// included, opens StoresListFragment, and the picked object is cast to Store. Managers
			// use the current store saved in preferences.
			if(Role.BOSS == MemCache.getRole()){
				List<Store> stores = MemCache.getStores();
				if(stores.size() == 1){
					enterStoreInfoListFragment(stores.get(0));
				}else{
					mActivity.enter(new StoresListFragment(mActivity, object -> {
				        enterStoreInfoListFragment((Store)object);
					}));
				}
			}else{
				enterStoreInfoListFragment(PreferenceCache.getCurrentStore(mActivity));
			}
			break;
		case R.string.themesettings:
			//主题切换功能点
			int theme = PreferenceCache.getThemeInfo(mActivity)==1?2:1;
			item.cmdDes = (theme==1?"标准模式":"低视力模式");
			MMCUtil.syncPrompt((theme==1?"切换为标准模式":"切换为低视力模式"));
			refreshModel();
			// The row label changes and the list refreshes before the preference is saved. The
			// activity then sets the theme result code so its caller can react, and is told to
			// re-theme itself.
			PreferenceCache.setThemeInfo(mActivity, theme);
			mActivity.setResult(DMFragmentActivity.RESPONSE_CODE_THEME, null);
			mActivity.notifyThemeChange();
			break;
		case R.string.nickname:
			MmcInputDialog.openInput(this, "请输入昵称", null, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String inputString) {
					// A request is sent only when the nickname actually changed. The current
					// identity is passed along unchanged because updateMyInfo always sends both
					// fields.
					if(!inputString.equals(dmAccount.getName())){
						updateMyInfo(inputString, dmAccount.getIdentity());
					}
				}
			});
			break;
		case R.string.id:
			MmcInputDialog.openInput(this, "请输入身份证号", null, 32, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String inputString) {
					// Same pattern as the nickname: the request goes out only when the identity
					// changed, and the current name is sent alongside it.
					if(!inputString.equals(dmAccount.getIdentity())){
						updateMyInfo(dmAccount.getName(), inputString);
					}
				}
			});
			break;
		case R.string.changepasswd:
			new UpdatePasswordListFragment(mActivity).inputPassWord();
			break;
		case R.string.forgetpasswd:
			ForgetPasswordFragment.enter(mActivity);
			break;
		case R.string.checkaccountlog:
			enterAccountlog();
			break;
		case R.string.computerlogin:
			// The question asks for the opposite of the current policy. With policy 1 it asks
			// whether to allow computer login.
			ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}电脑登陆吗？", dmAccount.getLoginPolicy()==1?"允许":"禁止"), result -> {
                if(!result) {
                    return;
                }
                toggleComputerLogin();
            });
			break;

		case R.string.quit_store:
			ConfirmDialog.open(mActivity, "退出店面后，您将不能再登录店面查看自己的服务信息，如果要查看自己的服务记录必须重新申请加入店并得到老板的同意关联后才能查看，您确定要退出吗？", result -> {
            	if(!result) {
					return;
				}
				quitStore();
			});
			break;
		case R.string.delete_account:
			ConfirmDialog.open(mActivity, mActivity.getString(R.string.delete_account_tip), result -> {
                if(!result) {
                    return;
                }
				mActivity.enter(new DeleteAccountListFragment(mActivity));
			});
			break;
		case R.string.bindingdevice:
			// After a successful bind or unbind, the callback re-runs fillListView so the binding
			// row switches.
			ConfirmDialog.open(mActivity, "绑定手机后您的账户在其他手机上将不能登陆，确定要绑定手机吗？", result -> {
                if(result) {
                    bindingDevice(mActivity, true, object -> refreshListView());
                }
            });
			break;
		case R.string.unbindingdevice:
			ConfirmDialog.open(mActivity, "确定要解除绑定手机吗？", result -> {
				if (result) {
					bindingDevice(mActivity, false, object -> refreshListView());
				}
			});
			break;
		case R.string.logout:
			// Employees have their preferences and login response cleared and are sent to
			// Login3rdActivity with auto-login turned off. Other roles hand a logout result back
			// to the calling activity instead. Both paths then finish this activity.
			if (MemCache.getRole() == Role.EMPLOYEE) {
				PreferenceCache.clearPreference();
				MemCache.setLoginResponse(null);
				Intent intent = new Intent(mActivity, Login3rdActivity.class);
				intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
				mActivity.startActivity(intent);
			} else {
				//退出登录
				Intent intent = new Intent();
		        intent.putExtra("KEY_FRAGMENT_LOGOUT", true);
		        mActivity.setResult(DMFragmentActivity.RESPONSE_CODE_LOGOUT, intent);
			}
			mActivity.finish();
			break;
		}
	}

	private void setSecretPhone(){
		mActivity.enter(new AccountSecurityConfigFragment(mActivity, false));
	}

	private void doChangeLoginPhone(){
		// Changing the login phone needs a security phone (emContact) first. With an empty one,
		// the user only gets a notice.
		if(TextUtils.isEmpty(MemCache.getDmAccount().getEmContact())){
			ConfirmDialog.open(mActivity, "您还没有设置密保手机号码，请先设置密保手机号码！", "", result -> {});
		}else{
			mActivity.enter(new AccountSecurityConfigFragment(mActivity, true));
		}
	}
	
	private void enterStoreInfoListFragment(final Store store){
		// Read-only status screen for one store. Its single command row queries the remaining SMS
		// count.
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> listModel) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
				listModel.add(new MmcListItem(0, "创建日期", sdf.format(store.getCdate())));
				// When vdate is null, the store shows either its purchase length or trial status.
				// For example, six charge months gives "已购买6月", and zero or fewer gives "体验中".
				// When vdate is set, the status shows the fdate expiry and the left-day count
				// instead.
				if (store.getVdate() == null) {
					int buyMonths = store.getChargeMonths();
					if(buyMonths > 0) {
						listModel.add(new MmcListItem(0, "状态", MessageFormat.format("已购买{0}月", buyMonths)));
					}else{
						listModel.add(new MmcListItem(0, "状态", "体验中"));
					}
				} else {
					Date expiredDate = store.getFdate();
					int leftDays = store.getLeftDays();
					String validDate = MessageFormat.format("有效期：{0}，剩余{1}天", sdf.format(expiredDate), leftDays);
					listModel.add(new MmcListItem(0, "状态", validDate));
				}
				listModel.add(new MmcListItem(R.string.checksms, mActivity.getString(R.string.checksms)));
			}
			
			@Override
			public void onCmdItemClicked(final CmdListItem item) {
				if(item.cmdStrId == R.string.checksms){
					AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "查询短信剩余条数");									
					// The token and store id travel as request headers rather than in a body.
					dialog.setHeader("token", MemCache.getToken());
					dialog.setHeader("storeid", String.valueOf(store.getId()));

					dialog.request(MMCUtil.getUrl("api/op/getfinance.do"), new AsyncPostDialog.IAsyncPostTask() {
						private DataResponse<AccountFinance> response = null;
						
						@Override
						public boolean onSuccess() {
							// Rewrites the tapped row's own text with the SMS count, prompts it
							// aloud and redraws. Because the row is rebuilt on each fillListView,
							// the count only lasts until the next full refill.
							AccountFinance finance = response.getObject();
							item.cmdStr = MessageFormat.format("短信剩余{0}条", finance.getSms());
							MMCUtil.syncForcePrompt(item.cmdStr);
							refreshModel();
							return true;
						}
						@Override
						public boolean onFail() {
							// A server reply meaning "empty list" is treated as never having used
							// SMS, and the message is replaced before prompting. Returning false
							// when there is no result text leaves the failure to AsyncPostDialog.
							if(MMCUtil.isListEmptyCode(response)){
								response.setResult("您还未使用过短信功能！");
							}
							if(null != response && null != response.getResult()){
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
							return false;
						}
						
						@Override
						public int handleResponse(String data) throws Exception {
							// Parses the JSON into DataResponse<AccountFinance> and returns its
							// code for the dialog to judge. A parse error or a null parse returns
							// HANDLE_EXCEPTION.
							try {
								Log.d("----------bind/unbind response:"+data);
								response = JSON.parseObject(data, new TypeReference<DataResponse<AccountFinance>>(){});
								if(null != response){
									return response.getCode();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return AsyncPostDialog.HANDLE_EXCEPTION;
						}
					});
				}
			}
			
			@Override
			public String getPromptText() {
				return "店面状态查看界面";
			}
		});
	}
	
	/**
	 * Static so other screens can bind or unbind with their own activity and refresh callback. It
	 * reads the account from MemCache and picks the URL from the yes flag.
	 */
	public static void bindingDevice(final CommonListActivity mActivity, final boolean yes, final RefreshRequestHandler handler){
		final DMAccount dmAccount = MemCache.getDmAccount();
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, yes?"绑定手机":"解除绑定手机");									
		dialog.setHeader("login", dmAccount.getLogin());
		dialog.setHeader("password", dmAccount.getPassword());
		dialog.setHeader("updateType", "NEW_MOBILE_CLIENT");
		MMCUtil.addDeviceInfoHeaders(mActivity, dialog);
		
		dialog.request(yes?MMCUtil.BINDINGDEVICE_URL:MMCUtil.UNBINDINGDEVICE_URL, new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				// Bind mode becomes 1 after binding and 0 after unbinding. The handler may be
				// null, in which case nothing is refreshed.
				if(yes){
					MMCUtil.syncForcePrompt("绑定手机成功");
				}else{
					MMCUtil.syncForcePrompt("解除绑定手机成功");
				}
				if (yes) {
					dmAccount.setBindMode(1);
				} else {
					dmAccount.setBindMode(0);
				}
				if(null != handler){
					handler.onRefreshRequest(null);
				}
				return true;
			}
		});
	}
	
	/**
	 * Both name and identity are always sent, so a caller changing one field passes the other's
	 * current value.
	 */
	private void updateMyInfo(final String name, final String id){
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改会员信息");									
		dialog.setHeader("login", dmAccount.getLogin());
		dialog.setHeader("password", dmAccount.getPassword());
		dialog.setHeader("name", name);
		dialog.setHeader("identity", id);
		MMCUtil.addDeviceInfoHeaders(mActivity, dialog);
		
		dialog.request(MMCUtil.MYINFO_UPDATEURL, new DefaultIAsyncPostTask(null, false) {
			@Override
			public void onUpdate() {	
				// Runs after the server accepts the change. It updates the cached account, saves
				// the new name in preferences while keeping the stored phone and password, and
				// patches the visible rows in place before refreshing the model.
				dmAccount.setName(name);
				dmAccount.setIdentity(id);
				
				PreferenceCache.setAccountInfo(mActivity, name, PreferenceCache.getAccountTel(mActivity), PreferenceCache.getAccountPassword(mActivity));
				for(ListItem item: getListModel()){
					if(item instanceof CmdListItem){
						CmdListItem cmdItem = (CmdListItem)item;
						if(cmdItem.cmdStrId == R.string.id){
							cmdItem.cmdDes = id;
						}else if(cmdItem.cmdStrId == R.string.nickname){
							cmdItem.cmdDes = name;
						}
					}
				}
				UserInfoListFragment.this.refreshModel();
			}
		});
	}
	
	private void enterAccountlog(){
		// The log screen loads lazily. The first fillListView finds authLogs null, starts loading
		// page 1 and shows an empty list. The success callback then fills the fields and
		// refreshes, which re-enters fillListView on the else branch.
		mActivity.enter(new CommonListFragment(mActivity) {
			private Pagination pagination = null;
			private List<AuthLog> authLogs = null;
			
			@Override
			public void fillListView(List<ListItem> listModel) {
				if(null == authLogs){
					syncAuthLog(1);
				}else{
					// The previous and next rows appear only when the server's pagination says
					// those pages exist.
					if(null != pagination && pagination.isHasPrev()){
						listModel.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
					}
					listModel.addAll(authLogs);
					if(null != pagination && pagination.isHasNext()){
						listModel.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
					}
				}
			}
			
			@Override
			public void onCmdItemClicked(CmdListItem item) {
				switch (item.cmdStrId) {
				case R.string.nextpage:
					// Page numbers are relative to the last loaded page. For example, viewing page
					// 2 gives 3 for next and 1 for previous.
					syncAuthLog(pagination.getPage()+1);
					break;
				case R.string.previouspage:
					syncAuthLog(pagination.getPage()-1);
					break;
				default:
					break;
				}
			}
			
			private void syncAuthLog(final int page){
				MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载账户日志列表");
				dialog.setHeader("login", dmAccount.getLogin());
				dialog.setHeader("password", dmAccount.getPassword());
				dialog.setHeader("page", String.valueOf(page));
				// Logs are requested newest first, ordered by cdate descending.
				dialog.setHeader("order",JSON.toJSONString(new OrderPair("cdate", OrderPair.DESCENDING)));
				MMCUtil.addDeviceInfoHeaders(mActivity, dialog);
				
				dialog.request(MMCUtil.AUTHSECULOG_URL, new AsyncPostDialog.IAsyncPostTask() {
					QueryResponse<AuthLog> response = null;
					
					@Override
					public boolean onSuccess() {
						pagination = response.getPage();
						authLogs = response.getItems();
						refreshListView();
						return true;
					}
					@Override
					public boolean onFail() {
						// The finally block runs whether or not a message was shown. If no page
						// has ever loaded, the screen steps back instead of staying empty.
						try {
							if(null != response && null != response.getResult()){
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
						} finally{
							if(null == pagination){
								mActivity.back();
							}
						}
						return false;
					}
					@Override
					public int handleResponse(String data) {
						try {
							Log.d("-------authlog query response:"+data);
							// Same parse contract as the SMS query: the code comes from the
							// response, and a parse failure returns HANDLE_EXCEPTION.
							response = JSON.parseObject(data, new TypeReference<QueryResponse<AuthLog>>(){});
							
							if(null != response){ return response.getCode(); }
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
			}
			
			@Override
			public String getPromptText() {
				return "账户日志界面";
			}
		});
	}

	private void toggleComputerLogin() {
		// Toggles the policy between 1 (forbid) and 3 (allow). A current 1 becomes 3, and any
		// other value becomes 1. For example, policy 3 turns into 1 and the dialog title reads
		// forbid.
		int policy = dmAccount.getLoginPolicy()==1?3:1;
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, policy==3?"允许电脑登陆":"禁止电脑登陆");									
		dialog.setHeader("login", dmAccount.getLogin());
		dialog.setHeader("password", dmAccount.getPassword());
		dialog.setHeader("policy", String.valueOf(policy));
		dialog.setHeader("imei", DeviceFeature.getIMEI(mActivity));
		MMCUtil.addDeviceInfoHeaders(mActivity, dialog);
		
		final int targetLoginPolicy = policy;
		dialog.request(MMCUtil.AUTHSETPOLICY_URL, new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				if (targetLoginPolicy == 3) {
					MMCUtil.syncForcePrompt("允许电脑登陆成功");
				} else {
					MMCUtil.syncForcePrompt("禁止电脑登陆成功");
				}
				// The cached policy changes only after the server confirms. Refreshing then flips
				// both the row label and the next confirm question.
				dmAccount.setLoginPolicy(targetLoginPolicy);
				refreshListView();
				return true;
			}
		});
	}
	
	private void quitStore(){
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "正在退出");									
		// Only the employee id is sent, with no login headers.
		dialog.setHeader("id", String.valueOf(MemCache.getEmployeeId()));
		
		dialog.request(MMCUtil.getUrl("api/employee/unlink.do"), new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				// On success the activity steps back one level and the cached role is cleared.
				// DMFragmentActivity then opens on the no_role screen, and the current activity
				// finishes.
				int level = mActivity.mCurrentLevel - 1;
				mActivity.notifyBackToPreviousLevel(mActivity, level);
				MemCache.setRole(null);
				Intent i = new Intent(getActivity(), DMFragmentActivity.class);
				i.putExtra("KEY_FRAGMENT_ID", R.id.no_role);
				getActivity().startActivity(i);
				getActivity().finish();
				return true;
			}
		});
	}


	
	@Override
	public String getPromptText() {
		return "我的信息界面";
	}
}
