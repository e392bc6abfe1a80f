/*
 * Holds one TCP connection for intercom voice data, opened by a reader thread that the constructor
 * starts through init(). The thread parses address as host:port, connects with a 20-second timeout
 * and posts CREATE_SUCCESS2 or CREATE_FAIL2. It then reads chunks of up to 430 bytes, passes a
 * copy of each to the optional OnVoiceCallBack, and posts it as RECEIVE_DONE2, with posts spaced
 * through lastMsgTime. sendMsg queues writes on a one-thread executor, and closeSocket clears flag
 * and closes the streams and socket shared with the reader.
 */
package com.galravio.bysk.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.interfas.OnVoiceCallBack;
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
 * 对讲Socket
 */
public class SocketTCP2 {
    public static final int CREATE_SUCCESS2 = 1;// 建立连接成功
    public static final int CREATE_FAIL2 = 2;// 建立连接失败
    public static final int CREATE_RECONNECT = 3;// 重新连接
    public static final int SEND_SUCCESS = 4;// 发送成功
    public static final int SEND_FAIL2 = 5;// 发送失败
    public static final int RECEIVE_DONE2 = 6;// 接收完成
    public static final int RECEIVE_FAIL2 = 7;// 接收异常


    /**
     * Assigned on the reader thread and read by sendMsg and closeSocket from other threads, hence
     * volatile.
     */
    private volatile Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Cleared only by closeSocket. While it is true, the reader keeps reading and its finally
     * block leaves the handler queue alone.
     */
    private volatile boolean flag = true;
    private String address;

    private OnVoiceCallBack onVoiceCallBack;
    private OnVideoCallBack onVideoCallBack;
    /**
     * Time of the last post to the handler. It is used only inside the class lock in the reader
     * loop.
     */
    private long lastMsgTime = 0L;
    private Handler handler;

    public SocketTCP2(String address, Handler handler, OnVoiceCallBack onVoiceCallBack) {
        this.onVoiceCallBack = onVoiceCallBack;
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }


    private Thread mThread;
    // 按调用顺序逐条发送; 发送线程空闲60秒后退出
    private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Each call starts another reader thread and reassigns mThread, which is the only thread
     * closeSocket interrupts.
     */
    public void init() {
        mThread = new Thread() {

            @Override
            public void run() {
                try {
                    // For "host:9000" the port is 9000. An address with no colon makes
                    // addressServer[1] throw, which is reported as CREATE_FAIL2.
                    String[] addressServer = address.split(":");
                    InetAddress inetAddress = InetAddress.getByName(addressServer[0]);
                    socket = new Socket();

                    SocketAddress sockaddr = new InetSocketAddress(inetAddress, Integer.parseInt(addressServer[1]));
                    socket.connect(sockaddr, 20 * 1000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    handler.sendEmptyMessage(CREATE_SUCCESS2);
                } catch (Exception e) {
                    handler.sendEmptyMessage(CREATE_FAIL2);
                    LogUtil.e("SocketTCP CREATE_FAIL--" + e.toString());
                }
                // Each read returns 1 to 430 bytes, or -1 at end of stream, so chunk sizes follow
                // whatever the stream delivers.
                int length = 430;
                byte[] buffer = new byte[length];
                try {
                    while (flag) {
                        int readLength = inputStream.read(buffer);
                        if (readLength == -1) {
                            break;
                        }
                        // The copy keeps each chunk intact while buffer is overwritten by the next
                        // read. A 120-byte read gives a 120-element array.
                        byte[] bufferResult = new byte[readLength];
                        System.arraycopy(buffer, 0, bufferResult, 0, readLength);
                        if (onVoiceCallBack != null)
                            onVoiceCallBack.onVoice(bufferResult, 0, -1);
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = RECEIVE_DONE2;
                            msg.obj = bufferResult;
                            // 两条消息间隔不足500ms时延迟发送
                            synchronized (SocketTCP2.class) {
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
                    if (handler != null) {
                        // Also posted when closeSocket closes the socket under a blocked read.
                        // With flag false, the finally block then removes it with the rest of the
                        // queue.
                        handler.sendEmptyMessage(RECEIVE_FAIL2);
                    }
                    LogUtil.e("test:SocketTCP RECEIVE_FAIL--" + e.toString());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Set to null only if close throws. A normal close leaves the field on
                            // the closed stream.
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
                    // Clears delayed chunks still queued once reading ends after closeSocket.
                    if (handler != null && !flag) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                LogUtil.i("-----关闭TCP连接!");
            }
        };
        mThread.start();
    }

    public void sendMsg(final byte[] content) {
        // Nothing is queued unless the socket exists and has connected. Sends are written one at
        // a time, in the order of the calls.
        if (socket != null && socket.isConnected()) {
            // String concatenation with a byte array logs the array reference, not its bytes.
            LogUtil.i("发送对讲地址" + content);
            mSendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // outputStream is read when the task runs, so a write that runs after
                        // closeSocket throws and posts SEND_FAIL2.
                        outputStream.write(content);
                        outputStream.flush();
                    } catch (Exception e) {
                        handler.sendEmptyMessage(SEND_FAIL2);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 关闭连接
     */
    public void closeSocket() {
        // Cleared first, so the reader's finally block sees !flag and clears the handler queue
        // once reading stops.
        flag = false;
        // Removes queued messages right away, delayed RECEIVE_DONE2 chunks included.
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
                // This close is what unblocks the reader thread. The flag set above is read
                // only between reads.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                socket = null;
            }
        }

        mThread.interrupt();
    }

}
