/*
 * Shows and edits the current store's list of services, or lets a caller pick one of them.
 * fillListView reads the full service list and the store's services from PreferenceCache, starting
 * a sync and returning early while either is missing. On first fill it copies the cached store
 * services into servicesInStore, the working list that add, remove and move actions change, each
 * setting changed. Only on submit are the ids, in list order, posted. Success then clears the
 * cached store services so the next fill fetches them again.
 */
package com.dm.mmc;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 店内服务项目管理列表
 */
public class ServicesInStoreManagerListFragment extends ManagerListFragment {
	
	/**
	 * Ids dropped from servicesInStore on every fill; only the three-argument constructor sets it.
	 */
	private Set<Integer> usedServicesId;
	
	/**
	 * Working list, built once from the cache and then kept across refreshes, so unsaved edits
	 * survive redraws.
	 */
	private List<Service> servicesInStore = null;
	/**
	 * Set by any add, remove or move; it decides whether leaving asks for confirmation and whether
	 * submit posts anything.
	 */
	private boolean changed = false;
	
	/**
	 * @param parent CommonListActivity
	 */
	public ServicesInStoreManagerListFragment(CommonListActivity parent) {
		super(parent);
	}
	
	/**
	 * @param parent CommonListActivity
	 * @param handler RefreshRequestHandler
	 */
	public ServicesInStoreManagerListFragment(CommonListActivity parent, RefreshRequestHandler handler) {
		super(parent, handler);
	}
	
	/**
	 * @param parent CommonListActivity
	 * @param handler RefreshRequestHandler
	 * @param usedServicesId 需要忽略的服务项目id
	 */
	public ServicesInStoreManagerListFragment(CommonListActivity parent, RefreshRequestHandler handler, Set<Integer> usedServicesId) {
		super(parent, handler);
		this.usedServicesId = usedServicesId;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
        // 加载所有服务项目数据
        List<Service> serviceList = PreferenceCache.getServiceList();
        // With no service list cached, a sync runs and its callback refreshes; this fill leaves
        // listModel empty.
        if (serviceList == null) {
            MMCUtil.syncServiceList(this, true, -1, o -> refreshListView());
            return;
        }
        
        int currentStoreId = PreferenceCache.getCurrentStoreId(mActivity);
        // 初始化店内服务数据为空时，则请求接口加载数据
        if (PreferenceCache.getStoreServices(currentStoreId) == null) {
            MMCUtil.syncServiceList(this, true, currentStoreId, o -> refreshListView());
            return;
        }

        // 获取店内服务数据
        List<Service> storeServices = PreferenceCache.getStoreServices(currentStoreId);
        if (servicesInStore == null && storeServices == null) {
            // 请求店内服务数据加载
            MMCUtil.syncServiceList(this, operate == ActionOperate.MANAGER, currentStoreId);
        } else if (servicesInStore == null) {
            // The JSON round trip gives new Service objects in a new list, so editing
            // servicesInStore does not alter the cached list.
            servicesInStore = JSON.parseObject(JSON.toJSONString(storeServices, false), new TypeReference<List<Service>>() {});
            removeIgnoreServices();
            listModel.addAll(servicesInStore);
        } else {
            removeIgnoreServices();
            listModel.addAll(servicesInStore);
        }
        
        // Add and submit commands, plus the help item, only appear in MANAGER mode.
        if (operate == ActionOperate.MANAGER) {
            listModel.add(new MmcListItem(R.string.addservice, "选择服务项目"));
            listModel.add(new MmcListItem(R.string.comfirmsubmit, mActivity.getString(R.string.comfirmsubmit)));
            // 添加帮助使用说明
            UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
        }
	}
	
    /**
     * Removes ignored ids in place; after a removal i and size are both decremented so the element
     * that shifted into slot i is checked. Example: ids [3,5,7] with {5} ignored removes 5 at i=1,
     * then i returns to 1 and checks 7 with size 2.
     */
    private void removeIgnoreServices() {
        if (Fusion.isEmpty(servicesInStore) || Fusion.isEmpty(usedServicesId)) {
            return;
        }
        
        // 去除需要忽略的服务项目
        for (int i = 0, size = servicesInStore.size(); i < size; i++) {
            if (usedServicesId.contains(servicesInStore.get(i).getId())) {
                servicesInStore.remove(i);
                --i;
                --size;
            }
        }
        
        // If filtering emptied the list, the handler gets a null refresh request after 100 ms on
        // the thread this Handler is bound to.
        if (Fusion.isEmpty(servicesInStore) && handler != null) {
            new Handler().postDelayed(() -> handler.onRefreshRequest(null), 100);
        }
    }

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.addservice:
		    List<Service> serviceList = PreferenceCache.getServiceList();
		    if (serviceList == null) {
		        // Sync without refreshing; the callback parses its result into Service objects and
		        // opens selection.
		        MMCUtil.syncServiceList(this, false, -1, object -> {
		            enterSelServices(MMCUtil.parseListObject(object, Service.class));
		        });
		    } else {
		        enterSelServices(serviceList);
		    }
			break;
		case R.string.comfirmsubmit:
			// With no edits, nothing is posted; the screen just reports success and goes back.
			if (!changed) {
				MMCUtil.syncForcePrompt("提交成功");
				mActivity.back();
				return;
			}
			
			// 提交店内服务项目列表
			List<Integer> list = new ArrayList<>();
			// Ids are collected in the working list's order, so up and down moves are part of what
			// is submitted.
			for (Service service : servicesInStore) {
				list.add(service.getId());
			}
			
