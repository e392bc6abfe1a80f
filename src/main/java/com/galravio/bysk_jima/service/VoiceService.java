/*
 * Runs a bound Android service that opens a TCP connection for voice data, rebuilds frames from
 * the incoming byte stream and hands each frame's payload to a client callback. A client binds,
 * gets the service through DataBinder, then must call init before start, because start passes the
 * socket the handler that init creates on a background HandlerThread. The socket delivers raw
 * chunks to an anonymous callback. That callback buffers them, cuts complete frames out at a
 * four-byte marker and posts each payload as a RECEIVE_DONE2 message. VideoHandler, running on the
 * background thread, forwards each payload to the client's callback, while isPlay tracks
 * connection state and outgoing text or wrapped commands share the same socket.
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

import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.interfas.OnVoiceCallBack;
import com.galravio.bysk_jima.socket.SocketTCP2;
import com.galravio.bysk_jima.utils.FormatUtil;
import com.galravio.bysk_jima.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VoiceService extends Service implements OnVoiceCallBack {
    /**
     * Returned by onBind so a bound client can reach this instance through getService.
     */
    public Binder iBinder=new DataBinder();
    public VideoHandler handler;
    private SocketTCP2 mSocketTCP;
    /**
     * Client callback set by init; VideoHandler calls it with each frame payload, so it must be
     * set before frames arrive.
     */
    private OnVoiceCallBack mCallBack;
    /**
     * Set true once the socket reports a connection, and false on a receive failure or in
     * closeSocket.
     */
    public boolean isPlay = false;
    /**
     * Last accepted sequence number per channel index 0 to 3, as mapped in splitDataAndCallback; a
     * type 1 or 2 frame passes only if its sequence is exactly one above the stored value, so
     * these seeds are what the first such frame is compared against.
     */
    public long[] lSequence = {-5, -6, -6, -6};


    public VoiceService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * The service's own callback does nothing; payloads reach the client only through the callback
     * passed to init.
     */
    @Override
    public void onVoice(byte[] result, int channel, int type) {

    }

    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    /**
     * Must run before start: it builds the handler thread and the handler that start gives to the
     * socket and that parsed frames are posted to. Calling it again starts another thread and
     * replaces handler.
     */
    public void init(OnVoiceCallBack callBack) {
        mCallBack = callBack;
        HandlerThread mVideoParseThread = new HandlerThread("Thread10");
        mVideoParseThread.start();
        handler = new VideoHandler(mVideoParseThread.getLooper());
    }

    /**
     * Handles socket status codes and parsed frames on the background looper, so mCallBack runs
     * there and not on the main thread.
     */
    public class VideoHandler extends Handler {
        private byte[] videoInfo;
        private byte[] tempInfo;
        private byte[] doneInfo;
        private int channel;
        private String data;

        private int currentFrameLength = 0;

        /**
         * Separate from the service's lSequence field; the sequence check in splitDataAndCallback
         * reads and updates the service's array, not this one.
         */
        public long[] lSequence = new long[4];

        /**
         * Stored by start so that, when the connection comes up, the handler can send the request
         * built from data.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        public VideoHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // On connect, sends data with a leading slash and a trailing semicolon; channel is
                // passed along but sendMsg does not use it.
                case SocketTCP2.CREATE_SUCCESS2:
                    isPlay = true;
                    LogUtil.i("连接成功");
                    sendMsg(channel, "/" + data + ";");
                    break;
                case SocketTCP2.CREATE_FAIL2:
                    LogUtil.i("连接失败");
                    break;
                // Posted by splitDataAndCallback: obj is the payload, arg1 the raw channel byte or
                // a timestamp value divided by 1000, arg2 the kind (0 for types 0 to 2; 1, 2 or 3
                // for type 5). Exceptions from the client callback are caught so the handler
                // thread keeps running.
                case SocketTCP2.RECEIVE_DONE2:
                    final byte[] result = (byte[]) msg.obj;
                    try {
                        LogUtil.i("关闭后还有数据"+result);
                        mCallBack.onVoice(result, msg.arg1, msg.arg2);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SocketTCP2.RECEIVE_FAIL2:
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;


            }
        }
    }

    /**
     * Records channel and data on the handler, then creates the socket to SERVER_HOST on port
     * 8901; handler must already exist from init, or the first line throws. The anonymous callback
     * keeps its own buffer fields, which shadow the service's fields of the same names, while its
     * sequence check uses the service's lSequence.
     */
    public void start(final int channel, final String data) {
        handler.setChannelAndData(channel, data);
        mSocketTCP = new SocketTCP2(IContants.SERVER_HOST + ":8901", handler,new OnVoiceCallBack() {
            // Pending bytes not yet cut into frames; kept between onVoice calls so a frame split
            // over several chunks can be joined.
            private byte[] videoInfo;
            private byte[] tempInfo;
            private byte[] doneInfo;
            private int channel;
            private String data;

            // Tracks how many buffered bytes remain for the next split; reset to 0 when a chunk
            // throws.
            private int currentFrameLength = 0;

            @Override
            public void onVoice(byte[] result, int channel, int type) {
                LogUtil.i("onVoice没关闭"+result);
                try {
                    // A chunk that starts with the frame marker replaces the buffer, dropping any
                    // leftover partial frame, whether or not its last byte is 0x0d. A chunk too
                    // short to index may throw here and is then dropped by the catch.
                    if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0d) {

                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);

                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0d) { //起始帧

                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        currentFrameLength = result.length;


                        splitDataAndCallback(videoInfo);

                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0d) { //中间帧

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


                    } else { //结束帧

                        // Reached by a chunk without the marker that ends in 0x0d; it is appended
                        // like a middle chunk, but currentFrameLength is not increased.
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
                    currentFrameLength = 0;
                }

            }

            // Walks frames from the buffer start; each frame takes lenght + 16 bytes, lenght being
            // read from offsets 10 to 13, so i jumps by that much. For example, a 100-byte buffer
            // whose first frame has lenght 60 moves i from 0 to 76, and an unfinished tail from 76
            // becomes the new buffer.
            private void splitDataAndCallback(byte[] info) {
                loop:
                for (int i = 0; i < info.length; ) {
                    // Fewer than 14 bytes remain. Every call passes videoInfo itself as info, so
                    // when i is 0 the buffer already holds these bytes and only a later start
                    // needs the tail copied.
                    if (info.length < i + 14) {
                        currentFrameLength = info.length;
                        //截取剩下的数据
                        if (i != 0) {
                            byte[] tempInfo = new byte[info.length - i];
                            System.arraycopy(info, i, tempInfo, 0, tempInfo.length);
                            videoInfo = new byte[tempInfo.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                        }
                        currentFrameLength = info.length - i;
                        //不满一帧最小数据长度
                        break loop;
                    }
                    //校验一帧头部数据
                    if ((info[i] & 0xff) != 0xfd || (info[i + 1] & 0xff) != 0xfd || (info[i + 2] & 0xff) != 0x0f || (info[i + 3] & 0xff) != 0x00) {
                        //数据错误
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");

                        //寻找有效的一帧数据的起始位
                        for (int j = i; j + 3 < info.length; ) {
                            // Scans byte by byte for the next marker; on a hit the buffer is
                            // trimmed to start there and parsing restarts on it by recursion, so
                            // the return ends this call.
                            if ((info[j] & 0xff) == 0xfd && (info[j + 1] & 0xff) == 0xfd && (info[j + 2] & 0xff) == 0x0f && (info[j + 3] & 0xff) == 0x00) {
                                //截取剩下的数据
                                byte[] tempInfo = new byte[info.length - j];
                                System.arraycopy(info, j, tempInfo, 0, tempInfo.length);
                                videoInfo = new byte[tempInfo.length];
                                System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                                splitDataAndCallback(videoInfo);
                                return;
                            }
                            j++;
                        }
                        // No marker anywhere from i on, so the whole buffer is emptied.
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break loop;
                    }

                    int lenght = FormatUtil.byteToInt(info[i + 10], info[i + 11], info[i + 12], info[i + 13]);
                    // A negative length is treated as corrupt and discards the buffer.
                    if (lenght < 0) {
                        //数据错误
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break loop;
                    }
                    // The frame is not complete yet: lenght + 16 bytes are needed from i. For
                    // example, with 40 bytes left and lenght 30, 46 are needed, so the tail waits
                    // for the next chunk. Passing this check also keeps offsets 14 and 15 in
                    // range.
                    if (lenght > info.length - i - 16) {
                        //截取剩下的数据
                        if (i != 0) {
                            byte[] tempInfo = new byte[info.length - i];
                            System.arraycopy(info, i, tempInfo, 0, tempInfo.length);
                            videoInfo = new byte[tempInfo.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                        }
                        currentFrameLength = info.length - i;
                        //不满一帧数据总长度
                        break loop;
                    }
                    //通道
                    int channel = FormatUtil.byteToInt(info[i + 14]);
                    // Maps the raw channel byte to an index: 128 or more loses 127, above 4 loses
                    // 4, then one is subtracted. For example 130 gives 3 then 2, 6 gives 2 then 1,
                    // and 1 gives 0; results outside 0 to 3 make types 0 to 2 skip the frame.
                    if (channel >= 128) {
                        channel -= 127;
                    }
                    if (channel > 4) {
                        channel = channel - 4;
                    }
                    channel--;


                    // Type byte 5 at offset 15: the payload runs from offset 39 to lenght + 14, so
                    // lenght must be at least 25, and lenght 25 gives an empty payload. Byte 16
                    // decides arg2: 1 or 2 pass through, 0 becomes 3, and any other value posts
                    // nothing.
                    if (((info[i] & 0xff) == 0xfd && (info[i + 1] & 0xff) == 0xfd && (info[i + 2] & 0xff) == 0x0f && (info[i + 3] & 0xff) == 0x00 && (info[i + 15] & 0xff) == 0x05)) {
                        if (lenght < 25) {
                            i = i + lenght + 16;
                            continue;
                        }
                        //去掉前面
                        doneInfo = Arrays.copyOfRange(info, i + 19 + 16 + 4, lenght + i + 14);
                        Message msg = new Message();
                        msg.what = SocketTCP2.RECEIVE_DONE2;
                        msg.arg1 = info[i + 14] & 0xff;
                        if ((info[i + 16] & 0xff) == 1 || (info[i + 16] & 0xff) == 2) {
                            msg.arg2 = info[i + 16] & 0xff;
                            msg.obj = doneInfo;
                            handler.sendMessage(msg);
                        } else if (((info[i + 16] & 0xff)) == 0) {
                            msg.arg2 = 3;
                            msg.obj = doneInfo;
                            handler.sendMessage(msg);
                        }
                    } else if ((info[i] & 0xff) == 0xfd && (info[i + 1] & 0xff) == 0xfd && (info[i + 2] & 0xff) == 0x0f && (info[i + 3] & 0xff) == 0x00 && ((info[i + 15] & 0xff) == 0x00 || (info[i + 15] & 0xff) == 0x01 || (info[i + 15] & 0xff) == 0x02)) {
                        // Types 0, 1 and 2 need lenght of at least 21, so the payload from offset
                        // 35 to lenght + 14 cannot have a negative size, and an index inside
                        // lSequence; otherwise the whole frame is skipped.
                        if (lenght < 21 || channel < 0 || channel >= lSequence.length) {
                            i = i + lenght + 16;
                            continue;
                        }
                        //检查丢包
                        if ((FormatUtil.byteToLong(info[i + 27], info[i + 28], info[i + 29], info[i + 30]) - lSequence[channel] != 1) && (info[i + 15] & 0xff) != 0) {
                            // Types 1 and 2 are dropped unless the sequence at offsets 27 to 30 is
                            // one above the channel's stored value; type 0 bypasses this check but
                            // still stores its sequence below, setting the baseline. For example a
                            // stored 41 accepts 42 and drops 44.
                            LogUtil.e("掉帧:通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(info[i + 27], info[i + 28], info[i + 29], info[i + 30]));
                            i = i + lenght + 16;
                            continue;
                        }

                        //去掉前面
                        doneInfo = Arrays.copyOfRange(info, i + 19 + 16, lenght + i + 14);
                        Message msg = new Message();
                        msg.what = SocketTCP2.RECEIVE_DONE2;
                        // When the raw channel byte is 128 or more, arg1 holds the 8 bytes at
                        // offsets 19 to 26 as a number divided by 1000 and cast to int, instead of
                        // the channel byte.
                        if ((info[i + 14] & 0xff) >= 128) {
                            byte[] timestamp = Arrays.copyOfRange(info, i + 15 + 4, i + 15 + 4 + 8);
                            msg.arg1 = (int) (FormatUtil.byteToLong(timestamp) / 1000);
                        } else {
                            msg.arg1 = info[i + 14] & 0xff;
                        }
                        msg.arg2 = 0;
                        msg.obj = doneInfo;
                        handler.sendMessage(msg);
                        // Stored only after the payload is posted, so a skipped frame never
                        // advances the sequence.
                        lSequence[channel] = FormatUtil.byteToLong(info[i + 27], info[i + 28], info[i + 29], info[i + 30]);

                    }

                    // Moves past the whole frame, including frames whose type posts nothing.
                    i = i + lenght + 16;
                }
            }
        });

    }

    /**
     * Does nothing until start has created the socket; the text is sent as UTF-8 and channel is
     * not used.
     */
    public void sendMsg(final int channel, final String data) {
        if (mSocketTCP == null)
            return;
        LogUtil.i("发送数据:" + data);
        try {
            mSocketTCP.sendMsg(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps command with FormatUtil.generalPackage2, passing the terminal number prefixed by "0"
     * and the string "02"; element must be non-null because its terminalNo is read.
     */
    public void sendVoiceMsg(byte[] command, Vehicle element) {
        if (mSocketTCP == null)
            return;
        LogUtil.i("发送数据:" + FormatUtil.toHexString(command));
        try {
            mSocketTCP.sendMsg(FormatUtil.generalPackage2(command, "0" + element.terminalNo, "02"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Buffer fields of the service itself, written only by unPacking; the socket callback uses its
     * own fields with the same names.
     */
    private int channel;
    private byte[] videoInfo;
    private byte[] tempInfo;
    private byte[] doneInfo;
    private int currentFrameLength = 0;//本次可以开始拆分帧的时候剩余的数据
    private String data;

    /**
     * Sorts a chunk the same way as the socket callback and grows the service's buffer, but never
     * splits frames or posts messages.
     */
    private void unPacking(byte[] result) {
        try {

            if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0d) {
                videoInfo = null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);
            } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0d) { //起始帧
                videoInfo = null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);
                currentFrameLength = result.length;
            } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0d) { //中间帧
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + result.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);
                    currentFrameLength += result.length;
                }
            } else { //结束帧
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
     * Clears isPlay before closing, so the flag ends false even if the socket was never created.
     */
    public void closeSocket() {
        isPlay = false;
        if (mSocketTCP != null) {
            mSocketTCP.closeSocket();
        }
    }
}
