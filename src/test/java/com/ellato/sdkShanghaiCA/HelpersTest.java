package com.ellato.sdkShanghaiCA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellato.util.DesTools;
import com.ellato.util.StringUtil;
import com.ellato.util.TLVTools;

import java.io.InputStream;

import org.junit.Test;

public class HelpersTest {

	static byte[] testCert() throws Exception {
		try (InputStream in = HelpersTest.class.getResourceAsStream("/test-cert.der")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void certManagerReadsTheRsaKeyOfACertificate() throws Exception {
		CertManager manager = new CertManager();
		assertTrue(manager.parseCerX509(testCert()));
		String n = StringUtil.byteArrayToHexString(manager.getN());
		assertEquals(512, n.length());
		// The modulus as openssl printed it.
		assertTrue(n.startsWith("BB38E8B8463A377386A7989950E6B29F"));
		assertEquals("010001", StringUtil.byteArrayToHexString(manager.getE()));
		assertFalse(new CertManager().parseCerX509(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
	}

	@Test
	public void resultCodesHaveTheirNames() {
		assertEquals("PIN不正确", SHCAException.getEnumName(1012));
		assertEquals("", SHCAException.getEnumName(999));
	}

	@Test
	public void tlvLengthsInTheirOneTwoAndThreeByteForms() {
		int[] lengths = { 0x7F, 0x80, 300 };
		String[] heads = { "C17F", "C18180", "C182012C" };
		for (int i = 0; i < lengths.length; i++) {
			byte[] value = new byte[lengths[i]];
			byte[] buf = new byte[400];
			short end = TLVTools.appendTLV((byte) 0xC1, value, (short) 0, (short) value.length, buf, (short) 0);
			String head = heads[i];
			assertEquals(head, StringUtil.byteArrayToHexString(buf, 0, head.length() / 2));
			assertEquals(head.length() / 2 + lengths[i], end);
			assertEquals(lengths[i], TLVTools.getValueLength(buf, (short) 0));
			assertEquals(head.length() / 2, TLVTools.getTLWidth(buf, (short) 0));
		}
		byte[] buf = new byte[8];
		assertEquals(4, TLVTools.appendLV(new byte[] { 9, 8, 7, 6 }, (short) 1, (short) 3, buf, (short) 0));
		assertEquals("03080706", StringUtil.byteArrayToHexString(buf, 0, 4));
	}

	@Test
	public void desPaddingAndTripleDesKnownAnswer() {
		assertEquals("0102038000000000", StringUtil.byteArrayToHexString(
				DesTools.bytesPadding8000s(StringUtil.hexStringToByteArray("010203"))));
		// openssl des-ede-ecb -K 0123456789ABCDEFFEDCBA9876543210 -nopad
		assertEquals("1A4D672DCA6CB335", StringUtil.byteArrayToHexString(DesTools.encryptBy3DesECBNoPadding(
				StringUtil.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210"),
				StringUtil.hexStringToByteArray("0123456789ABCDEF"))));
	}
}
