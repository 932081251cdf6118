/*
 * Builds the main menu a store user sees after login and routes each menu tap to the matching
 * screen or action. The items depend on the role in MemCache and on RolePermission keys. If no
 * store option is cached yet, the menu is left empty and a store-option sync is started instead.
 * Tapping the WeChat QR items reuses a cached image file when it exists; otherwise the file is
 * first fetched through a URL request and a download, then shown or shared. Leaving the store
 * unlinks the employee on the server and reopens the app in its no-role screen.
 */
package com.dm.mmc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.UrlDownloader;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.HeartBeatUtil;
import com.dm.support.ReservationWarner;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.xprinter.XprinterSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

public class BossListFragment extends CommonListFragment {
	/*
	 * 当前Fragment是刚创建出来还是返回至该Fragment的标志位
	 * 因为返回之后还会再调用一次fillListView,为了保证点明心跳机制的正常工作，设置一个标志位
	 * 在第一次调用fillListView时进入心跳机制
	 */
	private boolean fromCreate = true;
	
	public BossListFragment(CommonListActivity activity) {
		super(activity);
		
        // Only non-boss roles reach initUM.
        if(MemCache.getRole() != Role.BOSS) {
        	initUM();
        }
	}

	/**
	 * Adds items to listModel in display order; callers render whatever has been appended when
	 * this returns.
	 */
	@Override
	public void fillListView(final List<ListItem> listModel) {
		//第一次进入如果还没有StoreOption，就要先拉取StoreOption的信息
		if(PreferenceCache.getStoreOption() == null) {
			// A boss syncs its one store option directly. Other roles sync the store list first,
			// and syncStoreOption runs from that request's refresh callback. Either way nothing is
			// added on this pass.
			if (MemCache.getRole() == Role.BOSS) {
				MMCUtil.syncStoreOption(this);
			} else 
			{
				MMCUtil.syncStoreOptions(this, new RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object param) {
						MMCUtil.syncStoreOption(BossListFragment.this);
					};
				});
			}
		} 
		else {
			//是从创建界面进入的，触发下蓝牙打印机设备重连
			if (fromCreate) {
				// Runs only on the first populated pass after construction; fromCreate is cleared
				// at the end of this block so a return to this fragment does not restart these
				// services.
				XprinterSettings.getInstance(mActivity).checkDevice();
				SmsSettingsListFragment.getInstance(mActivity).checkSendByLocateSlot();
				
				//免触摸预约提醒提供该服务
				ReservationWarner.getInstance().quit();
				ReservationWarner.getInstance().enter(mActivity);
				
				//心跳机制
				HeartBeatUtil.getInstance().quit();
				HeartBeatUtil.getInstance().enter(mActivity);
				
				fromCreate = false;
			}
			
			Role role = MemCache.getRole();
			String currentStoreName = PreferenceCache.getCurrentStoreName(mActivity);
			listModel.add(new CmdListItem(R.string.currentstore, 
					mActivity.getString(R.string.currentstore) + currentStoreName));
			// Cashiers never get store management. Other roles get it when any one of the twelve
			// listed permission keys is granted.
			if(role != Role.CASHIER) {
		    	RolePermission rp = RolePermission.getInstance();
			    if(rp.isAuthorized("m_sm") || rp.isAuthorized("m_sgm") || rp.isAuthorized("m_em") || 
			    	rp.isAuthorized("m_etm") || rp.isAuthorized("m_rls") || rp.isAuthorized("m_asm") ||
			    	rp.isAuthorized("m_cgm") || rp.isAuthorized("m_cam") || rp.isAuthorized("m_pm") ||
			    	rp.isAuthorized("m_wts") || rp.isAuthorized("m_rms") || rp.isAuthorized("m_ccdm")) {
			        listModel.add(new CmdListItem(R.string.storemanage, mActivity.getString(R.string.storemanage)));
			    }
			}
			
		    boolean canManageEffectAt = RolePermission.getInstance().isAuthorized("m_easm");
			// Bosses never get this item here; only a manager holding m_easm does.
			if(role == Role.MANAGER && canManageEffectAt) {
				listModel.add(new MmcListItem(R.string.servermanager, mActivity.getString(R.string.servermanager)));
			}
			listModel.add(new CmdListItem(R.string.businessmanage, mActivity.getString(R.string.businessmanage)));
			listModel.add(new CmdListItem(R.string.dataquery, mActivity.getString(R.string.dataquery)));
			// The same key choice is repeated in onCmdItemClicked, so a cashier is checked against
			// c_vstat and everyone else against m_vstat.
			String permissionKey = (role == Role.CASHIER) ? "c_vstat" : "m_vstat";
			if(RolePermission.getInstance().isAuthorized(permissionKey)) {
				listModel.add(new CmdListItem(R.string.datastatistics, mActivity.getString(R.string.datastatistics)));
			}
			
			if(role == Role.MANAGER && RolePermission.getInstance().isAuthorized("m_gm")) {
				listModel.add(new MmcListItem(R.string.commoditymanagement, 
						mActivity.getString(R.string.commoditymanagement)));
			}
		    boolean canManageApplicant = RolePermission.getInstance().isAuthorized("m_ea");
			// Bosses always see the applicant item; managers need m_ea.
			if(role == Role.BOSS || (role == Role.MANAGER && canManageApplicant)) {
				long applicantCount = PreferenceCache.getApplicantCount(mActivity);
				// With a count of 3 the label becomes the applicant text followed by "(3)".
				// Locale.ENGLISH keeps the digits ASCII. A count of 0 shows the bare label.
				if(applicantCount > 0) {
					listModel.add(new CmdListItem(R.string.applicant, 
							String.format(Locale.ENGLISH, "%s(%d)", 
							mActivity.getString(R.string.applicant), applicantCount)));
				} else {
					listModel.add(new CmdListItem(R.string.applicant, 
								mActivity.getString(R.string.applicant)));
				}
			}
			
			MmcListItem settingsItem = new MmcListItem(R.string.settings, mActivity.getString(R.string.settings));
			listModel.add(settingsItem);
			if (RolePermission.getInstance().isAuthorized("m_an")) {
				listModel.add(new CmdListItem(R.string.announcement, mActivity.getString(R.string.announcement)));
			}
			
			CmdListItem item = new CmdListItem(R.string.systemnotice,mActivity.getString(R.string.systemnotice));
			listModel.add(item);
			
			// Any exception while reading the work-order option leaves the item out instead of
			// aborting the menu build. Bosses skip the check entirely.
			try {
				if(role != Role.BOSS) {
					if(Boolean.valueOf(PreferenceCache.getStoreOption(Option.WORK_ORDER_EMPLOYEE_GRANT))){
						listModel.add(new CmdListItem(R.string.assign_off_manager, mActivity.getString(R.string.assign_off_manager)));
					}
				}
			} catch (Exception e) {
			}
			
			if(role == Role.CASHIER || role == Role.MANAGER) {
				listModel.add(new CmdListItem(R.string.myservive_statistics, mActivity.getString(R.string.myservive_statistics)));
				listModel.add(new CmdListItem(R.string.commodity_sales_commission_statistics, mActivity.getString(R.string.commodity_sales_commission_statistics)));
				listModel.add(new CmdListItem(R.string.wxqr, mActivity.getString(R.string.wxqr)));
				listModel.add(new CmdListItem(R.string.savewxqr, mActivity.getString(R.string.savewxqr)));
				// The abort items, including logout, are appended first so the loop below can find
				// the logout entry.
				BigBossListFragment.addAbortItems(mActivity, listModel);
				// 找到退出登录的那一项，在其下方添加一项退出该门店的功能,并且带上当前门店名称
				for(int i=0;i<listModel.size();i++) {
					ListItem listItem = listModel.get(i);
					if(listItem instanceof CmdListItem) {
						CmdListItem cmd = (CmdListItem) listItem;
						if(cmd.cmdStrId == R.string.logout) {
							listModel.add(i+1, new MmcListItem(R.string.quit_store, 
									mActivity.getString(R.string.quit_store)+MemCache.getStore().getShopName()));
							break;
						}
					}
				}
			} else {
				listModel.add(new CmdListItem(R.string.wxqr, mActivity.getString(R.string.wxqr)));
				listModel.add(new CmdListItem(R.string.savewxqr, mActivity.getString(R.string.savewxqr)));
			}
		}
	}
	
	@Override
	public void refreshListView() {
		super.refreshListView();
	}
	
	/**
	 * Opens the screen or action for the tapped item. Afterwards the id is also passed to
	 * BigBossListFragment.onAbortItemClick, so the shared abort items are handled there. The only
	 * case that skips that call is the refused statistics tap.
	 */
	@Override
	public void onCmdItemClicked(CmdListItem item) {
		Role role = MemCache.getRole();
		int cmdStrId = item.cmdStrId;
		switch(cmdStrId) {
		case R.string.currentstore:
			// 只有老板才可以切换门店
			if (role == Role.BOSS) {
				mActivity.enter(new StoresListFragment(mActivity));
			}
			break;
		case R.string.storemanage:
			mActivity.enter(new StoreManageListFragment(mActivity));
			break;
		case R.string.assign_off_manager:
			mActivity.enter(new EmployeeOrderManagerListFragment(mActivity));
			break;
		case R.string.servermanager:
			mActivity.enter(new ServiceManagerListFragment(mActivity));	
			break;
		case R.string.businessmanage:
			mActivity.enter(new BusinessManageListFragment(mActivity));
			break;	
		case R.string.dataquery:
			mActivity.enter(new DataQueryListFragment(mActivity));
			break;
		case R.string.datastatistics:
			// Rechecks the permission at tap time. When it is missing, the method returns early
			// and skips the abort-item handler below.
			String permissionKey = (role == Role.CASHIER) ? "c_vstat" : "m_vstat";
			if(RolePermission.getInstance().isAuthorized(permissionKey)) {
				mActivity.enter(new DataStatisticsListFragment(mActivity));
			} else {
				MMCUtil.syncPrompt("对不起，您无此权限！");
				return;
			} 
			break;
		case R.string.settings:
			mActivity.enter(new StoreSettinsListFragment(mActivity));
			break;
		case R.string.applicant:
			mActivity.enter(new ApplicantListFragment(mActivity));
			break;	
			//查看通知
		case R.string.announcement:
			mActivity.enter(new AnnouncementListFragment(mActivity,false));
			break;
		case R.string.systemnotice:
			mActivity.enter(new AnnouncementListFragment(mActivity,true));
			break;
		case R.string.wxqr:
			// An existing local file is shown directly; otherwise the QR URL is queried and
			// downloaded first.
			File wxqr = MMCUtil.getWxqr(mActivity);
			if(wxqr.exists()) {
				showWxqr();
			} else {
				syncWxqr();
			}
			break;
		case R.string.savewxqr:
			saveWxqr();
			break;
		case R.string.quit_store:
			ConfirmDialog.open(mActivity, 
					"退出店面后，您将不能再登录店面查看自己的服务信息，如果要查看自己的服务记录必须重新申请加入店并得到老板的同意关联后才能查看，您确定要退出吗？",
					new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean isOk) {
					if(isOk) {
						//把自己与店的关联断开
						MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "正在退出");
						dialog.setHeader("id", String.valueOf(MemCache.getEmployeeId()));
						dialog.request(MMCUtil.getUrl("api/employee/unlink.do"), new ApiResponseIAsyncPostTask() {
							@Override
							public boolean onSuccess() {
								//把当前的已退出的店面退出栈，重新停留在与本店无关的个人信息栈
								int level = mActivity.mCurrentLevel - 1;
								mActivity.notifyBackToPreviousLevel(mActivity, level);
								//把当前角色置空，以便允许逻辑在自己与本店断开关联关系后不用退出程序重新登录人员信息
								MemCache.setRole(null);
								//打开无角色界面并结束当前界面
								Intent intent = new Intent(getActivity(), DMFragmentActivity.class);
					            intent.putExtra("KEY_FRAGMENT_ID", R.id.no_role);
					            getActivity().startActivity(intent);
					            getActivity().finish();
								return true;
							}
						});
					}
				}
			});
			break;
		case R.string.myservive_statistics:
			mActivity.enter(new EmployeeListFragment(mActivity));
			break;
		case R.string.commodity_sales_commission_statistics:
		    mActivity.enter(new MyServiveStatisticsListFragment(mActivity, 1));
		    break;
		case R.string.commoditymanagement:
			mActivity.enter(new CommodityManagerListFragment(mActivity));
			break;
		}
		
		BigBossListFragment.onAbortItemClick(mActivity, cmdStrId);
	}

	/**
	 * First step of fetching the QR code: asks the server for the image URL using the boss id,
	 * then hands that URL to downloadWxqr.
	 */
	private void syncWxqr() {
		AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "加载微信二维码");
		dialog.setHeader("bossid", String.valueOf(MemCache.getBossId()));
		dialog.request(MMCUtil.QUERYWXQRLIST_URL, new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				String url = response.getResult();
				downloadWxqr(url);
				return true;
			}
		});
	}

	/**
	 * Downloads the image into the file returned by MMCUtil.getWxqr, so later taps find it via
	 * exists(). The handler is bound to the main looper, so the dialog and the QR view are touched
	 * on the UI thread. Progress messages are ignored.
	 */
	private void downloadWxqr(String url) {
		final AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "加载微信二维码");
		final File file = MMCUtil.getWxqr(mActivity);
		new UrlDownloader(url, file.getParent(), file.getName(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == UrlDownloader.MSG_DL_PROGRESS) {
				} else if (msg.what == UrlDownloader.MSG_DL_FINISHED) {
					dialog.safeDismiss();
					
					showWxqr();
				} else if (msg.what == UrlDownloader.MSG_DL_FAILED) {
					MMCUtil.syncPrompt("加载微信二维码失败");
					dialog.safeDismiss();
				}
			}
		}).start();
		// The progress dialog is shown after the download starts; both finish and failure dismiss
		// it.
		dialog.show();
	}

	/**
	 * Shows the cached QR image in a dialog with empty OK text and the role's prompt text as
	 * cancel label. The dialog keeps both decoded bitmaps so dismiss can recycle them.
	 */
	private void showWxqr() {
		ConfirmDialog dialog = new ConfirmDialog(getActivity(), "微信公众号，扫一扫关注") {
			private Bitmap bitmap = null;
			private Bitmap wxqrBitmap = null;
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_wxqr1);
				File file = MMCUtil.getWxqr(mActivity);
				ImageView imageView = (ImageView) findViewById(R.id.imageview_wxqr);
				// 获取当前手机屏幕的全部信息
				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The shorter screen side is used as the size limit, so the square image fits in
				// either orientation.
				int screen = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
				BitmapFactory.Options options = new BitmapFactory.Options();
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				// A null decode prompts and closes the dialog before any scaling.
				if (bitmap == null) {
					MMCUtil.syncForcePrompt("内存不足不能显示微信公众号");
					dismiss();
					return;
				}
				// Doubles the source width and caps it at 20 pixels under the short side. A 430 px
				// wide image gives 860; on a 720 px short side that becomes 700, so a 700×700
				// bitmap is drawn.
				int size = options.outWidth << 1;
				if (size >= screen) {
					size = screen - 20;
				}
				wxqrBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
				imageView.setImageBitmap(wxqrBitmap);
			}
			@Override
			public void dismiss() {
				super.dismiss();
				// Both bitmaps are recycled only after the dialog is gone and only once, guarded
				// by isRecycled.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				if (wxqrBitmap != null && !wxqrBitmap.isRecycled()) {
					wxqrBitmap.recycle();
				}
			}
			@Override
			public String optOkText() {
				return "";
			}
			@Override
			public String optCancelText() {
				return "";
			}

		};
		dialog.setCancelText(getPromptText());
		dialog.show();
	}

	/**
	 * Shares the QR image by copying it into a folder under the external cache and opening the
	 * system share chooser. When no local copy exists yet, it downloads one and calls itself
	 * again.
	 */
	private void saveWxqr() {
		File file = MMCUtil.getWxqr(mActivity);
		if (file.exists()) {
			String fileName = file.getName();
			// The suffix keeps the dot, for example ".jpg" from "qr.jpg", so the copy keeps the
			// original image type.
			String suffix = fileName.substring(fileName.lastIndexOf("."));
			// 点明云记账文件夹
			File destDir = new File(mActivity.getExternalCacheDir(), "点明云记账");
			boolean exists = destDir.exists() && destDir.isDirectory();
			if (!exists) {
				exists = destDir.mkdirs();
			}
			if (exists) {
				try {
					FileInputStream in = new FileInputStream(file);
					String wxqrFilePath = destDir.getAbsolutePath() + File.separator + "微信公众号" + suffix;
					FileOutputStream fos = new FileOutputStream(wxqrFilePath);
					// Copies in 5 KB chunks until read returns -1; the share intent is built only
					// after both streams are closed.
					byte[] buffer = new byte[5 * 1024];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.flush();
					fos.close();
					in.close();
					// 跳起分享界面，分享微信二维码图片
					File wxqrFile = new File(wxqrFilePath);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The file is exposed through a FileProvider content URI under the app's
					// provider authority, not as a raw file path.
					Uri uri = FileProvider.getUriForFile(mActivity, "com.dm.mmc.fileProvider", wxqrFile);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("image/*");
					mActivity.startActivity(Intent.createChooser(intent, wxqrFile.getName()));
					// Returning here skips the failure prompt below, which is reached only when
					// the copy or the chooser throws, or the folder could not be created.
					return;
				} catch (Exception e) {
					Log.d("DM_DEBUG", e.toString(), e);
				}
			}
			//分享失败时提示一下
			if(MMCUtil.isDMUser()) {
				MMCUtil.syncPrompt("微信二维码分享失败！");
			} else {
				Toast.makeText(DmBTSPPApplication.getContext(), "微信二维码分享失败！", Toast.LENGTH_SHORT).show();
			}
		} else {
			AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "加载微信二维码");
			dialog.setHeader("bossid", String.valueOf(MemCache.getBossId()));
			dialog.request(MMCUtil.QUERYWXQRLIST_URL, new ApiResponseIAsyncPostTask() {
				@Override
				public boolean onSuccess() {
					String url = response.getResult();
					final AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "加载微信二维码");
					final File file = MMCUtil.getWxqr(mActivity);
					// Downloads into the same cache file as downloadWxqr. When the download
					// finishes, saveWxqr runs again and now takes the file-exists branch to share
					// it.
					new UrlDownloader(url, file.getParent(), file.getName(), new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == UrlDownloader.MSG_DL_PROGRESS) {
							} else if (msg.what == UrlDownloader.MSG_DL_FINISHED) {
								dialog.safeDismiss();
								saveWxqr();
							} else if (msg.what == UrlDownloader.MSG_DL_FAILED) {
								MMCUtil.syncPrompt("加载微信二维码失败");
								dialog.safeDismiss();
							}
						}
					}).start();
					return true;
				}
			});
		}
	}
	
	/**
	 * Title for the menu and the cancel label of the QR dialog. Returns null for any role other
	 * than boss, cashier or manager.
	 */
	@Override
	public String getPromptText() {
		
		Role role = MemCache.getRole();
		
		if(role == Role.BOSS) {
			return "店面主界面";
		} else if(role == Role.CASHIER) {
			return "收银员主界面";
		} else if(role == Role.MANAGER) {
			return "店长主界面";
		}
		
		return null;
	}
	
    private void initUM() {
	}
}
