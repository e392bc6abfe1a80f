package com.galravio.bysk_yueshan.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_yueshan.bean.LocationInfo;
import com.galravio.bysk_yueshan.bean.Search;
import com.galravio.bysk_yueshan.bean.User;
import com.galravio.bysk_yueshan.bean.Vehicle;

/**
 * Native和Web交互回调接口
 *
 */
public interface OnWebAndNativeListener {
    /**
     * WebView SDK绘图图标是否显示
     *
     * @param isShow true:显示  false:不显示
     */
    void onDrawIsShow(boolean isShow);

    /**
     * Web端请求用户信息
     *
     * @param user {@link User}
     */
    void onGetUserInfo(User user);

    /**
     * Web端请求车辆信息
     *
     * @param vehicle {@link Vehicle}
     */
    void onGetVehicleInfo(Vehicle vehicle);

    /**
     * 播放实时视频
     *
     * @param vehicle {@link Vehicle}
     */
    void onPlayVideo(Vehicle vehicle);

    /**
     * 实时对讲
     */
    void onIntercom();

    /**
     * 搜索视频文件
     *
     * @param search {@link Search}
     */
    void onVideoFileSearch(Search search);

    /**
     * 页面跳转
     */
    void onToView();

    /**
     * 车+台灯推送到视频播放页面
     *
     * @param sim 空：停止台灯闪烁相关状态操作<br/>
     *            非空：车+台灯推送到视频播放页面<br/>
     */
    void onHeaderViewToPlayView(String sim);

    /**
     * Loading面板是否显示
     *
     * @param isShow true:显示   false:不显示
     */
    void onSearchHight(boolean isShow);

    /**
     * GPS导航功能
     *
     * @param self      用户的位置数据
     * @param destiny   目标车辆的位置数据
     */
    void onNavigation(LocationInfo self, LatLng destiny);

    /**
     * 页面加载完成
     */
    void onWebFinishLoad();

    /**
     * 无车辆
     */
    void onNoVeh();
}
