package com.galravio.bysk_5gyunsp.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_5gyunsp.bean.LocationInfo;
import com.galravio.bysk_5gyunsp.bean.Search;
import com.galravio.bysk_5gyunsp.bean.User;
import com.galravio.bysk_5gyunsp.bean.Vehicle;

/**
 * Describe: js交互的接口
 */
public interface OnWebAndNativeListener {

    /**
     * 跳转播放视频的View
     */
    void onHeaderViewToPlayView(String info);

    /**
     * 跳转播放视频
     */
    void onPlayVideo(Vehicle vehicle);

    /**
     * 查询分单高亮
     */
    void onSearchHight(boolean isLong);

    /**
     * 没有车辆/司机不存在
     */
    void onNoVeh();

    /**
     * 开启导航界面
     */
    void onNavigation(LocationInfo locationInfo, LatLng latLng);

    /**
     * 页面加载完成
     */
    void onWebFinishLoad();

    /**
     * 点击页面按钮恢复到页面
     */
    void onToView();

    /**
     * 视频文件查询
     *
     * @param search 查询条件
     */
    void onVideoFileSearch(Search search);

    /**
     * 对讲
     */
    void onIntercom();

    /**
     * 获取车辆信息
     */
    void onGetVehicleInfo(Vehicle vehicle);

    /**
     * 获取用户信息
     */
    void onGetUserInfo(User user);

    /**
     * 根据当前选择的车辆，绘制/清除走减速带
     *
     * @param isDrawSpeed 是否绘制
     */
    void onDrawIsShow(boolean isDrawSpeed);
}
