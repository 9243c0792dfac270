/*
 * Language values; CHS is the only one.
 */
package com.Belvaren.Enum;

/**
 * 语言
 */
public enum Language {
	CHS;
}
