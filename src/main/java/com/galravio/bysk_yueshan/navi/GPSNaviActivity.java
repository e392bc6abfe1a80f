/*
 * Runs driving navigation with the AMap navigation SDK from a person's location to a vehicle's
 * location. onCreate reads both points from the launching Intent into the start and end lists,
 * sets up the navigation view and registers a local broadcast receiver. When onInitNaviSuccess
 * runs, a route is calculated with a congestion-avoiding strategy, and a successful calculation
 * starts navigation. Each ACTION_NAVI_LATLNG broadcast then shows a confirmation popup, and
 * confirming it replaces both points and recalculates the route. The receiver is unregistered in
 * onDestroy.
 */
package com.galravio.bysk_yueshan.navi;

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
import com.galravio.bysk_yueshan.R;
import com.galravio.bysk_yueshan.utils.CommonUtil;
import com.galravio.bysk_yueshan.utils.LogUtil;

public class GPSNaviActivity extends BaseActivity {
    // 追车位置变化的广播, 附带 naviPeoLatLng(人) 和 naviVehLatLng(车)
    public static final String ACTION_NAVI_LATLNG = "com.galravio.bysk_yueshan.navi.NAVI_LATLNG";
    /**
     * Holds the popup currently offering re-planning, so that a newer broadcast can dismiss it
     * before showing its own.
     */
    private PopupWindow popupWindow = null;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // Both points are captured as final locals so that the click listener can still read
            // them after onReceive has returned.
            final LatLng startLatLng = (LatLng) intent.getExtras().get("naviPeoLatLng");
            final LatLng endLatLng = (LatLng) intent.getExtras().get("naviVehLatLng");
            popupWindow = CommonUtil.showDialogWithSure(GPSNaviActivity.this,
                    "温馨提示",
                    "追车位置发生变化，是否需要重新规划路线？",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If either point is missing from the broadcast, the click does
                            // nothing and the popup stays open.
                            if(startLatLng != null && endLatLng != null) {
                                // Clearing the lists first keeps exactly one start point and one
                                // end point, replacing the points set in onCreate.
                                sList.clear();
                                eList.clear();
                                LogUtil.i("追车位置：(" + startLatLng.latitude + "," + startLatLng.longitude + ")\n" +
                                        "人的位置：(" + endLatLng.latitude + "," + endLatLng.longitude + ")");
                                mStartLatlng = new NaviLatLng(startLatLng.latitude, startLatLng.longitude);
                                mEndLatlng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
                                sList.add(mStartLatlng);
                                eList.add(mEndLatlng);
                                // Here the route is calculated with strategy 0 rather than the
                                // strategy converted in onInitNaviSuccess.
                                mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, 0);
                                mAMapNavi.reCalculateRoute(0);
                                popupWindow.dismiss();
                            }
                        }
                    });
            // The popup is shown centred over the navigation view, which is assigned in onCreate.
            popupWindow.showAtLocation(mAMapNaviView, Gravity.CENTER, 0, 0);
        }
    };

    /**
     * 初始化控件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_navi);

        // 获取人位置和车位置
        LatLng startLatLng = (LatLng) getIntent().getExtras().get("peoLatLng");
        LatLng endLatLng = (LatLng) getIntent().getExtras().get("vehLatlng");

        // Converts the map LatLng values to NaviLatLng, the type held by the route lists, and puts
        // one point into each list.
        mStartLatlng = new NaviLatLng(startLatLng.latitude, startLatLng.longitude);
        mEndLatlng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
        sList.add(mStartLatlng);
        eList.add(mEndLatlng);

        mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
        // The navigation view must receive onCreate with the saved state before it is used. This
        // activity is registered as its view listener.
        mAMapNaviView.onCreate(savedInstanceState);
        mAMapNaviView.setAMapNaviViewListener(this);
        AMapNaviViewOptions options = new AMapNaviViewOptions();
        options.setScreenAlwaysBright(false);
        mAMapNaviView.setViewOptions(options);
        // 接收追车位置变化, 在 onDestroy 中注销
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_NAVI_LATLNG));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver stops getting broadcasts once the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onInitNaviSuccess() {
        super.onInitNaviSuccess();
			/**
			 * 方法: int strategy=mAMapNavi.strategyConvert(congestion, avoidhightspeed, cost, hightspeed, multipleroute); 
			 * 参数:
			 * 
			 * @congestion 躲避拥堵
			 * @avoidhightspeed 不走高速
			 * @cost 避免收费
			 * @hightspeed 高速优先
			 * @multipleroute 多路径
			 */
        int strategy = 0;
        try {
            // Only congestion avoidance is enabled. If the conversion throws, strategy stays 0 and
            // the route is still calculated.
            strategy = mAMapNavi.strategyConvert(true, false, false, false,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAMapNavi.setCarNumber("京", "DFZ588");
        mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);
    }

    @Override
    public void onCalculateRouteSuccess(int[] ids) {
        super.onCalculateRouteSuccess(ids);
        // 开始导航
        mAMapNavi.startNavi(1);
    }

}
