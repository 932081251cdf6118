/*
 * Shows a store's details as a form and, depending on the operate mode, creates a store, updates
 * an existing one, or only displays it. The field values live in this fragment. Each input dialog,
 * or the location screen, writes a value back, marks the form as changed when it differs, and
 * refreshes the list. The confirm entry validates the name, phone and start day. It then posts
 * either the whole store as JSON (create) or the store id with each field (update). An update with
 * nothing changed skips the request. Successful replies update the in-memory caches and leave the
 * screen.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.LoginResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.data.Address;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: StoreInfoListFragment
 * Description: 开店信息界面
 */
public class StoreInfoListFragment extends CommonInfoListFragment {

	/**
	 * This is the store being edited. Only the second constructor sets it, and updateStore needs
	 * it to be non-null.
	 */
	private Store updateStore = null;
	private String shopname = null;
	private String tel = null;
	private String location = null;
	private String address = null;
	private String sdate = null;
	private String remark = null;

	public StoreInfoListFragment(CommonListActivity parent) {
		super(parent);
		// A new store starts its month on day 1 unless the user enters another day.
		sdate = String.valueOf(1);
	}

	/**
	 * Copies the store's values into the editable fields, so store must not be null. The numeric
	 * start day becomes decimal text.
	 */
	public StoreInfoListFragment(CommonListActivity parent, Store store, InfoOperate operate){
		super(parent);
		this.updateStore = store;
		this.operate = operate;
		this.shopname = store.getShopName();
		this.tel = store.getTel();
		this.location = store.getLocation();
		this.address = store.getAddress();
		this.sdate = String.valueOf(store.getSdate());
		this.remark = store.getRemark();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.storename, mActivity.getString(R.string.storename), shopname));
		listModel.add(new MmcListItem(R.string.storetel, mActivity.getString(R.string.storetel), tel));
		// Location and address are joined with no separator: "A" and "B" give "AB". If only one is
		// present, that one is shown. If both are empty, the description is null.
		String fullAddr = null;
		if(!TextUtils.isEmpty(location) || !TextUtils.isEmpty(address)){
			if(!TextUtils.isEmpty(location)){
				fullAddr = location;
			}
			if(!TextUtils.isEmpty(address)){
				fullAddr = fullAddr == null ? address : (fullAddr + address);
			}
		}
		listModel.add(new MmcListItem(R.string.storeaddr, mActivity.getString(R.string.storeaddr), fullAddr));
		listModel.add(new MmcListItem(R.string.monthstart, mActivity.getString(R.string.monthstart), sdate + "号"));
		listModel.add(new MmcListItem(R.string.storeremark, mActivity.getString(R.string.storeremark), remark));
		// Only UPDATE and ADD get a confirm entry; the CHECK mode shows the values alone.
		if(operate == InfoOperate.UPDATE){
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}else if(operate == InfoOperate.ADD){
			listModel.add(new MmcListItem(R.string.confirmopenstore, mActivity.getString(R.string.confirmopenstore)));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// In CHECK mode every click is ignored, which makes the form read-only.
		if(operate == InfoOperate.CHECK){
			return;
		}

		switch(item.cmdStrId){
			case R.string.confirmopenstore:	//确认开店
				if(!checkInput()){
					return;
				}
				openStore();
				break;
			case R.string.confirmupdate:	//确认修改
				if(!checkInput()){
					return;
				}
				// With no edits the request is skipped, but the user still hears the same success
				// prompt and leaves the screen.
				if(changed){
					updateStore();
				}else{
					MMCUtil.syncForcePrompt("修改成功");
					mActivity.back();
				}
				break;
			case R.string.monthstart:		//每月起始日
				// The entered text is stored as it is. The 1 to 28 range is only enforced later,
				// by checkInput at confirm time.
				MmcInputDialog.openInput(this, "请输入每月起止日", sdate, InputType.TYPE_CLASS_NUMBER, new InputValidator(1, 2, false), new InputDialog.IInputHandler() {
					@Override
					public void onInput(final String s) {
						item.cmdDes = s + "号";
						// The comparison uses the old value, so it has to run before sdate is
						// overwritten.
						setChanged(!s.equals(sdate));
						sdate = s;
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					}
				});
				break;
			case R.string.storeaddr:		//地址设置
				mActivity.enter(new LocationSetListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object data) {
						// The location screen passes an Address. Its full location and address are
						// compared with equals, so both must be non-null.
						Address addr = (Address)data;
						setChanged(!addr.getFullLocation().equals(location));
						location = addr.getFullLocation();
						setChanged(!addr.getAddress().equals(address));
						address = addr.getAddress();
						// Returns from the location screen to this form after both fields are
						// stored.
						mActivity.back();
					}
				}));
				break;
			case R.string.storename:		//店名
				MmcInputDialog.openInput(this, "请输入店名", shopname, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
					@Override
					public void onInput(String s) {
						item.cmdDes = s;
						setChanged(!s.equals(shopname));
						shopname = s;
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					}
				});
				break;
			case R.string.storeremark:		//店内备注
				// No validator is passed, so any text, including an empty one, is accepted as the
				// remark.
				MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
					@Override
					public void onInput(String s) {
						item.cmdDes = s;
						
						setChanged(!s.equals(remark));
						remark = s;
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					}
				});
				break;
			case R.string.storetel:			//店内电话
				MmcInputDialog.openInput(this, "请输入店面电话号码", tel, InputType.TYPE_CLASS_PHONE, MMCUtil.getPhoneInputValidator(), new InputDialog.IInputHandler() {
					@Override
					public void onInput(String s) {
						item.cmdDes = s;
						setChanged(!s.equals(tel));
						tel = s;
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					}
				});
				break;
		}
	}



	/**
	 * Checks the name, then the phone, then the start day, and prompts only for the first failure.
	 * The start day must parse to an integer from 1 to 28. "29" throws inside the try, and "x"
	 * fails to parse; both reach the same prompt.
	 */
	private boolean checkInput(){
		if(TextUtils.isEmpty(shopname)){
			MMCUtil.syncForcePrompt("店名不能为空,请输入店名！");
			return false;
		}
		if(TextUtils.isEmpty(tel)){
			MMCUtil.syncForcePrompt("店面电话号码不能为空,请输入店面电话号码！");
			return false;
		}
		try{
			int iDate = Integer.valueOf(sdate);
			if(iDate <= 0 || iDate > 28){
				throw new Exception("-------------每月起止日输入不正确!!!");
			}
			return true;
		}catch (Exception e){
			MMCUtil.syncForcePrompt("每月起止日只能是1到28,请重新输入每日起止日！");
			return false;
		}
	}

	@Override
	public String getPromptText() {
		if(operate == InfoOperate.UPDATE){
			return "店面信息修改界面";
		}else if(operate == InfoOperate.ADD){
			return "开店界面";
		}else if(operate == InfoOperate.CHECK){
			return "店面信息查看界面";
		}
		// Null is returned when operate matches none of the three modes.
		return null;
	}
	
	/***
	 * 开店
	 *
     */
	private void openStore() {
		Store store = new Store();
		store.setShopName(shopname);
		store.setTel(tel);
		store.setLocation(location);
		store.setAddress(address);
		// A null start day falls back to 1 instead of being parsed.
		if(sdate != null){
			store.setSdate(Integer.valueOf(sdate));
		}else{
			store.setSdate(1);
		}
		store.setRemark(remark);

		AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "开店");
		dialog.setHeader("token", MemCache.getToken());
		// The whole store is sent as a JSON header, together with the login token.
		dialog.setHeader("store", store.toJSONString());
		dialog.request(MMCUtil.getUrl("api/store/create.do"), new AsyncPostDialog.IAsyncPostTask() {

			DataResponse<Store> response = null;
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("开店成功！");
				// With no role yet, this is the user's first store. The user becomes BOSS, the
				// store is saved as the current one, and the login response's store list is
				// replaced by this store alone. Then the home activity starts and this activity
				// finishes. A BOSS only has the store appended to the cache and goes back. For any
				// other role, only the prompt is shown.
				Role role = MemCache.getRole();
				Store store = response.getObject();
                if(role == null){
                    MemCache.setRole(Role.BOSS);	//标识为老板身份
                    PreferenceCache.saveCurrentStore(mActivity, store);

					LoginResponse loginResponse = MemCache.getLoginResponse();
                    List<Store> current = new ArrayList<Store>(1);
                    current.add(store);
                    loginResponse.setStores(current);

                    //跳转到首页
                    Intent intent = new Intent(mActivity, HomeActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.finish();
				}else if(role == Role.BOSS){
					MemCache.addStore(store);
					mActivity.back();
				}
				return true;
			}

			private void enterBigBossListFragment() {
				mActivity.notifyBackToPreviousLevel(mActivity, 2);
				mActivity.enter(new BigBossListFragment(mActivity));
			}

			@Override
			public boolean onFail() {
				// The server's message is shown when present; otherwise false is returned to the
				// dialog.
				if(response != null && response.getResult() != null){
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String result) throws Exception {
				
			  try{
				  Log.d("open store response:" + result);
				  // A parse failure or a null result is reported as HANDLE_EXCEPTION; otherwise
				  // the server's code is returned.
				  response = JSON.parseObject(result, new TypeReference<DataResponse<Store>>(){});
				  if(response != null){
					  return response.getCode();
				  }
			   }
			  catch (Exception e){
				   e.printStackTrace();
			   }
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
	
	/***
	 * 更新修改店信息
	 *
     */
	private void updateStore() {
		// This is only reached after checkInput has passed, so sdate is known to parse to a day
		// from 1 to 28.
		AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "修改店面信息");
		dialog.setHeader("token", MemCache.getToken());
		dialog.setHeader("storeid", String.valueOf(updateStore.getId()));
		// Each edited value is passed with the original store and its header name.
		MMCUtil.checkAndAdd(dialog, updateStore, shopname, "shopname");
		MMCUtil.checkAndAdd(dialog, updateStore, location, "location");
		MMCUtil.checkAndAdd(dialog, updateStore, address, "address");
		MMCUtil.checkAndAdd(dialog, updateStore, sdate, "sdate");
		MMCUtil.checkAndAdd(dialog, updateStore, remark, "remark");
		MMCUtil.checkAndAdd(dialog, updateStore, tel, "tel");

		dialog.request(MMCUtil.getUrl("api/store/update.do"), new DefaultIAsyncPostTask(updateStore, false){
			@Override
			public void onUpdate() {
				//内存中的store，界面会直接读取
				updateStore.setShopName(shopname);
				updateStore.setLocation(location);
				updateStore.setAddress(address);
				updateStore.setSdate(Integer.valueOf(sdate));
				updateStore.setRemark(remark);
				updateStore.setTel(tel);
				// The saved current store is rewritten only when it is the store that was edited,
				// so the saved copy matches the edit.
				if(PreferenceCache.isCurrentStore(mActivity, updateStore.getId())){
					PreferenceCache.saveCurrentStore(mActivity, updateStore);
				}
				mActivity.back();
			}
		});
	}
}
