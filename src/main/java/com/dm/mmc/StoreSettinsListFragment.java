/*
 * Builds a store-settings menu from store options in PreferenceCache, local preferences and role
 * checks, and reacts to taps on its rows. fillListView adds rows keyed by string resource ids, and
 * onCmdItemClicked switches on those same ids. A tap opens a sub-screen, a confirm or input
 * dialog, or flips a value directly. Store-option edits are packed into a StoreOption key/value
 * pair and handed to MMCUtil.changeStoreOption. The search mode goes to the server through
 * AsyncPostDialog instead, and MemCache is updated on success. Anonymous CommonListFragment
 * subclasses build the bluetooth card-reader menu and the member-expiry menu, and the expiry menu
 * opens a further value picker.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.reservation.client.ReservationSettingListFragment;
import com.dm.mmc.work.WorkOrderSettingFragment;
import com.dm.mms.entity.AccountOption;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.xprinter.XPrinterHelper;
import com.dm.xprinter.XprinterSettings;

import java.text.MessageFormat;
import java.util.List;

/**
 * List screen for store-level settings. Each row's cmdStrId, a string resource id, is both how it
 * is built and the case it hits in onCmdItemClicked.
 */
public class StoreSettinsListFragment extends CommonListFragment {

    /**
     * Key of the AccountOption posted by setSearchCustomerMode. Its value is "true" for exact
     * search and "false" for fuzzy search.
     */
    public static final String SEARCH_CUSTOMER_MODE_KEY = "search_customer_mode";

    public StoreSettinsListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public String getPromptText() {
		return "店内设置界面";
	}

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The role picks the permission-key prefix: "c_" for a cashier and "m_" for every other
        // role. Those rows are added through RolePermission.addExecuteItem rather than built here.
        Role role = MemCache.getRole();
        RolePermission.getInstance().addExecuteItem(listModel,
                role == Role.CASHIER ? "c_wqm" : "m_wqm",
                mActivity);
        RolePermission.getInstance().addExecuteItem(listModel,
                role == Role.CASHIER ? "c_svipsurvivetime" : "m_svipsurvivetime",
                mActivity);
        // The owe-charge row is hidden only when the mini program flag is 1 and the role is not
        // BOSS. For example, flag 1 with CASHIER hides it, while flag 0 shows it for any role.
        if (MemCache.getMiniProgram() != 1 || MemCache.getRole() == Role.BOSS) {
            // Boolean.parseBoolean returns true only for "true", ignoring case, so an absent or
            // unexpected value shows as disabled.
            String enableOwe = PreferenceCache.getStoreOption(Option.ENABLE_OWE_CHARGE);
            listModel.add(new MmcListItem(R.string.owecharge, mActivity, getEnableDes(Boolean.parseBoolean(enableOwe))));
        }
        RolePermission.getInstance().addExecuteItem(listModel,
                role == Role.CASHIER ? "c_sprint" : "m_sprint",
                mActivity);

        listModel.add(new MmcListItem(R.string.vip_notification_settings, mActivity.getString(R.string.vip_notification_settings)));

        // Every role except EMPLOYEE gets the speaker settings row.
        if (MemCache.getRole() != Role.EMPLOYEE) {
            listModel.add(new MmcListItem(R.string.speaker_setting, mActivity.getString(R.string.speaker_setting)));
        }

        listModel.add(new MmcListItem(R.string.work_order_settings, mActivity));

        // BOSS always sees the associate row. Other roles need the c_slinkage or m_slinkage
        // authorization.
        boolean isAuthorized = RolePermission.getInstance().isAuthorized(
                role == Role.CASHIER ? "c_slinkage" : "m_slinkage");
        if (role == Role.BOSS || isAuthorized) {
            boolean isShow = PreferenceCache.isAssociateEnabled(mActivity);
            MmcListItem associateItem = new MmcListItem(R.string.associateoperate, mActivity.getString(R.string.associateoperate));
            // The description comes from a local preference read through mActivity, not from a
            // store option.
            associateItem.cmdDes = mActivity.getString(isShow ? R.string.associateshow : R.string.associatehide);
            listModel.add(associateItem);
        }

