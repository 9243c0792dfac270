package com.Belvaren.Enum;

/**
 * 发布渠道
 */
public enum ReleaseChannel {
	googlePlay;
	
	public int getValue() {
    	return this.ordinal();
    }

    public static ReleaseChannel forValue(int value) {
    	return values()[value];
    }
}
