/*
 * Checks two-way voice. The first test has the page start an intercom and expects a live request
 * on channel 36 and the voice connection's address on the media port. Incoming A-law audio must be
 * decoded to 16-bit PCM and played, microphone data must be sent back unchanged, and a timer must
 * tick each second. Stopping must then send the control request and end microphone reads. The
 * second test feeds split, misaligned and out-of-sequence media packets straight into the voice
 * socket's read callback and checks which frames reach the voice callback. packet builds those
 * frames, and alaw is the reference decoder used by the registered codec.
 */
package com.galravio.bysk_jima;

import android.app.Dialog;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.TextView;

import com.galravio.bysk_jima.interfas.OnVoiceCallBack;
import com.galravio.bysk_jima.socket.SocketTCP2;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TalkbackTest extends AppTest {

    /**
     * ISO-8859-1 maps every byte to one char and back, so payload text and bytes convert one to
     * one.
     */
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Synchronized because it is filled from the thread writing to the AudioTrack while the test
     * polls it.
     */
    private final List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            played.add(data);
        }
    };

    @After
    public void releaseDevices() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Both are registered through static calls, so they are cleared to keep this test's
        // speaker and microphone out of other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void talkbackOpensTheVoiceSocketPlaysIncomingAudioSendsTheMicrophoneAndStops() throws Exception {
        // 系统的G.711 A律解码器(须在界面创建前登记)
        ShadowMediaCodec.addDecoder("audio/g711-alaw", new ShadowMediaCodec.CodecConfig(1024, 2048,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Each A-law byte becomes one little-endian 16-bit sample, so the output
                        // is twice the input, matching buffers of 1024 and 2048 bytes.
                        while (in.hasRemaining()) {
                            int pcm = alaw(in.get());
                            out.put((byte) pcm).put((byte) (pcm >> 8));
                        }
                    }
                }));
        ShadowAudioTrack.addAudioDataListener(speaker);
        final byte[] mic = new byte[640];
        for (int i = 0; i < mic.length; i++) {
            // A fixed pattern (1, 8, 15, ...) lets the sent frames be compared byte for byte.
            mic[i] = (byte) (i * 7 + 1);
        }
        final int mediaMark = server.mediaRequests().size();
        final AtomicInteger micReads = new AtomicInteger();
        // 麦克风: 每40ms一段; 语音连接报上地址之后才出声(连上到报上地址之间录到的帧会先于地址发出)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read is counted and takes 40 ms, giving a steady microphone rate; the
                // count shows at the end whether reading has stopped.
                micReads.incrementAndGet();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (talkAddressAsked(mediaMark) == null) {
                    return 0;
                }
                // At most 640 bytes are copied; a smaller request copies only that many.
                System.arraycopy(mic, 0, data, offset, Math.min(size, mic.length));
                return Math.min(size, mic.length);
            }
        });

        final MainActivity activity = startMain();
        DWebView webView = (DWebView) activity.findViewById(R.id.webview);
        login(webView, "admin", "t0k");
        page(webView, "onGetVehicleInfo", "{\"vid\":7,\"terminalNo\":\"13800138000\",\"type\":\"GF-1078\",\"state\":1,\"ACC\":0,\"cameraLine\":\"[1,2,3,4]\"}");
        // Marks are taken after login and vehicle choice, so only the intercom's traffic is
        // inspected.
        final int mark = server.requests().size();
        final int voiceMark = server.voiceFrames().size();

        page(webView, "onIntercom", "null");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView talkTime = (TextView) dialog.findViewById(R.id.tvShowTalkTime);

        // 对讲请求(二进制通用包, 平台才回对讲地址) -> 两条应答 -> 语音连接报上地址
        String talk = requests(mark, "realMediaReq.do", 1).get(0);
        // The request must name the terminal, channel 36 and datatype 2. Its session is kept to
        // match the stop request.
        assertTrue(talk, talk.contains("device=13800138000&channel=36&datatype=2"));
        final String talkSession = talk.replaceAll(".*session=([^&]*).*", "$1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return talkAddressAsked(mediaMark) != null && voiceService.isPlay;
            }
        });
        assertTrue(talkAddressAsked(mediaMark), talkAddressAsked(mediaMark).matches("/13800138000_36_\\d+;"));

        // 收到的对讲音频(G.711a)解码后写入AudioTrack: 每包320个采样, 正弦音幅度约8000
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return played.size() >= 3;
            }
        });
        byte[] pcm = played.get(2);
        // 640 bytes are 320 samples of two bytes each.
        assertEquals(640, pcm.length);
        int peak = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            // Each sample is rebuilt little-endian: the low byte is masked to unsigned, the high
            // byte keeps its sign, and the result is cast to short.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // A peak between 7000 and 9000 shows that decoding kept the tone's amplitude.
        assertTrue("peak " + peak, peak > 7000 && peak < 9000);

        // 麦克风数据经 sendVoiceMsg 发出(操作码02, 数据即PCM); 对讲时长每秒增加
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.voiceFrames().size() > voiceMark + 2;
            }
        });
        // The first voice frame after the mark must equal the microphone buffer, so the data is
        // sent without re-encoding.
        assertArrayEquals(mic, server.voiceFrames().get(voiceMark));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "00:00:02".equals(talkTime.getText().toString());
            }
        });

        // 结束对讲: 关闭语音连接, 按对讲session发 ctrlcmd=4, 麦克风停止
        int stopMark = server.requests().size();
        dialog.findViewById(R.id.btnStopTalk).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(voiceService.isPlay);
        String ctrl = requests(stopMark, "realMediaCtrl.do", 1).get(0);
        assertTrue(ctrl, ctrl.contains("ctrlcmd=4") && ctrl.contains("session=" + talkSession));
        // The read count taken after pass(200) must be the same after pass(300), which shows the
        // microphone loop has ended.
        pass(200);
        int reads = micReads.get();
        pass(300);
        assertEquals(reads, micReads.get());
    }

    @Test
    public void voiceServiceReassemblesFramesPassesTheCodecSkipsStrayBytesAndDropsOutOfSequenceVideoFrames() throws Exception {
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        voiceService.init(new OnVoiceCallBack() {
            @Override
            public void onVoice(byte[] result, int channel, int type) {
                // Each result is recorded as payload text, channel and type, so the order and
                // content of the frames can be compared as strings.
                got.add(new String(result, LATIN1) + "/" + channel + "/" + type);
            }
        });
        // 未登记的地址: 平台断开; 之后按读线程的方式把数据交给解析回调
        voiceService.start(1, "none");
        // Reflection reaches the socket's reader thread and parse callback. Joining the thread,
        // for up to 10 s, lets the refused connection finish before frames are fed by hand.
        SocketTCP2 socket = (SocketTCP2) field(voiceService, "mSocketTCP");
        ((Thread) field(socket, "mThread")).join(10000);
        OnVoiceCallBack reader = (OnVoiceCallBack) field(socket, "onVoiceCallBack");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The voice packets carry codecs 2 and 0, and are expected back as types 2 and 3 with the
        // 4-byte device header removed.
        stream.write(packet(36, 5, 2, 0, "g726"));
        stream.write(packet(36, 5, 0, 0, "adpcm"));
        stream.write(packet(1, 0, 0, 10, "I-10"));
        stream.write(packet(1, 1, 0, 12, "P-12"));   // 跳号, 丢弃
        stream.write(packet(1, 1, 0, 11, "P-11"));
        stream.write(new byte[]{1, 2});              // 杂散字节: 从下一个包头接着解析
        stream.write(packet(1, 1, 0, 12, "P-12"));
        byte[] all = stream.toByteArray();
        // Cuts at 30, 75 and 130 fall inside packets, so the reader must keep partial bytes
        // between calls.
        int[] cuts = {0, 30, 75, 130, all.length};   // 从帧中间断开的几次读
        for (int i = 0; i + 1 < cuts.length; i++) {
            reader.onVoice(Arrays.copyOfRange(all, cuts[i], cuts[i + 1]), 0, -1);
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.size() >= 5;
            }
        });
        // The first P-12 is missing because it skipped 11; the second one arrives after P-11 in
        // sequence.
        assertEquals(Arrays.asList("g726/36/2", "adpcm/36/3", "I-10/1/0", "P-11/1/0", "P-12/1/0"), got);
    }

    /** 媒体包: 包头, 长度, 通道, 帧类型, 音频编码, 帧号; 对讲音频(类型5)数据前有4字节设备音频头 */
    private static byte[] packet(int channel, int type, int codec, int seq, String data) {
        byte[] payload = ((type == 5 ? "\0\1\0\0" : "") + data).getBytes(LATIN1);
        // The length counts the bytes after the 16-byte header: 19 field bytes up to the payload
        // at 35, the payload, one zero byte and the 0x0d end byte. "I-10" gives len 25 and a
        // 41-byte packet, and len must fit in one byte.
        int len = payload.length + 21;
        byte[] p = new byte[16 + len];
        p[0] = (byte) 0xfd;
        p[1] = (byte) 0xfd;
        p[2] = 0x0f;
        p[13] = (byte) len;
        p[14] = (byte) channel;
        p[15] = (byte) type;
        p[16] = (byte) codec;
        p[30] = (byte) seq;
        System.arraycopy(payload, 0, p, 35, payload.length);
        p[15 + len] = 0x0d;
        return p;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so an inherited field is not
        // found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** 平台在媒体端口上收到的对讲地址, 没有时为null */
    private String talkAddressAsked(int from) {
        List<String> media = server.mediaRequests();
        for (int i = from; i < media.size(); i++) {
            if (media.get(i).startsWith("/13800138000_36_")) {
                return media.get(i);
            }
        }
        return null;
    }

    /** G.711 A律 -> 16位PCM */
    private static int alaw(byte b) {
        // XOR with 0x55 restores the even bits. The low nibble is the mantissa, bits 4 to 6 are
        // the segment, and bit 7 set means positive. 0xD5 gives a=0x80, segment 0, t=8, so the
        // result is +8. 0x2A gives a=0x7F, segment 7, t=(240+264)<<6, so the result is -32256.
        int a = (b ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else if (seg == 1) {
            t += 0x108;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }
}
