/*
 * 替身: 视频平台服务器(向车载录像机下发指令、转发音视频)和升级服务器, 仅供本地运行和测试使用, 不属于应用。
 * Stand-in of the video platform server (which commands vehicle recorders) and of the update server,
 * for local runs and tests. JDK only. Data port: text commands ending in ';' (talkback: a binary frame),
 * JSON replies; media port: see MediaSession; update port: see UpdateServer.
 */
package platform;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static PlatformServer running;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mediaRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<byte[]> voiceFrames = Collections.synchronizedList(new ArrayList<byte[]>());
    /** 已下发的媒体地址 -> 流 */
    final Map<String, MediaSession> addresses = new ConcurrentHashMap<>();
    /** 正在推流的媒体连接 */
    final Map<Socket, MediaSession> streaming = new ConcurrentHashMap<>();
    private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String version = "1.0.1";
    private volatile Socket lastData;

    /** 启动三个端口; 本类已在运行时返回运行中的实例 */
    public static synchronized PlatformServer start(int dataPort, int mediaPort, int updatePort) throws IOException {
        if (running == null) {
            PlatformServer server = new PlatformServer();
            try {
                server.listen(dataPort, 0);
                server.listen(mediaPort, 1);
                server.listen(updatePort, 2);
            } catch (IOException e) {
                server.stop();
                throw e;
            }
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(8900, 8901, 8278);
        System.out.println("[platform] data 8900, media 8901, update 8278 on " + InetAddress.getLoopbackAddress());
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }

    public void stop() {
        synchronized (PlatformServer.class) {
            if (running == this) {
                running = null;
            }
        }
        for (ServerSocket s : listeners) {
            close(s);
        }
        for (Socket s : clients) {
            close(s);
        }
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public List<String> mediaRequests() {
        return new ArrayList<>(mediaRequests);
    }

    /** 应用在对讲连接上发来的语音帧(操作码02)的数据部分 */
    public List<byte[]> voiceFrames() {
        return new ArrayList<>(voiceFrames);
    }

    /** 断开应用最近建立的数据连接(如同网络中断) */
    public void dropDataClient() {
        close(lastData);
    }

    /** 在应用最近建立的数据连接上一次写出一段原样文本(如几条粘在一起的应答) */
    public void pushData(String text) throws IOException {
        lastData.getOutputStream().write(text.getBytes(UTF8));
    }

    public String version() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    void mediaRequest(String line) {
        System.out.println("[platform] media <- " + line);
        mediaRequests.add(line);
    }

    void voiceFrame(byte[] payload) {
        voiceFrames.add(payload);
    }

    private void listen(int port, final int kind) throws IOException {
        final ServerSocket ss = new ServerSocket();
        listeners.add(ss);
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        clients.add(s);
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (kind == 0) {
                                        serveData(s);
                                    } else if (kind == 1) {
                                        MediaSession.serve(s, PlatformServer.this);
                                    } else {
                                        UpdateServer.serve(s, PlatformServer.this);
                                    }
                                } catch (IOException ignored) {
                                    // 对方断开
                                } finally {
                                    streaming.remove(s);
                                    clients.remove(s);
                                    close(s);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // 已关闭
                    }
                }
            }
        });
    }

    /** 数据端口: 拆出以';'结束的文本指令和二进制对讲请求帧, 逐条应答 */
    private void serveData(Socket s) throws IOException {
        lastData = s;
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[4096];
        int n = 0;
        int r;
        while ((r = in.read(buf, n, buf.length - n)) >= 0) {
            n += r;
            int used = 0;
            while (used < n) {
                String cmd;
                boolean talk = (buf[used] & 0xff) == 0xfd;
                int end;
                if (talk) {
                    end = frameEnd(buf, used, n);
                    if (end == -2) {
                        used++;
                        continue;
                    }
                    if (end < 0) {
                        break;
                    }
                    cmd = new String(buf, used + 11, end - used - 13, UTF8);
                } else {
                    int semi = indexOf(buf, used, n, (byte) ';');
                    if (semi < 0) {
                        break;
                    }
                    cmd = new String(buf, used, semi - used, UTF8);
                    end = semi + 1;
                }
                used = end;
                if (cmd.trim().length() > 0) {
                    out.write(answer(cmd.trim(), talk).getBytes(UTF8));
                    out.flush();
                }
            }
            System.arraycopy(buf, used, buf, 0, n - used);
            n -= used;
            if (n == buf.length) {
                buf = Arrays.copyOf(buf, n * 2);
            }
        }
    }

    String answer(String cmd, boolean talk) {
        System.out.println("[platform] data <- " + cmd);
        requests.add(cmd);
        int q = cmd.indexOf('?');
        String path = q < 0 ? cmd : cmd.substring(0, q);
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = new HashMap<>();
        if (q >= 0) {
            for (String kv : cmd.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) {
                    p.put(kv.substring(0, e), kv.substring(e + 1));
                }
            }
        }
        String s = p.containsKey("session") ? p.get("session") : "";
        String device = p.containsKey("device") ? p.get("device") : "";
        int channel = (int) num(p.get("channel"));
        long begin = num(p.get("begintime"));
        long end = num(p.get("endtime"));
        int ctrl = (int) num(p.get("ctrlcmd"));
        if ("register.do".equals(name)) {
            return reply(s, 1, "注册成功", null, null);
        } else if ("cmdReqHeart.do".equals(name)) {
            return reply(s, 1, "心跳成功", null, null);
        } else if ("realMediaReq.do".equals(name) && talk) {
            // 应用在第二条同session的应答上打开语音连接
            String a = address(new MediaSession(MediaSession.TALK, device, channel, 0, 0));
            return reply(s, 1, "对讲请求已下发", "audio_address", a) + reply(s, 1, "打开对讲成功", "audio_address", a);
        } else if ("realMediaReq.do".equals(name)) {
            String a = address(new MediaSession(MediaSession.REAL, device, channel, 0, 0));
            return reply(s, 1, "打开成功", null, null) + reply(s, 2, "设备已应答,开始传输", "video_address", a);
        } else if ("devRecReq.do".equals(name)) {
            if (end <= begin) {
                return reply(s, 0, "回放时间段无效", null, null);
            }
            String a = address(new MediaSession(MediaSession.PLAYBACK, device, channel, begin, end));
            return reply(s, 1, "打开成功", null, null) + reply(s, 2, "设备已应答,开始回放", "video_address", a);
        } else if ("devRecordQuery.do".equals(name)) {
            StringBuilder files = new StringBuilder();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            for (long t = begin; t < end; t += 600) {   // 每个录像文件10分钟, 最后一个截止到结束时间
                files.append(files.length() > 0 ? "," : "").append("{\"channel\":").append(channel)
                        .append(",\"begintime\":").append(t * 1000).append(",\"endtime\":").append(Math.min(t + 600, end) * 1000)
                        .append(",\"fileName\":").append(quote(device + "_" + channel + "_" + format.format(new Date(t * 1000)) + ".h264")).append("}");
            }
            return "{\"session\":" + quote(s) + ",\"status\":1,\"info\":\"查询成功\",\"listFile\":[" + files + "]}";
        } else if ("realMediaCtrl.do".equals(name)) {
            // 控制指令: 0关闭音视频 1切换码流 2暂停 3恢复 4关闭对讲
            String[] infos = {"关闭成功", "切换码流成功", "暂停成功", "恢复成功", "关闭对讲成功"};
            if (ctrl == 0 || ctrl == 4) {
                closeStreams(ctrl == 4 ? MediaSession.TALK : MediaSession.REAL, device, channel);
            }
            return reply(s, 1, ctrl >= 0 && ctrl < infos.length ? infos[ctrl] : "控制成功", null, null);
        } else if ("devRecCtrl.do".equals(name)) {
            // 回放控制: 2结束回放
            if (ctrl == 2) {
                closeStreams(MediaSession.PLAYBACK, device, channel);
            }
            return reply(s, 1, ctrl == 2 ? "结束回放成功" : "控制成功", null, null);
        }
        return reply(s, 0, "未知请求", null, null);
    }

    private String address(MediaSession m) {
        String a = m.device + "_" + m.channel + "_" + counter.incrementAndGet();
        addresses.put(a, m);
        return a;
    }

    private void closeStreams(int kind, String device, int channel) {
        for (Map.Entry<Socket, MediaSession> e : streaming.entrySet()) {
            MediaSession m = e.getValue();
            if (m.kind == kind && m.device.equals(device) && m.channel == channel) {
                close(e.getKey());
            }
        }
    }

    private static String reply(String session, int status, String info, String key, String address) {
        String media = key == null ? "" : ",\"media_address\":{\"" + key + "\":" + quote(address) + "}";
        return "{\"session\":" + quote(session) + ",\"status\":" + status + ",\"info\":" + quote(info) + media + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static long num(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static int indexOf(byte[] b, int from, int to, byte value) {
        for (int i = from; i < to; i++) {
            if (b[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 通用包(FD FD, 6字节sn, 操作码, 2字节长度, 数据, 异或, 0D)的结束位置; 数据不够返回-1, 不是有效包返回-2。
     * 短包的长度高字节可能没写, 所以依次试 长度+256*k, 以结束符和异或校验为准。
     */
    static int frameEnd(byte[] b, int off, int n) {
        if (n - off < 13) {
            return -1;
        }
        for (int len = (b[off + 9] & 0xff) * 256 + (b[off + 10] & 0xff); len < 65536; len += 256) {
            int end = off + 13 + len;
            if (end > n) {
                return -1;
            }
            if (b[end - 1] == 0x0d && xor(b, off, end - 2) == b[end - 2]) {
                return end;
            }
        }
        return -2;
    }

    static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "platform");
        t.setDaemon(true);
        t.start();
    }

    static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // 已关闭
        }
    }
}
