/*
 * Release channel values; googlePlay is the only one.
 */
package com.Belvaren.Enum;

/**
 * 发布渠道
 */
public enum ReleaseChannel {
	googlePlay;
}
