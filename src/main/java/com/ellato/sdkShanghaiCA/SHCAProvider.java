/*
 * Drives a Bluetooth LE smart-card token over APDU commands: it scans for and connects devices,
 * then offers PIN, container, key, certificate, symmetric-cipher and signature operations. Every
 * card command is built in the shared apduBuffer and sent through the singleton bleProvider to
 * NzBleUtil, which owns the actual link. PIN-bearing commands encrypt the field random with a 3DES
 * key derived from a SHA-1 digest, so random must hold the card's current challenge before those
 * calls. Commands longer than 255 data bytes are split into numbered chunks, and responses with
 * status 0x61 are drained with GET RESPONSE loops into one byte array. Results are reported as
 * SHCAException result codes, often turned into strings or byte arrays for non-int return types.
 */
package com.ellato.sdkShanghaiCA;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.ellato.util.Base64;
import com.ellato.util.Channel;
import com.ellato.util.DesTools;
import com.ellato.util.Logz;
import com.ellato.util.StringUtil;
import com.ellato.util.TLVTools;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * A single instance per process, reached through getInstance, owns the scan state, the challenge
 * in random and the reusable command buffers. Public methods are not synchronized and all of them
 * overwrite apduBuffer, so card operations must run one at a time.
 */
public class SHCAProvider implements Channel {

	/**
	 * Holds one of the BLE_STATE_* values; it is set once by initial_bluetooth_ble in the
	 * constructor and never refreshed, which is why scanDevice checks isEnabled again before
	 * scanning.
	 */
	private byte bleState;// 手机是否支持蓝牙及蓝牙的状态

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;

	/**
	 * Owns the connection; every APDU in this class ends up in its transmitApdu, and connect,
	 * close and listener calls are forwarded to it.
	 */
	private NzBleUtil bleUtil;// 基于nz的蓝牙连接
	/**
	 * Card commands call bleProvider.transmitAPDU rather than this.transmitAPDU, so they rely on
	 * the singleton already being assigned.
	 */
	private static SHCAProvider bleProvider;
	Application app;
	// 扫描设备
	private List<BluetoothDevice> devices;
	/**
	 * One callback instance is reused so that stopLeScan can pass the same object the adapter was
	 * started with.
	 */
	private LeScanCallback mLeScanCallback;
	/**
	 * True from scanDevice until stopLeScan; stopLeScan only calls the adapter's stopLeScan while
	 * this is set.
	 */
	private boolean mScanning;
	private Handler scanHandler;
	private BleScanCallback scanCallback;
	private Cipher cipher;
	private SecretKey desKey;
	private static final String Algorithm = "DESede/ECB/NoPadding"; // 加密算法
	private static DESedeKeySpec dks;
	private static SecretKeyFactory keyFactory;
	/**
	 * Scratch block for computeRSASign and computeRSASha256Sign, which return this same array; 300
	 * bytes covers the 256-byte padded block, and each padding call overwrites the previous
	 * result.
	 */
	private byte[] tempbuf = new byte[300];
	// 手机是否支持蓝牙及蓝牙的状态
	private final static byte BLE_STATE_NOT_SUPPORT = (byte) 0;
	private final static byte BLE_STATE_SUPPORT_NOT_OPEN = (byte) 1;
	private final static byte BLE_STATE_SUPPORT_AND_AVALIBLE = (byte) 2;
	/**
	 * Prefix copied ahead of a SHA-1 digest in computeRSASign; its byte 1 and its last byte are
	 * overwritten there with lengths computed from the digest size.
	 */
	public final static byte[] PKCS_1_DER_CODE = { 0x30, 0x00, 0x30, 0x09, 0x06,
			0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x00 };
	/**
	 * The SHA-256 counterpart used by computeRSASha256Sign, patched the same way but with length +
	 * 17 in byte 1.
	 */
	public final static byte[] PKCS_1_DER_SHA256_CODE = { 0x30, 0x00, 0x30, 0x0D, 0x06,
		0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x00 };
	public final static String PKCS8_RSA_PRIVATE_KEY = "308204BD020100300D06092A864886F70D0101010500048204A7308204A30201000282010100B5D80DEB1DECF05255C733C6C16C3E53D921CCAE97A9A3FBB446CC5BF1DBEC044DC16856FC339C2682369B37C7266DF1D73A9CAB0BFB187FD2B54F75434225E22939A01DFC7A00E7568D874F42C95D074D3A1B9A5FE7FEE45357AF0DA36B2AF80DB62E5554AD84C607B4BF0019DBBC5B2D6EFCD746F22E42F4C6CC152EDE8850F06B357023141D14ED6161C244B08CAD80A0B36B9CEDA01F2279CC1AC6FA618C9BE66254260FC43D4018953E547A20D495A5C847B6A6597FD7199DF82A0B34FAC4E11B20B82D49F7E6340B4BDE77F1246A382FB67A844B620EF16B15C494C9BEFFAC72030162E3A86C0DE97A12CD7CB01AAFFEC91B743F3504CD33E5AA4CA2D1DA0D985EE19636D46A5FD2063E710EAC66F9C2ECF261E5129C0FE51DF2938843C0DBA7A39850A002C0ED32CD587786A47A26E1060A6082E67BF9FF26000ABBCEC939D3299328D04C030C6AA8D4A6F243AB70B9465397E47378F920B1D062B69383AAE62DE862B2E2EA2622A9AE5D4E1F8C0BC59C2B2BDCD27BE73F76921DFF196C052BEC3A5A7854D1581C5FF618FEC48663EDD2CD5B1ED0A2337459203156157099E193EEE1F52A0BF15897CB58244E626781815F8804E6D28545B9F562B76AAAD6363ED13A25A255B8D26B2AB1B20F69C59E53496AE81BD24D4F5A00E6D7F84C96F72E667B71A11B10E3E6F93CDA9689149141C9E7E8EE5AE7584382FC75FEF7F50DFB1E4DD58102E037648638BA63E8AF0F7F1813C3C4699B93952C149550E0C6BC26B626EBA04CE9F9FB9F0E4F020F539B824BB6DA6A2D2841F3A8789BF9B5FE2D243ACDFF4B0E2AFC40CDF045D6D576956FB3E4C1CD32C0EF55D2FC8D16B63AD1979770253AA27F5E2B3CCC8DEE2C9ADB082C6523933257A2A689FC0F485F26FE2D03D3EFD3211CAFB8423FEDFC6779751BE7B9AE5F0B546E04CDA460E760A2F70D748D29E4746B3C2BB80A0C783BB5B34A0BE5EA5B939D970CBBB408395210FA91DF6CC5D6ECB19EF9DFF782BBA87A156A52F218F1ED4ED170DF34F3549CD6AB6AFD6324FEA2CE49E1F45AB9501D76DD06A1D33F153B9EC8DCBB60BF48EA27700DC209625BCE6BAC46D12E8291395A5E44722A18D66F7926E459807D667D40C6D7EC0680AE4FA1CA0490D72DFE216265644B75AD5DB3684960E935977487A500CC6D84CA052E9D6A5B5B42E0DA0BCCE724B38D3D0826DCE0F208422AF66AE72F451E2765D3C7E39556D0F894E8648A8BF95BA6134AB38044BD05540313B9426C2B328BADB8D56D99FBAF79579BDAAE853FD3F38B33C99F6BC4E73F1D8CA3DEF499DC4D6F71D468A046F54CAA45A83F0910CA29D16E258BB4D58F2445C0EE61953C6181273A16B001E4A721091E729F59A8BD5F4E87D140C6EE6994E2847DECBD76E2E2A107195862F527886CCCBFB7702EFF6B1505165731943E4CFC7B3AED20B4277B9696FD5D6B22F2C4515DAF8FDEE5470DA160A3461A9258A73F594CB653432E103979F4579BC3972515BFA95BEC45866040A3CCDC10B95D7BAF76C49F3B3EB1968DA370B02D8AB3EC81DBC027645A9445BADDC2F5818F93D5DB2C6E556BF74655FAC1779A1EC1287E8619177AAAC4A9DDBF0D55BE046AFD3F12ABF4E1C51828D161EC80B088255C502690855D0840DD17F70C9503F4";
	public final static String SM2_PUBLIC_KEY = "A7D09EB7EE2856524346CC55D1A13F5A9DF4AED7A553E9782E124E878AF98740C42BE8865EB4808D16DF6AEA9D21C1BD6FF353610B5E4109F2DCB831B1E7CE14";//公钥  128个字符=64字节
	public final static String SM2_PRIVATE_KEY = "YOUR_SM2_PRIVATE_KEY_HEX";//私钥
	/**
	 * Challenge that verifyPin, modifyPin, unLockDevice and createContainer encrypt or hash; it is
	 * replaced whenever transmitAPDU(byte[]) sends SDKConstant.CMD_SELECT_AID, so a select must
	 * precede those calls for both sides to use the same value.
	 */
	public byte[] random = new byte[8];//保存选择应用后获取的8字节随机数
	public String Pubkey; 
	private static final int APP_VERSION = 256;
	private String base64String = "AQAAAAEBAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABIatDkPDm46EpdmWHUXCoBhdKfzl4+KIs24M6GXXJoYgABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAI8J1f3vfo6o5MnJQR7KZ6KMLKxtlkRfa2GUU3b5vAWjAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABfzpYHEQFGy1IIGbvJl6YmI+t1NEChlvDe5zTXZi9l+wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAhwWWESRKz8keKbmXNBBqN6zr55xxbFhPjFIBoceNX/8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIE9eRG9+OEZKzcMfrVr9lSvF9ZbGaS+8PMwQKuk6BYkNj0hPiwnAk8TBMP1ORxU03WbXWuwgKUxrawZVT7rWTcQAAAAZCSDgHvOYmcpP0xP3O33MA==";
	private SHCAProvider(Application app) {
		this.app = app;
		// The base context serves both the package-manager feature check and the Toast messages
		// shown by the PIN and key methods.
		mContext = app.getBaseContext();
		scanHandler = new Handler();
		devices = new ArrayList<BluetoothDevice>();
		mLeScanCallback = new LeScanCallback();
		// BLE support is probed before NzBleUtil is created, so bleState is known even if no
		// connection is ever made.
		initial_bluetooth_ble();
		bleUtil = NzBleUtil.getInstance(app);
		// Requests an 8-byte challenge through genRandom, which yields null if the command fails
		// or throws.
		random = genRandom(8);
	}
	/**
	 * 获取当前sdk版本
	 */
	public int getVersion(){
		return APP_VERSION;
	}
	/**
	 * 获取提供者的这个函数
	 * 
	 * @return
	 */
	public static SHCAProvider getInstance(Application app) {
		// Lazily creates the instance on first call; later calls ignore their app argument and
		// return the existing object.
		if (bleProvider == null)
			bleProvider = new SHCAProvider(app);

		return bleProvider;
	}

	/**
	 * 设置状态监听
	 * 
	 * @param listener
	 */
	public void setListener(BleStateListener listener) {
		// Only forwards the listener; connection state events come from NzBleUtil.
		bleUtil.setListener(listener);
	}

