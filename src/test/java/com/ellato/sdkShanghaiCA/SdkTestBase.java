/*
 * Hosts each SDK test under Robolectric. Before every test it nulls the SDK's static singletons by
 * reflection. It marks the phone as having BLE with Bluetooth on, and plugs a fresh ScriptCard
 * into the NationzSim stub under NAME and PIN. connected() then takes the SDK through connect and
 * CA service selection. listener turns each connection callback into a string in events for
 * assertions.
 */
package com.ellato.sdkShanghaiCA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.nationz.sim.sdk.NationzSim;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The host's part for each test: a phone with BLE on, a fresh SDK, and the test's card plugged in. */
abstract class SdkTestBase {
	static final String NAME = "BLESIM1A2B3C";
	static final String PIN = "177690"; // MD5(1A2B3C), first 3 bytes, mod 1000000: worked out outside the code
	/**
	 * The 8 bytes the card returns to every 0084000008 APDU (ISO 7816 GET CHALLENGE for 8 bytes),
	 * followed by status 9000.
	 */
	static final String RANDOM = "1122334455667788";

	Application app;
	BluetoothAdapter adapter;
	ScriptCard card;
	/**
	 * Holds "success", "failed:<reason>" or "lost", in the order the callbacks arrive.
	 */
	final List<String> events = new ArrayList<String>();
	final BleStateListener listener = new BleStateListener() {
		public void onConnectSuccess() {
			events.add("success");
		}

		public void onConnectFailed(String reason) {
			events.add("failed:" + reason);
		}

		public void onConnectingLost() {
			events.add("lost");
		}
	};

	@Before
	public void setUpHost() throws Exception {
		// The SDK's singletons outlive a test: start each one from scratch.
		clear(SHCAProvider.class, "bleProvider");
		clear(NzBleUtil.class, "mNzBleUtil");
		app = RuntimeEnvironment.getApplication();
		// Without both flags the stub's connect reports state 21 (no BLE) or 22 (Bluetooth off)
		// instead of connecting.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// A new card for every test, so neither its script nor its traffic carries over.
		card = new ScriptCard().answer("0084000008", RANDOM + "9000");
		// The stub keeps the device in static fields, so this replaces the previous test's card.
		NationzSim.setDevice(NAME, PIN, card);
	}

	/**
	 * Passing null as the target works only for static fields. If a named field is renamed,
	 * getDeclaredField throws NoSuchFieldException and every test fails in setup.
	 */
	static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The SDK connected to the card, the CA application selected (session random = RANDOM). */
	SHCAProvider connected() {
		SHCAProvider provider = SHCAProvider.getInstance(app);
		provider.connectDevice(NAME, PIN, 30, listener);
		provider.getCAService();
		// Drops the APDUs sent while connecting and selecting, so tests see only the traffic of
		// the step under test; scripted answers stay in place.
		card.sent.clear();
		return provider;
	}
}
