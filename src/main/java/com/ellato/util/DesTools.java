package com.ellato.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES工具.
 * 
 */
public class DesTools {

	/**
	 * 补80，再补00至8字节的整数倍.
	 */
	public static byte[] bytesPadding8000s(byte[] data) {
		byte[] out = new byte[(data.length / 8 + 1) * 8];
		System.arraycopy(data, 0, out, 0, data.length);
		out[data.length] = (byte) 0x80;
		return out;
	}

	/**
	 * 双倍长密钥（16字节，按K1 K2 K1使用）3DES ECB加密，不补位.
	 */
	public static byte[] encryptBy3DesECBNoPadding(byte[] key, byte[] data) {
		byte[] desKey = new byte[24];
		System.arraycopy(key, 0, desKey, 0, 16);
		System.arraycopy(key, 0, desKey, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
