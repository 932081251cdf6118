/*
 * Shows a paged list of announcements fetched from the server and, in store mode, lets bosses and
 * managers release, view, edit or delete them. The first fillListView call starts
 * syncAnnouncements, whose success callback stores the page and items and calls refreshListView,
 * so fillListView runs again and draws the rows with previous and next page commands. Clicking an
 * announcement stores it in currentAnnouncement and, by mode and role, opens a read-only view or
 * an operation menu whose chosen InfoOperate leads to a detail query, a delete or a delete-all
 * request. The async callbacks read currentAnnouncement and currentOpereate, so both must be set
 * before those requests start.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Announcement;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementListFragment extends CommonListFragment {
	/**
	 * True when the list is not the system notice list; it enables the release item, the store
	 * query endpoint and the operation menu.
	 */
	private final boolean addAvailable;
	
	/**
	 * Set on each item click and read later by queryAnnouncementInfo and deleteAnnouncement when
	 * their requests run.
	 */
	private Announcement currentAnnouncement = null;
	private InfoOperate currentOpereate = null;
	
	/**
	 * Null means nothing has been loaded yet, which fillListView uses as its cue to fetch the
	 * first page.
	 */
	private List<Announcement> announcements = null;
	private Pagination pagination = null;
	
	public AnnouncementListFragment(CommonListActivity activity, boolean isSystemNotice) {
		super(activity);
		addAvailable = isSystemNotice == false;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (addAvailable) {
			Role role = MemCache.getRole();
			if (role == Role.BOSS || role == Role.MANAGER) {
				RolePermission.getInstance().addExecuteItem(listModel, "m_an", mActivity);
			}
		}
		// Only null triggers a fetch: a loaded but empty list is drawn as is, without another
		// request.
		if (announcements == null) {
			syncAnnouncements(1);
		} else {
			// For example, on page 2 with a previous page, a previous row is added and clicking it
			// calls syncAnnouncements(1).
			if (pagination != null && pagination.isHasPrev()) {
				listModel.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
			}
			listModel.addAll(announcements);
			if (pagination != null && pagination.isHasNext()) {
				listModel.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
			}
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.previouspage:
			// Pagination is non-null here because the page command rows are only added when
			// pagination exists.
			syncAnnouncements(pagination.getPage() - 1);
			break;
		case R.string.nextpage:
			syncAnnouncements(pagination.getPage() + 1);
			break;
		case R.string.releaseannouncement:
			CommonListFragment.RefreshRequestHandler adderRefreshRequestHandler = new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					Announcement addedAnnouncement = (Announcement) object;
					if (announcements == null) {
						announcements = new ArrayList<Announcement>();
					}
					// The new announcement goes to the top of the cached page, with no reload from
					// the server.
					announcements.add(0, addedAnnouncement);
					mActivity.back();
				}
			};
			mActivity.enter(new AnnouncementInfoListFragment(mActivity, adderRefreshRequestHandler));
			break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof Announcement) {
			currentAnnouncement = (Announcement) item;
			// System notices open straight in CHECK mode from the list item, with no detail query.
			if (!addAvailable) {
				mActivity.enter(new AnnouncementInfoListFragment(mActivity, currentAnnouncement, InfoOperate.CHECK, null));
			} else {
				Role role = MemCache.getRole();
				// Roles other than boss and manager can only view, so they load the details and
				// open them read-only.
				if (role != Role.BOSS && role != Role.MANAGER) {
					currentOpereate = InfoOperate.CHECK;
					queryAnnouncementInfo();
					return;
				}
				CommonListFragment.RefreshRequestHandler handler = new CommonListFragment.RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object object) {
						// Closes the operation menu before a confirm dialog or the next screen
						// opens.
						mActivity.back();
						currentOpereate = (InfoOperate) object;
						if (currentOpereate == InfoOperate.DELETE) {
							ConfirmDialog.open(mActivity, "确定要删除该公告吗？", new FullScreenDialog.onResultListener() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										deleteAnnouncement();
									}
								}
							});
						} else if (currentOpereate == InfoOperate.DELETEALL) {
							ConfirmDialog.open(mActivity, "确定要删除所有公告吗？", new FullScreenDialog.onResultListener() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										deleteAllAnnouncement();
									}
								}
							});
						} else {
							// Any other operation loads the full announcement first and opens it
							// with the chosen operation.
							queryAnnouncementInfo();	
						}
					}
				};
				mActivity.enter(new CommonOperateListFragment(mActivity, "公告操作界面", handler, CommonOperateListFragment.ForSpecial.forAnnouncement));
			}
		}
	}
	
	private void queryAnnouncementInfo() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载公告内容");
		dialog.setHeader("id", String.valueOf(currentAnnouncement.getId()));
		dialog.request(MMCUtil.getUrl("api/announcement/query.do"), new AsyncPostDialog.IAsyncPostTask() {
			DataResponse<Announcement> response = null;
			@Override
			public boolean onSuccess() {
				Announcement announcement = response.getObject();
				CommonListFragment.RefreshRequestHandler refreshRequestHandler = new CommonListFragment.RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object object) {
						Announcement receivedAnnouncement = (Announcement) object;
						
						// The edited title and speak text are copied onto the list item, so the
						// list shows the change without a reload.
						currentAnnouncement.setItem(receivedAnnouncement.getTitle());
						currentAnnouncement.setSpeakString(receivedAnnouncement.getSpeakString());
						
						mActivity.back();
					}
				};
				mActivity.enter(new AnnouncementInfoListFragment(mActivity, announcement, currentOpereate, refreshRequestHandler));
				return true;
			}

			@Override
			public boolean onFail() {
				// Returns true only when a server message was shown to the user.
				if (response != null && response.getResult() != null) {
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String responseStr) throws Exception {
				try {
					response = JSON.parseObject(responseStr, new TypeReference<DataResponse<Announcement>>() {
					});
					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A parse error or a null result both end up here as HANDLE_EXCEPTION.
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}			
		});
	}
	
	private void syncAnnouncements(int page) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载公告列表");
		dialog.setHeader("page", String.valueOf(page));
		// Asks the server to order the page by cdate, with OrderPair flag 1.
		dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
		dialog.request(addAvailable ? MMCUtil.getUrl("api/announcement/querylist.do") : MMCUtil.NOTICEQUERYLIST_URL, new AsyncPostDialog.IAsyncPostTask() {
			QueryResponse<Announcement> response = null;

			@Override
			public boolean onSuccess() {
				pagination = response.getPage();
				announcements = response.getItems();
				refreshListView();
				return true;
			}

			@Override
			public boolean onFail() {
				// In store mode, a boss or manager with the m_an permission gets no prompt and
				// stays on the screen, so they can still release the first announcement; this
				// return also skips the finally block below.
				if (MMCUtil.isListEmptyCode(response)) {
					if (!addAvailable) {
						response.setResult("暂时没有系统公告");
					} else {
						Role role = MemCache.getRole();
						if (role == Role.BOSS || role == Role.MANAGER) {
							if (RolePermission.getInstance().isAuthorized("m_an")) {
								return true;
							}
						}
						response.setResult("暂时没有店面公告");
					}
				}
				try {
					if (response != null && response.getResult() != null) {
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
				} finally {
					// If no page has ever loaded, the screen closes; a failure on a later page
					// change keeps the current page.
					if (pagination == null) {
						mActivity.back();
					}
				}
				return false;
			}

			@Override
			public int handleResponse(String responseStr) throws Exception {
				try {
					response = JSON.parseObject(responseStr, new TypeReference<QueryResponse<Announcement>>() {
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
	
	private void deleteAnnouncement() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除公告");
		dialog.setHeader("id", String.valueOf(currentAnnouncement.getId()));
		dialog.request(MMCUtil.getUrl("api/announcement/delete.do"), new ApiResponseIAsyncPostTask() {						
			@Override
			public boolean onSuccess() {
				// The deleted item is removed from the cached page; when the list shown has at
				// most one row the screen closes, otherwise it is redrawn.
				announcements.remove(currentAnnouncement);
				if (getListModel().size() <= 1) {
					mActivity.back();
				} else {
					refreshListView();
				}
				MMCUtil.syncForcePrompt("删除成功");
				return true;
			}
		});
	}
	
	private void deleteAllAnnouncement() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除所有公告");
		// No id header is sent; afterwards the screen closes instead of redrawing.
		dialog.request(MMCUtil.getUrl("api/announcement/deleteall.do"), new ApiResponseIAsyncPostTask() {			
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("删除成功");
				mActivity.back();
				return true;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "公告列表界面";
	}
}
