/*
 * Calls pairing-related methods on a BluetoothDevice by name through reflection on the supplied
 * class, so they can be used without a compile-time reference. Each helper looks the method up on
 * btClass, invokes it on the device, and unboxes the Boolean it returns.
 */
package com.dm.dmbtspp;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth pair function utils class
 *
 */
public class ClsUtils {

	/**
	 * A missing method (NoSuchMethodException) or a failed invocation is passed to the caller;
	 * removeBond, cancelPairingUserInput and cancelBondProcess behave the same way.
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	/**
	 * Unlike the other helpers, this one uses getDeclaredMethod with a byte[] parameter, so the
	 * method must be declared on btClass itself. The PIN is converted with the platform default
	 * charset.
	 */
	public static boolean setPin(Class btClass, BluetoothDevice btDevice, String pin) throws Exception {
		try {
			Method setPinMethod = btClass.getDeclaredMethod("setPin", new Class[] { byte[].class });
			Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice, new Object[] { pin.getBytes() });
			return returnValue.booleanValue();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, including a null pin, is only printed and turned into false, so callers
		// cannot tell a failed lookup from a false result.
		return false;
	}

	public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
		Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
		return returnValue.booleanValue();
	}

	public static boolean cancelBondProcess(Class btClass, BluetoothDevice device) throws Exception {
		Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(device);
		return returnValue.booleanValue();
	}
}
