/*
 * 替身：代替外部导航库的 com.amap.api.navi.AMapNaviViewListener（其 jar 只含此处无法加载的原生库）。
 * 导航界面的回调，只保留本应用用到的两个。
 */
package com.amap.api.navi;

public interface AMapNaviViewListener {

    //取消导航
    void onNaviCancel();

    //返回键，返回 true 表示已处理
    boolean onNaviBackClick();
}
