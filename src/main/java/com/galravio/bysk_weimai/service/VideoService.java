/*
 * Bound service that opens up to four TCP video connections, reassembles the byte chunks they
 * deliver into length-prefixed frames, and hands frame payloads to one OnVideoCallBack. init must
 * run first: it stores the callback and starts four HandlerThreads, each with a VideoHandler.
 * start then creates a SocketTCP for a channel. That socket's inner callback buffers partial
 * chunks, splits out complete frames, drops out-of-sequence ones using lSequence, and posts
 * accepted payloads as what-6 Messages to handler[0], whose thread calls the stored callback. The
 * reassembly buffer lives in each connection's own callback, while lSequence is shared by all
 * channels; helpers for appending text lines to a file sit alongside.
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
import android.util.Log;

import com.galravio.bysk_weimai.interfas.OnVideoCallBack;
import com.galravio.bysk_weimai.socket.SocketTCP;
import com.galravio.bysk_weimai.utils.FormatUtil;
import com.galravio.bysk_weimai.utils.LogUtil;
import com.galravio.bysk_weimai.utils.VideoUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VideoService extends Service implements OnVideoCallBack {

    /**
     * Returned from onBind; clients cast it to DataBinder and call getService to reach this
     * instance directly.
     */
    public Binder iBinder = new DataBinder();
    /**
     * One socket per channel index 0 to 3, filled by start; slots never started stay null, which
     * sendMsg and closeSocket check for.
     */
    private SocketTCP[] mSocketTCP = new SocketTCP[4];
    /**
     * Created by init, one per HandlerThread; handler[channel] is given to that channel's socket,
     * while parsed frames of every channel are posted to handler[0].
     */
    public  VideoHandler[] handler = new VideoHandler[4];
    /**
     * Set true when a handler receives what 1, false on what 7 and in closeSocket; written from
     * handler threads.
     */
    public boolean isPlay = false;
    private OnVideoCallBack mCallBack;
    /**
     * Last accepted frame sequence number per channel index, shared by all connections; a type
     * 0x01 or 0x02 frame passes only if its number is exactly one more, and every accepted frame
     * overwrites the entry.
     */
    public long[] lSequence = new long[]{-5, -6, -6, -6};


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Left empty: frames reach mCallBack through VideoHandler, not through this method.
     */
    @Override
    public void onVideo(byte[] video, int channel, int lenght) {

    }


    public class DataBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    /**
     * Must run before start, since start dereferences handler[channel]; each call starts four new
     * threads and replaces the handlers.
     */
    public void init(OnVideoCallBack callBack) {
        mCallBack = callBack;
        for (int i = 0; i < 4; i++) {
            HandlerThread mVideoParseThread = new HandlerThread("Thread" + i);
            mVideoParseThread.start();
            // getLooper blocks until the just-started thread has prepared its looper, so the
            // handler is bound to that thread.
            handler[i] = new VideoHandler(mVideoParseThread.getLooper());
        }
    }

    /**
     * Appends one line ending in CRLF. The path is plain concatenation, so filePath must end with
     * a separator: "logs/" plus "a.txt" gives "logs/a.txt", but "logs" plus "a.txt" gives
     * "logsa.txt".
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
                // Runs only if makeFilePath could not create the file; mkdirs also creates missing
                // parents, which makeRootDirectory does not.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode "rwd" writes file content synchronously; seeking to the current length turns
            // the write into an append.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            // Failures, including a null parent from getParentFile, are only logged and the line
            // is lost.
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    // 生成文件
    public File makeFilePath(String filePath, String fileName) {
        // Creates the directory, then the file; creation failures are only printed and the File is
        // still returned, so callers cannot tell whether it exists.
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

    // 生成文件夹
    public static void makeRootDirectory(String filePath) {
        // mkdir creates only the last path element, so the directory is not made when a parent is
        // missing; its boolean result is ignored.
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


    public void start(final int channel, final String data) {
        // Requires init first and a channel of 0 to 3; the handler keeps the channel and the
        // request text it sends on what 1.
        handler[channel].setChannelAndData(channel, data);
        // Each call makes a new socket and a new parsing callback, so a restarted channel begins
        // with an empty reassembly buffer; the slot's previous socket is replaced, not closed.
        mSocketTCP[channel] = new SocketTCP("203.0.113.10:8901", handler[channel], new OnVideoCallBack() {
            private int currentFrameLength = 0;
            // Reassembly buffer: bytes received but not yet consumed as whole frames;
            // splitDataAndCallback leaves the unconsumed tail here between chunks.
            private byte[] videoInfo = null;
            private byte[] tempInfo = null;
            private byte[] doneInfo;
            private String data;
            private int channel;

            @Override
            public void onVideo(byte[] result, final int channel, int lenght) {
                try {
                    // A chunk starting with the header fd fd 0f 00 discards anything buffered and
                    // becomes the new buffer; chunks shorter than four bytes throw here and are
                    // caught below.
                    if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) == 0x0d) {
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 && (result[result.length - 1] & 0xff) != 0x0d) {
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        currentFrameLength = result.length;
                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd && (result[1] & 0xff) == 0xfd && (result[2] & 0xff) == 0x0f && (result[3] & 0xff) == 0x00 || (result[result.length - 1] & 0xff) != 0x0d) {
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
                    } else {
                        // Headerless chunks ending in 0x0d are appended the same way.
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
                    // The chunk is abandoned and currentFrameLength reset, while videoInfo keeps
                    // whatever it was last assigned.
                    e.printStackTrace();
                    currentFrameLength = 0;
                }
            }

            /**
             * 将数据分割并返回
             * @param result
             */
            private void splitDataAndCallback(byte[] result) {
                // Walks result from i, each frame spanning lenghts + 16 bytes; complete frames are
                // dispatched and the loop stops at the first incomplete or bad one. Callers always
                // pass videoInfo, so result is the whole buffer.
                int i = 0;
                while (i < result.length) {
                    // Fewer than 14 bytes left means the length field cannot be read yet, so the
                    // tail is kept for the next chunk.
                    if (result.length < i + 14) {
                        currentFrameLength = result.length;
                        // At i == 0 the buffer already equals result, so no copy is needed.
                        if (i != 0) {
                            byte[] temp = new byte[result.length - i];
                            System.arraycopy(result, i, temp, 0, temp.length);
                            videoInfo = new byte[temp.length];
                            System.arraycopy(temp, 0, videoInfo, 0, temp.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    }
                    // every frame starts with the header fd fd 0f 00
                    if ((result[i] & 0xff) != 0xfd || (result[i + 1] & 0xff) != 0xfd || (result[i + 2] & 0xff) != 0x0f || (result[i + 3] & 0xff) != 0x00) {
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        // Resynchronises by scanning for the next header, making the buffer start
                        // there and parsing again recursively; with no header left the buffer is
                        // emptied.
                        for (int j = i; j + 3 < result.length; j++) {
                            if ((result[j] & 0xff) == 0xfd && (result[j + 1] & 0xff) == 0xfd && (result[j + 2] & 0xff) == 0x0f && (result[j + 3] & 0xff) == 0x00) {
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

                    // Body length from bytes i+10 to i+13; a negative value gives no way to skip
                    // the frame, so the whole buffer is dropped.
                    int lenghts = FormatUtil.byteToInt(result[i + 10], result[i + 11], result[i + 12], result[i + 13]);
                    if (lenghts < 0) {
                        LogUtil.e("数据长度错误:" + lenghts);
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        break;
                    }
                    // A frame is complete when lenghts + 16 bytes remain from i. Example: at i = 0
                    // with lenghts = 100, result needs at least 116 bytes, the payload is bytes 35
                    // to 113, and the next frame starts at 116.
                    if (lenghts <= result.length - i - 16) {
                        // map the raw channel byte to a 0-based index
                        int channel = FormatUtil.byteToInt(result[i + 14]);
                        // Example: raw 130 gives 3, then index 2; raw 7 gives 3, then index 2; raw
                        // 10 gives 2, then index 1. Raw 200 ends at 60 and is logged as a channel
                        // error in the sequence branch.
                        if (channel >= 128) {
                            channel -= 127;
                        }
                        if (channel > 8) {
                            channel -= 8;
                        }
                        if (channel > 4) {
                            channel -= 4;
                        }
                        channel--;
                        // Type byte 0x03 at i+15: the payload starts at i+39, arg1 is the raw
                        // channel byte, and byte i+16 sets arg2, keeping 1 and 2 and sending 0 as
                        // 3; any other value dispatches nothing.
                        if ((result[i] & 0xff) == 0xfd && (result[i + 1] & 0xff) == 0xfd && (result[i + 2] & 0xff) == 0x0f && (result[i + 3] & 0xff) == 0x00 && (result[i + 15] & 0xff) == 0x03) {
                            doneInfo = Arrays.copyOfRange(result, i + 35 + 4, lenghts + i + 14);
                            Message msg = new Message();
                            msg.what = 6;
                            msg.arg1 = (result[i + 14] & 0xff);
                            msg.obj = doneInfo;
                            if ((result[i + 16] & 0xff) == 0x01 || (result[i + 16] & 0xff) == 0x02) {
                                msg.arg2 = (result[i + 16] & 0xff);
                                handler[0].sendMessage(msg);
                            } else if ((result[i + 16] & 0xff) == 0x00) {
                                msg.arg2 = 3;
                                handler[0].sendMessage(msg);
                            }
                        } else if ((result[i] & 0xff) == 0xfd && (result[i + 1] & 0xff) == 0xfd && (result[i + 2] & 0xff) == 0x0f && (result[i + 3] & 0xff) == 0x00 && ((result[i + 15] & 0xff) == 0x00 || (result[i + 15] & 0xff) == 0x01 || (result[i + 15] & 0xff) == 0x02)) {
                            LogUtil.i("通道:"+channel+"帧序号:"+ FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29],result[i + 30])+"线程:"+Thread.currentThread().getName());
                            if (channel < 0 || channel >= lSequence.length) {
                                LogUtil.e("通道错误:" + channel);
                            } else if (FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29],result[i + 30]) - lSequence[channel] != 1&&(result[i + 15] & 0xff) != 0x00) {
                                LogUtil.e("掉帧:"+"通道:"+channel+"pre:"+lSequence[channel]+"now:"+FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29],result[i + 30]));
                            }else {
                                doneInfo = Arrays.copyOfRange(result, i + 35, lenghts + i + 14);
                                if ((result[i + 15] & 0xff) == 0x00) {
                                    VideoUtils.getSPSAndPPS(doneInfo);
                                }
                                Message msg = new Message();
                                msg.what = 6;
                                // With a raw channel byte of 128 or more, arg1 carries the 8-byte
                                // value at i+19 to i+26 divided by 1000 and cast to int, instead
                                // of the channel byte.
                                if ((result[i + 14] & 0xff) >= 128) {
                                    byte[] time = Arrays.copyOfRange(result, i + 19, i + 19 + 8);
                                    msg.arg1 = (int) (FormatUtil.byteToLong(time) / 1000);
                                } else {
                                    msg.arg1 = (result[i + 14] & 0xff);
                                    LogUtil.i("argChannel", String.valueOf((result[i + 14] & 0xff)));
                                }
                                msg.arg2 = 0;
                                msg.obj = doneInfo;
                                handler[0].sendMessage(msg);
                                // Recorded after the frame is queued, so the next frame of this
                                // channel is compared with this one.
                                lSequence[channel] = FormatUtil.byteToLong(result[i + 27], result[i + 28], result[i + 29],result[i + 30]);
                            }
                        }
                        // Dropped frames and frames of unhandled types are still skipped by this
                        // advance.
                        i = i + lenghts + 16;
                    } else {
                        // The frame is not complete yet: the tail from i becomes the buffer, and
                        // later chunks are appended to it.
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
     * Does nothing for a channel with no socket; the text is sent as UTF-8 bytes.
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
     * Closes every started socket and clears isPlay; the sockets stay in mSocketTCP, so sendMsg
     * still reaches them afterwards.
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
     * Runs on its own HandlerThread; each instance handles what 1, 2 and 7 for its channel, and
     * handler[0] also delivers every parsed frame to mCallBack.
     */
    public class VideoHandler extends Handler {
        private byte[] doneInfo;
        private int channel;
        private String data;
        private int currentFrameLength = 0;
        private byte[] tempInfo;
        private byte[] videoInfo;
        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }


        /**
         * Called by start before the socket is created.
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
                    isPlay = true;
                    LogUtil.i("连接成功");
                    // For data "abc" the request sent is "/abc;".
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 6:
                    byte[] result = (byte[]) msg.obj;
                    try {
                        // arg1 and arg2 arrive as channel and lenght exactly as the parser set
                        // them, so they hold a channel byte, a time value or a type code rather
                        // than a byte count; callback exceptions are caught so the handler thread
                        // keeps running.
                        mCallBack.onVideo(result, msg.arg1, msg.arg2);
                        LogUtil.i("channelResult",msg.arg1+"");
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

}
