/*
 * Runs drive navigation between a person's position and a vehicle's position taken from the launch
 * intent. onCreate fills the start and end lists and sets up the navigation view. Once the
 * navigation engine reports it is ready, a route is calculated, and when that succeeds real GPS
 * navigation starts. While the activity is alive, a local broadcast with new positions asks the
 * user whether to replan; if they agree, the lists are rebuilt and the route is calculated again.
 */
package com.galravio.bysk_jima.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.NaviLatLng;
import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.utils.CommonUtil;
import com.galravio.bysk_jima.utils.LogUtil;

public class GPSNaviActivity extends BaseActivity {
	// 追车位置变化的广播, 附带 naviPeoLatLng(人) 和 naviVehLatLng(车)
	public static final String ACTION_NAVI_LATLNG = "com.galravio.bysk_jima.navi.NAVI_LATLNG";
	/**
	 * Holds the current replan prompt, so a new broadcast closes the old one first and at most one
	 * prompt is shown.
	 */
	private PopupWindow popupWindow = null;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			// Either extra may be missing; the null check in the click handler then leaves the
			// route unchanged and the prompt open.
			final LatLng startLatLng = (LatLng) intent.getExtras().get("naviPeoLatLng");
			final LatLng endLatLng = (LatLng) intent.getExtras().get("naviVehLatLng");
			popupWindow = CommonUtil.showDialogWithSure(GPSNaviActivity.this, "温馨提示", "追车位置发生变化，是否需要重新规划路线？", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (startLatLng == null || endLatLng == null) {
						return;
					}

					// Clearing first keeps exactly one start point and one end point, so repeated
					// replans do not pile up stale points.
					sList.clear();
					eList.clear();

					LogUtil.i("追车位置：(" + startLatLng.latitude + "," + startLatLng.longitude + ")\n人的位置：(" + endLatLng.latitude + "," + endLatLng.longitude + ")");
					mStartLatlng = new NaviLatLng(startLatLng.latitude, startLatLng.longitude);
					mEndLatlng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
					sList.add(mStartLatlng);
					eList.add(mEndLatlng);
					// Replanning uses strategy 0, not the strategy computed in onInitNaviSuccess.
					mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, 0);
					mAMapNavi.reCalculateRoute(0);
					popupWindow.dismiss();
				}
			});
			popupWindow.showAtLocation(mAMapNaviView, Gravity.CENTER, 0, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_navi);
		// Precondition: the launch intent must carry LatLng extras under "peoLatLng" and
		// "vehLatlng". Their coordinates are copied into NaviLatLng, the type the route
		// calculation takes.
		LatLng startLatLng = (LatLng) getIntent().getExtras().get("peoLatLng");
		LatLng endLatLng = (LatLng) getIntent().getExtras().get("vehLatlng");

		mStartLatlng = new NaviLatLng(startLatLng.latitude, startLatLng.longitude);
		mEndLatlng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
		sList.add(mStartLatlng);
		eList.add(mEndLatlng);

		mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
		// Passes the saved state to the navigation view before it is configured.
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);
		AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
		viewOptions.setScreenAlwaysBright(false);
		mAMapNaviView.setViewOptions(viewOptions);
		// 接收追车位置变化, 在 onDestroy 中注销
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_NAVI_LATLNG));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public void onInitNaviSuccess() {
		super.onInitNaviSuccess();
		// Strategy stays 0 if strategyConvert throws, so the route is still calculated.
		int strategy = 0;
		try {
			strategy = mAMapNavi.strategyConvert(true, false, false, false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAMapNavi.setCarNumber("京", "DFZ588");// 设置车牌
		// The route is calculated only after the engine reports it is ready; a successful result
		// goes on to onCalculateRouteSuccess.
		mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);
	}

	@Override
	public void onCalculateRouteSuccess(int[] ids) {
		super.onCalculateRouteSuccess(ids);
		// 1：实时GPS导航
		mAMapNavi.startNavi(1);
	}
}
