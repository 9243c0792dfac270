package com.Belvaren.Enum;

/**
 * 语言
 */
public enum Language {
	CHS;
	
	public int getValue() {
    	return this.ordinal();
    }

    public static Language forValue(int value) {
    	return values()[value];
    }
}
