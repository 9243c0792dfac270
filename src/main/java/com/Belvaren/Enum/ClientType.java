package com.Belvaren.Enum;

/**
 * 客户端类型
 */
public enum ClientType {
	android, androidNewWindow;
	
	public int getValue() {
    	return this.ordinal();
    }

    public static ClientType forValue(int value) {
    	return values()[value];
    }
}
