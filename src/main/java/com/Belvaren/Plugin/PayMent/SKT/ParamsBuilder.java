/*
 * Joins pairs as key=value separated by '&', appending values as given; put("a","1").put("b","2")
 * yields a=1&b=2.
 */
package com.Belvaren.Plugin.PayMent.SKT;

/**
 * 组装IapPlugin的支付请求文本：key=value，以&分隔
 */
public class ParamsBuilder {

	private final StringBuilder sb = new StringBuilder();

	public ParamsBuilder put(String key, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(key).append('=').append(value);
		return this;
	}

	public String build() {
		return sb.toString();
	}
}
