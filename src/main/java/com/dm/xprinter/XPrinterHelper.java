/*
 * Builds plain-text receipts for sales, points redemptions, goods sales and recharges, and sends
 * them over a Bluetooth RFCOMM socket to the printer whose address is stored in preferences; it
 * also pairs a Bluetooth card reader through discovery and a registered broadcast receiver. A
 * single instance from getInstance holds the application context, preferences, adapter and printer
 * device. The doPrint* entry points check the local-print flag, pairing and the store's print
 * option, then ask, print or skip, and finally call the caller's refresh handler. Each builder
 * composes a customer header, an item table fitted to a 32-character line, totals and footer
 * lines, then passes the text to printBill, which writes it on a background thread.
 */
package com.dm.xprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.ClsUtils;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.RealPayListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.SecureLog;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.TempConsume;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.ui.activity.CustomerInfoBuildActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class XPrinterHelper {
	/**
	 * Lazily created by getInstance; every caller shares this one object and its receiver, device
	 * and host activity state.
	 */
	private static XPrinterHelper helper = null;
	
    /**
     * Application context from the constructor, used for preferences, receiver registration and
     * store option lookups, so it outlives any single activity.
     */
    private Context context;
    private final static String newLineCharacter = "\n";
    private static final String SPP_UUID = ""; 

	/**
	 * Preference key holding the printer's Bluetooth address; initialize, resetDevice,
	 * needCheckDevice and the doPrint* bond checks all read it.
	 */
	public static final String PRINTER_ADDRESS = "xprint_addr";
	private static final String DMReaderPsw = "9527";
	/**
	 * Preference key for the paired reader's address, written when a reader is found bonded or
	 * pairs through the receiver, and read back by setBluetoothInputDevice.
	 */
	public static final String INPUT_ADDRESS = "input_addr";
	
	private SharedPreferences preferences;
	/**
	 * Default adapter captured once in initialize; getBluetoothDevice and the pairing code resolve
	 * and bond devices through it.
	 */
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Host activity for confirmation and network dialogs; doPrintConsume, doPrintGoodSell,
	 * doPrintRecharge and the customer-fetching print methods return at once while it is null.
	 */
	private CommonListActivity listActivity;
	/**
	 * Bound to the main looper so the confirmation dialogs it opens run on the UI thread
	 * regardless of which thread posts the message.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			// With no host activity there is nowhere to show a dialog, so the message is dropped.
			if(listActivity == null){
				return;
			}
			
			// The message object must be the finished receipt text; it is reprinted unchanged if
			// the user confirms.
			final String content = (String) msg.obj;
			
			String sheetPrint = PreferenceCache.getStoreOption(Option.PRINT_SETTING_SHEETPRINT);
			// The sheet-print setting is parsed as an integer, so a non-numeric stored value
			// throws NumberFormatException here.
			int s = Integer.parseInt(sheetPrint);
			
			// Values 1 and 0 both ask before reprinting, only with different prompt text; any
			// other value shows nothing and prints nothing.
			if(s == 1){
				ConfirmDialog.open(listActivity, "需要打印底单吗？", new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean success) {
						
						if(success){
							printBill(content, true);
						}
						
					}
				});
			}else if(s == 0){
				ConfirmDialog.open(listActivity, "现在开始打印底单吗？", new FullScreenDialog.onResultListener() {
					
					@Override
					public void onResult(boolean success) {
						
						if(success){
							printBill(content, true);
						}
						
					}
				});
			}
			
		}
		
	};
	
	/**
	 * Must be called with the current activity before printing, because the dialogs and the
	 * customer lookup are attached to it; passing null turns those paths off.
	 */
	public void changeActivity(CommonListActivity activity){listActivity = activity;}
	/**
	 * Resolved from the stored printer address; printBill reads it on its worker thread, and when
	 * it is null nothing is printed.
	 */
	private BluetoothDevice printerDevice;

    /**
     * Registered in initialize for discovery, name-change and pairing-request broadcasts, so it
     * reacts whether or not dmReaderAutoPair started the process.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {

			// Broadcasts arriving while the app is in the background are ignored, so no pairing
			// happens then.
			if(!MMCUtil.isAppForeground(ctx))
				return;
			
            // Read once for all three actions; pairing requires it non-null, and handleFindDevice
            // checks null itself.
            BluetoothDevice btDevice = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
        	if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            	try {  
    				// Only a device whose name equals the expected reader name is paired
    				// automatically; other pairing requests pass through to the system.
    				if (btDevice == null || !"DM-Reader".equals(btDevice.getName())) {
    				    return;
    				}
            		abortBroadcast();		//终止广播事件，否则系统会弹出配对窗口
    				ClsUtils.setPin(btDevice.getClass(), btDevice, DMReaderPsw); // 手机和蓝牙采集器配对  
    				ClsUtils.createBond(btDevice.getClass(), btDevice);
    				// The reader's address is pushed to every input component and saved under
    				// INPUT_ADDRESS so setBluetoothInputDevice can restore it after a restart.
    				final String address = btDevice.getAddress();
    				MmcInputDialog.setmBondedBTAddr(context, address);
					SimpleInputDialog.setBluetoothScannerAddress(context, address);
					CustomerInfoBuildActivity.setBluetoothScannerAddress(context, address);
					preferences.edit().putString(INPUT_ADDRESS, address).apply();
					// This Handler is created on the thread running onReceive, which for a
					// receiver registered without a handler is the main thread; the success prompt
					// and the dmReaderAutoPair listener fire after 3000 ms.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MMCUtil.syncPrompt("蓝牙读卡器已配对成功，可以正常使用了。");
	    					if(listener != null)listener.onResult(true);
						}
					}, 3000);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}  
            } else if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) || BluetoothDevice.ACTION_NAME_CHANGED.equals(intent.getAction())){
            	handleFindDevice(btDevice);
            }
        }
    };
    
	/**
	 * Restores the saved reader address into the three input components; if nothing was saved they
	 * receive null.
	 */
	public void setBluetoothInputDevice() {
		String address = preferences.getString(INPUT_ADDRESS, null);
		MmcInputDialog.setmBondedBTAddr(context, address);
		SimpleInputDialog.setBluetoothScannerAddress(context, address);
		CustomerInfoBuildActivity.setBluetoothScannerAddress(context, address);
	}

    
    /**
     * Set by dmReaderAutoPair and called with true by the receiver three seconds after a
     * successful reader pairing; it is not called when an already-bonded reader is found.
     */
    private FullScreenDialog.onResultListener listener = null;
	/**
	 * The method is synchronized as a whole, so the inner null check and block add nothing beyond
	 * a second check; the first call builds the instance and registers the receiver.
	 */
	public static synchronized XPrinterHelper getInstance(){
		if(helper == null){
			synchronized (XPrinterHelper.class) {
				if(helper == null){
					helper = new XPrinterHelper();
				}
			}
		}
		return helper;
	}
	
	/**
	 * Private so getInstance is the only way to obtain the helper; it takes the application
	 * context before initialize needs it.
	 */
	private XPrinterHelper(){
        this.context = DmBTSPPApplication.getContext();
		initialize();
	}
	
	private void initialize(){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no stored printer address the device stays null, so deviceIsReady returns false and
		// printBill does nothing until resetDevice runs after an address is saved.
		printerDevice = getBluetoothDevice(preferences.getString(PRINTER_ADDRESS, null));

        IntentFilter filter = new IntentFilter();  
        filter.addAction(BluetoothDevice.ACTION_FOUND);  
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered once per instance; clear undoes this, but the singleton is kept, so a later
        // getInstance returns the same object with no receiver registered.
        context.registerReceiver(receiver, filter); 
		
	}

	/**
	 * Call after a new printer address is saved, because printerDevice is otherwise only resolved
	 * in initialize.
	 */
	public void resetDevice(){
		printerDevice = getBluetoothDevice(preferences.getString(PRINTER_ADDRESS, null));
	}
	
	/**
	 * Unregistering twice throws IllegalArgumentException, as Android does for a receiver that is
	 * not registered.
	 */
	public void clear(){
		context.unregisterReceiver(receiver);
	}
	
	/**
	 * Returns a display label for the device stored under key: a bonded match gives its name, or
	 * its address when the name is null; otherwise the device is resolved from the address and
	 * labelled the same way; with no stored address nullDes is returned.
	 */
	public String getBluetoothDes(String key, String nullDes){
		String address = preferences.getString(key, null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bonded devices are only listed while the adapter is on, so with Bluetooth off the code
		// falls through to resolving the address directly.
		if (adapter.isEnabled()) {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			if(!Fusion.isEmpty(pairedDevices)){
				for (BluetoothDevice d : pairedDevices) {  
					// Comparison is on the stored address; a null stored address never matches, so
					// it reaches the nullDes branch below.
					if (d.getAddress().equals(address)) {  
						return (d.getName() != null ? d.getName() : address) + "";
					}  
				}
			}
		}
		
		// getBluetoothDevice returns null only when no address is stored under the key.
		BluetoothDevice device = getBluetoothDevice(address);
		if (device == null) {
			return "" + nullDes;
		} else {
			String name = address;
    		if (device.getName() != null) {
    			name = device.getName();
    		}
    		// Bonded, bonding and none all yield the same label, the device name or else the
    		// address.
    		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				address = name + "";
			} else if(device.getBondState() == BluetoothDevice.BOND_BONDING) {
				address = name + "";
			} else if(device.getBondState() == BluetoothDevice.BOND_NONE) {
				address = name + "";
			}
		}
		return address;
	}

	/**
	 * True only when a printer address was resolved and the device is currently bonded; a stored
	 * but unpaired address gives false.
	 */
	public boolean deviceIsReady(){
		return (printerDevice != null && printerDevice.getBondState() == BluetoothDevice.BOND_BONDED);
	}
	
	public BluetoothAdapter getBluetoothAdapter(){
		return bluetoothAdapter;
	}
	
	/**
	 * Reports whether the printer pairing should be checked: not when local printing is off or
	 * both consume and recharge options are 2, but yes when no printer address is stored or the
	 * stored device is not bonded.
	 */
	public boolean needCheckDevice(){
		if(!PreferenceCache.isLocalPrintEnabled(context))
			return false;

		// Option value 2 is the one the doPrint* methods treat as never printing, so with both at
		// 2 no printer is needed.
		boolean consumePrint = getInstance().getConsumePrintOption() == 2; 
		boolean rechargePrint = getInstance().getRechargePrintOption() == 2;
		if(consumePrint && rechargePrint) {
			return false;
		}
		
		String address = PreferenceManager.getDefaultSharedPreferences(context).getString(XPrinterHelper.PRINTER_ADDRESS, null);
		if(address == null) {
			return true;
		}

		BluetoothAdapter mBluetoothAdapter = getInstance().getBluetoothAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address, so the stored
		// value must be a valid Bluetooth address.
		BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(address);
		if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the device stored under key is missing or not bonded; doPrintConsume and
	 * doPrintGoodSell skip printing in that case.
	 */
	public boolean isBondModel(String key){
		BluetoothDevice d = getBluetoothDevice(preferences.getString(key, null));
		if(d == null)
			return true;
		return d.getBondState() != BluetoothDevice.BOND_BONDED;
	}
	
	/**
	 * Resolves without any Bluetooth I/O; a null address gives null, and callers treat that as no
	 * device configured.
	 */
	private BluetoothDevice getBluetoothDevice(String address) {
		if (address != null) {
			return bluetoothAdapter.getRemoteDevice(address);
		}
		
		return null;
    }
	

	/**
	 * Looks for an already bonded reader first; if none is found it restarts discovery, and the
	 * receiver then drives handleFindDevice and the pairing request.
	 */
	public void dmReaderAutoPair(FullScreenDialog.onResultListener listener) {
		this.listener = listener;
    	// enable() only starts turning the adapter on, so the bonded list read next may come from
    	// an adapter that is still starting.
    	if(!bluetoothAdapter.isEnabled()){
    		bluetoothAdapter.enable();
    	}
    	Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
    	
		// A bonded reader short-circuits the search: its address is stored and reported and the
		// method returns without calling the listener.
		for(BluetoothDevice dev : pairedDevices){
    		if("DM-Reader".equals(dev.getName())){
				String address = dev.getAddress();
		    	MmcInputDialog.setmBondedBTAddr(context, address);
				preferences.edit().putString(INPUT_ADDRESS, address).apply();
				MMCUtil.syncPrompt("已存在配对成功的蓝牙读卡器。");
    			return;
    		}
    	}

		// Any running scan is cancelled first so startDiscovery begins a fresh scan.
		if (bluetoothAdapter.isDiscovering()) {  
			bluetoothAdapter.cancelDiscovery();  
		}
		MMCUtil.syncPrompt("");
		// Results arrive asynchronously as ACTION_FOUND broadcasts handled by the receiver.
		bluetoothAdapter.startDiscovery();
	}
	
	
	/**
	 * Shows each discovered device in the prompt and, for the reader, stops discovery and starts
	 * bonding with the fixed PIN; the resulting pairing request is finished by the receiver.
	 */
	private void handleFindDevice(BluetoothDevice btDevice) {
		if (btDevice == null) {
			return;
		}
		
		String name = btDevice.getName();
		String address = btDevice.getAddress();
		
		if (name == null) {
			name = "";
		}
		if (address == null) {
			address = "";
		}
		
		// Null name and address were replaced above so the prompt never shows "null".
		MMCUtil.syncPrompt("当前搜索到的设备：" + name + " " + address);
		
		// Discovery is cancelled as soon as the reader is seen, since scanning further is not
		// needed.
		if (name.equals("DM-Reader")) {
			bluetoothAdapter.cancelDiscovery();
			// A malformed address makes getRemoteDevice throw, so such devices are reported and
			// ignored.
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				MMCUtil.syncPrompt("");
				return;
			}
			
            BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(address);
            // An already bonded reader is left as is; bonding failures are only logged.
            if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
				try {
					ClsUtils.setPin(dev.getClass(), dev, DMReaderPsw);
					ClsUtils.createBond(dev.getClass(), dev);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
		}
	}
			

	/**
	 * Maps the consume print option to an int: a digit string is used as is, otherwise "true"
	 * gives 0 (print without asking) and anything else gives 2, which the doPrint* methods treat
	 * as no printing; an empty value falls back to the option default.
	 */
	public int getConsumePrintOption(){
		String sp = PreferenceCache.getStoreOption(Option.CONSUME_PRINT);
		if(Fusion.isEmpty(sp))
			sp = Option.CONSUME_PRINT.getDefaultValue();
		int print;
		// isDigitsOnly accepts a string of digits of any length, so a value too large for int
		// makes parseInt throw.
		if (TextUtils.isDigitsOnly(sp)) {
			print = Integer.parseInt(sp);
		} else {
			print = Boolean.parseBoolean(sp) ? 0 : 2;
		}
		return print;
	}
	

	/**
	 * Same mapping as getConsumePrintOption for the recharge option, but the stored value is used
	 * without substituting the option default.
	 */
	public int getRechargePrintOption(){
		String sp = PreferenceCache.getStoreOption(Option.RECHARGE_PRINT);
		int print;
		if (TextUtils.isDigitsOnly(sp)) {
			print = Integer.parseInt(sp);
		} else {
			print = Boolean.parseBoolean(sp) ? 0 : 2;
		}
		return print;
	}

	
	/**
	 * Appends the store footer: four store option texts, each on its own line and only when
	 * non-empty, in the order read here; every receipt calls this just before printBill.
	 */
	private void addCommonInf(StringBuilder builder){
    	String text = PreferenceCache.getStoreOption(Option.ADDR_PRINT);
    	if(!Fusion.isEmpty(text)){
    		builder.append("");
    		builder.append(text);
    		builder.append(newLineCharacter);
    	}
    	
    	text = PreferenceCache.getStoreOption(Option.CONTACT_PRINT);
    	if(!Fusion.isEmpty(text)){
    		builder.append("");
    		builder.append(text);
    		builder.append(newLineCharacter);
    	}
    	
    	text = PreferenceCache.getStoreOption(Option.TEL_PRINT);
    	if(!Fusion.isEmpty(text)){
    		builder.append("");
    		builder.append(text);
    		builder.append(newLineCharacter);
    	}
    	
    	text = PreferenceCache.getStoreOption(Option.EXPLAIN_PRINT);
    	if(!Fusion.isEmpty(text)){
    		builder.append("");
    		builder.append(text);
    		builder.append(newLineCharacter);
    	}
	}
	
	/**
	 * Writes the receipt header: two blank lines, customer name with serial, the timestamp, the
	 * grade name, the vdate and the employee line, each part only when its data is present.
	 */
	private void addCustomerInfo(List<Employee> employees, Customer customer,StringBuilder builder, Date cDate) {
		builder.append(newLineCharacter);
		builder.append(newLineCharacter);
		// With a null customer the header carries only the timestamp and any employees.
		if (customer != null) {
			builder.append("");
			builder.append(customer.getName());
			builder.append("    ");
			String serial = customer.getSerial();
        	if(!Fusion.isEmpty(serial)){
        		builder.append("");
        		builder.append(serial);
        		builder.append(newLineCharacter);
        	}else{
        		builder.append(newLineCharacter);
        	}
		}
		
		// A null cDate prints the current time, which is how the callers that pass null stamp the
		// receipt at print time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(cDate == null){
			builder.append("");
			builder.append(sdf.format(new Date()));
			builder.append(newLineCharacter);
		}else {
			builder.append("");
			builder.append(sdf.format(cDate));
			builder.append(newLineCharacter);
		}
		
		if(customer!= null){
			if(customer.getGrade() != null){
				builder.append("");
				builder.append(customer.getGrade().getName());
				builder.append(newLineCharacter);
			}
			if(customer.getVdate() != null){
				SimpleDateFormat gardeSdf = new SimpleDateFormat("yyyy-MM-dd");
				builder.append("");
				builder.append(gardeSdf.format(customer.getVdate()));
				builder.append(newLineCharacter);
			}
		}
		
		// Employees print only when the list is non-empty; the two settings are parsed with
		// parseInt, so they must hold numbers.
		if(!Fusion.isEmpty(employees)){
			
			String employeeNumber = PreferenceCache.getStoreOption(Option.PRINT_SETTING_IS_PRINT_EMPLOYEENUMBER);
			String employeeName = PreferenceCache.getStoreOption(Option.PRINT_SETTING_IS_RPINT_EMPLOYEENAME);
			
			int eNumber = Integer.parseInt(employeeNumber);
			int eName = Integer.parseInt(employeeName);
			
			StringBuilder employeeBuilder = new StringBuilder();
			// Keying by sn collapses duplicates so each employee appears once, the last one with a
			// given sn winning; HashMap iteration order also means the printed order need not
			// match the input order.
			Map<String, Employee> employeeMap = new HashMap<String, Employee>();
			for(Employee employee:employees){
				if(employee == null)continue;
				employeeMap.put(employee.getSn(), employee);
			}
			// Each employee contributes its sn when the number setting is 1 and its name when the
			// name setting is 1, so with both off nothing is appended.
			for(Map.Entry<String, Employee>entry:employeeMap.entrySet()){
				Employee value = entry.getValue();
				if(employeeBuilder.length()>0){
					employeeBuilder.append("");
				}
				if(!Fusion.isEmpty(value.getSn())&&eNumber == 1){
					employeeBuilder.append(value.getSn());
					employeeBuilder.append("");
				}
				if(!Fusion.isEmpty(value.getName())&&eName == 1){
					employeeBuilder.append(value.getName());
				}
				
			}
			
			if(employeeBuilder.length()>0){
				builder.append("");
				builder.append(employeeBuilder.toString());
				builder.append(newLineCharacter);
			}
		}
	}

/**
 * Prints a quick-sale receipt from a temporary consume; for member payment it shows paid amount,
 * secondary amount, debt and balances, otherwise only the major payment value.
 */
public void printFastConsume(TempConsume tempConsume,float moneyAfterConsume) {
		
		StringBuilder builder = new StringBuilder();
		
		addCustomerInfo(null, tempConsume.getCustomer(), builder,
				tempConsume.getCdate());

		//若果是会员支付，则展示余额
		if (tempConsume.getMajorPaymentId() == PaymentType.VIP.getId()) {

			// If the payment is by member but the customer is null, no payment lines are written
			// at all.
			Customer customer = tempConsume.getCustomer();

			if (customer != null) {

				// getGrade() must be non-null here, since its card type is read without a check.
				if (customer.getGrade().getCardType() == CardType.NORMAL) {
					
					// Paid amount is major plus secondary minus debt; for example 50 + 20 - 10
					// gives 60.
					float payCount = tempConsume.getMajorPaymentValue()
							+ tempConsume.getSecondaryPaymentValue()
							- tempConsume.getDebt();
					float moneyBeforeConsume = tempConsume.getCustomer()
							.getBalance();
					
				builder.append("");
				builder.append(MMCUtil.getFloatToStr(payCount));
				builder.append(newLineCharacter);

				if(tempConsume.getSecondaryPaymentValue() > 0) {
					builder.append("");
					builder.append(MMCUtil
							.getFloatToStr(tempConsume
									.getSecondaryPaymentValue()));
					builder.append(newLineCharacter);
				}
				
				if (tempConsume.getDebt() > 0) {
					builder.append("");
					builder.append(MMCUtil
							.getFloatToStr(tempConsume.getDebt()));
					builder.append(newLineCharacter);
				}
				
				builder.append("消费前余额：");
				builder.append(MMCUtil.getFloatToStr(moneyBeforeConsume));
				builder.append(newLineCharacter);
				builder.append("");
				builder.append(MMCUtil.getFloatToStr(moneyAfterConsume));
				builder.append(newLineCharacter);
				}else{
					// Other card types print the should-pay amount, and both balances are printed
					// as 0 because no balance is tracked for them here.
					float payCount = tempConsume.getShouldPay();
					
					builder.append("");
					builder.append(MMCUtil.getFloatToStr(payCount));
					builder.append(newLineCharacter);
					builder.append("消费前余额：");
					builder.append(MMCUtil.getFloatToStr(0));
					builder.append(newLineCharacter);
					builder.append("");
					builder.append(MMCUtil.getFloatToStr(0));
					builder.append(newLineCharacter);
					
				}
				

			}
		} else {
			// Non-member payments show only the major payment value; secondary payment and debt
			// are not printed.
			float payCount = tempConsume.getMajorPaymentValue();

			builder.append("");
			builder.append(MMCUtil.getFloatToStr(payCount));
			builder.append(newLineCharacter);
		}
		
		// Fast sales always pass false, so the sheet flag never suppresses anything on this path.
		addCommonInf(builder);
		printBill(builder.toString(), false);
	}
	
    
	/**
	 * Entry point after a sale: decides by option whether to ask, print or skip, and calls
	 * handler.onRefreshRequest in every path except when no host activity is set.
	 */
	public void doPrintConsume(final List<Employee> employees,final Customer mCustomer,final float moneyBeforeConsume,final float moneyAfterConsume, final float shouldPay,
			final float realPay,final float debt,final float sencondPay,final int points,final CommonListFragment.RefreshRequestHandler handler){
		// Returning here skips the refresh callback too, so the caller's refresh never runs
		// without a host activity.
		if(listActivity == null)return;
		if(!PreferenceCache.isLocalPrintEnabled(context))
		{
			handler.onRefreshRequest(null);
			return;
		}

		if(isBondModel(PRINTER_ADDRESS)){ //xprinter未配对不打印
			handler.onRefreshRequest(null);
			return;
		}

        // Option 1 asks first, 0 prints directly, 3 prints only when a customer is present, and
        // every other value skips printing.
        int print = getConsumePrintOption();
        // The refresh call sits after the dialog result, so it runs whether the user accepts or
        // declines.
        if(print == 1){
        	ConfirmDialog.open(listActivity, "需要打印此次消费小票吗？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
	             	if(success){
	             		if(points > 0)printPointsConsume(employees, mCustomer, null, points);
						else printConsume(employees, mCustomer, moneyBeforeConsume,
								moneyAfterConsume, shouldPay, realPay, debt, sencondPay);
	             	}
					handler.onRefreshRequest(null); 
				}
			});
        }else if(print == 0 || (print == 3 && mCustomer != null)){
			// A positive points value selects the points receipt instead of the money receipt.
			if(points > 0)printPointsConsume(employees, mCustomer, null, points);
			else printConsume(employees, mCustomer, moneyBeforeConsume, moneyAfterConsume, shouldPay, realPay, debt, sencondPay);
			handler.onRefreshRequest(null);
		}else{
			handler.onRefreshRequest(null);
		}
	}
	
	
	/**
	 * Goods-sale counterpart of doPrintConsume with the same option rules; any non-zero points
	 * value, negative included, selects the points receipt.
	 */
	public void doPrintGoodSell(final Customer mCustomer,
			final float moneyBeforeConsume, final float moneyAfterConsume,
			final float shouldPay, final float realPay, final float debt,final float sencondPay,
			final Date cdate, final int points,final List<SupplyExpense> supplyExpenses,final CommonListFragment.RefreshRequestHandler handler) {
		if (listActivity == null)
			return;
		if(!PreferenceCache.isLocalPrintEnabled(context)) {
			handler.onRefreshRequest(null);
			return;
		}

		if(isBondModel(PRINTER_ADDRESS)){ //xprinter未配对不打印
			handler.onRefreshRequest(null);
			return;
		}

		// Goods sales read the consume print option; no separate option exists for them here.
		int print = getConsumePrintOption();

		if (print == 1) {
			ConfirmDialog.open(listActivity, "需要打印此次消费小票吗？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						// Points and money receipts are exclusive: only one of them is printed.
						if (points != 0) {
							printGoodPointSell(mCustomer, cdate, true,
									supplyExpenses,points);
						} else {
							printGoodSell(mCustomer, moneyBeforeConsume,
									moneyAfterConsume, shouldPay, realPay, debt,sencondPay,
									cdate, true, supplyExpenses);
						}
					}
					handler.onRefreshRequest(null);
				}
			});
		} else if (print == 0 || (print == 3 && mCustomer != null)) {
			if (points != 0) {
				printGoodPointSell(mCustomer, cdate, true,
						supplyExpenses,points);
			} else {
				printGoodSell(mCustomer, moneyBeforeConsume,
						moneyAfterConsume, shouldPay, realPay, debt,sencondPay,
						cdate, true, supplyExpenses);
			}
			handler.onRefreshRequest(null);
		} else {
			handler.onRefreshRequest(null);
		}
	}
	
    /**
     * Reprints a saved consume: when it has a customer id the customer is fetched from the server
     * first, and the points or money receipt is chosen once the response arrives.
     */
    public void printConsume(final List<Employee> employees, final Consume mConsume, final boolean bNeedToCheckSheetPrint) {
        if(listActivity == null)
        	return;

        // A customer id of 0 or less means no member, so the receipt is built straight away
        // without balances.
        if (mConsume.getCustomerId() > 0) {
			// The dialog sends the id as a request header; the task's three callbacks get the
			// parsed response, the success path and the failure path.
			MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(listActivity, null, "获取会员信息");
			dialog.setHeader("", String.valueOf(mConsume.getCustomerId()));
			dialog.request(MMCUtil.getUrl("api/customer/query.do"), new AsyncPostDialog.IAsyncPostTask() {

				DataResponse<Customer> response = null;

				@Override
				public boolean onSuccess() {
					// Runs after handleResponse stored the parsed response, so response is set
					// here.
					Customer customer = response.getObject();
					
					// A non-zero point payment prints the points receipt from the consume details
					// instead of the money receipt.
					if(mConsume.getPointPaymentValue() != 0){
						printPointsConsume(employees, customer, mConsume, mConsume.getPointPaymentValue());
					}else{
						printConsume(employees, customer, mConsume, bNeedToCheckSheetPrint);
					}
					
					return true;
				}

				@Override
				public boolean onFail() {
					// An empty-list response code is treated as handled without a prompt and
					// without leaving the screen.
					if (MMCUtil.isListEmptyCode(response)) {
						return true;
					}
					
					// The finally block returns to the previous screen on every other failure,
					// whether or not a message was shown.
					try {
						if (response != null && response.getResult() != null) {
							MMCUtil.syncForcePrompt(response.getResult());
							
							return true;
						}
					} finally {
						listActivity.back();
					}
					return false;
				}

				// Parses the body into the response field and returns its code; a parse error or
				// null result returns 1000.
				@Override
				public int handleResponse(String response) {

					try {
						Log.d("----------getCustomerInfoById response:" + response);
						this.response = JSON.parseObject(response, new TypeReference<DataResponse<Customer>>(){});
						if (this.response != null)
							return this.response.getCode();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 1000;
				}
			});
        } else {
            // Without a member the sheet flag is passed through unchanged.
            printConsume(employees, null, mConsume, bNeedToCheckSheetPrint);
        }
    }
	
	
	/**
	 * Builds the money receipt for a saved consume, with item rows taken from its details, then
	 * totals and, when a customer is known, balances before and after.
	 */
	public void printConsume(List<Employee> employees, Customer customer, Consume consume, boolean bNeedToCheckSheetPrint) {
		StringBuilder builder = new StringBuilder();
		
		addCustomerInfo(employees, customer, builder, consume.getCdate());
		int length = 0;
		// Each column list starts with a header entry at index 0; later entries are item rows, so
		// index i in all four lists is one printed line.
		List<String> nameList = new ArrayList<String>();
		String name = "";
		nameList.add(name);

		List<String> priceList = new ArrayList<String>();
		priceList.add(name);

		List<String> countList = new ArrayList<String>();
		countList.add(name);

		List<String> sumList = new ArrayList<String>();
		sumList.add(name);

		// Widths start from the header entries and grow to the widest byte length in each column.
		int maxNameLength = getMaxLen(name, length);
		int maxPriceLength = getMaxLen(name, length);
		int maxCountLength = getMaxLen(name, length);
		int maxSumLength = getMaxLen(name, length);

		// Unit price is derived from the line total: for example shouldPay 30 at count 3 gives 10.
		for (ConsumeDetail consumeDetail : consume.getConsumeDetail()) {
			float price = 0;
			float count = consumeDetail.getServiceCount();
			// A half-portion line shows its full paid amount as the price and a count of 1.
			if (count == 0.5) {
				price = consumeDetail.getShouldPay();
			} else {
				price = consumeDetail.getShouldPay() / count;
			}
			float sum = consumeDetail.getShouldPay();
			name = consumeDetail.getSname() + (count == 0.5 ? "" : "");
			nameList.add(name);

			// Pattern "#.#" keeps at most one decimal and drops a trailing zero, so 10.0 prints as
			// 10 and 12.34 as 12.3.
			String pricestr = (count == 0.5 ? MessageFormat.format(
					"{0, number, #.#}", price) : MessageFormat.format(
					"{0, number, #.#}", price));
			priceList.add(pricestr);

			String countstr = (count == 0.5 ? MessageFormat.format(
					"{0, number, #.#}", 1) : MessageFormat.format(
					"{0, number, #.#}", count));
			countList.add(countstr);

			String sumstr = MessageFormat.format("{0, number, #.#}", sum);
			sumList.add(sumstr);

			maxNameLength = getMaxLen(name, maxNameLength);
			maxPriceLength = getMaxLen(pricestr, maxPriceLength);
			maxCountLength = getMaxLen(countstr, maxCountLength);
			maxSumLength = getMaxLen(sumstr, maxSumLength);
		}

		// The four columns plus three spaces must fit in 32 characters, the width of the dashed
		// rule.
		if (maxNameLength + maxPriceLength + maxCountLength + maxSumLength > 29) {
			maxSumLength = Math.min(maxSumLength, 6);
			maxCountLength = Math.min(maxCountLength, 6);
			maxPriceLength = Math.min(maxPriceLength, 6);
			// For example widths 20, 7, 3 and 8 total 38, so sum and price drop to 6, count stays
			// 3, and name gets 29 - 15 = 14.
			maxNameLength = 29 - (maxPriceLength + maxCountLength + maxSumLength);
		}

		// A list holding only the header means no items, so no table is printed.
		if (nameList.size() > 1) {
			for (int i = 0; i < nameList.size(); i++) {
				// Only the name column's returned prefix is used to continue on a new line;
				// truncated price, count or sum text is not carried over.
				String left = addConsumeDetail(nameList.get(i), maxNameLength, builder);
				builder.append(" ");
				addConsumeDetail(priceList.get(i), maxPriceLength, builder);
				builder.append(" ");
				addConsumeDetail(countList.get(i), maxCountLength, builder);
				builder.append(" ");
				addConsumeDetail(sumList.get(i), maxSumLength, builder);
				builder.append("\n");
				if (left != null) {
					builder.append(nameList.get(i).replace(left, ""));
					builder.append("\n");
				}
				// The first rule is appended after the header's newline, so the header is followed
				// by a dashed line; the closing rule ends the table.
				if (i == 0) {
					builder.append("--------------------------------");
				}
			}
			builder.append("--------------------------------");
			builder.append("\n");
		}
		
		float shouldPay = consume.getShouldPay();
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(shouldPay));
		builder.append(newLineCharacter);
		float debt = consume.getDebt();
		// Paid amount excludes debt: realPay 80 with debt 20 prints 60.
		float payCount = consume.getRealPay() - debt;
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(payCount));
		builder.append(newLineCharacter);
		float sencondPay = consume.getSecondaryPaymentValue();
		if(sencondPay > 0){
			builder.append("");
			builder.append(MMCUtil.getFloatToStr(sencondPay));
			
			builder.append(newLineCharacter);
		}
		if(debt > 0) {
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(debt));
		builder.append(newLineCharacter);
		}
		float moneyBeforeConsume = 0;
		
		if(customer != null) {
			// Balance before is rebuilt as after + major payment - debt and floored at 0; for
			// example 70 + 50 - 20 gives 100.
			moneyBeforeConsume = consume.getMoneyAfterConsume() + consume.getMajorPaymentValue() - debt;
			if (moneyBeforeConsume < 0) {
				moneyBeforeConsume = 0;
			}
		}
		
		if(customer != null) {
		builder.append("消费前余额：");
		builder.append(MMCUtil.getFloatToStr(moneyBeforeConsume));
		builder.append(newLineCharacter);
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(consume.getMoneyAfterConsume()));
		builder.append(newLineCharacter);
		}
		
		addCommonInf(builder);
		// The flag is inverted when passed, so a caller needing the sheet check sends false to
		// printBill.
		printBill(builder.toString(), !bNeedToCheckSheetPrint);
	}

	/**
	 * Builds the money receipt for the sale in progress, taking its rows from the shared
	 * RealPayListFragment.serviceItems and its totals and balances from the arguments.
	 */
	public void printConsume(List<Employee> employees, Customer customer, float moneyBeforeConsume,
			float moneyAfterConsume, float shouldPay, float realPay,
			float debt,float sencondPay) {
		StringBuilder builder = new StringBuilder();
		
		// A null date stamps the receipt with the current time.
		addCustomerInfo(employees, customer, builder, null);
		int length = 0;
		List<String> nameList = new ArrayList<String>();
		String name = "";
		nameList.add(name);

		List<String> priceList = new ArrayList<String>();
		priceList.add(name);

		List<String> countList = new ArrayList<String>();
		countList.add(name);

		List<String> sumList = new ArrayList<String>();
		sumList.add(name);

		int maxNameLength = getMaxLen(name, length);
		int maxPriceLength = getMaxLen(name, length);
		int maxCountLength = getMaxLen(name, length);
		int maxSumLength = getMaxLen(name, length);

		// Reads the static list owned by RealPayListFragment, so it must hold the current sale's
		// items when this runs.
		for (RealPayListFragment.ServiceItem item : RealPayListFragment.serviceItems) {
			float price = item.getPrice();
			float count = item.getCount();
			if (item.getService() != null) {
				name = item.getService().getName();
			} else if (item.getGood() != null) {
				name = item.getGood().getName();
			}
			
			float sum;
			// A half portion uses the item's half price for both the price and sum columns and
			// prints a count of 1.
			if (count == 0.5) {
				sum = item.getHalfPrice();
				name += "";
			} else {
				 // Full portions total as unit price times count, for example 12 × 3 = 36.
				 sum = price * count;
			}

			nameList.add(name);

			String pricestr = (count == 0.5 ? MessageFormat.format(
					"{0, number, #.#}", item.getHalfPrice()) : MessageFormat.format(
							"{0, number, #.#}", price));
			priceList.add(pricestr);

			String countstr = (count == 0.5 ? MessageFormat.format(
					"{0, number, #.#}", 1) : MessageFormat.format(
					"{0, number, #.#}", count));
			countList.add(countstr);

			String sumstr = MessageFormat.format("{0, number, #.#}", sum);
			sumList.add(sumstr);

			maxNameLength = getMaxLen(name, maxNameLength);
			maxPriceLength = getMaxLen(pricestr, maxPriceLength);
			maxCountLength = getMaxLen(countstr, maxCountLength);
			maxSumLength = getMaxLen(sumstr, maxSumLength);
		}

		if (maxNameLength + maxPriceLength + maxCountLength + maxSumLength > 29) {
			maxSumLength = Math.min(maxSumLength, 6);
			maxCountLength = Math.min(maxCountLength, 6);
			maxPriceLength = Math.min(maxPriceLength, 6);
			maxNameLength = 29 - (maxPriceLength + maxCountLength + maxSumLength);
		}

		if (nameList.size() > 1) {
			for (int i = 0; i < nameList.size(); i++) {
				String left = addConsumeDetail(nameList.get(i), maxNameLength, builder);
				builder.append(" ");
				addConsumeDetail(priceList.get(i), maxPriceLength, builder);
				builder.append(" ");
				addConsumeDetail(countList.get(i), maxCountLength, builder);
				builder.append(" ");
				addConsumeDetail(sumList.get(i), maxSumLength, builder);
				builder.append("\n");
				if (left != null) {
					builder.append(nameList.get(i).replace(left, ""));
					builder.append("\n");
				}
				if (i == 0) {
					builder.append("--------------------------------");
				}
			}
			builder.append("--------------------------------");
			builder.append("\n");
		}
		
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(shouldPay));
		builder.append(newLineCharacter);
		builder.append("");
		// Paid amount is printed net of debt, the same as the saved-consume receipt.
		builder.append(MMCUtil.getFloatToStr(realPay - debt));
		builder.append(newLineCharacter);
		if(sencondPay > 0){
			builder.append("");
			builder.append(MMCUtil.getFloatToStr(sencondPay));
			builder.append(newLineCharacter);
		}
		if(debt > 0){
			builder.append("");
			builder.append(MMCUtil.getFloatToStr(debt));
			builder.append(newLineCharacter);
		}
		if(customer != null) {
		builder.append("消费前余额：");
		builder.append(MMCUtil.getFloatToStr(moneyBeforeConsume));
		builder.append(newLineCharacter);
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(moneyAfterConsume));
		builder.append(newLineCharacter);
		}
		
		addCommonInf(builder);
		// Receipts built from current-sale arguments always pass false to printBill.
		printBill(builder.toString(), false);
	}
	
	/**
	 * Builds a points receipt: rows come from the consume details when a consume is given,
	 * otherwise from RealPayListFragment.serviceItems, and the bottom line prints the points
	 * argument.
	 */
	public void printPointsConsume(List<Employee> employees, Customer customer, Consume consume,int points) {
		StringBuilder builder = new StringBuilder();
		
		// A null date prints the current time even when a consume with its own date is passed.
		addCustomerInfo(employees, customer, builder, null);
		int length = 0;
		List<String> nameList = new ArrayList<String>();
		String name = "";
		nameList.add(name);

		List<String> priceList = new ArrayList<String>();
		priceList.add(name);

		List<String> countList = new ArrayList<String>();
		countList.add(name);

		List<String> sumList = new ArrayList<String>();
		sumList.add(name);

		int maxNameLength = getMaxLen(name, length);
		int maxPriceLength = getMaxLen(name, length);
		int maxCountLength = getMaxLen(name, length);
		int maxSumLength = getMaxLen(name, length);
		int totalPoints = 0;
		
		// The consume path reads points from each detail; the other path reads the current sale's
		// items.
		if(consume != null){
			for (ConsumeDetail cd : consume.getConsumeDetail()) {
				
				float count = cd.getServiceCount();
				int sum = 0;
				int price = cd.getPoints();
				// A half portion shows its full points as the unit value and a count of 1.
				if (count == 0.5) {
				sum = cd.getPoints();
				name = cd.getSname();
				name += "";
				} else {
				 // Unit points are rounded by adding 0.5 before the int cast: 25 points at count 2
				 // gives 12.5 + 0.5, cast to 13.
				 sum = (int) (price / count + 0.5);
				 name = cd.getSname();
				 name += "";
				}

				nameList.add(name);

				String pricestr = MessageFormat.format(
						"{0, number, #.#}", sum);
				priceList.add(pricestr);

				String countstr = (count == 0.5 ? MessageFormat.format(
						"{0, number, #.#}", 1) : MessageFormat.format(
								"{0, number, #.#}", count));
				countList.add(countstr);

				// The sum column always shows the detail's full points, whatever the count.
				String sumstr = MessageFormat.format("{0, number, #.#}", cd.getPoints());
				sumList.add(sumstr);

				maxNameLength = getMaxLen(name, maxNameLength);
				maxPriceLength = getMaxLen(pricestr, maxPriceLength);
				maxCountLength = getMaxLen(countstr, maxCountLength);
				maxSumLength = getMaxLen(sumstr, maxSumLength);
			}
		}else{
			// With a null item list no rows are added, so the table is skipped and only the points
			// line prints.
			if(RealPayListFragment.serviceItems != null){
				for (RealPayListFragment.ServiceItem item : RealPayListFragment.serviceItems) {
					
					// Holds the current item's points only; it is overwritten on every pass, not
					// accumulated.
					totalPoints = item.getPoint();
					float count = item.getCount();
					int sum = 0;
					int price = totalPoints;
					if (item.getService() != null) {
						name = item.getService().getName();
					} else if (item.getGood() != null) {
						name = item.getGood().getName();
					}
					if (count == 0.5) {
						// Half portions use the item's half points in both the unit and sum
						// columns.
						sum = item.getHalfPoint();
						name += "";
					} else {
						 sum = (int) (price/count + 0.5);
					}
					nameList.add(name);

					String pricestr = MessageFormat.format(
							"{0, number, #.#}", sum);
					priceList.add(pricestr);

					String countstr = (count == 0.5 ? MessageFormat.format(
							"{0, number, #.#}", 1) : MessageFormat.format(
							"{0, number, #.#}", count));
					countList.add(countstr);

					// Full portions show the item's points as the row total, and half portions
					// their half points.
					String sumstr = MessageFormat.format("{0, number, #.#}", count == 0.5 ? item.getHalfPoint() : totalPoints);
					sumList.add(sumstr);

					maxNameLength = getMaxLen(name, maxNameLength);
					maxPriceLength = getMaxLen(pricestr, maxPriceLength);
					maxCountLength = getMaxLen(countstr, maxCountLength);
					maxSumLength = getMaxLen(sumstr, maxSumLength);
				}
			}
		}
		if (maxNameLength + maxPriceLength + maxCountLength + maxSumLength > 29) {
			maxSumLength = Math.min(maxSumLength, 6);
			maxCountLength = Math.min(maxCountLength, 6);
			maxPriceLength = Math.min(maxPriceLength, 6);
			maxNameLength = 29 - (maxPriceLength + maxCountLength + maxSumLength);
		}

		// The table uses the same layout and width rules as the money receipts.
		if (nameList.size() > 1) {
			for (int i = 0; i < nameList.size(); i++) {
				String left = addConsumeDetail(nameList.get(i), maxNameLength, builder);
				builder.append(" ");
				addConsumeDetail(priceList.get(i), maxPriceLength, builder);
				builder.append(" ");
				addConsumeDetail(countList.get(i), maxCountLength, builder);
				builder.append(" ");
				addConsumeDetail(sumList.get(i), maxSumLength, builder);
				builder.append("\n");
				if (left != null) {
					builder.append(nameList.get(i).replace(left, ""));
					builder.append("\n");
				}
				if (i == 0) {
					builder.append("--------------------------------");
				}
			}
			builder.append("--------------------------------");
			builder.append("\n");
		}
		
		builder.append("");
		// The total printed is the caller's points argument, not a sum of the rows.
		builder.append(MMCUtil.getFloatToStr(points));
		builder.append(newLineCharacter);

		addCommonInf(builder);
		printBill(builder.toString(), false);
	}
	
	/**
	 * Goods-sale counterpart of printConsume(List, Consume, boolean): a member sale fetches the
	 * customer first, otherwise it prints straight away without balances.
	 */
	public void printGoodSell(final Supply mSupply,final boolean bNeedToCheckSheetPrint) {
		
		if (listActivity == null)
			return;
		// Only positive ids trigger the lookup; 0 or less is treated as no member.
		if (mSupply.getCustomerId() > 0) {
			MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(listActivity,
					null, "获取会员信息");
			dialog.setHeader("", String.valueOf(mSupply.getCustomerId()));
			dialog.request(MMCUtil.getUrl("api/customer/query.do"),
					new AsyncPostDialog.IAsyncPostTask() {

						DataResponse<Customer> response = null;

						@Override
						public boolean onSuccess() {
							Customer customer = response.getObject();
							// The fetched customer only controls whether balance lines appear;
							// amounts come from the supply.
							printGoodSell(customer, mSupply, bNeedToCheckSheetPrint);

							return true;
						}

						@Override
						public boolean onFail() {
							if (MMCUtil.isListEmptyCode(response)) {
								return true;
							}

							try {
								if (response != null
										&& response.getResult() != null) {
									MMCUtil.syncForcePrompt(response
											.getResult());

									return true;
								}
							} finally {
								listActivity.back();
							}
							return false;
						}

						@Override
						public int handleResponse(String response) {

							try {
								Log.d("----------getCustomerInfoById response:"
										+ response);
								this.response = JSON
										.parseObject(
												response,
												new TypeReference<DataResponse<Customer>>() {
												});
								if (this.response != null)
									return this.response.getCode();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return 1000;
						}
					});
		} else {
			// The sheet flag is passed on unchanged, and printGoodSell inverts it for printBill.
			printGoodSell(null, mSupply, bNeedToCheckSheetPrint);
		}
	}
		
		/**
		 * Derives the balances and paid amount from a saved supply and delegates to the detailed
		 * printGoodSell.
		 */
		public void printGoodSell(Customer customer, Supply supply,boolean bNeedToCheckSheetPrint) {
			// Balance before is after + major payment - debt, for example 80 + 30 - 10 = 100;
			// unlike printConsume it is not floored at 0.
			float moneyBeforeConsume = supply.getMoneyAfterConsume() + supply.getMajorPaymentValue()- supply.getDebt();
			// Real pay adds both payment parts, for example 30 + 5 = 35; the receipt later prints
			// it less debt.
			float realPay = supply.getMajorPaymentValue()+supply.getSecondaryPaymentValue();
			printGoodSell(customer, moneyBeforeConsume, supply.getMoneyAfterConsume(),
					supply.getShouldPay(), realPay, supply.getDebt(),supply.getSecondaryPaymentValue(),supply.getCdate(), bNeedToCheckSheetPrint, supply.getSupplyExpenses());
	}
	
	/**
	 * Builds the goods-sale money receipt from expense rows, then totals, and balances when a
	 * customer is given.
	 */
	public void printGoodSell(Customer customer, float moneyBeforeConsume,
			float moneyAfterConsume, float shouldPay, float realPay,
			float debt,float sencondPay, Date cdate, boolean bNeedToCheckSheetPrint,List<SupplyExpense> supplyExpenses) {
		StringBuilder builder = new StringBuilder();
		
		// Goods receipts carry no employee line, since null is passed for employees.
		addCustomerInfo(null, customer, builder, cdate);
		int length = 0;
		List<String> nameList = new ArrayList<String>();
		String name = "";
		nameList.add(name);

		List<String> priceList = new ArrayList<String>();
		priceList.add(name);

		List<String> countList = new ArrayList<String>();
		countList.add(name);

		List<String> sumList = new ArrayList<String>();
		sumList.add(name);

		int maxNameLength = getMaxLen(name, length);
		int maxPriceLength = getMaxLen(name, length);
		int maxCountLength = getMaxLen(name, length);
		int maxSumLength = getMaxLen(name, length);
		
		for (SupplyExpense expense : supplyExpenses) {
			// getPrice() is used as the line total: it is divided by the count for the unit column
			// and printed as-is in the sum column, so 45 over 3 gives a unit of 15.
			float price =  expense.getPrice()/expense.getGoodCount();
			name = expense.getGname();

			nameList.add(name);

			String pricestr = MessageFormat.format(
					"{0, number, #.#}", price);
			priceList.add(pricestr);

			String countstr = MessageFormat.format(
							"{0, number, #.#}", expense.getGoodCount());
			countList.add(countstr);

			String sumstr = MessageFormat.format("{0, number, #.#}", expense.getPrice());
			sumList.add(sumstr);

			maxNameLength = getMaxLen(name, maxNameLength);
			maxPriceLength = getMaxLen(pricestr, maxPriceLength);
			maxCountLength = getMaxLen(countstr, maxCountLength);
			maxSumLength = getMaxLen(sumstr, maxSumLength);
		}
		// Same 29-column budget as the other tables: price, count and sum are capped at 6 and the
		// name takes the rest.
		if (maxNameLength + maxPriceLength + maxCountLength + maxSumLength > 29) {
			maxSumLength = Math.min(maxSumLength, 6);
			maxCountLength = Math.min(maxCountLength, 6);
			maxPriceLength = Math.min(maxPriceLength, 6);
			maxNameLength = 29 - (maxPriceLength + maxCountLength + maxSumLength);
		}

		if (nameList.size() > 1) {
			for (int i = 0; i < nameList.size(); i++) {
				String left = addConsumeDetail(nameList.get(i), maxNameLength, builder);
				builder.append(" ");
				addConsumeDetail(priceList.get(i), maxPriceLength, builder);
				builder.append(" ");
				addConsumeDetail(countList.get(i), maxCountLength, builder);
				builder.append(" ");
				addConsumeDetail(sumList.get(i), maxSumLength, builder);
				builder.append("\n");
				if (left != null) {
					builder.append(nameList.get(i).replace(left, ""));
					builder.append("\n");
				}
				if (i == 0) {
					builder.append("--------------------------------");
				}
			}
			builder.append("--------------------------------");
			builder.append("\n");
		}
		
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(shouldPay));
		builder.append(newLineCharacter);
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(realPay - debt));
		builder.append(newLineCharacter);
		if(sencondPay > 0){
			builder.append("");
			builder.append(MMCUtil.getFloatToStr(sencondPay));
			builder.append(newLineCharacter);
		}
		if (debt > 0) {
			builder.append("");
			builder.append(MMCUtil.getFloatToStr(debt));
			builder.append(newLineCharacter);
		}
		if(customer != null) {
		builder.append("消费前余额：");
		builder.append(MMCUtil.getFloatToStr(moneyBeforeConsume));
		builder.append(newLineCharacter);
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(moneyAfterConsume));
		builder.append(newLineCharacter);
		}
		
		addCommonInf(builder);
		// Inverted as in printConsume, so true from the caller becomes false for printBill.
		printBill(builder.toString(), !bNeedToCheckSheetPrint);
	}

	/**
	 * Goods-sale points receipt: each row shows rounded unit points, count and total points, and
	 * the bottom line prints the points argument.
	 */
	public void printGoodPointSell(Customer customer, Date cdate, boolean bNeedToCheckSheetPrint,
			List<SupplyExpense> goodSales, int points) {
		StringBuilder builder = new StringBuilder();
		
		addCustomerInfo(null, customer, builder, cdate);
		int length = 0;
		List<String> nameList = new ArrayList<String>();
		String name = "";
		nameList.add(name);

		List<String> priceList = new ArrayList<String>();
		priceList.add(name);

		List<String> countList = new ArrayList<String>();
		countList.add(name);

		List<String> sumList = new ArrayList<String>();
		sumList.add(name);

		int maxNameLength = getMaxLen(name, length);
		int maxPriceLength = getMaxLen(name, length);
		int maxCountLength = getMaxLen(name, length);
		int maxSumLength = getMaxLen(name, length);
		
		for (SupplyExpense expense : goodSales) {
			// Unit points are rounded by adding 0.5 before the int cast; for example 30 points
			// over 3 goods gives 10.
			int price =  (int) (expense.getPoint()/expense.getGoodCount() + 0.5);
			float sum = expense.getPoint();

			name = expense.getGname();

			nameList.add(name);

			String pricestr = MessageFormat.format(
					"{0, number, #.#}", price);
			priceList.add(pricestr);

			String countstr = MessageFormat.format(
							"{0, number, #.#}", expense.getGoodCount());
			countList.add(countstr);

			// The sum column shows the expense's full points as stored.
			String sumstr = MessageFormat.format("{0, number, #.#}", sum);
			sumList.add(sumstr);

			maxNameLength = getMaxLen(name, maxNameLength);
			maxPriceLength = getMaxLen(pricestr, maxPriceLength);
			maxCountLength = getMaxLen(countstr, maxCountLength);
			maxSumLength = getMaxLen(sumstr, maxSumLength);
		}
		if (maxNameLength + maxPriceLength + maxCountLength + maxSumLength > 29) {
			maxSumLength = Math.min(maxSumLength, 6);
			maxCountLength = Math.min(maxCountLength, 6);
			maxPriceLength = Math.min(maxPriceLength, 6);
			maxNameLength = 29 - (maxPriceLength + maxCountLength + maxSumLength);
		}

		if (nameList.size() > 1) {
			for (int i = 0; i < nameList.size(); i++) {
				String left = addConsumeDetail(nameList.get(i), maxNameLength, builder);
				builder.append(" ");
				addConsumeDetail(priceList.get(i), maxPriceLength, builder);
				builder.append(" ");
				addConsumeDetail(countList.get(i), maxCountLength, builder);
				builder.append(" ");
				addConsumeDetail(sumList.get(i), maxSumLength, builder);
				builder.append("\n");
				if (left != null) {
					builder.append(nameList.get(i).replace(left, ""));
					builder.append("\n");
				}
				if (i == 0) {
					builder.append("--------------------------------");
				}
			}
			builder.append("--------------------------------");
			builder.append("\n");
		}
		
		builder.append("");
		// As with printPointsConsume, the printed total is the argument, not a sum of the rows.
		builder.append(MMCUtil.getFloatToStr(points));
		builder.append(newLineCharacter);
		
		addCommonInf(builder);
		// Both doPrintGoodSell paths pass true, so printBill receives false.
		printBill(builder.toString(), !bNeedToCheckSheetPrint);
	
	}
	

	/**
	 * Returns the larger of oldMax and the string's byte length in the named encoding; called with
	 * 0 it gives a string's own width, and an encoding failure leaves oldMax unchanged.
	 */
	private int getMaxLen(String str, int oldMax) {
		try {
			int length = str.getBytes("").length;
			if (length > oldMax) {
				return length;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached both when the string is not wider and when encoding failed.
		return oldMax;
		
	}
	
	// Writes name padded to the column width; if it is too wide, writes the part that fits and returns it.
	private String addConsumeDetail(String name, int length, StringBuilder builder) {
		try {
			// Width is measured in bytes, so a character encoding to 2 bytes counts as two printed
			// columns.
			int tempLen = getMaxLen(name, 0);
			// Only names wider than the column are cut; narrower ones take the padding branch.
			if (length < tempLen) {
				StringBuilder temp = new StringBuilder();
				int left = 0;
				// left counts columns used; the loop stops once the column is full, and since the
				// name is wider than the column, characters remain while it runs.
				for (int i = 0; left < length; i++) {
					String str = String.valueOf(name.charAt(i));
					// A two-byte character first reserves its extra column, so it is kept only if
					// both its columns fit.
					if (getMaxLen(str, 0) == 2) {
						left += 1;
					}
					
					if (left < length) {
						temp.append(str);
					}
					
					// Takes the column for the character itself, so a wide character that would
					// straddle the edge leaves left one past length.
					left += 1;
				}
				
				String result = temp.toString();
				builder.append(result);
				// For example length 5 with "AB" and two wide characters: A, B and the first wide
				// character use 4 columns, the second would end at 6, so it is dropped and one
				// space fills column 5.
				if (left > length) {
					builder.append(" ");
				}
				// The returned prefix lets the caller print the remainder of the name on the next
				// line.
				return result;
			} else {
				builder.append(name);
				// Pads with spaces up to the column width so the next column starts in line; a
				// null return tells the caller nothing was cut.
				for (int i = 0; i < length - getMaxLen(name, 0); i++) {
					builder.append(" ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also returned when an exception is caught, in which case the builder may hold a partial
		// cell.
		return null;
	}
	
	
	/**
	 * Recharge entry point: reads the recharge option, asks for 1 and prints directly for 0; it
	 * checks local printing but not printer pairing.
	 */
	public void doPrintRecharge(final Customer customer,final float money,final float bonus,final float arrears,final float moneyAfterReCharge,final Date cdate,final CommonListFragment.RefreshRequestHandler handler){
		// Without a host activity the handler is not called.
		if(listActivity == null)return;
		if(!PreferenceCache.isLocalPrintEnabled(context))
		{
			handler.onRefreshRequest(null);
			return;
		}

		// Only 1 and 0 reach a branch, so for any other option value neither printing nor
		// handler.onRefreshRequest happens.
		int print = getRechargePrintOption();
        if(print == 1){
        	ConfirmDialog.open(listActivity, "需要打印此次充值小票吗？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean success) {
	             	if(success){
	             		printRecharge(customer, money, bonus, arrears, moneyAfterReCharge, cdate,true);
	             	}
					handler.onRefreshRequest(null); 
				}
			});
        }else if(print == 0){
			// Printing starts on its own thread, so the refresh runs without waiting for the
			// printer.
			printRecharge(customer, money, bonus, arrears, moneyAfterReCharge, cdate, true);
			handler.onRefreshRequest(null);
		}
	}
	


	/**
	 * Reprints a recharge fetched from the server by id, building the receipt inside the success
	 * callback instead of calling printRecharge.
	 */
	public void printRechargeById(int recharge_id){
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(listActivity,
				null, "");
		dialog.setHeader("", String.valueOf(recharge_id));
		dialog.request(MMCUtil.getUrl("api/cashier/query.do"),
				new AsyncPostDialog.IAsyncPostTask() {

					DataResponse<SecureLog> response = null;

					@Override
					public boolean onSuccess() {
						// The fetched log supplies the customer, date and fee fields printed
						// below.
						SecureLog secureLog = response.getObject();
						
						StringBuilder builder = new StringBuilder();
						
						// The log's own date is used, so a reprint shows the original time.
						addCustomerInfo(null, secureLog.getCustomer(), builder, secureLog.getCdate());
						builder.append("--------------------------------");
						builder.append(newLineCharacter);
						// fee1 is always printed; fee4 and fee5 only when positive; fee3 is always
						// printed after them.
						float money = secureLog.getFee1();
						builder.append("");
						builder.append(MMCUtil.getFloatToStr(money));
						builder.append(newLineCharacter);
						
						// Zero or negative values on this line are left off the receipt.
						float bonus = secureLog.getFee4();
						if (bonus > 0 ) {
							builder.append("");
							builder.append(MMCUtil.getFloatToStr(bonus));
							builder.append(newLineCharacter);
						}
						
						float sendBonus = secureLog.getFee5();
						if (sendBonus > 0) {
							builder.append("");
							builder.append(MMCUtil.getFloatToStr(sendBonus));
							builder.append(newLineCharacter);
						}
						
						// Printed between dashed rules, the same layout printRecharge uses.
						float moneyAfterReCharge = secureLog.getFee3();
						builder.append("");
						builder.append(MMCUtil.getFloatToStr(moneyAfterReCharge));
						builder.append(newLineCharacter);
						
						builder.append("--------------------------------");
						builder.append(newLineCharacter);
						
						addCommonInf(builder);
						printBill(builder.toString(), false);
						
						return true;
					}

					// Unlike the customer lookups, a failure here shows the server message but
					// stays on the screen.
					@Override
					public boolean onFail() {
						if (response != null
								&& response.getResult() != null) {
							MMCUtil.syncForcePrompt(response
									.getResult());
							return true;
						}
						return false;
					}

					// Returns 1000 when the body cannot be parsed or parses to null, as the other
					// lookups do.
					@Override
					public int handleResponse(String response) {

						try {
							this.response = JSON
									.parseObject(
											response,
											new TypeReference<DataResponse<SecureLog>>() {
											});
							if (this.response != null)
								return this.response.getCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return 1000;
					}
				});
	
	}
	
	/**
	 * Builds a recharge receipt from the given amounts: money always, bonus and arrears only when
	 * positive, then the balance after recharge.
	 */
	public void printRecharge(Customer customer,float money,float bonus,float arrears,float moneyAfterReCharge,Date cdate,boolean bNeedToCheckSheetPrint) {
		StringBuilder builder = new StringBuilder();
		
		addCustomerInfo(null, customer, builder, cdate);
		builder.append("--------------------------------");
		builder.append(newLineCharacter);
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(money));
		builder.append(newLineCharacter);
		
		if(bonus > 0 ) {
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(bonus));
		builder.append(newLineCharacter);
		}
		// Arrears appear only when greater than zero.
		if(arrears > 0){
			builder.append("");
			builder.append(MMCUtil.getFloatToStr(arrears));
			builder.append(newLineCharacter);
		}
		builder.append("");
		builder.append(MMCUtil.getFloatToStr(moneyAfterReCharge));
		builder.append(newLineCharacter);
		
		builder.append("--------------------------------");
		builder.append(newLineCharacter);
		
		addCommonInf(builder);
		// Called from doPrintRecharge with true, so printBill receives false.
		printBill(builder.toString(), !bNeedToCheckSheetPrint);
	}
	
	
	/**
	 * Sends the receipt on a new thread so the socket connect and write never block the calling
	 * thread; printerDevice is read when the thread runs, not when it is started.
	 */
	private void printBill(final String content, final boolean bSheetHasBeenPrinted) {
		new Thread() {
			@Override
			public void run() {
				// With no resolved printer the thread ends without printing or reporting anything.
				if (printerDevice != null) {	
					int retry_times = 3;
					// Makes at most three attempts; each opens a fresh socket, and the loop exits
					// on the first attempt that writes without an IOException.
					for (int i = retry_times; i > 0; i--) {
						BluetoothSocket socket;
						try {
							// An RFCOMM socket to the service record identified by SPP_UUID;
							// connect() blocks, which is why this runs off the caller's thread.
							socket = printerDevice
									.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
							socket.connect();
							OutputStream os = socket.getOutputStream();
							os.write(new byte[]{});
							os.write(new byte[]{});
							// The store name is written before the receipt body, so every receipt
							// carries it without the builders adding it.
							os.write(PreferenceCache.getCurrentStoreName(context).getBytes(""));
							os.write(new byte[]{});
							os.write(content.getBytes(""));
							os.write(new byte[]{});
							os.flush();
							try {
								// Waits 500 ms after flushing before the stream is closed.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							os.close();
							// Success ends the retries, so the receipt prints once.
							break;
						} catch (IOException e) {
							// Only IOException is caught for a retry; another exception ends the
							// thread with no further attempts.
							e.printStackTrace();
						}
					}
					
				}
			}
		}.start();
	}

}
