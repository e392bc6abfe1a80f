/*
 * Receives framed binary audio data over a TCP connection, reassembles it into frames and hands
 * each payload to a registered OnVoiceCallBack on a background looper thread; it also sends text
 * and packed voice data back over the same socket. A client binds, gets the instance through
 * DataBinder, then must call init before start, because start uses the handler that init creates.
 * The socket callback built in start joins incoming chunks, splits them at the four-byte marker
 * and posts what 6 messages to VideoHandler. VideoHandler forwards those messages to the stored
 * callback and toggles isPlay on what 1 and 7.
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.socket.SocketTCP2;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The service itself implements OnVoiceCallBack, but its own onVoice is empty, so the frames are
 * parsed in the anonymous callback built in start.
 */
public class VoiceService extends Service implements OnVoiceCallBack {
    public Binder iBinder = new DataBinder();
    private SocketTCP2 mSocketTCP;
    public VideoHandler handler;
    public boolean isPlay = false;
    private OnVoiceCallBack mCallBack;
    /**
     * Last accepted sequence number per channel index 0 to 3, read and written by the frame
     * parser; a type 1 or 2 frame passes only if its sequence is exactly one more than the stored
     * value, so the first such frame on channel 0 must carry -4 and on the others -5.
     */
    public long[] lSequence = new long[]{-5, -6, -6, -6};
    private int currentFrameLength = 0;
    private int channel;
    private String data;
    private byte[] videoInfo;
    private byte[] tempInfo;
    private byte[] doneInfo;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * No-op; the service passes itself nowhere in the shown code, and voice delivery goes through
     * mCallBack instead.
     */
    @Override
    public void onVoice(byte[] info, int channel, int type) {
    }

    /**
     * Stores the consumer of parsed frames and starts a dedicated HandlerThread, so handleMessage,
     * and therefore callBack.onVoice, runs on that thread rather than the caller's.
     */
    public void init(OnVoiceCallBack callBack) {
        mCallBack=callBack;
        HandlerThread mVideoParseThread = new HandlerThread("Thread10");
        mVideoParseThread.start();
        handler = new VideoHandler(mVideoParseThread.getLooper());
    }

