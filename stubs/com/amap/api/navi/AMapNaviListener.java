/*
 * 替身：代替外部导航库的 com.amap.api.navi.AMapNaviListener（其 jar 只含此处无法加载的原生库）。
 * 导航引擎的回调，只保留本应用用到的几个。
 */
package com.amap.api.navi;

public interface AMapNaviListener {

    //引擎初始化失败
    void onInitNaviFailure();

    //引擎初始化成功
    void onInitNaviSuccess();

    //路线规划成功，ids 为路线id
    void onCalculateRouteSuccess(int[] ids);

    //路线规划失败
    void onCalculateRouteFailure(int errorCode);

    //开始导航
    void onStartNavi(int type);
}
