/*
 * Connection outcomes reported by NzBleUtil: success, failure with a reason, or loss after
 * success.
 */
package com.ellato.sdkShanghaiCA;

public interface BleStateListener {
	void onConnectSuccess();

	void onConnectFailed(String reason);

	/**
	 * 连接丢失
	 */
	void onConnectingLost();
}
