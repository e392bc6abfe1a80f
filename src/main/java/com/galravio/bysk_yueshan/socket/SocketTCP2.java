/*
 * Keeps one TCP connection for voice data to a "host:port" address, opened on a background thread
 * started by the constructor. That thread posts CREATE_SUCCESS2 or CREATE_FAIL2 to the Handler and
 * then reads byte chunks of up to 430 bytes. It hands each chunk to the voice callback and posts
 * it as a RECEIVE_DONE2 message, delaying posts that follow within 500 ms of the last. sendMsg
 * queues writes on one sender thread so they go out in call order. closeSocket clears the flag,
 * drops pending messages and closes the streams and socket, which wakes the blocked read and lets
 * the reader thread end.
 */
package com.galravio.bysk_yueshan.socket;

import android.os.Handler;
import android.os.Message;

import com.galravio.bysk_yueshan.interfas.OnVideoCallBack;
import com.galravio.bysk_yueshan.interfas.OnVoiceCallBack;
import com.galravio.bysk_yueshan.utils.LogUtil;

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

public class SocketTCP2 {
    //连接服务器成功
    public static final int CREATE_SUCCESS2 = 1;
    //连接服务器失败
    public static final int CREATE_FAIL2 = 2;
    public static final int CREATE_RECONNECT = 3;
    public static final int SEND_SUCCESS = 4;
    public static final int SEND_FAIL2 = 5;
    public static final int RECEIVE_DONE2 = 6;
    public static final int RECEIVE_FAIL2 = 7;
    private Handler handler ;

    private OnVoiceCallBack onVoiceCallBack;
    private Thread mThread;
    // 按调用顺序逐条发送; 发送线程空闲60秒后退出
    private final ExecutorService mSendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Cleared by closeSocket on the caller's thread and read by the reader loop on its own thread,
     * so it is volatile.
     */
    private volatile boolean flag = true;
    /**
     * Time of the last RECEIVE_DONE2 post; read and written only inside the class-level lock in
     * the reader loop.
     */
    private long lastMsgTime = 0;


    private String address;
    /**
     * Assigned by the reader thread and read by sendMsg and closeSocket on other threads.
     */
    private volatile Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private OnVideoCallBack onVideoCallBack;
    /**
     * Starting the thread here means connection results can reach the Handler before the caller
     * has stored this object.
     */
    public SocketTCP2(String address , Handler handler, OnVoiceCallBack onVoiceCallBack){
        this.onVoiceCallBack = onVoiceCallBack;
        this.handler = handler;
        this.address = address;
        flag = true;
        init();
    }

    public void init(){
        mThread = new Thread(){
            @Override
            public void run() {
                try {
                    String[] addressServer = address.split(":");
                    // The text before the first colon is taken as the host and the text after it
                    // as the port; a missing colon or a non-numeric port throws and ends in
                    // CREATE_FAIL2.
                    InetAddress inetAddress = InetAddress.getByName(addressServer[0]);
                    socket = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(inetAddress , Integer.parseInt(addressServer[1]));
                    // Fails if the connection is not made within 20 * 1000 = 20000 ms.
                    socket.connect(socketAddress , 20*1000);
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    handler.sendEmptyMessage(CREATE_SUCCESS2);
                } catch (Exception e) {
                    handler.sendEmptyMessage(CREATE_FAIL2);
                    LogUtil.e("SocketTCP CREATE_FAIL--"+e.toString());
                }
                // One read returns at most 430 bytes, so a larger burst from the server reaches
                // the callback as several chunks.
                byte[] buffer = new byte[430];
                int len = 0;
                try {
                    while (flag && (len = inputStream.read(buffer)) != -1){
                        // A fresh array of exactly len bytes is needed because the shared buffer
                        // is overwritten by the next read while the callback and the queued
                        // message still refer to the chunk.
                        byte[] resBuffer = new byte[len];
                        System.arraycopy(buffer , 0 , resBuffer , 0 , len);
                        if(onVoiceCallBack != null){
                            onVoiceCallBack.onVoice(resBuffer,0,-1);
                        }

                        if(handler != null){
                            Message msgMessage = new Message();
                            msgMessage.what = RECEIVE_DONE2;
                            msgMessage.obj = resBuffer;
                            synchronized (SocketTCP2.class){
                                // A chunk read less than 500 ms after the last post is delayed by
                                // 500 ms. For example, reads at 0 and 300 ms are delivered at
                                // about 0 and 800 ms. The time is updated after every chunk,
                                // whether it was delayed or not.
                                if(System.currentTimeMillis() - lastMsgTime < 500){
                                    handler.sendMessageDelayed(msgMessage,500);
                                }else{
                                    handler.sendMessage(msgMessage);
                                }
                                lastMsgTime = System.currentTimeMillis();
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(handler != null){
                        // Also sent when closeSocket closes the stream during a read; the finally
                        // block then clears pending messages again, which can drop it. End of
                        // stream (-1) or a cleared flag ends the loop with no message.
                        handler.sendEmptyMessage(RECEIVE_FAIL2);
                    }
                    LogUtil.e("test:SocketTCP RECEIVE_FAIL--"+e.toString());
                }finally {
                    // Runs after a failed connect as well as after reading, closing input, output
                    // and then the socket; a field is set to null only when its close throws.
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
                    if(handler != null && !flag){
                        // After closeSocket, clears every pending message on the handler, so delayed
                        // chunks queued before shutdown are never delivered.
                        handler.removeCallbacksAndMessages(null);
                    }
                }

                LogUtil.i("-----关闭TCP连接!");
            }
        };
        mThread.start();
    }

    public void sendMsg(byte[] content){
        if(socket != null && socket.isConnected()){
            // Concatenating a byte array logs its type and identity hash, not its bytes.
            LogUtil.i("发送对讲地址"+content);
            // The write happens later on the sender thread, so the caller gets no result; a
            // failure is reported only as SEND_FAIL2 to the Handler.
            mSendExecutor.execute(new Runnable(){
                @Override
                public void run() {
                    try {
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
     * The flag is cleared and pending handler messages are removed first, then the resources are
     * closed so the blocked read wakes up, and the interrupt stops the reader thread.
     */
    public void closeSocket(){
        flag = false;
        // Removing messages here drops delayed RECEIVE_DONE2 chunks that are still queued, so none
        // are delivered after the close.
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
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                socket = null;
            }
        }
        mThread.interrupt();

    }

}
