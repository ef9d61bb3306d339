/*
 * Stand-in for the vendor's Bluetooth LE SIM link SDK, which no registry serves.
 * It links to the one device that the caller plugs in with setDevice; the SIM card
 * itself is a device and is played by whoever plugs it in (the example, a test).
 * States reported: 16 connected, 17 no such device, 20 PIN refused, 21 no BLE on the phone,
 * 22 Bluetooth off, 24 link dropped.
 */
package com.nationz.sim.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

public class NationzSim {

	/** The SIM card behind the link. */
	public interface Card {
		byte[] transmit(byte[] apdu);
	}

	private static final int STATE_CONNECTED = 16;
	private static final int STATE_NO_DEVICE = 17;
	private static final int STATE_PIN_REFUSED = 20;
	private static final int STATE_NO_BLE = 21;
	private static final int STATE_BLUETOOTH_OFF = 22;
	private static final int STATE_DISCONNECTED = 24;

	private static NationzSim instance;
	private static String deviceName;
	private static String devicePin;
	private static Card deviceCard;
	private static boolean sdkFirstParam;
	private static boolean sdkSecondParam;
	private static int sdkValueParam;
	private static int connectTimeout;

	private final Application app;
	private final NationzSimCallback callback;
	private int state;

	private NationzSim(Application app, NationzSimCallback callback) {
		this.app = app;
		this.callback = callback;
	}

	public static NationzSim initialize(Application app, NationzSimCallback callback) {
		instance = new NationzSim(app, callback);
		return instance;
	}

	public static void setSdkParams(boolean first, boolean second, int value) {
		sdkFirstParam = first;
		sdkSecondParam = second;
		sdkValueParam = value;
	}

	public static void setConnectTimeout(int seconds) {
		connectTimeout = seconds;
	}

	public static int getConnectionState() {
		return instance == null ? 0 : instance.state;
	}

	/** Plugs in the device that the link reaches; a linked device that is replaced drops its link. */
	public static void setDevice(String name, String pin, Card card) {
		if (instance != null && instance.state == STATE_CONNECTED) {
			instance.report(STATE_DISCONNECTED);
		}
		deviceName = name;
		devicePin = pin;
		deviceCard = card;
	}

	public void connect(String name, String pin) {
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			report(STATE_NO_BLE);
		} else if (adapter == null || !adapter.isEnabled()) {
			report(STATE_BLUETOOTH_OFF);
		} else if (deviceCard == null || !name.equals(deviceName)) {
			report(STATE_NO_DEVICE);
		} else if (!devicePin.equals(pin)) {
			report(STATE_PIN_REFUSED);
		} else {
			report(STATE_CONNECTED);
		}
	}

	public void close() {
		report(STATE_DISCONNECTED);
	}

	public void closeBle() {
		report(STATE_DISCONNECTED);
	}

	public byte[] wirteSync(byte[] apdu) throws Exception {
		if (state != STATE_CONNECTED) {
			throw new Exception("not connected");
		}
		return deviceCard.transmit(apdu);
	}

	private void report(int newState) {
		state = newState;
		callback.onConnectionStateChange(newState);
	}
}
