/*
 * Manages the cached list of service items. The add command goes through RolePermission, the
 * services are listed, and help items follow. A tap on a service either opens it read-only or
 * opens an operations menu built from the check, update and delete permissions. Choosing delete
 * asks for confirmation, posts the delete request, then drops the service from the cache and
 * refreshes the list.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Service;

import java.util.List;

public class ServiceManagerListFragment extends CommonListFragment
{	
	/**
	 * Holds the last tapped service; the operation handler and deleteService both read it later.
	 */
	private Service currentService = null;
	
	public ServiceManagerListFragment(CommonListActivity activity)
	{
		super(activity);
	}
	
	@Override
	public void fillListView(List<ListItem> listModel)
	{
		RolePermission.getInstance().addExecuteItem(listModel, "m_as", mActivity);
		List<Service> serviceList = PreferenceCache.getServiceList();
		if(serviceList == null)
		{
			// When the cache is empty this pass shows no services, only the sync is started; the
			// help items are still added.
			MMCUtil.syncServiceList(this, true, -1);
		}
		else
		{
			listModel.addAll(serviceList);
		}
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item)
	{
		switch (item.cmdStrId)
		{
			case R.string.addservice:
				mActivity.enter(new ServiceInfoListFragment(mActivity, 1));
				break;
			default:
				UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_SERVICEMANAGER");
				break;
		}

	}
	
	@Override
	public void onDataItemClicked(ListItem item)
	{
		if (item instanceof Service)
		{
			currentService = (Service) item;
			boolean useService = RolePermission.getInstance().isAuthorized("m_us");
			// A user who has neither the m_ds nor the m_us permission only gets the check view,
			// without the operations menu.
			if((!RolePermission.getInstance().isAuthorized("m_ds")) && (!useService))
			{
				mActivity.enter(new ServiceInfoListFragment(mActivity, currentService, InfoOperate.CHECK));
			}
			else
			{
				RefreshRequestHandler handler = new RefreshRequestHandler()
				{
					@Override
					public void onRefreshRequest(Object obj)
					{
						// Leaves the operations menu before acting, so the confirm dialog or the
						// info screen appears over this list.
						mActivity.back();
						InfoOperate operate = (InfoOperate) obj;
						if(operate == InfoOperate.DELETE)
						{
							String alongcardString = "";
							// Services for which isAlongOnceCard is true get the longer warning
							// added to the delete prompt.
							if(currentService.isAlongOnceCard())
							{
								alongcardString = "，且该服务项目可能和其他数据关联，如充值活动中的赠送服务或者次卡数据，如果删除将导致已经充值购买服务次数的会员无法核销该服务次数";
							}
							String msg = "删除服务项目该项目将不再显示，相关的服务记录不会被删除" + alongcardString + "，确定要删除该服务项目吗？";
							ConfirmDialog.open(mActivity, msg, new ConfirmDialog.IConfirmDialogResultListener() {
								
								@Override
								public void onConfirmDialogResult(boolean isOk) {
									if (isOk)
									{
										deleteService();
									}									
								}
							});
						}
						else
						{
							// Any operation other than delete, such as check or update, opens the
							// info screen in that mode for the same service.
							mActivity.enter(new ServiceInfoListFragment(mActivity, currentService, operate));;
						}
					}
				};
				mActivity.enter(new CommonOperateListFragment(mActivity, "服务项目操作界面", handler) {

					@Override
					public void fillListView(List<ListItem> listModel)
					{
						listModel.add(new MmcListItem(R.string.check, mActivity.getString(R.string.check)));
						// Check is always offered; update and delete are passed through
						// RolePermission under the m_us and m_ds codes.
						RolePermission.getInstance().addExecuteItem(listModel, "m_us", mActivity);
						RolePermission.getInstance().addExecuteItem(listModel, "m_ds", mActivity);
					}
					
				});
			}
		}
	}

	private void deleteService()
	{
		MmcAsyncPostDialog apd = new MmcAsyncPostDialog(mActivity, null, "删除服务项目"); 
		// The request carries only the id of currentService, sent as a header.
		apd.setHeader("id", String.valueOf(currentService.getId()));
		apd.request(MMCUtil.getUrl("api/service/delete.do"), new ApiResponseIAsyncPostTask()
		{
			@Override
			public boolean onSuccess()
			{
				MMCUtil.syncForcePrompt("删除成功！");
				// Removes the service from the cache before refreshing, so the rebuilt list no
				// longer shows it.
				PreferenceCache.deleteService(currentService);
				refreshListView();
				return true;
			}
		});
	}

	@Override
	public String getPromptText()
	{
		return "服务项目管理界面";
	}


}
