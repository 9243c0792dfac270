/*
 * Lists the payment channels a purchase can go through, and converts each one to and from an
 * integer code that is simply its position in the list, so inserting or reordering constants
 * changes every later code.
 */
package com.Belvaren.Enum;

/**
 * 支付渠道
 */
public enum PayChannel {
	/**PAYPAL*/
	PAYPAL_EC,
	/**支付宝网页版*/
	ALIPAY_WEB, 
	/**易宝支付网页版*/
	YEEPAY_WEB, 
	/**MyCard网页版*/
	MYCARD_WEB, 
	/**财付通网页版*/
	TENPAY_WEB, 
	/**Mo9支付*/
	MO9, 
	/**唐树支付*/
	TAPJOY, 
	/**龙旗支付*/
	LONGQI_NATIVE,
	/**韩国LG*/
	KRLG , 
	/**韩国SKT*/
	KRSKT , 
	/**韩国KT*/
	KRKT ,
	/**韩国NHN*/
	KRNHN ,
	/**Google IAP*/
	GOOGLE_IAP,
	/**广点通支付*/
	ADWAYS_NATIVE,
	/** 支付宝移动支付**/
	ALIPAY_NATIVE,
	/**paypal支付**/
	payPal,
	/**银联支付**/
	UNION,
	/**搜狐支付**/
	SOHU,
	/**OneCard支付**/
	Onecard;
	
	/**
	 * Returns the position in the list, e.g. ALIPAY_WEB gives 1 and Onecard gives 18.
	 */
	public int getValue() {
    	return this.ordinal();
    }

    /**
     * Reverses getValue by indexing the values array; anything outside 0 to 18 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static PayChannel forValue(int value) {
    	return values()[value];
    }
}
