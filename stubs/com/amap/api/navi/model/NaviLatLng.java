/*
 * 替身：代替外部导航库的 com.amap.api.navi.model.NaviLatLng（其 jar 只含此处无法加载的原生库）。
 * 导航用的经纬度点。
 */
package com.amap.api.navi.model;

public class NaviLatLng {

    private final double latitude;
    private final double longitude;

    public NaviLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
