/*
 * Stores the application Context in a static field during onCreate so that static helpers such as
 * DensityUtils can reach resources. getAppContext returns null before onCreate runs.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import android.app.Application;
import android.content.Context;

/**
 * 应用程序上下文：可以用于程序中为静态方法传递 Context
 */
public class MyApplication extends Application {
    /**
     * 静态 Context 可以跨越程序的生命周期
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
