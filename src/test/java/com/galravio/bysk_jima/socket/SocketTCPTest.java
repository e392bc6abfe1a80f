/*
 * Runs a local ServerSocket as the platform side and checks three clients against it. The data and
 * talk sockets must deliver 500 back-to-back messages in call order, and the threaded Client must
 * stop once closed. The handler records every message code it receives in events, and awaitEvent
 * polls that list through waitFor.
 */
package com.galravio.bysk_jima.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galravio.bysk_jima.AppTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * 数据连接和对讲连接: 连续发出的消息按调用的顺序到达平台, 互不穿插; 关闭 Client 时结束它等待中的读取
 */
public class SocketTCPTest extends AppTest {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final List<Integer> events = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(msg.what);
        }
    };

    @Test
    public void backToBackSendsArriveInCallOrderOnTheDataAndTheTalkSockets() throws Exception {
        // Port 0 lets the system pick a free port, which the clients then read back through
        // getLocalPort.
        ServerSocket platform = new ServerSocket(0);
        try {
            String address = "127.0.0.1:" + platform.getLocalPort();
            StringBuilder expected = new StringBuilder();
            // The 500 messages "/T1_0;" through "/T1_499;" take 10·6 + 90·7 + 400·8 = 3890 bytes,
            // the exact length read back.
            for (int i = 0; i < 500; i++) {
                expected.append("/T1_").append(i).append(';');
            }

            SocketTCP data = new SocketTCP(address, handler);
            // accept blocks until the client has connected, so peer exists before the sends begin.
            Socket peer = platform.accept();
            awaitEvent(SocketTCP.CREATE_SUCCESS);
            for (int i = 0; i < 500; i++) {
                data.sendMsg(("/T1_" + i + ";").getBytes(ASCII));
            }
            assertEquals(expected.toString(), read(peer, expected.length()));
            data.closeSocket();

            // Clearing the list means only events from the talk socket can satisfy the next wait.
            events.clear();
            SocketTCP2 talk = new SocketTCP2(address, handler, null);
            peer = platform.accept();
            awaitEvent(SocketTCP2.CREATE_SUCCESS2);
            for (int i = 0; i < 500; i++) {
                talk.sendMsg(("/T1_" + i + ";").getBytes(ASCII));
            }
            assertEquals(expected.toString(), read(peer, expected.length()));
            talk.closeSocket();
        } finally {
            platform.close();
        }
    }

    @Test
    public void closingTheClientEndsItsWaitingRead() throws Exception {
        ServerSocket platform = new ServerSocket(0);
        try {
            Client client = new Client(handler, "127.0.0.1", platform.getLocalPort());
            client.start();
            // The accepted socket is never written to, so the client's read has nothing to return
            // until close.
            platform.accept();
            awaitEvent(Client.CONNECT_SUCCESS);
            client.close();
            // The join is bounded at 10 seconds, so a client that is still reading fails the
            // assert instead of hanging.
            client.join(10000);
            assertFalse(client.isAlive());
        } finally {
            platform.close();
        }
    }

    private void awaitEvent(final int what) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(what);
            }
        });
    }

    private static String read(Socket peer, int length) throws Exception {
        // With a 10-second timeout, read throws rather than blocking forever when bytes stop
        // arriving.
        peer.setSoTimeout(10000);
        InputStream in = peer.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // A TCP read can return any chunk size, so this loop gathers bytes until the length is
        // reached or the stream ends.
        while (got.size() < length) {
            int n = in.read(buffer);
            if (n < 0) {
                break;
            }
            got.write(buffer, 0, n);
        }
        return new String(got.toByteArray(), ASCII);
    }
}
