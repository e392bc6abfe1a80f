/*
 * Plays live video through the main screen. Each test logs in through the page, picks a vehicle,
 * switches to the live page and creates the channel surfaces. It then starts playback and checks
 * the HTTP requests and media-port addresses the server receives, the frames fed to the registered
 * decoders, and the state of the play and voice toggles. H.264 and A-law audio decoders are
 * registered before each test and record every frame given to them, and the video socket is closed
 * after each one. Helpers filter requests by path and reduce them to sorted channel numbers, so
 * the order of arrival does not matter.
 */
package com.galravio.bysk_jima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galravio.bysk_jima.view.RealTimeVideoPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 实时视频, 实时通道翻页: 页面登录、选车、切到实时页, 经平台替身播放
 */
public class RealTimeVideoTest extends AppTest {

    /**
     * Synchronized because frames are added from the threads that drive the decoders while the
     * test thread polls the size.
     */
    private final List<byte[]> videoIn = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<byte[]> audioIn = Collections.synchronizedList(new ArrayList<byte[]>());
    private MainActivity activity;
    private DWebView webView;

    @Before
    public void decoders() {
        // Input and output buffers are 65536 bytes for video and 4096 for audio, so each frame
        // must fit within them.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, recorder(videoIn)));
        ShadowMediaCodec.addDecoder("audio/g711-alaw", new ShadowMediaCodec.CodecConfig(4096, 4096, recorder(audioIn)));
    }

    @After
    public void closeVideo() {
        videoService.closeSocket();
    }

