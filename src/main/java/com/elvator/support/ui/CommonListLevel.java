/*
 * Binds a CommonListFragment page to one level of ListTouchFormActivity. The page acts as click
 * listener, as both prepare interfaces and as after-load hook, and the level's strings come from
 * its prompt and help text. The remaining methods forward to the page, answering false or null
 * when none is set.
 */
package com.elvator.support.ui;

import android.content.Intent;
import android.widget.AdapterView;

import com.elvator.common.ListTouchFormActivity;

public class CommonListLevel extends ListTouchFormActivity.Level {

	protected CommonListFragment handler = null;
	
	private CommonListLevel(int[] levelIds, AdapterView.OnItemClickListener itemHandler,
			ListTouchFormActivity.IdsPrepareInterface prepareInterface,
			ListTouchFormActivity.IdsPrepareInterface idsPrepareBack) {
		super(levelIds, itemHandler, prepareInterface, idsPrepareBack);
	}
	
	public CommonListLevel(CommonListFragment page) {
		this(null, page, page, page);
		// The prompt is read once here with a comma appended, so later changes to it don't reach
		// this level.
		setStrings(page.getPromptText() + ",", page.getHelpText());
		doSthAfterLoad = page;
		handler = page;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(handler != null) {
			handler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void onRightFling() {
		if(handler != null) {
			handler.onRightFling();
		}
	}
	
	public boolean isBackConfirm() {
		if(handler != null) {
			return handler.isBackConfirm();
		}
		return false;
	}
	
	public boolean onBackConfirm() {
		if(handler != null) {
			return handler.onBackConfirm();
		}
		return false;
	}
	
	public String getBackConfirmPromt() {
		if(handler != null) {
			return handler.getBackConfirmPromt();
		}
		return null;
	}
	
	public boolean isTopLevel() {
		if(handler != null) {
			return handler.isTopLevel();
		}
		return false;
	}
	
	public boolean isMenuAttached() {
		if(handler != null) {
			return handler.isMenuAttached();
		}
		return false;
	}
	
	public CommonListFragment getCurrentPage() {
		return handler;
	}
}
