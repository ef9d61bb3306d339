/*
 * Stand-in for the vendor's Bluetooth LE SIM link SDK, which no registry serves.
 * It links to the one device that the caller plugs in with setDevice; the SIM card
 * itself is a device and is played by whoever plugs it in (the example, a test).
 * States reported: 16 connected, 17 no such device, 20 PIN refused, 24 link dropped.
 */
package com.nationz.sim.sdk;

import android.app.Application;

public class NationzSim {

	/** The SIM card behind the link. */
	public interface Card {
		byte[] transmit(byte[] apdu);
	}

	private static final int STATE_CONNECTED = 16;
	private static final int STATE_NO_DEVICE = 17;
	private static final int STATE_PIN_REFUSED = 20;
	private static final int STATE_DISCONNECTED = 24;

	private static NationzSim instance;
	private static String deviceName;
	private static String devicePin;
	private static Card deviceCard;
	private static boolean sdkFirstParam;
	private static boolean sdkSecondParam;
	private static int sdkValueParam;
	private static int connectTimeout;

	private final NationzSimCallback callback;
	private int state;

	private NationzSim(NationzSimCallback callback) {
		this.callback = callback;
	}

	public static NationzSim initialize(Application app, NationzSimCallback callback) {
		instance = new NationzSim(callback);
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
		if (deviceCard == null || !name.equals(deviceName)) {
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
