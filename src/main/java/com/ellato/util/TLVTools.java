package com.ellato.util;

/**
 * TLV命令工具.
 * 
 */
public class TLVTools {
    
    /**
     * 设置长度.
     * 
     * @param buf 数组
     * @param off 设置位置
     * @param length 长度
     * @return 写入长度后的新偏移位置
     */
    public static short setLength(byte[] buf, short off, short length) {
        // BER length form: below 0x80 a single byte holds the length itself.
        if(length < 0x80) {
            buf[off++] = (byte) length;
        } else if(length >= 0x80 && length < 0x100) {
            buf[off++] = (byte) 0x81;
            buf[off++] = (byte) length;
        } else {
            // 0x82 announces two length bytes, high byte first; 300 becomes 82 01 2C.
            buf[off++] = (byte) 0x82;
            buf[off++] = (byte) ((length >> 8) & 0xFF);
            buf[off++] = (byte) (length & 0xFF);
        }
        return off;
    }
    
    /**
     * 获得值的长度.
     * 
     * @param tlvBuff 缓冲区
     * @param off 获取位置
     * @return 值的长度
     */
    public static short getValueLength(byte[] tlvBuff, short off) {
        // off points at a one-byte tag, so the length field starts at off + 1.
        if(tlvBuff[(short) (off + 1)] == (byte) 0x81) {
            return StringUtil.byte2Short(tlvBuff[(short) (off + 2)]);
        } else if(tlvBuff[(short) (off + 1)] == (byte) 0x82) {
            // 82 01 2C gives 1 * 256 + 0x2C = 300.
            return (short) (StringUtil.byte2Short(tlvBuff[(short) (off + 2)]) * 256 + StringUtil
                    .byte2Short(tlvBuff[(short) (off + 3)]));
        } else {
            // 单字节长度
            return (short) (tlvBuff[(short) (off + 1)]);
        }
    }
    
    /**
     * 获得TL单元的总长度.
     * 
     * @param tlvBuff 缓冲区
     * @param off 获取位置
     * @return TL单元的总长度
     */
    public static byte getTLWidth(byte[] tlvBuff, short off) {
        // One tag byte plus one length byte; the 0x81 and 0x82 forms add one or two bytes.
        byte width = 2;
        if(tlvBuff[(short) (off + 1)] == (byte) 0x81) {
            width = 3;
        } else if(tlvBuff[(short) (off + 1)] == (byte) 0x82) {
            width = 4;
        }
        return width;
    }
    
    /**
     * 追加LV单元.
     * 
     * @param source source
     * @param sourceOff source off
     * @param sourceLen source length
     * @param target target
     * @param targetOff target offset
     * @return new offset
     */
    public static short appendLV(byte[] source, short sourceOff, short sourceLen,
            byte[] target, short targetOff) {
        // setLength returns where the value must start, so the copy uses its result.
        targetOff = setLength(target, targetOff, sourceLen);
        StringUtil.byteArrayCopy(source, sourceOff, target, targetOff, sourceLen);
        targetOff += sourceLen;
        return targetOff;
    }
    
    /**
     * @param tag Tag
     * @param source source
     * @param sourceOff source off
     * @param sourceLen source length
     * @param target target
     * @param targetOff target offset
     * @return new offset
     */
    public static short appendTLV(byte tag, byte[] source, short sourceOff, short sourceLen,
            byte[] target, short targetOff) {
        // The tag is one byte, matching the layout getTLWidth reads.
        target[targetOff++] = tag;
        targetOff = setLength(target, targetOff, sourceLen);
        StringUtil.byteArrayCopy(source, sourceOff, target, targetOff, sourceLen);
        targetOff += sourceLen;
        return targetOff;
    }
}
