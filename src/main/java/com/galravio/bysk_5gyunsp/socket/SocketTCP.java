/*
 * Connects to a "host:port" string on a background thread, then reads incoming bytes in a loop,
 * passing each chunk to an optional video callback and to an Android Handler with a 500 ms spacing
 * rule. Status changes reach the same Handler as Message.what codes. sendMsg queues writes on a
 * one-thread executor that uses the output stream opened by the reader thread, so nothing is
 * written until the connection exists. closeSocket clears the loop flag, drops pending Handler
 * messages and closes the socket; that ends the blocked read and lets the thread's cleanup run.
 */
package com.galravio.bysk_5gyunsp.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_5gyunsp.interfas.OnVideoCallBack;
import com.galravio.bysk_5gyunsp.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocketTCP {
    private Thread mThread;
    // 按调用顺序逐条发送; 发送线程空闲60秒后退出
    private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Volatile because the reader thread assigns it while sendMsg checks it from the caller's
     * thread.
     */
    private volatile Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Handler handler;
    private String address;
    private OnVideoCallBack onVideoCallBack;
    /**
     * Message.what codes posted to the handler: CREATE_ after the connect attempt, SEND_FAIL from
     * the sender, RECEIVE_ from the read loop.
     */
    public static final int CREATE_SUCCESS = 1;
    public static final int CREATE_FAIL = 2;
    public static final int CREATE_RECONNECT = 3;
    public static final int SEND_SUCCESS = 4;
    public static final int SEND_FAIL = 5;
    public static final int RECEIVE_DONE = 6;
    public static final int RECEIVE_FAIL = 7;
    /**
     * Written by closeSocket on the caller's thread and read by the loop on the reader thread,
     * hence volatile.
     */
    private volatile boolean flag = true;
    /**
     * Time of the last post to the handler; starting at 0 means the first chunk is never delayed.
     */
    private long lastMsgTime = 0;

    public SocketTCP(String address, Handler handler) {
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }

    public SocketTCP(String address, Handler handler, OnVideoCallBack onVideoCallBack) {
        this.onVideoCallBack = onVideoCallBack;
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }

    /**
     * The constructors already call this; another call starts a further thread that reassigns
     * socket, streams and mThread.
     */
    public void init() {
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    String[] addressServer = address.split(":");
                    InetAddress address = InetAddress.getByName(addressServer[0]);
                    socket = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(address,Integer.parseInt(addressServer[1]));
                    socket.connect(socketAddress,20000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
 
                    handler.sendEmptyMessage(CREATE_SUCCESS);

                } catch (Exception e) {
                    handler.sendEmptyMessage(CREATE_FAIL);
                    LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
                }
                // On a failed first connect inputStream is still null, so the first read throws
                // and the catch below posts RECEIVE_FAIL after CREATE_FAIL.
                byte[] buffer = new byte[2048];
                int len;

                try {

                    while (flag) {

                        // Blocks until bytes arrive; -1 means the peer closed the stream, which
                        // leaves the loop without RECEIVE_FAIL and goes straight to cleanup.
                        len = inputStream.read(buffer);
                        if (len == -1)
                            break;
                        // The 2048-byte buffer is reused by the next read, so each chunk is copied
                        // into an array of its exact length first.
                        byte[] bufferResult = new byte[len];
                        System.arraycopy(buffer, 0, bufferResult, 0, len);


                        if (onVideoCallBack != null) {

                            onVideoCallBack.onVideo(bufferResult, 0, -1);

                        }
                        if (handler != null) {

                            Message msg = new Message();
                            msg.what = RECEIVE_DONE;
                            msg.obj = bufferResult;
                            // messages arriving within 500 ms of the previous one are delayed
                            synchronized (SocketTCP.class) {
                                // Example: last post at t=1000 and a chunk at t=1200 gives 200 <
                                // 500, so it arrives near t=1700; lastMsgTime becomes about 1200,
                                // the post time, so chunks every 100 ms each get 500 ms added. The
                                // lock is the class object, shared by every instance.
                                if (System.currentTimeMillis() - lastMsgTime < 500)
                                    handler.sendMessageDelayed(msg, 500);
                                else
                                    handler.sendMessage(msg);
                                lastMsgTime = System.currentTimeMillis();
                            }
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A close from closeSocket also lands here, since the blocked read throws once
                    // the socket closes.
                    if (handler != null)
                        handler.sendEmptyMessage(RECEIVE_FAIL);
                    LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
                } finally {

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            inputStream = null;
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            outputStream = null;
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            socket = null;
                        }
                    }
                    // Only on a deliberate close: this removes anything posted during shutdown and
                    // not yet handled, such as the RECEIVE_FAIL above, and clears every message on
                    // this Handler, not only this class's.
                    if (handler != null && !flag)
                        handler.removeCallbacksAndMessages(null);
                }
                LogUtil.i("-----关闭TCP连接!");
            }
        };
        mThread.start();
    }

    public void sendMsg(final byte[] content) {
        // Connecting runs asynchronously, so content passed before the connection exists is
        // dropped without notice.
        if (socket == null || !socket.isConnected())
            return;
        mSendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    outputStream.write(content);
                    outputStream.flush();
                } catch (Exception e) {
                    handler.sendEmptyMessage(SEND_FAIL);
                    e.printStackTrace();
                }
            }
        });
    }

    public void closeSocket() {
        flag = false;
        // Removes RECEIVE_DONE messages that were posted with a delay, so they are not delivered
        // after the close.
        handler.removeCallbacksAndMessages(null);

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                outputStream = null;
            }
        }
        if (socket != null) {
            try {
                // Closing the socket, not the interrupt below, is what unblocks the read on the
                // reader thread.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                socket = null;
            }
        }

        mThread.interrupt();
        LogUtil.i("视频socket关闭" + (socket == null || socket.isClosed()));
    }
}
