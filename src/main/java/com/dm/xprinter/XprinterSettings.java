/*
 * Builds the receipt printer settings screen as a list: fillListView turns cached preferences and
 * XPrinterHelper state into rows, each keyed by its string resource id. onCmdItemClicked switches
 * on that id to toggle a flag, open a text input, open a sub-list for a print mode or the
 * Bluetooth device, or run a test print. Store-wide options go through MMCUtil.changeStoreOption,
 * while the chosen device address goes into the default SharedPreferences under a key. checkDevice
 * is a separate entry point that warns when local printing is on but no bonded printer is
 * configured. One instance is cached statically and rebuilt whenever a different activity asks for
 * it.
 */
package com.dm.xprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.RealPayListFragment;
import com.dm.mmc.UseInstructionsListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.ui.activity.CustomerInfoBuildActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class XprinterSettings extends CommonListFragment {
    /**
     * Cached screen instance, tied to the activity it was built with.
     */
    private static XprinterSettings xPrinterSettings;

    /**
     * Private so callers go through getInstance; it also points XPrinterHelper at the same
     * activity.
     */
    private XprinterSettings(CommonListActivity activity) {
        super(activity);

        XPrinterHelper.getInstance().changeActivity(activity);
    }

    public static XprinterSettings getInstance(CommonListActivity activity) {
        // Compares activities by identity: the same activity twice gets the same object, while a
        // new activity gets a fresh instance and re-points XPrinterHelper.
        if (xPrinterSettings == null || xPrinterSettings.mActivity != activity) {
            xPrinterSettings = new XprinterSettings(activity);
        }

        return xPrinterSettings;
    }

    /**
     * Every row uses its string resource id as the command id, which is the value onCmdItemClicked
     * switches on, so a new row needs a matching case there.
     */
    @Override
    public void fillListView(List<ListItem> listModel) {
        String strLocalPrint = "不打印";
        if (PreferenceCache.isLocalPrintEnabled(mActivity)) {
            strLocalPrint = "打印";
        }
        listModel.add(new MmcListItem(R.string.localprint, mActivity.getString(R.string.localprint), strLocalPrint));

        // Runs on every list fill, before the device description for the xprint_addr key is read;
        // that key is the one enterBluetoothSel writes and checkDevice reads.
        XPrinterHelper.getInstance().resetDevice();

        String btAddr =
                XPrinterHelper.getInstance().getBluetoothDes("xprint_addr", "，将不打印");
        listModel.add(new MmcListItem(R.string.printdevice,
                mActivity.getString(R.string.printdevice), btAddr));

        // The stored print-mode value is used directly as an index here: 0 print directly, 1
        // remind, 2 do not print, 3 members only, the same ids that enterPrintOptionSetting
        // offers. For example, a stored 2 shows the R.string.notprint text, while a value outside
        // 0 to 3 throws ArrayIndexOutOfBoundsException.
        int[] options = {R.string.printdirect, R.string.remaidme, R.string.notprint, R.string.viponly};

        int option = XPrinterHelper.getInstance().getConsumePrintOption();
        listModel
                .add(new MmcListItem(R.string.printconsume, mActivity.getString(R.string.printconsume),
                        mActivity.getString(options[option])));
        option = XPrinterHelper.getInstance().getRechargePrintOption();
        listModel.add(new MmcListItem(R.string.printrecharge,
                mActivity.getString(R.string.printrecharge), mActivity.getString(options[option])));

        // The option string is parsed as an integer: 1 shows allowed and any other number shows
        // forbidden, while a non-numeric value throws NumberFormatException.
        String valueStr = PreferenceCache.getStoreOption(Option.PRINT_SETTING_IS_PRINT_EMPLOYEENUMBER);
        listModel.add(new MmcListItem(R.string.print_emplyee_sn,
                mActivity.getString(R.string.print_emplyee_sn), Integer.parseInt(valueStr) == 1 ? "允许" : "禁止"));
        valueStr = PreferenceCache.getStoreOption(Option.PRINT_SETTING_IS_RPINT_EMPLOYEENAME);
        listModel.add(new MmcListItem(R.string.print_emplyee_name,
                mActivity.getString(R.string.print_emplyee_name), Integer.parseInt(valueStr) == 1 ? "允许" : "禁止"));

        // The sheet-print value indexes the same options array as the consume and recharge modes.
        valueStr = PreferenceCache.getStoreOption(Option.PRINT_SETTING_SHEETPRINT);
        listModel.add(new MmcListItem(R.string.sheetprint,
                mActivity.getString(R.string.sheetprint), mActivity.getString(options[Integer.parseInt(valueStr)])));
        // An empty stored value shows a placeholder saying it will not be printed, instead of the
        // value.
        valueStr = PreferenceCache.getStoreOption(Option.ADDR_PRINT);
        listModel
                .add(new MmcListItem(R.string.printaddr, mActivity.getString(R.string.printaddr),
                        Fusion.isEmpty(valueStr) ? "未填写，将不打印" : valueStr));
        valueStr = PreferenceCache.getStoreOption(Option.CONTACT_PRINT);
        listModel.add(new MmcListItem(R.string.printcontact,
                mActivity.getString(R.string.printcontact), Fusion.isEmpty(valueStr) ? "未填写，将不打印" : valueStr));
        valueStr = PreferenceCache.getStoreOption(Option.TEL_PRINT);
        listModel.add(new MmcListItem(R.string.printtel, mActivity.getString(R.string.printtel),
                Fusion.isEmpty(valueStr) ? "未填写，将不打印" : valueStr));
        valueStr = PreferenceCache.getStoreOption(Option.EXPLAIN_PRINT);
        listModel.add(new MmcListItem(R.string.printexplain,
                mActivity
                        .getString(R.string.printexplain), !Fusion.isEmpty(valueStr) ? valueStr : "未填写，将不打印"));

        // The test-print row has no description; its action is handled in the printtest case.
        listModel.add(new MmcListItem(R.string.printtest, mActivity.getString(R.string.printtest)));

        // The help row comes last; its clicks reach the default branch of onCmdItemClicked.
        UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
    }

    @Override
    public String getPromptText() {
        return "打印设置界面";
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.localprint: {
                // Flips the flag, then reads it back, so the prompt and the row text show what the
                // cache actually holds after the write.
                boolean bLP = PreferenceCache.isLocalPrintEnabled(mActivity);
                PreferenceCache.setLocalPrintEnable(mActivity, !bLP);
                bLP = PreferenceCache.isLocalPrintEnabled(mActivity);
                String strLocalPrint = "不打印";
                if (bLP) {
                    strLocalPrint = "打印";
                }
                MMCUtil.syncForcePrompt("切换为" + strLocalPrint);
                item.cmdDes = strLocalPrint;
                // The row text is set on the clicked item before refreshModel redraws the list.
                refreshModel();
            }
            break;
            case R.string.printdevice:
                enterBluetoothSel("xprint_addr");
                break;
            case R.string.printaddr: {
                // Each text option opens an input prefilled with the current value. The callback
                // wraps the entered text in a StoreOption under that option's key and submits it
                // with a descriptive prompt.
                MmcInputDialog.openInput(this, "请输入票据上地址信息",
                        PreferenceCache.getStoreOption(Option.ADDR_PRINT), 1, null, value -> {
                    StoreOption oAddressOption = new StoreOption();
                    oAddressOption.setKey(Option.ADDR_PRINT.getKey());
                    oAddressOption.setValue(value);
                    MMCUtil.changeStoreOption(this, "设置票据上地址信息", oAddressOption);
                });
            }
            break;
            case R.string.printexplain: {
                MmcInputDialog.openInput(this, "请输入票据上小票说明信息",
                        PreferenceCache.getStoreOption(Option.EXPLAIN_PRINT), 1, null, value -> {
                    StoreOption oExplainOption = new StoreOption();
                    oExplainOption.setKey(Option.EXPLAIN_PRINT.getKey());
                    oExplainOption.setValue(value);
                    MMCUtil.changeStoreOption(this, "设置票据小票说明信息", oExplainOption);
                });
            }
            break;
            case R.string.printtel: {
                MmcInputDialog.openInput(this, "请输入票据上联系电话信息",
                        PreferenceCache.getStoreOption(Option.TEL_PRINT), 2, null, value -> {
                    StoreOption oTelOption = new StoreOption();
                    oTelOption.setKey(Option.TEL_PRINT.getKey());
                    oTelOption.setValue(value);
                    MMCUtil.changeStoreOption(this, "设置票据上联系电话信息", oTelOption);
                });
            }
            break;
            case R.string.printcontact: {
                MmcInputDialog.openInput(this, "请输入票据上联系人信息",
                        PreferenceCache.getStoreOption(Option.CONTACT_PRINT), 1, null, value -> {
                    StoreOption oContactOption = new StoreOption();
                    oContactOption.setKey(Option.CONTACT_PRINT.getKey());
                    oContactOption.setValue(value);
                    MMCUtil.changeStoreOption(this, "设置票据上联系人信息", oContactOption);
                });
            }
            break;
            // Both print modes open the same choice sub-list; only the consume mode also offers
            // the members-only choice.
            case R.string.printconsume:
                enterPrintOptionSetting(Option.CONSUME_PRINT);
                break;
            case R.string.printrecharge:
                enterPrintOptionSetting(Option.RECHARGE_PRINT);
                break;
            case R.string.print_emplyee_name:
                setPrintModel(Option.PRINT_SETTING_IS_RPINT_EMPLOYEENAME);
                break;
            case R.string.print_emplyee_sn:
                setPrintModel(Option.PRINT_SETTING_IS_PRINT_EMPLOYEENUMBER);
                break;
            case R.string.sheetprint:
                enterPrintOptionSetting(Option.PRINT_SETTING_SHEETPRINT);
                break;
            // Prints a sample consume receipt built from a made-up customer, one service and one
            // employee, but only when the helper reports the device ready; otherwise it prompts
            // the user to set up the Bluetooth printer.
            case R.string.printtest:
                if (XPrinterHelper.getInstance().deviceIsReady()) {
                    Customer customer = new Customer();
                    customer.setName("会员1");
                    customer.setSerial("123456");
                    // Assigns a new list to the static RealPayListFragment.serviceItems, replacing
                    // whatever items it held before.
                    RealPayListFragment.serviceItems = new ArrayList<>();
                    Service service = new Service();
                    service.setName("按摩刮痧");
                    service.setHours(1f);
                    RealPayListFragment.ServiceItem serviceItem =
                            new RealPayListFragment.ServiceItem(service, 100F, 1F);
                    RealPayListFragment.serviceItems.add(serviceItem);

                    List<Employee> emps = new ArrayList<>();
                    emps.add(new Employee("张三", "001"));
                    XPrinterHelper.getInstance()
                            .printConsume(emps, customer, 500F, 400F, 100F, 100F, 0F, 0F);
                } else {
                    MMCUtil.syncForcePrompt("蓝牙打印设备未设置好，请先设置好后再试");
                }
                break;
            default:
                // Any unmatched id, including the help row, opens the printer help topic.
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, R.string.help, "H_PRINTER");
                break;
        }
    }

    /**
     * Toggles a 0/1 option: a stored 1 becomes 0 (forbidden) and any other number becomes 1
     * (allowed). For example "0" gives 1 and the prompt says allowed, while a non-numeric value
     * throws NumberFormatException.
     */
    private void setPrintModel(Option option) {
        String valueStr = PreferenceCache.getStoreOption(option);
        int value = Integer.parseInt(valueStr);

        value = value == 1 ? 0 : 1;

        StoreOption oModelOption = new StoreOption();
        oModelOption.setKey(option.getKey());
        oModelOption.setValue(String.valueOf(value));
        MMCUtil.changeStoreOption(this,
                option.getDescription() + "设置为" + (value == 0 ? "禁止" : "允许"), oModelOption);
    }

    /**
     * Lets the user pick one bonded Bluetooth device and saves its address under key. If Bluetooth
     * is off, or no device is bonded, it shows a confirm dialog that can open system settings, and
     * opens no list.
     */
    public void enterBluetoothSel(final String key) {
        BluetoothAdapter mBluetoothAdapter = XPrinterHelper.getInstance().getBluetoothAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            this.openOrPairedConfirm("蓝牙没有打开，请先打开蓝牙");
            return;
        }

        final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            this.openOrPairedConfirm("没有已配对的蓝牙设备，请先配对设备");
            return;
        }

        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                for (BluetoothDevice device : bondedDevices) {
                    ListItem dev;
                    // A device without a name shows its address as the title with no description;
                    // otherwise the name is the title and the address is the description.
                    if (device.getName() == null) {
                        dev = new MmcListItem(0, device.getAddress());
                    } else {
                        dev = new MmcListItem(0, device.getName(), device.getAddress());
                    }
                    listModel.add(dev);
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                String addr;
                // Recovers the address from whichever field holds it, mirroring fillListView: an
                // empty description means the title is the address.
                if (Fusion.isEmpty(item.cmdDes)) {
                    addr = item.cmdStr;
                } else {
                    addr = item.cmdDes;
                }

                // Only the input_addr key also pushes the address to the three scanner-address
                // holders; other keys such as xprint_addr are only stored in preferences.
                if ("input_addr".equals(key)) {
                    MmcInputDialog.setmBondedBTAddr(mActivity, addr);
                    SimpleInputDialog.setBluetoothScannerAddress(mActivity, addr);
                    CustomerInfoBuildActivity.setBluetoothScannerAddress(mActivity, addr);
                }

                // apply() saves asynchronously; the screen is closed right after, without waiting
                // for the write.
                PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit()
                        .putString(key, addr).apply();

                mActivity.back();
            }

            @Override
            public String getPromptText() {
                return "蓝牙设备选择界面";
            }
        });
    }

    /**
     * Offers print-mode choices whose row ids 0 to 3 are the values stored for the option, so
     * choosing the do-not-print row stores "2", which fillListView later maps through options[2].
     */
    private void enterPrintOptionSetting(final Option option) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public String getPromptText() {
                return option.getDescription() + "设置界面";
            }

            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new MmcListItem(0, mActivity.getString(R.string.printdirect)));
                listModel.add(new MmcListItem(1, mActivity.getString(R.string.remaidme)));
                listModel.add(new MmcListItem(2, mActivity.getString(R.string.notprint)));
                if (option == Option.CONSUME_PRINT) {
                    listModel.add(new MmcListItem(3, mActivity.getString(R.string.viponly)));
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                // The sub-list is closed before the change is submitted, and the change is
                // submitted through the outer XprinterSettings instance rather than this sub-list.
                mActivity.back();

                int cmdStrId = item.cmdStrId;

                StoreOption oOption = new StoreOption();
                oOption.setKey(option.getKey());
                oOption.setValue(String.valueOf(cmdStrId));
                MMCUtil.changeStoreOption(XprinterSettings.this, option.getDescription() + "设置", oOption);
            }
        });
    }

    /**
     * A confirm opens the general system settings screen, not a Bluetooth-specific page; a cancel
     * does nothing.
     */
    private void openOrPairedConfirm(String warnStr) {
        ConfirmDialog.open(mActivity, warnStr, isOk -> {
            if (isOk) {
                mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Does nothing when local printing is off, or when both the consume and recharge modes are 2
     * (do not print).
     */
    public void checkDevice() {
        if (!PreferenceCache.isLocalPrintEnabled(mActivity)) {
            return;
        }

        if (XPrinterHelper.getInstance().getConsumePrintOption() == 2
                && XPrinterHelper.getInstance().getRechargePrintOption() == 2) {
            return;
        }

        SharedPreferences mPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        String BTAddress = mPrefs.getString("xprint_addr", null);
        // With no saved address, the user either opens this screen or, by declining, turns local
        // printing off.
        if (BTAddress == null) {  // 尚未设置打印设备
            String warnStr = "打印小票需要先设置蓝牙打印设备，如果不设置将不打印，需要跳转到打印设置界面吗？";
            ConfirmDialog.open(mActivity, warnStr, isOk -> {
                if (isOk) {
                    mActivity.enter(this);
                } else {
                    PreferenceCache.setLocalPrintEnable(mActivity, false);
                }
            });
        } else {
            // With a saved address, it only warns when that device is no longer bonded; a bonded
            // device produces no dialog.
            if (XPrinterHelper.getInstance().getBluetoothAdapter().getRemoteDevice(BTAddress)
                    .getBondState() != BluetoothDevice.BOND_BONDED) {
                String warnStr = "打印小票需要先打开蓝牙并配对打印设备，如果不打开蓝牙或不配对打印这边将不打印小票，需要跳转到" +
                        "系统设置打开蓝牙并配对打印设备吗？";
                openOrPairedConfirm(warnStr);
            }
        }
    }
}
