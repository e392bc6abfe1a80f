/*
 * Drives navigation from end to end. A page call carrying the vehicle position starts the
 * navigation screen with both positions. The navigation engine then plans and starts a route. A
 * broadcast of moved positions, once the user confirms it, plans and starts again. Other tests
 * check that position tracking ends when the main screen is destroyed, and that navigation is
 * refused with a toast while GPS is off, while no phone position has arrived, or while there is no
 * network. Helpers such as startMain, page, waitFor and app are inherited from AppTest.
 */
package com.galravio.bysk_jima;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.galravio.bysk_jima.navi.GPSNaviActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {

    /**
     * The vehicle position is sent as the page sends it, and it must come back as the route's end
     * point.
     */
    private static final String VEHICLE = "{\"lat\":30.52,\"lon\":114.31}";

    @Test
    public void navigationStartsFromThePhoneToTheVehicle() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the screen starts, so the GPS check at navigation time passes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = startMain();
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(30.58);
        phone.setLongitude(114.27);
        phone.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(phone);
        // Runs the queued main-looper work, so the simulated position reaches the bridge's
        // listener before the page call.
        shadowOf(Looper.getMainLooper()).idle();

        page((DWebView) activity.findViewById(R.id.webview), "onNavigation", VEHICLE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPSNaviActivity.class.getName(), intent.getComponent().getClassName());
        LatLng from = intent.getParcelableExtra("peoLatLng");
        LatLng to = intent.getParcelableExtra("vehLatlng");
        // Both positions travel as parcelable extras: the phone at 30.58/114.27 as the start, and
        // the vehicle JSON at 30.52/114.31 as the end.
        assertEquals(Arrays.asList(30.58, 114.27, 30.52, 114.31), Arrays.asList(from.latitude, from.longitude, to.latitude, to.longitude));

        // 导航引擎: 规划路线成功后开始实时导航
        final List<String> events = new ArrayList<>();
        // Only the callbacks the flow cares about record an event, and the exact order of the
        // recorded names is asserted.
        AMapNaviListener listener = new AMapNaviListener() {
            @Override
            public void onInitNaviFailure() {
                events.add("initFailure");
            }

            @Override
            public void onInitNaviSuccess() {
            }

            @Override
            public void onCalculateRouteSuccess(int[] ids) {
                events.add("route");
            }

            @Override
            public void onCalculateRouteFailure(int errorCode) {
                events.add("routeFailure");
            }

            @Override
            public void onStartNavi(int type) {
                events.add("start " + type);
            }
        };
        // The engine is a shared instance, so the listener is removed in finally to keep it from
        // seeing later tests.
        AMapNavi navi = AMapNavi.getInstance(app);
        navi.addAMapNaviListener(listener);
        try {
            Robolectric.buildActivity(GPSNaviActivity.class, intent).setup();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Two events are needed: one planned route and the start of navigation, which
                    // must report type 1.
                    return events.size() >= 2;
                }
            });
            assertEquals(Arrays.asList("route", "start 1"), events);

            // 追车位置变化: 提示是否重新规划, 确定后按新位置规划并重新开始导航
            events.clear();
            // Moved positions reach the navigation screen through a local broadcast, which is
            // handled on the main looper; the idle that follows lets it run.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(GPSNaviActivity.ACTION_NAVI_LATLNG)
                    .putExtra("naviPeoLatLng", new LatLng(30.59, 114.28)).putExtra("naviVehLatLng", new LatLng(30.50, 114.35)));
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertEquals("追车位置发生变化，是否需要重新规划路线？",
                    ((TextView) popup.getContentView().findViewById(R.id.dialog_common_content_tv)).getText().toString());
            // Confirming must close the dialog and trigger a new plan.
            popup.getContentView().findViewById(R.id.dialog_common_certain_tv).performClick();
            assertFalse(popup.isShowing());
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.size() >= 4;
                }
            });
            // After the clear, replanning is expected to report two route results followed by two
            // starts.
            assertEquals(Arrays.asList("route", "route", "start 1", "start 1"), events);
        } finally {
            navi.removeAMapNaviListener(listener);
        }
    }

    @Test
    public void leavingTheAppStopsTrackingThePhone() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Creating the screen must register at least one location listener, and destroying it must
        // remove them all.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void navigationNeedsNetworkGpsAndThePhonePosition() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MainActivity activity = startMain();
        DWebView webView = (DWebView) activity.findViewById(R.id.webview);

        // The checks are tried in order. With GPS off, a toast appears and the location settings
        // screen is opened.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page(webView, "onNavigation", VEHICLE);
        assertEquals("请开启GPS功能", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No position has been simulated in this test, so the bridge passes a null phone position
        // and the loading toast is expected.
        page(webView, "onNavigation", VEHICLE);
        assertEquals("数据加载中，请稍后重试", ShadowToast.getTextOfLatestToast());

        // Removing the active network makes the network check fail. The last two calls must not
        // have started any screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page(webView, "onNavigation", VEHICLE);
        assertEquals("网络异常，请确认您的网络是否正常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
