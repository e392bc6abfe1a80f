/*
 * Runs a bound Android service that opens a TCP link through SocketTCP2, rebuilds whole packets
 * from the byte chunks it receives, and passes each payload to a client callback. A client binds,
 * gets the service from DataBinder, calls init to store its OnVoiceCallBack and start a background
 * HandlerThread with a VideoHandler, then calls start to open the socket with a channel and
 * request string. Received chunks go to an anonymous callback that buffers partial packets in
 * videoInfo, splits complete ones, and posts message 6 to the handler, whose thread calls the
 * client callback. Outgoing text and voice data go through sendMsg and sendVoiceMsg, and
 * closeSocket ends the link.
 */
package com.galravio.bysk_yueshan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.galravio.bysk_yueshan.bean.Vehicle;
import com.galravio.bysk_yueshan.interfas.OnVoiceCallBack;
import com.galravio.bysk_yueshan.socket.SocketTCP2;
import com.galravio.bysk_yueshan.utils.FormatUtil;
import com.galravio.bysk_yueshan.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * init must run before start, because start uses handler. sendMsg and sendVoiceMsg do nothing
 * until start has created the socket.
 */
public class VoiceService extends Service implements OnVoiceCallBack {
    /**
     * Created by init on its own thread's looper, and null before init.
     */
    public VideoHandler handler;
    public Binder iBinder = new DataBinder();
    private SocketTCP2 mSocketTCP;
    /**
     * Set true when the handler gets code 1, and false on code 7 or closeSocket.
     */
    public boolean isPlay = false;
    private OnVoiceCallBack mCallBack;
    /**
     * Last accepted sequence number for each logical channel index from 0 to 3. The receive
     * callback in start reads and updates it. A video packet of type 1 or 2 is kept only when its
     * number is exactly one more than the stored one.
     */
    public long[] lSequence = {-5, -6, -6, -6};

