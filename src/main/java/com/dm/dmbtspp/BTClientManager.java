package com.dm.dmbtspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.elvator.support.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth SPP client for the card reader. One device at a time: setCurrentBondedBTDeviceInfo
 * connects to it over an RFCOMM socket, and a reader thread hands what the device sends to the
 * listeners registered under its address, on the main thread. A message ends with '\r' or '\b',
 * or where the device pauses.
 */
public class BTClientManager {

	public interface BTMsgListener {
		void onConnectingSuccess();

		void onConnectingFail();

		void onConnectionLost();

		void onMsgArrived(String msg);
	}

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, List<BTMsgListener>> listeners = new HashMap<>();

	private String currentAddress;
	private BluetoothSocket socket;

	public BTClientManager(DmBTSPPApplication application) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isBTSupport() {
		return adapter != null;
	}

	public boolean isBTEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Connects to the device at address unless it is already connected or connecting to it; any other
	 * connection is closed first.
	 */
	public synchronized void setCurrentBondedBTDeviceInfo(String address) {
		if (address.equals(currentAddress)) {
			return;
		}
		close();
		currentAddress = address;
		new ConnectThread(address).start();
	}

	public synchronized void addMsgListener(String address, BTMsgListener listener) {
		List<BTMsgListener> list = listeners.get(address);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(address, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized boolean removeMsgListener(String address, BTMsgListener listener) {
		List<BTMsgListener> list = listeners.get(address);
		return list != null && list.remove(listener);
	}

	private synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	private interface Notifier {
		void notify(BTMsgListener listener);
	}

	private void notifyListeners(final String address, final Notifier notifier) {
		mainHandler.post(() -> {
			List<BTMsgListener> list;
			synchronized (BTClientManager.this) {
				list = listeners.get(address) == null ? new ArrayList<>() : new ArrayList<>(listeners.get(address));
			}
			for (BTMsgListener listener : list) {
				notifier.notify(listener);
			}
		});
	}

	private class ConnectThread extends Thread {
		private final String address;

		ConnectThread(String address) {
			this.address = address;
		}

		@Override
		public void run() {
			BluetoothSocket btSocket = null;
			try {
				BluetoothDevice device = adapter.getRemoteDevice(address);
				btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				adapter.cancelDiscovery();
				btSocket.connect();
			} catch (Exception e) {
				Log.e("[BTClientManager] connect failed: " + e);
				if (btSocket != null) {
					try {
						btSocket.close();
					} catch (IOException ce) {
						ce.printStackTrace();
					}
				}
				synchronized (BTClientManager.this) {
					if (address.equals(currentAddress)) {
						currentAddress = null;
					}
				}
				notifyListeners(address, BTMsgListener::onConnectingFail);
				return;
			}
			synchronized (BTClientManager.this) {
				if (!address.equals(currentAddress)) {
					try {
						btSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
				socket = btSocket;
			}
			notifyListeners(address, BTMsgListener::onConnectingSuccess);
			read(btSocket);
		}

		private void read(BluetoothSocket btSocket) {
			StringBuilder message = new StringBuilder();
			try {
				InputStream in = btSocket.getInputStream();
				int b;
				while ((b = in.read()) != -1) {
					message.append((char) b);
					if (b == '\r' || b == '\b' || in.available() == 0) {
						final String msg = message.toString();
						message.setLength(0);
						notifyListeners(address, listener -> listener.onMsgArrived(msg));
					}
				}
			} catch (IOException e) {
				Log.e("[BTClientManager] connection lost: " + e);
			}
			synchronized (BTClientManager.this) {
				if (socket != btSocket) {
					return;
				}
				close();
				currentAddress = null;
			}
			notifyListeners(address, BTMsgListener::onConnectionLost);
		}
	}
}
