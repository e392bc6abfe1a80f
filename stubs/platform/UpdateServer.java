/*
 * 替身: 升级服务器, 仅供本地运行和测试使用, 不属于应用。
 * Stand-in of the update server, for local runs and tests. JDK only. A minimal HTTP/1.1 answer per connection:
 * GET / gives "<address>bysk_jima,<version>,http://<Host>/bysk_jima_<version>.apk</address>";
 * GET /bysk_jima_<version>.apk gives a small zip built for that version.
 */
package platform;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class UpdateServer {

    static void serve(Socket s, PlatformServer server) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String request = line(in);
        if (request == null) {
            return;
        }
        String host = s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
        int length = 0;
        for (String h = line(in); h != null && h.length() > 0; h = line(in)) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Host")) {
                host = h.substring(c + 1).trim();
            } else if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(h.substring(c + 1).trim());
            }
        }
        for (int i = 0; i < length && in.read() >= 0; i++) {
            // 丢弃请求体
        }
        System.out.println("[platform] update <- " + request + " (Host " + host + ")");
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1].split("\\?")[0] : "/";
        String version = server.version();
        String status = "200 OK";
        String type = "application/vnd.android.package-archive";
        byte[] body;
        if ("/".equals(path)) {
            type = "text/html; charset=utf-8";
            body = ("<address>bysk_jima," + version + ",http://" + host + "/bysk_jima_" + version + ".apk</address>")
                    .getBytes(PlatformServer.UTF8);
        } else if (path.equals("/bysk_jima_" + version + ".apk")) {
            body = apk(version);
        } else {
            status = "404 Not Found";
            type = "text/plain";
            body = "not found".getBytes(PlatformServer.UTF8);
        }
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(PlatformServer.UTF8));
        if (!"HEAD".equals(parts[0])) {
            out.write(body);
        }
        out.flush();
    }

    /** 一个zip包: 版本说明和4KB由版本号决定的数据 */
    private static byte[] apk(String version) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(b);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(("bysk_jima " + version + "\n").getBytes(PlatformServer.UTF8));
        byte[] data = new byte[4096];
        new Random(version.hashCode()).nextBytes(data);
        zip.putNextEntry(new ZipEntry("assets/data.bin"));
        zip.write(data);
        zip.close();
        return b.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
