/*
 * Client kinds: plain android, or android with a new window.
 */
package com.Belvaren.Enum;

/**
 * 客户端类型
 */
public enum ClientType {
	android, androidNewWindow;
}