        // The stored remind value is shown as it is, as the row description.
        String leftDaysRemind = PreferenceCache.getStoreOption(Option.LEFT_DAYS_REMIND);
        listModel.add(new MmcListItem(R.string.left_days_remind, mActivity, leftDaysRemind));

        String leftSmsRemind = PreferenceCache.getStoreOption(Option.LEFT_SMS_REMIND);
        listModel.add(new MmcListItem(R.string.left_sms_remind, mActivity, leftSmsRemind));

        String serviceFlag = PreferenceCache.getStoreOption(Option.ENABLE_SERVICE_FLAG);
        listModel.add(new MmcListItem(R.string.enable_service_flag, mActivity.getString(R.string.enable_service_flag),
                getEnableDes(Boolean.parseBoolean(serviceFlag))));

		// This row and the next read local preferences through mActivity, so toggling them sends
		// no StoreOption.
		listModel.add(
				new MmcListItem(R.string.create_customer_new_method, mActivity,
						(PreferenceCache.isCreateNewMethod(mActivity) ? "使用"
								: "不使用")));

		listModel.add(new MmcListItem(R.string.faster_time_select,
				mActivity, (!PreferenceCache.isSimpleTimeSelector(mActivity)
						? "不使用"
						: "使用")));

		String autocalc = PreferenceCache.getStoreOption(Option.AUTO_CALC_CARDNO);
		listModel.add(new MmcListItem(R.string.enable_autocalccardno, mActivity, getEnableDes(Boolean.parseBoolean(autocalc))));

