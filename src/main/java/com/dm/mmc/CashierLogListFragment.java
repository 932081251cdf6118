/*
 * Shows a paged list of cashier log records filtered by a criteria string given at construction,
 * and lets permitted users update or delete consume and recharge records. syncItems posts the
 * criteria, page and order to the general query endpoint. Clicking a record checks a permission
 * key chosen by role and action, then opens an update/delete menu. That menu's handler goes back
 * and either asks for a delete reason or opens the matching edit screen. A delete posts to a
 * consume or cashier endpoint depending on the record's action and removes the record locally. A
 * consume edit first fetches the full Consume, then copies the edited fees back onto the record.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.query.consume.ConsumeInfoListFragment;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.SecureLog;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.Role;

import java.util.List;

public class CashierLogListFragment extends CommonPageListFragment {
	/**
	 * Sent unchanged as the criteria header with every page request.
	 */
	private final String criteria;

	public CashierLogListFragment(CommonListActivity mActivity, String criteria) {
		super(mActivity);
        this.criteria = criteria;
        SecureLog.setQueryAction(null);
	}

	@Override
	protected void syncItems(int nPageNo) {

		MmcAsyncPostDialog mDialog = new MmcAsyncPostDialog(mActivity, null, "获取收银记录列表");
        mDialog.setHeader("criteria", criteria);
        mDialog.setHeader("nvm", String.valueOf(1));

		mDialog.setHeader("page", String.valueOf(nPageNo));
		mDialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

		mDialog.request(MMCUtil.getUrl("api/query/querylist.do"), new com.elvator.support.app.AsyncPostDialog.IAsyncPostTask() {
			QueryResponse<SecureLog> response = null;

			@Override
			public boolean onSuccess() {
				setItems(response.getItems(), response.getPage());
				return true;
			}

			@Override
			public boolean onFail() {
			    try {
			        // With no result message, false is returned and the prompt is left to the
			        // dialog's default handling.
			        if (response != null && response.getResult() != null) {
		                MMCUtil.syncForcePrompt(response.getResult());
		                return true;
		            }

		            return false;
			    } finally {
			       // The finally block runs on every fail path. With no pagination loaded yet, the
			       // list screen is left.
			       if (currentPagination == null) mActivity.back();
			    }
			}

			@Override
			public int handleResponse(String response) throws Exception {
				try {
					// A parse exception or a null body both end in HANDLE_EXCEPTION.
					this.response = JSON.parseObject(response, new TypeReference<QueryResponse<SecureLog>>() {});
					if (this.response != null) return this.response.getCode();
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	@Override
	public void onDataItemClicked(ListItem item) {
	    if(item instanceof SecureLog) {
	        final SecureLog secureLog = (SecureLog) item;

			// Cashiers are checked against the c_ keys and every other role against the m_ keys.
			// udcr gates consume records and udrr gates recharge records.
			String udcr = MemCache.getRole() == Role.CASHIER ? "c_udcr" : "m_udcr";
	        boolean canOperateUDCR = RolePermission.getInstance().isAuthorized(udcr);
	        String udrr = MemCache.getRole() == Role.CASHIER ? "c_udrr" : "m_udrr";
	        boolean canOperateUDRR = RolePermission.getInstance().isAuthorized(udrr);
	        
	        // Records with any other action, or without the matching permission, get no response
	        // to a click, and the base click handling is not called here.
	        if ((secureLog.getAction() == CustomerAction.CONSUME && canOperateUDCR) 
	                || (secureLog.getAction() == CustomerAction.RECHARGE && canOperateUDRR)) {
	            CommonListFragment.RefreshRequestHandler mHandler = new CommonListFragment.RefreshRequestHandler() {
	                @Override
	                public void onRefreshRequest(Object msg) {
	                	// Goes back from the operate menu before opening the next dialog or
	                	// screen. msg is cast to InfoOperate, and values other than DELETE and
	                	// UPDATE do nothing.
	                	mActivity.back();
	                    InfoOperate operate = (InfoOperate) msg;
	                    if(operate == InfoOperate.DELETE) {
	                        // The entered text becomes the remark header of the delete request.
	                        MmcInputDialog.openInput(mActivity, "请输入删除原因", null, null, 
	                                InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, 
	                                new InputDialog.IInputHandler() {

		                            @Override
		                            public void onInput(String resultString) {
		                                deleteCashierLog(resultString, secureLog);
		                            }
		                        });
	                    } else if(operate == InfoOperate.UPDATE) {
	                        // A consume record needs its full Consume loaded first. A recharge
	                        // record opens its edit screen directly from the log.
	                        if(secureLog.getAction() == CustomerAction.CONSUME) {
	                            consumeQuery(secureLog);
	                        } else {
	                            mActivity.enter(new RechargeInfoListFragment(mActivity, secureLog, true));
	                        }
	                    }
	                }
	            };
	            mActivity.enter(new CommonOperateListFragment(mActivity, "收银记录操作界面", mHandler) {
	                @Override
	                public void fillListView(List<ListItem> listModel) {
	                    listModel.add(new CmdListItem(R.string.update, mActivity.getString(R.string.update)));
	                    listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
	                }
	            });
            }
        }
	}
	
    private void deleteCashierLog(final String remark, final SecureLog secureLog) {
        long id;
        String url;
        // A consume is deleted by its consume id, a recharge by the log's own id. Any other action
        // returns without a request.
        if (secureLog.getAction() == CustomerAction.CONSUME) {
            id = secureLog.getConsumeId();
            url = "api/consume/delete.do";
        } else if(secureLog.getAction() == CustomerAction.RECHARGE) {
            id = secureLog.getId();
            url = "api/cashier/delete.do";
        } else {
            return;
        }
        
        MmcAsyncPostDialog mDialog = new MmcAsyncPostDialog(mActivity, null, "删除收银记录");
        mDialog.setHeader("remark", remark);
        mDialog.setHeader("id", String.valueOf(id));
        
        mDialog.request(MMCUtil.getUrl(url), new ApiResponseIAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                // The record is removed locally instead of reloading the list. If nothing is left,
                // the screen is left rather than showing an empty list.
                items.remove(secureLog);
                MMCUtil.syncForcePrompt("删除成功！");

                if(Fusion.isEmpty(items)) mActivity.back();
                else refreshListView();

                return true;
            }
        });
    }

    private void consumeQuery(final SecureLog secureLog) {
		MmcAsyncPostDialog mDialog = new MmcAsyncPostDialog(mActivity, null, "加载消费详细");
		// The query uses the log's consume id, not the log id.
		mDialog.setHeader("id", String.valueOf(secureLog.getConsumeId()));
		mDialog.request(MMCUtil.getUrl("api/consume/query.do"), new AsyncPostDialog.IAsyncPostTask() {
			private DataResponse<Consume> response = null;

			@Override
			public boolean onSuccess() {
				Consume consumeDetail = response.getObject();
                mActivity.enter(new ConsumeInfoListFragment(mActivity, consumeDetail, false, InfoOperate.UPDATE, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object msg) {
                        // The edit screen passes back the edited Consume. shouldPay goes to fee1
                        // and realPay to fee2, then resetItem is called on the log record.
                        Consume consume = (Consume) msg;
                        secureLog.setFee1(consume.getShouldPay());
                        secureLog.setFee2(consume.getRealPay());
                        secureLog.resetItem();
                    }
                }));
				return true;
			}
			
			@Override
			public boolean onFail() {
				// Unlike the list's onFail, a failed detail load only prompts and stays on the
				// list.
				if(response != null && response.getResult() != null) {
	                MMCUtil.syncForcePrompt(response.getResult());
	                return true;
	            } 
	            return false;
			}
			
			public int handleResponse(String response) throws Exception {
				try {
					// Parsed as a single-object DataResponse, unlike the paged QueryResponse used
					// for the list.
					this.response = JSON.parseObject(response, new TypeReference<DataResponse<Consume>>() {});
					if(this.response != null) return this.response.getCode();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
	
				return AsyncPostDialog.HANDLE_EXCEPTION;
			};
		});
    }

	@Override
	public String getPromptText() {
		return "收银记录列表界面";
	}
}
