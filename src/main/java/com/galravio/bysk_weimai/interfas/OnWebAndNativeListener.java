/*
 * Callbacks from the web page to native code. They cover playing or replaying video, picking
 * recorded files, passing vehicle and user info, person-to-vehicle navigation, the snapshot
 * drawer, intercom, page load completion and the no-alarm-vehicle case.
 */
package com.galravio.bysk_weimai.interfas;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_weimai.bean.LocationInfo;
import com.galravio.bysk_weimai.bean.Search;
import com.galravio.bysk_weimai.bean.User;
import com.galravio.bysk_weimai.bean.Vehicle;

/**
 * @ClassName: OnWebAndNativeListener
 */
public interface OnWebAndNativeListener {

	// 播放/重播时获取websocket中连接拼接好的url进行播放
	void onPlayVideo(Vehicle v);

	// 播放视频区域滑动，回到头部
	void onToView();

	// 回放选中监听
	void onVideoFileSearch(Search search);

	// 获取当前的车辆信息
	void onGetVehicleInfo(Vehicle v);

	// 视频播放头部开关播放视频
	void onHeaderViewToPlayView(String status);

	// 人车分离导航
	void onNavigation(LocationInfo location, LatLng startLatlng);

	// 抓拍调取界面消息
	void onDrawIsShow(boolean ifShow);

	// 获取当前的用户信息
	void onGetUserInfo(User u);

	// 对讲
	void onIntercom();

	// 网页加载完成
	void onWebFinishLoad();

	void onSearchHight(boolean isHight);
	
	// 无报警车辆
	void onNoVeh();
}
