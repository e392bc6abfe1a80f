/*
 * Receives video over up to four TCP connections, one per channel index 0 to 3, and passes the
 * frames it parses to the callback given to init. init starts one background HandlerThread per
 * channel, and start then opens a socket that reports to that channel's handler. Bytes from each
 * socket are joined across reads in the per-socket callback and cut into frames, which always go
 * to handler[0] as message 6 and are delivered to the callback there. isPlay and lSequence are
 * shared by every channel. The file helpers append text lines to a file under a directory they
 * create first.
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
import android.util.Log;

import com.galravio.bysk_kgsk.interfas.OnVideoCallBack;
import com.galravio.bysk_kgsk.socket.SocketTCP;
import com.galravio.bysk_kgsk.utils.FormatUtil;
import com.galravio.bysk_kgsk.utils.LogUtil;
import com.galravio.bysk_kgsk.utils.VideoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {
    //设置回调对象
    private OnVideoCallBack mCallBack;
    public Binder iBinder = new DataBinder();
    //设置socket对象
    private SocketTCP[] mSocketTCP = new SocketTCP[4];
    //设置handler
    public VideoHandler[] handler = new VideoHandler[4];
    //是否已连接播放
    public boolean isPlay = false;
    /**
     * Last frame sequence forwarded per channel index, checked in splitDataAndCallback so that a
     * non-header frame is passed on only when its sequence is exactly one more than this value.
     */
    public long[] lSequence = {-5, -6,-6,-6};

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

    @Override
    public void onVideo(byte[] result, int videoHead, int key) {
        //服务自身不处理视频数据
    }

    /**
     * Must run before start, which looks up handler[channel]. Each handler's handleMessage then
     * runs on its own thread instead of the caller's.
     */
    public void init(OnVideoCallBack onVideoCallBack) {
        mCallBack = onVideoCallBack;
        for (int i = 0; i < 4; i++) {
            HandlerThread mVideoParseThread = new HandlerThread("Thread" + i);
            mVideoParseThread.start();
            handler[i] = new VideoHandler(mVideoParseThread.getLooper());
        }
    }

    public class VideoHandler extends Handler {
        private int channel;
        private String data;
        private byte[] doneInfo;
        private byte[] videoInfo;
        private byte[] tempInfo;
        private int currentFrameLength = 0;
        /**
         * Separate from the service's lSequence; the sequence check in start uses the service's
         * array, not this one.
         */
        public long[] lSequence = new long[4];

        public VideoHandler(Looper lop) {
            super(lop);
        }

        /**
         * The channel and request text stored here are sent once message 1 arrives.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // isPlay is one flag for the whole service, so any channel connecting or
                    // dropping changes it for all.
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // Wraps the request as a slash, the text and a semicolon, e.g. "abc" becomes
                    // "/abc;".
                    sendMsg(channel, "/"+data+";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 7:
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
                case 6:
                    // Parsed frames are handled on handler[0]'s thread whatever their channel;
                    // arg1 and arg2 carry what splitDataAndCallback set, and callback errors are
                    // caught so one bad frame does not end the loop.
                    final byte[] result = (byte[]) msg.obj;
                    try {
                        mCallBack.onVideo(result, msg.arg1, msg.arg2);
                        LogUtil.i("channelResult", msg.arg1 + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }

    }

    /**
     * Appends strcontent plus CRLF as one line; filePath and fileName are joined without a
     * separator, so filePath must end with one. Errors are only logged.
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
                // Covers paths whose parent needs more than one new level, since makeRootDirectory
                // creates just the last one.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // The "rwd" mode writes content through to storage on each write; seeking to the
            // current length makes this an append. getBytes uses the platform default charset.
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
        // Returns null if the File could not be built; a failed createNewFile still returns the
        // File object.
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
                // mkdir creates only the last path element; its result is ignored.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    /**
     * channel must be 0 to 3 and init must already have run. Each call replaces the socket stored
     * for that channel.
     */
    public void start(final int channel, final String data) {
        handler[channel].setChannelAndData(channel, data);
        mSocketTCP[channel] = new SocketTCP("203.0.113.10:8901", handler[channel], new OnVideoCallBack() {
            private int channel;
            private String data;
            private byte[] doneInfo;
            private byte[] videoInfo;
            private byte[] tempInfo;
            private int currentFrameLength = 0;

            /**
             * 继承OnVideoCallBack（视频数据回调函数）
             * 返回结果
             *
             * @param result 解析后的字节
             * @param channel 通道
             * @param type 数据类型
             */
            @Override
            public void onVideo(byte[] result, int channel, int type) {
                try {
                // Chunk starting with the frame header 253,253,15,0: any earlier partial data is
                // dropped and parsing restarts from this chunk. A last byte of 13 versus anything
                // else only decides whether currentFrameLength is set here.
                if ((result[0] & 0xFF) == 253 && (result[1] & 0xFF) == 253 && (result[2] & 0xFF) == 15 && (result[3] & 0xFF) == 0 && (result[(result.length - 1)] & 0xFF) == 13) {
                    videoInfo = null;
                    videoInfo = new byte[result.length];
                    System.arraycopy(result, 0, videoInfo, 0, result.length);
                    splitDataAndCallback(videoInfo);
                } else if ((result[0] & 0xFF) == 253 && (result[1] & 0xFF) == 253 && (result[2] & 0xFF) == 15 && (result[3] & 0xFF) == 0 && (result[(result.length - 1)] & 0xFF) != 13) {
                    videoInfo = null;
                    videoInfo = new byte[result.length];
                    System.arraycopy(result, 0, videoInfo, 0, result.length);
                    currentFrameLength = result.length;
                    splitDataAndCallback(videoInfo);
                } else if ((result[0] & 0xFF) == 253 && (result[1] & 0xFF) == 253 && (result[2] & 0xFF) == 15 && (result[3] & 0xFF) == 0 || (result[(result.length - 1)] & 0xFF) != 13) {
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
                } else {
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

                }catch (Exception e){
                    // Short input lands here, e.g. an empty chunk fails at result[0]; the pending
                    // length is reset but videoInfo is kept.
                    e.printStackTrace();
                    currentFrameLength=0;
                }

            }

            // Every caller passes videoInfo itself, so when i is 0 videoInfo already holds the
            // whole buffer. Frame layout from offset i: header 4 bytes, length at 10-13, channel
            // byte 14, type 15, sub-type 16, time 19-26, sequence 27-30, payload from 35 up to
            // 14+length; a frame spans 16+length bytes.
            private void splitDataAndCallback(byte[] result) {
                for (int i = 0; i < result.length; ) {
                    // Fewer than 14 bytes are left, too few to read the length, so the rest is
                    // kept in videoInfo for the next read.
                    if (result.length < 14 + i) {
                        currentFrameLength = result.length;
                        if (i != 0) {
                            byte[] temp = new byte[result.length - i];
                            System.arraycopy(result, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    } else if ((result[i] & 0xFF) == 253 && (result[i + 1] & 0xFF) == 253 && (result[i + 2] & 0xFF) == 15 && (result[i + 3] & 0xFF) == 0) {
                        int lenght = FormatUtil.byteToInt(result[10 + i], result[11 + i], result[12 + i], result[13 + i]);
                        // A negative length cannot be parsed, so all pending bytes are discarded.
                        if (lenght < 0) {
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            break;
                        } else if (lenght <= result.length - 16 - i) {
                            int channel = FormatUtil.byteToInt(result[14 + i]);
                            // Folds the channel byte to an index 0 to 3: 130 gives 3 then 2; 10
                            // gives 2 then 1; 6 gives 2 then 1. Frames that end outside 0 to 3
                            // skip the sequence branch.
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
                            if ((result[i] & 0xFF) == 253 && (result[i + 1] & 0xFF) == 253 && (result[i + 2] & 0xFF) == 15 && (result[i + 3] & 0xFF) == 0 && (result[15 + i] & 0xFF) == 3) {
                                // Type 3 payload starts four bytes later, at 39. Sub-type 1 or 2
                                // is sent as arg2 unchanged, 0 is sent as 3, and any other
                                // sub-type is dropped.
                                doneInfo = Arrays.copyOfRange(result, i + 35 + 4, i + 14 + lenght);
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = result[i + 14] & 0xFF;
                                msg.obj = doneInfo;
                                if ((result[i + 16] & 0xFF) == 1 || (result[i + 16] & 0xFF) == 2) {
                                    msg.arg2 = result[i + 16] & 0xFF;
                                    handler[0].sendMessage(msg);
                                } else if ((result[i + 16] & 0xFF) == 0) {
                                    msg.arg2 = 3;
                                    handler[0].sendMessage(msg);
                                }
                            } else if ((result[i] & 0xFF) == 253 && (result[i + 1] & 0xFF) == 253 && (result[i + 2] & 0xFF) == 15 && (result[i + 3] & 0xFF) == 0
                                    && channel >= 0 && channel < lSequence.length
                                    && ((result[i + 15] & 0xFF) == 0 || (result[i + 15] & 0xFF) == 1 || (result[i + 15] & 0xFF) == 2)) {
                                LogUtil.i("通道:" +channel + "帧序号:" +FormatUtil.byteToLong(result[(27 + i)], result[(27 + 1 + i)], result[(27 + 2 + i)], result[(27 + 3 + i)]) + "线程:" + Thread.currentThread().getName());
                                // Type 0 frames always pass and reset the sequence, so a channel
                                // picks up again at a header after a gap; other types 1 and 2 pass
                                // only in sequence.
                                if ((FormatUtil.byteToLong(result[(27 + i)], result[(27 + 1 + i)], result[(27 + 2 + i)], result[(27 + 3 + i)]) - lSequence[channel] == 1 ) || ((result[i + 15] & 0xFF) == 0)){
                                    doneInfo = Arrays.copyOfRange(result, i + 35, i + 14 + lenght);
                                    if ((result[15 + i] & 0xFF) == 0) {
                                        //视频头写入
                                        VideoUtils.getSPSAndPPS(doneInfo);
                                    }
                                    //判断是什么视频
                                    Message msg = new Message();
                                    msg.what = 6;
                                    // Channel bytes of 128 and up send the 8-byte time field
                                    // divided by 1000 in arg1 instead of the channel byte.
                                    if ((result[i + 14] & 0xFF) >= 128) {
                                        byte[] time = Arrays.copyOfRange(result, i + 5 + 14, i + 5 + 14 + 8);
                                        msg.arg1 = (int) (FormatUtil.byteToLong(time) / 1000);
                                    } else {
                                        msg.arg1 = (result[i + 14] & 0xFF);
                                        LogUtil.i("argChannel", (result[i + 14] & 0xFF) + "");
                                    }
                                    msg.arg2 = 0;
                                    msg.obj = doneInfo;
                                    handler[0].sendMessage(msg);
                                    lSequence[channel] = FormatUtil.byteToLong(result[(27 + i)], result[(27 + 1 + i)], result[(27 + 2 + i)], result[(27 + 3 + i)]);
                                }else{
                                    LogUtil.e("掉帧:" + "通道:" + channel + "pre:" + lSequence[channel] + "now:" + FormatUtil.byteToLong(result[(27 + i)], result[(27 + 1 + i)], result[(27 + 2 + i)], result[(27 + 3 + i)]));
                                }
                            }

                            // Advances to the next frame even when this one was dropped, so a
                            // skipped frame does not stall the buffer.
                            i = 16 + lenght + i;
                        } else {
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
                        // Scans for the next header; if found, the bytes from there become
                        // videoInfo and are parsed again by recursion, else all pending data is
                        // discarded.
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
                        break;
                    }

                }
            }
        });
    }

    /**
     * Closes every opened socket; the handler threads keep running.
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
     * 给某个Socket发送字节数据
     *
     * @param channel socket标识
     */
    public void sendMsg(int channel, String msg) {
        //调用对象发送字节
        if (mSocketTCP[channel] != null) {
            LogUtil.i("发送数据:" + msg);
            try {
                // Sends nothing if this channel has no socket yet. UTF-8 is always available, so
                // the catch does not run in practice.
                mSocketTCP[channel].sendMsg(msg.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
