/*
 * Shows one announcement's title and content, lets the user edit them, and sends them to the
 * server in one of three InfoOperate modes. ADD offers a release row that checks that both fields
 * are non-empty and posts them to api/announcement/create.do. UPDATE offers a confirm row that
 * posts to api/announcement/update.do only when an edit set the changed flag. CHECK ignores every
 * click. Each input dialog writes the new text into its field and into the clicked row's
 * description. After a successful request, the handler given at construction receives the
 * announcement.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mms.entity.Announcement;

import java.util.List;

public class AnnouncementInfoListFragment extends CommonInfoListFragment {
	/**
	 * Only the second constructor sets this; the update request reads its id, so UPDATE mode needs
	 * that constructor.
	 */
	private Announcement updateAnnouncement = null;
	
	private String title = null;
	private String content = null;
	
	public AnnouncementInfoListFragment(CommonListActivity activity,
			CommonListFragment.RefreshRequestHandler handler) {
		super(activity, handler);
	}
	/**
	 * announcement must be non-null; title and content start from its values.
	 */
	public AnnouncementInfoListFragment(final CommonListActivity activity, Announcement announcement, 
			final InfoOperate infoOperate, final CommonListFragment.RefreshRequestHandler handler) {
		super(activity, handler, infoOperate);
		this.updateAnnouncement = announcement;
		
		title = announcement.getTitle();
		content = announcement.getContent();

	}

	@Override
	public void fillListView(List<ListItem> items) {
		items.add(new MmcListItem(R.string.announcementtile, mActivity.getString(R.string.announcementtile), 
				title));
		items.add(new MmcListItem(R.string.announcemencontent, mActivity.getString(R.string.announcemencontent), 
				content));
		// The action row depends on the mode; CHECK gets none, so it shows only the two field
		// rows.
		if(operate == InfoOperate.ADD) {
			items.add(new MmcListItem(R.string.release, mActivity.getString(R.string.release)));
		} else if (operate == InfoOperate.UPDATE) {
			items.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}
	}
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// View-only mode: clicks on any row are ignored.
		if (operate == InfoOperate.CHECK) {
			return;
		}
		
		switch(item.cmdStrId) {
		case R.string.announcementtile:
			// The title validator is given a length range of 1 to 256.
			MmcInputDialog.openInput(this,
					"请输入公告标题",
					title, 
					InputType.TYPE_CLASS_TEXT,
					new InputValidator(1, 256, true), new InputDialog.IInputHandler() {
				@Override
				public void onInput(String string) {
					setChanged(!string.equals(title));
					title = string;
					
					// The row's description is updated as well, so that refreshModel shows the new
					// title and the spoken prompt reads it.
					item.cmdDes = title;
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.announcemencontent:
			// Content gets Integer.MAX_VALUE as its upper bound, and the limit message is
			// overridden to say only that it may not be empty.
			MmcInputDialog.openInput(this,
					"请输入公告内容",
					content, 
					InputType.TYPE_CLASS_TEXT,
					new InputValidator(1, Integer.MAX_VALUE, true) {
				@Override
				public String getLimitString() {
					return "内容不能为空";
				}
			}, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String string) {
					setChanged(!string.equals(content));
					content = string;
					item.cmdDes = content;
					
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.release:
			// Both fields are checked before posting, because the first constructor leaves them
			// null until the user enters text.
			if(Fusion.isEmpty(title)) {
				MMCUtil.syncForcePrompt("公告标题不能为空");
				break;
			}
			
			if(Fusion.isEmpty(content)) {
				MMCUtil.syncForcePrompt("公告内容不能为空");
				break;
			}
			
			releaseAnnouncement();
			break;
		case R.string.confirmupdate:
			// With nothing changed no request is made; the user is told the update succeeded and
			// the screen is left.
			if (changed) {
				updateAnnouncement();
			} else {
				MMCUtil.syncForcePrompt("更新成功");
				mActivity.back();
			}
			break;
		}
	}
	
	private void releaseAnnouncement() {
		// The handler receives this locally built announcement, while setItemInfo gets the object
		// returned in the server response.
		final Announcement announcement = new Announcement();
		announcement.setTitle(title);
		announcement.setContent(content);

		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "发布公告");
		
		dialog.setHeader("title", title);
		dialog.setHeader("content", content);

		dialog.request(MMCUtil.getUrl("api/announcement/create.do"), new DefaultIAsyncPostTask(announcement, true) {
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("发布成功");
				setItemInfo(response.getObject());
				AnnouncementInfoListFragment.this.handler.onRefreshRequest(announcement);
				return true;
			}

			@Override
			public void onUpdate() {
			}

		});
	}
	
	private void updateAnnouncement() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "更新公告");
		// The id is always sent. MMCUtil.checkAndAdd is given the original announcement along with
		// each new value and its header name.
		dialog.setHeader("id", String.valueOf(updateAnnouncement.getId()));
		
		MMCUtil.checkAndAdd(dialog, updateAnnouncement, title, "title");
		MMCUtil.checkAndAdd(dialog, updateAnnouncement, content, "content");
		
		dialog.request(MMCUtil.getUrl("api/announcement/update.do"), new DefaultIAsyncPostTask(updateAnnouncement, true) {
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("更新成功");
				// The held announcement takes the new values only after the server reports
				// success, so a failed request leaves its old values in place.
				updateAnnouncement.setTitle(title);
				updateAnnouncement.setContent(content);
				
				setItemInfo(response.getObject());
				AnnouncementInfoListFragment.this.handler.onRefreshRequest(updateAnnouncement);
				return true;
			}

			@Override
			public void onUpdate() {
			}

		});
	}

	@Override
	public String getPromptText() {
		if(operate == InfoOperate.UPDATE) {
			return "公告修改界面";
		} else if(operate == InfoOperate.ADD) {
			return "公告发布界面";
		}
		
		if(operate == InfoOperate.CHECK) {
			return "公告查看界面";
		}
		
		// A mode other than these three gives no prompt text.
		return null;
	}

}