			submitServicesInStore(list);
			break;
		default:
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_THESTORESERVICEMANAGER");
			break;
		}
	}
	
	/**
	 * Membership is by id, not by object identity or equals.
	 */
	private boolean isServiceInStore(Service service) {
		if (Fusion.isEmpty(servicesInStore)) {
			return false;
		}
		for (Service s : servicesInStore) {
			if (s.getId() == service.getId()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Decides by counts alone: 5 services in store and 8 offered returns true, with no id
	 * comparison.
	 */
	private boolean hasServiceNotInStore(List<Service> services) {
		if (Fusion.isEmpty(servicesInStore)) {
		    return !Fusion.isEmpty(services);
		}
		return servicesInStore.size() < services.size();
	}
	
	private void enterSelServices(final List<Service> services) {
		if (!hasServiceNotInStore(services)) {
			MMCUtil.syncPrompt("没有找到可以添加的服务项目");
			return;
		}
		// The selection screen offers only services whose id is not already in the working list.
		mActivity.enter(new MultipleSelCommonListFragment(mActivity) {
			@Override
			protected List<BeanListItem> getListItems() {
				List<BeanListItem> list = new ArrayList<>();
				for (Service service : services) {
					if (!isServiceInStore(service)) {
						list.add(service);
					}
				}
				return list;
			}

			@Override
			protected void onSelectedFinish(List<BeanListItem> itemsSelected) {
				MMCUtil.syncForcePrompt("已添加选中的服务项目");
				changed = true;
				if (servicesInStore == null) {
					servicesInStore = new ArrayList<>();
				}
				// Selected services are appended in selection order; items that are not Service
				// are skipped.
				for (BeanListItem item : itemsSelected) {
				    if (item instanceof Service) {
				        servicesInStore.add((Service) item);
				    }
				}
				mActivity.back();
			}

			@Override
			public String getPromptText() {
				return "服务项目选择界面";
			}
		});
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof Service) {
			final Service service = (Service) item;
			// Position and size are captured at click time; the up and down actions below use
			// these values.
			final int index = servicesInStore.indexOf(service);
			final int listSize = servicesInStore.size();
			// In SELECT mode no edit screen opens; the clicked service goes straight to the
			// handler.
			if (operate == ActionOperate.SELECT) {
				handler.onRefreshRequest(service);
			} else {
				mActivity.enter(new CommonListFragment(mActivity) {
					@Override
					public void fillListView(List<ListItem> listModel) {
						listModel.add(new MmcListItem(R.string.check, mActivity.getString(R.string.check)));
						listModel.add(new MmcListItem(R.string.remove, mActivity.getString(R.string.remove)));
						
						// 只有一项时不提供上移下移
						if (listSize > 1) {
							if (index == 0) {
								listModel.add(new MmcListItem(R.string.dwon, mActivity.getString(R.string.dwon)));
							} else if (index == listSize - 1) {
								listModel.add(new MmcListItem(R.string.up, mActivity.getString(R.string.up)));
							} else {
								listModel.add(new MmcListItem(R.string.up, mActivity.getString(R.string.up)));
								listModel.add(new MmcListItem(R.string.dwon, mActivity.getString(R.string.dwon)));
							}
						}
					}

					@Override
					public void onCmdItemClicked(CmdListItem item) {
						switch (item.cmdStrId) {
						case R.string.check:
							mActivity.enter(new ServiceInfoListFragment(mActivity, service, InfoOperate.CHECK));
							break;
						case R.string.remove :
							changed = true;
						    // Removal by object uses the list's equals lookup, unlike the
						    // index-based moves below.
						    servicesInStore.remove(service);
							MMCUtil.syncForcePrompt("移除成功");
							mActivity.back();
							break;
						case R.string.up:
							changed = true;
							// A move removes at index and reinserts one slot away: [A,B,C] with
							// index 2 becomes [A,C,B].
							servicesInStore.remove(index);
							servicesInStore.add(index - 1, service);
							MMCUtil.syncForcePrompt("上移成功");
							refreshListView();
							mActivity.back();
							break;
						case R.string.dwon:
							changed = true;
							servicesInStore.remove(index);
							servicesInStore.add(index + 1, service);
							MMCUtil.syncForcePrompt("下移成功");
							refreshListView();
							mActivity.back();
							break;
						}
					}

					@Override
					public String getPromptText() {
						return "服务项目操作界面";
					}

				});
			}
		}
	}
	
	private void submitServicesInStore(List<Integer> list) {
		MmcAsyncPostDialog dia = new MmcAsyncPostDialog(mActivity, null, "提交店内服务项目列表");
		// The id list travels as a JSON array in the services header, e.g. [3,7].
		dia.setHeader("services", JSON.toJSONString(list, false));
		dia.request(MMCUtil.getUrl("api/store/updateservicelist.do"), new DefaultIAsyncPostTask(null, "提交成功") {
			@Override
			public void onUpdate() {
				// Clearing the cached store services makes the next fillListView take the sync
				// branch and reload from the server.
				PreferenceCache.saveStoreServices(PreferenceCache.getCurrentStoreId(mActivity), null);
				mActivity.back();
			}
		});
	}
	
	@Override
	public boolean isBackConfirm() {
		// Back asks for confirmation only after an unsubmitted edit.
		return changed;
	}
	
	@Override
	public String getBackConfirmPromt(){
		return "您要放弃所做的修改直接返回吗？";
	}

	@Override
	public String getPromptText() {
		return "店内服务项目界面";
	}
}
