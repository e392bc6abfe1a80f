/*
 * 替身：代替外部导航库的 com.amap.api.navi.AMapNavi（导航引擎，其 jar 只含此处无法加载的原生库）。
 * 不算真实路线：起点和终点都有时即视为规划成功并给出新的路线id，否则规划失败；
 * 有路线时 startNavi 通知开始导航。所有回调都投递到主线程，已移除的监听不再回调。
 */
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapNavi {

    //没有起点或终点时的规划失败码
    private static final int ERROR_NO_POINT = -1;

    private static final int EVENT_INIT = 0;
    private static final int EVENT_ROUTE_SUCCESS = 1;
    private static final int EVENT_ROUTE_FAILURE = 2;
    private static final int EVENT_START_NAVI = 3;

    private static AMapNavi sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private int routeId = 0;
    //当前路线id，0 表示还没有路线
    private int currentRouteId = 0;

    private AMapNavi() {
    }

    /**
     * The context is ignored here, whereas the library uses it to set up its navigation engine.
     */
    public static synchronized AMapNavi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AMapNavi();
        }
        return sInstance;
    }

    /**
     * 添加监听；引擎就绪后回调 onInitNaviSuccess
     */
    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        post(Collections.singletonList(listener), EVENT_INIT, 0);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /**
     * 驾车路线规划
     * @return 是否规划成功
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        // wayPoints and strategy are ignored, so any non-empty start and end succeed. The library
        // routes through the way points under the given strategy.
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            currentRouteId = 0;
            post(listeners, EVENT_ROUTE_FAILURE, ERROR_NO_POINT);
            return false;
        }
        currentRouteId = ++routeId;
        post(listeners, EVENT_ROUTE_SUCCESS, currentRouteId);
        return true;
    }

    /**
     * 按上次的起终点重新规划
     */
    public boolean reCalculateRoute(int strategy) {
        if (currentRouteId == 0) {
            post(listeners, EVENT_ROUTE_FAILURE, ERROR_NO_POINT);
            return false;
        }
        currentRouteId = ++routeId;
        post(listeners, EVENT_ROUTE_SUCCESS, currentRouteId);
        return true;
    }

    /**
     * 把各项偏好合成一个策略值（每项一位）
     */
    public int strategyConvert(boolean avoidCongestion, boolean avoidHighway, boolean avoidCost,
                               boolean prioritiseHighway, boolean multipleRoute) {
        int strategy = 0;
        if (avoidCongestion) strategy |= 1;
        if (avoidHighway) strategy |= 2;
        if (avoidCost) strategy |= 4;
        if (prioritiseHighway) strategy |= 8;
        if (multipleRoute) strategy |= 16;
        return strategy;
    }

    //设置车牌；替身不按车牌限行规划
    public void setCarNumber(String province, String number) {
    }

    /**
     * 开始导航；没有规划好的路线时返回 false
     */
    public boolean startNavi(int type) {
        if (currentRouteId == 0) {
            return false;
        }
        // Only a callback is sent. The library's startNavi also produces location and guidance
        // updates, which never arrive here.
        post(listeners, EVENT_START_NAVI, type);
        return true;
    }

    //替身没有在走的导航，停止时无事可做
    public void stopNavi() {
    }

    public void destroy() {
        listeners.clear();
        currentRouteId = 0;
        synchronized (AMapNavi.class) {
            sInstance = null;
        }
    }

    //把事件投递到主线程，回调时仍在监听的才收到
    private void post(List<AMapNaviListener> targets, final int event, final int value) {
        for (final AMapNaviListener listener : new ArrayList<>(targets)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!listeners.contains(listener)) {
                        return;
                    }
                    switch (event) {
                        case EVENT_INIT:
                            listener.onInitNaviSuccess();
                            break;
                        case EVENT_ROUTE_SUCCESS:
                            listener.onCalculateRouteSuccess(new int[]{value});
                            break;
                        case EVENT_ROUTE_FAILURE:
                            listener.onCalculateRouteFailure(value);
                            break;
                        case EVENT_START_NAVI:
                            listener.onStartNavi(value);
                            break;
                    }
                }
            });
        }
    }
}
