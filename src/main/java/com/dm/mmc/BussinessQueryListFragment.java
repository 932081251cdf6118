/*
 * Loads a paged list of accounts, leaving out the employee and boss roles, and lets the user
 * withdraw money from the cash balance of the account they pick. syncItems sends the filter, page
 * number and order to the query endpoint and hands the parsed page to setItems. Clicking an
 * Employee stores it in the employee field and opens a withdrawal screen. That screen collects an
 * amount and the boss account password, checks both and asks for confirmation before posting the
 * withdrawal. On success it calls mHandler, which clears the list, reloads the same page and then
 * goes back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class BussinessQueryListFragment extends CommonPageListFragment {

	public BussinessQueryListFragment(CommonListActivity mActivity) {
		super(mActivity);
        
	}

	@Override
	protected void syncItems(int nPageNo) {

		MmcAsyncPostDialog mDialog = new MmcAsyncPostDialog(mActivity, null, "加载营业款列表");
		//排除员工和老板账号
		mDialog.setHeader("criteria", CriteriaUtil.and(CriteriaUtil.ne("role", Role.EMPLOYEE.ordinal()), CriteriaUtil.ne("role", Role.BOSS.ordinal())));
		mDialog.setHeader("page", String.valueOf(nPageNo));
		// Sorts by the cdate field with direction flag 1, the same order header the cashier log
		// list sends.
		mDialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

		mDialog.request(MMCUtil.getUrl("api/employee/querylistbyboss.do"), new AsyncPostDialog.IAsyncPostTask() {
			// handleResponse stores the parsed body here, so onSuccess and onFail can read the
			// items, page and result message.
			QueryResponse<Employee> response = null;

			@Override
			public boolean onSuccess() {
				List<Employee> items = response.getItems();
				// initItem is called on every employee before the page reaches setItems.
				for(Employee employee : items) {
					employee.initItem();
				}
				setItems(items, response.getPage());
				
				return true;
			}
			
			@Override
			public boolean onFail() {
			    try {
			        // A list-empty code is turned into a readable message, so the user hears a
			        // prompt instead of a silent failure.
			        if (MMCUtil.isListEmptyCode(response)) response.setResult("没有相关的服务记录");
			        if (response != null && response.getResult() != null) {
		                MMCUtil.syncForcePrompt(response.getResult());
		                return true;
		            } 
			        
		            return false;
			    } finally {
			       // Runs on every fail path, including after the prompt. When no pagination
			       // exists yet, the screen is left because there is nothing to show.
			       if(currentPagination == null) mActivity.back(); 
			    }
			}
			
			public int handleResponse(String response) throws Exception {
				try {
					// A parse exception is logged and falls through, so both that case and a null
					// body return HANDLE_EXCEPTION.
					this.response = JSON.parseObject(response, new TypeReference<QueryResponse<Employee>>() {});
					if(this.response != null) return this.response.getCode();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
	
				return AsyncPostDialog.HANDLE_EXCEPTION;
			};
		});
	}
	
	/**
	 * Set on each click and read by the withdrawal screen and its request; a new click replaces
	 * the earlier selection.
	 */
	private Employee employee;

	CommonListFragment.RefreshRequestHandler mHandler = new CommonListFragment.RefreshRequestHandler() {
        
        @Override
        public void onRefreshRequest(Object msg) {
        	// Clearing first means the reload replaces the current records instead of appending
        	// them. It reuses currentPagination's page, so a page must already have been loaded.
        	items.clear();
            syncItems(currentPagination.getPage());
        }
    };
	
	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof Employee) {
			employee = (Employee) item;
			// The withdrawal screen is entered before the base click handling runs.
			enterExtractMoney();
		}
		super.onDataItemClicked(item);
	}
	
	private void enterExtractMoney() {
		mActivity.enter(new CommonInfoListFragment(mActivity, mHandler) {
			//提现金额
			private float take;
			//老板帐号密码
			private String takeemployeepwd;
			@Override
			public void fillListView(List<ListItem> listModel) {
				// take starts at 0, so at first the remaining-after row equals the cash. For
				// example, cash 100 with take 30 shows 70元 in the third row.
				listModel.add(new MmcListItem(R.string.leftmoney, "员工名下剩余金额", MMCUtil.getFloatToStr(employee.getCash()) + "元"));
				listModel.add(new MmcListItem(R.string.takemoney, "提取金额", MMCUtil.getFloatToStr(take) + "元"));
				listModel.add(new MmcListItem(R.string.leftmoney, "提取后员工名下剩余金额", MMCUtil.getFloatToStr(employee.getCash() - take) + "元"));
				listModel.add(new MmcListItem(R.string.takeemployeepwd, "老板帐号密码", takeemployeepwd == null ? null : "已输入"));
				listModel.add(new MmcListItem(R.string.ensure, "提取"));
			}

			@Override
			public void onCmdItemClicked(final CmdListItem item) {
				switch (item.cmdStrId) {
				case R.string.takemoney:
					MmcInputDialog.openInput(this, "请输入提取金额", null, InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,
							InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
					    
					    @Override
					    public void onInput(String resultString) {
					        setChanged(true);
						    take = Float.valueOf(resultString);
						    // Besides this row, the third model row (index 2, the remaining-after
						    // line from fillListView) is rewritten, so that row order must stay
						    // fixed.
						    item.cmdDes = MMCUtil.getFloatToStr(take) + "元";
						    ((CmdListItem)getListModel().get(2)).cmdDes = MMCUtil.getFloatToStr(employee.getCash() - take) + "元";
						    refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					    }
					});
					break;
				case R.string.takeemployeepwd:
					MmcInputDialog.openInput(this, "请输入老板帐号密码", null,
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true,
							InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
					    
					    @Override
					    public void onInput(String resultString) {
					        setChanged(true);
						    takeemployeepwd = resultString;
						    item.cmdDes = "已输入";
					    	refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					    }
					});
					break;
				case R.string.ensure:
					// Checks run in this order: amount against cash, password present, password
					// matches. Each failure prompts and stops. An amount equal to the cash passes.
					if(take > employee.getCash()) {
						MMCUtil.syncPrompt("提取金额不能大于剩余金额，请重新输入提取金额");
						break;
		    		}
					
					if(takeemployeepwd == null) {
						MMCUtil.syncPrompt("帐号密码不能为空，请输入帐号密码");
						break;
					}

		    		// The typed password is hashed with getMD5passwd and compared with the stored
		    		// account password from PreferenceCache.
		    		if(!MMCUtil.getMD5passwd(takeemployeepwd).equals(PreferenceCache.getAccountPassword(mActivity))) {
		    			MMCUtil.syncPrompt("帐号密码输入错误，请重新输入帐号密码");
		    			break;
		    		}

		    		ConfirmDialog.open(mActivity, "确定要提取" + take + "元吗？", new FullScreenDialog.onResultListener() {
		    			
		    			@Override
		    			public void onResult(boolean result) {
		    				// Only a positive confirmation sends the withdrawal request.
		    				if(result) extractMoney();
		    			}
		    		});
		    		break;
				}
			}
			
			private void extractMoney() {
				MmcAsyncPostDialog mDialog = new MmcAsyncPostDialog(mActivity, null, "提取营业额");
				// Both values go as strings; for example, take 30.5 is sent as "30.5".
				mDialog.setHeader("employeeid", String.valueOf(employee.getId()));
				mDialog.setHeader("money", String.valueOf(take));
								
				mDialog.request(MMCUtil.getUrl("api/cashier/takeby.do"), new DefaultIAsyncPostTask(null, "提取营业额成功") {
					
		    		@Override
		    		public void onUpdate() {
		    			// Reloads the outer list first, then leaves the withdrawal screen.
		    			BussinessQueryListFragment.this.mHandler.onRefreshRequest(null);
		    			mActivity.back();
		    		}
				});
			}

			@Override
			public String getPromptText() {
				return "提取营业额界面";
			}
		});
	}

	@Override
	public String getPromptText() {
		return "营业款查询界面";
	}
}
