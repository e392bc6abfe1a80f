/*
 * Keeps up to four TCP video streams, one per channel slot 0..3, and hands the parsed frames to a
 * single OnVideoCallBack. init stores that callback and starts four HandlerThreads, each with a
 * VideoHandler. start then opens a SocketTCP for one channel; an anonymous callback joins the raw
 * chunks it receives, cuts them into packets at the fd fd 0F 00 header, drops out-of-order frames
 * and posts the payloads as RECEIVE_DONE messages. Every such message goes to handler[0], whose
 * thread calls the stored callback, so init must run before start and the callback runs off the
 * main thread. Once a socket connects, its handler sends the channel's request string back over it
 * through sendMsg.
 */
package com.galravio.bysk_jima.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.interfas.OnVideoCallBack;
import com.galravio.bysk_jima.socket.SocketTCP;
import com.galravio.bysk_jima.utils.FormatUtil;
import com.galravio.bysk_jima.utils.LogUtil;
import com.galravio.bysk_jima.utils.VideoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {

    /**
     * Set only by init; a VideoHandler thread calls it for each RECEIVE_DONE message.
     */
    private OnVideoCallBack mCallBack;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same DataBinder for every bind; a client casts it and calls getService to
        // reach this instance.
        return iBinder;
    }

    /**
     * 服务绑定器
     */
    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    public Binder iBinder = new VideoService.DataBinder();


    /**
     * 初始化Socket
     */
    private SocketTCP[] mSocketTCP = new SocketTCP[4];
    /**
     * Filled by init, one handler per slot 0..3. start(channel) routes that socket's status
     * messages to handler[channel], but parsed frames from every channel are posted to handler[0].
     */
    public VideoHandler[] handler = new VideoHandler[4];
    /**
     * Set true when any channel connects and false when any channel reports RECEIVE_FAIL or
     * closeSocket runs, so it does not track channels separately.
     */
    public boolean isPlay = false;
    /**
     * Holds the last accepted sequence number per channel index. A type 1 or 2 frame passes only
     * when its number is exactly one more than the stored value. Type 0 frames pass regardless and
     * still overwrite the value.
     */
    public long[] lSequence = {-5, -6, -6, -6};

    @Override
    public void onVideo(byte[] video, int argChannel, int argIsOnline) {

    }

    /**
     * Runs on the looper of one HandlerThread created in init. It turns SocketTCP status codes
     * into connection state and forwards finished frames to mCallBack.
     */
    public class VideoHandler extends Handler {
        private int channel;
        private String data;

        public VideoHandler(Looper looper) {
            super(looper);
        }

        private byte[] videoInfo;
        private byte[] tempInfo;
        private byte[] doneInfo;
        private int currentFrameLength = 0;
        public long lSequence[] = new long[4];

        /**
         * Must run before the socket reports CREATE_SUCCESS, since that case builds its request
         * from these two values; start calls it first.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //连接成功
            switch (msg.what) {
                case SocketTCP.CREATE_SUCCESS:
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // Sends "/" + data + ";", e.g. data "abc" goes out as "/abc;". It goes through
                    // the synchronized sendMsg, so it waits until start has stored the socket for
                    // this channel.
                    sendMsg(channel, "/" + data + ";");
                    break;
                case SocketTCP.CREATE_FAIL:
                    LogUtil.i("连接失败");
                    break;
                case SocketTCP.RECEIVE_DONE:
                    // arg1 is either the raw channel byte or a timestamp in seconds. arg2 is 0 for
                    // video frames, and 1, 2 or 3 for type 0x03 packets, as set in
                    // splitDataAndCallback.
                    byte[] result = (byte[]) msg.obj;
                    try {
                        //接口回调
                        mCallBack.onVideo(result, msg.arg1, msg.arg2);
                        LogUtil.i("channelResult", msg.arg1 + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SocketTCP.RECEIVE_FAIL:
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
            }
        }
    }

    /**
     * 初始Handler数据
     */
    public void init(OnVideoCallBack callBack) {
        //接口回调
        this.mCallBack = callBack;
        // Each call starts four new HandlerThreads and replaces all four handlers, matching the
        // four slots of handler and mSocketTCP.
        for (int i = 0; i < 4; i++) {
            HandlerThread mVideoParseThread = new HandlerThread("Thread" + i);
            // The thread must be started before getLooper is called, because getLooper waits for
            // the looper the started thread creates.
            mVideoParseThread.start();
            handler[i] = new VideoHandler(mVideoParseThread.getLooper());
        }
    }

    /**
     * Appends strcontent plus "\r\n" to filePath + fileName, creating the directory and file
     * first. The two parts are joined as they are, so filePath needs a trailing separator.
     * Failures are only logged.
     */
    public void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件
        makeFilePath(filePath, fileName);

        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写

        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // "rwd" mode writes the content synchronously to storage. Seeking to the current
            // length makes each call append rather than overwrite. getBytes uses the platform
            // default charset.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    //生成文件
    public File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    //生成文件夹
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    /**
     * 开始播放
     */
    public synchronized void start(final int channel, final String data) {    //与sendMsg同步: 连接成功可能先于mSocketTCP[channel]赋值
        handler[channel].setChannelAndData(channel, data);
        // Connects to SERVER_HOST on port 8901. Each received chunk arrives in onVideo below,
        // whose buffer fields belong to this one socket's callback object.
        mSocketTCP[channel] = new SocketTCP(IContants.SERVER_HOST + ":8901", handler[channel], new OnVideoCallBack() {

            // videoInfo carries the bytes not yet cut into whole packets from one chunk to the
            // next.
            private byte[] videoInfo;
            private byte[] tempInfo;
            private byte[] doneInfo;
            private int currentFrameLength = 0;
            private int channel;
            private String data;

            @Override
            public void onVideo(byte[] result, int argChannel, int argIsOnline) {
                try {
                    // A chunk that starts with the header fd fd 0F 00 replaces any buffered bytes
                    // and is parsed on its own, whether or not it ends in 0x0D. The first two
                    // branches differ only in setting currentFrameLength. A chunk shorter than
                    // four bytes throws here, is caught below and is ignored.
                    if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0F && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0D) { // 如果是完整的分包(包头、包尾、包类型)，则解析并存入缓存中。
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length); // 对完整分包数据直接开始解析，并存入视频缓存队列
                        splitDataAndCallback(videoInfo);

                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0F && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0D) { // 如果是分包的头部分(包头、包类型)，则暂时存贮，等待剩余分包
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        currentFrameLength = result.length;
                        splitDataAndCallback(videoInfo);

                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0F && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0D) {  // 如果没有包尾(包的中间数据)，则拼接取出的缓存包。
                        tempInfo = null;

                        if (videoInfo != null) {
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;

                            videoInfo = new byte[tempInfo.length + result.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);

                            currentFrameLength += result.length;

                            splitDataAndCallback(videoInfo);

                        }
                    } else {  // 如果是分包的尾部分(无包头、有包尾)，则拼接取出的缓存包。
                        // Reached only by a chunk that lacks the header and ends in 0x0D. It is
                        // appended and reparsed the same way, but currentFrameLength is left
                        // unchanged.
                        tempInfo = null;
                        if (videoInfo != null) {
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;

                            videoInfo = new byte[tempInfo.length + result.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);

                            splitDataAndCallback(videoInfo);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Resets the count on any exception, including copyOfRange failures inside
                    // splitDataAndCallback. videoInfo is left as it was.
                    currentFrameLength = 0;
                }
            }

            /**
             * 分块解析数据包
             */
            private void splitDataAndCallback(byte[] result) {

                // Each packet is 16 bytes plus the length held in bytes 10..13, and i jumps to the
                // next packet after each one. Example: if the first packet has length 40, it spans
                // i=0..55 and parsing resumes at i=56.
                for (int i = 0; i < result.length; ) {
                    // With fewer than 14 bytes left, the length field cannot be read, so the tail
                    // is kept for the next chunk.
                    if (result.length >= i + 14) { // 判断剩余数据是否够包头长度，判断是否从包头开始

                        if ((result[i] & 0xff) == 0xfd && (result[i + 1] & 0xff) == 0xfd && (result[i + 2] & 0xff) == 0x0F && (result[i + 3] & 0xff) == 0x00) {  //如果从包头开始，则解析完整一个包

                            int lenght = FormatUtil.byteToInt(result[i + 10], result[i + 11], result[i + 12], result[i + 13]);

                            // A negative length discards the whole buffer and stops parsing.
                            if (lenght < 0) {
                                LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                                videoInfo = new byte[0];
                                currentFrameLength = 0;
                                break;
                            }

                            // A whole packet needs lenght + 16 bytes from i. With i=0 and lenght
                            // 40, result must hold at least 56 bytes.
                            if (lenght <= result.length - i - 16) { // 判断数据包长度，是否是完整的数据包
                                // Folds the channel byte into an index. Subtract 127 if it is 128
                                // or more, then 8 if above 8, then 4 if above 4, then 1. Examples:
                                // 0x81 (129) becomes 2 and then 1; 6 becomes 2 and then 1. A
                                // result outside 0..lSequence.length-1 skips the video branch
                                // below.
                                int channel = FormatUtil.byteToInt(result[i + 14]);
                                if (channel >= 128) {
                                    channel = channel - 127;
                                }
                                if (channel > 8) {
                                    channel = channel - 8;
                                }
                                if (channel > 4) {
                                    channel = channel - 4;
                                }
                                channel = channel - 1;

                                // Type 0x03 packets skip the sequence check, and their payload
                                // starts 39 bytes in. Byte 16 sets arg2: 1 or 2 are kept as they
                                // are and 0 becomes 3. Any other value means the packet is not
                                // posted.
                                if((result[i]&0xff)==0xfd && (result[i+1] & 0xff)==0xfd&& (result[i+2] & 0xff)==0x0F&& (result[i+3] & 0xff)==0x00&& (result[i + 15] & 0xff) == 0x03){
                                    // The payload ends at i+14+lenght, so the packet's last two
                                    // bytes are left out.
                                    doneInfo = Arrays.copyOfRange(result, i + 35 + 4, i + 14 + lenght);
                                    Message msg = new Message();
                                    msg.what = SocketTCP.RECEIVE_DONE;
                                    msg.arg1 = (result[i + 14] & 0xff);
                                    msg.obj = doneInfo;
                                    if ((result[i + 16]&0xff) == 0x01 || (result[i + 16]&0xff) == 0x02){
                                        msg.arg2  = (result[i + 16]&0xff);
                                        handler[0].sendMessage(msg);
                                    }else if((result[i + 16]&0xff) == 0x00){
                                        msg.arg2 = 0x03;
                                        handler[0].sendMessage(msg);
                                    }
                                }else if((result[i] & 0xff) == 0xfd && (result[i + 1] & 0xff) == 0xfd && (result[i + 2] & 0xff) == 0x0F && (result[i + 3] & 0xff) == 0x00 && ((result[i + 15]&0xff) == 0x00 || (result[i + 15]&0xff) == 0x01 || (result[i + 15]&0xff) == 0x02) && channel >= 0 && channel < lSequence.length) {
                                    LogUtil.i("通道:" + channel + "帧序号:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) + "线程:" + Thread.currentThread().getName());
                                    // Example: if the last accepted number is 41, an incoming 42
                                    // passes. An incoming 44 is logged as a dropped frame and 41
                                    // stays stored, so each later type 1 or 2 frame is dropped too
                                    // until a type 0 frame sets a new number.
                                    if ((FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) - lSequence[channel]) == 1 || (result[i + 15] & 0xff) == 0) {// 判断完整视频包是否按顺序接收，方式丢包现象
                                        // The payload runs from byte 35 up to i+14+lenght. A
                                        // lenght below 21 makes copyOfRange throw, which abandons
                                        // the rest of this buffer.
                                        doneInfo = Arrays.copyOfRange(result, i + 35, i + 14 + lenght);

                                        if ((result[i + 15]&0xff) == 0x00) {
                                            // The payload of a type 0 frame is passed to
                                            // VideoUtils.getSPSAndPPS before it is posted.
                                            VideoUtils.getSPSAndPPS(doneInfo);
                                        }


                                        Message msg = new Message();
                                        msg.what = SocketTCP.RECEIVE_DONE;
                                        // When the channel byte is 0x80 or above, arg1 becomes
                                        // bytes 19..26 read as a long and divided by 1000 (5000
                                        // gives 5). Otherwise arg1 is the raw channel byte.
                                        if ((result[i+14]&0xff) >= 0x80) {
                                            byte[] time = Arrays.copyOfRange(result, i + 19, i + 19 + 8); // 截取视频时间戳

                                            msg.arg1 = (int) (FormatUtil.byteToLong(time) / 1000);
                                        } else {
                                            msg.arg1 = (result[i + 14] & 0xff);
                                            LogUtil.i("argChannel", String.valueOf((result[i+14] & 0xff)));
                                        }
                                        msg.arg2 = 0;

                                        msg.obj = doneInfo;
                                        handler[0].sendMessage(msg);
                                        // The number is stored only after posting, so only
                                        // accepted frames move the expected sequence.
                                        lSequence[channel] = FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]);


                                    } else {
                                        LogUtil.e("掉帧:通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]));
                                    }
                                }

                                //解析完整数据包后，检查是否还有剩余数据包，如果有剩余继续解析。
                                i = i + lenght + 16;
                            } else {  //剩余数据小于包体数据，暂存等待下次接收解析
                                // When the partial packet starts at 0, videoInfo already holds
                                // exactly these bytes, because both onVideo and the recursive call
                                // pass videoInfo, so nothing is copied.
                                if (i != 0) {
                                    byte[] temp = new byte[result.length - i];
                                    System.arraycopy(result, i, temp, 0, temp.length);
                                    videoInfo = new byte[temp.length];
                                    System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                                }
                                currentFrameLength = result.length - i;
                                break;
                            }

                        } else {
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            // Resynchronizes by scanning from i for the next header. If one is
                            // found, the buffer becomes the bytes from there on and is reparsed
                            // recursively, which ends this call. If none is found, the buffer is
                            // cleared.
                            for (int j = i; j + 3 < result.length; j++) {
                                if ((result[j] & 0xff) == 0xfd && (result[j + 1] & 0xff) == 0xfd && (result[j + 2] & 0xff) == 0x0F && (result[j + 3] & 0xff) == 0x00) {
                                    byte[] tempInfo = new byte[result.length - j];
                                    System.arraycopy(result, j, tempInfo, 0, tempInfo.length);
                                    videoInfo = new byte[tempInfo.length];
                                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                                    splitDataAndCallback(videoInfo);
                                    return;
                                }
                            }

                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            break;
                        }
                    } else {
                        currentFrameLength = result.length;
                        if (i != 0) {
                            byte[] temp = new byte[result.length - i];
                            System.arraycopy(result, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    }
                }
            }
        });
    }


    /**
     * 发送数据
     *
     * @param msg 数据
     */
    public synchronized void sendMsg(int channel, String msg) {
        // Does nothing if start has not created a socket for this channel. The string is sent as
        // UTF-8 bytes.
        if (mSocketTCP[channel] != null) {
            LogUtil.i("发送数据:" + msg);
            try {
                mSocketTCP[channel].sendMsg(msg.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * 关闭Socket
     */
    public void closeSocket() {
        // Closes each socket that start created. It leaves the handlers and their threads from
        // init running.
        isPlay = false;
        for (int i = 0; i < mSocketTCP.length; i++) {
            if (mSocketTCP[i] != null) {
                mSocketTCP[i].closeSocket();
            }
        }
    }

}
