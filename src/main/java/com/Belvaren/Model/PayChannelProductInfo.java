/*
 * Plain holder pairing a product id, appId and default price with its channel.
 */
package com.Belvaren.Model;

/**
 * 支付渠道下的商品
 */
public class PayChannelProductInfo {

	public PayChanelInfo payChanelInfo;
	public String productId;
	public String appId;
	public String productDefaultPrice;
}
