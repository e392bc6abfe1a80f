/*
 * Bound Android service that opens up to four TCP connections, rebuilds framed packets from the
 * bytes each one delivers, and forwards video and alarm payloads to a single callback. init must
 * run first: it stores the callback and starts four HandlerThreads, each with a VideoHandler.
 * start(channel, data) then creates a SocketTCP for that channel, paired with its own parsing
 * callback. When that channel's handler gets message 1, it sends "/" + data + ";" over the socket.
 * Every parsed payload is posted as message 6 to handler[0], so the callback runs on the first
 * handler thread whichever channel the data came from.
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
import android.util.Log;

import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.socket.SocketTCP;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.VideoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {

    /**
     * Returned from onBind; a client casts it to DataBinder and calls getService to reach this
     * instance, then calls init, start, sendMsg and closeSocket directly.
     */
    public Binder iBinder = new DataBinder();

    private OnVideoCallBack mCallBack;

    /**
     * Both arrays are indexed by channel 0 to 3. A socket slot stays null until start runs for
     * that channel, and the handler slots stay null until init runs.
     */
    private SocketTCP[] mSocketTCP = new SocketTCP[4];
    public VideoHandler[] handler = new VideoHandler[4];

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    /**
     * Set true when a handler gets message 1 and false on message 7 or in closeSocket; one flag is
     * shared by all four channels, so it reflects the latest such event from any of them.
     */
    public boolean isPlay = false;

    /**
     * Must run before start, because start dereferences handler[channel] and message 6 handling
     * calls mCallBack.
     */
    public void init(OnVideoCallBack callBack) {
        mCallBack = callBack;

        for (int i = 0; i < 4; i++) {
            HandlerThread mVideoParseThread = new HandlerThread("Thread" + i);
            mVideoParseThread.start();
            handler[i] = new VideoHandler(mVideoParseThread.getLooper());
        }

    }

    /**
     * channel must be 0 to 3. The handler receives the channel and request text before the socket
     * exists, so that message 1 can send the request on the right socket.
     */
    public void start(int channel, String data) {
        handler[channel].setChannelAndData(channel, data);
        // Each socket gets this channel's handler and its own anonymous parser, so the reassembly
        // buffer below belongs to one connection.
        mSocketTCP[channel] = new SocketTCP("203.0.113.10:8901", handler[channel], new OnVideoCallBack() {

            // Reassembly buffer holding received bytes that are not yet split into complete
            // packets, carried over between onVideo calls.
            private byte[] videoInfo;//保存视频数据
            private byte[] tempInfo;//临时变量保存视频数据
            private byte[] doneInfo;//保存修改完后的视频数据
            private int currentFrameLength = 0;//当前帧数据长度（不是每帧都有的）
            private int channel;
            private String data;

            @Override
            public void onVideo(byte[] result, int channel, int type) {

                // An empty chunk throws on result[0]; the catch absorbs it and resets
                // currentFrameLength.
                try {
                    //包头和包尾的处理问题(包头 253 253 15 00xx 包尾 13)
                    if ((result[0] & 0xFF) == 253 && (result[1] & 0xFF) == 253 && (result[2] & 0xFF) == 15 && (result[3] & 0xFF) == 0 && (result[result.length - 1] & 0xFF) == 13) {
                        // A chunk that starts with the header is treated as the start of a new
                        // packet: any leftover bytes from earlier chunks are dropped, and the
                        // buffer becomes a copy of this chunk.
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xFF) == 253 && (result[1] & 0xFF) == 253 && (result[2] & 0xFF) == 15 && (result[3] & 0xFF) == 0 && (result[result.length - 1] & 0xFF) != 13) {
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        currentFrameLength = result.length;
                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xFF) == 253 && (result[1] & 0xFF) == 253 && (result[2] & 0xFF) == 15 && (result[3] & 0xFF) == 0 || (result[result.length - 1] & 0xFF) != 13) {
                        tempInfo = null;
                        // With no buffer yet (no header seen since start), a headerless chunk is
                        // discarded.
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
                    } else {
                        // A headerless chunk ending in 13 is appended the same way, but
                        // currentFrameLength is left unchanged.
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

            // Walks the buffer packet by packet from offset i. Each packet has 4 header bytes, a
            // 4-byte length L at offsets 10-13, a channel byte at 14 and a type byte at 15, and it
            // spans L + 16 bytes, with the payload ending at offset L + 14. Example: at i = 0 with
            // L = 100, a video payload is bytes 35 to 113, and the next packet starts at 116,
            // which needs a buffer of at least 116 bytes.
            private void splitDataAndCallback(byte[] result) {
                int i = 0;
                while (i < result.length) {
                    // Fewer than 14 bytes left means the length field cannot be read yet.
                    if (result.length < (i + 14)) {
                        //等下一次包的数据回来
                        currentFrameLength = result.length;
                        // When i is 0 the buffer already starts at this packet, so nothing is
                        // copied; otherwise the unread tail becomes the new buffer.
                        if (i != 0) {
                            byte[] temp = new byte[result.length - i];
                            System.arraycopy(result, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    } else {
                        // Resynchronises by searching from i for the next header, keeping the
                        // buffer from there and parsing it again by recursion; if no header is
                        // found, all buffered data is dropped.
                        if ((result[i] & 0xFF) != 253 || (result[i + 1] & 0xFF) != 253 || (result[i + 2] & 0xFF) != 15 || (result[i + 3] & 0xFF) != 0) {
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            for (int j = i; j + 3 < result.length; j++) {
                                if ((result[j] & 0xFF) == 253 && (result[j + 1] & 0xFF) == 253 && (result[j + 2] & 0xFF) == 15 && (result[j + 3] & 0xFF) == 0) {
                                    byte[] temp = new byte[result.length - j];
                                    System.arraycopy(result, j, temp, 0, temp.length);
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
                        //有数据
                        int lenght = FormatUtil.byteToInt(result[i + 10], result[i + 11], result[i + 12], result[i + 13]);
                        // A negative length cannot be skipped over, so the whole buffer is
                        // discarded.
                        if (lenght < 0) {
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            return;
                        }
                        // The whole packet is in the buffer; otherwise the else branch keeps it
                        // for the next chunk.
                        if (lenght <= result.length - i - 16) {
                            // Folds the channel byte to an index 0 to 3. For example 130 becomes
                            // 3, stays 3, then 2 after the decrement; 6 becomes 2, then 1; 1
                            // becomes 0.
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
                            channel--;
                            //报警信息数据
                            if ((result[i] & 0xFF) == 253 && (result[i + 1] & 0xFF) == 253 && (result[i + 2] & 0xFF) == 15 && (result[i + 3] & 0xFF) == 0 && (result[i + 15] & 0xFF) == 3) {
                                // Type 3 is an alarm, and its payload starts 4 bytes later than
                                // video, at offset 39. arg2 carries 1 or 2 for an alarm and 3 when
                                // byte 16 is 0; any other value at byte 16 posts nothing.
                                doneInfo = Arrays.copyOfRange(result, i + 35 + 4, (i + lenght + 14));
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = result[i + 14] & 0xFF;
                                msg.obj = doneInfo;
                                if ((result[i + 16] & 0xFF) == 1 || (result[i + 16] & 0xFF) == 2) {//报警
                                    msg.arg2 = result[i + 16] & 0xFF;
                                    handler[0].sendMessage(msg);
                                } else if ((result[i + 16] & 0xFF) == 0) {//取消报警
                                    msg.arg2 = 3;
                                    handler[0].sendMessage(msg);
                                }
                                //数据
                            } else if ((result[i] & 0xFF) == 253 && (result[i + 1] & 0xFF) == 253 && (result[i + 2] & 0xFF) == 15 && (result[i + 3] & 0xFF) == 0 && ((result[i + 15] & 0xFF) == 0 || (result[i + 15] & 0xFF) == 1 || (result[i + 15] & 0xFF) == 2)) {
                                //视频数据
                                LogUtil.i("通道:" + channel + "帧序号:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) + "线程:" + Thread.currentThread().getName());
                                //帧序号不连续且不是类型0的帧则丢弃
                                if ((FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) - lSequence[channel]) != 1 && (result[i + 15] & 0xFF) != 0) {
                                    LogUtil.e("掉帧:" + "通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]));
                                } else {
                                    doneInfo = Arrays.copyOfRange(result, i + 35, (i + lenght + 14));
                                    if ((result[i + 15] & 0xFF) == 0) {
                                        // Type-0 payloads are also handed to
                                        // VideoUtils.getSPSAndPPS before they are posted.
                                        VideoUtils.getSPSAndPPS(doneInfo);
                                    }
                                    Message msg = new Message();
                                    msg.what = 6;
                                    // When the channel byte is 128 or more, arg1 is not the
                                    // channel byte but the 8 bytes at offsets 19-26, converted by
                                    // FormatUtil.byteToLong and divided by 1000.
                                    if ((result[i + 14] & 0xFF) >= 128) {
                                        byte[] time = Arrays.copyOfRange(result, i + 19, i + 19 + 8);
                                        msg.arg1 = (int) (FormatUtil.byteToLong(time) / 1000);
                                    } else {
                                        msg.arg1 = result[i + 14] & 0xFF;
                                        LogUtil.i("argChannel", (result[i + 14] & 0xFF) + "");
                                    }
                                    msg.arg2 = 0;
                                    msg.obj = doneInfo;
                                    // Always posted to handler[0], not to this channel's handler.
                                    handler[0].sendMessage(msg);
                                    lSequence[channel] = FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]);
                                }
                            }
                            // i moves past the whole packet (L + 16 bytes) whether it was posted,
                            // dropped or of an unrecognised type.
                            i = i + lenght + 16;
                        } else {
                            // Partial packet: keep the bytes from i and wait for the next chunk.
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
            }

        });
    }

    /**
     * Runs on one HandlerThread's looper. Messages 1 and 7 track connection state, and message 6
     * passes a parsed payload to the service callback with arg1 and arg2 unchanged.
     */
    public class VideoHandler extends Handler {

        private int channel;
        private String data;
        private byte[] videoInfo;//保存视频数据
        private byte[] tempInfo;//临时变量保存视频数据
        private byte[] doneInfo;//保存修改完后的视频数据
        private int currentFrameLength = 0;//当前帧数据长度（不是每帧都有的）

        public long[] lSequence = new long[4];//帧序号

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
            switch (msg.what) {
                case 1:
                    //已连接Socket
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // Example: data "abc" sends "/abc;", UTF-8 encoded, on the channel set by
                    // setChannelAndData.
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    //连接失败
                    LogUtil.i("连接失败");
                    break;
                case 6:
                    byte[] result = (byte[]) msg.obj;
                    try {
                        // Exceptions thrown by the callback are caught here, so the looper thread
                        // keeps handling messages.
                        mCallBack.onVideo(result, msg.arg1, msg.arg2);
                        LogUtil.i("channelResult", "" + msg.arg1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    //已断开连接
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Appends strcontent plus CRLF to filePath + fileName. The two strings are joined directly, so
     * filePath must end with a separator: "/sdcard/log/" and "a.txt" give "/sdcard/log/a.txt".
     */
    public void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(filePath, fileName);

        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                // makeFilePath creates only one directory level, so any missing parent levels are
                // created here with mkdirs.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode "rwd" writes file content synchronously to storage, and seeking to the current
            // length makes each call append rather than overwrite. getBytes uses the platform
            // default charset.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            // Any failure here, such as a null parent from getParentFile, is only logged.
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    //生成文件
    public File makeFilePath(String filePath, String fileName) {
        // Creates the directory and an empty file if absent; failures are printed, and the File
        // object is returned anyway.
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
        // mkdir creates only the last path element, and its return value is not checked.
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
     * The service's own callback does nothing; parsing happens in the per-socket callback made in
     * start.
     */
    @Override
    public void onVideo(byte[] result, int channel, int type) {
        //未用到，子线程中实例化
    }


    /**
     * Does nothing if start has not run for this channel; a channel outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void sendMsg(final int channel, final String msg) {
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
     * Closes every socket that was started; the entries stay in the array afterwards.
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
     * Last accepted sequence number per channel index, read and written by the parsing callback in
     * start (this field, not VideoHandler's). Until a type-0 frame is accepted, a type 1 or 2
     * frame passes only if its number is exactly one above these starting values.
     */
    public long[] lSequence = {-5L, -6L, -6L, -6L};//帧序号
}
