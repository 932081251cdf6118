/*
 * Offers three remark filters: no remark filter, any non-empty remark, or a remark containing a
 * typed keyword. For each option it first reports display text through receiveCriteriaInterface,
 * then sends a query string through handler. The "no remark" option sends an empty string, which
 * CriteriaByRemarkFragment treats as time only.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * Mmc查询条件选择
 * 按 备注 查询
 */
public class CriteriaRemarkFragment extends CommonListFragment {

	public CriteriaRemarkFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * Set only by the three-argument constructor; every option calls it, so it must be non-null
	 * before an item is clicked.
	 */
	private CriteriaByRemarkFragment.OnReceiveCriteriaInterface receiveCriteriaInterface;
	
	public CriteriaRemarkFragment(CommonListActivity activity, RefreshRequestHandler callback, CriteriaByRemarkFragment.OnReceiveCriteriaInterface regCriteriaInterface) {
		super(activity, callback);
		this.receiveCriteriaInterface = regCriteriaInterface;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new CmdListItem(R.string.remark_select_null, mActivity.getString(R.string.remark_select_null)));
	    listModel.add(new CmdListItem(R.string.remark_select_all, mActivity.getString(R.string.remark_select_all)));
	    listModel.add(new CmdListItem(R.string.remark_select_given, mActivity.getString(R.string.remark_select_given)));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
			case R.string.remark_select_all:
				this.receiveCriteriaInterface.getCriteria(item.cmdStr);
				// "All" means any record whose remark is not the empty string.
				String criteria = CriteriaUtil.ne("remark", "");
				handler.onRefreshRequest(criteria);
				break;
			case R.string.remark_select_given:
				MmcInputDialog.openInput(this,
						"请输入关键字", null, 1, true, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator,
						new InputDialog.IInputHandler() {

							@Override
							public void onInput(String inputString) {
								// The display text wraps the typed keyword, while the query
								// matches records whose remark contains it.
								receiveCriteriaInterface.getCriteria("只包含" + inputString + "的关键字");
								String criteria = CriteriaUtil.contain("remark", inputString);
								handler.onRefreshRequest(criteria);
							}

				});
				break;
			case R.string.remark_select_null:
				this.receiveCriteriaInterface.getCriteria("无备注");
				// An empty query string stands for no remark condition.
				handler.onRefreshRequest("");
				break;
		}
	}

	@Override
	public String getPromptText() {
		return "备注条件查询选择界面";
	}
}
