/*
 * 替身: 视频平台服务器(向车载录像机下发指令、转发音视频)的媒体端口, 仅供本地运行和测试使用, 不属于应用。
 * Stand-in of the video platform server's media port, for local runs and tests. JDK only.
 * The client sends "/<address>;"; the server streams packets (big-endian): FD FD 0F 00, 6 bytes 0, length L
 * (packet = 16 + L bytes), channel, frame type (0 I, 1 P, 3 audio in video, 5 talkback audio), audio codec
 * (1 G.711a), 2 bytes 0, 8 bytes timestamp (ms), 4 bytes frame number, 4 bytes 0, payload up to byte 14 + L,
 * xor of bytes 0..13+L, 0D. Video payloads are H.264 Annex-B; audio payloads start with 00 01 len/2 00.
 */
package platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

class MediaSession {
    static final int REAL = 0;
    static final int PLAYBACK = 1;
    static final int TALK = 2;

    final int kind;
    final String device;
    final int channel;
    /** 回放起止时间(秒) */
    final long begin;
    final long end;

    MediaSession(int kind, String device, int channel, long begin, long end) {
        this.kind = kind;
        this.device = device;
        this.channel = channel;
        this.begin = begin;
        this.end = end;
    }

    /** 一个媒体连接: 读地址, 另起线程推流, 本线程接收应用发来的语音帧直到断开 */
    static void serve(final Socket s, PlatformServer server) throws IOException {
        InputStream in = s.getInputStream();
        byte[] buf = new byte[4096];
        int n = 0;
        int semi;
        while ((semi = PlatformServer.indexOf(buf, 0, n, (byte) ';')) < 0) {
            int r = n < buf.length ? in.read(buf, n, buf.length - n) : -1;
            if (r < 0) {
                return;
            }
            n += r;
        }
        String line = new String(buf, 0, semi + 1, PlatformServer.UTF8).trim();
        server.mediaRequest(line);
        final MediaSession m = server.addresses.get(line.substring(line.startsWith("/") ? 1 : 0, line.length() - 1));
        if (m == null) {
            return;
        }
        server.streaming.put(s, m);
        PlatformServer.daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    m.stream(s);
                } catch (Exception ignored) {
                    // 对方断开
                } finally {
                    PlatformServer.close(s);
                }
            }
        });
        int used = semi + 1;
        while (true) {
            while (n - used >= 13) {
                int end = (buf[used] & 0xff) == 0xfd ? PlatformServer.frameEnd(buf, used, n) : -2;
                if (end == -1) {
                    break;
                }
                if (end == -2) {
                    used++;
                } else {
                    if (buf[used + 8] == 0x02) {
                        server.voiceFrame(Arrays.copyOfRange(buf, used + 11, end - 2));
                    }
                    used = end;
                }
            }
            System.arraycopy(buf, used, buf, 0, n - used);
            n -= used;
            used = 0;
            if (n == buf.length) {
                buf = Arrays.copyOf(buf, n * 2);
            }
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) {
                return;
            }
            n += r;
        }
    }

    private void stream(Socket s) throws IOException, InterruptedException {
        OutputStream out = s.getOutputStream();
        int fps = kind == PLAYBACK ? 10 : 25;
        int samples = 8000 / fps;   // 8kHz音频, 每帧的采样数
        int chByte = kind == PLAYBACK ? 127 + channel : channel;
        long last = kind == PLAYBACK ? (end - begin) * fps : Long.MAX_VALUE;
        long start = System.currentTimeMillis();
        for (long k = 0; k <= last && !s.isClosed(); k++) {
            // 回放的时间戳: 文件时间(秒) + 8小时, 毫秒
            long ts = kind == PLAYBACK ? (begin + 28800) * 1000 + k * 1000 / fps : System.currentTimeMillis();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if (kind != TALK) {
                frame.write(packet(chByte, k % (2 * fps) == 0 ? 0 : 1, ts, k + 1, h264(k, fps)));
            }
            for (int a = 0; a < samples; a += 400) {
                frame.write(packet(chByte, kind == TALK ? 5 : 3, ts, 0, alaw(k * samples + a, Math.min(400, samples - a))));
            }
            out.write(frame.toByteArray());
            out.flush();
            Thread.sleep(Math.max(0, start + (k + 1) * 1000 / fps - System.currentTimeMillis()));
        }
        // 回放结束: 等应用关闭连接, 最多5秒
        for (int i = 0; i < 50 && !s.isClosed(); i++) {
            Thread.sleep(100);
        }
    }

    private static byte[] packet(int chByte, int type, long ts, long seq, byte[] payload) {
        int len = payload.length + 21;
        byte[] p = new byte[16 + len];
        p[0] = (byte) 0xfd;
        p[1] = (byte) 0xfd;
        p[2] = 0x0f;
        put(p, 10, len, 4);
        p[14] = (byte) chByte;
        p[15] = (byte) type;
        p[16] = (byte) (type >= 3 ? 0x01 : 0x00);
        put(p, 19, ts, 8);
        put(p, 27, seq, 4);
        System.arraycopy(payload, 0, p, 35, payload.length);
        p[14 + len] = PlatformServer.xor(p, 0, 14 + len);
        p[15 + len] = 0x0d;
        return p;
    }

    private static void put(byte[] p, int off, long value, int size) {
        for (int i = 0; i < size; i++) {
            p[off + i] = (byte) (value >>> (8 * (size - 1 - i)));
        }
    }

    /** 每2秒一个I帧(SPS, PPS, IDR), 其余P帧; 片数据是随帧号变化的假数据 */
    private byte[] h264(long k, int fps) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean idr = k % (2 * fps) == 0;
        if (idr) {
            // SPS: baseline, level 3.0, 352x288 (22x18宏块)
            b.write(nal(0x67, "01000010" + "11000000" + "00011110" + ue(0) + ue(0) + ue(0) + ue(0) + ue(1) + "0"
                    + ue(352 / 16 - 1) + ue(288 / 16 - 1) + "1" + "1" + "0" + "0"));
            // PPS
            b.write(nal(0x68, ue(0) + ue(0) + "0" + "0" + ue(0) + ue(0) + ue(0) + "0" + "00" + ue(0) + ue(0) + ue(0) + "1" + "0" + "0"));
        }
        byte[] slice = new byte[idr ? 600 : 120];
        for (int i = 0; i < slice.length; i++) {
            slice[i] = (byte) (0x10 + (k * 31 + i * 7 + channel) % 0xe0);   // 不出现00和FD
        }
        b.write(new byte[]{0, 0, 0, 1, (byte) (idr ? 0x65 : 0x41)});
        b.write(slice);
        return b.toByteArray();
    }

    /** 起始码 + NAL头 + 比特串(补上rbsp结尾的1和对齐的0) */
    private static byte[] nal(int header, String bits) {
        bits += "1";
        while (bits.length() % 8 != 0) {
            bits += "0";
        }
        byte[] b = new byte[5 + bits.length() / 8];
        b[3] = 1;
        b[4] = (byte) header;
        for (int i = 0; i < bits.length() / 8; i++) {
            b[5 + i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        }
        return b;
    }

    /** 指数哥伦布编码 */
    private static String ue(int v) {
        String bits = Integer.toBinaryString(v + 1);
        StringBuilder zeros = new StringBuilder();
        for (int i = 1; i < bits.length(); i++) {
            zeros.append('0');
        }
        return zeros + bits;
    }

    /** 设备音频头 + 一段正弦音的G.711 A律数据(各通道音高不同), from为采样序号 */
    private byte[] alaw(long from, int count) {
        byte[] b = new byte[4 + count];
        b[1] = 0x01;
        b[2] = (byte) (count / 2);
        double hz = kind == TALK ? 440 : 303 + 50 * channel;   // 一帧里不是整数个周期, 每包数据都不同
        for (int i = 0; i < count; i++) {
            int pcm = (int) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / 8000));
            int mask = 0xd5;
            int v = pcm >> 3;   // 13位
            if (v < 0) {
                mask = 0x55;
                v = -v - 1;
            }
            int seg = 0;
            while (seg < 8 && v >= (0x20 << seg)) {
                seg++;
            }
            int a = seg >= 8 ? 0x7f : (seg << 4) | ((seg < 2 ? v >> 1 : v >> seg) & 0x0f);
            b[4 + i] = (byte) (a ^ mask);
            if ((b[4 + i] & 0xff) == 0xfd) {
                b[4 + i] = (byte) 0xfc;   // 数据里不出现包头FD FD 0F 00
            }
        }
        return b;
    }
}
