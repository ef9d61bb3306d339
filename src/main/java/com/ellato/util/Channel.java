package com.ellato.util;

/**
 * 读卡器通道接口.
 * 
 */
public interface Channel {
    
    /**
     * 发送APDU.
     * 
     * @param apdu APDU 指令
     * @return 卡片返回结果
     * @throws Exception 发送失败将抛出异常
     */
    byte[] transiveAPDU(byte[] apdu) throws Exception;
}
