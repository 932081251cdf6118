/*
 * Top-level order management menu with four commands, each opening another screen through
 * mActivity.enter. Two of the commands open NoPageOrderListFragment. The to-do entry passes a null
 * phone. The phone entry first asks for a number in a numeric input dialog and passes what was
 * typed.
 */
package com.dm.mmc.wxmp;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.R;

import java.util.List;

public class OrderManageListFragment extends CommonListFragment {

	public OrderManageListFragment(CommonListActivity parent) {
		super(parent);
	}
	
	@Override
	public void fillListView(List<ListItem> list) {
		// Each row's string resource id doubles as its command id, which onCmdItemClicked switches
		// on.
		list.add(new CmdListItem(R.string.wxmp_mp_manage, "订单查询"));
		list.add(new CmdListItem(R.string.wxmp_order_todo, mActivity.getString(R.string.wxmp_order_todo)));
		list.add(new CmdListItem(R.string.wxmp_tel, mActivity.getString(R.string.wxmp_tel)));
		list.add(new CmdListItem(R.string.wxmp_evaluate, mActivity.getString(R.string.wxmp_evaluate)));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		switch(item.cmdStrId) {
		case R.string.wxmp_mp_manage:
			mActivity.enter(new OrderQueryListFragment(mActivity));
			break;
        case R.string.wxmp_order_todo:
        	mActivity.enter(new NoPageOrderListFragment(mActivity, null));
        	break;
        case R.string.wxmp_tel:
        	MmcInputDialog.openInput(this, "请输入电话号码", null, InputType.TYPE_CLASS_NUMBER, new InputValidator(10, 11, false), new InputDialog.IInputHandler() {
				@Override
				public void onInput(String orderphone) {
					mActivity.enter(new NoPageOrderListFragment(mActivity, orderphone));
				}
			});
        	break;
        case R.string.wxmp_evaluate: 
        	mActivity.enter(new EvaluateListFragment(mActivity));
		}
	}
	
	@Override
	public String getPromptText() {		
		return "订单管理界面";
	}
}