		listModel.add(new MmcListItem(R.string.create_vip_show_qrcode, mActivity,
				(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CREATE_VIP_SHOW_QRCODE)) ? "开" : "关")));

        listModel.add(
                new MmcListItem(R.string.bluetooth_scanner_settings,
                        mActivity.getString(R.string.bluetooth_scanner_settings)));

		listModel.add(new MmcListItem(R.string.vip_secondary_pay_in_normal, mActivity,
				(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VIP_CHECKOUT_DIFF_NORMAL_VALUE)) ? "开启" : "关闭")));
	}

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // Ids that match no case fall through and do nothing.
        switch (item.cmdStrId) {
        case R.string.workqueuemanager:
            mActivity.enter(new WorkQueueManagerListFragment(mActivity));
            break;
        case R.string.printsetting:
            mActivity.enter(XprinterSettings.getInstance(mActivity));
            break;
        case R.string.customerexpiredsettings:
            enterCustomerExpiredsettings();
            break;
        case R.string.reservationsetting:
            enterReservationsettings();
            break;
        case R.string.enable_debt_command:
            if (Fusion.isEmpty(PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE))) {
                // No command value yet: ask for it first, then enable the option
                setDebetCommandValue(new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object obj) {
                        StoreOption so = new StoreOption();
                        so.setKey(Option.ENABLE_DEBT_COMMAND.getKey());
                        so.setValue("true");
                        MMCUtil.changeStoreOption(StoreSettinsListFragment.this, "启用欠款提醒时输入口令", so);
                    }
                });
            } else {
                // A command value already exists, so only the enable flag needs toggling.
                setEnableDebtCommand();
            }
            break;
        case R.string.debt_command_value:
            setDebetCommandValue(null);
            break;
        case R.string.owecharge:
            // isOwe is read once, and the prompt names the opposite state. For example, a stored
            // "true" gives a disable prompt, and confirming sends "false".
            boolean isOwe = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_OWE_CHARGE));
            String oweDes = getEnableDes(!isOwe);
            ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}欠款充值吗？", oweDes), new ConfirmDialog.IConfirmDialogResultListener() {
                @Override
                public void onConfirmDialogResult(boolean confirm) {
                    if (confirm) {
                        StoreOption so = new StoreOption();
                        so.setKey(Option.ENABLE_OWE_CHARGE.getKey());
                        so.setValue(String.valueOf(!isOwe));
                        MMCUtil.changeStoreOption(StoreSettinsListFragment.this, "修改欠款充值设置", so);
                    }
                }
            });

            break;
        case R.string.left_days_remind:
            // Opens a numeric keyboard prefilled with the current value, checked by MMCUtil's
            // number validator. The accepted text becomes the new LEFT_DAYS_REMIND value.
            MmcInputDialog.openInput(this, "请输入店面有效期提醒剩余天数",
                    PreferenceCache.getStoreOption(Option.LEFT_DAYS_REMIND), InputType.TYPE_CLASS_NUMBER,
                    MMCUtil.getNumberInputValidator(), text -> {
                        StoreOption so = new StoreOption();
                        so.setKey(Option.LEFT_DAYS_REMIND.getKey());
                        so.setValue(text);
                        MMCUtil.changeStoreOption(StoreSettinsListFragment.this, "店面有效期提醒剩余天数设置", so);
                    });
            break;
        case R.string.left_sms_remind:
            // Same flow as the days reminder, but for the remaining cloud-SMS count, written to
            // LEFT_SMS_REMIND.
            MmcInputDialog.openInput(this, "请输入云短信提醒剩余条数",
                    PreferenceCache.getStoreOption(Option.LEFT_SMS_REMIND), InputType.TYPE_CLASS_NUMBER,
                    MMCUtil.getNumberInputValidator(), text -> {
                        StoreOption so = new StoreOption();
                        so.setKey(Option.LEFT_SMS_REMIND.getKey());
                        so.setValue(text);
                        MMCUtil.changeStoreOption(StoreSettinsListFragment.this, "云短信提醒剩余条数设置", so);
                    });
            break;
        case R.string.enable_service_flag:
            // enable is the negated current state, read before the dialog opens. The prompt label
            // and the value sent on confirm therefore come from the same reading.
            boolean enable = !Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_SERVICE_FLAG));
            final String enableDes = getEnableDes(enable);

            ConfirmDialog.open(mActivity, MessageFormat.format("确定{0}服务类型标注功能吗？", enableDes), new ConfirmDialog.IConfirmDialogResultListener() {
                @Override
                public void onConfirmDialogResult(boolean confirm) {
                    if (confirm) {
                        StoreOption so = new StoreOption();
                        so.setKey(Option.ENABLE_SERVICE_FLAG.getKey());
                        so.setValue(String.valueOf(enable));
                        MMCUtil.changeStoreOption(StoreSettinsListFragment.this, enableDes + "服务类型标注功能", so);
                    }
                }
            });

            break;
		// Local toggle with no confirmation. The preference is written first, the row text is
		// updated in place, and refreshModel redraws the list.
		case R.string.associateoperate: {
			boolean isShow = !PreferenceCache.isAssociateEnabled(mActivity);
			PreferenceCache.setAssociateEnable(mActivity, isShow);
			item.cmdDes = mActivity.getString(isShow ? R.string.associateshow : R.string.associatehide);
			MMCUtil.syncPrompt("切换为:" + item.cmdDes);
			refreshModel();
			break;
		}
		case R.string.create_customer_new_method: {
			// isNew is the old state, so !isNew is both the value stored and the label chosen.
			boolean isNew = PreferenceCache.isCreateNewMethod(mActivity);
			PreferenceCache.setCreateCustomerMethod(mActivity, !isNew);
			item.cmdDes = !isNew ? "使用" : "不使用";

			refreshModel();
			break;
		}
        case R.string.search_customer_mode:
            // The target mode is the opposite of the cached one. It is applied only after the user
            // confirms and setSearchCustomerMode's request reports success.
            boolean searchCustomerExact = !MemCache.isSearch_customer_exact();
            ConfirmDialog.open(mActivity, MessageFormat.format("确定要切换为{0}吗？", getSearchCustomerModeDes(searchCustomerExact)), new ConfirmDialog.IConfirmDialogResultListener() {

                @Override
                public void onConfirmDialogResult(boolean result) {
                    if (result) {
                        setSearchCustomerMode(searchCustomerExact);
                    }
                }
            });
            break;
		case R.string.faster_time_select: {
			// Like create_customer_new_method: flips the local preference, then relabels the row
			// from the flipped value.
			boolean isSimple = PreferenceCache.isSimpleTimeSelector(mActivity);
			PreferenceCache.setSimpleTimeSelector(mActivity, !isSimple);
			item.cmdDes = !isSimple ? "使用" : "不使用";
			refreshModel();
			break;
		}
		case R.string.enable_autocalccardno: {
			boolean isAutoCard = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.AUTO_CALC_CARDNO));
			// The item's own text is appended to the enable/disable label to form the action named
			// in the dialog.
			final String desautocard = getEnableDes(!isAutoCard) + item.cmdStr;
			ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", desautocard),
					(result) -> {
						if (result) {
							StoreOption so = new StoreOption();
							so.setKey(Option.AUTO_CALC_CARDNO.getKey());
							so.setValue(String.valueOf(!isAutoCard));
							MMCUtil.changeStoreOption(StoreSettinsListFragment.this, "修改自动产生卡号设置", so);
						}
					});
			break;
		}
		case R.string.work_order_settings: {
			mActivity.enter(new WorkOrderSettingFragment(mActivity));
			break;
		}
		case R.string.speaker_setting: {
            mActivity.enter(new DMVoiceSetting(mActivity));
			break;
		}
		case R.string.create_vip_show_qrcode: {
			// No confirmation here. desqrcode names the target state: a stored "true" sends
			// "false" with the off label. The lambda given to changeStoreOption relabels the row,
			// prompts and refreshes.
			boolean isqrcode = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CREATE_VIP_SHOW_QRCODE));
			StoreOption so = new StoreOption();
			so.setKey(Option.CREATE_VIP_SHOW_QRCODE.getKey());
			so.setValue(String.valueOf(!isqrcode));
			String desqrcode = isqrcode ? "关闭" : "开启";
			MMCUtil.changeStoreOption(this, "修改" + mActivity.getString(R.string.create_vip_show_qrcode) + "设置为" + desqrcode,
					so, (obj) -> {
					item.cmdDes = desqrcode;
					MMCUtil.syncForcePrompt("已" + desqrcode);
					refreshModel();
				}, false);
			break;
		}
		case R.string.vip_notification_settings: {
			mActivity.enter(new VipNotificationSettingsFragment(mActivity));
			break;
		}
        case R.string.bluetooth_scanner_settings:
            // Anonymous sub-menu for the bluetooth card reader, with one row for choosing the
            // device and one for auto-pairing.
            mActivity.enter(new CommonListFragment(mActivity) {

                @Override
                public String getPromptText() {
                    return "蓝牙刷卡设备设置";
                }

                @Override
                public void fillListView(List<ListItem> listModel) {
                    // The "input_addr" key is the same one passed to enterBluetoothSel below, so
                    // the address picked there is what this row shows. It defaults to "".
                    String addr = XPrinterHelper.getInstance().getBluetoothDes("input_addr", "");
                    listModel.add(new MmcListItem(R.string.swingcard_device, mActivity.getString(R.string.swingcard_device), addr));
                    listModel.add(new MmcListItem(R.string.swingcard_device_autopair, mActivity.getString(R.string.swingcard_device_autopair), null));
                }

                @Override
                public void onCmdItemClicked(CmdListItem item) {
                    switch (item.cmdStrId) {
                    case R.string.swingcard_device:
                        XprinterSettings.getInstance(mActivity).enterBluetoothSel("input_addr");
                        break;
                    case R.string.swingcard_device_autopair:
                        // The helper is pointed at the current activity before pairing starts.
                        XPrinterHelper.getInstance().changeActivity(mActivity);
                        // Nothing changes on a false result. On true, the loop finds the first
                        // swingcard_device row, rereads its address, stops, and then the list is
                        // refreshed.
                        XPrinterHelper.getInstance().dmReaderAutoPair(result -> {
                                if (result) {
                                    for (ListItem listItem : getListModel()) {
                                        if (listItem instanceof CmdListItem) {
                                            CmdListItem cmdItem = (CmdListItem) listItem;
                                            if (cmdItem.cmdStrId == R.string.swingcard_device) {
                                                cmdItem.cmdDes =
                                                        XPrinterHelper.getInstance().getBluetoothDes("input_addr", "");
                                                break;
                                            }
                                        }
                                    }
            
                                    refreshModel();
                                    
                                }
                        });
                        break;
                    }
                }
            });
            
            break;
		case R.string.vip_secondary_pay_in_normal: {
			// Same direct-toggle pattern as create_vip_show_qrcode. A stored "false" sends "true"
			// with the on label.
			boolean ispayup = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VIP_CHECKOUT_DIFF_NORMAL_VALUE));
			StoreOption so = new StoreOption();
			so.setKey(Option.VIP_CHECKOUT_DIFF_NORMAL_VALUE.getKey());
			so.setValue(String.valueOf(!ispayup));
			String despayup = ispayup ? "关闭" : "开启";
			MMCUtil.changeStoreOption(this, "修改" + mActivity.getString(R.string.vip_secondary_pay_in_normal) + "设置为" + despayup,
					so, (obj) -> {
					item.cmdDes = despayup;
					MMCUtil.syncForcePrompt("已" + despayup);
					refreshModel();
				}, false);
			break;
		}
        }
    }

    /**
     * Maps the exact flag to its string resource, used for both the confirm prompt and the row
     * text.
     */
    private String getSearchCustomerModeDes(boolean searchCustomerExact) {
        if (searchCustomerExact) {
            return mActivity.getString(R.string.search_exact);
        } else {
            return mActivity.getString(R.string.search_fuzzy);
        }
    }

    private void setSearchCustomerMode(final boolean targetmode) {
        // The dialog text names the target mode. Token, store id, cloud id and the option JSON all
        // travel as request headers.
        AsyncPostDialog task = new AsyncPostDialog(mActivity, null, "切换为" + getSearchCustomerModeDes(targetmode));
        task.setHeader("token", MemCache.getToken());
        task.setHeader("storeid", String.valueOf(AsyncMemCacheUtils.getCurrentStore().getId()));
        task.setHeader("cloudid", String.valueOf(MemCache.getCloudId()));
        // The option carries the cloud id as well as the key and the boolean value as a string.
        AccountOption option = new AccountOption();
        option.setKey(SEARCH_CUSTOMER_MODE_KEY);
        option.setValue(String.valueOf(targetmode));
        option.setCloudId(MemCache.getCloudId());
        task.setHeader("option", option.toJSONString());
        task.request(MMCUtil.getUrl("api/op/setoption.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                // MemCache is updated first, so the next tap negates the new mode. The loop has no
                // break, so it relabels every row carrying the search_customer_mode id.
                MemCache.setSearch_customer_exact(targetmode);
                MMCUtil.syncForcePrompt("切换成功");
                for (ListItem ll : StoreSettinsListFragment.this.getListModel()) {
                    if (ll instanceof CmdListItem) {
                        CmdListItem item = (CmdListItem) ll;
                        if (item.cmdStrId == R.string.search_customer_mode) {
                            item.cmdDes = getSearchCustomerModeDes(targetmode);
                        }
                    }
                }
                StoreSettinsListFragment.this.refreshModel();
                return true;
            }
        });
    }

    /**
     * Confirmed toggle of ENABLE_DEBT_COMMAND, used when a command value is already stored. The
     * value sent is the negation of the stored flag.
     */
    private void setEnableDebtCommand() {
        boolean enable = !Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_DEBT_COMMAND));
        final String enableDes = getEnableDes(enable);

        ConfirmDialog.open(mActivity, MessageFormat.format("确定{0}欠款提醒时输入口令吗？", enableDes), new ConfirmDialog.IConfirmDialogResultListener() {
            @Override
            public void onConfirmDialogResult(boolean confirm) {
                if (confirm) {
                    StoreOption so = new StoreOption();
                    so.setKey(Option.ENABLE_DEBT_COMMAND.getKey());
                    so.setValue(String.valueOf(enable));
                    MMCUtil.changeStoreOption(StoreSettinsListFragment.this, enableDes + "欠款提醒时输入口令", so);
                }
            }
        });
    }

    /**
     * Prefills the current command. A change is sent only when the entered text differs from it.
     * handler is passed through unchanged: it is null for a plain edit, and from
     * enable_debt_command it also enables the command option.
     */
    private void setDebetCommandValue(final RefreshRequestHandler handler) {
        final String input = PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE);
        MmcInputDialog.openInput(this, "请输入欠款提醒口令", input, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, text -> {
                if (!input.equals(text)) {
                    StoreOption so = new StoreOption();
                    so.setKey(Option.DEBT_COMMAND_VALUE.getKey());
                    so.setValue(text);
                    MMCUtil.changeStoreOption(StoreSettinsListFragment.this, "欠款提醒口令设置", so, handler);
                }
        });
    }

    /**
     * Member-expiry sub-menu. Each array below maps a stored integer option value to its label by
     * position, so reordering an array changes what a stored value means.
     */
    private void enterCustomerExpiredsettings() {

        mActivity.enter(new CommonListFragment(mActivity) {
            // Index equals the stored CUSTOMER_EXPIRED_CONSUME value. For example, "1" displays
            // notconsume, and valid values run 0 to 5.
            private final int[] expiredConsumeValueDes = new int[] {
                    R.string.consumedirect,
                    R.string.notconsume,
                    R.string.remaidconsume,
                    R.string.remaiddelay_consume,
                    R.string.remind_change_card,
                    R.string.pay_with_normal_vip
            };
            // Labels for CUSTOMER_EXPIRED_CHARGE values 0 to 3, in stored-value order.
            private final int[] expiredChargeValueDes = new int[] {
                    R.string.chargedirect,
                    R.string.notcharge,
                    R.string.remaidcharge,
                    R.string.remaiddelay
            };
            // Labels for VIP_VALIDITY_POLICY values 0 and 1.
            private final int[] validitybaseDes = new int[] {
            		R.string.validity_base_today,
            		R.string.validity_base_current
            };
            // Set by onCmdItemClicked just before enterSettings. The nested picker reads it both
            // to choose its labels and as the option to write.
            private Option currentOption = null;
            // Holds this expiry menu, because inside the nested anonymous picker `this` refers to
            // the picker instead.
            private final CommonListFragment commonListFragment = this;

            @Override
            public void fillListView(List<ListItem> listModel) {
                int key;
                int index;
                // The parsed stored value is used directly as the array index. It must lie within
                // the matching array's range for the label lookup to work.
                key = Integer.parseInt(PreferenceCache.getStoreOption(Option.CUSTOMER_EXPIRED_CONSUME));
                listModel.add(new MmcListItem(R.string.customerexpiredconsume, mActivity.getString(R.string.customerexpiredconsume), mActivity.getString(expiredConsumeValueDes[key])));
                // Separate variable only by name. It parses the charge option the same way and
                // indexes expiredChargeValueDes.
                index = Integer.parseInt(PreferenceCache.getStoreOption(Option.CUSTOMER_EXPIRED_CHARGE));
                listModel.add(new MmcListItem(R.string.customerexpiredcharge, mActivity.getString(R.string.customerexpiredcharge), mActivity.getString(expiredChargeValueDes[index])));
                key = Integer.parseInt(PreferenceCache.getStoreOption(Option.VIP_VALIDITY_POLICY));
				listModel.add(new MmcListItem(R.string.customer_validity_policy, mActivity.getString(R.string.customer_validity_policy), mActivity.getString(validitybaseDes[key])));
				// Boolean option shown as on/off. Tapping it flips it directly below, without a
				// picker or confirmation.
				boolean keepExpired = PreferenceCache.getBooleanStoreOption(Option.CHANGE_GRADE_KEEP_EXPIRED);
				listModel.add(new MmcListItem(R.string.customer_change_grade_keep_expired, mActivity, keepExpired ? "开" : "关"));
			}

            @Override
            public String getPromptText() {
                return "会员有效期相关设置界面";
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                switch (item.cmdStrId) {
                case R.string.customerexpiredconsume:
                    currentOption = Option.CUSTOMER_EXPIRED_CONSUME;
                    enterSettings(item.cmdStr);
                    break;
                case R.string.customerexpiredcharge:
                    currentOption = Option.CUSTOMER_EXPIRED_CHARGE;
                    enterSettings(item.cmdStr);
					break;
				case R.string.customer_validity_policy:
					currentOption = Option.VIP_VALIDITY_POLICY;
					enterSettings(item.cmdStr);
					break;
				case R.string.customer_change_grade_keep_expired: {
					// Negates the stored boolean and sends it, labelled with the row text plus the
					// settings suffix.
					boolean keepExpired = !PreferenceCache.getBooleanStoreOption(Option.CHANGE_GRADE_KEEP_EXPIRED);
					StoreOption so = new StoreOption();
					so.setKey(Option.CHANGE_GRADE_KEEP_EXPIRED.getKey());
					so.setValue(String.valueOf(keepExpired));

					MMCUtil.changeStoreOption(commonListFragment, item.cmdStr + "设置", so);
					break;
				}
                }
            }

            // Opens a picker whose title reuses the tapped row's text. The stored value chosen
            // depends on currentOption.
            private void enterSettings(final String prompt) {
                mActivity.enter(new CommonListFragment(mActivity) {

                    @Override
                    public String getPromptText() {
                        return prompt + "操作选择界面";
                    }

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        // Any option other than the consume and charge options falls to the
                        // validity-base labels.
                        int[] curdes = null;
                        if (currentOption == Option.CUSTOMER_EXPIRED_CONSUME) {
                            curdes = expiredConsumeValueDes;
                        } else if (currentOption == Option.CUSTOMER_EXPIRED_CHARGE) {
                            curdes = expiredChargeValueDes;
                        } else {
                            curdes = validitybaseDes;
                        }
                        // The item id is the option value (array index)
                        for (int i = 0; i < curdes.length; i++) {
                            listModel.add(new MmcListItem(i, mActivity.getString(curdes[i])));
                        }
                    }

                    @Override
                    public void onCmdItemClicked(final CmdListItem item) {
                        // Goes back before comparing. If the picked index equals the stored value,
                        // only a success prompt appears and nothing is sent. For example, stored
                        // "2" with a tap on index 2 prompts only, while a tap on index 0 sends
                        // "0".
                        mActivity.back();
                        final String orgvalue = PreferenceCache.getStoreOption(currentOption);
                        if (item.cmdStrId == Integer.parseInt(orgvalue)) {
                            MMCUtil.syncForcePrompt("设置成功");
                            return;
                        }
                        StoreOption so = new StoreOption();
                        so.setKey(currentOption.getKey());
                        so.setValue(String.valueOf(item.cmdStrId));
                        // The expiry-menu fragment, not the picker, is handed to
                        // changeStoreOption. The message joins the picker title with the chosen
                        // label.
                        MMCUtil.changeStoreOption(commonListFragment, prompt + item.cmdStr + "设置", so);
                    }
                });
            }
        });
    }

    /**
     * Delegates reservation options to ReservationSettingListFragment.
     */
    private void enterReservationsettings() {
        mActivity.enter(new ReservationSettingListFragment(mActivity));
    }

    /**
     * Label for a target state: "启用" for true and "禁用" for false. It is shared by prompts and row
     * descriptions.
     */
    private String getEnableDes(boolean enable) {
        return enable ? "启用" : "禁用";
    }
}
