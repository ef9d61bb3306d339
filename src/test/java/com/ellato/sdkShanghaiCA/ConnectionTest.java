package com.ellato.sdkShanghaiCA;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.nationz.sim.sdk.NationzSim;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends SdkTestBase {
	private final List<String> scan = new ArrayList<String>();
	private final BleScanCallback scanCallback = new BleScanCallback() {
		public void onScannedWithDevice(BluetoothDevice device) {
			scan.add("device:" + device.getName());
		}

		public void onScannedFinish(List<BluetoothDevice> list) {
			scan.add("finish:" + list.size());
		}

		public void onScannedFailed(String message) {
			scan.add("failed:" + message);
		}
	};

	@Test
	public void scanReportsEachDeviceOnceAndFinishesAtTheTimeout() {
		SHCAProvider provider = SHCAProvider.getInstance(app);
		provider.scanDevice(2000, scanCallback);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(NAME);
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getLeScanCallbacks().iterator().next();
		callback.onLeScan(device, -40, new byte[0]);
		callback.onLeScan(device, -42, new byte[0]);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertEquals(asList("device:" + NAME), scan);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(asList("device:" + NAME, "finish:1"), scan);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		provider.scanDevice(2000, scanCallback);
		provider.stopLeScan();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(2, scan.size());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void scanFailsWhenNothingIsFoundOrBleIsOffOrMissing() throws Exception {
		SHCAProvider provider = SHCAProvider.getInstance(app);
		provider.scanDevice(1000, scanCallback);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		shadowOf(adapter).setEnabled(false);
		provider.scanDevice(1000, scanCallback);
		clear(SHCAProvider.class, "bleProvider");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		SHCAProvider.getInstance(app).scanDevice(1000, scanCallback);
		assertEquals(asList("failed:未收到附近蓝雅4.0设备！", "failed:请先开启蓝牙！", "failed:手机不支持蓝牙4.0！"), scan);
	}

	@Test
	public void connectWithPinFollowsTheLinkUntilItIsClosed() {
		SHCAProvider provider = SHCAProvider.getInstance(app);
		assertFalse(provider.isConnected());
		provider.connectDevice(NAME, PIN, 30, listener);
		assertTrue(provider.isConnected());
		final List<String> moved = new ArrayList<String>();
		provider.setListener(new BleStateListener() {
			public void onConnectSuccess() {
			}

			public void onConnectFailed(String reason) {
			}

			public void onConnectingLost() {
				moved.add("lost");
			}
		});
		provider.disconnect();
		assertFalse(provider.isConnected());
		assertEquals(asList("lost"), moved);

		provider.connectDevice(NAME, PIN, 30, listener);
		provider.closeBle();
		assertFalse(provider.isConnected());
		assertEquals(asList("success", "success", "lost"), events);
	}

	@Test
	public void connectWithoutPinUsesThePinWorkedOutFromTheName() {
		SHCAProvider provider = SHCAProvider.getInstance(app);
		provider.connectDevice(NAME, 30, listener);
		assertTrue(provider.isConnected());
		// MD5(000035) gives 7366, four digits: the PIN is padded to 007366.
		NationzSim.setDevice("BLESIM000035", "007366", card);
		provider.connectDevice("BLESIM000035", 30, listener);
		assertEquals(asList("success", "lost", "success"), events);
		assertTrue(provider.isConnected());
	}

	@Test
	public void connectFailuresAndADroppedLink() throws Exception {
		SHCAProvider provider = SHCAProvider.getInstance(app);
		provider.connectDevice(NAME, "000000", 30, listener);
		provider.connectDevice("BLESIM000000", PIN, 30, listener);
		provider.connectDevice("Headset", PIN, 30, listener);
		assertEquals(asList("failed:认证失败！", "failed:连接失败！", "failed:Not a BleSimCard！"), events);
		assertFalse(provider.isConnected());

		events.clear();
		provider.connectDevice(NAME, PIN, 30, listener);
		NationzSim.setDevice(null, null, null);
		assertEquals(asList("success", "lost"), events);
		assertFalse(provider.isConnected());
		try {
			provider.transmitAPDU(new byte[] { 0, (byte) 0x84, 0, 0, 8 });
			fail("an APDU went through a dropped link");
		} catch (Exception expected) {
		}

		events.clear();
		NationzSim.setDevice(NAME, PIN, card);
		shadowOf(adapter).setEnabled(false);
		provider.connectDevice(NAME, PIN, 30, listener);
		assertFalse(provider.isConnected());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		provider.connectDevice(NAME, PIN, 30, listener);
		assertFalse(provider.isConnected());
		assertEquals(asList("failed:手机蓝牙未打开！", "failed:手机不支持 BLE！"), events);
	}
}
