/*
 * Base class for one page of a CommonListActivity, which its CommonListLevel uses as click
 * listener, item preparer and after-load hook. doSomethingWithItemList clears the activity's
 * shared item list and lets fillListView append rows. doSomethingAfterLoad moves selection and
 * focus back to the last clicked row after the next layout. A click is spoken, then offered to the
 * row's own callback, and only then to onCmdItemClicked or onDataItemClicked. The update helpers
 * find rows by command id in the shared list and notify the adapter.
 */
package com.elvator.support.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.Fusion;

import java.util.List;

public abstract class CommonListFragment implements AdapterView.OnItemClickListener,
		ListTouchFormActivity.IdsPrepareInterface, ListTouchFormActivity.DoSomethingInterface {

    public final CommonListActivity mActivity;
    /**
     * Last clicked position; it stays -1 until the first click, which makes the focus restore fall
     * back to row 0.
     */
    private int selectPosition = -1;
    public final RefreshRequestHandler handler;
    /**
     * msg.what carries the row position. A position inside the list is selected and focused;
     * anything else, such as -1 or a position past a shortened list, selects row 0, and an empty
     * list is left alone.
     */
    private final Handler requestHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int position = msg.what;
            List<ListItem> items = mActivity.getListItems();
            if (position >= 0 && position < items.size()) {
                mActivity.mNormalListView.setSelection(position);
                requestFocus(position);
            } else if (mActivity.getListItems().size() > 0) {
                mActivity.mNormalListView.setSelection(0);
                requestFocus(0);
            }
        }
    };

	public CommonListFragment(CommonListActivity activity) {
	    selectPosition = -1;
		mActivity = activity;
		handler = null;
	}
	
	public CommonListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        selectPosition = -1;
        mActivity = activity;
        this.handler = handler;
    }

	public String getHelpText() {
		return getPromptText();
	}
	
	public void onRightFling() {

	}
	
	public String getPromptText() { return ""; }
	
	public abstract void fillListView(List<ListItem> listModel);
	
	public void onDataItemClicked(ListItem item) {
		
	}
	
	public void onCmdItemClicked(CmdListItem item) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
	    // Recorded before dispatch so a later reload can put focus back on this row.
	    selectPosition = position;
		ListItem item = mActivity.getListItems().get(position);
		Fusion.syncTTS(item.getCommonSpeakString(mActivity));
		if(item instanceof CommandListItem) {
			CommandListItem cItem = (CommandListItem)item;
			if(cItem.getEvent() != null) {
				cItem.getEvent().onClicked(cItem);
				return;
			}
		} else if(item instanceof ExtendListItem) {
			ExtendListItem eItem = (ExtendListItem)item;
			if(eItem.onClicked(eItem)) {
				return;
			}
		}
		// ExtendListItem and CommandListItem both extend CmdListItem, so when their own handlers
		// don't consume the click it still reaches onCmdItemClicked.
		if(item instanceof CmdListItem) {
			onCmdItemClicked((CmdListItem) item);
		} else {
			onDataItemClicked(item);
		}
	}
	
	public List<ListItem> getListModel() {
		return mActivity.getListItems();
	}

	@Override
	public void doSomethingWithItemList() {
		List<ListItem> listModel = mActivity.getListItems();
		// Clearing first keeps repeated fills from duplicating rows, since fillListView only
		// appends.
		listModel.clear();
		fillListView(listModel);
	}

	@Override
	public void doSomethingAfterLoad() {
        mActivity.mNormalListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener fires once: it posts the position through requestHandler and
                // unregisters itself, so later layouts don't move focus again.
                requestHandler.sendEmptyMessage(selectPosition);
                mActivity.mNormalListView.removeOnLayoutChangeListener(this);
            }
        });
	}
	
	private void requestFocus(int position) {
        try {
            // getChildAt indexes visible child views and returns null when there is no child at
            // that index; the exception that follows is swallowed and nothing is focused.
            View view = mActivity.mNormalListView.getChildAt(position);
            view.setFocusableInTouchMode(true);
            view.setFocusable(true);
            view.requestFocus();
            view.requestFocusFromTouch();
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        } catch (Exception e) {
        }
    }
	
	protected static final int LIST_ITEM_NOACTION = 0;
	protected static final int LIST_ITEM_ADD = -1;
	protected static final int LIST_ITEM_RENAME = -2;
	protected static final int LIST_ITEM_DELETE = -3;
	protected static final int LIST_ITEM_PRODUCT = -4;
	protected static final int LIST_ITEM_VENDOR = -5;
	protected static final int LIST_ITEM_FAVORITE = -6;
	protected static final int LIST_ITEM_UPLOAD = -7;
	protected static final int LIST_ITEM_KEY = -8;
	protected static final int LIST_ITEM_UPDATE = -9;
	protected static final int LIST_ITEM_SEND = -10;
	protected static final int LIST_ITEM_LEARN = -11;
	protected static final int LIST_ITEM_CANCEL = -12;
	protected static final int LIST_ITEM_MATCH = -13;
	protected static final int LIST_ITEM_REMARK = -14;
	/**
	 * These web ids reuse values of the LIST_ITEM_ ids, -2 being both LIST_ITEM_RENAME and
	 * LIST_WEB_UPDATE_ITEM, so findCmdItem cannot tell the two groups apart within one list.
	 */
	protected static final int LIST_WEB_UPDATE_ITEM = -2;
	protected static final int LIST_WEB_PRODUCT_ITEM = -3;
	protected static final int LIST_WEB_VENDOR_ITEM = -4;
	protected final int LIST_WEB_CONTROLLER_ITEM = -5;
	protected static final int LIST_WEB_ERROR_ITEM = -1;
	protected final int WEB_REQUEST_INIT = 0;
	protected final int WEB_REQUEST_FAILED = -1;
	protected final int WEB_REQUEST_SUCCESS = 1;
	protected final String WEB_CODE = "code";
	protected final String WEB_TOKEN = "token";
	protected final String WEB_RESPONSE = "response";
	protected final String KEY_PREF_WATCH_USER = "watch_user_list";
	protected final String KEY_PREF_WATCH_TOPIC = "watch_topic_list";
	
	/**
	 * Redraws rows from the current list without calling fillListView, then runs the activity's
	 * afterRefreshModel hook.
	 */
	public void refreshModel() {
		mActivity.getListAdapter().notifyDataSetChanged();
		mActivity.afterRefreshModel();
	}
	
	/**
	 * Full rebuild: refills the list, rebinds it with this page as click listener, then notifies
	 * the adapter.
	 */
	public void refreshListView() {
		doSomethingWithItemList();
		mActivity.refreshListView(this);
		mActivity.getListAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Linear scan that returns the first row with a matching command id, or null.
	 */
	public CmdListItem findCmdItem(int stringId) {
		List<ListItem> listItems = getListModel();
		int count = listItems.size();
		for(int i = 0; i < count; i++) {
			ListItem item = listItems.get(i);
			if(item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == stringId) {
				return (CmdListItem) item;
			}
		}
		return null;
	}
	
	public void updateCmdItem(int stringId, String title) {
		updateCmdInfo(stringId, title, null);
	}
	
	public void updateCmdItem(int stringId, String title, String description) {
		updateCmdInfo(stringId, title, description);
	}

	public void updateCmdDesc(int stringId, String desc) {
		updateCmdInfo(stringId, null, desc);
	}

	/**
	 * A null title or description leaves that field unchanged. Only the first matching row is
	 * edited, and nothing is refreshed when no row matches.
	 */
	private void updateCmdInfo(int stringId, String title, String description) {
		List<ListItem> listItems = getListModel();
		int count = listItems.size();
		for(int i = 0; i < count; i++) {
			ListItem item = listItems.get(i);
			if(item instanceof CmdListItem && ((CmdListItem) item).cmdStrId == stringId) {
				if(title != null) {
					((CmdListItem) listItems.get(i)).cmdStr = title;
				} 
				if(description != null) {
					((CmdListItem) listItems.get(i)).cmdDes = description;
				}
				refreshModel();
				return;
			}
		}
	}
	
	public CommonListActivity getActivity() {
		return mActivity;
	}
	
	/**
	 * This default and the back-confirmation defaults below are read through CommonListLevel by
	 * CommonListActivity.onBackPressed.
	 */
	public boolean isTopLevel() {
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public boolean isMenuAttached() {
		return false;
	}

	public boolean isBackConfirm() {
		return false;
	}
	
	public boolean onBackConfirm() {
		return false;
	}
	
	public String getBackConfirmPromt() {
		return null;
	}
	
	public interface RefreshRequestHandler {
		public void onRefreshRequest(Object data);
	}
}
