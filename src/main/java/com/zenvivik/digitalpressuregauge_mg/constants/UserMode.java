package com.zenvivik.digitalpressuregauge_mg.constants;

/**
 * 使用模式
 */
public enum UserMode {
    /**
     * 普通用户
     */
    NORMAL_USER,

    /**
     * 测量用户
     */
    MEASURE_USER,
}
