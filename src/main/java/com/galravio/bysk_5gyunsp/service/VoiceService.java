/*
 * A bound Android service that keeps a socket link, rebuilds frames from the byte chunks that
 * arrive on it, and hands each frame's payload to a caller's callback on a background looper
 * thread. A client binds, gets the service through DataBinder, calls init to store the callback
 * and create the handler, then calls start to open the socket. init must come first, because start
 * uses handler. Chunks are merged in the videoInfo buffer of the callback given to SocketTCP2, cut
 * at the fd fd 0F 00 header, checked for channel and counter order, and posted as message 6 to
 * VideoHandler, which passes them to mCallBack. The handler also sends "/"+data+";" on message 1
 * and keeps isPlay up to date, while sendMsg and sendVoiceMsg write outgoing bytes and closeSocket
 * ends the link.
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

import com.galravio.bysk_5gyunsp.bean.Vehicle;
import com.galravio.bysk_5gyunsp.interfas.OnVoiceCallBack;
import com.galravio.bysk_5gyunsp.socket.SocketTCP2;
import com.galravio.bysk_5gyunsp.utils.FormatUtil;
import com.galravio.bysk_5gyunsp.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class VoiceService extends Service implements OnVoiceCallBack {
    /**
     * Receives every decoded frame. It is set by init and called from VideoHandler on the
     * HandlerThread, not on the main thread.
     */
    private OnVoiceCallBack mCallBack;
    private SocketTCP2 mSocketTCP;
    public Binder iBinder = new DataBinder();
    public VideoHandler handler;
    public boolean isPlay = false;
    /**
     * Holds the last accepted counter for each channel, indexed 0 to 3 after the channel byte is
     * mapped. It is read and written only by the splitter in start.
     */
    public long[] lSequence ={-5,-6,-6,-6};

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * The service's own callback method does nothing. Decoded frames reach the caller through
     * mCallBack, by way of the handler.
     */
    @Override
    public void onVoice(byte[] voice, int length, int type) {

    }

    public class DataBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    /**
     * Each call starts a new HandlerThread and replaces handler with one bound to that thread's
     * looper.
     */
    public void init(OnVoiceCallBack callBack) {
        mCallBack = callBack;

        HandlerThread mVideoParseThread = new HandlerThread("Thread10");
        mVideoParseThread.start();
        handler = new VideoHandler(mVideoParseThread.getLooper());
    }

    /**
     * The channel values are stored in the handler before the socket exists, so they are already
     * in place when message 1 asks for them. Each call builds a new SocketTCP2 and a new callback,
     * so the reassembly state starts empty.
     */
    public void start(int wichChannel, String channels) {
        handler.setChannelAndData(wichChannel, channels);
        mSocketTCP = new SocketTCP2("203.0.113.10:8901", handler, new OnVoiceCallBack() {
            // Used only as a scratch copy of videoInfo while a new chunk is appended to it.
            private byte[] tempInfo;
            /**
             * 视频合成
             */
            private byte[] videoInfo;
            /**
             * 上一帧的数据
             */
            private byte[] doneInfo;
            /**
             * 上一帧视频数据的长度
             */
            private int currentFrameLength = 0;
            private int channel;
            private String data;

            @Override
            public void onVoice(byte[] result, int length, int type) {

                LogUtil.i("onVoice没关闭" + result);
                try {
                    // A chunk that starts with the header and ends in 0x0d counts as whole and
                    // replaces anything already buffered.
                    if ((result[0] & 0xff) == 0xfd &&
                            (result[1] & 0xff) == 0xfd &&
                            (result[2] & 0xff) == 0x0F &&
                            (result[3] & 0xff) == 0x00 &&
                            (result[result.length - 1] & 0xff) == 0x0d) {
                        /**收到完整数据*/
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);

                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd &&
                            (result[1] & 0xff) == 0xfd &&
                            (result[2] & 0xff) == 0x0F &&
                            (result[3] & 0xff) == 0x00 &&
                            (result[result.length - 1] & 0xff) != 0x0d) {
                        /**收到半包'固定帧头'数据*/
                        videoInfo = null;
                        videoInfo = new byte[result.length];
                        System.arraycopy(result, 0, videoInfo, 0, result.length);
                        // A chunk that starts with the header but lacks the closing 0x0d starts a
                        // new buffer, and its length begins the running count.
                        currentFrameLength = result.length;

                        splitDataAndCallback(videoInfo);
                    } else if ((result[0] & 0xff) == 0xfd &&
                            (result[1] & 0xff) == 0xfd &&
                            (result[2] & 0xff) == 0x0F &&
                            (result[3] & 0xff) == 0x00 ||
                            (result[result.length - 1] & 0xff) != 0x0d) {
                        /**和上半包合成帧头就有了*/
                        tempInfo = null;
                        // Bytes with no earlier buffer to join are dropped.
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
                        /**无帧头的尾包，拼接到缓存*/
                        tempInfo = null;
                        // This branch runs when the chunk has no header and ends in 0x0d. The
                        // chunk is appended as above, but currentFrameLength is not raised.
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
                    // An exception from the checks or from splitDataAndCallback, such as reading
                    // past a short chunk, ends up here. Only currentFrameLength is reset;
                    // videoInfo keeps its bytes.
                    e.printStackTrace();
                    currentFrameLength = 0;
                }

            }

            // Each frame is laid out as 4 header bytes, 6 more bytes, a 4-byte payload length at
            // i+10..i+13, the payload from i+14, and 2 more bytes, so it spans length+16 bytes.
            // Whole frames are posted to the handler, and an unfinished tail is kept in videoInfo
            // for the next chunk.
            private void splitDataAndCallback(byte[] result) {
                /**
                 * 这里没有判断缓存帧
                 */
                for (int i = 0; i < result.length; i++) {
                    // With fewer than 14 bytes left, the length field can't be read yet, so the
                    // tail from i becomes the buffer. When i is 0, the buffer already holds
                    // result.
                    if(result.length < i + 14){
                        currentFrameLength = result.length;
                        if(i!=0) {
                            byte[] newTemp = new byte[result.length -i];
                            System.arraycopy(result,i,newTemp,0,newTemp.length);
                            videoInfo = new byte[newTemp.length];
                            System.arraycopy(newTemp,0,videoInfo,0,newTemp.length);
                        }
                        currentFrameLength = result.length - i;
                        break;
                    }
                    if ((result[i] & 0xff) == 0xfd &&
                            (result[i + 1] & 0xff) == 0xfd &&
                            (result[i + 2] & 0xff) == 0x0F &&
                            (result[i + 3] & 0xff) == 0x00 ){


                        int lenght = FormatUtil.byteToInt(result[i+10],
                                result[i+11],
                                result[i+12],
                                result[i+13]);
                        // A negative length throws away the whole buffer and stops parsing.
                        if(lenght < 0){
                            LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                            videoInfo = new byte[0];
                            currentFrameLength = 0;
                            return;
                        }
                        // This test needs the whole frame to be present. For example, i=0 and
                        // lenght=100 need at least 116 bytes.
                        if(lenght <= result.length - i - 16){

                            // The channel byte is mapped to an index. For example, 129 becomes 2
                            // and then 1, 6 becomes 2 and then 1, and 1 becomes 0.
                            int channel=FormatUtil.byteToInt(result[i+14]);
                            if (channel>127){
                                channel=channel-127;
                            }
                            if(channel>4){
                                channel=channel-4;
                            }
                            channel=channel-1;
                            // In type 5 frames, byte i+16 picks the stream type.
                            if((result[i] & 0xff)==0xfd &&
                                    (result[i+1] & 0xff)==0xfd &&
                                    (result[i+2] & 0xff)==0x0F &&
                                    (result[i+3] & 0xff)==0x00 &&
                                    (result[i+15] & 0xff)==0x05){

                                // The payload is copied from i+39 to the end of the frame's
                                // payload at i+14+lenght. For lenght 100 at i 0, that is bytes
                                // 39..113, or 75 bytes.
                                doneInfo = Arrays.copyOfRange(result,i+15+20+4,lenght+i+14);
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = result[i+14]&0xff;
                                msg.obj = doneInfo;
                                // A stream byte of 1 or 2 is passed on as arg2, and 0 becomes 3.
                                // Any other value posts nothing.
                                if((result[i+16] & 0xff)==1 || (result[i+16] & 0xff)==2){
                                    msg.arg2 = result[i+16] & 0xff;
                                    handler.sendMessage(msg);
                                }else if((result[i+16] & 0xff)==(0)){
                                    msg.arg2 = 3;
                                    handler.sendMessage(msg);
                                }
                            }else if((result[i] & 0xff)==0xfd &&
                                    (result[i+1] & 0xff)==0xfd &&
                                    (result[i+2] & 0xff)==0x0F &&
                                    (result[i+3] & 0xff)==0x00 &&
                                    ((result[i+15] & 0xff)==0|| (result[i+15] & 0xff)==1|| (result[i+15] & 0xff)==2 )){

                                // Skipping still moves i to the next frame, because the -1 makes
                                // up for the loop's i++.
                                if(channel < 0 || channel >= lSequence.length){
                                    LogUtil.e("通道错误:"+channel);
                                    i+=lenght+16-1;
                                    continue;
                                }
                                if(FormatUtil.byteToLong(result[i+27],
                                        result[i+28],
                                        result[i+29],
                                        result[i+30]) - lSequence[channel]!= 1 && ((result[i+15] & 0xff)!= 0)){
                                    LogUtil.e("掉帧:"+"通道:"+channel+"pre:"+lSequence[channel]+"now:"+FormatUtil.byteToLong(result[i+27],
                                            result[i+28],
                                            result[i+29],
                                            result[i+30]));
                                    i+=lenght+16-1;
                                    continue;
                                }
                                // For types 0 to 2 the payload starts at i+35, 4 bytes earlier
                                // than for type 5. With lenght 100 at i 0, that is 79 bytes.
                                doneInfo = Arrays.copyOfRange(result,i+15+20,lenght+i+14);
                                Message msg = new Message();
                                msg.what = 6;
                                // When the channel byte has its top bit set, arg1 carries the 8
                                // bytes at i+19..i+26 read as a long and divided by 1000.
                                if((result[i+14] & 0xff) >= 128){
                                    byte[] bytes=  Arrays.copyOfRange(result,i+12+7,i+12+7+8);
                                    msg.arg1 = (int) (FormatUtil.byteToLong(bytes)/1000);
                                }else{
                                    msg.arg1 = result[i+14]&0xff;
                                }
                                msg.arg2 = 0;
                                msg.obj = doneInfo;
                                handler.sendMessage(msg);
                                lSequence[channel] = FormatUtil.byteToLong(result[i+27],
                                        result[i+28],
                                        result[i+29],
                                        result[i+30]);
                            }
                            // This jumps to the next frame at i+lenght+16, once the loop's i++ is
                            // added.
                            i+=lenght+16-1;
                        }else{
                            // The frame is not yet complete, so the bytes from its header onward
                            // stay buffered until more data arrives.
                            if(i!=0) {
                                byte[] newTemp = new byte[result.length -i];
                                System.arraycopy(result,i,newTemp,0,newTemp.length);
                                videoInfo = new byte[newTemp.length];
                                System.arraycopy(newTemp,0,videoInfo,0,newTemp.length);
                            }
                            currentFrameLength = result.length - i;
                            break;
                        }

                    }else{
                        // The bytes at i are not a header, so the splitter looks for the next
                        // header from i and parses again from there, dropping the bytes in
                        // between.
                        LogUtil.e("数据错误数据错误数据错误数据错误数据错误数据错误");
                        /**查找下一个帧头，从那里接着解析*/
                        for (int j = i; j + 3 < result.length; j++) {
                            if ((result[j] & 0xff) == 0xfd &&
                                    (result[j + 1] & 0xff) == 0xfd &&
                                    (result[j + 2] & 0xff) == 0x0F &&
                                    (result[j + 3] & 0xff) == 0x00 ){
                                byte[] newTemp = new byte[result.length -j];
                                System.arraycopy(result,j,newTemp,0,newTemp.length);
                                videoInfo = new byte[newTemp.length];
                                System.arraycopy(newTemp,0,videoInfo,0,newTemp.length);
                                splitDataAndCallback(videoInfo);
                                return;
                            }
                        }
                        // With no header left anywhere, the buffer becomes an empty array rather
                        // than null, so a later chunk with no header is still appended and parsed.
                        videoInfo = new byte[0];
                        currentFrameLength = 0;
                        return;
                    }
                }

            }
        });


    }

    /**
     * The text is sent as UTF-8 bytes, and only once a socket exists. Before start it is silently
     * skipped.
     */
    public void sendMsg(int wichChannel, String channels) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + channels);
            try {
                mSocketTCP.sendMsg(channels.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The raw buffer is wrapped by FormatUtil.generalPackage2 with "0" put in front of the
     * vehicle's terminal number and the code "02".
     */
    public void sendVoiceMsg(byte[] buffer, Vehicle mVehicle) {
        if (mSocketTCP != null) {
            LogUtil.i("发送数据:" + FormatUtil.toHexString(buffer));
            try {
                mSocketTCP.sendMsg(FormatUtil.generalPackage2(buffer, "0" + mVehicle.terminalNo, "02"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Buffer state for unPacking. It is kept apart from the same-named fields inside the socket
     * callback.
     */
    private int currentFrameLength = 0;
    private byte[] videoInfo;
    private byte[] doneInfo;
    private byte[] tempInfo;

    /**
     * Sorts chunks into the same four cases as the socket callback and merges them into videoInfo
     * the same way, but it never splits the buffer or posts frames.
     */
    private void unPacking(byte[] result) {
        try {
            if ((result[0] & 0xff) == 0xfd &&
                    (result[1] & 0xff) == 0xfd &&
                    (result[2] & 0xff) == 0x0F &&
                    (result[3] & 0xff) == 0x00 &&
                    (result[result.length - 1] & 0xff) == 0x0d) {
                /**收到完成数据*/
                videoInfo = null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);

            } else if ((result[0] & 0xff) == 0xfd &&
                    (result[1] & 0xff) == 0xfd &&
                    (result[2] & 0xff) == 0x0F &&
                    (result[3] & 0xff) == 0x00 &&
                    (result[result.length - 1] & 0xff) != 0x0d) {
                /**收到半包'固定帧头'数据*/
                videoInfo = null;
                videoInfo = new byte[result.length];
                System.arraycopy(result, 0, videoInfo, 0, result.length);
                currentFrameLength = result.length;

            } else if ((result[0] & 0xff) == 0xfd &&
                    (result[1] & 0xff) == 0xfd &&
                    (result[2] & 0xff) == 0x0F &&
                    (result[3] & 0xff) == 0x00 ||
                    (result[result.length - 1] & 0xff) != 0x0d) {
                /**和上半包合成'有固定帧头'就有了*/
                tempInfo = null;
                // Reached only by a chunk with no header that does not end in 0x0d, for the same
                // precedence reason as in the callback.
                if (videoInfo != null) {
                    tempInfo = new byte[videoInfo.length];
                    System.arraycopy(videoInfo, 0, tempInfo, 0, videoInfo.length);

                    videoInfo = null;
                    videoInfo = new byte[tempInfo.length + result.length];
                    System.arraycopy(tempInfo, 0, videoInfo, 0, tempInfo.length);
                    System.arraycopy(result, 0, videoInfo, tempInfo.length, result.length);
                    currentFrameLength += result.length;
                }
            } else {
                /**无帧头的尾包，拼接到缓存*/
                tempInfo = null;
                // A chunk with no header that ends in 0x0d is appended without changing
                // currentFrameLength.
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
     * isPlay is cleared right away instead of waiting for message 7.
     */
    public void closeSocket() {
        isPlay = false;
        if (mSocketTCP != null) mSocketTCP.closeSocket();
    }


    /**
     * Runs on the looper passed in by init, so every callback and every send made from here happen
     * off the main thread.
     */
    public class VideoHandler extends Handler {
        private int channel;
        private String data;
        /**
         * 上一帧的数据
         */
        private byte[] doneInfo;
        /**
         * 视频合成
         */
        private byte[] videoInfo;
        /**
         * 上一帧视频数据的长度
         */
        private int currentFrameLength = 0;
        private byte[] tempInfo;
        public long[] lSequence = new long[4];

        public VideoHandler(Looper looper) {
            super(looper);
        }

        /**
         * Stores the values that case 1 later sends.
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
                    // On message 1 it sets isPlay and sends "/"+data+";". For example, data "abc"
                    // goes out as "/abc;".
                    isPlay = true;
                    LogUtil.i("连接成功");
                    sendMsg(channel, "/" + data + ";");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    break;
                case 6:
                    byte[] result = (byte[]) msg.obj;
                    try {
                        /**
                         * result:  帧数据
                         * msg.arg1: 通道号，或时间戳/1000
                         * msg.arg2: 码流类型
                         */
                            LogUtil.i("关闭后还有数据" + result);
                        // Here arg2 is 0 for frame types 0 to 2, and 1, 2 or 3 for type 5 frames.
                        // An exception thrown by the caller's callback is caught and printed, so
                        // the handler thread keeps running.
                        mCallBack.onVoice(result,msg.arg1,msg.arg2);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    // Message 7 clears isPlay, the same as closeSocket does.
                    isPlay = false;
                    LogUtil.i("连接已断开!");
                    break;
            }
        }
    }
}
