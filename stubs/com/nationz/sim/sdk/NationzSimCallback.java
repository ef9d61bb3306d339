/*
 * Stand-in for the vendor's Bluetooth LE SIM link SDK, which no registry serves:
 * the callbacks that the link reports through.
 */
package com.nationz.sim.sdk;

public interface NationzSimCallback {

	void onConnectionStateChange(int state);

	void onMsgWrite(int state);

	void onMsgBack(byte[] bytes);

	void onMsgBack(String pacName, String appName);
}
