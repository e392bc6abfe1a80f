package com.galravio.bysk_jima.bean;

/**
 * 车辆位置
 */
public class LocationInfo {
    public double lat;
    public double lon;
}
