/*
 * Constants for an APDU select command, and the single-byte tags that label fields in container
 * and applet data. Container tags use 0x01 and 0xC1 to 0xD4, and applet tags use 0x02 to 0x0C, so
 * no byte value appears twice and one tag byte identifies one field.
 */
package com.ellato.sdkShanghaiCA;

public class SDKConstant {

    /**
     * Holds the same bytes as the SELECT_AID field in NzBleUtil.
     */
    public static final byte[] CMD_SELECT_AID = {0, (byte) 0xa4, 0x04, 0x00, 0x06, 0x11, 0x22, 0x33, 0x44, 0x55,
            0x66,};
    /**
     * Package-private, like the length below, so only classes in com.ellato.sdkShanghaiCA can read
     * it.
     */
    static final byte PKCS_1_DER_CODE_LENGTH = (byte) 0x0F;


    static final byte PKCS_1_SHA_256_DER_CODE_LENGTH = 0x13;        // DER前缀+SHA256的长度19

    // container tag
    public static final byte TAG_CONTAINER_NAME = 0x01;
    public static final byte TAG_KEY_TYPE = (byte) 0xC1;
    public static final byte TAG_N = (byte) 0xC2;
    public static final byte TAG_E = (byte) 0xC3;
    public static final byte TAG_P = (byte) 0xC4;
    public static final byte TAG_Q = (byte) 0xC5;
    public static final byte TAG_DP = (byte) 0xC6;
    public static final byte TAG_DQ = (byte) 0xC7;
    public static final byte TAG_PQ = (byte) 0xC8;
    public static final byte TAG_SM2PUB = (byte) 0xC9;
    public static final byte TAG_X509_CERTIFICATION = (byte) 0xCB;
    public static final byte TAG_ORIGINAL_TEXT = (byte) 0xCC;
    public static final byte TAG_ENCRYPT_OR_SIGNNED_TEXT = (byte) 0xCD;
    public static final byte TAG_DIGEST_ALG_TYPE = (byte) 0xCE;
    public static final byte TAG_INITIAL_IV = (byte) 0xD0;
    /**
     * Listed after 0xD0 but numerically 0xCF, between the digest-algorithm and IV tags; 0xCA has
     * no tag.
     */
    public static final byte TAG_SSF33_KEY = (byte) 0xCF;
    public static final byte TAG_ENCRYPT_SKEY = (byte) 0xD1;
    public static final byte TAG_ENCRYPT_PUBKEY = (byte) 0xD2;
    public static final byte TAG_ENCRYPT_PRIKEY = (byte) 0xD3;
    public static final byte TAG_DATASHA1 = (byte) 0xD4;

    // applet tag
    public static final byte TAG_MANAGER_PWD = 0x02;
    public static final byte TAG_USER_PWD = 0x03;
    public static final byte TAG_PWD_REMAILS = 0x06;
    public static final byte TAG_MEDIUM_TYPE = 0x07;
    public static final byte TAG_PRODUCTOR_MEDIUM_INFO = 0x08;
    public static final byte TAG_SERIALS_ID = 0x09;
    public static final byte TAG_SPACE_REMAIN = 0x0A;
    public static final byte TAG_FILE_NAME = 0x0B;
    public static final byte TAG_FILE_CONTENT = 0x0C;
}