    /**
     * Requires init to have run first, or handler is null and the first line throws; the channel
     * and data are stored on the handler for the greeting sent once the connection reports what 1.
     */
    public void start(int channel, String data) {
        handler.setChannelAndData(channel, data);
        // The socket gets both the handler and a parsing callback; the anonymous class declares
        // its own buffer fields, which hide the service's, so the reassembly state below is
        // separate from the service's own fields, while lSequence and handler still refer to the
        // service's fields.
        mSocketTCP = new SocketTCP2("203.0.113.10:8901", handler, new OnVoiceCallBack() {
            private int currentFrameLength = 0;
            private int channel;
            private String data;
            private byte[] videoInfo;
            private byte[] tempInfo;
            private byte[] doneInfo;
            @Override
            public void onVoice(byte[] buffer, int channel, int type) {
                LogUtil.i("onVoice没关闭" + buffer);
                try {
                    // A chunk that starts with the marker fd fd 0f 00 and ends with 0x0d is taken
                    // as whole frames; any bytes still pending from earlier chunks are discarded.
                    if ((buffer[0] & 0xff) ==0xfd && (buffer[1] & 0xff) == 0xfd && (buffer[2] & 0xff) == 0x0f && (buffer[3] & 0xff) == 0x00 && (buffer[buffer.length - 1] & 0xff) == 0xd) {
//            没有粘包
                        videoInfo = null;
                        videoInfo = new byte[buffer.length];
                        System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
                        splitDataAndCallback(videoInfo);
                    } else if ((buffer[0] & 0xff) == 0xfd && (buffer[1] & 0xff) == 0xfd && (buffer[2] & 0xff) == 0x0f && (buffer[3] & 0xff) == 0x00 && (buffer[buffer.length - 1] & 0xff) != 0xd) {
//                    头粘包
                        videoInfo = null;
                        videoInfo = new byte[buffer.length];
                        System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
                        // A chunk that starts with the marker but does not end with 0x0d also
                        // replaces the pending buffer; the parser keeps any incomplete tail for
                        // the next chunk.
                        currentFrameLength = buffer.length;
                        splitDataAndCallback(videoInfo);
                    } else if ((buffer[0] & 0xff) == 0xfd && (buffer[1] & 0xff) == 0xfd && (buffer[2] & 0xff) == 0x0f && (buffer[3] & 0xff) == 0x00 || (buffer[buffer.length - 1] & 0xff) != 0xd) {
//                    怀疑后粘包
                        tempInfo = null;
                        // With no pending bytes there is nothing to continue, so the chunk is
                        // dropped; otherwise it is appended after the pending bytes and the whole
                        // buffer is parsed again from its start.
                        if (videoInfo != null) {
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;
                            videoInfo = new byte[tempInfo.length + buffer.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(buffer, 0, videoInfo, tempInfo.length, buffer.length);
                            currentFrameLength += buffer.length;
                            splitDataAndCallback(videoInfo);
                        }
                    } else {
//                       有可能有中间粘包
                        tempInfo = null;
                        if (videoInfo != null) {
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;
                            videoInfo = new byte[tempInfo.length + buffer.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(buffer, 0, videoInfo, tempInfo.length, buffer.length);
                            splitDataAndCallback(videoInfo);
                        }
                    }
                } catch (Exception e) {
                    // An empty buffer fails at buffer[0] with an index exception and lands here;
                    // only currentFrameLength is reset, while the pending bytes are kept.
                    e.printStackTrace();
                    currentFrameLength = 0;
                }
            }

            // Walks the buffer frame by frame: each frame is 16 bytes plus the length stored big
            // or little endian by FormatUtil at offsets 10 to 13; complete frames are posted to
            // the handler, and a trailing partial frame is stored as the pending buffer.
            private void splitDataAndCallback(byte[] videoInfo1) {
                int i = 0;
                for (i = 0; i < videoInfo1.length; ) {
                    // Fewer than 14 bytes cannot hold the length field, so the remainder waits for
                    // more data; when i is 0 the pending buffer is already this array and needs no
                    // copy.
                    if (videoInfo1.length < i + 14) {
                        currentFrameLength = videoInfo1.length;
                        if (i != 0) {
                            byte[] temp = new byte[videoInfo1.length - i];
                            System.arraycopy(videoInfo1, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = videoInfo1.length - i;
                        break;
                    } else {
                        // The frame does not start with the marker. Parsing goes on from the next
                        // marker found; without one, the pending buffer is emptied.
                        if (((videoInfo1[i] & 0xff) != 0xfd) || ((videoInfo1[i + 1] & 0xff) != 0xfd) || ((videoInfo1[i + 2] & 0xff) != 0x0f) || ((videoInfo1[i + 3] & 0xff) != 0x00)) {
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            int q = i;
                            // Scans byte by byte for the next marker; for example, with two
                            // garbage bytes before a valid frame, q stops at 2 and the tail from
                            // there is parsed recursively.
                            for (; q + 3 < videoInfo1.length; ) {
                                if (((videoInfo1[q] & 0xff) == 0xfd) && ((videoInfo1[q + 1] & 0xff) == 0xfd) && ((videoInfo1[q + 2] & 0xff) == 0x0f) && ((videoInfo1[q + 3] & 0xff) == 0x00)) {
                                    byte[] temp = new byte[videoInfo1.length - q];
                                    System.arraycopy(videoInfo1, q, temp, 0, temp.length);
                                    videoInfo = new byte[temp.length];
                                    System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                                    splitDataAndCallback(videoInfo);
                                    return;
                                } else {
                                    q++;
                                }
                            }
                            // No marker anywhere in the rest, so every pending byte is thrown
                            // away.
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            return;
                        }
                        int lenght = FormatUtil.byteToInt(videoInfo1[i + 10], videoInfo1[i + 11], videoInfo1[i + 12], videoInfo1[i + 13]);
                        // A negative length would make the bounds checks and copies below
                        // meaningless, so the whole pending buffer is cleared.
                        if (lenght < 0) {
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            return;
                        }
                        // The frame is complete only if its length plus the 16 header bytes fit in
                        // what remains; otherwise control goes to the else branch that keeps the
                        // tail.
                        if (lenght <= videoInfo1.length - i - 16) {
                            // Maps the channel byte to an index: 130 becomes 3 and then 2, 6
                            // becomes 2 and then 1, and 1 becomes 0; results outside 0 to 3 are
                            // rejected only on the type 0 to 2 path.
                            int channel = FormatUtil.byteToInt(videoInfo1[i + 14]);
                            if (channel >= 128) {
                                channel = channel - 127;
                            }
                            if (channel > 4) {
                                channel = channel - 4;
                            }
                            channel--;
                            // Type 0x05 frames are not checked against lSequence; their payload
                            // starts at offset 39 and ends two bytes before the frame end.
                            if (((videoInfo1[i] & 0xff) == 0xfd) && ((videoInfo1[i + 1] & 0xff) == 0xfd) && ((videoInfo1[i + 2] & 0xff) == 0x0f) && ((videoInfo1[i + 3] & 0xff) == 0x00) && (videoInfo1[i + 15] & 0xff) == 0x05) {
                                doneInfo = Arrays.copyOfRange(videoInfo1, i + 21 + 14 + 4, (lenght + i + 16) - 2);
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = videoInfo1[i + 14] & 0xff;
                                msg.obj = doneInfo;
                                // Sub-type 1 or 2 is passed as arg2, and sub-type 0 is sent as 3;
                                // any other sub-type is skipped without a message.
                                if (((videoInfo1[i + 16] & 0xff) == 0x01) || ((videoInfo1[i + 16] & 0xff) == 0x02)) {
                                    msg.arg2 = videoInfo1[i + 16] & 0xff;
                                    handler.sendMessage(msg);
                                } else if ((videoInfo1[i + 16] & 0xff) == 0x00) {
                                    msg.arg2 = 3;
                                    handler.sendMessage(msg);
                                }


                            } else if (((videoInfo1[i] & 0xff) == 0xfd) && ((videoInfo1[i + 1] & 0xff) == 0xfd) && ((videoInfo1[i + 2] & 0xff) == 0x0f) && ((videoInfo1[i + 3] & 0xff) == 0x00) && (((videoInfo1[i + 15] & 0xff) == 0x00) || ((videoInfo1[i + 15] & 0xff) == 0x01) || ((videoInfo1[i + 15] & 0xff) == 0x02))) {
                                // Skipping the whole frame keeps the walk aligned with the next
                                // frame instead of indexing lSequence out of range.
                                if (channel < 0 || channel >= lSequence.length) {
                                    LogUtil.e("通道错误:" + channel);
                                    i = i + lenght + 16;
                                    continue;
                                }
                                // For types 1 and 2, a sequence that is not exactly one more than
                                // the last accepted value drops the frame, e.g. stored 10 and
                                // received 12; type 0 always passes and resets the stored value.
                                if ((((FormatUtil.byteToLong(videoInfo1[i + 27], videoInfo1[i + 28], videoInfo1[i + 29], videoInfo1[i + 30]) - lSequence[channel]) != 1)) && (videoInfo1[i + 15] & 0xff) != 0x00) {
                                    LogUtil.e("掉帧:" + "通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(videoInfo1[i + 27], videoInfo1[i + 28], videoInfo1[i + 29], videoInfo1[i + 30]));
                                    i = i + lenght + 16;
                                    continue;
                                }
                                doneInfo = Arrays.copyOfRange(videoInfo1, i + 21 + 14, (lenght + i + 16) - 2);
                                Message msg = new Message();
                                msg.what = 6;
                                // With the channel byte's high bit set, arg1 carries the eight
                                // bytes at offset 19 as a long divided by 1000 instead of the
                                // channel byte.
                                if ((videoInfo1[i + 14] & 0xff) >= 128) {
                                    byte[] t = Arrays.copyOfRange(videoInfo1, i + 19, i + 19 + 8);
                                    msg.arg1 = (int) (FormatUtil.byteToLong(t) / 1000);
                                } else {
                                    msg.arg1 = videoInfo1[i + 14] & 0xff;
                                }
                                msg.arg2 = 0;
                                msg.obj = doneInfo;
                                handler.sendMessage(msg);
                                // Stored only after the message is posted, so a dropped frame
                                // leaves the expected next sequence unchanged.
                                lSequence[channel] = FormatUtil.byteToLong(videoInfo1[i + 27], videoInfo1[i + 28], videoInfo1[i + 29], videoInfo1[i + 30]);
                            }
                            i = i + lenght + 16;
                        } else {
                            // A partial frame that is not at the start is copied out as the new
                            // pending buffer; at i equal to 0 the pending buffer already holds it.
                            if (i != 0) {
                                byte[] temp = new byte[videoInfo1.length - i];
                                System.arraycopy(videoInfo1, i, temp, 0, temp.length);
                                videoInfo = new byte[temp.length];
                                System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                            }
                            currentFrameLength = videoInfo1.length - i;
                            break;
                        }

                    }
                }
            }
        });
    }

    /**
     * Does nothing until start has created the socket; the string is sent as UTF-8 bytes, and the
     * channel argument is not used.
     */
    public void sendMsg(int channel, String s) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + s);
            try {
                mSocketTCP.sendMsg(s.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The raw bytes are wrapped by FormatUtil.generalPackage2 with the vehicle's terminal number
     * prefixed by "0" and the code "02" before sending; a null vehicle would throw here.
     */
    public void sendVoiceMsg(byte[] bytes, Vehicle vehicle) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + FormatUtil.toHexString(bytes));
            try {
                mSocketTCP.sendMsg(FormatUtil.generalPackage2(bytes, "0" + vehicle.terminalNo, "02"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // Collects an incoming chunk into the pending frame buffer
    private void unPacking(byte[] buffer) {
        // Uses the same four cases as the socket callback, but works on the service's own fields
        // and runs no frame parsing.
        try {
            if ((buffer[0] & 0xff) == 0xfd && (buffer[1] & 0xff) == 0xfd && (buffer[2] & 0xff) == 0x0f && (buffer[3] & 0xff) == 0x00 && (buffer[buffer.length - 1] & 0xff) == 0xd) {
                videoInfo = null;
                videoInfo = new byte[buffer.length];
                System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
            } else if ((buffer[0] & 0xff) == 0xfd && (buffer[1] & 0xff) == 0xfd && (buffer[2] & 0xff) == 0x0f && (buffer[3] & 0xff) == 0x00 && (buffer[buffer.length - 1] & 0xff) != 0xd) {
                videoInfo = null;
                videoInfo = new byte[buffer.length];
                System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
                currentFrameLength = buffer.length;
            } else if ((buffer[0] & 0xff) == 0xfd && (buffer[1] & 0xff) == 0xfd && (buffer[2] & 0xff) == 0x0f && (buffer[3] & 0xff) == 0x00 || (buffer[buffer.length - 1] & 0xff) != 0xd) {
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + buffer.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(buffer, 0, videoInfo, tempInfo.length, buffer.length);
                    currentFrameLength += buffer.length;
                }
            } else {
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + buffer.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(buffer, 0, videoInfo, tempInfo.length, buffer.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentFrameLength = 0;
        }
    }

    /**
     * Runs on the HandlerThread from init; case 1 greets the server, 6 delivers a frame, and 1 and
     * 7 update isPlay, which closeSocket also clears.
     */
    public class VideoHandler extends Handler {
        private int currentFrameLength = 0;
        private int channel;
        private String data;
        private byte[] videoInfo;
        private byte[] tempInfo;
        private byte[] doneInfo;
        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }

        /**
         * Must be set before the connection reports what 1, because case 1 builds the greeting
         * from these values.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] buffer = null;
            switch (msg.what) {
                case 1:
                    isPlay=true;
                    LogUtil.i("连接成功");
                    // The greeting wraps the data from start as "/" + data + ";", e.g. data abc
                    // sends "/abc;".
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 6:
                    buffer = (byte[]) msg.obj;
                   try{
                       LogUtil.i("关闭后还有数据" + buffer);
                       // arg1 and arg2 carry the values set by the parser, either the channel byte
                       // or the timestamp and the sub-type code; the catch keeps a failing or null
                       // callback from stopping the looper.
                       mCallBack.onVoice(buffer, msg.arg1, msg.arg2);

                   }catch (Exception e){
                      e.printStackTrace();
                   }
                    break;
                case 7:
                    isPlay=false;
                    LogUtil.i("连接已断开!");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lets a bound client reach this instance directly, so it can call init, start, the send
     * methods and closeSocket.
     */
    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    /**
     * Clears isPlay before closing, so the flag reads false even if the socket was never created.
     */
    public void closeSocket() {
        isPlay=false;
        if (mSocketTCP!=null){
            mSocketTCP.closeSocket();
        }
    }
}
