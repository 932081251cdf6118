/*
 * Loads the current cash record of the on-duty employee from the server, then offers three cash
 * actions: hand over the shift, extract takings, and top up takings. The `employee` field is
 * fetched once by fillListView; the three command rows only appear after it is set, so every
 * sub-form can read `employee.getCash()` without a null check. Each action opens an anonymous form
 * fragment that keeps its own amount, employee, password and remark fields. Its ensure row checks
 * those fields, posts them as headers to a cashier endpoint, and on success adjusts the shared
 * `employee` cash before going back. Cashier selection for shift handover and extraction goes
 * through enterCashierSel.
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
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.Role;

import java.util.List;

/**
 * 交接班列表
 *
 */
public class ChangeShiftsListFragment extends CommonListFragment {

	public ChangeShiftsListFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * Cash record fetched from the server. It stays null until the query in fillListView succeeds,
	 * and null is what makes fillListView issue the query instead of listing commands.
	 */
	private Employee employee;

	@Override
	public void fillListView(List<ListItem> listModel) {
		// On the first pass the list is left empty while the request runs. onSuccess stores the
		// employee and calls refreshListView, which re-enters this method and takes the else
		// branch.
		if (employee == null) {
			final MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "获取收银信息");
			// The queried id comes from MemCache.getEmployeeIdForChangeShif rather than the
			// logged-in employee id that is used elsewhere in this class.
			asyncPostDialog.setHeader("id", String.valueOf(MemCache.getEmployeeIdForChangeShif()));
			asyncPostDialog.request(MMCUtil.getUrl("api/employee/query.do"), new AsyncPostDialog.IAsyncPostTask() {
				// Set by handleResponse before onSuccess or onFail reads it. It is still null in
				// onFail when parsing threw or the body parsed to nothing.
				DataResponse<Employee> response = null;
				@Override
				public boolean onSuccess() {
					employee = response.getObject();
					refreshListView();
					return true;
				}

				@Override
				public boolean onFail() {
					// Returning true means the server's own result message has been shown.
					// Returning false leaves the failure to the dialog's default handling.
					if (response != null && response.getResult() != null) {
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
					return false;
				}

				@Override
				public int handleResponse(String returnString) throws Exception {
					try {
						response = JSON.parseObject(returnString, new TypeReference<DataResponse<Employee>>() {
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
		} else {
			listModel.add(new MmcListItem(R.string.changeshifts, mActivity));
			listModel.add(new MmcListItem(R.string.extractmoney, mActivity));
			listModel.add(new MmcListItem(R.string.supplementmoney, mActivity));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		// Commands are matched by the string resource id their row was built with in fillListView.
		switch (cmdListItem.cmdStrId) {
		case R.string.changeshifts:
			enterChangeShifts();
			break;
		case R.string.extractmoney:
			enterExtractMoney();
			break;
        case R.string.supplementmoney:
        	enterSupplementMoney();
        	break;
		default:
			break;
		}
	}

	/**
	 * Non-boss users always pass, because the selector adds the store owner as a choice for them.
	 * A boss passes only if the list holds someone other than themself whose role ordinal is at
	 * least CASHIER's. A list holding only the boss, or only lower roles, fails, and so does a
	 * null or empty list.
	 */
	private boolean isCashierExist(List<Employee> employeeList) {
		if (MemCache.getRole() != Role.BOSS) {
			return true;
		}
		if (!Fusion.isEmpty(employeeList)) {
			int employeeId = MemCache.getEmployeeId();
			for (Employee employee : employeeList) {
				// Comparing ordinals depends on the declaration order of Role, with CASHIER and
				// every role above it declared at or after CASHIER.
				if (employee.getId() != employeeId && employee.getRole().ordinal() >= Role.CASHIER.ordinal())
					return true;
			}
		}
		return false;
	}

	/**
	 * Opens an employee picker filtered to possible receivers. refreshRequestHandler receives the
	 * chosen Employee. When nobody qualifies, only a prompt is shown and no picker opens.
	 */
	private void enterCashierSel(final List<Employee> employeeList, RefreshRequestHandler refreshRequestHandler) {
		if (isCashierExist(employeeList)) {
			mActivity.enter(new EmployeeManagerListFragment(mActivity, refreshRequestHandler, Role.CASHIER) {
				@Override
				public void fillListView(List<ListItem> itemList) {
					int employeeId = MemCache.getEmployeeId();
					// For a non-boss the owner is added as a synthetic Employee carrying only the
					// store's owner id and the label "老板". This guarantees at least one choice,
					// which matches isCashierExist returning true for non-bosses.
					if (MemCache.getRole() != Role.BOSS) {
						Employee owner = new Employee();
						owner.setId(PreferenceCache.getCurrentStore(mActivity).getOwnerId());
						owner.setItem("老板");
						itemList.add(owner);
					}
						
					// Uses the same filter as isCashierExist, so the two must be changed together.
					// Otherwise the picker could open empty or a valid choice could be hidden.
					for (Employee employee : employeeList) {
						if (employee.getId() != employeeId && employee.getRole().ordinal() >= Role.CASHIER.ordinal())
							itemList.add(employee);
					}
				}
			});
		} else {
			MMCUtil.syncPrompt("店内没有其他收银员");
		}
	}

	private void enterChangeShifts() {
		mActivity.enter(new CommonInfoListFragment(mActivity) {
			// Form state starts as 0, null, null and null. The ensure row rejects a missing
			// receiver or password, but an amount of 0 is accepted.
			private float take;
			private Employee takeEmployee;
			private String takeemployeepwd;
			private String remark;

			@Override
			public void fillListView(List<ListItem> itemList) {
				// Row order matters: the money input handler rewrites the "remaining after taking"
				// row by fixed index 2.
				itemList.add(new MmcListItem(R.string.leftmoney, mActivity, MMCUtil.getFloatToStr(employee.getCash()) + "元"));
				itemList.add(new MmcListItem(R.string.takemoney, mActivity, MMCUtil.getFloatToStr(take) + "元"));
				itemList.add(new MmcListItem(R.string.leftmoney, "取走后剩余金额", MMCUtil.getFloatToStr(employee.getCash() - take) + "元"));
				itemList.add(new MmcListItem(R.string.takeemployee, mActivity, takeEmployee == null ? null : takeEmployee.getItem()));
				itemList.add(new MmcListItem(R.string.takeemployeepwd, mActivity, takeemployeepwd != null ? "已输入" : null));
				itemList.add(new MmcListItem(R.string.remark, mActivity, remark));

				itemList.add(new MmcListItem(R.string.ensure, "交班"));
			}

			@Override
			public void onCmdItemClicked(final CmdListItem cmdItem) {
				switch (cmdItem.cmdStrId) {
				case R.string.takemoney:
					MmcInputDialog.openInput(this, "请输入取走金额", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String content) {
									setChanged(true);
									// The remaining-cash row is patched in place, using the same
									// cash minus take formula as fillListView. For example, cash
									// 500 and input 120 make row 2 show 380.
									take = Float.valueOf(content);
									cmdItem.cmdDes = MMCUtil.getFloatToStr(take) + "元";
									((CmdListItem) getListModel().get(2)).cmdDes = MMCUtil.getFloatToStr(employee.getCash() - take) + "元";
									refreshModel();
									MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
								}
							});
					break;
				case R.string.takeemployee:
					// Runs when a receiver is picked in the selector. mActivity.back() closes the
					// picker and returns to this form.
					final RefreshRequestHandler refreshRequestHandler = new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object obj) {
							setChanged(true);
							takeEmployee = (Employee) obj;
							cmdItem.cmdDes = takeEmployee.getItem();
							refreshModel();
							MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
							mActivity.back();
						}
					};
					// Uses the cached employee list when one exists. Otherwise the list is synced
					// first and the picker opens from that callback, so it only appears once the
					// data is available.
					List<Employee> employeeList = PreferenceCache.getEmployeeList();
					if (employeeList == null) {
						MMCUtil.syncEmployeeList(this, new RefreshRequestHandler() {

							@Override
							public void onRefreshRequest(Object obj) {
								List<Employee> employeeList = (List<Employee>) obj;
								enterCashierSel(employeeList, refreshRequestHandler);
							}
						});
					} else
						enterCashierSel(employeeList, refreshRequestHandler);
					break;
				case R.string.takeemployeepwd:
					// The extra `true` argument is passed only to the password dialogs in this
					// class.
					MmcInputDialog.openInput(this, "请输入接班人员密码", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String content) {
									setChanged(true);
									takeemployeepwd = content;
									cmdItem.cmdDes = "已输入";
									refreshModel();
									MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
								}
							});
					break;
				case R.string.remark:
					MmcInputDialog.openInput(this, "请输入备注", null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String content) {
							setChanged(true);
							remark = content;
							cmdItem.cmdDes = content;
							refreshModel();
							MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
						}
					});
					break;
				case R.string.ensure:
					// Checks run in order, and only the first failure is announced. For example,
					// cash 500 with take 600 is rejected before receiver and password are looked
					// at.
					if (take > employee.getCash()) {
						MMCUtil.syncPrompt("当班人员取走金额不能大于剩余金额，请重新输入当班人员取走金额");
					} else if (takeEmployee == null) {
						MMCUtil.syncPrompt("接班人员不能为空，请输入接班人员");
					} else if (takeemployeepwd == null) {
						MMCUtil.syncPrompt("接班人员密码不能为空，请输入接班人员密码");
					} else {
						changeShifts();
					}
					break;
				default:
					break;
				}
			}

			// The receiver's id and MD5-hashed password go as headers. "money" is the cash left
			// after taking, so cash 500 with take 200 sends 300.
			private void changeShifts() {
				final MmcAsyncPostDialog mmcAsyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "交接班");
				mmcAsyncPostDialog.setHeader("employeeid", String.valueOf(takeEmployee.getId()));
				mmcAsyncPostDialog.setHeader("password", MMCUtil.getMD5passwd(takeemployeepwd));
				mmcAsyncPostDialog.setHeader("money", String.valueOf(employee.getCash() - take));
				mmcAsyncPostDialog.setHeader("remark", remark);
				mmcAsyncPostDialog.request(MMCUtil.getUrl("api/cashier/duty.do"), new DefaultIAsyncPostTask(null, "交接班成功") {
					@Override
					public void onUpdate() {
						employee.setCash(take);
						mActivity.back();
					}
				});
			}

			@Override
			public String getPromptText() {
				return "交接班界面";
			}
		});
	}

	private void enterExtractMoney() {
		mActivity.enter(new CommonInfoListFragment(mActivity) {
			// These fields are separate from the shift form's fields. Each entered form starts
			// from zero and nulls.
			private float take;
			private Employee takeEmployee;
			private String takeemployeepwd;
			private String remark;

			@Override
			public void fillListView(List<ListItem> itemList) {
				// Row order matters here too: index 2 is the "remaining after extraction" row that
				// the amount input handler patches.
				itemList.add(new MmcListItem(R.string.leftmoney, mActivity, MMCUtil.getFloatToStr(employee.getCash()) + "元"));
				itemList.add(new MmcListItem(R.string.takemoney, "提取金额", MMCUtil.getFloatToStr(take) + "元"));
				itemList.add(new MmcListItem(R.string.leftmoney, "提取后剩余金额", MMCUtil.getFloatToStr(employee.getCash() - take) + "元"));
				itemList.add(new MmcListItem(R.string.takeemployee, "提取人员", takeEmployee == null ? null : takeEmployee.getItem()));
				itemList.add(new MmcListItem(R.string.takeemployeepwd, "提取人员密码", takeemployeepwd != null ? "已输入" : null));
				itemList.add(new MmcListItem(R.string.remark, mActivity, remark));

				itemList.add(new MmcListItem(R.string.ensure, "提取"));
			}

			@Override
			public void onCmdItemClicked(final CmdListItem cmdItem) {
				switch (cmdItem.cmdStrId) {
				case R.string.takemoney:
					MmcInputDialog.openInput(this, "请输入提取金额", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String content) {
									setChanged(true);
									take = Float.valueOf(content);
									cmdItem.cmdDes = MMCUtil.getFloatToStr(take) + "元";
									((CmdListItem) getListModel().get(2)).cmdDes = MMCUtil.getFloatToStr(employee.getCash() - take) + "元";
									refreshModel();
									MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
								}
							});
					break;
				case R.string.takeemployee:
					final RefreshRequestHandler refreshRequestHandler = new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object obj) {
							setChanged(true);
							takeEmployee = (Employee) obj;
							cmdItem.cmdDes = takeEmployee.getItem();
							refreshModel();
							MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
							mActivity.back();
						}
					};
					List<Employee> employeeList = PreferenceCache.getEmployeeList();
					if (employeeList == null) {
						MMCUtil.syncEmployeeList(this, new RefreshRequestHandler() {

							@Override
							public void onRefreshRequest(Object obj) {
								List<Employee> employeeList = (List<Employee>) obj;
								enterCashierSel(employeeList, refreshRequestHandler);
							}
						});
					} else
						enterCashierSel(employeeList, refreshRequestHandler);
					break;
				case R.string.takeemployeepwd:
					MmcInputDialog.openInput(this, "请输入提取人员密码", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String content) {
									setChanged(true);
									takeemployeepwd = content;
									cmdItem.cmdDes = "已输入";
									refreshModel();
									MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
								}
							});
					break;
				case R.string.remark:
					MmcInputDialog.openInput(this, "请输入备注", null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String content) {
							setChanged(true);
							remark = content;
							cmdItem.cmdDes = content;
							refreshModel();
							MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
						}
					});
					break;
				case R.string.ensure:
					// Same check order as the shift form. The amount may equal the cash, leaving
					// 0, but may not exceed it. An amount of 0 is not rejected.
					if (take > employee.getCash()) {
						MMCUtil.syncPrompt("提取金额不能大于剩余金额，请重新输入提取金额");
					} else if (takeEmployee == null) {
						MMCUtil.syncPrompt("提取人员不能为空，请输入提取人员");
					} else if (takeemployeepwd == null) {
						MMCUtil.syncPrompt("提取人员密码不能为空，请输入提取人员密码");
					} else {
						extractMoney();
					}
					break;
				default:
					break;
				}
			}

			// Unlike changeShifts, "money" is the extracted amount itself. On success the local
			// cash is reduced by the same amount, so cash 800 with take 250 becomes 550.
			private void extractMoney() {
				final MmcAsyncPostDialog mmcAsyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "提取营业额");
				mmcAsyncPostDialog.setHeader("employeeid", String.valueOf(takeEmployee.getId()));
				mmcAsyncPostDialog.setHeader("password", MMCUtil.getMD5passwd(takeemployeepwd));
				mmcAsyncPostDialog.setHeader("money", String.valueOf(take));
				mmcAsyncPostDialog.setHeader("remark", remark);
				mmcAsyncPostDialog.request(MMCUtil.getUrl("api/cashier/take.do"), new DefaultIAsyncPostTask(null, "提取营业额成功") {
					@Override
					public void onUpdate() {
						employee.setCash(employee.getCash() - take);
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

	private void enterSupplementMoney() {
		mActivity.enter(new CommonInfoListFragment(mActivity) {
			// This form has no employee field. The password is checked against the store owner id
			// that supplyMoney sends.
			private float take;
			private String takeemployeepwd;
			private String remark;

			@Override
			public void fillListView(List<ListItem> itemList) {
				itemList.add(new MmcListItem(R.string.leftmoney, mActivity, MMCUtil.getFloatToStr(employee.getCash()) + "元"));
				itemList.add(new MmcListItem(R.string.takemoney, "补充金额", MMCUtil.getFloatToStr(take) + "元"));
				// Remaining cash here is the sum rather than the difference. For example, cash 300
				// plus 100 shows 400, and the amount input handler patches row 2 with the same
				// sum.
				itemList.add(new MmcListItem(R.string.leftmoney, "补充后剩余金额", MMCUtil.getFloatToStr(employee.getCash() + take) + "元"));
				itemList.add(new MmcListItem(R.string.takeemployeepwd, "当班人员密码", takeemployeepwd == null ? null : "已输入"));
				itemList.add(new MmcListItem(R.string.remark, mActivity, remark));

				itemList.add(new MmcListItem(R.string.ensure, "补充"));
			}

			@Override
			public void onCmdItemClicked(final CmdListItem cmdItem) {
				switch (cmdItem.cmdStrId) {
				case R.string.takemoney:
					MmcInputDialog.openInput(this, "请输入补充金额", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String content) {
									setChanged(true);
									take = Float.valueOf(content);
									cmdItem.cmdDes = MMCUtil.getFloatToStr(take) + "元";
									((CmdListItem) getListModel().get(2)).cmdDes = MMCUtil.getFloatToStr(employee.getCash() + take) + "元";
									refreshModel();
									MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
								}
							});
					break;
				case R.string.takeemployeepwd:
					MmcInputDialog.openInput(this, "请输入当班人员密码", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String content) {
									setChanged(true);
									takeemployeepwd = content;
									cmdItem.cmdDes = "已输入";
									refreshModel();
									MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
								}
							});
					break;
				case R.string.remark:
					MmcInputDialog.openInput(this, "请输入备注", null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String content) {
							setChanged(true);
							remark = content;
							cmdItem.cmdDes = content;
							refreshModel();
							MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
						}
					});
					break;
				case R.string.ensure:
					// A top-up must be positive, so 0 is rejected here, unlike the other two
					// forms. There is no upper bound.
					if (take <= 0) {
						MMCUtil.syncPrompt("补充金额不能为0，请重新输入补充金额");
					} else if (takeemployeepwd == null) {
						MMCUtil.syncPrompt("当班人员密码不能为空，请输入当班人员密码");
					} else {
						supplyMoney();
					}
					break;
				default:
					break;
				}
			}

			private void supplyMoney() {
				final MmcAsyncPostDialog mmcAsyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "补充营业额");
				// The employee id sent is the current store's owner id, not a picked employee. The
				// hashed password entered on this form is sent alongside it.
				mmcAsyncPostDialog.setHeader("employeeid", String.valueOf(PreferenceCache.getCurrentStore(mActivity).getOwnerId()));
				mmcAsyncPostDialog.setHeader("password", MMCUtil.getMD5passwd(takeemployeepwd));
				mmcAsyncPostDialog.setHeader("money", String.valueOf(take));
				mmcAsyncPostDialog.setHeader("remark", remark);
				mmcAsyncPostDialog.request(MMCUtil.getUrl("api/cashier/supply.do"), new DefaultIAsyncPostTask(null, "补充营业额成功") {
					@Override
					public boolean onFail() {
						// Response code 9003 is treated as a wrong password and answered with a
						// forced prompt. Any other failure falls back to DefaultIAsyncPostTask's
						// handling.
						if (response != null && response.getCode() == 9003) {
							MMCUtil.syncForcePrompt("你输入的密码有误，请重新输入");
							return true;
						} else
							return super.onFail();
					}

					@Override
					public void onUpdate() {
						// Mirrors the server-side top-up on the shared record, so the main list
						// and any form opened later show the increased cash.
						employee.setCash(employee.getCash() + take);
						mActivity.back();
					}
				});
			}

			@Override
			public String getPromptText() {
				return "补充营业额界面";
			}
		});
	}

	/**
	 * Spoken or shown as the title of this top-level list.
	 */
	@Override
	public String getPromptText() {
		return "交接班列表界面";
	}
}
