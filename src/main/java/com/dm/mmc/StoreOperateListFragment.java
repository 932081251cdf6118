/*
 * Shows the actions for one store supplied at construction (make it current, view, edit, delete)
 * and carries them out. The make-current entry depends on comparing the store's id with the
 * current store id in PreferenceCache, and on the bossEnter flag. Deletion runs as a chain: a
 * confirmation dialog, a check that the MD5 of the typed password matches the cached account
 * password, then a POST to the store delete API. The success handler of that POST updates the
 * caches and decides where navigation goes.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Store;
import com.dm.support.ReservationWarner;
import com.dm.ui.activity.DMFragmentActivity;

import java.util.List;

public class StoreOperateListFragment extends CommonListFragment {
	public StoreOperateListFragment(CommonListActivity mActivity, Store store, boolean bossEnter) {
		super(mActivity);
		this.store = store;
		this.bossEnter = bossEnter;
	}

	private boolean bossEnter;

	private Store store = null;

	@Override
	public String getPromptText() {
		return "店面操作界面";
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// 首选必须判断是否是当前店
		boolean isCurrentStore = PreferenceCache.getCurrentStoreId(mActivity) == store.getId();
		// The make-current entry appears only for a store that is not already current, and never
		// when the screen was entered with bossEnter set.
		if (isCurrentStore == false && !bossEnter) {
			listModel.add(new CmdListItem(R.string.tobecurrentstore, mActivity.getString(R.string.tobecurrentstore)));
		}

		listModel.add(new CmdListItem(R.string.checkstoreinfo, mActivity.getString(R.string.checkstoreinfo)));
		
		listModel.add(new CmdListItem(R.string.updatestoreinfo, mActivity.getString(R.string.updatestoreinfo)));
		
		listModel.add(new CmdListItem(R.string.deletestore, mActivity.getString(R.string.deletestore)));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
			case R.string.enter:
				PreferenceCache.saveCurrentStore(mActivity, store);
				mActivity.back();
				mActivity.enter(new BossListFragment(mActivity));
				break;
			case R.string.checkstoreinfo:
				// Going back before entering replaces this screen with the info screen instead of
				// stacking the info screen on top of it.
				mActivity.back();
				mActivity.enter(new StoreInfoListFragment(mActivity, store, InfoOperate.CHECK));
				break;
			case R.string.updatestoreinfo:
				mActivity.back();
				mActivity.enter(new StoreInfoListFragment(mActivity, store, InfoOperate.UPDATE));
				break;
			case R.string.tobecurrentstore:
				// The store is saved as current and ReservationWarner is told of the change before
				// the activity returns two levels.
				MMCUtil.syncForcePrompt("设置成功！");
				PreferenceCache.saveCurrentStore(mActivity, store);
				ReservationWarner.getInstance().change();
				mActivity.notifyBackToPreviousLevel(mActivity, 2);
				break;
			case R.string.deletestore: // 删除店面
				ConfirmDialog.open(this, "删除店面将同时删除该店的所有相关信息和记录，确定要删除吗？", new FullScreenDialog.onResultListener() {
					public void onResult(boolean isOK) {
						if(isOK) {
							// The input is masked as a password. The typed text is hashed with
							// getMD5passwd and compared with the cached account's stored password;
							// a mismatch only shows a prompt.
							MmcInputDialog.openInput(mActivity, "请输入老板帐号密码", (String)null, (String)null, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD, true, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {

								@Override
								public void onInput(String result) {
									if (MMCUtil.getMD5passwd(result).equals(MemCache.getDmAccount().getPassword())) {
										deleteStore();
									}else {
										MMCUtil.syncForcePrompt("密码不正确");
									}
								}
								
							});
						}
					}
				});
				break;
		}
	}

	private void deleteStore(){
		AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "删除店面");
		// The session token and the target store id travel as request headers, not in the body.
		dialog.setHeader("token", MemCache.getToken()); 
		dialog.setHeader("storeid", String.valueOf(store.getId()));
		dialog.request(MMCUtil.getUrl("api/store/delete.do"), new ApiResponseIAsyncPostTask() {

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("删除成功！");
				//删除成功，1，判断是否是当前店面，并判断如果是当前店面的话，需要保存一个当前店面。
				boolean isCurrentStore = PreferenceCache.isCurrentStore(mActivity, store.getId());
				int count = MemCache.deleteStore(store); // 删除店面之后需要判断店面是否删空了，如果空了，需要返回min,否者，需要保持现在界面
				if (count == 0) { // 已经删空了，需要返回到交互界面
					// No stores remain: the activity returns one level below the current level,
					// the role is cleared, and a new DMFragmentActivity opens on the no_role
					// fragment while this activity finishes.
					int min = mActivity.mCurrentLevel - 1;
					mActivity.notifyBackToPreviousLevel(mActivity, min);
					MemCache.setRole(null);
					Intent intent = new Intent(getActivity(), DMFragmentActivity.class);
					intent.putExtra("KEY_FRAGMENT_ID", R.id.no_role);
					getActivity().startActivity(intent);
					getActivity().finish();
				}else{ // 没有删空,如果删除的是当前门面，必须设置现在当前店面不为空，如果不是，只需要直接back即可
					if (isCurrentStore) {// 当前店面被删除了
						// The first remaining store becomes the current store, so a current store
						// is still set after its predecessor is deleted.
						Store pref_store = MemCache.getStores().get(0);
						PreferenceCache.saveCurrentStore(mActivity, pref_store);
						mActivity.back();
					}else{
						mActivity.back();
					}
				}
				return true;
			}
		});
	}
}
