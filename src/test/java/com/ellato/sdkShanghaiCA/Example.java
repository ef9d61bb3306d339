package com.ellato.sdkShanghaiCA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ellato.util.StringUtil;
import com.nationz.sim.sdk.NationzSim;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app writes: scan, connect with the PIN, then a few card calls. Robolectric plays the phone,
 * and a small card is plugged into the stand-in link. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** A small card: it keeps the containers it creates and answers the APDUs used below. */
	static class SmallCard implements NationzSim.Card {
		private final List<String> containers = new ArrayList<String>();
		private final SecureRandom rnd = new SecureRandom();

		@Override
		public byte[] transmit(byte[] apdu) {
			String hex = StringUtil.byteArrayToHexString(apdu);
			if (hex.equals("00A4040006112233445566")) {
				return StringUtil.hexStringToByteArray("A1B2C39000");
			} else if (hex.startsWith("00840000")) {
				byte[] res = new byte[(apdu[4] & 0xFF) + 2];
				rnd.nextBytes(res);
				res[res.length - 2] = (byte) 0x90;
				res[res.length - 1] = 0x00;
				return res;
			} else if (hex.startsWith("00E00000")) {
				containers.add(new String(apdu, 7, apdu[6]));
				return StringUtil.hexStringToByteArray("9000");
			} else if (hex.startsWith("00A40400") && apdu[5] == 0x01) {
				return StringUtil.hexStringToByteArray(
						containers.contains(new String(apdu, 7, apdu[6])) ? "9000" : "6A82");
			} else if (hex.startsWith("00200000")) {
				return StringUtil.hexStringToByteArray("9000");
			} else if (hex.startsWith("80CB0000")) {
				StringBuilder sb = new StringBuilder();
				for (String name : containers) {
					sb.append("01").append(StringUtil.byteArrayToHexString(new byte[] { (byte) name.length() }))
							.append(StringUtil.byteArrayToHexString(name.getBytes()));
				}
				return StringUtil.hexStringToByteArray(sb + "9000");
			}
			return StringUtil.hexStringToByteArray("6D00");
		}
	}

	@Test
	public void run() {
		// The host's part: a phone with BLE turned on, and a BLE SIM key nearby.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		final String name = "BLESIM1A2B3C";
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		NationzSim.setDevice(name, "123456", new SmallCard());

		// The app's part.
		final SHCAProvider provider = SHCAProvider.getInstance(app);
		provider.scanDevice(3000, new BleScanCallback() {
			public void onScannedWithDevice(BluetoothDevice d) {
				System.out.println("scanned: " + d.getName());
			}

			public void onScannedFinish(List<BluetoothDevice> list) {
				System.out.println("scan finished: " + list.size() + " device(s)");
			}

			public void onScannedFailed(String message) {
				System.out.println("scan failed: " + message);
			}
		});
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -50, new byte[0]);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

		provider.connectDevice(name, "123456", 30, new BleStateListener() {
			public void onConnectSuccess() {
				System.out.println("connected: " + provider.isConnected());
			}

			public void onConnectFailed(String reason) {
				System.out.println("connect failed: " + reason);
			}

			public void onConnectingLost() {
				System.out.println("link lost");
			}
		});
		System.out.println("getCAService: " + provider.getCAService());
		System.out.println("createContainer: " + provider.createContainer("demo", "1234"));
		System.out.println("verifyPin: " + provider.verifyPin("demo", "1234"));
		System.out.println("getContainerList: " + provider.getContainerList());
	}
}
