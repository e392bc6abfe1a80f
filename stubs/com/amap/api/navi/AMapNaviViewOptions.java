/*
 * 替身：代替外部导航库的 com.amap.api.navi.AMapNaviViewOptions（其 jar 只含此处无法加载的原生库）。
 * 导航界面的设置，只有屏幕常亮一项。
 */
package com.amap.api.navi;

public class AMapNaviViewOptions {

    boolean screenAlwaysBright = true;

    public void setScreenAlwaysBright(boolean bright) {
        screenAlwaysBright = bright;
    }
}
