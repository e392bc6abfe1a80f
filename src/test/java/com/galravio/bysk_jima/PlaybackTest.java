/*
 * Exercises record search and playback on the playback tab. Before each test, a fake video/avc
 * decoder is registered with ShadowMediaCodec, so every buffer the app queues ends up in videoIn;
 * after each test the video socket is closed. open() logs in, selects a vehicle, switches to tab
 * "2" and waits for the file-time web view inside the pager. search() and play() then drive that
 * view and the file list. The tests check request parameters, the clock label, the seek bar,
 * pausing, the end toast and the heartbeat.
 */
package com.galravio.bysk_jima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravio.bysk_jima.view.CustomViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 录像查询, 录像播放, 拖动与暂停: 页面登录、选车、切到回放页, 经平台替身查询并播放
 */
public class PlaybackTest extends AppTest {

    private static final String DAY = "2024-05-01";
    /**
     * It is written from the codec callback and read by polled conditions, so access goes through
     * a synchronized list.
     */
    private final List<byte[]> videoIn = Collections.synchronizedList(new ArrayList<byte[]>());
    private MainActivity activity;
    private DWebView fileTimeView;
    private CustomViewPager pager;
    private TextView now;
    private SeekBar seekBar;

    @Before
    public void decoder() {
        // Both buffers are 65536 bytes; process copies only the input and writes nothing to out,
        // so videoIn holds exactly what the app queued.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] b = new byte[in.remaining()];
                in.get(b);
                videoIn.add(b);
            }
        }));
    }

    @After
    public void closeVideo() {
        videoService.closeSocket();
    }

    @Test
    public void fileTimePageSearchListsTheStandInsFilesAndAnEmptyRangeToasts() {
        open();
        assertEquals("file:///android_asset/index.html#/fileTime", shadowOf(fileTimeView).getLastLoadedUrl());
        int mark = server.requests().size();

        // The range 10:00-10:21 should come back as three ten-minute rows, with the last one cut
        // off at 10:21.
        search("10:00", "10:21");
        String query = request(mark, "devRecordQuery.do");
        // begintime and endtime must equal seconds(), which gives epoch seconds for the day and
        // time in the default zone.
        assertEquals(seconds("10:00"), param(query, "begintime"));
        assertEquals(seconds("10:21"), param(query, "endtime"));
        assertEquals("1", param(query, "channel"));
        final ListView list = fileList();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The search must also switch the pager to page 1, and because the rows arrive
                // later, the count is polled.
                return pager.getCurrentItem() == 1 && list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });
        View row = list.getAdapter().getView(2, null, list);   //10分钟一个文件, 最后一个截止到结束时间
        assertEquals("通道1  T1_1_20240501102000.h264", ((TextView) row.findViewById(R.id.item_file_name)).getText().toString());
        assertEquals(DAY + " 10:20:00 - 10:21:00", ((TextView) row.findViewById(R.id.item_file_time)).getText().toString());

        // An empty range must show a toast and keep the previous three rows.
        search("10:30", "10:30");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("没有查询到数据");
            }
        });
        assertEquals(3, list.getAdapter().getCount());
        mark = server.requests().size();   //还没点文件就拖动条: 没有可播的文件, 不请求回放
        activity.onStartTrackingTouch(seekBar);
        activity.onStopTrackingTouch(seekBar);
        pass(300);
        assertFalse(server.requests().subList(mark, server.requests().size()).toString().contains("devRecReq.do"));
    }

    @Test
    public void tappingAFilePlaysItIntoThePlaybackDecoderWithTheClockAndSeekBarAdvancing() {
        open();
        play();
        // The one-minute file sets the maximum label to 01:00 and the seek bar to 60, one step per
        // second.
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.tv_time_max)).getText().toString());
        assertEquals(60, seekBar.getMax());
        clockReaches(2);
        byte[] first = videoIn.get(0);   //H.264 Annex-B, 先到的是带SPS的关键帧
        assertEquals("00000001 67", String.format("%02x%02x%02x%02x %02x", first[0], first[1], first[2], first[3], first[4]));
        // At least 20 buffers shows that the stream kept flowing after the first key frame.
        assertTrue(videoIn.size() >= 20);
    }

    @Test
    public void seekAsksFromTheNewOffsetTheToggleStopsAndResumesTheClockAndTheEndToasts() {
        open();
        play();
        clockReaches(1);
        int mark = server.requests().size();
        activity.onStartTrackingTouch(seekBar);   //按下拖动条: 结束当前回放
        // Pressing the bar must send devRecCtrl.do with ctrlcmd 2.
        assertEquals("2", param(request(mark, "devRecCtrl.do"), "ctrlcmd"));
        mark = server.requests().size();
        seekBar.setProgress(56);
        activity.onStopTrackingTouch(seekBar);
        String req = request(mark, "devRecReq.do");
        // Progress 56 becomes a begintime of 10:00 plus 56 s, while endtime stays at the file's
        // 10:01.
        assertEquals(String.valueOf(Long.parseLong(seconds("10:00")) + 56), param(req, "begintime"));
        assertEquals(seconds("10:01"), param(req, "endtime"));
        clockReaches(56);   //时间仍按原文件起点计算(拖动用的是文件的副本)

        View toggle = activity.findViewById(R.id.toggle_fileback);
        // While paused, the label must not move for 1.5 s and no end toast may appear.
        toggle.performClick();   //暂停
        pass(300);
        String paused = now.getText().toString();
        pass(1500);
        assertEquals(paused, now.getText().toString());
        assertFalse(ShadowToast.showedToast("播放结束"));
        toggle.performClick();   //继续
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("播放结束");
            }
        });
        // Playback ends at max - 1, so the bar stands at 59 or more.
        assertTrue(seekBar.getProgress() >= 59);
        mark = server.requests().size();   //拖动时清掉的心跳重新排上
        // A full minute of looper time must produce a heartbeat again.
        idle(60000);
        request(mark, "cmdReqHeart.do");
    }

    @Test
    public void playbackClockCountsFromTheFileStartAndTheSecondBeforeTheEndFinishesOneSecondLater() {
        open();
        play();
        clockReaches(0);
        videoService.closeSocket();   //不再收替身的帧, 以下按 VideoService 的方式(通道为时间戳秒数)交给界面
        pass(300);
        // The frames now come from the test rather than the socket, so isPlay is forced on for
        // onVideo to handle them as playback.
        videoService.isPlay = true;
        int start = (int) (Long.parseLong(seconds("10:00")) + 28800);   //帧时间戳 = 文件时间 + 8小时
        // Here 75 s after the file start must show as 01:15.
        activity.onVideo(videoIn.get(0), start + 75, 0);
        idle(0);
        assertEquals("01:15", now.getText().toString());
        // 58 is below max - 1, so after two seconds the bar shows 58 and playback goes on.
        activity.onVideo(videoIn.get(0), start + 58, 0);
        idle(2000);
        assertEquals(58, seekBar.getProgress());
        assertFalse(ShadowToast.showedToast("播放结束"));
        // 59 = 60 - 1 ends playback; the toast must be absent at 900 ms and present by 1100 ms.
        activity.onVideo(videoIn.get(0), start + 59, 0);   //最大值-1即算结束, 1秒后关闭
        idle(900);
        assertFalse(ShadowToast.showedToast("播放结束"));
        idle(200);
        assertTrue(ShadowToast.showedToast("播放结束"));
    }

    @Test
    public void playbackAddressesOnChannel128AndUpOpenTheirSlotsOneToFour() throws Exception {
        open();
        // Session s131 is registered with type 5 as if a playback had been requested, so the
        // pushed status-2 reply is handled as playback.
        dataService.typeMap.put("s131", 5);   //如同应用发出的回放点播, 平台以128起的通道号作答
        server.pushData("{\"session\":\"s131\",\"status\":2,\"info\":\"开始回放\",\"media_address\":{\"video_address\":\"T1_131_900\"}}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.mediaRequests().contains("/T1_131_900;");
            }
        });
        // The slot array is private, so reflection reads it; channel 131 lands at index 3, since
        // 131 - 128 = 3, which is the fourth slot.
        Field session = MainActivity.class.getDeclaredField("session");
        session.setAccessible(true);
        assertEquals("s131", ((String[]) session.get(activity))[3]);   //131 -> 第4路
    }

    /**
     * 登录、选车、切到回放页, 系统随即创建回放画面
     */
    private void open() {
        activity = startMain();
        DWebView webView = (DWebView) activity.findViewById(R.id.webview);
        login(webView, "u1", "tok");
        page(webView, "onGetVehicleInfo", "{\"vid\":7,\"terminalNo\":\"T1\",\"type\":\"GF-1078\",\"state\":1,\"ACC\":0,\"cameraLine\":\"[1,2,3,4]\"}");
        page(webView, "onHeaderViewToPlayView", "\"2\"");
        createSurface((SurfaceView) activity.findViewById(R.id.playback_sv));
        pager = (CustomViewPager) activity.findViewById(R.id.playback_viewpager);
        now = (TextView) activity.findViewById(R.id.tv_time_now);
        seekBar = (SeekBar) activity.findViewById(R.id.playback_seekbar);
        // The file-time web view is created inside the pager after the tab switch, so it is polled
        // until child finds it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                fileTimeView = child(DWebView.class);
                return fileTimeView != null;
            }
        });
    }

    /**
     * 查询10:00-10:01 (一个1分钟的文件), 点击这一行, 确认用流量观看, 等替身开始推流
     */
    private void play() {
        search("10:00", "10:01");
        final ListView list = fileList();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        int mark = server.requests().size();
        int mediaMark = server.mediaRequests().size();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation to watch over mobile data may or may not appear; accepting it, when it
        // does, lets devRecReq.do go out.
        if (alert != null && alert.isShowing()) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        String req = request(mark, "devRecReq.do");
        assertEquals(seconds("10:00"), param(req, "begintime"));
        assertEquals(seconds("10:01"), param(req, "endtime"));
        // The anonymous Callable needs a final copy of mediaMark.
        final int m = mediaMark;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.mediaRequests().size() > m && !videoIn.isEmpty();
            }
        });
        // The first new media request must be for terminal T1, channel 1.
        assertTrue(server.mediaRequests().get(m).startsWith("/T1_1_"));
    }

    private void search(String start, String end) {
        page(fileTimeView, "onVideoFileSearch", "{\"ChannelSelection\":1,\"time\":\"" + DAY + "\",\"startTime\":\"" + start
                + "\",\"endTime\":\"" + end + "\"}");
    }

    private ListView fileList() {
        // The list is a pager child that may appear later, so it is polled first and looked up
        // again for the return.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return child(ListView.class) != null;
            }
        });
        return child(ListView.class);
    }

    private <T extends View> T child(Class<T> type) {
        // Only direct children of the pager are scanned; the first instance of type wins, and null
        // means there is none yet.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * 等回放时间标签走到 seconds 秒
     */
    private void clockReaches(final int seconds) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The label reads mm:ss, so "01:15" counts as 75, and both the label and the seek
                // bar must reach the target.
                String[] t = now.getText().toString().split(":");
                return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) >= seconds && seekBar.getProgress() >= seconds;
            }
        });
    }

    /**
     * 标记之后替身收到的第一条 name 指令
     */
    private static String request(int mark, String name) {
        return requests(mark, name, 1).get(0);
    }

    private static String param(String request, String key) {
        // Only the part after '?' is split, and matching key + "=" at the start of a pair keeps
        // "time" from matching "begintime". Values are not decoded, and a missing key gives null.
        for (String kv : request.substring(request.indexOf('?') + 1).split("&")) {
            if (kv.startsWith(key + "=")) {
                return kv.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static String seconds(String time) {
        try {
            // Parse errors are rethrown as AssertionError so that callers need no throws clause.
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(DAY + " " + time).getTime() / 1000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long ms) {
        // This advances the main looper's clock by ms and runs whatever falls due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
