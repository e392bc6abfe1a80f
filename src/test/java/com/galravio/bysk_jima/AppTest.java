package com.galravio.bysk_jima;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galravio.bysk_jima.service.DataService;
import com.galravio.bysk_jima.service.VideoService;
import com.galravio.bysk_jima.service.VoiceService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platform.PlatformServer;
import wendu.dsbridge.DWebView;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * 测试基类: 本机平台替身, 像系统一样创建并绑定三个服务, 像页面一样经 DWebView 的桥调用原生
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static PlatformServer server;
    protected Application app;
    protected DataService dataService;
    protected VideoService videoService;
    protected VoiceService voiceService;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, and every test shares its request log, so tests take a mark from
        // server.requests().size() and look only past it.
        server = PlatformServer.start(8900, 8901, 8278);
    }

    @Before
    public void setUpServices() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        dataService = Robolectric.setupService(DataService.class);
        videoService = Robolectric.setupService(VideoService.class);
        voiceService = Robolectric.setupService(VoiceService.class);
        // The services are created before their binders are offered, so bindService from the
        // activity receives these very instances.
        offer(DataService.class, dataService.iBinder);
        offer(VideoService.class, videoService.iBinder);
        offer(VoiceService.class, voiceService.iBinder);
    }

    private void offer(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    protected MainActivity startMain() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity counts as ready only when the data socket is connected and the
                // video and voice services have handed over their handlers.
                return dataService.isConnect && videoService.handler[3] != null && voiceService.handler != null;
            }
        });
        return activity;
    }

    /**
     * 像页面一样调用 JsApi 的方法
     */
    protected static String page(DWebView webView, String method, String jsonArg) {
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(webView).getJavascriptInterface(DWebView.BRIDGE_NAME);
        // The argument is wrapped as {"data": ...}, so jsonArg must already be valid JSON, such as
        // "null", "true" or "\"2\"".
        return bridge.call(method, "{\"data\":" + jsonArg + "}");
    }

    /**
     * 页面登录, 等到注册应答
     */
    protected void login(DWebView webView, String name, String sid) {
        page(webView, "onGetUserInfo", "{\"name\":\"" + name + "\",\"sid\":\"" + sid + "\"}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dataService.isRegist;
            }
        });
    }

    /**
     * 系统为画面创建 surface 时所做: 回调它的 SurfaceHolder.Callback
     */
    protected static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks that add or remove callbacks during surfaceCreated
        // cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * 等到 mark 之后替身收到 count 条名为 name 的指令, 返回它们
     */
    protected static List<String> requests(final int mark, final String name, final int count) {
        final List<String> found = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole range after mark is rescanned on each poll, so the previous poll's
                // matches are dropped first.
                found.clear();
                List<String> all = server.requests();
                for (String r : all.subList(mark, all.size())) {
                    // Requiring "/" before the name and "?" after it keeps one command from
                    // matching another whose name ends with it.
                    if (r.contains("/" + name + "?")) {
                        found.add(r);
                    }
                }
                return found.size() >= count;
            }
        });
        return found;
    }

    /**
     * 像 waitFor 一样推进主线程和假时钟, 持续 ms 毫秒(用于确认某事没有发生)
     */
    protected static void pass(long ms) {
        // Real time bounds the wait, but each poll also idles the fake clock by 20 ms, so the fake
        // clock moves by up to about twice ms.
        final long end = System.currentTimeMillis() + ms;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * 推进主线程(及假时钟)直到条件成立, 最多等10秒
     */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            // Each poll runs the paused main looper 20 ms forward, then sleeps 10 ms of real time
            // so socket threads can make progress.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // leaves it unwrapped.
                    fail("等待超时");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition itself becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
