/*
 * Wraps android.util.Log behind one static threshold, logLevel. debug prints only while logLevel
 * is below 2 (VERBOSE), and error only while it is below 5 (WARN). At the field's default of 0,
 * both print.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import android.util.Log;

/**
 * 自制可排布的Log工具,可以在各阶段控制Log的显示与隐藏
 */
public class AppLogger {
    /** Android SDK 中定义的Log.VERBOSE/Log.DEBUG/Log.INFO/Log.WARN/Log.ERROR/Log.ASSERT静态变量赋值为2/3/4/5/6/7 */
    /** 控制允许输出的Log级别，默认输出全部Log */
    private static int logLevel;

    public static void debug(String tag, String text) {
        if (Log.VERBOSE > logLevel) {
            Log.d(tag, text);
        }
    }

    public static void error(String tag, String text) {
        if (Log.WARN > logLevel) {
            Log.e(tag, text);
        }
    }

}
