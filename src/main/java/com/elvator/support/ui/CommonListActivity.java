/*
 * Hosts a stack of list pages on top of ListTouchFormActivity's level list. enter wraps each
 * CommonListFragment in a CommonListLevel and pushes it. mCurrentLevel counts levels from one, so
 * the current level sits at index mCurrentLevel - 1. Back handling asks the current page whether
 * it is top-level or wants a confirmation before popping, and activity results go to every stacked
 * level.
 */
package com.elvator.support.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.support.app.SimpleConfirmDialog;

import java.util.List;

public class CommonListActivity extends ListTouchFormActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.initAppParameters(this);
		Util.setContext(this);
		SessionManager.getInstance().initialize(this);
		
		mEnterString = null;
	}
	
	/**
	 * Returns null when no level is open or the current one is not a CommonListLevel; with
	 * mCurrentLevel at 2 it reads index 1.
	 */
	protected CommonListLevel getCurrentLevel() {
		if(this.mCurrentLevel > 0) {
			Level currentLevel = mLevelList.get(mCurrentLevel - 1);
			if(currentLevel instanceof CommonListLevel) {
				return (CommonListLevel)currentLevel;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public void onBackPressed() {
		final CommonListLevel level = getCurrentLevel();
		if(this.mCurrentLevel > 0 && level != null) {
			if(level.isTopLevel()) {
				super.onBackPressed();
				return;
			}			
		}
		// Back from the first level uses the base handling; deeper levels pop unless the page asks
		// for a confirmation.
		if(this.mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			if(level == null || !level.isBackConfirm()) {
				notifyBackToPreviousLevel(this);
			} else {
				SimpleConfirmDialog dialog = new SimpleConfirmDialog(this.mContext, new SimpleConfirmDialog.OnSimpleDialogResult() {
					
					@Override
					public void onResult(boolean confirmed) {
						if(confirmed) {
							// true means the page dealt with the confirmation itself, so no level
							// is popped; cancelling the dialog leaves the page open.
							if(level.onBackConfirm()) {
								// the page handled the confirmation itself
							} else {
								notifyBackToPreviousLevel(CommonListActivity.this);									
							}
						}
					}
				});
				String confirmString = level.getBackConfirmPromt();
				dialog.setCancelString("取消");
				dialog.setContent(confirmString == null ? "您尚未保存所做的修改，确定不做保存直接返回吗？" : confirmString);
				dialog.show();
			}
		}
	}
	
	public void afterRefreshModel() {
		
	}
	
	public void onServiceConneted() {
		
	}
	
	public List<ListItem> getListItems() {
		return mItemList;
	}
	
	public BaseAdapter getListAdapter() {
		return mListAdapter;
	}
	
	public CommonGestureListView getListView() {
		return mListView;
	}

	public void refreshListView(AdapterView.OnItemClickListener listener){
        setData(this, null, listener);
    }
	
	public void setPrompt(String prompt) {
		mEnterString = prompt;
	}
	
	public void enter(final CommonListFragment page) {
        super.notifyNewLevelEnter(this, new CommonListLevel(page));
    }
	
	/**
	 * Unlike onBackPressed, this skips the top-level and confirmation checks and finishes the
	 * activity from the first level.
	 */
	public void back() {
        if (this.mCurrentLevel == 1) {
            finish();
        } else {
            super.notifyBackToPreviousLevel(this);
        }
    }	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Copies the list so the loop is unaffected if a level pushes or pops levels while
		// handling the result.
		for(Level level : new java.util.ArrayList<Level>(mLevelList)) {
			if(level instanceof CommonListLevel) {
				((CommonListLevel)level).onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
