/*
 * Callbacks through which events from the web page reach native code. They carry vehicle and user
 * beans, video file search results, play and navigation requests, drawer and highlight toggles and
 * intercom requests. Each event arrives as one method call with its related bean or value.
 */
package com.galravio.bysk_kgsk.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_kgsk.bean.LocationInfo;
import com.galravio.bysk_kgsk.bean.Search;
import com.galravio.bysk_kgsk.bean.User;
import com.galravio.bysk_kgsk.bean.Vehicle;

/**
 * API,WebView与Navitive交互回调接口
 */
public interface OnWebAndNativeListener {

    /**视频->地图*/
    public void onToView();

    public void onGetVehicleInfo(Vehicle info);

    public void onGetUserInfo(User user);

    public void onVideoFileSearch(Search fileInfo);

    public void onHeaderViewToPlayView(String url);

    public void onWebFinishLoad();

    public void onDrawIsShow(boolean show);

    /**
     * Receives the vehicle's location and the person's coordinates, the two ends of a navigation
     * request.
     */
    public void onNavigation(LocationInfo veh, LatLng people);

    public void onPlayVideo(Vehicle info);

    public void onSearchHight(boolean on);

    /**车辆未选择*/
    public void onNoVeh();

    public void onIntercom();

}
