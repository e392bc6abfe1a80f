/*
 * Runs a bound Android service that opens up to four TCP video channels, rebuilds whole frames
 * from the stream chunks each socket delivers, and forwards every frame to one registered
 * callback. init must run first: it creates four HandlerThread-backed handlers that start later
 * uses. Each start call builds a socket for one channel, with its own reassembly callback that
 * buffers partial chunks, splits complete frames and checks sequence numbers. Every parsed frame
 * is posted as a what=6 message to handler[0], so all channels reach mCallBack.onVideo on that one
 * thread. The service also has helpers to send text commands, close sockets and append lines to a
 * text file.
 */
package com.galravio.bysk_5gyunsp.service;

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

import com.galravio.bysk_5gyunsp.interfas.OnVideoCallBack;
import com.galravio.bysk_5gyunsp.socket.SocketTCP;
import com.galravio.bysk_5gyunsp.utils.FormatUtil;
import com.galravio.bysk_5gyunsp.utils.LogUtil;
import com.galravio.bysk_5gyunsp.utils.VideoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {

    /**
     * Receives every frame through the what=6 branch of VideoHandler; it is null until init runs,
     * and onVideo there would then throw, which the catch block absorbs.
     */
    private OnVideoCallBack mCallBack;

    public Binder iBinder = new DataBinder();

    /**
     * One socket slot per channel index 0..3, filled by start; any other index throws
     * ArrayIndexOutOfBoundsException in start and sendMsg.
     */
    private SocketTCP[] mSocketTCP = new SocketTCP[4];

    public VideoHandler[] handler = new VideoHandler[4];

    /**
     * Set true by a what=1 message and false by a what=7 message or closeSocket.
     */
    public boolean isPlay = false;

    /**
     * Last accepted frame sequence per channel index, shared by every socket callback. The
     * negative seeds make the first non-keyed frame fail the step-of-one check: a frame with
     * sequence 1 gives 1 - (-5) = 6, so it is dropped until a type 0x00 frame sets the value.
     */
    public long[] lSequence = {-5,-6,-6,-6};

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
     * Each call starts four new HandlerThreads and replaces the handlers; start dereferences
     * handler[channel], so calling it before init throws a NullPointerException.
     */
    public void init(OnVideoCallBack callBack) {
        this.mCallBack = callBack;
        for (int i = 0; i < 4; i++) {
            HandlerThread mVideoParseThread = new HandlerThread("Thread" + i);
            mVideoParseThread.start();
            handler[i] = new VideoHandler(mVideoParseThread.getLooper());
        }
    }

    @Override
    public void onVideo(byte[] video, int channel, int type) {
    }

    /**
     * Runs on its own looper thread, so handleMessage never blocks the socket. Parsed frames are
     * posted only to handler[0], so that handler's thread makes all mCallBack calls.
     */
    public class VideoHandler extends Handler {
        private int channel;
        private String data;
        private byte[] videoInfo;
        private byte[] tempInfo;
        private byte[] doneInfo;
        private int currentFrameLength = 0;

        /**
         * Must be set before a what=1 message arrives, because that branch builds the subscribe
         * command from these two values.
         */
        public void setChannelAndData(int channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // On connect it subscribes with "/" + data + ";", for example data "12" gives
                // "/12;", sent on the channel stored by setChannelAndData.
                case 1:
                    isPlay = true;
                    LogUtil.i("连接成功");
                    //发送订阅通道
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 6:
                    byte[] result = (byte[]) msg.obj;
                    try {
                        // arg1 holds the raw channel byte, or a millisecond value for playback
                        // frames; arg2 is 0 for video frames and 1, 2 or 3 for log frames.
                        mCallBack.onVideo(result, msg.arg1, msg.arg2);
                        LogUtil.i("channelResult", "" + msg.arg1);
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
     * Gives the socket this channel's handler, then a fresh callback object whose buffer fields
     * belong to this channel alone; only the lSequence table is shared across channels.
     */
    public void start(int channel, String data) {
        handler[channel].setChannelAndData(channel, data);
        mSocketTCP[channel] = new SocketTCP("203.0.113.10:8901", handler[channel], new OnVideoCallBack() {

            // videoInfo holds unparsed bytes carried between chunks; currentFrameLength tracks how
            // many bytes are pending in it.
            private byte[] videoInfo;
            private byte[] tempInfo;
            private byte[] doneInfo;
            private String data;
            private int currentFrameLength = 0;
            private int channel;

            @Override
            public void onVideo(byte[] result, int channel, int type) {
                try {
                    // A chunk that starts with the fd fd 0f 00 header replaces the buffer whether
                    // or not it ends in 0x0d, dropping any leftover partial frame. A chunk shorter
                    // than four bytes, or an empty one, throws an index exception that the catch
                    // below handles.
                    if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0d) {//合帧[一帧]完整
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0d) {//合帧:开始
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        currentFrameLength = result.length;
                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0d) {//合帧:中间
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

                    } else {//结尾
                        // Headerless chunk ending in 0x0d: appended like the branch above, without
                        // updating currentFrameLength. If no buffer exists, both append branches
                        // drop the chunk.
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
                    // Resetting the pending count after an exception is the only recovery;
                    // videoInfo is left as it was.
                    currentFrameLength = 0;
                }
            }

            // Walks result frame by frame from offset i. A frame is 16 bytes plus the 4-byte
            // length field at i+10..i+13: the channel byte is at i+14, the type at i+15, the
            // sequence at i+27..i+30 and the payload from i+35 to i+14+length.
            private void splitDataAndCallback(byte[] result) {
                int i = 0;
                while (i < result.length) {
                    // Fewer than 14 bytes remain, so the length field cannot be read yet; the tail
                    // becomes the new buffer and waits for more data.
                    if (result.length < i + 14) {
                        currentFrameLength = result.length;
                        if (i != 0) {
                            byte[] tempByte = new byte[result.length - i];
                            System.arraycopy(result, i, tempByte, 0, tempByte.length);
                            videoInfo = new byte[tempByte.length];
                            System.arraycopy(tempByte, 0, videoInfo, 0, tempByte.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    }
                    if ((result[i] & 0xff) == 0xfd && (result[i + 1] & 0xff) == 0xfd && (result[i + 2] & 0xff) == 0x0f && (result[i + 3] & 0xff) == 0x00) {

                    } else {//错误帧 重新找帧头
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        // Resync: scan for the next header, keep the bytes from there on and parse
                        // them again recursively. If no header is found, the whole buffer is
                        // dropped.
                        for (int j = i; j + 3 < result.length; j++) {
                            if ((result[j] & 0xff) == 0xfd && (result[j + 1] & 0xff) == 0xfd && (result[j + 2] & 0xff) == 0x0f && (result[j + 3] & 0xff) == 0x00) {
                                byte[] tempByte = new byte[result.length - j];
                                System.arraycopy(result, j, tempByte, 0, tempByte.length);
                                videoInfo = new byte[tempByte.length];
                                System.arraycopy(tempByte, 0, videoInfo, 0, tempByte.length);
                                splitDataAndCallback(videoInfo);
                                return;
                            }
                        }
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break;
                    }
                    int lenght = FormatUtil.byteToInt(result[i + 10], result[i + 11], result[i + 12], result[i + 13]);
                    if (lenght < 0) {
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break;
                    }
                    // The frame is complete only if length + 16 bytes remain. For example, with
                    // 100 bytes left, a length of 84 fits and 85 does not.
                    if (lenght <= result.length - i - 16) {
                        //剩下数据是一帧或多帧的完整帧
                        //将通道字节换算为 0~3 的下标
                        int argChannel;
                        // Folds the channel byte into a 0..3 index. 0x81 (129) gives 2, then 1;
                        // 0x87 (135) gives 8, then 4, then 3; 3 gives 2. A byte of 0 gives -1,
                        // which the video branch skips.
                        argChannel = FormatUtil.byteToInt(result[i + 14]);
                        if (argChannel >= 128) {
                            argChannel -= 127;
                        }
                        if (argChannel > 8) {
                            argChannel -= 8;
                        }
                        if (argChannel > 4) {
                            argChannel -= 4;
                        }
                        argChannel -= 1;
                        if ((result[i] & 0xff) == 0xfd &&
                                (result[i + 1] & 0xff) == 0xfd &&
                                (result[i + 2] & 0xff) == 0x0f &&
                                (result[i + 3] & 0xff) == 0x00 &&
                                (result[i + 15] & 0xff) == 0x03) {
                            //返回日志
                            doneInfo = Arrays.copyOfRange(result, i + 35 + 4, lenght + i + 14);
                            // Type 0x03 log frame: the payload starts 4 bytes later than video, at
                            // i+39. Sub-type 1 or 2 passes through as arg2, 0 becomes 3, and any
                            // other value posts nothing.
                            Message msg = new Message();
                            msg.what = 6;
                            msg.arg1 = result[i + 14] & 0xff;
                            msg.obj = doneInfo;
                            if ((result[i + 16] & 0xff) == 0x01 || (result[i + 16] & 0xff) == 0x02) {
                                msg.arg2 = result[i + 16] & 0xff;
                                handler[0].sendMessage(msg);
                            } else if ((result[i + 16] & 0xff) == 0x00) {
                                msg.arg2 = 0x03;
                                handler[0].sendMessage(msg);
                            }
                        } else if ((result[i] & 0xff) == 0xfd &&
                                (result[i + 1] & 0xff) == 0xfd &&
                                (result[i + 2] & 0xff) == 0x0f &&
                                (result[i + 3] & 0xff) == 0x00 &&
                                ((result[i + 15] & 0xff) == 0x00 || (result[i + 15] & 0xff) == 0x01 || (result[i + 15] & 0xff) == 0x02)) {
                            //判断丢帧 视频流
                            if (argChannel < 0 || argChannel >= lSequence.length) {
                                // A channel byte that folds outside 0..3 has no sequence slot, so
                                // the frame is skipped whole.
                                i += (lenght + 16);
                                continue;
                            }
                            LogUtil.i("通道:" + argChannel + "帧序号:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) + "线程:" + Thread.currentThread().getName());
                            // Frames of type 0x01 or 0x02 must follow the stored sequence by
                            // exactly one or they are dropped unsent. Type 0x00 frames are exempt
                            // and set the sequence again, for example stored 40 and received 42
                            // drops the frame.
                            if ((FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]) - lSequence[argChannel]) != 1 && (result[i + 15] & 0xff) != 0x00) {
                                LogUtil.e("掉帧:" + "通道:" + argChannel + "pre:" + (lSequence[argChannel]) + "now:" + FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]));
                                i += (lenght + 16);
                                continue;
                            }
                            doneInfo = Arrays.copyOfRange(result, i + 35, lenght + i + 14);
                            if ((result[i + 15] & 0xff) == 0x00) {
                                // Only type 0x00 payloads are passed to VideoUtils.getSPSAndPPS
                                // before being sent.
                                VideoUtils.getSPSAndPPS(doneInfo);
                            }
                            //广播视频数据
                            Message msg = new Message();
                            msg.what = 6;
                            // A channel byte of 128 or more marks playback: arg1 carries the
                            // 8-byte value at i+19..i+26 divided by 1000, for example 5,000,000
                            // gives 5000. Live frames carry the raw channel byte instead.
                            if ((result[i + 14] & 0xff) >= 128) {//回放通道
                                byte[] timestampArray = Arrays.copyOfRange(result, i + 14 + 1 + 4, i + 14 + 1 + 4 + 8);
                                long timestamp = FormatUtil.byteToLong(timestampArray);
                                long millisecond = timestamp / 1000;
                                //发送视频帧
                                msg.arg1 = (int) millisecond;
                            } else {
                                //发送实时帧
                                msg.arg1 = result[i + 14] & 0xff;
                                LogUtil.i("argChannel", String.valueOf(result[i + 14] & 0xff));
                            }
                            msg.arg2 = 0;
                            msg.obj = doneInfo;
                            handler[0].sendMessage(msg);
                            // Recorded only after the frame is posted, so a dropped frame never
                            // advances the sequence.
                            lSequence[argChannel] = FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29], result[i + 30]);
                        }
                        // Also reached by frames whose type is none of 0x00..0x03; they are
                        // skipped by their declared length.
                        i += (lenght + 16);
                    } else {
                        // Partial trailing frame: the unread tail becomes the buffer when it
                        // starts after offset 0; at offset 0 the buffer already holds it.
                        if (i != 0) {
                            byte[] tepmByte = new byte[result.length - i];
                            System.arraycopy(result, i, tepmByte, 0, tepmByte.length);
                            videoInfo = new byte[tepmByte.length];
                            System.arraycopy(tepmByte, 0, videoInfo, 0, tepmByte.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    }
                }
            }
        });

    }

    /**
     * Encodes the text as UTF-8 and does nothing if no socket exists yet for the channel.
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
     * Closes every created socket but leaves the slots filled, so sendMsg still reaches the closed
     * sockets until start replaces them.
     */
    public void closeSocket() {
        isPlay = false;
        for (int mChannel = 0; mChannel < mSocketTCP.length; mChannel++) {
            if (mSocketTCP[mChannel] != null) {
                mSocketTCP[mChannel].closeSocket();
            }
        }
    }

    /**
     * Creates the directory and file first, then appends the text plus "\r\n" at the current end
     * of the file, so repeated calls add one line each. The text is encoded with the platform
     * default charset, and any exception is only logged.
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
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode "rwd" writes content changes through to storage on each write; seeking to
            // file.length() makes the write an append.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    /**
     * Returns the File even when creation failed; only the exception trace shows a failure.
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
     * mkdir creates just the last directory level, so a missing parent leaves the directory
     * uncreated; writeTxtToFile then falls back to mkdirs.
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
}
