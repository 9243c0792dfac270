/*
 * Static holders for the current interface instance and the activity context.
 */
package com.Belvaren.Unity;

import android.app.Activity;

/**
 * Unity脚本调用SDK的入口，由MainActivity设置
 */
public class UnityInterFace {
    public static UnityInterFace current;
    public static Activity context;
}
