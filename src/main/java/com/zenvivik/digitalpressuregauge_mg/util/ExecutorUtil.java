package com.zenvivik.digitalpressuregauge_mg.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for Bluetooth writes and file work, kept off the main thread.
 */
public class ExecutorUtil {
    public static ExecutorService executor = Executors.newCachedThreadPool();
}
