/*
 * Holds one TCP connection that receives video data, opened by a reader thread that each
 * constructor starts through init(). The thread parses address as host:port, connects with a
 * 20-second timeout and posts CREATE_SUCCESS or CREATE_FAIL. It then reads chunks of up to 2048
 * bytes, passes a copy of each to the optional OnVideoCallBack, and posts it to the handler as
 * RECEIVE_DONE, with posts spaced through lastMsgTime. sendMsg queues writes on a one-thread
 * executor, and closeSocket clears flag and closes the streams and socket it shares with the
 * reader.
 */
package com.galravio.bysk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.utils.LogUtil;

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

/**
 * 视频Socket
 *
 */
public class SocketTCP {
    public static final int CREATE_SUCCESS = 1;// 建立连接成功
    public static final int CREATE_FAIL = 2;// 建立连接失败
    public static final int CREATE_RECONNECT = 3;// 重新连接
    public static final int SEND_SUCCESS = 4;// 发送成功
    public static final int SEND_FAIL = 5;// 发送失败
    public static final int RECEIVE_DONE = 6;// 接收完成
    public static final int RECEIVE_FAIL = 7;// 接收异常


    /**
     * Assigned on the reader thread and read by sendMsg and closeSocket on other threads, hence
     * volatile.
     */
    private volatile Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Cleared only by closeSocket. The reader's finally block checks !flag to tell a requested
     * close from a lost connection.
     */
    private volatile boolean flag = true;
    private String address;

    private Handler handler;
    private OnVideoCallBack onVideoCallBack;
    /**
     * Time of the last post to the handler. It is read and written only inside the class lock in
     * the reader loop.
     */
    private long lastMsgTime = 0L;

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

    private Thread mThread;
    // 按调用顺序逐条发送; 发送线程空闲60秒后退出
    private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Each call starts a new reader thread and points mThread at it, and closeSocket interrupts
     * only that thread.
     */
    public void init() {
        mThread = new Thread() {

            @Override
            public void run() {
                try {
                    // Expects host:port, so "host:8000" gives port 8000. Without a colon,
                    // addressServer[1] throws and the catch posts CREATE_FAIL.
                    String[] addressServer = address.split(":");
                    InetAddress inetAddress = InetAddress.getByName(addressServer[0]);
                    socket = new Socket();

                    SocketAddress sockaddr = new InetSocketAddress(inetAddress, Integer.parseInt(addressServer[1]));
                    socket.connect(sockaddr, 20 * 1000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    handler.sendEmptyMessage(CREATE_SUCCESS);
                } catch (Exception e) {
                    handler.sendEmptyMessage(CREATE_FAIL);
                    LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
                }
                int length = 1024 * 2;
                byte[] buffer = new byte[length];
                try {
                    while (flag) {
                        int readLength = inputStream.read(buffer);
                        if (readLength == -1) {
                            break;
                        }
                        // buffer is reused by the next read, so only the bytes read are copied
                        // out: a 300-byte read yields a 300-element array.
                        byte[] bufferResult = new byte[readLength];
                        System.arraycopy(buffer, 0, bufferResult, 0, readLength);
                        if (onVideoCallBack != null)
                            onVideoCallBack.onVideo(bufferResult, 0, -1);
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = RECEIVE_DONE;
                            msg.obj = bufferResult;
                            // 两条消息间隔不足500ms时延迟发送
                            synchronized (SocketTCP.class) {
                                if (System.currentTimeMillis() - lastMsgTime < 500l) {
                                    handler.sendMessageDelayed(msg, 500l);
                                } else {
                                    handler.sendMessage(msg);
                                }
                                lastMsgTime = System.currentTimeMillis();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Also reached when closeSocket closes the socket under a blocked read. With
                    // flag then false, the finally block removes this notice along with everything
                    // else still queued.
                    if (handler != null) {
                        handler.sendEmptyMessage(RECEIVE_FAIL);
                    }
                    LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The field is cleared only when close throws. After a normal close it
                            // still refers to the closed stream.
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
                    if (handler != null && !flag) {
                        // After closeSocket, queued chunks still waiting on their delay are discarded
                        // once the reader stops; a failure notice of a lost connection stays.
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                LogUtil.i("-----关闭TCP连接!");
            }
        };
        mThread.start();
    }

    public void sendMsg(final byte[] content) {
        // This checks the socket only. The writes run one at a time on the send thread, in the
        // order of the calls.
        if (socket != null && socket.isConnected())
            mSendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // outputStream is read when the task runs, so a write that runs after the
                        // streams are closed throws and posts SEND_FAIL.
                        outputStream.write(content);
                        outputStream.flush();
                    } catch (Exception e) {
                        handler.sendEmptyMessage(SEND_FAIL);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * 关闭连接
     */
    public void closeSocket() {
        // Cleared before the closes, so the reader's finally block sees !flag and clears the
        // handler queue again once reading stops.
        flag = false;
        // Drops queued messages at once, including delayed RECEIVE_DONE chunks.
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
                // Closing the socket unblocks the reader's read() with an exception. That is what
                // actually stops the thread; flag is read only between reads.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                socket = null;
            }
        }

        mThread.interrupt();
        // Logs true only when the close succeeded, since a close that throws sets socket to null.
        LogUtil.i("视频socket关闭" + (socket != null && socket.isClosed()));
    }


}
