/*
 * An Android bound service that opens up to four TCP channels and cuts their raw byte stream into
 * packets for a single caller callback. A client binds, gets the instance through DataBinder,
 * calls init with its callback to start four HandlerThreads with one VideoHandler each, then calls
 * start for each channel. start passes that channel's handler to a new SocketTCP together with a
 * reassembling callback. That callback buffers incoming chunks, cuts complete packets that begin
 * with the bytes FD FD 0F 00, checks per-channel sequence numbers in lSequence, and posts each
 * accepted payload as message 6 to handler[0], whose thread hands it to the caller. sendMsg and
 * closeSocket act on the sockets made by start, while writeTxtToFile is a separate append-to-file
 * helper.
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
import android.util.Log;

import com.galravio.bysk_yueshan.interfas.OnVideoCallBack;
import com.galravio.bysk_yueshan.socket.SocketTCP;
import com.galravio.bysk_yueshan.utils.FormatUtil;
import com.galravio.bysk_yueshan.utils.LogUtil;
import com.galravio.bysk_yueshan.utils.VideoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {
    public Binder iBinder = new DataBinder();
    private SocketTCP[] mSocketTCP = new SocketTCP[4];
    /**
     * One handler per channel, each on its own HandlerThread; filled only by init, so init must
     * run before start, and channel indices must stay within 0 to 3.
     */
    public VideoHandler[] handler = new VideoHandler[4];
    /**
     * Set true when a handler gets message 1, and false on message 7 or in closeSocket.
     */
    public boolean isPlay = false;
    private OnVideoCallBack mCallBack;
    /**
     * Last accepted frame sequence per normalized channel 0 to 3. Because the start values are
     * negative, the first video frame on a channel passes only if it is type 0x00, unless its
     * sequence happens to be exactly one above the stored value.
     */
    public long lSequence[] = {-5, -6, -6, -6};

    public VideoService() {
    }

    /**
     * 通过binder实现调用者(Activity)与Service之间的通信
     */

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * The service's own implementation ignores its input; frames reach the client through
     * mCallBack inside VideoHandler.
     */
    @Override
    public void onVideo(byte[] video, int channel, int type) {

    }

    /**
     * Stores the callback that every VideoHandler uses for message 6. Each call starts four more
     * threads and replaces the entries in handler.
     */
    public void init(OnVideoCallBack callBack) {
        this.mCallBack = callBack;

        for (int i = 0; i < 4; i++) {
            HandlerThread mVideoParseThread = new HandlerThread("Thread" + i);
            mVideoParseThread.start();
            handler[i] = new VideoHandler(mVideoParseThread.getLooper());
        }
    }

    /**
     * Appends strcontent plus CRLF at the end of filePath + fileName. The two parts are joined
     * with no separator, so filePath must end with one. Errors are logged, not thrown.
     */
    public void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //先生成文件夹，再生成文件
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
            // Mode "rwd" writes the content through to storage on each write, and seeking to the
            // current length makes the write append rather than overwrite from byte 0.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    /**
     * Creates the directory, then an empty file, and returns the File object whether or not
     * creation succeeded; it returns null only if the File constructor throws.
     */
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


    /**
     * mkdir creates only the last path element, and its boolean result is ignored.
     */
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
     * Records the string that the handler later sends as "/" + data + ";" once the connection
     * succeeds.
     */
    public void start(int channel, String data) {
        handler[channel].setChannelAndData(channel, data);
        mSocketTCP[channel] = new SocketTCP("203.0.113.10:8901", handler[channel], new OnVideoCallBack() {

            // Reassembly state private to this socket. videoInfo holds bytes not yet cut into
            // packets between calls, and currentFrameLength tracks its length on some paths.
            private byte[] videoInfo, tempInfo, doneInfo;
            private int currentFrameLength = 0;
            private int channel;
            private String data;

            /**
             * 拼接底层返回的数据并拆分成帧
             *
             * @param msg     底层返回的数据
             * @param channel 通道
             * @param type    类型
             */
            @Override
            public void onVideo(byte[] msg, int channel, int type) {
                // A chunk that starts with the header replaces the buffer. Any other chunk is
                // appended to the buffer, or dropped if no buffer exists yet. An empty chunk or
                // one shorter than four bytes throws in the header test and lands in the catch,
                // which only resets currentFrameLength.
                try {
                    if ((msg[0] & 0xff) == 0xFD && (msg[1] & 0xff) == 0xFD && (msg[2] & 0xff) == 0x0F && (msg[3] & 0xff) == 0X00 && (msg[msg.length - 1] & 0xff) == 0x0D) {
                        videoInfo = null;
                        videoInfo = new byte[msg.length];
                        System.arraycopy(msg, 0, videoInfo, 0, msg.length);
                        splitDataAndCallback(videoInfo);
                    } else if ((msg[0] & 0xff) == 0xFD && (msg[1] & 0xff) == 0xFD && (msg[2] & 0xff) == 0x0F && (msg[3] & 0xff) == 0X00 && (msg[msg.length - 1] & 0xff) != 0x0D) {
                        videoInfo = null;
                        videoInfo = new byte[msg.length];
                        System.arraycopy(msg, 0, videoInfo, 0, msg.length);
                        currentFrameLength = msg.length;
                        splitDataAndCallback(videoInfo);
                    } else if (((msg[0] & 0xff) == 0xFD && (msg[1] & 0xff) == 0xFD && (msg[2] & 0xff) == 0x0F && (msg[3] & 0xff) == 0X00) || (msg[msg.length - 1] & 0xff) != 0x0D) {
                        tempInfo = null;
                        if (videoInfo == null) {
                            return;
                        }
                        tempInfo = new byte[videoInfo.length];
                        System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                        videoInfo = null;
                        videoInfo = new byte[tempInfo.length + msg.length];
                        System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                        System.arraycopy(msg, 0, videoInfo, tempInfo.length, msg.length);
                        currentFrameLength += msg.length;
                        splitDataAndCallback(videoInfo);
                    } else {
                        tempInfo = null;
                        if (videoInfo == null) {
                            return;
                        }
                        tempInfo = new byte[videoInfo.length];
                        System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);
                        videoInfo = null;
                        videoInfo = new byte[tempInfo.length + msg.length];
                        System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                        System.arraycopy(msg, 0, videoInfo, tempInfo.length, msg.length);
                        splitDataAndCallback(videoInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentFrameLength = 0;
                }
            }

            // Packet layout as read here: bytes 0-3 are the header, 10-13 the payload length L, 14
            // a channel byte, 15 the type, 16 a sub-code and 27-30 a sequence number. The whole
            // packet spans L + 16 bytes. The loop walks packet by packet, and a trailing partial
            // packet is kept in videoInfo to be joined with the next chunk.
            private void splitDataAndCallback(byte[] data) {
                for (int i = 0; i < data.length; i++) {
                    // Fewer than 14 bytes remain, so the length field cannot be read yet. When i
                    // is 0, data is already videoInfo as passed by onVideo, so only a nonzero
                    // offset needs a copy.
                    if (data.length < i + 14) {
                        currentFrameLength = data.length;
                        byte[] buffer;
                        if (i != 0) {
                            buffer = new byte[data.length - i];
                            System.arraycopy(data, i, buffer, 0, buffer.length);
                            videoInfo = null;
                            videoInfo = new byte[buffer.length];
                            System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
                        }
                        currentFrameLength = data.length - i;
                        break;
                    }
                    if ((data[i] & 0xff) == 0xFD && (data[i + 1] & 0xff) == 0xFD && (data[i + 2] & 0xff) == 0x0F && (data[i + 3] & 0xff) == 0X00) {
                        final int lenght = FormatUtil.byteToInt(data[i + 10], data[i + 11], data[i + 12], data[i + 13]);
                        if (lenght < 0) {
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            videoInfo = null;
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            break;
                        }
                        // The packet is complete only if L + 16 bytes remain; for example, L = 100
                        // at i = 0 needs data.length of at least 116.
                        if (lenght <= data.length - i - 16) {
                            // Maps the channel byte to an index. For example, 130 becomes 3, then
                            // 2; 6 becomes 2, then 1; and 0 becomes -1, which the range check
                            // below rejects.
                            int channelResult = FormatUtil.byteToInt(data[i + 14]);
                            if (channelResult >= 128) {
                                channelResult -= 127;
                            }
                            if (channelResult > 8) {
                                channelResult -= 8;
                            }
                            if (channelResult > 4) {
                                channelResult -= 4;
                            }
                            channelResult -= 1;

                            if ((data[i] & 0xff) == 0xFD && (data[i + 1] & 0xff) == 0xFD && (data[i + 2] & 0xff) == 0x0F && (data[i + 3] & 0xff) == 0X00) {
                                // Type 0x03 takes its payload from offset 39 up to 14 + L.
                                // Sub-code 1 or 2 is passed as arg2 and 0 becomes arg2 3; any
                                // other sub-code posts nothing.
                                if ((data[i + 15] & 0xff) == 0x03) {
                                    doneInfo = Arrays.copyOfRange(data, i + 35 + 4, i + 14 + lenght);
                                    Message msg = new Message();
                                    msg.what = 6;
                                    msg.arg1 = data[i + 14] & 0xff;
                                    msg.obj = doneInfo;
                                    if ((data[i + 16] & 0xff) == 0x01 || (data[i + 16] & 0xff) == 0x02) {
                                        msg.arg2 = data[i + 16] & 0xff;
                                        //状态消息码和其它信息
                                        handler[0].sendMessage(msg);
                                    } else if ((data[i + 16] & 0xff) == 0x00) {
                                        //心跳包
                                        msg.arg2 = 3;
                                        handler[0].sendMessage(msg);
                                    }
                                } else if (channelResult >= 0 && channelResult < lSequence.length && ((data[i + 15] & 0xff) == 0x00 || (data[i + 15] & 0xff) == 0x01 || (data[i + 15] & 0xff) == 0x02)) {
                                    LogUtil.i("通道:" + channelResult + "帧序号:" + FormatUtil.byteToLong(data[i + 27], data[i + 28], data[i + 29], data[i + 30]) + "线程:" + Thread.currentThread().getName());
                                    if ((FormatUtil.byteToLong(data[i + 27], data[i + 28], data[i + 29], data[i + 30]) - lSequence[channelResult] == 1 || (data[i + 15] & 0xff) == 0x00)) {
                                        doneInfo = Arrays.copyOfRange(data, i + 16 + 19, lenght + i + 14);
                                        if ((data[i + 15] & 0xff) == 0x00) {
                                            VideoUtils.getSPSAndPPS(doneInfo);
                                        }
                                        Message msg = new Message();
                                        msg.what = 6;
                                        // When the channel byte has its high bit set, arg1 becomes
                                        // the 8-byte value at offsets 19 to 26 divided by 1000
                                        // instead of the channel byte.
                                        if ((data[i + 14] & 0xff) >= 128) {
                                            byte[] by = Arrays.copyOfRange(data, i + 14 + 5, i + 14 + 5 + 8);
                                            msg.arg1 = (int) (FormatUtil.byteToLong(by) / 1000);
                                        } else {
                                            msg.arg1 = data[i + 14] & 0xff;
                                            LogUtil.i("argChannel", (data[i + 14] & 0xff) + "");
                                        }
                                        msg.arg2 = 0;
                                        msg.obj = doneInfo;
                                        // Frames from every channel go to handler[0], so the
                                        // caller's callback runs one message at a time on that
                                        // thread, and the channel is known only from arg1.
                                        handler[0].sendMessage(msg);
                                        // Updated only for accepted frames, so after a gap every
                                        // later frame on that channel is rejected until a type
                                        // 0x00 frame arrives.
                                        lSequence[channelResult] = FormatUtil.byteToLong(data[i + 27], data[i + 28], data[i + 29], data[i + 30]);
                                    } else {
                                        //视频丢帧
                                        LogUtil.e("掉帧:通道:" + channelResult + "pre:" + lSequence[channelResult] + "now:" + FormatUtil.byteToLong(data[i + 27], data[i + 28], data[i + 29], data[i + 30]));
                                    }
                                }
                                // Moves to the last byte of this packet so the loop's i++ lands on
                                // the next header; for example, L = 100 at i = 0 gives 115, then
                                // 116.
                                i += (lenght + 16 - 1);
                            }
                        } else {
                            // Incomplete packet: the bytes from its header onward are kept for the
                            // next chunk.
                            byte[] buffer;
                            if (i != 0) {
                                buffer = new byte[data.length - i];
                                System.arraycopy(data, i, buffer, 0, buffer.length);
                                videoInfo = null;
                                videoInfo = new byte[buffer.length];
                                System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
                            }
                            currentFrameLength = data.length - i;
                            break;
                        }
                    } else {
                        // The bytes at i are not a header, so it scans forward. If a header is
                        // found, the tail from it is reparsed by recursion starting at index 0; if
                        // none is found, the buffer is emptied.
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        for (int j = i; j + 3 < data.length; j++) {
                            if ((data[j] & 0xff) == 0xFD && (data[j + 1] & 0xff) == 0xFD && (data[j + 2] & 0xff) == 0x0F && (data[j + 3] & 0xff) == 0X00) {
                                byte[] buffer;
                                buffer = new byte[data.length - j];
                                System.arraycopy(data, j, buffer, 0, buffer.length);
                                videoInfo = null;
                                videoInfo = new byte[buffer.length];
                                System.arraycopy(buffer, 0, videoInfo, 0, buffer.length);
                                splitDataAndCallback(videoInfo);
                                return;
                            }
                        }
                        videoInfo = null;
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Encodes as UTF-8, and does nothing when start has not created a socket for that channel.
     */
    public void sendMsg(int channel, String msg) {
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
     * Closes each open socket but leaves the array entries and the handler threads in place.
     */
    public void closeSocket() {
        isPlay = false;
        for (int i = 0; i < mSocketTCP.length; i++) {
            if (mSocketTCP[i] != null) {
                mSocketTCP[i].closeSocket();
            }
        }
    }

    /**
     * Runs on a HandlerThread looper. Message 6 delivers a payload (obj is the byte array, arg1
     * the channel or derived value, arg2 the kind); 1 means connected, 2 means the connection
     * failed and 7 means disconnected.
     */
    public class VideoHandler extends Handler {
        private int channel;
        private String data;
        private byte[] videoInfo, tempInfo, doneInfo;
        private int currentFrameLength = 0;
        public long[] lSequence = new long[4];

        public VideoHandler(Looper mainLooper) {
            super(mainLooper);
        }

        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 6:
                    byte[] result = (byte[]) msg.obj;
                    try {
                        // Exceptions thrown by the caller's callback are caught so the looper
                        // thread keeps processing messages.
                        mCallBack.onVideo(result, msg.arg1, msg.arg2);
                        LogUtil.i("channelResult", msg.arg1 + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // Sends on this handler's own channel the data string that start stored
                    // through setChannelAndData.
                    sendMsg(channel, "/" + this.data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 7:
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
            }
        }
    }

    /**
     * Returns the outer service, so a bound client calls init, start and sendMsg directly on the
     * instance.
     */
    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }
}
