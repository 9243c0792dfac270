/*
 * Integer pay results: 0 succeeded, 1 cancelled, -1 error.
 */
package com.Belvaren.Plugin.PayMent;

/**
 * 支付结果
 */
public class Constant {
	public static final int PAY_RESULT_SUCCEED = 0;
	public static final int PAY_RESULT_CANCLE = 1;
	public static final int PAY_RESULT_ERROR = -1;
}