    @Test
    public void toggleAsksAboutMobileDataThenEveryChannelPlaysIntoTheDecodersAndTheVoicedOneIntoTheAudioDecoder() {
        open("[1,2,3,4]");
        final View page = ((ViewGroup) activity.findViewById(R.id.realtime_video_viewpager)).getChildAt(0);
        // Marks are taken before the toggle, so only the requests it causes are counted.
        int mark = server.requests().size();
        int mediaMark = server.mediaRequests().size();

        activity.findViewById(R.id.toggle_realtime_play).performClick();
        connectOverMobileData();

        // Four live requests, one per channel, and four media addresses for the same channels are
        // expected.
        assertEquals("1,2,3,4", channels(requests(mark, "realMediaReq.do", 4)));
        assertEquals("[1, 2, 3, 4]", mediaChannels(mediaMark, 4));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when all four play icons are gone and at least 20 video
                // frames have been decoded.
                int[] icons = {R.id.realtime_play1, R.id.realtime_play2, R.id.realtime_play3, R.id.realtime_play4};
                for (int id : icons) {
                    if (page.findViewById(id).getVisibility() != View.GONE) {
                        return false;   //该通道的画面还没到
                    }
                }
                return videoIn.size() >= 20;
            }
        });
        byte[] first = videoIn.get(0);   //H.264 Annex-B, 先到的是带SPS的关键帧
        // %02x on a Byte prints its two-digit unsigned hex, so the start code and the next header
        // byte are compared as text.
        assertEquals("00000001 67", String.format("%02x%02x%02x%02x %02x", first[0], first[1], first[2], first[3], first[4]));
        // No voice toggle is on yet, so no audio may have reached the audio decoder.
        assertTrue(audioIn.isEmpty());

        page.findViewById(R.id.toggle_voice2).performClick();   //打开第2路的声音
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three audio frames show that the second channel's sound is flowing.
                return audioIn.size() >= 3;
            }
        });

        // 暂停再播放第1路: 只有打开另一路声音才关掉第2路的声音
        ToggleButton play1 = (ToggleButton) page.findViewById(R.id.toggle_play1);
        // Two clicks pause and then resume channel 1. Channel 2's voice toggle must stay on, and
        // its audio must grow by three more frames.
        play1.performClick();
        play1.performClick();
        assertTrue(play1.isChecked());
        assertTrue(((ToggleButton) page.findViewById(R.id.toggle_voice2)).isChecked());
        final int heard = audioIn.size();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audioIn.size() >= heard + 3;
            }
        });
    }

    @Test
    public void aDestroyedPageReleasesItsAudioTrack() {
        open("[1,2,3,4]");
        // The pager array and the audio track are private, so reflection reaches the first page
        // and its track. The track must be playing after setup and in STATE_UNINITIALIZED after
        // onDestroy.
        RealTimeVideoPager shown = ((RealTimeVideoPager[]) ReflectionHelpers.getField(activity, "realTimeVideoPagers"))[0];
        AudioTrack track = ReflectionHelpers.getField(shown, "audioTrack");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        shown.onDestroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void pagesOnPlayVideoAsksAboutMobileDataAndOpensTheChosenVehiclesChannels() {
        open("[1,2,3,4]");
        int mark = server.requests().size();
        int mediaMark = server.mediaRequests().size();

        // This is the same flow as the toggle, but started from the page's play call. The live
        // toggle must end up checked.
        page(webView, "onPlayVideo", vehicle("[1,2,3,4]", "GF-1078", 1, 0));
        connectOverMobileData();

        assertEquals("1,2,3,4", channels(requests(mark, "realMediaReq.do", 4)));
        assertEquals("[1, 2, 3, 4]", mediaChannels(mediaMark, 4));
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggle_realtime_play)).isChecked());
    }

    @Test
    public void vehicleChecksRefuseWithAToastAndAskNothing() {
        activity = startMain();
        webView = (DWebView) activity.findViewById(R.id.webview);
        // With no vehicle chosen, the toggle shows a toast and stays unchecked.
        activity.findViewById(R.id.toggle_realtime_play).performClick();
        assertEquals("请选择车辆!", ShadowToast.getTextOfLatestToast());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggle_realtime_play)).isChecked());

        int mark = server.requests().size();
        // Each row holds type, state, ACC and the toast expected for that vehicle.
        String[][] cases = {{"GPRS-部标", "1", "0", "该设备不能播放视频!"}, {"GF-1078", "0", "0", "该设备不在线!"},
                {"GF-1078", "2", "1", "该设备当前ACC已关闭!"}};
        for (String[] c : cases) {
            String vehicle = vehicle("[1,2,3,4]", c[0], Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            page(webView, "onGetVehicleInfo", vehicle);
            page(webView, "onPlayVideo", vehicle);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No refusal may lead to the mobile-data dialog or to any live request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(requests(mark, "realMediaReq.do", 0).isEmpty());
    }

    @Test
    public void swipingToChannels5to8ClosesChannels1to4AndOpensTheNewOnes() {
        // Eight channels give two pages of four.
        open("[1,2,3,4,5,6,7,8]");
        int mediaMark = server.mediaRequests().size();
        activity.findViewById(R.id.toggle_realtime_play).performClick();
        connectOverMobileData();
        mediaChannels(mediaMark, 4);   //1-4路在播放
        int mark = server.requests().size();
        mediaMark = server.mediaRequests().size();

        ((ViewPager) activity.findViewById(R.id.realtime_video_viewpager)).setCurrentItem(1);

        // Moving to page index 1 must open channels 5 to 8, close 1 to 4, and shift the side
        // labels to the neighbouring ranges.
        assertEquals("5,6,7,8", channels(requests(mark, "realMediaReq.do", 4)));
        List<String> closed = requests(mark, "realMediaCtrl.do", 4);
        assertEquals("1,2,3,4", channels(closed));
        // Only the first close request is checked for ctrlcmd=0.
        assertTrue(closed.get(0).contains("ctrlcmd=0"));
        assertEquals("[5, 6, 7, 8]", mediaChannels(mediaMark, 4));
        assertEquals("9-12路>", ((TextView) activity.findViewById(R.id.rightTv)).getText().toString());
        assertEquals("<1-4路", ((TextView) activity.findViewById(R.id.leftTv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftTv).getVisibility());
    }

    /**
     * 打开主界面, 页面登录、选车(终端T5)、切到实时页
     */
    private void open(String cameraLine) {
        activity = startMain();
        webView = (DWebView) activity.findViewById(R.id.webview);
        login(webView, "u5", "s5");
        page(webView, "onGetVehicleInfo", vehicle(cameraLine, "GF-1078", 1, 0));
        // The page index is sent as a quoted JSON string.
        page(webView, "onHeaderViewToPlayView", "\"3\"");
        final ViewGroup pager = (ViewGroup) activity.findViewById(R.id.realtime_video_viewpager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0;   //实时页已显示
            }
        });
        int[] surfaces = {R.id.fragment_real_time_video_first_sv, R.id.fragment_real_time_video_second_sv,
                R.id.fragment_real_time_video_third_sv, R.id.fragment_real_time_video_fourth_sv};
        // createSurface is called on the four surface views of every child the pager currently
        // holds.
        for (int i = 0; i < pager.getChildCount(); i++) {   //系统为显示着的各页创建各通道的画面
            for (int id : surfaces) {
                createSurface((SurfaceView) pager.getChildAt(i).findViewById(id));
            }
        }
    }

    /**
     * Builds the vehicle JSON as the page sends it. Terminal T5 matches the addresses that
     * mediaChannels parses.
     */
    private static String vehicle(String cameraLine, String type, int state, int acc) {
        return "{\"vid\":5,\"terminalNo\":\"T5\",\"type\":\"" + type + "\",\"state\":" + state + ",\"ACC\":" + acc
                + ",\"cameraLine\":\"" + cameraLine + "\"}";
    }

    /**
     * Robolectric 的默认网络是手机流量: 先问是否用流量观看, 按"连接"
     */
    private void connectOverMobileData() {
        // Only the latest dialog is inspected, so this must run right after the action that raised
        // it.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("手机流量观看", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * 等到 mark 之后媒体端口收到 count 个地址("/终端_通道_序号;"), 返回其中的通道号
     */
    private static String mediaChannels(final int mark, final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.mediaRequests().size() >= mark + count;
            }
        });
        List<String> all = server.mediaRequests();
        List<String> found = new ArrayList<>(all.subList(mark, all.size()));
        Collections.sort(found);
        // Each address "/T5_<channel>_<seq>;" is reduced to its channel after sorting. For
        // example, /T5_2_7; and /T5_1_9; become "[1, 2]".
        return found.toString().replaceAll("/T5_(\\d+)_\\d+;", "$1");
    }

    /**
     * 请求里的通道号, 按大小排列
     */
    private static String channels(List<String> requests) {
        List<Integer> channels = new ArrayList<>();
        for (String r : requests) {
            // Keeps the digits of a channel= that follows ? or &, so "...?device=T5&channel=3&x=1"
            // gives 3. A request without one leaves the whole string, and parseInt throws.
            channels.add(Integer.parseInt(r.replaceAll(".*[?&]channel=(\\d+).*", "$1")));
        }
        Collections.sort(channels);
        StringBuilder s = new StringBuilder();
        for (Integer c : channels) {
            // Joins the sorted numbers with commas, so 3,1,2 becomes "1,2,3".
            s.append(s.length() > 0 ? "," : "").append(c);
        }
        return s.toString();
    }

    /**
     * 记下送进解码器的每一帧, 原样作为输出
     */
    private static ShadowMediaCodec.CodecConfig.Codec recorder(final List<byte[]> frames) {
        return new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Copies exactly the remaining input bytes, so each list entry is one frame as the
                // app queued it.
                byte[] frame = new byte[in.remaining()];
                in.get(frame);
                frames.add(frame);
                out.put(frame);
            }
        };
    }
}
