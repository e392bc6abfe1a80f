/*
 * Runs GPS driving navigation from a person position to a vehicle position taken from the
 * launching intent. onCreate seeds one-point start and end lists and sets up the navigation view.
 * onInitNaviSuccess plans a route from those lists, and onCalculateRouteSuccess starts guidance.
 * While the screen is open, ACTION_NAVI_LATLNG broadcasts raise a prompt that, when confirmed,
 * swaps in the new positions and plans again.
 */
package com.galravio.bysk_5gyunsp.navi;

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
import com.galravio.bysk_5gyunsp.R;
import com.galravio.bysk_5gyunsp.utils.CommonUtil;
import com.galravio.bysk_5gyunsp.utils.LogUtil;

/**
 * GPS导航界面
 */

public class GPSNaviActivity extends BaseActivity {
    // 追车位置变化的广播, 附带 naviPeoLatLng(人) 和 naviVehLatLng(车)
    public static final String ACTION_NAVI_LATLNG = "com.galravio.bysk_5gyunsp.navi.NAVI_LATLNG";

    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver;
    /**
     * Only one prompt is kept, because each new broadcast dismisses any prompt still showing
     * before it builds the next.
     */
    private PopupWindow popupWindow = null;

    @Override
    @SuppressWarnings("all")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_navi);

        // This receiver is built here and registered at the end of onCreate.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();

                final LatLng startLatLng = (LatLng) intent.getExtras().get("naviPeoLatLng");
                final LatLng endLatLng = (LatLng) intent.getExtras().get("naviVehLatLng");
                popupWindow = CommonUtil.showDialogWithSure(GPSNaviActivity.this, "温馨提示", "追车位置发生变化，是否需要重新规划路线？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If either position is missing, the tap does nothing and the prompt stays
                        // open.
                        if (startLatLng != null && endLatLng != null) {
                            // Clearing first leaves each list holding exactly one point, so the
                            // new route uses only the latest positions instead of adding to the
                            // old ones.
                            sList.clear();
                            eList.clear();

                            LogUtil.i("追车位置：(" + startLatLng.latitude + "," + startLatLng.longitude + ")\n人的位置：(" + endLatLng.latitude + "," + endLatLng.longitude + ")");

                            mStartLatlng = new NaviLatLng(startLatLng.latitude, startLatLng.longitude);
                            mEndLatlng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
                            sList.add(mStartLatlng);
                            eList.add(mEndLatlng);
                            // Passes 0 here, not the strategy computed in onInitNaviSuccess.
                            mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, 0);
                            mAMapNavi.reCalculateRoute(0);
                            popupWindow.dismiss();
                        }
                    }
                });
                popupWindow.showAtLocation(mAMapNaviView, Gravity.CENTER, 0, 0);
            }
        };


        // Both extras must be present, since they are dereferenced at once; the person position
        // becomes the route start and the vehicle position the route end.
        LatLng startLatLng = (LatLng) getIntent().getExtras().get("peoLatLng");
        LatLng endLatLng = (LatLng) getIntent().getExtras().get("vehLatlng");
        mStartLatlng = new NaviLatLng(startLatLng.latitude, startLatLng.longitude);
        mEndLatlng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
        sList.add(mStartLatlng);
        eList.add(mEndLatlng);

        mAMapNaviView = findViewById(R.id.navi_view);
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
        // Stops later broadcasts from reaching a finished activity and raising its popup.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }


    @Override
    public void onInitNaviSuccess() {
        super.onInitNaviSuccess();
        // Starts at 0 so route planning still goes ahead if strategyConvert throws.
        int strategy = 0;
        try {
            strategy = mAMapNavi.strategyConvert(true, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAMapNavi.setCarNumber("京", "DFZ588");
        // Planning waits for this callback, so it runs only after the navigator reports that it
        // initialised.
        mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);
    }

    /**
     * 得到路径
     */
    @Override
    public void onCalculateRouteSuccess(int[] ids) {
        super.onCalculateRouteSuccess(ids);
        // Every successful route calculation ends here, including ones requested from the popup,
        // and begins GPS guidance.
        mAMapNavi.startNavi(NaviType.GPS);
    }

}
