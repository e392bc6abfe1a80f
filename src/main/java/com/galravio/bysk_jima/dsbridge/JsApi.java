/*
 * Connects the embedded web page to the screen that hosts it. Each page call arrives as a single
 * message object. The message is turned into a boolean, a string or a bean parsed from JSON, and
 * is then passed to the screen that created the bridge. The bridge also records the phone's
 * position from the GPS and network providers, so a navigation request can carry both the vehicle
 * position and the phone position. startLocationService and stopLocationService should be paired
 * over the screen's lifetime.
 */
package com.galravio.bysk_jima.dsbridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_jima.bean.LocationInfo;
import com.galravio.bysk_jima.bean.Search;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.interfas.OnWebAndNativeListener;
import com.galravio.bysk_jima.utils.LogUtil;
import com.google.gson.Gson;

/**
 * H5页面调用的原生方法(由 DWebView 注入页面), 每个方法把页面的数据转成对象交给 OnWebAndNativeListener
 */
public class JsApi {

    private Context mContext;
    private OnWebAndNativeListener mListener;
    private Gson mGson = new Gson();
    /**
     * Written by the location callback and read by page calls, which the WebView runs on its own
     * thread; it stays null until the first position update arrives.
     */
    private volatile LatLng mLatLng;    //手机当前位置

    /**
     * @param context 页面所在的界面, 同时实现 OnWebAndNativeListener
     */
    public JsApi(Context context) {
        this.mContext = context;
        // Throws ClassCastException if the context does not implement the listener interface.
        this.mListener = (OnWebAndNativeListener) context;
    }

    //手机位置变化时记下位置, 同一个监听重复注册只会替换原来的请求
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each update from either provider replaces the previous one, so the most recent
            // update wins.
            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 开始跟踪手机位置(导航的起点)
     */
    public void startLocationService() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Updates must be at least 5000 ms apart and need 10 m of movement. If the GPS request
            // throws, the network request after it is skipped too.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mLocationListener);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, mLocationListener);
        } catch (SecurityException e) {    //尚未授予定位权限
            LogUtil.e("定位失败:" + e);
        }
    }

    /**
     * 停止跟踪手机位置, 界面销毁时调用
     */
    public void stopLocationService() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Both registrations share one listener, so this single call ends updates from both
        // providers.
        lm.removeUpdates(mLocationListener);
    }

    private <T> T parse(Object msg, Class<T> clazz) {
        // A missing message yields null, and the listener receives that null unchanged.
        if (msg == null) {    //DWebView 已把 JSON 的 null 转成 null
            return null;
        }
        // The message's string form is read as the JSON text of the target bean.
        return mGson.fromJson(msg.toString(), clazz);
    }

    @JavascriptInterface
    public void onWebFinishLoad(Object msg) {
        mListener.onWebFinishLoad();
    }

    @JavascriptInterface
    public void onToView(Object msg) {
        mListener.onToView();
    }

    @JavascriptInterface
    public void onDrawIsShow(Object msg) {
        // String.valueOf turns null into "null", so a missing message, or any text other than
        // "true" in any case, becomes false.
        mListener.onDrawIsShow(Boolean.parseBoolean(String.valueOf(msg)));
    }

    @JavascriptInterface
    public void onGetUserInfo(Object msg) {
        mListener.onGetUserInfo(parse(msg, User.class));
    }

    @JavascriptInterface
    public void onGetVehicleInfo(Object msg) {
        mListener.onGetVehicleInfo(parse(msg, Vehicle.class));
    }

    @JavascriptInterface
    public void onVideoFileSearch(Object msg) {
        mListener.onVideoFileSearch(parse(msg, Search.class));
    }

    @JavascriptInterface
    public void onIntercom(Object msg) {
        mListener.onIntercom();
    }

    @JavascriptInterface
    public void onNoVeh(Object msg) {
        mListener.onNoVeh();
    }

    @JavascriptInterface
    public void onHeaderViewToPlayView(Object msg) {
        // A null message reaches the listener as the text "null".
        mListener.onHeaderViewToPlayView(String.valueOf(msg));
    }

    @JavascriptInterface
    public void onPlayVideo(Object msg) {
        mListener.onPlayVideo(parse(msg, Vehicle.class));
    }

    @JavascriptInterface
    public void onNavigation(Object msg) {
        // The phone position is the last recorded update, or null when none has arrived yet.
        mListener.onNavigation(parse(msg, LocationInfo.class), mLatLng);
    }

    @JavascriptInterface
    public void onSearchHight(Object msg) {
        mListener.onSearchHight(Boolean.parseBoolean(String.valueOf(msg)));
    }
}
