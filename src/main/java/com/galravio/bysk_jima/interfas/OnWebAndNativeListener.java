/*
 * Callbacks through which the web page and native code exchange events: page load, user and
 * vehicle info, video search and playback, intercom, draw button visibility and search
 * highlighting. onNavigation carries both the alarm location and the current map position, so the
 * native side can plan a route between them.
 */
package com.galravio.bysk_jima.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_jima.bean.LocationInfo;
import com.galravio.bysk_jima.bean.Search;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;

public interface OnWebAndNativeListener {

    //web页面加载完成
    void onWebFinishLoad();

    //到这个view页面
    void onToView();

    //原生地图上显示地图上的绘制按钮或者测距按钮，并将绘制的结果传给北斗平台H5页面
    void onDrawIsShow(boolean isShow);

    //把用户名和密码传给H5页面
    void onGetUserInfo(User user);

    //把车辆选中信息传给H5页面
    void onGetVehicleInfo(Vehicle vehicle);

    //视频搜索
    void onVideoFileSearch(Search search);

    //去对讲界面
    void onIntercom();

    //车辆无视频文件
    void onNoVeh();

    //从H5到Native的跳转
    void onHeaderViewToPlayView(String viewName);

    //播放车辆视频
    void onPlayVideo(Vehicle veh);

    /**
     * 收到报警，跳转到原生地图界面，并返回当前地图位置，以便进行路线规划
     * @param currentLatLng 当前位置
     */
    void onNavigation(LocationInfo locationInfo, LatLng currentLatLng);

    //车辆搜索高亮
    void onSearchHight(boolean isManor);
}
