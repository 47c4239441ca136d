/*
 * Holds a single BlueManager connection in a static field, reachable from anywhere in the process.
 */
package com.zenvivik.digitalpressuregauge_mg.cache;

import com.zenvivik.digitalpressuregauge_mg.bluetooth.BlueManager;

public class ConnectionHolder {
    /**
     * 蓝牙连接对象缓存
     */
    public static BlueManager connection;
}
