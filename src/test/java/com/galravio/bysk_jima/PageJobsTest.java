/*
 * Drives MainActivity the way the web page does: page(web, name, json) invokes a native bridge
 * method with a JSON argument. The tests then check the views, toasts and dialogs, and the request
 * paths recorded by the platform server. A mark is taken as the request count just before an
 * action, and after(mark) returns only the requests sent since then. Results that cross threads or
 * sockets are polled with waitFor, while timers are fired by idling the main looper.
 */
package com.galravio.bysk_jima;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.view.CustomViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 页面驱动的工作: 登录、选车、切换底栏、心跳与断线重连、返回键、页面的其他调用, 以及播放/对讲/查询前的车辆检查
 */
public class PageJobsTest extends AppTest {

    @Test
    public void loginRegistersTheUserAndTheReplyMarksItRegistered() {
        DWebView web = web(startMain());
        // The mark is taken before login, so the one request seen afterwards is the registration.
        int mark = server.requests().size();
        login(web, "u1", "t1");    //等到 isRegist
        List<String> sent = after(mark);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("/v3/register.do?token=t1&") && sent.get(0).contains("&username=u1&"));
    }

    @Test
    public void moreThanFourCamerasLetTheRealTimePagerSwipe() {
        MainActivity activity = startMain();
        DWebView web = web(activity);
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.realtime_video_viewpager);
        page(web, "onGetVehicleInfo", vehicle("GF-1078", 1, 0, "[1,2,3,4]"));
        // The two vehicles differ only in their camera list: with four cameras onTouchEvent
        // returns false, and with six it returns true.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        page(web, "onGetVehicleInfo", vehicle("GF-1078", 1, 0, "[1,2,3,4,5,6]"));
        assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void footerTabShowsPlaybackOrRealTime() {
        MainActivity activity = startMain();
        DWebView web = web(activity);
        View playback = activity.findViewById(R.id.layout_playback);
        View files = activity.findViewById(R.id.playback_viewpager);
        View realtime = activity.findViewById(R.id.layout_realtime);
        page(web, "onHeaderViewToPlayView", "\"2\"");
        // Tab "2" shows the playback layout and its file pager and hides the real-time layout; the
        // three visibilities are joined into one string so that a single assert compares them.
        assertEquals("2", View.VISIBLE + "" + View.VISIBLE + View.GONE,
                "" + playback.getVisibility() + files.getVisibility() + realtime.getVisibility());
        page(web, "onHeaderViewToPlayView", "\"3\"");
        assertEquals("3", View.GONE + "" + View.GONE + View.VISIBLE,
                "" + playback.getVisibility() + files.getVisibility() + realtime.getVisibility());
    }

    @Test
    public void heartbeatEveryMinuteAndReconnectAfterTheDataSocketDrops() {
        DWebView web = web(startMain());
        login(web, "u1", "t1");
        final int mark = server.requests().size();
        // A minute of looper time fires the heartbeat timer, and waitFor then covers the trip over
        // the socket to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return after(mark).size() > 0;
            }
        });
        assertTrue(after(mark).get(0), after(mark).get(0).startsWith("/v3/cmdReqHeart.do") && after(mark).get(0).contains("token=t1"));

        // Dropping the data socket must raise the disconnect dialog and clear isConnect; the
        // dialog's positive button reconnects.
        server.dropDataClient();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && alert.isShowing() && "视频连接断开".equals(shadowOf(alert).getTitle().toString());
            }
        });
        assertFalse(dataService.isConnect);
        assertEquals("连接", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataService.isConnect;
            }
        });
        int again = server.requests().size();
        login(web, "u1", "t1");    //新连接上再注册, 平台应答
        assertTrue(after(again).get(0).startsWith("/v3/register.do"));
    }

    @Test
    public void backAsksThePageAndASecondConfirmedPressFinishes() throws Exception {
        MainActivity activity = startMain();
        DWebView web = web(activity);
        // A true answer makes the activity show the press-again toast, while a false answer means
        // the page handled the back press itself.
        back(activity, web, true);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        back(activity, web, false);    //页面自己返回了: 什么也不做
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // The false answer in between does not clear the first press, so this true answer finishes
        // the activity.
        back(activity, web, true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePagesOtherCalls() {
        MainActivity activity = startMain();
        DWebView web = web(activity);
        View realtime = activity.findViewById(R.id.layout_realtime);
        float density = activity.getResources().getDisplayMetrics().density;

        // onToView loads the downloaded page under IContants.FILE_PATH rather than the bundled
        // asset.
        page(web, "onToView", "null");
        assertEquals("file://" + IContants.FILE_PATH + "/download/dist/index.html", shadowOf(web).getLastLoadedUrl());

        page(web, "onDrawIsShow", "true");
        // One second of looper time lets the slide finish, which leaves the real-time layout
        // shifted by the full screen width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, realtime.getTranslationX(), 0.5);

        page(web, "onHeaderViewToPlayView", "\"3\"");
        page(web, "onSearchHight", "true");
        // The margin is 251 dp rounded to pixels; for example, density 2.0 gives (int) 502.5 =
        // 502. The layout is also hidden.
        assertEquals((int) (251 * density + 0.5f), ((RelativeLayout.LayoutParams) realtime.getLayoutParams()).topMargin);
        assertEquals(View.GONE, realtime.getVisibility());

        page(web, "onNoVeh", "null");
        assertEquals("请选择车辆!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vehicleChecksStopPlayTalkAndSearchWithAToastAndNoRequest() {
        MainActivity activity = startMain();
        DWebView web = web(activity);
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggle_realtime_play);
        login(web, "u1", "t1");
        page(web, "onHeaderViewToPlayView", "\"3\"");    //播放开关在实时视频页上
        shadowOf(Looper.getMainLooper()).idle();
        final int mark = server.requests().size();
        String search = "{\"ChannelSelection\":1,\"time\":\"2024-05-01\",\"startTime\":\"08:00\",\"endTime\":\"09:00\"}";
        // The rows are no vehicle, offline state 0, a type other than GF-1078, and ACC 1, and each
        // must be refused by all three actions.
        String[][] rows = {    //车辆, 播放开关的提示, 对讲的提示, 查询录像的提示
                {"null", "请选择车辆!", "请选择车辆!", "请选择车辆!"},
                {vehicle("GF-1078", 0, 0, "[1,2,3,4]"), "该设备不在线!", "该设备不在线!", "该设备不在线!"},
                {vehicle("GPRS-部标", 1, 0, "[1,2,3,4]"), "该设备不能播放视频!", "该设备不能对讲!", "该设备不能播放视频!"},
                {vehicle("GF-1078", 1, 1, "[1,2,3,4]"), "该设备当前ACC已关闭!", "该设备当前ACC已关闭!", "该设备当前ACC已关闭!"},
        };
        for (String[] row : rows) {
            page(web, "onGetVehicleInfo", row[0]);
            int n = ShadowToast.shownToastCount();
            // Unchecking first makes the click switch play on, so the test checks a play attempt.
            toggle.setChecked(false);
            toggle.performClick();
            // Counting with ++n proves that each action shows a new toast, even when its text
            // repeats the previous one.
            assertToast(row[0], ++n, row[1]);
            page(web, "onIntercom", "null");
            assertToast(row[0], ++n, row[2]);
            page(web, "onVideoFileSearch", search);
            assertToast(row[0], ++n, row[3]);
        }
        //合格的车辆照常查询, 而之前的操作一条也没有发出
        page(web, "onGetVehicleInfo", vehicle("GF-1078", 1, 0, "[1,2,3,4]"));
        page(web, "onVideoFileSearch", search);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return after(mark).size() > 0;
            }
        });
        // Exactly one request since mark shows that none of the twelve refused actions reached the
        // server.
        assertEquals(1, after(mark).size());
        assertTrue(after(mark).get(0).startsWith("/v3/devRecordQuery.do"));
    }

    private static void assertToast(String vehicle, int count, String text) {
        // Count and text are joined so that a failure shows both, labelled with the vehicle JSON.
        assertEquals(vehicle, count + " " + text, ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * 按返回键, 页面的 PageGoBack 经桥答 answer
     */
    private static void back(MainActivity activity, DWebView web, boolean answer) throws Exception {
        // The last evaluated script holds a JSON object between its first '(' and last ')',
        // carrying the method name and the callbackId.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject info = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("PageGoBack", info.getString("method"));
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(web).getJavascriptInterface(DWebView.BRIDGE_NAME);
        // Answering through the bridge with that callbackId completes the page's call, and idling
        // the looper then runs the activity's handling of the answer.
        bridge.returnValue("{\"id\":" + info.getInt("callbackId") + ",\"data\":" + answer + ",\"complete\":true}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DWebView web(MainActivity activity) {
        return (DWebView) activity.findViewById(R.id.webview);
    }

    private static String vehicle(String type, int state, int acc, String cameraLine) {
        // vid and terminal number are fixed, and cameraLine is sent as a string that holds a JSON
        // array.
        return "{\"vid\":7,\"terminalNo\":\"T100\",\"type\":\"" + type + "\",\"state\":" + state + ",\"ACC\":" + acc
                + ",\"cameraLine\":\"" + cameraLine + "\"}";
    }

    private static List<String> after(int mark) {
        // mark must not exceed the current request count, or subList throws.
        List<String> all = server.requests();
        return all.subList(mark, all.size());
    }
}
