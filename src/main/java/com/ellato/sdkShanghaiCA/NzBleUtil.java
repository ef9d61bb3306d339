/*
 * Wraps the NationzSim BLE SDK as a process-wide singleton. It connects only to devices whose
 * names start with BLESIM, turns SDK connection state codes into BleStateListener calls, and sends
 * APDU commands synchronously. Callers get the instance through getInstance, call one of the
 * connect methods with a listener, wait for onConnectSuccess, then use transmitApdu; transmitApdu
 * refuses to send unless the SDK reports the connected state. Each connect call resets
 * hasConnected and hasReceiveConnectResp, which the state callback shares, so a loss, an
 * authentication failure or a timeout is reported at most once per attempt.
 */
package com.ellato.sdkShanghaiCA;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.ellato.util.Logz;
import com.ellato.util.StringUtil;
import com.nationz.sim.sdk.NationzSim;
import com.nationz.sim.sdk.NationzSimCallback;

import java.security.MessageDigest;

public class NzBleUtil implements NationzSimCallback {
	private static final String TAG = "NzBleUtil";
	private static Application mApp;
	private BleStateListener listener;
	/**
	 * Set when the connected state arrives; decides whether a later disconnect is reported as a
	 * lost connection.
	 */
	private boolean hasConnected;
	/**
	 * Set once an authentication failure or timeout has been reported, so repeats of either state
	 * within the same attempt stay silent.
	 */
	private boolean hasReceiveConnectResp;
	private byte[] SELECT_AID = {0, (byte) 0xa4, 0x04, 0x00, 0x06, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

	private static NationzSim mNationzSim;
	private static NzBleUtil mNzBleUtil;

	private NzBleUtil(Application app) {
		super();
		hasConnected = false;
		hasReceiveConnectResp = false;
		mApp = app;
		// Registers this instance as the SDK callback, so all state changes arrive at
		// onConnectionStateChange.
		mNationzSim = NationzSim.initialize(mApp, this);
		NationzSim.setSdkParams(true, true, 180);
		NationzSim.setConnectTimeout(30);// 暂定连接超时时间30秒
		// initialize may return null; every later method checks mNationzSim and does nothing in
		// that case, so the listener is never called.
		if (mNationzSim == null) {
			Toast.makeText(mApp, "您的手机不支持低功耗蓝牙功能", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public synchronized static NzBleUtil getInstance(Application app) {
		// Only the first call builds the instance; the app passed to later calls is ignored.
		if (mNzBleUtil == null) {
			mNzBleUtil = new NzBleUtil(app);
		}
		return mNzBleUtil;
	}

	// 获取当前蓝牙状态
	protected int  getNzBleState() {
		return NationzSim.getConnectionState();
	}

	protected  void setListener(BleStateListener listener) {
		this.listener = listener;
	}

	// 连接低功耗蓝牙设备，使用传入的PIN认证
	protected void connect(String macAddr, String pin, int connectTimeout, BleStateListener bluetoothListen) {
		if (mNationzSim != null) {
			hasConnected = false; // 设置连接状态为假
			hasReceiveConnectResp = false;
			setListener(bluetoothListen);
			// A null name, or one without the BLESIM prefix, is rejected through the listener
			// without touching the SDK.
			if (macAddr != null && macAddr.startsWith("BLESIM")) {
				// 设置连接超时时间,连接之前设置
				NationzSim.setConnectTimeout(connectTimeout);
				mNationzSim.connect(macAddr, pin);
			} else {
				bluetoothListen.onConnectFailed("Not a BleSimCard！");
			}
		}
	}

	/*
	 * 计算pin码
	 */
	private String calculatePinByName(String sn) {
		// The name must be exactly twelve characters, so the six after the prefix form three hex
		// bytes; any other name returns null.
		if (sn.startsWith("BLESIM") && sn.length() == 12) {

			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
				byte[] scatterBytes = StringUtil.hexStringToByteArray(sn
						.substring(6));
				byte[] buff = md5.digest(scatterBytes);
				String last3 = StringUtil.byteArrayToHexString(buff, 0, 3);
				// Three bytes give at most 0xFFFFFF = 16777215; the modulo keeps six decimal
				// digits, for example 0x0F4240 = 1000000 becomes 0.
				int intlast3 = Integer.parseInt(last3, 16);
				intlast3 = intlast3 % 1000000;
				byte[] targetBuff0 = StringUtil.int2ArrayInRadix10(intlast3);
				byte[] targetBuff = new byte[3];

				targetBuff[1] = targetBuff[0] = 0x00;

				// Right-aligns a one- or two-byte result into three bytes with leading zeros, so
				// the hex string always has six characters; longer arrays keep only their first
				// three bytes.
				if (targetBuff0.length == 1) {
					targetBuff[2] = targetBuff0[0];
				} else if (targetBuff0.length == 2) {
					targetBuff[2] = targetBuff0[1];
					targetBuff[1] = targetBuff0[0];
				} else {
					targetBuff[2] = targetBuff0[2];
					targetBuff[1] = targetBuff0[1];
					targetBuff[0] = targetBuff0[0];
				}
				return StringUtil.byteArrayToHexString(targetBuff);
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			}
		}else{
			return null;
		}
		// Reached only when hashing or hex parsing threw; the empty string is not null, so the
		// caller still connects with it.
		return "";
	}

	protected void connect(String macAddr,  int connectTimeout, BleStateListener bluetoothListen) {
		if (mNationzSim != null) {
			hasConnected = false; // 设置连接状态为假
			hasReceiveConnectResp = false;
			setListener(bluetoothListen);
			if (macAddr != null && macAddr.startsWith("BLESIM")) {
				// 设置连接超时时间,连接之前设置
				NationzSim.setConnectTimeout(connectTimeout);
				// This overload derives the PIN from the device name, so a name that passes the
				// prefix check but is not twelve characters fails here.
				String calculatedPin = calculatePinByName(macAddr);
				Log.e(macAddr, calculatedPin == null ? "no pin" : "pin calculated");
				if(calculatedPin==null){
					bluetoothListen.onConnectFailed("not a ble card");
				}else{
					// 使用根据设备名计算出的PIN连接
					mNationzSim.connect(macAddr, calculatedPin);
				}
			} else {
				bluetoothListen.onConnectFailed("Not a BleSimCard！");
			}
		}
	}

	// 断开连接
	protected void close() {
		if (mNationzSim != null)
			mNationzSim.close();
	}

	// 关闭蓝牙
	protected void closeBle() {
		if (mNationzSim != null)
			mNationzSim.closeBle();
	}

	/*
	 * 连接状态响应
	 */
	@Override
	public void onConnectionStateChange(int state) {
		Logz.e("onConnectionStateChange:", String.valueOf(state));
		// With no listener set, state changes are only logged and hasConnected is not updated.
		if (listener != null) {
			if (state == 16) {// 连接成功
				Logz.e("onConnectSuccess", "onConnectSuccess");
				hasConnected = true;
				listener.onConnectSuccess();
			} else if (state == 17) { // 连接失败
				listener.onConnectFailed("连接失败！");
			} else if (state == 24) { // 设备已经断开连接
				// A loss is reported only after a success in this attempt, so a disconnect during
				// a failed connect produces no onConnectingLost.
				if (hasConnected) {
					listener.onConnectingLost();
				}
				hasConnected = false;
			} else if (state == 20) { // 认证失败
				if (!hasReceiveConnectResp) {
					listener.onConnectFailed("认证失败！");
					hasReceiveConnectResp = true;
				}
			} else if (state == 21) {// 手机不支持ble
				listener.onConnectFailed("手机不支持 BLE！");
			} else if (state == 22) { // 手机蓝牙还没打开
				listener.onConnectFailed("手机蓝牙未打开！");
			} else if (state == 27) { // 连接设备超时，手动调用断开，返回超时
				// Closes the pending SDK connection before reporting the timeout.
				if (mNationzSim != null) {
					mNationzSim.close();
				}
				if (!hasReceiveConnectResp) {
					listener.onConnectFailed("连接超时！");
					hasReceiveConnectResp = true;
				}
			}
		}
	}

	@Deprecated
	@Override
	public void onMsgWrite(int state) {
	}

	@Deprecated
	@Override
	public void onMsgBack(byte[] bytes) {
	}

	@Override
	public void onMsgBack(String pacName, String appName) {
		Log.e(TAG, pacName + " " + appName + " 已连接");
		Toast.makeText(mApp, pacName + " " + appName + "已连接", Toast.LENGTH_SHORT).show();
	}

	/**
	 * @ApiNote 封装发送APDU
	 */
	protected byte[] transmitApdu(byte[] apdu) throws Exception {
		// 16 is the state onConnectionStateChange treats as connected; any other state throws
		// instead of sending.
		if (NationzSim.getConnectionState() == 16) {
			byte[] res;
			// 只记录指令头和状态字，不记录PIN、密钥等数据
			Log.e(TAG, "APDU req: " + StringUtil.byteArrayToHexString(apdu, 0, Math.min(apdu.length, 4)));
			res = mNationzSim.wirteSync(apdu);
			// Logs at most the last two response bytes; the Math bounds keep one-byte or empty
			// responses within range.
			Log.e(TAG, "APDU resp: " + StringUtil.byteArrayToHexString(res, Math.max(res.length - 2, 0), Math.min(res.length, 2)));
			return res;
		} else {
			throw new Exception("connection lost!");
		}
	}

	/**
	 * 将apdu的数据copy到新的内存空间后发出
	 * @param apdu
	 *            APDU的数据字节
	 * @param off
	 *            APDU的起始地址
	 * @param len
	 *            APDU的总长度
	 * @return
	 * @throws Exception
	 */
	protected byte[] transmitApdu(byte[] apdu, short off, short len) throws Exception {
		// off and len must lie within apdu; the copy gives the SDK its own array holding only that
		// slice.
		byte[] apduBuff = new byte[len];
		StringUtil.byteArrayCopy(apdu, off, apduBuff, (short) 0, len);
		return transmitApdu(apduBuff);
	}

	private SHCAProvider provider;
	private Object lock;
}
