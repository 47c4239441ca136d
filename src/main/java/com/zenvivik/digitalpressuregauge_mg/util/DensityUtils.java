/*
 * Multiplies dp by the display density, so 10dp at density 2.0 gives 20px. It needs
 * MyApplication.onCreate to have run first.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

/**
 * 程序运行在不同的手机上,需要考虑不同的分辨率,dp与px的转换
 */
public class DensityUtils {
    // dp转像素
    public static float dpToPx (float dp){
        final float scale = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
        return dp * scale;
    }
}
