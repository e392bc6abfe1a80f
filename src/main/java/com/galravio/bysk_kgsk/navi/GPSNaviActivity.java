/*
 * Runs driving navigation from a person's position to a vehicle's position, using the map
 * navigation view and the navigator, route lists and points inherited from BaseActivity. onCreate
 * reads both points from the launching intent, fills the start and end lists, sets up the view and
 * registers a local broadcast receiver. onInitNaviSuccess then plans the route, and
 * onCalculateRouteSuccess starts GPS navigation. A location-change broadcast shows a prompt, and
 * confirming it refills the lists and plans again.
 */
package com.galravio.bysk_kgsk.navi;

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
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.NaviLatLng;
import com.galravio.bysk_kgsk.R;
import com.galravio.bysk_kgsk.utils.CommonUtil;
import com.galravio.bysk_kgsk.utils.LogUtil;

/**
 * 导航
 */
public class GPSNaviActivity extends BaseActivity {
    // 追车位置变化的广播, 附带 naviPeoLatLng(人) 和 naviVehLatLng(车)
    public static final String ACTION_NAVI_LATLNG = "com.galravio.bysk_kgsk.navi.NAVI_LATLNG";

    /**
     * Built in the constructor so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Holds the current replan prompt so a newer broadcast can close it first; null until the
     * first broadcast.
     */
    private PopupWindow popupWindow = null;

    public GPSNaviActivity() {
        // The receiver only runs after onCreate registers it, so the view and navigator it uses
        // are already set by then.
        receiver = new BroadcastReceiver() {// 接收人和车的位置变化
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes any earlier prompt so only one is on screen at a time.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // Either point may be null if its key is missing; the click handler checks both
                // before replanning.
                final LatLng s = (LatLng) intent.getExtras().get("naviPeoLatLng");
                final LatLng e = (LatLng) intent.getExtras().get("naviVehLatLng");

                popupWindow = CommonUtil.showDialogWithSure(GPSNaviActivity.this, "温馨提示",
                        "追车位置发生变化，是否需要重新规划路线？", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If either point is missing, the click does nothing and the
                                // prompt stays open.
                                if (s != null && e != null) {
                                    // Clearing first leaves exactly one new start and one new end
                                    // in the lists.
                                    sList.clear();
                                    eList.clear();

                                    final double mStartLat = s.latitude;
                                    final double mStartLon = s.longitude;
                                    final double mEndLat = e.latitude;
                                    final double mEndLon = e.longitude;
                                    LogUtil.i("追车位置：(" + mStartLat + "," + mStartLon + ")\n人的位置：(" + mEndLat + "," + mEndLon
                                            + ")");
                                    mStartLatlng = new NaviLatLng(mStartLat, mStartLon);
                                    mEndLatlng = new NaviLatLng(mEndLat, mEndLon);
                                    sList.add(mStartLatlng);
                                    eList.add(mEndLatlng);
                                    // Plans a new route with strategy 0 over the fresh lists, then
                                    // asks the navigator to recalculate with the same strategy.
                                    mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList,
                                            0);
                                    mAMapNavi.reCalculateRoute(0);// 重新算路

                                    // Reads the field at click time, so it closes whichever prompt
                                    // is current.
                                    popupWindow.dismiss();
                                }
                            }
                        });
                // Centered over the navigation view, which is assigned in onCreate before the
                // receiver is registered.
                popupWindow.showAtLocation(mAMapNaviView, Gravity.CENTER, 0, 0);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basic_navi);

        // The launching intent must carry LatLng extras under peoLatLng and vehLatlng; a missing
        // one makes the next lines throw.
        LatLng start = (LatLng) getIntent().getExtras().get("peoLatLng");
        LatLng end = (LatLng) getIntent().getExtras().get("vehLatlng");

        mStartLatlng = new NaviLatLng(start.latitude, start.longitude);
        mEndLatlng = new NaviLatLng(end.latitude, end.longitude);

        // These single-entry lists are the start and end that onInitNaviSuccess plans over.
        sList.add(mStartLatlng);
        eList.add(mEndLatlng);

        mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
        mAMapNaviView.onCreate(savedInstanceState);
        mAMapNaviView.setAMapNaviViewListener(this);

        // 设置屏幕不常亮
        AMapNaviViewOptions mAMapNaviViewOptions = new AMapNaviViewOptions();
        mAMapNaviViewOptions.setScreenAlwaysBright(false);
        mAMapNaviView.setViewOptions(mAMapNaviViewOptions);
        // 接收追车位置变化, 在 onDestroy 中注销
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(ACTION_NAVI_LATLNG));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onInitNaviSuccess() {
        super.onInitNaviSuccess();

        // Stays 0 when strategyConvert throws, so planning still runs.
        int strategy = 0;

        try {
            // 驾车选择策略，失败时使用默认策略0
            strategy = mAMapNavi.strategyConvert(true, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAMapNavi.setCarNumber("京", "DFZ588");
        // On success the navigator calls onCalculateRouteSuccess, which starts navigation.
        mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);// 路径规划
    }

    @Override
    public void onCalculateRouteSuccess(int[] ids) {
        super.onCalculateRouteSuccess(ids);
        // Runs for each successful calculation, so a route replanned from the prompt also starts
        // navigation.
        mAMapNavi.startNavi(NaviType.GPS);// GPS模式参数为1，模拟导航参数为2
    }

}
