/*
 * setUp binds the fake port, swaps the server host before connect starts the service, and
 * registers a callback that records each frame as "hex channel type". tearDown restores the host
 * and closes both ends. Each test writes packets built by packet over the stream that connect
 * returns, then uses await until the recorded count is reached. Finally it compares the whole
 * list, so order, content and dropped packets are all checked at once.
 */
package com.galravio.bysk_jima.service;

import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.interfas.OnVideoCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * VideoService 的分包解析: 测试自己扮演媒体端口, 发手工拼的包。
 * 媒体端口固定为 8901, 平台替身(AppTest)在 127.0.0.1 上占着它, 所以这里的假端口开在本机回环的另一个地址 127.0.0.2 上,
 * 测试期间把服务器地址设置指向它。
 */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {

    private static final String HOST = "127.0.0.2";
    /**
     * Synchronized because frames are appended on the service's side while await reads the size on
     * the test thread.
     */
    private final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    private String savedHost;
    private ServerSocket peer;
    private VideoService videoService;

    @Before
    public void setUp() throws Exception {
        peer = new ServerSocket();
        // Lets the next test's setUp bind port 8901 again while the previous connection may still
        // linger.
        peer.setReuseAddress(true);
        peer.setSoTimeout(10000);
        peer.bind(new InetSocketAddress(HOST, 8901));
        savedHost = IContants.SERVER_HOST;
        IContants.SERVER_HOST = HOST;
        videoService = Robolectric.setupService(VideoService.class);
        videoService.init(new OnVideoCallBack() {
            @Override
            public void onVideo(byte[] bytes, int channel, int type) {
                if (channel != 0) {    //通道0是 SocketTCP 顺带转来的原始数据块, 不是帧
                    frames.add(hex(bytes) + " " + channel + " " + type);
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        IContants.SERVER_HOST = savedHost;
        videoService.closeSocket();
        peer.close();
    }

    @Test
    public void framesArriveWholeAndInOrderAcrossSplitAndGluedReadsAndStrayBytesAndAnOutOfSequencePFrameIsDropped() throws Exception {
        OutputStream out = connect();
        // Key frame 9 lets the stream resume after the drop. With a 12-byte payload the packet is
        // 37 + 12 = 49 bytes, so cutting at 40 sends the header and 5 payload bytes first, and the
        // other 7 with the checksum and end byte later.
        byte[] d = packet(1, 0, 0, 0, 9, "0000000167aa0000000165dd");
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write(packet(1, 0, 0, 0, 1, "0000000167aa0000000165bb"));   //关键帧
        first.write(packet(1, 1, 0, 0, 2, "0000000141cc"));               //下一帧, 与上一包粘在一起
        first.write(packet(1, 1, 0, 0, 4, "0000000141ee"));               //跳过了帧3: 丢弃
        first.write(d, 0, 40);                                             //关键帧的前一半
        out.write(first.toByteArray());
        out.flush();
        // Frames 1 and 2 must arrive before the rest of frame 9 is sent, which shows whole packets
        // are passed on at once while the partial one waits.
        await(2);
        out.write(Arrays.copyOfRange(d, 40, d.length));                   //后一半
        out.write(packet(1, 1, 0, 0, 10, "0000000141ff"));
        out.flush();
        await(4);
        ByteArrayOutputStream stray = new ByteArrayOutputStream();
        stray.write(packet(1, 1, 0, 0, 11, "000000014111"));
        stray.write(new byte[]{0x01, 0x02});                              //两包之间的杂散字节: 从下一个包头接着解析
        stray.write(packet(1, 1, 0, 0, 12, "000000014112"));
        out.write(stray.toByteArray());
        out.flush();
        await(6);
        // The frame ending in ee (number 4) is absent because frame 3 never came.
        assertEquals(Arrays.asList("0000000167aa0000000165bb 1 0", "0000000141cc 1 0",
                "0000000167aa0000000165dd 1 0", "0000000141ff 1 0", "000000014111 1 0", "000000014112 1 0"), frames);
    }

    @Test
    public void audioComesWithoutItsHeaderTypedByCodecAndPlaybackFramesCarryTheirSecond() throws Exception {
        OutputStream out = connect();
        out.write(packet(2, 3, 1, 0, 0, "00010200d5d4"));    //G.711a
        out.write(packet(2, 3, 0, 0, 0, "0001020001f2"));    //编码0按ADPCM(3)交出
        out.write(packet(129, 0, 0, 1700000123456L, 1, "0000000167aa"));   //回放通道2, 时间戳毫秒
        out.flush();
        await(3);
        // Audio arrives without its 4-byte device header (00010200d5d4 gives d5d4) and has the
        // codec as its type. The playback packet on channel byte 129 reports its 1700000123456 ms
        // timestamp as 1700000123 in the channel argument.
        assertEquals(Arrays.asList("d5d4 2 1", "01f2 2 3", "0000000167aa 1700000123 0"), frames);
    }

    /**
     * 让服务连上假端口, 读到它要的地址, 返回往回发数据的流
     */
    private OutputStream connect() throws Exception {
        videoService.start(0, "T9_1_1");
        Socket s = peer.accept();
        s.setTcpNoDelay(true);
        InputStream in = s.getInputStream();
        StringBuilder address = new StringBuilder();
        for (int c = in.read(); c != ';'; c = in.read()) {
            address.append((char) c);
        }
        // The address is the second start argument with a leading slash.
        assertEquals("/T9_1_1", address.toString());
        return s.getOutputStream();
    }

    /**
     * 包: FD FD 0F 00, 6字节0, 长度L(包长16+L), 通道, 帧类型, 音频编码, 2字节0, 8字节时间戳, 4字节帧序号, 4字节0, 数据, 校验, 0D
     */
    private static byte[] packet(int channel, int type, int codec, long time, int seq, String payload) {
        byte[] data = new byte[payload.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(payload.substring(2 * i, 2 * i + 2), 16);
        }
        // 35 header bytes come before the data and 2 bytes, the checksum and the end byte, come
        // after it.
        ByteBuffer p = ByteBuffer.allocate(37 + data.length);
        // ByteBuffer writes big-endian. The position jumps leave zero bytes at offsets 4 to 9, 17
        // to 18 and 31 to 34.
        p.put(new byte[]{(byte) 0xfd, (byte) 0xfd, 0x0f, 0x00}).position(10);
        // The length field is 21 + the data size, so the packet totals 16 + L. A 12-byte payload
        // gives L = 33 and a 49-byte packet.
        p.putInt(21 + data.length).put((byte) channel).put((byte) type).put((byte) codec).position(19);
        p.putLong(time).putInt(seq).position(35);
        p.put(data).put((byte) 0).put((byte) 0x0d);     //校验(解析不查), 包尾
        return p.array();
    }

    private void await(int count) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s in all, and stops as soon as enough frames
        // are recorded.
        for (int i = 0; i < 500 && frames.size() < count; i++) {
            Thread.sleep(20);
        }
        if (frames.size() < count) {
            fail("只收到 " + frames);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %02x gives two lowercase digits per byte, so (byte) 0xd5 prints as d5.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
