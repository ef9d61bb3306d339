/*
 * Callbacks for a BLE scan: each device found, the full list at the end, or a failure message.
 */
package com.ellato.sdkShanghaiCA;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BleScanCallback {
	void onScannedWithDevice(BluetoothDevice device);

	/**
	 * 扫描结束返回所有检索到的设备
	 */
	void onScannedFinish(List<BluetoothDevice> list);

	void onScannedFailed(String message);
}
