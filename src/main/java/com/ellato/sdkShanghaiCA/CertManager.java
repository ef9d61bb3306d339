/*
 * Parses an X.509 certificate, prints its main fields, and keeps the certificate and its RSA
 * public key in fields. parseCerX509 must succeed before getN or getE is called, because both read
 * pubkey. getN also relies on the kenLen that parsing computes through setKenLen.
 */
package com.ellato.sdkShanghaiCA;

import com.ellato.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertManager {
	RSAPrivateCrtKey prikey;

	RSAPublicKey pubkey;

	X509Certificate oCert;

	/**
	 * Modulus length in bytes, rounded down to a multiple of 128; it stays zero until setKenLen
	 * runs.
	 */
	short kenLen;

	public void setKenLen() {
		// BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, so a
		// 2048-bit modulus gives 257 bytes; 257 - 257 % 128 = 256 drops that byte.
		this.kenLen = (short) pubkey.getModulus().toByteArray().length;
		this.kenLen = (short) (kenLen - kenLen % 128);
	};

	public byte[] getN() {
		byte[] buff = pubkey.getModulus().toByteArray();
		// Keeps the last kenLen bytes, trimming the sign byte so that a 2048-bit modulus returns
		// exactly 256 bytes; arrays that are not longer are returned as they are.
		if (buff.length > kenLen) {
			buff = StringUtil.subBytes(buff,
					(short) (buff.length - this.kenLen), this.kenLen);
		}
		return buff;
	}

	public byte[] getE() {
		// Returns the minimal two's-complement bytes, so an exponent of 65537 comes back as 01 00
		// 01 with no padding.
		return pubkey.getPublicExponent().toByteArray();
	}

	public boolean parseCerX509(byte[] cert) {
		try {
			InputStream inStream = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// oCert is replaced here, before later steps that can still fail, so a false return
			// may leave a new oCert beside the previous pubkey and kenLen.
			oCert = (X509Certificate) cf.generateCertificate(inStream);

			inStream.close();
			String info = null;
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
			info = String.valueOf(oCert.getVersion()); // 得到证书版本
			System.out.println("证书版本:" + info);
			info = oCert.getSerialNumber().toString(16); // 得到证书序列号
			System.out.println("证书序列号:" + info);
			Date beforedate = oCert.getNotBefore(); // 得到证书生效日期
			info = dateformat.format(beforedate);

			System.out.println("证书生效日期:" + info);
			Date afterdate = oCert.getNotAfter(); // 得到证书失效日期
			info = dateformat.format(afterdate);
			System.out.println("证书失效日期:" + info);
			info = oCert.getSubjectDN().getName(); // 得到证书拥有者
			System.out.println("证书拥有者:" + info);
			info = oCert.getIssuerDN().getName(); // 得到证书颁发者
			System.out.println("证书颁发者:" + info);
			info = oCert.getSigAlgName(); // 得到证书签名算法
			System.out.println("证书签名算法:" + info);
			// A non-RSA key makes this cast throw, which the catch turns into a false return.
			pubkey = (RSAPublicKey) oCert.getPublicKey();

			System.out.println("公钥N:"
					+ StringUtil.byteArrayToHexString(pubkey.getModulus().toByteArray()));
			System.out.println("公钥E:"
					+ StringUtil.byteArrayToHexString(pubkey.getPublicExponent().toByteArray()));
			// Must run after pubkey is set, since it derives kenLen from the new modulus.
			setKenLen();
			return true;
		} catch (Exception e) {
			System.out.println("解析证书出错！");
		}
		return false;
	}
}
