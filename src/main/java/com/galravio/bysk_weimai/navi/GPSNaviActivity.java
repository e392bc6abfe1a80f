/*
 * Runs turn-by-turn driving navigation from a person's position to a vehicle's, using the
 * navigator, view and start/end point lists inherited from BaseActivity. onCreate puts the two
 * intent positions into those lists. Once the navigator is ready, onInitNaviSuccess plans a route
 * from them, and onCalculateRouteSuccess starts navigation. A local broadcast carrying new
 * positions shows a confirmation popup; confirming refills the lists and plans again.
 */
package com.galravio.bysk_weimai.navi;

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
import com.galravio.bysk_weimai.R;
import com.galravio.bysk_weimai.utils.CommonUtil;
import com.galravio.bysk_weimai.utils.LogUtil;

/**
 * 导航功能页面
 * 
 * @ClassName: GPSNaviActivity
 */
public class GPSNaviActivity extends BaseActivity {
	// 追车位置变化的广播, 附带 naviPeoLatLng(人) 和 naviVehLatLng(车)
	public static final String ACTION_NAVI_LATLNG = "com.galravio.bysk_weimai.navi.NAVI_LATLNG";

	/**
	 * The receiver keeps its dialog here so that a later broadcast can dismiss it before showing a
	 * new one.
	 */
	private PopupWindow popupWindow = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_navi);
		// 获取人、终端数据
		LatLng peoLatLng = (LatLng) getIntent().getExtras().get("peoLatLng");
		LatLng vehLatlng = (LatLng) getIntent().getExtras().get("vehLatlng");
		mStartLatlng = new NaviLatLng(peoLatLng.latitude, peoLatLng.longitude);
		mEndLatlng = new NaviLatLng(vehLatlng.latitude, vehLatlng.longitude);
		sList.add(mStartLatlng);
		eList.add(mEndLatlng);

		mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);

		AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
		// Lets the screen dim during navigation instead of keeping it on.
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

	// 初始化成功
	@Override
	public void onInitNaviSuccess() {
		super.onInitNaviSuccess();
		// Strategy 0 is what route planning gets if strategyConvert throws.
		int strategy = 0;
		try {

			strategy = mAMapNavi.strategyConvert(true, false, false, false,
					false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mAMapNavi.setCarNumber("京", "DFZ588");
		mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);
	}

	// 规划路线成功
	@Override
	public void onCalculateRouteSuccess(int[] ids) {
		super.onCalculateRouteSuccess(ids);
		// Runs after each successful plan, so a route replanned by the receiver also starts
		// navigation with type 1.
		mAMapNavi.startNavi(1);
	}

	// 广播接收到车的位置变化后，重新规划路线
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes any dialog left from an earlier broadcast, so dialogs never stack.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			// Positions are captured as finals for the click handler. Confirming acts only when
			// both are present; otherwise the dialog stays open.
			final LatLng naviPeoLatLng = (LatLng) intent.getExtras().get(
					"naviPeoLatLng");
			final LatLng naviVehLatLng = (LatLng) intent.getExtras().get(
					"naviVehLatLng");
			popupWindow = CommonUtil.showDialogWithSure(GPSNaviActivity.this,
					"温馨提示", "追车位置发生变化，是否需要重新规划路线？",
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (naviPeoLatLng != null && naviVehLatLng != null) {
								// Clearing first keeps one point per list, so the new positions
								// replace the old start and end.
								sList.clear();
								eList.clear();
								LogUtil.i("追车位置：(" + naviPeoLatLng.latitude + ","
										+ naviPeoLatLng.longitude + ")"
										+ "\n人的位置：(" + naviVehLatLng.latitude
										+ "," + naviVehLatLng.longitude + ")");

								mStartLatlng = new NaviLatLng(
										naviPeoLatLng.latitude,
										naviPeoLatLng.longitude);
								mEndLatlng = new NaviLatLng(
										naviVehLatLng.latitude,
										naviVehLatLng.longitude);
								sList.add(mStartLatlng);
								eList.add(mEndLatlng);

								mAMapNavi.calculateDriveRoute(sList, eList,
										mWayPointList, 0);
								mAMapNavi.reCalculateRoute(0);
								popupWindow.dismiss();
							}
						}
					});
			popupWindow.showAtLocation(mAMapNaviView, Gravity.CENTER, 0, 0);
		}
	};

}
