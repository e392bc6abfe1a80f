/*
 * Runs an Android bound service that opens a TCP link through SocketTCP2, rebuilds framed audio
 * packets from the byte chunks it delivers, and hands each accepted payload to a caller-supplied
 * OnVoiceCallBack. A client binds, gets the service from DataBinder, and must call init before
 * start, because start uses the handler that init creates. The anonymous callback built in start
 * keeps a reassembly buffer across chunks, cuts out complete frames, and posts each accepted
 * payload as a what 6 message to VideoHandler. VideoHandler runs on its own HandlerThread and
 * forwards the payload to the stored callback. Outgoing text and audio go out through the same
 * socket.
 */
package com.galravio.bysk_kgsk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.galravio.bysk_kgsk.bean.Vehicle;
import com.galravio.bysk_kgsk.interfas.OnVoiceCallBack;
import com.galravio.bysk_kgsk.socket.SocketTCP2;
import com.galravio.bysk_kgsk.utils.FormatUtil;
import com.galravio.bysk_kgsk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VoiceService extends Service implements OnVoiceCallBack {

    private int channel;
    private String data;
    private byte[] doneInfo;
    private byte[] tempInfo;
    private byte[] videoInfo;
    private int currentFrameLength = 0;
    /**
     * Returned from onBind so a bound client can reach this instance through getService.
     */
    public Binder iBinder = new DataBinder();
    /**
     * Set true when the handler gets a what 1 message, and false on what 7 or closeSocket.
     */
    public boolean isPlay = false;
    /**
     * Null until init runs, so start called first throws a NullPointerException at
     * setChannelAndData.
     */
    public VideoHandler handler;
    private OnVoiceCallBack mCallBack;
    /**
     * Null until start runs, so sendMsg, sendVoiceMsg and closeSocket do nothing before then.
     */
    private SocketTCP2 mSocketTCP;
    /**
     * Holds the last accepted sequence number for each of four channels, indexed 0 to 3 by the
     * channel worked out in splitDataAndCallback.
     */
    public long[] lSequence = new long[]{-5, -6, -6, -6};

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Stores the callback that receives payloads, then builds the worker thread that every handler
     * message runs on.
     */
    public void init(OnVoiceCallBack callBack) {
        this.mCallBack = callBack;
        //启动子线程
        //创建子线程
        HandlerThread thread = new HandlerThread("Thread10");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        thread.start();
        //关联子线程
        handler = new VideoHandler(thread.getLooper());
    }

    /**
     * The channel and data go to the handler first, so the what 1 message can build the opening
     * request from them.
     */
    public void start(int channel, String data) {
        handler.setChannelAndData(channel, data);
        mSocketTCP = new SocketTCP2("203.0.113.10:8901", handler, new OnVoiceCallBack() {

            // These fields shadow the service's own fields of the same names. Here, videoInfo is
            // the reassembly buffer of bytes not yet parsed as whole frames. handler and lSequence
            // still refer to the service's fields.
            private byte[] videoInfo;
            private byte[] tempInfo;
            private int channel;
            private String data;
            private int currentFrameLength = 0;
            private byte[] doneInfo;

            @Override
            public void onVoice(byte[] info, int result, int arg2) {
                LogUtil.i("onVoice没关闭" + info);
                // A chunk is sorted by whether it starts with the four header bytes and whether
                // its last byte is 0x0D. A chunk that starts with the header replaces the buffer.
                // Any other chunk is appended to what is already buffered.
                try {
                    //存储数据    处理数据
                    if ((info[0] & 0xff) == 0xfd && (info[1] & 0xff) == 0xfd && (info[2] & 0xff) == 0x0f && (info[3] & 0xff) == 0x00 && (info[info.length - 1] & 0xff) == 0x0D) {
                        //包单位为0D
                        videoInfo = null;
                        // Any leftover partial frame in the buffer is dropped here, since the new
                        // chunk begins a fresh frame.
                        videoInfo = new byte[info.length];
                        System.arraycopy(info, 0, videoInfo, 0, info.length);
                        splitDataAndCallback(videoInfo);

                    } else if ((info[0] & 0xff) == 0xfd && (info[1] & 0xff) == 0xfd && (info[2] & 0xff) == 0x0f && (info[3] & 0xff) == 0x00 && (info[info.length - 1] & 0xff) != 0x0D) {
                        // 有可能是正常包进行了粘包，也有可能是包头没有获取到  全局变量字节
                        videoInfo=null;
                        videoInfo = new byte[info.length];
                        System.arraycopy(info, 0, videoInfo, 0, info.length);
                        currentFrameLength = info.length;
                        splitDataAndCallback(videoInfo);
                    } else if (((info[0] & 0xff) == 0xfd && (info[1] & 0xff) == 0xfd && (info[2] & 0xff) == 0x0f && (info[3] & 0xff) == 0x00) || (info[info.length - 1] & 0xff) != 0x0D) {
                        //有可能是粘包 || 分包第一包
                        tempInfo = null;
                        // Only a chunk that lacks the header and does not end in 0x0D reaches this
                        // point. If nothing is buffered, it is dropped, because it cannot be
                        // placed after any frame start.
                        if (videoInfo != null){
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;
                            //合并
                            videoInfo = new byte[tempInfo.length + info.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(info, 0, videoInfo, tempInfo.length, info.length);
                            currentFrameLength = currentFrameLength + info.length;
                            splitDataAndCallback(videoInfo);
                        }

                    } else {
                        //既有可能是0D粘包，又有可能是分包
                        tempInfo = null;
                        // A chunk without the header that ends in 0x0D is appended the same way,
                        // but currentFrameLength is not updated.
                        if (videoInfo != null) {
                            tempInfo = new byte[videoInfo.length];
                            System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                            videoInfo = null;
                            //合并
                            videoInfo = new byte[tempInfo.length + info.length];
                            System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                            System.arraycopy(info, 0, videoInfo, tempInfo.length, info.length);
                            splitDataAndCallback(videoInfo);
                        }
                    }
                } catch (Exception e) {
                    // A chunk shorter than four bytes fails the index checks and lands here. The
                    // chunk is lost and only the length counter is reset; the buffer keeps
                    // whatever state it had reached.
                    e.printStackTrace();
                    currentFrameLength = 0;
                }
            }

            // Frame layout: four header bytes, a 4-byte length L at offsets 10 to 13, a channel
            // byte at 14 and a type byte at 15. A frame spans L + 16 bytes in all. Callers always
            // pass videoInfo itself, so an incomplete tail starting at index 0 is already the
            // buffer and is left as it is.
            private void splitDataAndCallback(byte[] info) {
                int i = 0;
                while (i < info.length) {
                    // Fewer than 14 bytes remain, which is too few to read the length field, so
                    // the tail is kept for the next chunk.
                    if (info.length < i + 14) {
                        //包不完整，记录长度进行拼包
                        currentFrameLength = info.length;
                        if (i != 0) {
                            byte[] temp = new byte[info.length - i];
                            System.arraycopy(info, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = info.length - i;
                        break;
                    }
                    // The bytes at i are not a header. The loop scans forward for the next header,
                    // and if it finds one, the buffer restarts there and parsing recurses.
                    if ((info[i] & 0xff) != 0xfd || (info[i + 1] & 0xff) != 0xfd || (info[i + 2] & 0xff) != 0x0f || (info[i + 3] & 0xff) != 0x00) {
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        for (int m = i; m + 3 < info.length; m++) {
                            if ((info[m] & 0xff) == 0xfd && (info[m + 1] & 0xff) == 0xfd && (info[m + 2] & 0xff) == 0x0f && (info[m + 3] & 0xff) == 0x00) {
                                byte[] temp = new byte[info.length - m];
                                System.arraycopy(info, m, temp, 0, temp.length);
                                videoInfo = new byte[temp.length];
                                System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                                splitDataAndCallback(videoInfo);
                                return;
                            }
                        }
                        // No header was found, so the buffer becomes an empty array rather than
                        // null. A later chunk without the header is then still appended to it.
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        return;
                    }
                    int lenght = FormatUtil.byteToInt(info[i + 10], info[i + 11], info[i + 12], info[i + 13]);
                    if (lenght < 0) {
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        return;
                    }
                    // The frame is complete only if L + 16 bytes remain. For example, at i = 0 in
                    // a 100-byte buffer, L = 30 needs 46 bytes and fits. The next frame then
                    // starts at i = 46.
                    if (lenght <= info.length - i - 16) {
                        // The raw byte is folded to an index. 0x81 (129) becomes 2 and then 1.
                        // 0x06 becomes 2 and then 1. 0x02 becomes 1. 0x00 gives -1, which the type
                        // 0 to 2 branch skips.
                        int channel = FormatUtil.byteToInt(info[i + 14]);
                        if (channel >= 0x80) {
                            channel = channel - 0x7F;
                        }
                        if (channel > 4) {
                            channel = channel - 4;
                        }
                        channel = channel - 1;
                        if ((info[i] & 0xff) == 0xfd && (info[i + 1] & 0xff) == 0xfd && (info[i + 2] & 0xff) == 0x0f && (info[i + 3] & 0xff) == 0x00 && (info[i + 15] & 0xff) == 0x05) {
                            // The payload starts at offset 39 and ends before L + 14, so L must be
                            // at least 25. Shorter frames are stepped over.
                            if (lenght + 14 < 18 + 21) {
                                i = i + lenght + 16;
                                continue;
                            }
                            // With L = 30 at i = 0, this copies bytes 39 to 43, five bytes. The
                            // last two bytes of the frame are never included.
                            doneInfo = Arrays.copyOfRange(info, i + 18 + 21, lenght + i + 14);
                            Message message = new Message();
                            message.what = 6;
                            message.arg1 = info[i + 14] & 0xff;
                            message.obj = doneInfo;
                            // A byte at offset 16 of 1 or 2 is passed on as arg2, and 0 becomes
                            // arg2 3. Any other value means no message is sent for this frame.
                            if ((info[i + 16] & 0xff) == 1 || (info[i + 16] & 0xff) == 2) {
                                message.arg2 = (info[i + 16] & 0xff);
                                handler.sendMessage(message);
                            }else if ((info[i + 16] & 0xff) == 0) {
                                message.arg2 = 3;
                                handler.sendMessage(message);
                            }
                        } else if ((info[i] & 0xff) == 0xfd && (info[i + 1] & 0xff) == 0xfd && (info[i + 2] & 0xff) == 0x0f && (info[i + 3] & 0xff) == 0x00 && ((info[i + 15] & 0xff) == 0x00 || (info[i + 15] & 0xff) == 0x01 || (info[i + 15] & 0xff) == 0x02)) {
                            // Frames are stepped over if their channel index falls outside
                            // lSequence, or if L is under 21, which leaves no room for the 35-byte
                            // payload offset.
                            if (channel < 0 || channel >= lSequence.length || lenght + 14 < 18 + 17) {
                                i = i + lenght + 16;
                                continue;
                            }
                            // A type 0 frame is always accepted and resets the channel's sequence.
                            // A type 1 or 2 frame is accepted only when its 4-byte number at
                            // offset 27 is exactly one above the last accepted number.
                            if (FormatUtil.byteToLong(info[i + 18 + 9], info[i + 18 + 10], info[i + 18 + 11], info[i + 18 + 12]) - lSequence[channel] == 1
                                    || (info[i + 15] & 0xff) == 0) {
                                doneInfo = Arrays.copyOfRange(info, i + 18 + 17, lenght + i + 14);
                                Message message = new Message();
                                message.what = 6;
                                // When the channel byte has its high bit set, arg1 carries the 8
                                // bytes at offset 19 read as a long, divided by 1000 and cast to
                                // int. Otherwise arg1 carries the raw channel byte.
                                if ((info[i + 14] & 0xff) >= 0x80) {
                                    byte[] timebyte = Arrays.copyOfRange(info, i + 18 + 1, i + 18 + 1 + 8);
                                    message.arg1 = (int) (FormatUtil.byteToLong(timebyte) / 1000);
                                } else {
                                    message.arg1 = info[i + 14] & 0xff;
                                }
                                message.arg2 = 0;
                                message.obj = doneInfo;
                                handler.sendMessage(message);
                                lSequence[channel] = FormatUtil.byteToLong(info[i + 18 + 9], info[i + 18 + 10], info[i + 18 + 11], info[i + 18 + 12]);
                            } else {
                                LogUtil.e("掉帧:通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(info[i + 18 + 9], info[i + 18 + 10], info[i + 18 + 11], info[i + 18 + 12]));
                            }
                        }
                        // Moves to the next frame, whether or not this one was accepted.
                        i = i + lenght + 16;
                    } else {
                        //包不完整，记录长度进行拼包
                        if (i != 0) {
                            byte[] temp = new byte[info.length - i];
                            System.arraycopy(info, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = info.length - i;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Sends the text as UTF-8 bytes without any framing.
     */
    public void sendMsg(int channel, String info) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + info);
            try {
                mSocketTCP.sendMsg(info.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the audio bytes with FormatUtil.generalPackage2, using the vehicle's terminalNo with a
     * leading "0" and the code "02", before sending.
     */
    public void sendVoiceMsg(byte[] info, Vehicle vehicle) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + FormatUtil.toHexString(info));
            try {
                mSocketTCP.sendMsg(FormatUtil.generalPackage2(info, "0" + vehicle.terminalNo, "02"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The socket is given the anonymous callback from start, not this service, so frames reach
     * mCallBack through the handler instead of through this method.
     */
    @Override
    public void onVoice(byte[] info, int result, int arg2) {

    }

    /**
     * Applies the same four-way buffering as the anonymous onVoice, but to the service's own
     * fields and without splitting out frames.
     */
    private void unPacking(byte[] info) {
        try {
            if ((info[0] & 0xff) == 0xfd && (info[1] & 0xff) == 0xfd && (info[2] & 0xff) == 0x0f && (info[3] & 0xff) == 0x00 && (info[info.length - 1] & 0xff) == 0x0D) {
                videoInfo = null;
                videoInfo = new byte[info.length];
                System.arraycopy(info, 0, videoInfo, 0, info.length);
            } else if ((info[0] & 0xff) == 0xfd && (info[1] & 0xff) == 0xfd && (info[2] & 0xff) == 0x0f && (info[3] & 0xff) == 0x00 && (info[info.length - 1] & 0xff) != 0x0D) {
                videoInfo = null;
                videoInfo = new byte[info.length];
                System.arraycopy(info, 0, videoInfo, 0, info.length);
                currentFrameLength = info.length;
            } else if (((info[0] & 0xff) == 0xfd && (info[1] & 0xff) == 0xfd && (info[2] & 0xff) == 0x0f && (info[3] & 0xff) == 0x00) || (info[info.length - 1] & 0xff) != 0x0D) {
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    //合并
                    videoInfo = new byte[tempInfo.length + info.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(info, 0, videoInfo, tempInfo.length, info.length);
                    currentFrameLength = currentFrameLength + info.length;
                }
            } else {
                tempInfo = null;
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                    videoInfo = null;
                    //合并
                    videoInfo = new byte[tempInfo.length + info.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(info, 0, videoInfo, tempInfo.length, info.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentFrameLength = 0;
        }
    }

    /**
     * isPlay is cleared at once rather than waiting for a what 7 message.
     */
    public void closeSocket() {
        isPlay = false;
        if (mSocketTCP != null) {
            mSocketTCP.closeSocket();
        }
    }

    /**
     * 处理子线程数据
     */
    public class VideoHandler extends Handler {

        private byte[] videoInfo;
        private byte[] tempInfo;
        private int channel;
        private String data;
        private int currentFrameLength = 0;
        private byte[] doneInfo;
        public long[] lSequence = new long[4];
        
        public VideoHandler(Looper looper) {
            super(looper);
        }

        /**
         * Stores the values that case 1 later uses to build the opening request.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        /**
         * Runs on the Thread10 looper, so payload callbacks arrive off the main thread.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //连接成功
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // For data "abc", this sends "/abc;".
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    //连接失败
                    break;
                case 6:
                    //将收到的音频数据回调出去
                    byte[] result = (byte[]) msg.obj;
                    try {
                        LogUtil.i("关闭后还有数据" + result);
                        // mCallBack is the one init stored. Exceptions it throws are caught so the
                        // worker thread keeps handling messages.
                        mCallBack.onVoice(result, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 返回服务对象
     */
    public class DataBinder extends Binder {
        /**
         * Returns the enclosing service so a bound client can call init, start and the send
         * methods directly.
         */
        public VoiceService getService() {
            return VoiceService.this;
        }
    }
}