    /**
     * Used only by unPacking, which keeps its reassembly state apart from the buffers inside the
     * callback in start.
     */
    private byte[] tempInfo;
    private byte[] doneInfo;
    private byte[] videoInfo;
    //当前帧长度
    private int currentFrameLength = 0;
    private int channel;
    private String data;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same DataBinder, so all clients reach this one service instance.
        return iBinder;
    }

    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    @Override
    public void onVoice(byte[] result, int channel, int type) {

    }

    public class VideoHandler extends Handler {

        /**
         * Stored by setChannelAndData and used to build the request sent on connect.
         */
        private int channel;
        private String data;

        private byte[] tempInfo;
        private byte[] doneInfo;
        private byte[] videoInfo;
        //当前帧长度
        private int currentFrameLength = 0;
        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }

        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Per the log text, code 1 means connected, 2 means the connection failed, 6 carries a
            // split packet and 7 means disconnected. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // The request is a slash, the data string and a semicolon, so data "abc" sends
                    // "/abc;".
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 6: //收到拆好的一帧数据
                    byte[] result = (byte[]) msg.obj;
                    try {
                        LogUtil.i("关闭后还有数据" + result);
                            // arg1 is the channel byte or a time value and arg2 the packet marker,
                            // both set by splitDataAndCallback. A null mCallBack throws here, and
                            // the exception is only logged.
                            mCallBack.onVoice(result, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7: // 断开连接
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
            }
        }
    }

    public void init(final OnVoiceCallBack callBack) {
        mCallBack = callBack;
        // Client callbacks run on this thread, not on the main thread.
        HandlerThread mVideoParseThread = new HandlerThread("Thread10");
        mVideoParseThread.start();
        handler = new VideoHandler(mVideoParseThread.getLooper());
    }

    public void start(int channel, String data) {
        // handler must already exist, so calling start before init throws NullPointerException.
        handler.setChannelAndData(channel, data);
        // The socket is given the handler for status messages and the anonymous callback below for
        // raw chunks.
        mSocketTCP = new SocketTCP2(
                "203.0.113.10:8901",
                handler,
                new OnVoiceCallBack() {
                    // Reassembly state for this socket only: videoInfo holds bytes not yet split
                    // into complete packets, and currentFrameLength records how many are pending.
                    private byte[] tempInfo;
                    private byte[] doneInfo;
                    private byte[] videoInfo;
                    private int channel;
                    private String data;
                    //当前帧长度
                    private int currentFrameLength = 0;

                    @Override
                    public void onVoice(byte[] result, int channel, int type) {
                        LogUtil.i("onVoice没关闭"+result);
                        try {
                            // Packets start with the four bytes FD FD 0F 00, and a chunk ending in
                            // 0D is taken to end on a packet boundary. A chunk that starts with
                            // the header replaces the buffer, and one that does not is appended to
                            // it.
                            if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f
                                    && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0d) {
                                //完整报文
                                videoInfo = null;
                                videoInfo = new byte[result.length];
                                System.arraycopy(result, 0, videoInfo, 0, result.length);
                                splitDataAndCallback(videoInfo);
                            } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f
                                    && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0d) {
                                //前段报文
                                videoInfo = null;
                                videoInfo = new byte[result.length];
                                System.arraycopy(result, 0, videoInfo, 0, result.length);
                                // Records how many bytes of the unfinished packet are buffered so
                                // far.
                                currentFrameLength = result.length;
                                splitDataAndCallback(videoInfo);
                            } else if ((((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f
                                    && (result[3] & 0xff) == 0x00) || (result[result.length - 1] & 0xff) != 0x0d)) {
                                //意外包，粘包
                                tempInfo = null;
                                // The two header cases are taken above, so this branch only sees
                                // chunks with no header at the start and a last byte other than
                                // 0D. They are appended to the pending buffer, or dropped if no
                                // buffer exists.
                                if (videoInfo != null) {
                                    tempInfo = new byte[videoInfo.length];
                                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);//把之前不全的报文赋值给临时数组
                                    videoInfo = null;
                                    videoInfo = new byte[tempInfo.length + result.length];//分配总报文大小
                                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);//把之前不全的数组，给新开的大数组前段赋值
                                    System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);//把新数组后段部分赋值
                                    currentFrameLength = currentFrameLength + result.length;
                                    splitDataAndCallback(videoInfo);
                                }
                            } else {
                                //中间包
                                tempInfo = null;
                                // Reached by a chunk with no header at the start that ends in 0D.
                                // It is appended in the same way, but currentFrameLength is not
                                // advanced.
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
                            // Any failure, such as an empty chunk indexing result[0], is logged
                            // and only the length is reset. videoInfo keeps its contents.
                            e.printStackTrace();
                            currentFrameLength = 0;
                        }
                    }

                    // Walks result from offset i and posts one message per complete packet. A
                    // packet is its declared length plus 16 bytes: the header at 0-3, the length
                    // as four bytes at 10-13, the channel byte at 14 and the type at 15. The
                    // payload ends two bytes before the packet's end. Leftover bytes stay in
                    // videoInfo for the next chunk.
                    private void splitDataAndCallback(byte[] result) {
                        for (int i = 0; i < result.length; ) {
                            if (result.length >= i + 14) {
                                if (((result[i] & 0xff) == 0xfd &&
                                        (result[i + 1] & 0xff) == 0xfd &&
                                        (result[i + 2] & 0xff) == 0x0f &&
                                        (result[i + 3] & 0xff) == 0x00)) {
                                    //报文长度
                                    int lenght = FormatUtil.byteToInt(result[i + 10], result[i + 11], result[i + 12], result[i + 13]);
                                    // A negative length discards all buffered data rather than
                                    // waiting for more.
                                    if (lenght < 0) {
                                        LogUtil.e("报文长度错误:" + lenght);
                                        videoInfo = new byte[0];
                                        currentFrameLength = 0;
                                        return;
                                    }
                                    //动态判断是否是一帧数据
                                    if (lenght <= result.length - i - 16) {
                                        //逻辑通道
                                        int channel = FormatUtil.byteToInt(result[i + 14]);
                                        if (channel >= 128) {
                                            channel -= 128;
                                            channel += 1;
                                        }
                                        if (channel > 4) {
                                            channel -= 4;
                                        }
                                        channel -= 1;

                                        if (((result[i] & 0xff) == 0xfd) && ((result[i + 1] & 0xff) == 0xfd) && ((result[i + 2] & 0xff) == 0x0f) && ((result[i + 3] & 0xff) == 0x00)
                                                && ((result[i + 15] & 0xff) == 0x05)) {//平台回复回放应答
                                            // Playback replies skip 39 bytes from the packet
                                            // start, so the payload runs from i+39 up to
                                            // i+length+14. For example, length 100 at i=0 copies
                                            // bytes 39 to 113.
                                            doneInfo = Arrays.copyOfRange(result, i + 35 + 4, (i + lenght + 14));//报文全部数据正文（不包括帧头），后面可能有N帧数据，需要做拆帧处理
                                            //解析头部
                                            Message msg = new Message();
                                            msg.what = 6;
                                            msg.arg1 = result[i + 14] & (0xff);
                                            msg.obj = doneInfo;
                                            // Byte 16 picks arg2: 1 or 2 pass through, 0 becomes
                                            // 3, and any other value posts nothing.
                                            if ((result[i + 16] & 0xff) == 1 || (result[i + 16] & 0xff) == 2) {
                                                msg.arg2 = result[i + 16] & 0xff;
                                                handler.sendMessage(msg);
                                            } else if ((result[i + 16] & 0xff) == 0) {
                                                msg.arg2 = 3;//表示第一个报文
                                                handler.sendMessage(msg);
                                            }
                                        } else if (((result[i] & 0xff) == 0xfd && (result[i + 1] & 0xff) == 0xfd && (result[i + 2] & 0xff) == 0x0f && (result[i + 3] & 0xff) == 0x00)
                                                && ((((result[i + 15] & 0xff) == 0x00) || ((result[i + 15] & 0xff) == 0x01) || ((result[i + 15] & 0xff) == 0x02)))) { //视频数据
                                            //动态判断是否丢帧
                                            if (FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) - lSequence[channel] == 1 || (result[i + 15] & 0xff) == 0) { //如果不连续则丢帧，弃当前帧
                                                // The video payload starts at byte 35 of the packet
                                                // and, like the reply payload, ends two bytes before
                                                // the packet ends.
                                                doneInfo = Arrays.copyOfRange(result, i + 35, (i + lenght + 14));       //报文全部数据正文（不包括帧头），后面可能有N帧数据，需要做拆帧处理
                                                Message msg = new Message();
                                                msg.what = 6;
                                                // When the channel byte is 128 or more, arg1 gets
                                                // bytes 19-26 read as a long and divided by 1000
                                                // instead of the channel. For example, a value of
                                                // 5000 gives 5.
                                                if ((result[i + 14] & 0xff) >= 128) { // 超过128 说明是服务器转接服务 DVR
                                                    byte[] time = Arrays.copyOfRange(result, i + 19, i + 19 + 8);
                                                    msg.arg1 = (int) (FormatUtil.byteToLong(time) / 1000);
                                                } else {
                                                    msg.arg1 = result[i + 14] & (0xff);
                                                }
                                                //不分包
                                                msg.arg2 = 0;
                                                msg.obj = doneInfo;
                                                handler.sendMessage(msg);
                                                //记录标志位
                                                lSequence[channel] = FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]);
                                            } else {

                                                LogUtil.e("掉帧:通道:" + channel + "pre:" + lSequence[channel] +
                                                        "now:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]));
                                            }
                                        }
                                        // Moves to the next packet. A packet whose type matched
                                        // neither branch above is skipped by this step as well.
                                        i = i + lenght + 16;
                                    } else {
                                        // 前段不完整报文，拼接前段报文
                                        // 前段报文
                                        if (i != 0) {
                                            // The tail needs copying only when i is past 0. At 0,
                                            // result is already the videoInfo that onVoice passed
                                            // in.
                                            byte[] temp = new byte[result.length - i];
                                            System.arraycopy(result, i, temp, 0, temp.length);//把后面不完整报文赋值给临时变量
                                            videoInfo = new byte[temp.length];
                                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);//把临时变量赋值给videoInfo,等待使用
                                        }
                                        currentFrameLength = result.length - i;
                                        // Setting i to the end stops the loop, and the remaining
                                        // bytes wait for the next chunk.
                                        i = result.length;
                                    }
                                } else {
                                    LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                                    // Resyncs by searching from i for the next header. If one is
                                    // found, the rest becomes videoInfo and is split again by
                                    // recursion; otherwise the whole buffer is discarded.
                                    for (int j = i; j + 3 < result.length; ) { //找下一个有效的包头
                                        if (((result[j] & 0xff) == 0xfd) && ((result[j + 1] & 0xff) == 0xfd) && ((result[j + 2] & 0xff) == 0x0f) && ((result[j + 3] & 0xff) == 0x00)) {
                                            byte[] temp = new byte[result.length - j];
                                            System.arraycopy(result, j, temp, 0, temp.length);//把后面不完整报文赋值给临时变量
                                            videoInfo = new byte[temp.length];
                                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);//把临时变量赋值给videoInfo,等待使用
                                            currentFrameLength = temp.length;
                                            splitDataAndCallback(videoInfo);
                                            return;
                                        } else {
                                            j++;
                                        }
                                    }
                                    videoInfo = new byte[0];
                                    currentFrameLength = 0;
                                    return;
                                }
                            } else {
                                //前段不完整报文，拼接前段报文
                                //前段报文
                                if (i != 0) {
                                    // Fewer than 14 bytes remain, which is too few to read the
                                    // length, so they are kept in the same way as an incomplete
                                    // packet.
                                    byte[] temp = new byte[result.length - i];
                                    System.arraycopy(result, i, temp, 0, temp.length);//把后面不完整报文赋值给临时变量
                                    videoInfo = new byte[temp.length];
                                    System.arraycopy(temp, 0, videoInfo, 0, temp.length);//把临时变量赋值给videoInfo,等待使用
                                }
                                currentFrameLength = result.length - i;
                                i = result.length;
                            }
                        }
                    }
                }
        );
    }

    public void sendMsg(int channel, String msg) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + msg);
            try {
                // Text is sent as UTF-8 bytes, and the channel argument does not change what is
                // sent.
                mSocketTCP.sendMsg(msg.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendVoiceMsg(byte[] msg, Vehicle mVehicle) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + FormatUtil.toHexString(msg));
            try {
                // The voice bytes are wrapped by FormatUtil.generalPackage2 with the terminal
                // number prefixed by "0" and the code "02". mVehicle must not be null, since its
                // field is read here.
                mSocketTCP.sendMsg(FormatUtil.generalPackage2(msg, "0" + mVehicle.terminalNo, "02"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts a chunk into the same four cases as the receive callback in start. It only updates
     * this service's own videoInfo, tempInfo and currentFrameLength, and never splits or posts
     * packets.
     */
    private void unPacking(byte[] result) {

        try {
            if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f
                    && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0d) {
                //完整报文
                videoInfo = null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);
            } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f
                    && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0d) {
                //前段报文
                videoInfo = null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);
                currentFrameLength = result.length;
            } else if ((((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f
                    && (result[3] & 0xff) == 0x00) || (result[result.length - 1] & 0xff) != 0x0d)) {
                //粘包
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);//把之前不全的报文赋值给临时数组
                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + result.length];//分配总报文大小
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);//把之前不全的数组，给新开的大数组前段赋值
                    System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);//把新数组后段部分赋值
                    currentFrameLength = currentFrameLength + result.length;
                }
            } else {
                //中间包
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + result.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentFrameLength = 0;
        }
    }


    public void closeSocket() {
        // isPlay is cleared before the null check, so it reads false even when no socket was ever
        // created.
        isPlay = false;
        if (mSocketTCP != null) {
            mSocketTCP.closeSocket();
        }
    }
}