	/**
	 * 初始化蓝牙相关信息
	 */
	private void initial_bluetooth_ble() {
		// 检测是否支持 BLE
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Devices without the BLE system feature stop here, leaving bluetoothManager and
			// mBluetoothAdapter null.
			bleState = BLE_STATE_NOT_SUPPORT;
			return;
		}
		// 获取 BLE设备管理器
		bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// 获取蓝牙适配器
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// A null adapter is treated like missing hardware so later code that checks bleState first
		// never touches the adapter.
		if (null == mBluetoothAdapter) {
			bleState = BLE_STATE_NOT_SUPPORT;
			return;
		}
		// 检测蓝牙是否被打开
		if (!mBluetoothAdapter.isEnabled()) {
			// Bluetooth present but switched off; scanDevice reports this through its own
			// isEnabled check rather than this cached value.
			bleState = BLE_STATE_SUPPORT_NOT_OPEN;
			return;
		}
		bleState = BLE_STATE_SUPPORT_AND_AVALIBLE;
	}

	// 扫描超时后停止扫描
	Runnable timeOutRunnable = new Runnable() {

		@Override
		public void run() {
			System.out.println("6666666666666");
			// Passes true so stopLeScan reports the collected list or a failure to the scan
			// callback.
			stopLeScan(true);

		}
	};

	private class LeScanCallback implements BluetoothAdapter.LeScanCallback {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Logs the name, or the MAC address with colons removed when the name is empty.
			Logz.e("onLeScan", StringUtil.isEmptyString(device.getName()) ? device
					.getAddress().replace(":", "") : device.getName());
			boolean hasScanned = false;
			// The adapter can report the same device many times during one scan; matching on
			// address keeps each device once in devices and notifies the callback only on first
			// sight.
			for (BluetoothDevice d : devices) {
				if (d.getAddress().equals(device.getAddress())) {
					hasScanned = true;
					break;
				}
			}
			if (!hasScanned) {
				devices.add(device);
				scanCallback.onScannedWithDevice(device);
			}

		}
	}

	protected void stopLeScan(boolean isExpired) {
		Logz.e("stopLeScan", "stopLeScan");
		// Stopping the adapter and cancelling the timeout happen only while a scan is active, so
		// repeated calls are harmless.
		if (mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);

			if (!isExpired) {
				// A manual stop cancels the pending timeOutRunnable; on expiry the runnable is
				// already running, so nothing needs removing.
				scanHandler.removeCallbacks(timeOutRunnable);
			}
		}
		// Cleared unconditionally so a later scanDevice starts from a known state even if the
		// adapter was never started.
		mScanning = false;
		// Only the timeout path reports results; a manual stop, including the one done by
		// connectDevice, ends the scan silently.
		if (isExpired) {
			if (devices.size() > 0) {
				scanCallback.onScannedFinish(devices);
			} else {
				scanCallback.onScannedFailed("未收到附近蓝雅4.0设备！");
			}
		}

	}

	/**
	 * 扫描外部设备
	 * 
	 * @param timeout
	 *            扫描超时时长，单位为毫秒
	 * @param scanCallback
	 *            有新的设备搜到或扫描结束，回调当前搜到的设备列表
	 */
	public void scanDevice(int timeout, BleScanCallback scanCallback) {
		this.scanCallback = scanCallback;
		// The bleState check comes first because mBluetoothAdapter is null when BLE is
		// unsupported, and the isEnabled call would fail.
		if (bleState == BLE_STATE_NOT_SUPPORT) {
			this.scanCallback.onScannedFailed("手机不支持蓝牙4.0！");
			return;
		} else if (!mBluetoothAdapter.isEnabled()) {
			this.scanCallback.onScannedFailed("请先开启蓝牙！");
			return;
		}

		// The timeout is posted before scanning starts; with timeout 5000 the runnable calls
		// stopLeScan(true) about five seconds later and delivers the devices found by then.
		scanHandler.postDelayed(timeOutRunnable, timeout);
		mScanning = true;
		// Clearing the list before startLeScan means results never mix with a previous scan.
		devices.clear();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * 停止扫描外部设备
	 */
	public void stopLeScan() {
		stopLeScan(false);
	}

	/**
	 * 连接外部蓝牙设备 连接的回调需要提前进行设置
	 * 
	 * @param name
	 *            外部蓝牙设备的名字
	 * @param pin
	 *            对外蓝牙设备的pin
	 */
	public void connectDevice(String name, String pin, int timeOut,
			BleStateListener listener) {
		// Any running scan is stopped first, without a callback, so scanning and connecting do not
		// overlap.
		stopLeScan(false);
		bleUtil.connect(name, pin, timeOut, listener);
	}

	/**
	 * 连接外部蓝牙设备，使用根据设备名计算出的pin
	 * 
	 * @param name
	 *            外部蓝牙设备的名字
	 */
	public void connectDevice(String name, int timeOut,
			BleStateListener listener) {
		stopLeScan(false);
		bleUtil.connect(name, timeOut, listener);
	}

	/**
	 * 检测当前蓝牙是否已经连接成功
	 */
	public boolean isConnected() {
		// Connected is defined purely as NzBleUtil reporting state 16; any other value counts as
		// not connected.
		return bleUtil.getNzBleState() == 16;

	}

	/**
	 * 向外部蓝牙设备发送APDU指令，并返回响应结果
	 * 
	 * @param apdu
	 *            发往外部蓝牙设备的指令
	 */
	public byte[] transmitAPDU(byte[] apdu, short off, short len)
			throws Exception {

		// Sends the given slice unchanged; unlike the one-argument overload it never refreshes
		// random.
		return bleUtil.transmitApdu(apdu, off, len);
	}

	public byte[] transmitAPDU(byte[] apdu) throws Exception {
		// The whole array is sent and its response returned as is, status word included.
		byte[] res = bleUtil.transmitApdu(apdu, (short) 0, (short) apdu.length);
		// After selecting the application the stored challenge is replaced with a fresh 8-byte
		// one, so the PIN methods encrypt a value obtained after the select.
		if(Arrays.equals(apdu, SDKConstant.CMD_SELECT_AID)){
			random = genRandom(8);
		}
		return res;
	}

	/**
	 * 断开当前连接的蓝牙设备
	 */
	public void disconnect() {
		bleUtil.close();
	}

	/**
	 * 关闭蓝牙系统(不是断开设备)
	 */
	public void closeBle() {
		bleUtil.closeBle();
	}

	/**
	 * 获取CA服务商给的特征值
	 * */
	public String getCAService() {
		String res1;
		byte[] res = new byte[0];
		try {
			// A failed transmit is only logged; res then stays an empty array and the status check
			// below decides the result.
			res = bleProvider.transmitAPDU(SDKConstant.CMD_SELECT_AID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		res1 = StringUtil.byteArrayToHexString(res);
		// On 0x9000 the hex string loses its last four characters, which are the two status bytes;
		// for a response 0A 0B 90 00 the result is "0A0B".
		if (StringUtil.checkSWofResp(res, (byte) 0x90,
				(byte) 0x00)) {
			// Any other status is returned as the decimal text of GET_SERVICE_FAILED's code, so
			// callers must compare strings.
			return res1.substring(0, res1.length() - 4);

		} else {
			return SHCAException.GET_SERVICE_FAILED.getResCode() + "";
		}

	}

	// 写入容器名TLV
	private short appendContainerNameTlv(byte[] arr, short off,
			String containerName) throws Exception {
		// The limit applies to the UTF-8 byte count, so a name of 15 ASCII characters passes while
		// six three-byte characters, 18 bytes, are rejected.
		byte[] cnBuff = containerName.getBytes("UTF-8");
		// Enforcing 15 bytes keeps the single length byte written below valid.
		if (cnBuff.length > MAX_CONTIANER_NAME_LENGTH)
			throw new Exception("container name length is larger than 15");

		arr[off++] = SDKConstant.TAG_CONTAINER_NAME;
		// Writes tag, one length byte and the name; the returned offset points just past the name,
		// ready for the next TLV.
		arr[off++] = (byte) cnBuff.length;
		StringUtil.byteArrayCopy(cnBuff, (short) 0, arr, off, cnBuff.length);
		return (short) (off + cnBuff.length);
	}

	/**
	 * Instance field rather than constant; appendContainerNameTlv reads it on every call.
	 */
	public int MAX_CONTIANER_NAME_LENGTH = 15;

	private short appendTextValue(byte[] apduBuffer, short off, byte tag,
			String value) {
		// Writes a BER-style length: under 128 bytes one byte, 128 to 255 bytes 0x81 then the
		// length, otherwise 0x82 and two bytes; 200 bytes give 81 C8 and 300 give 82 01 2C.
		apduBuffer[off++] = tag;
		byte[] bytes = value.getBytes();
		// value.getBytes uses the platform default charset, so the byte length, not the character
		// count, drives the choice of form.
		if (bytes.length < 128) {
			apduBuffer[off++] = (byte) bytes.length;
		} else if (bytes.length >= 128 && bytes.length < 256) {
			apduBuffer[off++] = (byte) 0x81;
			apduBuffer[off++] = (byte) ((bytes.length) & 0xFF);
		} else {
			// Lengths of 65536 or more would need more than two bytes and are truncated by the
			// masks.
			apduBuffer[off++] = (byte) 0x82;
			apduBuffer[off++] = (byte) ((bytes.length >> 8) & 0xFF);
			apduBuffer[off++] = (byte) ((bytes.length) & 0xFF);
		}
		StringUtil.byteArrayCopy(bytes, (short) 0, apduBuffer, off,
				bytes.length);
		return (short) (off + bytes.length);
	}

	private String sha1(String data) throws NoSuchAlgorithmException {
		// Takes hex text, hashes the bytes it decodes to, and returns the 20-byte digest as 40
		// lowercase hex digits.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// Callers hex-encode raw bytes before calling, so this line turns them back into the
		// original bytes before hashing.
		md.update(StringUtil.hexStringToByteArray(data));
		StringBuffer buf = new StringBuffer();
		byte[] bits = md.digest();
		for (int i = 0; i < bits.length; i++) {
			// Java bytes are signed; adding 256 maps 0xF3, read as -13, to 243 so toHexString
			// yields "f3".
			int a = bits[i];
			if (a < 0)
				a += 256;
			// Pads single-digit values so every byte contributes exactly two characters; 0x0A
			// becomes "0a", not "a".
			if (a < 16)
				buf.append("0");
			buf.append(Integer.toHexString(a));
		}
		return buf.toString();

	}

	// 卡拒绝选择容器时返回false；通信异常由后续指令报告
	private boolean selectcontainer(String containerName) {
		// Builds a SELECT command (CLA 00, INS A4, P1 04) whose data is a single TLV of the
		// container name.
		byte[] buf = new byte[300];
		byte[] name = containerName.getBytes();
		// Lc covers the tag byte, the length byte and the name; for "c1" it is 4 and the full
		// command is 9 bytes.
		byte lc = (byte) (name.length + 2);
		StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray("00A40400"), 0,
				buf, 0, 4);
		buf[4] = lc;
		buf[5] = SDKConstant.TAG_CONTAINER_NAME;
		buf[6] = (byte) name.length;
		StringUtil.byteArrayCopy(name, 0, buf, 7, (short) name.length);
		// Five header bytes plus Lc gives the number of bytes actually sent.
		short lenth = (short) (5 + lc);
		try {
			// Returns true only when the card answers 0x9000; other status words make callers
			// report CONTAINER_NOT_EXIST or return null.
			return StringUtil.checkSWofResp(bleProvider.transmitAPDU(buf, (short) 0, lenth), (byte) 0x90, (byte) 0x00);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private static final byte MIN_PIN_LENGTH = 0x02;

	private static final byte MAX_PIN_LENGTH = 0x0A;

	/**
	 * Shared command buffer: 5 header bytes plus up to 255 data bytes, plus one spare. Every
	 * command method, getres and the chunking loops overwrite it, so no command may be built while
	 * another is in flight.
	 */
	byte[] apduBuffer = new byte[261];

	/**
	 * 密码验证
	 */
	public int verifyPin(String containerName, String pin) {

		// Lengths are counted in characters: "1" is rejected, "1234567890" is accepted, and
		// anything over ten characters is rejected before any command is sent.
		if (pin.length() < MIN_PIN_LENGTH || pin.length() > MAX_PIN_LENGTH) // 密码长度验证
			return SHCAException.KEY_PIN_INVALID.getResCode();
		// ISO 7816 VERIFY header (INS 0x20); Lc at index 4 is filled in once the data length is
		// known.
		apduBuffer[0] = (byte) 0x00;
		apduBuffer[1] = (byte) 0x20;
		apduBuffer[2] = (byte) 0x00;
		apduBuffer[3] = (byte) 0x00;
		short off = 5;// off的起始位置
		byte[] tempbuffer = new byte[16];
		// A non-null name selects the container first, so the PIN is checked against that
		// container; with a null name the command goes to whatever is currently selected.
		if (containerName != null) {
			try {
				// A refused select ends the call before the PIN is processed.
				if (!selectcontainer(containerName))
					return SHCAException.CONTAINER_NOT_EXIST.getResCode();
				byte[] pinbuf = pin.getBytes();
				// The PIN bytes are hex-encoded only to suit sha1's input format; the digest is of
				// the raw PIN bytes.
				String pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
				// Keeps the first 16 of the 20 digest bytes as a 3DES key, so the PIN itself never
				// leaves the phone.
				StringUtil.byteArrayCopy(
						StringUtil.hexStringToByteArray(pinsha1), (short) 0,
						tempbuffer, (short) 0, (short) tempbuffer.length);
				// The card's challenge is padded and encrypted under the PIN-derived key; the card
				// can check it only if random matches the challenge it issued.
				byte[] paddingres = DesTools.bytesPadding8000s(random);
				byte[] encryptdata = DesTools.encryptBy3DesECBNoPadding(
						tempbuffer, paddingres);
				apduBuffer[off++] = SDKConstant.TAG_USER_PWD;
				// The one-byte length assumes the ciphertext is under 256 bytes, which holds for
				// an 8-byte challenge.
				apduBuffer[off++] = (byte) encryptdata.length;
				StringUtil.byteArrayCopy(encryptdata, (short) 0, apduBuffer,
						off, (short) encryptdata.length);
				off += encryptdata.length;
			} catch (Exception e) {
				e.printStackTrace();
		    	return SHCAException.INVALID_PARAMETER.getResCode();
			}
		} else {// container为空
			String pinsha1 = null;
			try {
				byte[] pinbuf = pin.getBytes();
				pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();

			}
			StringUtil.byteArrayCopy(
					StringUtil.hexStringToByteArray(pinsha1), (short) 0,
					tempbuffer, (short) 0, (short) tempbuffer.length);
			byte[] paddingres = DesTools.bytesPadding8000s(random);
			byte[] encryptdata = DesTools.encryptBy3DesECBNoPadding(
					tempbuffer, paddingres);
			apduBuffer[off++] = SDKConstant.TAG_USER_PWD;
			apduBuffer[off++] = (byte) encryptdata.length;
			StringUtil.byteArrayCopy(encryptdata, (short) 0, apduBuffer, off,
					(short) encryptdata.length);
			off += encryptdata.length;
		}
		// Lc is everything written after the header; with a 16-byte ciphertext off ends at 23 and
		// Lc is 18.
		apduBuffer[4] = (byte) (off - 5);
		try {

			// Sends exactly off bytes, so stale bytes left later in apduBuffer by earlier commands
			// are never transmitted.
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
			// Each known status word maps to its own code; 0x6283 and 0x9303 also show a Toast to
			// the user.
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				return SHCAException.SUCCESS.getResCode();

			} else if (StringUtil.checkSWofResp(res,
					(byte) 0x62,
					(byte) 0x83)) {

				Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
				return SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode();
			} else if (StringUtil.checkSWofResp(res,
					(byte) 0x93,
					(byte) 0x03)) {
				Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
				return SHCAException.SERVICE_BLOCKED.getResCode();
			} else if (StringUtil.checkSW1ofResp(res,
					(byte) 0x63)) {
				// With status 63 C2 the low nibble of the last byte gives "2" remaining attempts
				// in the message.
				Toast.makeText(mContext,
						"口令校验失败，剩余校验次数：" + String.valueOf(res[res.length - 1] & 0x0F),
						Toast.LENGTH_LONG).show();
				return SHCAException.KEY_PIN_NO_MATCH.getResCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return SHCAException.TRANSMIT_TIMEOUT.getResCode();
		}

		// Any unrecognised status is reported the same way as a wrong PIN.
		return SHCAException.KEY_PIN_NO_MATCH.getResCode();
	}

	/**
	 * 修改口令
	 * 
	 * @param containerName
	 * @param oldPin
	 * @param newPin
	 * @return
	 */
	public int modifyPin(String containerName, String oldPin, String newPin) {
		// Both PINs must pass the same 2-to-10 character rule before anything is sent.
		if (oldPin.length() < MIN_PIN_LENGTH
				|| oldPin.length() > MAX_PIN_LENGTH) // 密码长度验证
			return SHCAException.KEY_PIN_INVALID.getResCode();
		if (newPin.length() < MIN_PIN_LENGTH
				|| newPin.length() > MAX_PIN_LENGTH) // 新密码长度验证
			return SHCAException.KEY_PIN_INVALID.getResCode();
		// INS 0x5E; the data holds two TLVs with the same tag, old PIN proof first and new PIN
		// second.
		apduBuffer[0] = (byte) 0x00;
		apduBuffer[1] = (byte) 0x5E;
		apduBuffer[2] = (byte) 0x00;
		apduBuffer[3] = (byte) 0x00;
		short off = 5;// off的起始位置
		byte[] tempbuffer = new byte[16];
		if (containerName != null) {// 容器口令
			try {
				if (!selectcontainer(containerName))
					return SHCAException.CONTAINER_NOT_EXIST.getResCode();
				// The select is followed by an extra 00 A5 command whose response and any failure
				// are ignored.
				try {
					bleProvider.transmitAPDU(
							StringUtil.hexStringToByteArray("00A5000000"),
							(short) 0, (short) 5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				byte[] pinbuf = oldPin.getBytes();
				// The old PIN proof is built exactly as in verifyPin: the challenge encrypted
				// under the first 16 SHA-1 bytes of the PIN.
				String pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));// 旧口令SHA1
				StringUtil.byteArrayCopy(
						StringUtil.hexStringToByteArray(pinsha1), (short) 0,
						tempbuffer, (short) 0, (short) tempbuffer.length);
				byte[] paddingres = DesTools.bytesPadding8000s(random);
				byte[] encryptdata = DesTools.encryptBy3DesECBNoPadding(
						tempbuffer, paddingres);
				apduBuffer[off++] = SDKConstant.TAG_USER_PWD;
				apduBuffer[off++] = (byte) encryptdata.length;
				StringUtil.byteArrayCopy(encryptdata, (short) 0, apduBuffer,
						off, (short) encryptdata.length);// 旧口令
				off += encryptdata.length;
				// The key for the new PIN is the SHA-1 of random itself, so the card can derive it
				// without knowing the new PIN.
				pinsha1=sha1(StringUtil.byteArrayToHexString(random));
				StringUtil.byteArrayCopy(
						StringUtil.hexStringToByteArray(pinsha1), (short) 0,
						tempbuffer, (short) 0, (short) tempbuffer.length);
				byte[] newpinbuff = newPin.getBytes();
				// The new PIN is sent as length-prefixed bytes; "1234" becomes 04 31 32 33 34
				// before padding and encryption.
				byte[] newpinLV = new byte[(short) (newpinbuff.length + 1)];
				newpinLV[0] = (byte) newpinbuff.length;// 构造新的L加V
				StringUtil.byteArrayCopy(newpinbuff, (short) 0, newpinLV,
						(short) 1, newpinLV[0]);
				byte[] paddingres1 = DesTools.bytesPadding8000s(newpinLV);
				byte[] encryptdata1 = DesTools.encryptBy3DesECBNoPadding(
						tempbuffer, paddingres1);
				// Both TLVs use TAG_USER_PWD in the container branch; the card tells them apart by
				// order.
				apduBuffer[off++] = SDKConstant.TAG_USER_PWD;
				apduBuffer[off++] = (byte) encryptdata1.length;
				StringUtil.byteArrayCopy(encryptdata1, (short) 0, apduBuffer,
						off, (short) encryptdata1.length);// 新口令
				off += encryptdata1.length;
			} catch (Exception e) {
				e.printStackTrace();
		    	return SHCAException.INVALID_PARAMETER.getResCode();
			}
		} else {// 应用口令
			// With no container name the application-level PIN is changed, and no select or A5
			// command is sent.
			try {
				byte[] pinbuf = oldPin.getBytes();
				String pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));// 旧口令SHA1
				StringUtil.byteArrayCopy(
						StringUtil.hexStringToByteArray(pinsha1), (short) 0,
						tempbuffer, (short) 0, (short) tempbuffer.length);
				byte[] paddingres = DesTools.bytesPadding8000s(random);
				byte[] encryptdata = DesTools.encryptBy3DesECBNoPadding(
						tempbuffer, paddingres);
				// This branch tags both blocks with TAG_MANAGER_PWD instead of TAG_USER_PWD.
				apduBuffer[off++] = SDKConstant.TAG_MANAGER_PWD;
				apduBuffer[off++] = (byte) encryptdata.length;
				StringUtil.byteArrayCopy(encryptdata, (short) 0, apduBuffer,
						off, (short) encryptdata.length);// 旧口令
				off += encryptdata.length;
				pinsha1=sha1(StringUtil.byteArrayToHexString(random));
				StringUtil.byteArrayCopy(
						StringUtil.hexStringToByteArray(pinsha1), (short) 0,
						tempbuffer, (short) 0, (short) tempbuffer.length);
				byte[] newpinbuff = newPin.getBytes();
				byte[] newpinLV = new byte[(short) (newpinbuff.length + 1)];
				newpinLV[0] = (byte) newpinbuff.length;// 构造新的L加V
				StringUtil.byteArrayCopy(newpinbuff, (short) 0, newpinLV,
						(short) 1, newpinLV[0]);
				byte[] paddingres1 = DesTools.bytesPadding8000s(newpinLV);
				byte[] encryptdata1 = DesTools.encryptBy3DesECBNoPadding(
						tempbuffer, paddingres1);
				apduBuffer[off++] = SDKConstant.TAG_MANAGER_PWD;
				apduBuffer[off++] = (byte) encryptdata1.length;
				StringUtil.byteArrayCopy(encryptdata1, (short) 0, apduBuffer,
						off, (short) encryptdata1.length);// 新口令
				off += encryptdata1.length;
			} catch (Exception e) {
				e.printStackTrace();
		    	return SHCAException.INVALID_PARAMETER.getResCode();
			}
		}

		// Lc is computed after both TLVs, so it stays correct however long the encrypted blocks
		// turn out to be.
		apduBuffer[4] = (byte) (off - 5);
		try {

			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				return SHCAException.SUCCESS.getResCode();

			} else if (StringUtil.checkSWofResp(res,
					(byte) 0x62,
					(byte) 0x83)) {

				Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
				return SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode();
			} else if (StringUtil.checkSWofResp(res,
					(byte) 0x93,
					(byte) 0x03)) {
				Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
				return SHCAException.SERVICE_BLOCKED.getResCode();
			} else if (StringUtil.checkSW1ofResp(res,
					(byte) 0x63)) {
				Toast.makeText(mContext,
						"超级用户口令校验失败，剩余校验次数：" + String.valueOf(res[res.length - 1] & 0x0F),
						Toast.LENGTH_LONG).show();
				return SHCAException.KEY_PIN_NO_MATCH.getResCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return SHCAException.TRANSMIT_TIMEOUT.getResCode();
		}

		return SHCAException.KEY_PIN_NO_MATCH.getResCode();
	}

	/**
	 * 设备解锁
	 * 
	 * @return
	 */
	public int unLockDevice(String containerName, String adminPin, String userPin) {
		// Selects the named container before building the command, so a null name fails here.
		if (!selectcontainer(containerName))
			return SHCAException.CONTAINER_NOT_EXIST.getResCode();

		apduBuffer[0] = (byte) 0x00;
		apduBuffer[1] = (byte) 0x24;
		apduBuffer[2] = 0x00;
		apduBuffer[3] = 0x00;
		apduBuffer[4] = 0x00;// Lc暂为0

		short off = 5;// off的起始位置
		byte[] tempbuffer = new byte[16];
		try {
			// Unlike the PIN methods, the container name is also sent inside the command as its
			// own TLV.
			off = appendContainerNameTlv(apduBuffer, off, containerName);
		} catch (Exception e) {
			e.printStackTrace();
	    	return SHCAException.INVALID_PARAMETER.getResCode();
		}
		String pinsha1 = null;
		try {
			byte[] pinbuf = adminPin.getBytes();
			pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}
		StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1),
				(short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
		byte[] paddingres = DesTools.bytesPadding8000s(random);
		byte[] encryptdata = DesTools.encryptBy3DesECBNoPadding(tempbuffer,
				paddingres);
		// The administrator PIN is proven like any other PIN: the challenge encrypted under the
		// first 16 SHA-1 bytes of adminPin.
		apduBuffer[off++] = SDKConstant.TAG_MANAGER_PWD;
		apduBuffer[off++] = (byte) encryptdata.length;
		StringUtil.byteArrayCopy(encryptdata, (short) 0, apduBuffer, off,
				(short) encryptdata.length);// admin口令
		off += encryptdata.length;
		try {
			// The new user PIN is wrapped with the key from SHA-1 of random, the same scheme
			// modifyPin uses for its new PIN.
			pinsha1 = sha1(StringUtil.byteArrayToHexString(random));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}
		StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1),
				(short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
		byte[] userpinbuf = userPin.getBytes();
		byte[] newpinLV = new byte[(short) (userpinbuf.length + 1)];
		newpinLV[0] = (byte) userpinbuf.length;// 构造新的L加V
		StringUtil.byteArrayCopy(userpinbuf, (short) 0, newpinLV, (short) 1,
				newpinLV[0]);
		byte[] paddingres1 = DesTools.bytesPadding8000s(newpinLV);
		byte[] encryptdata1 = DesTools.encryptBy3DesECBNoPadding(tempbuffer,
				paddingres1);
		apduBuffer[off++] = SDKConstant.TAG_USER_PWD;
		apduBuffer[off++] = (byte) encryptdata1.length;
		StringUtil.byteArrayCopy(encryptdata1, (short) 0, apduBuffer, off,
				(short) encryptdata1.length);// 新口令
		off += encryptdata1.length;
		// The final order in the data field is container name TLV, manager PIN TLV, user PIN TLV.
		apduBuffer[4] = (byte) (off - 5);
		try {
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				return SHCAException.SUCCESS.getResCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return SHCAException.TRANSMIT_TIMEOUT.getResCode();
		}
		// Every status other than 0x9000 is reported as KEY_PIN_NO_MATCH; only a thrown transmit
		// error gives TRANSMIT_TIMEOUT.
		return SHCAException.KEY_PIN_NO_MATCH.getResCode();
	}

	/**
	 * 获取硬件设备相关信息（错误返回null）
	 * 
	 * @param infoType
	 *            ：1.生产厂商 、2.产品序列号 、3.硬件版本 、4.剩余内存空间、5.锁定状态
	 * @return
	 */
	public String getDeviceInfo(int infoType) {
		// GET DATA (INS 0xCA) with P2 chosen from infoType; no data is sent and Le is 0.
		apduBuffer[0] = (byte) 0x00;
		apduBuffer[1] = (byte) 0xCA;
		apduBuffer[2] = 0x00;
		// infoType 1 to 5 map to P2 values 07, 08, 09, 0A and 03.
		if (infoType == 1)
			apduBuffer[3] = 0x07;
		else if (infoType == 2)
			apduBuffer[3] = 0x08;
		else if (infoType == 3)
			apduBuffer[3] = 0x09;
		else if (infoType == 4)
			apduBuffer[3] = 0x0A;
		else if (infoType == 5)
			apduBuffer[3] = 0x03;
		// Le 0 lets the card return as many bytes as it has.
		apduBuffer[4] = 0x00;

		try {
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
					(short) 5);

			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				// Type 4 returns res[2], converted by StringUtil.byte2Short, as decimal text.
				if (infoType == 4) {
					return String.valueOf(StringUtil.byte2Short(res[2]));
				} else if (infoType == 5)
					return StringUtil.byteArrayToHexString(res, (short) 3,
							1);
				else {
					// Other types read res[1] as a length and return that many bytes from index 2
					// as hex; a response 01 02 AB CD 90 00 gives "ABCD".
					return StringUtil.byteArrayToHexString(res, (short) 2,
							res[1]);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static RSAPublicKey getPublicKey(byte[] modulus,
			byte[] publicExponent) throws NoSuchAlgorithmException,
			InvalidKeySpecException {

		// Signum 1 makes the modulus positive even when its first byte has the high bit set.
		BigInteger bigIntModulus = new BigInteger(1, modulus);
		// The exponent uses the signed constructor; 01 00 01 gives 65537, and a leading byte of
		// 0x80 or above would read as negative.
		BigInteger bigIntPublicExponent = new BigInteger(publicExponent);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigIntModulus,
				bigIntPublicExponent);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) keyFactory
				.generatePublic(keySpec);
		return publicKey;
	}
	private static PrivateKey getPrivateKey(byte[] keyBytes)
			throws NoSuchAlgorithmException, InvalidKeySpecException {

		// Expects DER-encoded PKCS#8 bytes and yields an RSA private key from the default
		// provider.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		return privateKey;
	}
	 public static byte[] byteMerger(byte[] bt1, byte[] bt2){  
		    // The result holds bt1 followed by bt2; either may be empty, but null inputs throw.
		    byte[] bt3 = new byte[bt1.length+bt2.length];
		    System.arraycopy(bt1, 0, bt3, 0, bt1.length);  
		    System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);  
		    return bt3;  
		} 
	/**
	 * 生成签名密钥对
	 * 
	 * @param containerName
	 * @param algType
	 *            0-非对称SM2、1-非对称RSA_1024、2-非对称RSA_2048、3-非对称RSA_4096
	 * @param userPin
	 * @return
	 */
	public String generateSignKeyPair(String containerName, int algType,
			String userPin,String dn) {
		// Tries to create the container first and ignores the result, so an existing container is
		// simply reused.
		createContainer(containerName, userPin);
		// Only CONTAINER_NOT_EXIST stops the call; a wrong PIN still lets the key generation
		// command be sent.
		if (verifyPin(containerName, userPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return SHCAException.CONTAINER_NOT_EXIST.getResCode() + "";

		// P1 carries algType directly; the command has no data.
		apduBuffer[0] = (byte) 0x80;
		apduBuffer[1] = (byte) 0xCE;
		apduBuffer[2] = (byte) algType;
		apduBuffer[3] = (byte) 0x00;
		final short off = 5;// off的起始位置
		// Lc evaluates to 0 because off is fixed at 5.
		apduBuffer[4] = (byte) (off - 5);
		try {
			byte[] res1 = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
			// getres gathers any 0x61 continuation blocks, strips the status words, and returns
			// null on any other status.
			byte[] res=getres(res1);
			if (res!=null) {
				// Only algType 1 builds a request; for any other algType a successful response
				// falls through to the FAILED code.
				if (algType == 1) {
					String algorithm = "SHA1withRSA";
					byte[] bytes_n  = new byte[256];
					byte[] bytes_e = new byte[3];
					// Reads 256 modulus bytes starting at index 4 of the collected response.
					StringUtil.byteArrayCopy(res, (short) (0 + 4), bytes_n,
							(short) 0, (short) 256);
					// Reads a 3-byte exponent starting at index 262, just past the modulus.
					StringUtil.byteArrayCopy(res, (short) (256 + 6), bytes_e,
							(short) 0, (short) 3);
					
					// Parses the PKCS#8 hex constant into the key that signs the request below.
					byte[] privateKeyBytes = StringUtil.hexStringToByteArray(PKCS8_RSA_PRIVATE_KEY);
					RSAPublicKey publicKey=getPublicKey(bytes_n,bytes_e);
					PrivateKey privateKey=getPrivateKey(privateKeyBytes);
					// The request carries the public key read from the card, is signed in software
					// with the parsed private key, and has no attributes.
					PKCS10CertificationRequest p10Request = new PKCS10CertificationRequest(algorithm, new X500Principal(dn), publicKey, null, privateKey);
					
					// Returns the DER request as Base64 text, while failures return decimal code
					// strings, so callers tell them apart by content.
					return Base64.encode(p10Request.getEncoded());
				}
			} else if (StringUtil.checkSWofResp(res1,
					(byte) 0x62,
					(byte) 0x83)) {

				Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
				return SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode()
						+ "";
			} else if (StringUtil.checkSWofResp(res1,
					(byte) 0x93,
					(byte) 0x03)) {
				Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
				return SHCAException.SERVICE_BLOCKED.getResCode() + "";
			} else if (StringUtil.checkSWofResp(res1,
					(byte) 0x62,
					(byte) 0x82)) {
				return SHCAException.LACK_OF_SPACE.getResCode() + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return SHCAException.TRANSMIT_TIMEOUT.getResCode() + "";
		}
		// Reached for non-RSA algType results and for status words not handled above.
		return SHCAException.FAILED.getResCode() + "";
	}
	
	public byte[] generateSM2SignKeyPair(String containerName, String userPin) {
		createContainer(containerName, userPin);
		if (verifyPin(containerName, userPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return StringUtil.hexStringToByteArray(SHCAException.CONTAINER_NOT_EXIST.getResCode()+"");

		apduBuffer[0] = (byte) 0x80;
		apduBuffer[1] = (byte) 0xCE;
		// P1 is fixed at 2 here, whatever algTypes generateSignKeyPair documents.
		apduBuffer[2] = (byte) 2;
		apduBuffer[3] = (byte) 0x00;
		final short off = 5;// off的起始位置
		apduBuffer[4] = (byte) (off - 5);
		try {
			byte[] res1 = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
			byte[] res=getres(res1);
			if (res!=null) {
				// Fixed DER header placed in front of the 65-byte point to give a complete
				// public-key structure.
				byte[] headbuf = new byte[]{
						(byte)0X30,(byte)0X59,(byte)0X30,(byte)0X13,
						(byte)0X06,(byte)0X07,(byte)0X2A,(byte)0X86,
						(byte)0X48,(byte)0XCE,(byte)0X3D,(byte)0X02,
						(byte)0X01,(byte)0X06,(byte)0X08,(byte)0X2A,
						(byte)0X81,(byte)0X1C,(byte)0XCF,(byte)0X55,
						(byte)0X01,(byte)0X82,(byte)0X2D,(byte)0X03,
						(byte)0X42,(byte)0X00
				};
				// A local buffer that hides the field tempbuf; it holds 0x04 followed by the 64
				// coordinate bytes.
				byte[] tempbuf = new byte[65];
				tempbuf[0]  = (byte)0X04;
				// Takes the 64 coordinate bytes from index 2 of the response; the leading 0x04
				// marks an uncompressed point.
				StringUtil.byteArrayCopy(res, (short) 2, tempbuf, (short) 1, (short) 64);
				return byteMerger(headbuf, tempbuf);
			} else if (StringUtil.checkSWofResp(res1,
					(byte) 0x62,
					(byte) 0x83)) {

				Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
				return StringUtil.hexStringToByteArray(SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode()+"");
			} else if (StringUtil.checkSWofResp(res1,
					(byte) 0x93,
					(byte) 0x03)) {
				Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
				return  StringUtil.hexStringToByteArray(SHCAException.SERVICE_BLOCKED.getResCode()+"");
			} else if (StringUtil.checkSWofResp(res1,
					(byte) 0x62,
					(byte) 0x82)) {
				return StringUtil.hexStringToByteArray(SHCAException.LACK_OF_SPACE.getResCode()+"");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return  StringUtil.hexStringToByteArray(SHCAException.TRANSMIT_TIMEOUT.getResCode()+"");
		}
		return  StringUtil.hexStringToByteArray(SHCAException.FAILED.getResCode()+"");
	}

	/**
	 * 导入证书
	 * 
	 * @param containerName
	 * @param keyType
	 *            1：签名证书 0：加密证书
	 * @param cert
	 * @return
	 */
	public int importCertificate(String containerName, int keyType,
			byte[] cert, String containerPin) {
		// containerName is used only for this PIN check, which also selects the container the
		// certificate goes to.
		if (verifyPin(containerName, containerPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return SHCAException.CONTAINER_NOT_EXIST.getResCode();
		// keyType becomes P1, so only 1 (signing) and 0 (encryption) are allowed through.
		if (keyType != 1 && keyType != 0)
			return SHCAException.KEY_TYPE_ERROR.getResCode(); // 数据错误

		try {
			final byte[] tempBuffer = new byte[3000];
			short off = 0;
			// The certificate is wrapped in a TLV; with the 3000-byte buffer, certificates
			// approaching that size overflow and end in CERT_SAVE_EXCEPTION.
			tempBuffer[off++] = SDKConstant.TAG_X509_CERTIFICATION;
			off = TLVTools.setLength(tempBuffer, off, (short) cert.length);
			StringUtil.byteArrayCopy(cert, (short) 0, tempBuffer, off,
					cert.length);
			off += cert.length;
			byte[] data = new byte[off];
			StringUtil.byteArrayCopy(tempBuffer, (short) 0, data, (short) 0,
					(short) data.length);
			// The digest covers the complete certificate TLV, tag and length included, not just
			// the raw certificate.
			String datasha1 = sha1(StringUtil.byteArrayToHexString(data));// 计算sha1
			// Only the first 8 digest bytes are appended, as a second TLV after the certificate.
			tempBuffer[off++] = SDKConstant.TAG_DATASHA1;
			tempBuffer[off++] = (byte) 8;
			StringUtil.byteArrayCopy(
					StringUtil.hexStringToByteArray(datasha1), (short) 0,
					tempBuffer, off, (short) 8);
			off += 8;
			// Numbers the chunks; the last chunk's P2 gets bit 0x80 so the card knows the data is
			// complete.
			byte cmdIndex = 0x00;
			apduBuffer[0] = (byte) 0x80;
			apduBuffer[1] = (byte) 0xC8;
			apduBuffer[2] = (byte) keyType;
			short apduOff = 0;
			short apduLen = 0;
			do {
				// For 600 bytes of data: chunk 0 sends 255 bytes with P2 00, chunk 1 another 255
				// with P2 01, and the last 90 bytes go with P2 82 and Lc 5A.
				if (off - apduOff <= 255) {
					apduBuffer[3] = (byte) (cmdIndex | 0x80);
					apduBuffer[4] = (byte) ((off - apduOff) & 0xFF);
					StringUtil.byteArrayCopy(tempBuffer, apduOff,
							apduBuffer, (short) 5, (short) (off - apduOff));
					apduLen = (short) (5 + off - apduOff);
					apduOff = off;
				} else {
					// Non-final chunks always carry 255 bytes (Lc FF), giving a 260-byte command.
					apduBuffer[3] = cmdIndex;
					apduBuffer[4] = (byte) 0xFF;
					StringUtil.byteArrayCopy(tempBuffer, apduOff,
							apduBuffer, (short) 5, (short) 255);
					apduOff += 255;
					apduLen = 260;
				}
				byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
						apduLen);
				// A chunk must get 0x9000 before the next is sent; any other status stops the
				// upload and returns its code.
				if (StringUtil.checkSWofResp(res, (byte) 0x90,
						(byte) 0x00)) {
					cmdIndex++;
				} else if (StringUtil.checkSWofResp(res,
						(byte) 0x62,
						(byte) 0x83)) {
					Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG)
							.show();
					return SHCAException.CONTAINER_BLOCKED_TEMPORARY
							.getResCode();
				} else if (StringUtil.checkSWofResp(res,
						(byte) 0x93,
						(byte) 0x03)) {
					Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG)
							.show();
					return SHCAException.SERVICE_BLOCKED.getResCode();
				} else if (StringUtil.checkSWofResp(res,
						(byte) 0x69,
						(byte) 0x01)) {
					return SHCAException.NO_LOGIN.getResCode();
				} else {
					return SHCAException.FAILED.getResCode();
				}
			} while (apduOff < off);
		} catch (CertificateException e) {
			e.printStackTrace();
			return SHCAException.CERT_INVALID.getResCode();
		} catch (Exception e) {
			e.printStackTrace();
			return SHCAException.CERT_SAVE_EXCEPTION.getResCode();
		}
		// Reached only after every chunk, including the final one, got 0x9000.
		return SHCAException.SUCCESS.getResCode();
	}

	/**
	 * 导入加密密钥对
	 * 
	 * @param containerName
	 * @param containerPin
	 * @param encryptdata
	 * @return
	 */
	public int importEncryptionKeyPair(String containerName,
			String containerPin, byte[] encryptdata) {
		// The PIN result is ignored; the import is attempted regardless.
		verifyPin(containerName, containerPin);
		try {
			final byte[] tempBuffer = new byte[3000];
			// dataoff starts at 44 and advances past the gaps in encryptdata; the reads begin at
			// 44, 112, 176, 240, 304, 336 and 372, so encryptdata needs at least 388 bytes.
			short off = 0, dataoff = 44;// 数组下标
			// The container name TLV goes first, so a name over 15 bytes throws and the method
			// returns 1.
			off = appendContainerNameTlv(tempBuffer, off, containerName);
			tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_PRIKEY;
			tempBuffer[off++] = (byte) 0x20;// 长度
			// 32 bytes from index 44 form the TAG_ENCRYPT_PRIKEY value, matching its 0x20 length.
			StringUtil.byteArrayCopy(encryptdata, dataoff, tempBuffer, off, 32);
			off += 32;
			tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_PUBKEY;
			tempBuffer[off++] = (byte) 0x40;// 长度
			// The 0x40-byte public key value is two 32-byte reads, from 112 and from 176.
			StringUtil.byteArrayCopy(encryptdata,
					(short) (dataoff = (short) (dataoff + 4 + 32 + 32)),
					tempBuffer, off, 32);
			off += 32;
			StringUtil.byteArrayCopy(encryptdata,
					(short) (dataoff = (short) (dataoff + 64)), tempBuffer, off,
					32);
			off += 32;
			// Length 0x70 is 112: three 32-byte reads plus a 16-byte read, from 240, 304, 336 and
			// 372.
			tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_SKEY;
			tempBuffer[off++] = (byte) 0x70;// 长度
			StringUtil.byteArrayCopy(encryptdata,
					(short) (dataoff = (short) (dataoff + 64)), tempBuffer, off,
					32);
			off += 32;
			StringUtil.byteArrayCopy(encryptdata,
					(short) (dataoff = (short) (dataoff + 64)), tempBuffer, off,
					32);
			off += 32;
			StringUtil.byteArrayCopy(encryptdata,
					(short) (dataoff = (short) (dataoff + 32)), tempBuffer, off,
					32);
			off += 32;
			StringUtil.byteArrayCopy(encryptdata,
					(short) (dataoff = (short) (dataoff + 36)), tempBuffer, off,
					16);
			off += 16;
			// Sent in chunks with the final-chunk flag in P2; the returned data is discarded and
			// only null versus non-null matters.
			byte[] res = transmitInCase4((byte) 0x80,
					(byte) 0xC7, (byte) 0x00,
					(byte) 0x00, tempBuffer, off, true);
			// 0 means success and 1 failure here, not SHCAException codes.
			if (res == null)
				return 1;
			else
				return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 循环获取数据
	 * 
	 * @param s
	 * @return
	 */
	public byte[] getres(byte[] s) {

		// 循环取
		StringBuilder sb = new StringBuilder();

		// Collects data across responses: 0x9000 ends the loop, 0x61 requests more, and any other
		// first status gives null.
		while (true) {
			if (StringUtil.checkSWofResp(s, (byte) 0x90,
					(byte) 0x00)) {
				sb.append(StringUtil.byteArrayToHexString(s, 0, s.length - 2));
				break;
			} else if (StringUtil.checkSW1ofResp(s,
					(byte) 0x61)) {
				// Keeps the data part of a 0x61 response before asking for the rest.
				sb.append(StringUtil.byteArrayToHexString(s, 0, s.length - 2));
				apduBuffer[0] = (byte) 0x00;
				apduBuffer[1] = (byte) 0xC0;
				apduBuffer[2] = 0x00;
				apduBuffer[3] = 0x00;
				// ISO 7816 GET RESPONSE (INS 0xC0); status 61 20 yields Le 0x20, a request for 32
				// more bytes.
				apduBuffer[4] = s[s.length - 1];// Le = 接收到的最后一个字节的值

				try {
					s = bleProvider.transmitAPDU(apduBuffer, (short) 0,
							(short) 5);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				// A follow-up status other than 0x61 or 0x9000 ends the loop, returning what was
				// gathered so far, not null.
				if (StringUtil.checkSW1ofResp(s,
						(byte) 0x61)
						|| StringUtil.checkSWofResp(s,
								(byte) 0x90,
								(byte) 0x00))
					continue;
				else
					break;

			} else {
				return null;
			}
		}

		// Data was gathered as hex text and is decoded once at the end.
		return StringUtil.hexStringToByteArray(sb.toString());
	}

	/**
	 * 导出证书/公钥
	 * 
	 * @param containerName
	 * @param exportType
	 * @param keyType
	 * @return
	 */
	private byte[] exportCertificationOrPublicKey(String containerName,
			byte exportType, byte keyType) {
		try {
			// A refused select returns null with no command sent.
			if (!selectcontainer(containerName))
				return null;
			apduBuffer[0] = (byte) 0x80;
			apduBuffer[1] = (byte) 0xC9;
			// P1 0 requests the certificate and 1 the public key; P2 is the keyType passed by the
			// public wrappers.
			apduBuffer[2] = exportType;// 0-证书；1-公钥
			apduBuffer[3] = keyType;
			apduBuffer[4] = 0;// lE
			StringBuilder sb = new StringBuilder();
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
					(short) 5);
			// The same GET RESPONSE gathering as getres, repeated inline here.
			while (true) {
				if (StringUtil.checkSWofResp(res, (byte) 0x90,
						(byte) 0x00)) {
					sb.append(StringUtil.byteArrayToHexString(res, 0,
							res.length - 2));
					break;
				} else if (StringUtil.checkSW1ofResp(res,
						(byte) 0x61)) {
					sb.append(StringUtil.byteArrayToHexString(res, 0,
							res.length - 2));
					apduBuffer[0] = (byte) 0x00;
					apduBuffer[1] = (byte) 0xC0;
					apduBuffer[2] = 0x00;
					apduBuffer[3] = 0x00;
					apduBuffer[4] = res[res.length - 1];// Le = 接收到的最后一个字节的值
					res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
							(short) 5);
					if (StringUtil.checkSW1ofResp(res,
							(byte) 0x61)
							|| StringUtil.checkSWofResp(res,
									(byte) 0x90,
									(byte) 0x00))
						continue;
					else
						break;

				} else {
					return null;
				}
			}

			// Any exception during transmission falls through to the null return below.
			return StringUtil.hexStringToByteArray(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 导出证书
	 * 
	 * @param containerName
	 * @param keyType
	 * @return
	 */
	public byte[] exportCertificate(String containerName, int keyType) {

		byte[] res = exportCertificationOrPublicKey(containerName, (byte) 0,
				(byte) keyType);
		if (res == null)
			return null;

		// The export comes wrapped in one TLV; the certificate bytes are its value, after tlWidth
		// tag and length bytes.
		short vLen = TLVTools.getValueLength(res, (short) 0);
		byte tlWidth = TLVTools.getTLWidth(res, (short) 0);
		return StringUtil.subBytes(res, (short) tlWidth, vLen);
	}

	/**
	 * 透传
	 * 
	 * @param apdu
	 * @return
	 */

	public byte[] transiveAPDU(byte[] apdu) throws Exception {
		return bleProvider.transmitAPDU(apdu, (short) 0, (short) apdu.length);
	}

	/**
	 * 导出公钥
	 * 
	 * @param containerName
	 * @param keyType
	 * @return
	 */
	public byte[] exportPubKey(String containerName, int keyType) {
		byte[] res = exportCertificationOrPublicKey(containerName, (byte) 1,
				(byte) keyType);
		if (res == null)
			return null;
		// The export holds two TLVs, the modulus then the exponent; the second starts at nTLWidth
		// + nLen.
		short nLen = TLVTools.getValueLength(res, (short) 0);// 提取n的长度
		byte nTLWidth = TLVTools.getTLWidth(res, (short) 0);
		String modeHex = StringUtil.byteArrayToHexString(StringUtil.subBytes(
				res, (short) nTLWidth, nLen));
		// Offsets are short, so a modulus TLV under 32767 bytes is assumed.
		short eLen = TLVTools.getValueLength(res, (short) (nLen + nTLWidth));
		byte eTLWidth = TLVTools.getTLWidth(res, (short) (nLen + nTLWidth));
		String exponentHex = StringUtil.byteArrayToHexString(StringUtil
				.subBytes(res, (short) (nTLWidth + nLen + eTLWidth), eLen));
		// Rebuilds the modulus TLV with tag C2: a TL width of 2 gives C2 plus the length, 3 gives
		// C281 plus the length, and any other width C282.
		if (nTLWidth == (byte) 2) {

			Pubkey = "C2" + Integer.toHexString(nLen) + modeHex + "C304"
					+ exponentHex;
		} else if (nTLWidth == (byte) 3) {

			Pubkey = "C281" + Integer.toHexString(nLen) + modeHex + "C304"
					+ exponentHex;

		} else {
			Pubkey = "C282" + Integer.toHexString(nLen) + modeHex + "C304"
					+ exponentHex;
		}
		try {
			// The public field Pubkey is only a by-product; the return value is this key
			// re-encoded by the JCA.
			KeyFactory factory = KeyFactory.getInstance("RSA");
			BigInteger n = new BigInteger(modeHex, 16);
			BigInteger e = new BigInteger(exponentHex, 16);
			RSAPublicKeySpec spec = new RSAPublicKeySpec(n, e);
			RSAPublicKey pubkey = (RSAPublicKey) factory.generatePublic(spec);

			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
					pubkey.getEncoded());
			// The returned bytes are pubkey.getEncoded, the standard SubjectPublicKeyInfo form,
			// ready for X509EncodedKeySpec on the receiving side.
			return x509EncodedKeySpec.getEncoded();

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (InvalidKeySpecException e1) {
			e1.printStackTrace();
		}

		return null;

	}

	private static final String CHARSET_UTF_8 = "UTF-8";

	/**
	 * 创建容器
	 * 
	 * @param containerName
	 * @param userPin
	 * @return
	 */
	public int createContainer(String containerName, String userPin) {
		apduBuffer[0] = (byte) 0x00;
		apduBuffer[1] = (byte) 0xE0;
		apduBuffer[2] = (byte) 0x00;
		apduBuffer[3] = (byte) 0x00;
		short off = 5;// off的起始位置
		// The name length uses the default charset and is written as one byte, without the 15-byte
		// check that appendContainerNameTlv applies.
		byte[] containerNameBuff = containerName.getBytes();
		apduBuffer[off++] = SDKConstant.TAG_CONTAINER_NAME;
		apduBuffer[off++] = (byte) containerNameBuff.length;// tagLV
		StringUtil.byteArrayCopy(containerNameBuff, (short) 0, apduBuffer, off,
				containerNameBuff.length);// containerName的值
		off += containerNameBuff.length;
		byte[] tempbuffer = new byte[16];
		String pinsha1 = null;
		try {
			// The wrap key is SHA-1 of random, so creation needs the same challenge on phone and
			// card, like modifyPin's new PIN.
			pinsha1 = sha1(StringUtil.byteArrayToHexString(random));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		}
		byte[] userpinbuff = userPin.getBytes();
		StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1),
				(short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
		// The user PIN travels as length plus bytes, padded and encrypted like the new PIN in
		// modifyPin.
		byte[] userPinLV = new byte[(short) (userpinbuff.length + 1)];
		userPinLV[0] = (byte) userpinbuff.length;// 构造新的L加V
		StringUtil.byteArrayCopy(userpinbuff, (short) 0, userPinLV, (short) 1,
				userPinLV[0]);
		byte[] paddingres = DesTools.bytesPadding8000s(userPinLV);
		byte[] encryptdata = DesTools.encryptBy3DesECBNoPadding(tempbuffer,
				paddingres);
		apduBuffer[off++] = SDKConstant.TAG_USER_PWD;
		apduBuffer[off++] = (byte) encryptdata.length;
		StringUtil.byteArrayCopy(encryptdata, (short) 0, apduBuffer, off,
				(short) encryptdata.length);// userPin
		off += encryptdata.length;

		// For a 3-byte name and an 8-byte ciphertext Lc is 15 and off ends at 20, the 5 header
		// bytes plus 15.
		byte lc = (byte) (4 + containerNameBuff.length + encryptdata.length); // 4：两个TLV的标签和长度
		apduBuffer[4] = lc;
		try {
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				return SHCAException.SUCCESS.getResCode();
			} else {
				return SHCAException.CREATE_CONTAINER_ERROR.getResCode();
			}

		} catch (Exception ex) {
			return SHCAException.TRANSMIT_TIMEOUT.getResCode();
		}
	}

	/**
	 * 获取容器列表
	 * 
	 */
	public List<String> getContainerList() {
		// An empty list, not null, is returned on any failure.
		List<String> containerList = new Vector<String>();
		apduBuffer[0] = (byte) 0x80;
		apduBuffer[1] = (byte) 0xCB;
		apduBuffer[2] = 0x00;
		apduBuffer[3] = 0x00;
		apduBuffer[4] = 0x00;
		try {
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
					(short) 5);
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				// The response is walked as repeated tag, length and name entries, stopping before
				// the two status bytes.
				short off = 0;// 偏移量
				do {
					try {
						// Entries with zero length add nothing but are still stepped over.
						if (res[off + 1] > 0) {
							String containerName = new String(
									StringUtil.subBytes(res, (short) (off + 2),
											(short) res[off + 1]), CHARSET_UTF_8);// 解析容器名称
							containerList.add(containerName);
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					// For data 01 03 'a' 'b' 'c' 01 02 'x' 'y' 90 00, off goes 0, 5, 9 and the
					// list is ["abc", "xy"].
					off += 2 + res[off + 1];

				} while (off < res.length - 2);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;

	}

	/**
	 * 删除容器
	 * 
	 * @param containerName
	 * @param userPin
	 * @return
	 */
	public int deleteContainer(String containerName, String userPin) {
		// verifyPin also selects the container, which tells the card which one to delete.
		if (verifyPin(containerName, userPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return SHCAException.CONTAINER_NOT_EXIST.getResCode();
		try {
			// INS 0x0E with no data; the target is the container selected during the PIN check.
			apduBuffer[0] = (byte) 0x00;
			apduBuffer[1] = (byte) 0x0E;
			apduBuffer[2] = (byte) 0x00;
			apduBuffer[3] = (byte) 0x00;
			apduBuffer[4] = (byte) 0x00;
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
					(short) 5);
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				return SHCAException.SUCCESS.getResCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return SHCAException.TRANSMIT_TIMEOUT.getResCode();
		}
		return SHCAException.NO_MATCH_ALIAS.getResCode();
	}

	/**
	 * 生成随机数
	 * 
	 * @param randomLen
	 * @return
	 */
	public byte[] genRandom(int randomLen) {
		apduBuffer[0] = (byte) 0x00;
		apduBuffer[1] = (byte) 0x84;
		apduBuffer[2] = (byte) 0x00;
		apduBuffer[3] = (byte) 0x00;
		// GET CHALLENGE (INS 0x84) with Le = randomLen; lengths over 255 are masked, so 256 would
		// request Le 0.
		apduBuffer[4] = (byte) (randomLen & 0xFF);
		try {
			byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
					(short) 5);

			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				// Strips the two status bytes, so an 8-byte request returns 8 bytes when the card
				// honours Le.
				return StringUtil.subBytes(res, (short) 0,
						(short) (res.length - 2));
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;

	}

	/***
	 * 
	 * @param cla
	 *            cla字节值
	 * 
	 * @param ins
	 *            ins字节值
	 * @param p1
	 *            p1字节值
	 * @param p2
	 *            p2字节值
	 * @param tempBuffer
	 *            待发送的数据包
	 * @param off
	 *            数据包长度
	 * @param needBlocks
	 *            消息体是否需要按照apdu协议拆分
	 */
	public byte[] transmitInCase4(byte cla, byte ins, byte p1, byte p2,
			byte[] tempBuffer, short off, boolean needBlocks) {
		// With needBlocks true every chunk carries a sequence number in P2, with bit 0x80 on the
		// last; the p2 argument is then unused.
		byte cmdIndex = 0x00;
		byte[] res = null;
		apduBuffer[0] = cla;
		apduBuffer[1] = ins;
		apduBuffer[2] = p1;
		short apduOff = 0;
		short apduLen = 0;
		// Sends tempBuffer[0..off) in 255-byte chunks; 300 bytes go as 255 bytes with P2 00 and
		// then 45 bytes with P2 80 when needBlocks is set.
		do {
			if (off - apduOff <= 255) {
				// With needBlocks false, only the last chunk carries p2; earlier full chunks still
				// use cmdIndex.
				if (needBlocks)
					apduBuffer[3] = (byte) (cmdIndex | 0x80);
				else
					apduBuffer[3] = p2;
				apduBuffer[4] = (byte) ((off - apduOff) & 0xFF);
				StringUtil.byteArrayCopy(tempBuffer, apduOff,
						apduBuffer, (short) 5, (short) (off - apduOff));
				apduLen = (short) (5 + off - apduOff);
				apduOff = off;
			} else {
				// Full chunks always use cmdIndex, so needBlocks only affects the final chunk.
				apduBuffer[3] = cmdIndex;
				apduBuffer[4] = (byte) 0xFF;
				StringUtil.byteArrayCopy(tempBuffer, apduOff,
						apduBuffer, (short) 5, (short) 255);
				apduOff += 255;
				apduLen = 260;
			}
			try {
				res = bleProvider.transmitAPDU(apduBuffer, (short) 0, apduLen);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// 0x9000 moves to the next chunk; 0x61 ends sending and moves to collecting; any other
			// status returns null.
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				cmdIndex++;
			} else if (StringUtil.checkSW1ofResp(res,
					(byte) 0x61)) {
				// Exiting here keeps res, so the gathering loop below starts from this 0x61
				// response.
				break;
			} else {
				return null;
			}
		} while (apduOff < off);
		// 循环取
		StringBuilder sb = new StringBuilder();

		// Gathers the final response data, following 0x61 status words with GET RESPONSE the same
		// way getres does.
		while (true) {
			if (StringUtil.checkSWofResp(res, (byte) 0x90,
					(byte) 0x00)) {
				sb.append(StringUtil
						.byteArrayToHexString(res, 0, res.length - 2));
				break;
			} else if (StringUtil.checkSW1ofResp(res,
					(byte) 0x61)) {
				sb.append(StringUtil
						.byteArrayToHexString(res, 0, res.length - 2));
				apduBuffer[0] = (byte) 0x00;
				apduBuffer[1] = (byte) 0xC0;
				apduBuffer[2] = 0x00;
				apduBuffer[3] = 0x00;
				apduBuffer[4] = res[res.length - 1];// Le = 接收到的最后一个字节的值

				try {
					res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
							(short) 5);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				if (StringUtil.checkSW1ofResp(res,
						(byte) 0x61)
						|| StringUtil.checkSWofResp(res,
								(byte) 0x90,
								(byte) 0x00))
					continue;
				else
					break;

			} else {
				return null;
			}
		}

		return StringUtil.hexStringToByteArray(sb.toString());

	}

	/****
	 * 公钥加密(RSA)
	 * 
	 * @param containName
	 *            容器名称
	 * @param keyType
	 *            1：签名证书 0：加密证书
	 * @param inData
	 *            待加密的数据域
	 */
	public byte[] pubKeyEncryption(String containName, byte keyType,
			byte[] inData) {
		if (!selectcontainer(containName))
			return null;
		final byte[] tempBuffer = new byte[3000];
		short off = 0;
		// The plaintext goes as one TLV; the 3000-byte buffer bounds its size.
		tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
		StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off,
				(short) inData.length);
		off += inData.length;
		byte[] temp = transmitInCase4((byte) 0x80,
				(byte) 0x4C, keyType, (byte) 0x00,
				tempBuffer, off, true);
		if (temp != null) {
			// The result is one TLV; only its value, the ciphertext, is returned.
			byte tlWidth = TLVTools.getTLWidth(temp, (short) 0);
			short vLenth = TLVTools.getValueLength(temp, (short) 0);

			return StringUtil.subBytes(temp, (short) tlWidth, vLenth);// 取加密返回数据
		}
		return null;

	}

	/*****
	 * 私钥解密(RSA)
	 * 
	 * @param containerName
	 *            容器名称
	 * @param keyType
	 *            1：签名证书 0：加密证书
	 * @param encryptedData
	 *            待解密的数据域
	 * @param containerPin
	 *            容器pin
	 * @return
	 */
	public byte[] priKeyDecryption(String containerName, byte keyType,
			byte[] encryptedData, String containerPin) {
		if (verifyPin(containerName, containerPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return null;
		final byte[] tempBuffer = new byte[3000];
		short off = 0;
		// The ciphertext TLV uses TAG_ENCRYPT_OR_SIGNNED_TEXT, the tag the verify methods use for
		// signatures.
		tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_OR_SIGNNED_TEXT;
		off = TLVTools
				.setLength(tempBuffer, off, (short) encryptedData.length);
		StringUtil.byteArrayCopy(encryptedData, (short) 0, tempBuffer, off,
				(short) encryptedData.length);
		off += encryptedData.length;
		byte[] temp = transmitInCase4((byte) 0x80,
				(byte) 0x48, keyType, (byte) 0x00,
				tempBuffer, off, true);
		// Returned as the card sent it, without the TLV unwrapping the other crypto methods apply.
		return temp;
	}

	/***
	 * 对称加密算法（ECB）
	 * 
	 * @param keyValue
	 *            密钥值
	 * @param inData
	 *            原文数据域
	 * @param mode
	 *            0：加密 1：解密
	 * @param algType
	 *            0：SM1 1：SSF33 2：DES 3：3DES
	 * @return
	 */
	public byte[] calcWithSymAlgECB(byte[] keyValue, byte[] inData,
			byte mode, byte algType) {
		final byte[] tempBuffer = new byte[3000];
		short off = 0;
		tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_SKEY;
		off = TLVTools.setLength(tempBuffer, off, (short) keyValue.length);
		StringUtil.byteArrayCopy(keyValue, (short) 0, tempBuffer, off,
				(short) keyValue.length);
		off += keyValue.length;
		if (mode == 0)
			tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		else
			tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_OR_SIGNNED_TEXT;
		off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
		StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off,
				(short) inData.length);
		off += inData.length;
		// P1 encodes direction and algorithm: 0x00, 0x01, 0x02 to encrypt and 0x20, 0x21, 0x22 to
		// decrypt; algType 2 and 3 both map to 0x02 or 0x22.
		byte p1 = 0x00;
		if (mode == 0) {
			if (algType == 0)
				p1 = 0x00;
			else if (algType == 1)
				p1 = 0x01;
			else
				p1 = 0x02;

		} else {
			if (algType == 0)
				p1 = 0x20;
			else if (algType == 1)
				p1 = 0x21;
			else
				p1 = 0x22;
		}
		// CLA 0x00 here, unlike the 0x80 class used by the key and signature commands.
		byte[] temp = transmitInCase4((byte) 0x00,
				(byte) 0xE1, p1, (byte) 0x00, tempBuffer,
				off, true);
		if (temp != null) {
			byte tlWidth = TLVTools.getTLWidth(temp, (short) 0);
			short vLenth = TLVTools.getValueLength(temp, (short) 0);
			// The card's result is unwrapped from its single TLV before returning.
			return StringUtil.subBytes(temp, (short) tlWidth, vLenth);
		}
		return null;
	}

	/***
	 * 对称加密算法（CBC）
	 * 
	 * @param keyValue
	 *            密钥值
	 * @param inData
	 *            原文数据域
	 * @param ivData
	 *            初始向量
	 * @param mode
	 *            0：加密 1：解密
	 * @param algType
	 *            0：SM1 1：SSF33 2：DES 3：3DES
	 * @return
	 */
	public byte[] calcWithSymAlgCBC(byte[] keyValue, byte[] inData,
			byte[] ivData, byte mode, byte algType) {
		final byte[] tempBuffer = new byte[3000];
		short off = 0;
		tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_SKEY;
		off = TLVTools.setLength(tempBuffer, off, (short) keyValue.length);
		StringUtil.byteArrayCopy(keyValue, (short) 0, tempBuffer, off,
				(short) keyValue.length);
		off += keyValue.length;
		if (mode == 0)
			tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		else
			tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_OR_SIGNNED_TEXT;
		off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
		StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off,
				(short) inData.length);
		off += inData.length;
		// The IV is appended as a third TLV after the key and the data.
		tempBuffer[off++] = SDKConstant.TAG_INITIAL_IV;
		off = TLVTools.setLength(tempBuffer, off, (short) ivData.length);
		StringUtil.byteArrayCopy(ivData, (short) 0, tempBuffer, off,
				(short) ivData.length);
		off += ivData.length;
		// The CBC P1 values are the ECB ones plus 0x10: 0x10 to 0x12 to encrypt, 0x30 to 0x32 to
		// decrypt.
		byte p1 = 0x00;
		if (mode == 0) {
			if (algType == 0)
				p1 = 0x10;
			else if (algType == 1)
				p1 = 0x11;
			else
				p1 = 0x12;

		} else {
			if (algType == 0)
				p1 = 0x30;
			else if (algType == 1)
				p1 = 0x31;
			else
				p1 = 0x32;
		}
		byte[] temp = transmitInCase4((byte) 0x00,
				(byte) 0xE1, p1, (byte) 0x00, tempBuffer,
				off, true);
		if (temp != null) {
			byte tlWidth = TLVTools.getTLWidth(temp, (short) 0);
			short vLenth = TLVTools.getValueLength(temp, (short) 0);
			return StringUtil.subBytes(temp, (short) tlWidth, vLenth);
		}
		return null;
	}

	/****
	 * 签名
	 * 
	 * @param containerName
	 *            容器名称
	 * @param hashType
	 *            0：不杂凑 1：SM3 2：SHA1 3：SHA224 4：SHA256 5：SHA384 6：SHA512
	 * @param inData
	 *            待签名的原文
	 * @param containerPin
	 *            容器pin
	 * @return 签名值
	 */
	public byte[] signData(String containerName, int hashType, byte[] inData,
			String containerPin) {
		if (verifyPin(containerName, containerPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return null;
		try {
			final byte[] tempBuffer = new byte[3000];
			short off = 0;
			tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
			off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
			StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off,
					(short) inData.length);
			off += inData.length;

			// P1 is hashType + 1, so the documented 0 (no hashing) is sent as 1 and SHA-256, 4, as
			// 5.
			byte[] temp = transmitInCase4((byte) 0x80,
					(byte) 0x4E, (byte) (hashType + 1),
					(byte) 0x00, tempBuffer, off, true);
			if (temp == null)
				return null;
			byte tlWidth = TLVTools.getTLWidth(temp, (short) 0);
			short vLenth = TLVTools.getValueLength(temp, (short) 0);
			return StringUtil.subBytes(temp, (short) tlWidth, vLenth);
		} catch (Exception e) {
			return null;
		}
	}

	/****
	 * 对摘要值签名
	 * 
	 * @param containerName
	 *            容器名称
	 * @param hashType
	 *            0：SHA1摘要(RSA补位) 1：SHA256摘要(RSA补位) 其他：不补位
	 * @param inData
	 *            待签名的摘要值
	 * @param containerPin
	 *            容器pin
	 * @return 签名值
	 */
	public byte[] signDataWithHash(String containerName, int hashType, byte[] inData,
			String containerPin) {
		if (verifyPin(containerName, containerPin) == SHCAException.CONTAINER_NOT_EXIST.getResCode())
			return null;
		try {
			final byte[] tempBuffer = new byte[3000];
			short off = 0;
		    byte[] paddingbuf;
		    // hashType 0 and 1 pad the digest locally into a 256-byte block, sized for a 2048-bit
		    // RSA key.
		    if(hashType==0){
		    	paddingbuf = computeRSASign(inData,(byte) 0, (short) inData.length,256);	
		    	tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		    	// 82 01 00 is the long-form TLV length for 256, matching the padded block.
		    	tempBuffer[off++] = (byte) (0x82);
		    	tempBuffer[off++] = (byte) (1);
		    	tempBuffer[off++] = (byte) (0);

		    	StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off,
		    			(short) 256);
		    	off += 256;
		    }
		    else if(hashType == 1) {
		    	paddingbuf = computeRSASha256Sign(inData,(byte) 0, (short) inData.length,256);	
		    	tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		    	tempBuffer[off++] = (byte) (0x82);
		    	tempBuffer[off++] = (byte) (1);
		    	tempBuffer[off++] = (byte) (0);

		    	StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off,
		    			(short) 256);
		    	off += 256;
		    }
		    else {
		    	tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		    	off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
		    	StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off,
					(short) inData.length);
		    	off += inData.length;
		    }
			

			// P1 is hashType itself here, unlike signData, which sends hashType + 1.
			byte[] temp = transmitInCase4((byte) 0x80,
					(byte) 0x4E, (byte) hashType,
					(byte) 0x00, tempBuffer, off, true);
			if (temp == null)
				return null;
			byte tlWidth = TLVTools.getTLWidth(temp, (short) 0);
			short vLenth = TLVTools.getValueLength(temp, (short) 0);
			return StringUtil.subBytes(temp, (short) tlWidth, vLenth);
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * RSA补位
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param keyLength
	 * @return
	 */
	private byte[] computeRSASign(byte[] buffer, byte offset, short length,
			int keyLength) {
		// Padding length: with a 20-byte digest and a 15-byte prefix, 256 - 20 - 15 - 3 = 218
		// bytes of 0xFF.
		short psLength = (short) (keyLength - length - SDKConstant.PKCS_1_DER_CODE_LENGTH - 3);
		short off = 0;
		// The block starts 00 01, then the 0xFF run, then a 00 separator before the prefix.
		tempbuf[off] = 0x00;
		tempbuf[off + 1] = 0x01;
		// psLength is not checked, so a digest too long for keyLength gives a negative or invalid
		// fill count.
		StringUtil.arrayFillWithBytes(tempbuf, (short) (off + 2),
				psLength, (byte) 0xFF);
		off += psLength + 2;
		// After the fill, off is psLength + 2; the separator goes there and off moves to the
		// prefix start.
		tempbuf[off++] = 0x00;
		StringUtil.byteArrayCopy(PKCS_1_DER_CODE, (short) 0, tempbuf,
				off, SDKConstant.PKCS_1_DER_CODE_LENGTH);
		// Byte 1 of the prefix becomes length + 13, 33 for a 20-byte digest.
		tempbuf[off + 1] = (byte) (length + 13);
		// The last prefix byte becomes the digest length, so the digest follows directly after it.
		tempbuf[off + SDKConstant.PKCS_1_DER_CODE_LENGTH - 1] = (byte) length;
		off += SDKConstant.PKCS_1_DER_CODE_LENGTH;
		StringUtil.byteArrayCopy(buffer, (short) (offset & 0xFF), tempbuf,
				off, length);
		// Returns the shared tempbuf, 300 bytes long; callers copy only its first 256 bytes, and
		// the next padding call overwrites it.
		return tempbuf;
	}
	private byte[] computeRSASha256Sign(byte[] buffer, byte offset, short length,
			int keyLength) {
		// Same layout as computeRSASign with the SHA-256 prefix; for a 32-byte digest and a
		// 19-byte prefix, psLength is 256 - 32 - 19 - 3 = 202.
		short psLength = (short) (keyLength - length - SDKConstant.PKCS_1_SHA_256_DER_CODE_LENGTH - 3);
		short off = 0;
		tempbuf[off] = 0x00;
		tempbuf[off + 1] = 0x01;
		StringUtil.arrayFillWithBytes(tempbuf, (short) (off + 2),
				psLength, (byte) 0xFF);
		off += psLength + 2;
		tempbuf[off++] = 0x00;
		StringUtil.byteArrayCopy(PKCS_1_DER_SHA256_CODE, (short) 0, tempbuf,
				off, SDKConstant.PKCS_1_SHA_256_DER_CODE_LENGTH);
		// Byte 1 becomes length + 17, 49 for a 32-byte digest.
		tempbuf[off + 1] = (byte) (length + 17);
		tempbuf[off + SDKConstant.PKCS_1_SHA_256_DER_CODE_LENGTH - 1] = (byte) length;
		off += SDKConstant.PKCS_1_SHA_256_DER_CODE_LENGTH;
		StringUtil.byteArrayCopy(buffer, (short) (offset & 0xFF), tempbuf,
				off, length);
		return tempbuf;
	}
	/****
	 * 验签
	 * 
	 * @param containername
	 *            容器名称
	 * @param signData
	 *            原文数据
	 * @param signedValue
	 *            签名后的数据
	 * @param hashType
	 *            0：不杂凑 1：SM3 2：SHA1 3：SHA224 4：SHA256 5：SHA384 6：SHA512
	 * @return
	 */
	public boolean verifySignedData(String containername, byte[] signData,
			byte[] signedValue, int hashType) {

		final byte[] tempBuffer = new byte[3000];
		short off = 0;
		tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
		off = TLVTools.setLength(tempBuffer, off, (short) signData.length);
		StringUtil.byteArrayCopy(signData, (short) 0, tempBuffer, off,
				(short) signData.length);
		off += signData.length;
		tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_OR_SIGNNED_TEXT;
		off = TLVTools.setLength(tempBuffer, off, (short) signedValue.length);
		StringUtil.byteArrayCopy(signedValue, (short) 0, tempBuffer, off,
				(short) signedValue.length);
		off += signedValue.length;

		// Sends the original and signature TLVs in chunks, using the same final-chunk flag in P2
		// as transmitInCase4.
		byte cmdIndex = 0x00;
		apduBuffer[0] = (byte) 0x80;
		apduBuffer[1] = (byte) 0x49;
		// P1 is hashType + 1, mirroring signData.
		apduBuffer[2] = (byte) (hashType + 1);
		short apduOff = 0;
		short apduLen = 0;
		do {
			if (off - apduOff <= 255) {
				apduBuffer[3] = (byte) (cmdIndex | 0x80);
				apduBuffer[4] = (byte) ((off - apduOff) & 0xFF);
				StringUtil.byteArrayCopy(tempBuffer, apduOff,
						apduBuffer, (short) 5, (short) (off - apduOff));
				apduLen = (short) (5 + off - apduOff);
				apduOff = off;
			} else {
				apduBuffer[3] = cmdIndex;
				apduBuffer[4] = (byte) 0xFF;
				StringUtil.byteArrayCopy(tempBuffer, apduOff,
						apduBuffer, (short) 5, (short) 255);
				apduOff += 255;
				apduLen = 260;
			}
			try {
				byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
						apduLen);
				// Success of the verification is read only from status words; no response data is
				// checked.
				if (StringUtil.checkSWofResp(res, (byte) 0x90,
						(byte) 0x00)) {
					cmdIndex++;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} while (apduOff < off);
		// True only when every chunk, including the last, got 0x9000.
		return true;
	}
	public boolean verifySignedDataWithHash(String containername, byte[] signData,
			byte[] signedValue, int hashType) {

		final byte[] tempBuffer = new byte[3000];
		short off = 0;
		byte[] paddingbuf;
		// hashType 0 and 1 rebuild the same 256-byte padded block that signDataWithHash sends, so
		// the card compares like with like.
		if (hashType == 0) {

			paddingbuf = computeRSASign(signData, (byte) 0,
					(short) signData.length, 256);
			tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
			tempBuffer[off++] = (byte) (0x82);
			tempBuffer[off++] = (byte) (1);
			tempBuffer[off++] = (byte) (0);

			StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off,
					(short) 256);
			off += 256;
		} else if (hashType == 1) {
			paddingbuf = computeRSASha256Sign(signData, (byte) 0,
					(short) signData.length, 256);
			tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
			tempBuffer[off++] = (byte) (0x82);
			tempBuffer[off++] = (byte) (1);
			tempBuffer[off++] = (byte) (0);

			StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off,
					(short) 256);
			off += 256;
		} else {
			tempBuffer[off++] = SDKConstant.TAG_ORIGINAL_TEXT;
			off = TLVTools.setLength(tempBuffer, off, (short) signData.length);
			StringUtil.byteArrayCopy(signData, (short) 0, tempBuffer, off,
					(short) signData.length);
			off += signData.length;
		}
		// The signature is appended after the original-data TLV under TAG_ENCRYPT_OR_SIGNNED_TEXT.
		tempBuffer[off++] = SDKConstant.TAG_ENCRYPT_OR_SIGNNED_TEXT;
		off = TLVTools.setLength(tempBuffer, off, (short) signedValue.length);
		StringUtil.byteArrayCopy(signedValue, (short) 0, tempBuffer, off,
				(short) signedValue.length);
		off += signedValue.length;

		byte cmdIndex = 0x00;
		apduBuffer[0] = (byte) 0x80;
		apduBuffer[1] = (byte) 0x49;
		// P1 is always 0 here, whatever hashType was passed; hashType only chooses the local
		// padding.
		apduBuffer[2] = (byte) 0x00;
		short apduOff = 0;
		short apduLen = 0;
		do {
			if (off - apduOff <= 255) {
				apduBuffer[3] = (byte) (cmdIndex | 0x80);
				apduBuffer[4] = (byte) ((off - apduOff) & 0xFF);
				StringUtil.byteArrayCopy(tempBuffer, apduOff,
						apduBuffer, (short) 5, (short) (off - apduOff));
				apduLen = (short) (5 + off - apduOff);
				apduOff = off;
			} else {
				apduBuffer[3] = cmdIndex;
				apduBuffer[4] = (byte) 0xFF;
				StringUtil.byteArrayCopy(tempBuffer, apduOff,
						apduBuffer, (short) 5, (short) 255);
				apduOff += 255;
				apduLen = 260;
			}
			try {
				byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0,
						apduLen);
				if (StringUtil.checkSWofResp(res, (byte) 0x90,
						(byte) 0x00)) {
					cmdIndex++;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} while (apduOff < off);
		return true;
	}
}
