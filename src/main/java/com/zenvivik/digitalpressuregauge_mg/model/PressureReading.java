/*
 * A serializable record of one pressure value and its sequence number. FileUtils.saveTable writes
 * these inside an ArrayList and loadTable reads them back. index stays 0 until setIndex is called.
 */
package com.zenvivik.digitalpressuregauge_mg.model;

import java.io.Serializable;

/**
 * 读取压力数据
 */
public class PressureReading implements Serializable {
    /**
     * 序号
     */
    private int sequence;

    /**
     * 压力值
     */
    private float pressure;

    /**
     * 表格序号
     */
    private int index;

    public PressureReading(int sequence, float pressure) {
        this.sequence = sequence;
        this.pressure = pressure;
    }

    public float getPressure() {
        return pressure;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
