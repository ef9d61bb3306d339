/*
 * Maps each SDK result to a numeric code and a Chinese description. It is an enum, not a
 * Throwable, so results can only be returned, not thrown.
 */
package com.ellato.sdkShanghaiCA;

/**
 * SDK封装返回码的枚举类
 * 
 */
public enum SHCAException {

	/**
	 * SUCCESS is 0 and FAILED is 1; specific errors start at 1000, and 1003 is not assigned.
	 */
	FAILED(1, "执行失败"),
	SUCCESS(0, "执行成功"),
	
	BLE_NOT_Support(1000, "手机不支持蓝牙"),
	BLE_NOT_OPEN(1001, "手机支持蓝牙但未开启"),
	BLE_NOT_CONNECT(1002, "蓝牙未连接或已断开"),
	
	CONTAINER_BLOCKED_TEMPORARY(1004, "容器已被临时锁定"),
	SERVICE_BLOCKED(1005, "服务已被锁定"),
	PIN_UN_VERIFY(1006,"请先验证PIN"),

	DATA_INVALID(1007, "数据格式有误"),
	LACK_OF_SPACE(1008, "空间不足"),
	
	CONTAINER_NOT_EXIST(1009, "容器不存在"),
	GET_SERVICE_FAILED(1010, "获取服务失败"),
	KEY_PIN_INVALID(1011, "PIN无效"),
	KEY_PIN_NO_MATCH(1012, "PIN不正确"),
	TRANSMIT_TIMEOUT(1013, "与蓝牙key通信超时"),
	EVENT_SET_ERROR(1014,"环境初始化失败"),
	
	INVALID_PARAMETER(1015,"参数错误"),
	KEY_TYPE_ERROR(1016,"没有匹配的证书用途"),
	NO_LOGIN(1017,"未登录"),
	CERT_INVALID(1018,"证书非法"),
	CERT_SAVE_EXCEPTION(1019,"证书存储异常"),
	CREATE_CONTAINER_ERROR(1020,"创建容器失败"),
	NO_MATCH_ALIAS(1021,"没有找到匹配的容器名");
	
	SHCAException(int resCode, String resDesc) {
		this.resCode = resCode;
		this.resDesc = resDesc;
	}

	private final int resCode;
	private final String resDesc;

	public int getResCode() {
		return resCode;
	}

	public String getResDesc() {
		return resDesc;
	}

	/**
	 * Returns the description, not the constant's name, of the first matching code, or an empty
	 * string when none matches, as with 1003.
	 */
	public static String getEnumName(int code) {
		for (SHCAException item : SHCAException.values()) {
			if (item.getResCode() == code)
				return item.resDesc;
		}
		return "";
	}
}
