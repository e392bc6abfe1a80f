/*
 * Runs a bound Android service that holds a TCP connection, cuts the bytes it receives into frames
 * that begin with the FD FD 0F 00 marker, and passes each frame's payload to a callback supplied
 * by the client. A client binds, gets the service through DataBinder, calls init() with its
 * callback to start a background handler thread, and then calls start() to connect. Chunks from
 * the socket are buffered and split inside the anonymous callback given to SocketTCP2. Each
 * complete frame is posted as message 6 to VideoHandler, which calls the client's callback on that
 * thread and tracks the connection in isPlay. sendMsg and sendVoiceMsg write to the same socket,
 * and closeSocket ends it.
 */
package com.galravio.bysk_weimai.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.galravio.bysk_weimai.bean.Vehicle;
import com.galravio.bysk_weimai.interfas.OnVoiceCallBack;
import com.galravio.bysk_weimai.socket.SocketTCP2;
import com.galravio.bysk_weimai.utils.FormatUtil;
import com.galravio.bysk_weimai.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VoiceService extends Service implements OnVoiceCallBack {
    /**
     * Stays null until init() runs, so start() and both send paths that rely on the handler need
     * init() first.
     */
    public VideoHandler handler;
    public Binder iBinder = new DataBinder();
    private SocketTCP2 mSocketTCP;
    /**
     * Set true by message 1 on the handler thread, and set false by message 7 or closeSocket().
     */
    public boolean isPlay = false;
    private OnVoiceCallBack mCallBack;
    private byte[] videoInfo;
    private byte[] tempInfo;
    private byte[] doneInfo;
    /**
     * Holds the last accepted sequence for channel indexes 0 to 3. The parser in start() has no
     * field of this name, so it reads and updates this array.
     */
    public long[] lSequence = new long[]{-5, -6, -6, -6};
    private int channel;
    private String data;
    private int currentFrameLength = 0;


    /**
     * Returned from onBind, so a client in the same process can cast the binder and reach this
     * service through getService().
     */
    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onVoice(byte[] voice, int channel, int type) {

    }


    /**
     * Each call starts a new HandlerThread and replaces handler, so queued messages and all client
     * callbacks run on that thread and not on the main thread.
     */
    public void init(OnVoiceCallBack callBack) {
        mCallBack = callBack;
        HandlerThread mVideoParseThread = new HandlerThread("Thread10");
        mVideoParseThread.start();
        handler = new VideoHandler(mVideoParseThread.getLooper());
    }


    /**
     * Stores channel and data in the handler for the request sent once the connection is made. It
     * then builds a new SocketTCP2 from the fixed address, the handler and a reassembling
     * callback, and a later call replaces mSocketTCP.
     */
    public void start(int channel, String data) {
        handler.setChannelAndData(channel, data);
        // The handler must already exist here. init() creates it before returning, so
        // start() may be called right after init().
        mSocketTCP = new SocketTCP2("203.0.113.10" + ":" + "8901", handler, new OnVoiceCallBack() {
            // These fields shadow the service's fields of the same names, so the buffer videoInfo
            // and currentFrameLength belong to this callback alone. lSequence and handler still
            // refer to the service's.
            private int channel;
            private String data;
            private byte[] doneInfo;
            private byte[] tempInfo;
            private byte[] videoInfo;
            private int currentFrameLength = 0;

            @Override
            public void onVoice(byte[] result, int channel, int type) {
                LogUtil.i("onVoice没关闭" + result);
                try {
                    // Sorts each chunk by whether it starts with FD FD 0F 00 and whether its last
                    // byte is 0x0D. A chunk with the marker starts a new buffer, and one without
                    // it is appended to the bytes left from earlier chunks. A null chunk, an empty
                    // one or one of fewer than 4 bytes throws inside this try and is dropped.
                    if ((result[0] & 0xff) == 0xFD && (result[1] & 0xff) == 0xFD && (result[2] & 0xff) == 0x0F
                            && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0D) {
                        videoInfo=null;

                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        splitDataAndCallback(videoInfo);


                    } else if ((result[0] & 0xff) == 0xFD && (result[1] & 0xff) == 0xFD && (result[2] & 0xff) == 0x0F
                            && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0D) {
                        videoInfo=null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        currentFrameLength = result.length;
                        splitDataAndCallback(videoInfo);


                    } else if ((result[0] & 0xff) == 0xFD && (result[1] & 0xff) == 0xFD && (result[2] & 0xff) == 0x0F
                            && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0D) {
                        // Only chunks without the marker that do not end in 0x0D get here, because
                        // a marked chunk always matches one of the two branches above. If no
                        // earlier buffer exists, the chunk is dropped.
                        tempInfo = null;
                        if (videoInfo != null) {
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;
                            videoInfo = new byte[tempInfo.length + result.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);
                            currentFrameLength = currentFrameLength + result.length;
                            splitDataAndCallback(videoInfo);
                        }

                    }else if (((result[0] & 0xff) != 0xFD || (result[1] & 0xff) != 0xFD || (result[2] & 0xff) != 0x0F
                            || (result[3] & 0xff) != 0x00 )&& (result[result.length - 1] & 0xff) == 0x0D) {
                        // A chunk without the marker that ends in 0x0D is appended like in the
                        // branch above, and splitDataAndCallback then sets currentFrameLength.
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
                    // Takes any exception from parsing, including bad indexes in
                    // splitDataAndCallback. The buffer in videoInfo is kept as it is.
                    currentFrameLength = 0;
                }
            }

            // Walks the buffer from offset i, one frame at a time. A frame has 16 header bytes,
            // with a 4-byte length at offsets 10-13, the channel at 14 and the type at 15,
            // followed by lenght bytes. Example: a 100-byte buffer whose first frame has lenght 60
            // takes 76 bytes, so i moves to 76. If the next lenght is 30, that frame needs 46
            // bytes but only 24 remain, so those 24 are kept.
            private void splitDataAndCallback(byte[] result) {
                for (int i = 0; i < result.length;) {
                    // Fewer than 14 remaining bytes cannot hold the length field, so the tail is
                    // kept. When i is 0 the array passed in is already videoInfo, so nothing is
                    // copied.
                    if (result.length < i + 14) {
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
                    // Not at a marker, so the scan moves forward to the next marker and parsing
                    // restarts there by recursion. If there is no marker, the buffer becomes empty
                    // but not null, so later unmarked chunks are still appended to it.
                    if (!((result[i] & 0xff) == 0xFD && (result[i + 1] & 0xff) == 0xFD && (result[i + 2] & 0xff) == 0x0F && (result[i + 3] & 0xff) == 0x00)) {
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");


                        for (int m = i; m + 3 < result.length; m++) {
                            if ((result[m] & 0xff) == 0xFD && (result[m + 1] & 0xff) == 0xFD && (result[m + 2] & 0xff) == 0x0F && (result[m + 3] & 0xff) == 0x00) {
                                byte[] temp = new byte[result.length - m];
                                System.arraycopy(result, m, temp, 0, temp.length);
                                videoInfo = new byte[temp.length];
                                System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                                splitDataAndCallback(videoInfo);
                                return;
                            }
                        }
                        videoInfo = new byte[0];
                        currentFrameLength = 0;


                        return;
                    }
                    // A negative length throws away the whole buffer and not just this frame.
                    int lenght = FormatUtil.byteToInt(result[i + 10], result[i + 11], result[i + 12], result[i + 13]);
                    if (lenght < 0) {
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        return;
                    }
                    // The frame is complete only when all lenght + 16 bytes are present. The
                    // payload copies below stop two bytes before the frame's end.
                    if (lenght <= result.length - i - 16) {

                        // Maps the channel byte to an index from 0 to 3. Values of 0x80 or more
                        // drop by 127, values above 4 drop by 4, and then one is taken off. If
                        // byteToInt yields 6, the steps are 6 to 2 to index 1, and for 129 they
                        // are 2 to index 1.
                        int channel = FormatUtil.byteToInt(result[i + 14]);
                        if (channel>=0x80)
                            channel=channel-127;

                        if (channel>4){
                            channel=channel-4;
                        }
                        channel=channel-1;
                        // Type 0x05 frames start their payload 39 bytes after the frame start and
                        // skip the sequence check. arg1 is the raw channel byte. arg2 is the byte
                        // at offset 16 when it is 1 or 2, or 3 when it is 0, and any other value
                        // sends no message. A lenght below 25 makes copyOfRange throw, and onVoice
                        // catches it.
                        if ((result[i] & 0xff) == 0xFD && (result[i + 1] & 0xff) == 0xFD && (result[i + 2] & 0xff) == 0x0F && (result[i + 3] & 0xff) == 0x00 && ((result[i + 15] & 0xff) == 0x05)) {
                            doneInfo = Arrays.copyOfRange(result, i + 16 + 19 + 4, lenght + i + 14);
                            Message msg = new Message();
                            msg.what = 6;
                            msg.arg1 = result[i + 14] & 0xff;
                            msg.obj = doneInfo;
                           if (((result[i + 16] & 0xff) == 0x01) || ((result[i + 16] & 0xff) == 0x02)){
                                msg.arg2=(result[i + 16] & 0xff);
                                handler.sendMessage(msg);
                           }else if ((result[i + 16] & 0xff)==0x00){
                                msg.arg2=3;
                                handler.sendMessage(msg);
                           }
                        } else {
                            // Types 0, 1 and 2 with a channel index from 0 to 3 are checked
                            // against lSequence. Other types or channels send nothing, but i still
                            // moves past the frame.
                            if ((result[i] & 0xff) == 0xFD && (result[i + 1] & 0xff) == 0xFD && (result[i + 2] & 0xff) == 0x0F && (result[i + 3] & 0xff) == 0x00 &&
                                    (((result[i + 15] & 0xff) == 0x00) || ((result[i + 15] & 0xff) == 0x01) || ((result[i + 15] & 0xff) == 0x02))
                                    && channel >= 0 && channel < lSequence.length) {
                                // The 4-byte sequence at offsets 27-30 must be exactly one above
                                // the last accepted value for this channel, except for type 0,
                                // which is always taken. Example: with 10 stored, 11 is accepted.
                                // If 13 arrives instead, it is logged as dropped and 10 stays
                                // stored, so type-1 and type-2 frames are rejected until 11 or a
                                // type-0 frame arrives.
                                if ((FormatUtil.byteToLong(result[i + 27], result[i +28], result[i +  29], result[i + 30]) - lSequence[channel] == 1) || ((result[i + 15] & 0xff) == 0x00)) {
                                    doneInfo = Arrays.copyOfRange(result, i + 16 + 19, lenght + i + 14);
                                    Message msg = new Message();
                                    msg.what = 6;
                                    // For channel bytes of 0x80 or more, arg1 is the 8-byte value
                                    // at offsets 19-26 divided by 1000 instead of the channel
                                    // byte.
                                    if ((result[i + 14] & 0xff)>=0x80){
                                        byte[] time = Arrays.copyOfRange(result, i + 16+3, i + 16 + 3+8);
                                        msg.arg1 = (int) (FormatUtil.byteToLong(time)/1000);
                                    }else {
                                        msg.arg1=result[i + 14] & 0xff;
                                    }
                                     msg.arg2=0;
                                    msg.obj = doneInfo;
                                    handler.sendMessage(msg);
                                    lSequence[channel] = FormatUtil.byteToLong(result[i + 27], result[i+28], result[i + 29], result[i + 30]);

                                } else {
                                    LogUtil.e("掉帧:通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(result[i + 27], result[i +28], result[i +  29], result[i + 30]));
                                }
                            }
                        }
                        // Moves to the first byte after this frame's lenght + 16 bytes, whether or
                        // not a message was sent.
                        i = i + lenght + 16;
                    } else {
                        // The frame is incomplete, so it is kept from offset i as the new buffer
                        // and the next chunk is appended after it.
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
     * Runs on the HandlerThread from init(). The socket object is given this handler, and the
     * parser in start() posts message 6 to it.
     */
    public class VideoHandler extends Handler {
        private int channel;
        private String data;
        private byte[] videoInfo;
        private byte[] tempInfo;
        private byte[] doneInfo;
        private int currentFrameLength = 0;
        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }

        /**
         * Must be set before the connection succeeds, because message 1 builds its request from
         * these values.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Once connected, sends the request through sendMsg; for example, data abc is sent
                // as /abc;.
                case 1:
                    isPlay = true;
                    LogUtil.i("连接成功");
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                // Gives the payload and both arguments to the client's callback on this thread.
                // Exceptions from the callback are printed and swallowed, so the looper keeps
                // running.
                case 6:
                    byte[] result = (byte[]) msg.obj;
                    try {
                        LogUtil.i("关闭后还有数据" + result);
                        mCallBack.onVoice(result, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
            }

        }
    }


    /**
     * Does nothing until start() has created the socket. The text goes out as its UTF-8 bytes.
     */
    public void sendMsg(int channel, String msg) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + msg);
            try {
                mSocketTCP.sendMsg(msg.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Wraps the bytes with FormatUtil.generalPackage2, passing a 0 followed by the vehicle's
     * terminalNo and the string 02. vehicle must not be null once a socket exists.
     */
    public void sendVoiceMsg(byte[] msg,Vehicle vehicle) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + FormatUtil.toHexString(msg));
            try {
                mSocketTCP.sendMsg(FormatUtil.generalPackage2(msg, "0" + vehicle.terminalNo, "02"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void unPacking(byte[] result) {


        try {
            if ((result[0] & 0xff) == 0xFD && (result[1] & 0xff) == 0xFD && (result[2] & 0xff) == 0x0F
                    && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0D) {
                videoInfo=null;

                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);

            } else if ((result[0] & 0xff) == 0xFD && (result[1] & 0xff) == 0xFD && (result[2] & 0xff) == 0x0F
                    && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0D) {
                videoInfo=null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);
                currentFrameLength = result.length;


            } else if ((result[0] & 0xff) == 0xFD && (result[1] & 0xff) == 0xFD && (result[2] & 0xff) == 0x0F
                    && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0D) {
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + result.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);
                    currentFrameLength = currentFrameLength + result.length;
                }

            }else if (((result[0] & 0xff) != 0xFD || (result[1] & 0xff) != 0xFD || (result[2] & 0xff) != 0x0F
                    || (result[3] & 0xff) != 0x00 )&& (result[result.length - 1] & 0xff) == 0x0D) {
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


    /**
     * Clears isPlay at once instead of waiting for message 7 from the handler.
     */
    public void closeSocket() {
        isPlay = false;
        if (mSocketTCP != null)
            mSocketTCP.closeSocket();
    }

}
