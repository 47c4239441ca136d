/*
 * Holds one process-wide UserMode that starts as NORMAL_USER. setUserMode replaces it, and the two
 * checks compare against it. Passing null to setUserMode makes both checks return false.
 */
package com.zenvivik.digitalpressuregauge_mg.util;

import com.zenvivik.digitalpressuregauge_mg.constants.UserMode;

/**
 * 根据用户的模式控制相应的功能
 */
public class UserModeManager {

    /**
     * 当前用户模式，默认为普通用户
     */
    private static UserMode currentMode = UserMode.NORMAL_USER;

    public static void setUserMode(UserMode mode) {
        currentMode = mode;
    }

    /**
     * 判断当前的用户模式是否为普通用户
     * @return  true or false
     */
    public static boolean isNormalUser(){
        return currentMode == UserMode.NORMAL_USER;
    }

    /**
     * 判断当前的用户模式是否为测量用户
     * @return  true or false
     */
    public static boolean isMeasureUser(){
        return currentMode == UserMode.MEASURE_USER;
    }

}
