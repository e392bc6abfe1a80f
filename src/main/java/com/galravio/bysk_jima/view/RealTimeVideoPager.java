/*
 * Shows up to four live camera channels in a two-by-two grid and plays the sound of one of them.
 * Each grid SurfaceView gets its own H.264 MediaCodec, which is configured only when that surface
 * is created, so a channel can decode only while its surface exists. content() is the entry point
 * for incoming packets: video goes to the channel's decoder, G.711 A-law audio goes through a
 * MediaCodec into a shared AudioTrack, and G.726 or ADPCM audio is decoded in software into that
 * same track. Clicks, double-clicks and pinches toggle the per-channel flags and call screen(),
 * which enlarges one channel by zeroing layout weights and animating it. init() must run before
 * initData(), because initData() uses the views that init() finds.
 */
package com.galravio.bysk_jima.view;

import android.animation.Animator;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galravio.bysk_jima.Adpcm.Adpcm;
import com.galravio.bysk_jima.G726.G726_32k;
import com.galravio.bysk_jima.G726.G726_state_s;
import com.galravio.bysk_jima.MainActivity;
import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.interfas.BasePager;
import com.galravio.bysk_jima.interfas.OnScreenListener;
import com.galravio.bysk_jima.utils.AnimatorUtils;
import com.galravio.bysk_jima.utils.CommonUtil;
import com.galravio.bysk_jima.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 实时视频
 */
public class RealTimeVideoPager extends BasePager implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    public static boolean realTimeIsOnResume = false;
    /**
     * Told through onScreen() each time a channel is enlarged or shrunk, with the new state and
     * the channel index.
     */
    private OnScreenListener onScreenListener;

    private ViewPager mVideoViewPager;
    private ImageView mVoiceIv;
    private boolean[] isFrist = {true, true, true, true};

    /**
     * The two grid rows; channel j sits in row j / 2, so channels 0 and 1 share row 0 and channels
     * 2 and 3 share row 1.
     */
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];
    private SurfaceView mSvFirst, mSvSecond, mSvThird, mSvFourth, mSvScreen;
    private LinearLayout mLlScreen;
    private TextView[] mInfoTv = new TextView[4];
    private ImageView[] mPlayIv = new ImageView[4];
    private LinearLayout[] mLyoutControl = new LinearLayout[4];
    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];
    private ToggleButton[] mToggleVoice = new ToggleButton[4];
    private ToggleButton[] mTogglePlay = new ToggleButton[4];
    private ToggleButton[] mToggleCode = new ToggleButton[4];
    public static final int WHAT_INFO = 1000;
    public static final int WHAT_HINT = 2000;

    /**
     * True while one channel fills the page. It is written from click, pinch and surface callbacks
     * and read from content(), which can run off the UI thread, so it is volatile.
     */
    private volatile boolean isScreen = false;

    /**
     * Channel last passed to screen(); it stays -1 until the first enlargement.
     */
    private int screenChannel = -1;

    /**
     * Per-channel flags indexed 0 to 3, matching surfaceViews and the channel argument of
     * content(). isPlay gates video decoding, and isVoice gates audio output.
     */
    private boolean[] isPlay = new boolean[4];
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];

    /**
     * Per-channel vertical start offset handed to the zoom animations; setWidthHeight() stores the
     * gap that centres the surface in its frame, and screen() may overwrite it with the surface's
     * current top.
     */
    private int[] top = {0, 0, 0, 0};

    /**
     * Index of the surface that received the most recent touch, used by onScale() to choose which
     * channel to zoom.
     */
    private int touchIndex = -1;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Set when a zoom animation starts and cleared in its end callback, so screen() ignores new
     * requests while one is running.
     */
    private boolean isAnimation = false;

    /**
     * Handles the voice, play and code toggles of all four channels by comparing the clicked
     * view's id with each toggle's id. Voice is exclusive: switching one channel's voice on
     * switches every other channel's voice off. Example: turning on voice 2 gives isVoice =
     * {false, true, false, false} with index = 1.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {  //ToggleButton点击事件
        @Override
        public void onClick(View view) {
            // Stays 0 when the view matches none of the toggles, so the timer check at the end
            // then looks at channel 0.
            int index = 0;
            boolean isOn = ((ToggleButton) view).isChecked();
            for (int i = 0; i < 4; i++) {
                // Arrays.asList(...).contains uses equals, which for views is identity, so this
                // branch runs only for one of the four voice toggles.
                if (isOn && Arrays.asList(mToggleVoice).contains(view)) {
                    if (view.getId() != mToggleVoice[i].getId()) {
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                    } else {
                        isVoice[i] = isOn;
                        index = i;
                    }
                } else {
                    if (view.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = isOn;
                        index = i;
                    }
                }
                if (view.getId() == mTogglePlay[i].getId()) {
                    isPlay[i] = isOn;
                    index = i;
                    if (isPlay[index]) {     //点击开始播放时清除默认或预置点背景
                        // A null tag tells content() that the next frame must size the surface and
                        // remove the default picture again.
                        surfaceViews[index].setTag(null);
                    }
                }
                if (view.getId() == mToggleCode[i].getId()) {
                    // Only the flag is recorded; no codec setting is changed here.
                    isCode[i] = isOn;
                    if (isCode[i]) {

                    } else {

                    }
                } else {
                    if (view.getId() != mToggleCode[i].getId()) {

                    }
                }
            }
            // handlerControl treats msg.what as the channel, so removing and re-sending the
            // message restarts that channel's 5-second hide timer instead of queueing a second
            // one.
            if (isPlay[index]) {
                handlerControl.removeMessages(index);
                handlerControl.sendEmptyMessageDelayed(index, 5000);    //控制栏悬浮5秒隐藏
            }
        }
    };

    private View.OnClickListener onCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {    //编码设置
        }
    };

    /**
     * Maps a grid play icon to its channel, clears the surface tag so the first arriving frame
     * resizes it, and asks MainActivity to open that channel's video.
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {

        int i = -1;

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.realtime_play1:
                    i = 0;
                    break;
                case R.id.realtime_play2:
                    i = 1;
                    break;
                case R.id.realtime_play3:
                    i = 2;
                    break;
                case R.id.realtime_play4:
                    i = 3;
                    break;
            }
            if (i != -1) {
                surfaceViews[i].setTag(null);
                ((MainActivity) mActivity).openVideo(i);
            }
        }
    };

    /**
     * Clears the info text of channel msg.what % 4; setInfo() posts it 3 seconds after showing a
     * message.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mInfoTv[msg.what % 4].setText("");
        }
    };

    /**
     * Hides the control bar of channel msg.what % 4; posted 5 seconds after a bar is shown or a
     * toggle is used.
     */
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };

    /**
     * Scratch state of playVideo(), overwritten on every call, so calls must not overlap;
     * content() is synchronized for this reason.
     */
    private ByteBuffer[] inputBuffers;

    /**
     * 视频画面宽度
     */
    private static final int VIDEO_WIDTH = 320;

    /**
     * 视频画面高度
     */
    private static final int VIDEO_HEIGHT = 240;

    /**
     * 视频编码格式设置
     */
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    /**
     * initData() copies these four fields into mediaCodecs and then assigns new decoders to the
     * array slots, so the decoders are reached through mediaCodecs and not through these fields.
     */
    private MediaCodec mMcFirst;

    private MediaCodec mMcSecond;

    private MediaCodec mMcThird;

    private MediaCodec mMcFourth;

    /**
     * Decoder tied to the enlarged-view surface; it is created in initSrceen() and set to null
     * when it is released or when stopping it fails.
     */
    private volatile MediaCodec mMcScreen;

    /**
     * G.711 A-law decoder used for type 1 packets; it stays null if it could not be created.
     */
    private MediaCodec mMcVoice;

    /**
     * Grid decoders indexed by channel 0 to 3; a slot becomes null only when stopping fails or
     * after a successful release.
     */
    private MediaCodec[] mediaCodecs;
    /**
     * Grid surfaces in channel order. Their plain tag marks sizing state: null means the next
     * frame must size the surface, and false means it is already sized.
     */
    private SurfaceView[] surfaceViews;
    private MediaCodec.BufferInfo bufferInfo;

    private int inputBufferIndex;
    private ByteBuffer inputBuffer;
    private int outputBufferIndex;
    private byte[] videoData;
    private View mView;
    private Activity mActivity;

    /**
     * Scratch state of playAudio(), reused across calls in the same way as the video fields.
     */
    private MediaCodec.BufferInfo audioBufferInfo;
    private ByteBuffer[] audioInputBuffers;
    private int audioInputBufferIndex;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer[] audioOutputBuffers;
    private int audioOutputBufferIndex;
    private ByteBuffer audioOutputBuffer;
    private byte[] audioPcmData;
    private AudioTrack audioTrack;
    /**
     * G.726 decoder state created once in initData() and passed to every decode call, so it
     * carries over from one packet to the next.
     */
    G726_state_s mBitstream_state_s;


    /**
     * Only inflates the layout and sets up pinch detection; the child views are looked up later in
     * init().
     */
    public RealTimeVideoPager(Activity activity, OnScreenListener onScreenListener) {
        mActivity = activity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager, null);

        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    @Override
    public View getView() {
        return mView;
    }

    /**
     * Binds every child view and listener. Each grid surface starts with the default picture,
     * which setWidthHeight() removes once video arrives.
     */
    @Override
    public void init() {
        mLyoutHorizontal[0] = mView.findViewById(R.id.fragment_real_time_video_ll1);
        mLyoutHorizontal[1] = mView.findViewById(R.id.fragment_real_time_video_ll2);
        mSvFirst = mView.findViewById(R.id.fragment_real_time_video_first_sv);
        mSvSecond = mView.findViewById(R.id.fragment_real_time_video_second_sv);
        mSvThird = mView.findViewById(R.id.fragment_real_time_video_third_sv);
        mSvFourth = mView.findViewById(R.id.fragment_real_time_video_fourth_sv);
        mSvScreen = mView.findViewById(R.id.fragment_real_time_video_screen_sv);
        mLyoutSurfaceFrame[0] = mView.findViewById(R.id.fragment_real_time_video_first_rl);
        mLyoutSurfaceFrame[1] = mView.findViewById(R.id.fragment_real_time_video_second_rl);
        mLyoutSurfaceFrame[2] = mView.findViewById(R.id.fragment_real_time_video_third_rl);
        mLyoutSurfaceFrame[3] = mView.findViewById(R.id.fragment_real_time_video_fourth_rl);
        mLlScreen = mView.findViewById(R.id.fragment_real_time_video_screen_ll);
        mLyoutControl[0] = mView.findViewById(R.id.layout_control1);
        mLyoutControl[1] = mView.findViewById(R.id.layout_control2);
        mLyoutControl[2] = mView.findViewById(R.id.layout_control3);
        mLyoutControl[3] = mView.findViewById(R.id.layout_control4);
        mToggleVoice[0] = mView.findViewById(R.id.toggle_voice1);
        mToggleVoice[1] = mView.findViewById(R.id.toggle_voice2);
        mToggleVoice[2] = mView.findViewById(R.id.toggle_voice3);
        mToggleVoice[3] = mView.findViewById(R.id.toggle_voice4);
        mTogglePlay[0] = mView.findViewById(R.id.toggle_play1);
        mTogglePlay[1] = mView.findViewById(R.id.toggle_play2);
        mTogglePlay[2] = mView.findViewById(R.id.toggle_play3);
        mTogglePlay[3] = mView.findViewById(R.id.toggle_play4);
        mToggleCode[0] = mView.findViewById(R.id.toggle_code);
        mToggleCode[1] = mView.findViewById(R.id.toggle_code);
        mToggleCode[2] = mView.findViewById(R.id.toggle_code);
        mToggleCode[3] = mView.findViewById(R.id.toggle_code);
        mInfoTv[0] = mView.findViewById(R.id.real_time_info1);
        mInfoTv[1] = mView.findViewById(R.id.real_time_info2);
        mInfoTv[2] = mView.findViewById(R.id.real_time_info3);
        mInfoTv[3] = mView.findViewById(R.id.real_time_info4);
        mPlayIv[0] = mView.findViewById(R.id.realtime_play1);
        mPlayIv[1] = mView.findViewById(R.id.realtime_play2);
        mPlayIv[2] = mView.findViewById(R.id.realtime_play3);
        mPlayIv[3] = mView.findViewById(R.id.realtime_play4);

        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);
        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);

        surfaceViews = new SurfaceView[]{mSvFirst, mSvSecond, mSvThird, mSvFourth};
        for (int i = 0; i < 4; i++) {
            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);

            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_jima1);
        }
    }

    @Override
    public void initData() {
        // Built after init(), because the surface callbacks below index surfaceViews by the same
        // channel number.
        mediaCodecs = new MediaCodec[]{mMcFirst, mMcSecond, mMcThird, mMcFourth};
        /**
         * 初始化编码/解码器
         */
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

        byte[] header_sps = {};
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_sps));

        byte[] header_pps = {};
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_pps));

        try {
            // A creation failure is only logged; mMcVoice then stays null and the configure step
            // below is skipped.
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If creating any decoder throws, the loop stops there, and the later channels get
            // neither a decoder nor a touch listener or surface callback.
            for (int i = 0; i < mediaCodecs.length; i++) {
                // Copied into a final local so each callback keeps its own channel index.
                final int finalI = i;
                surfaceViews[i].setOnTouchListener(this);
                mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);
                surfaceViews[i].getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            // Configuring here binds the decoder's output to this surface, and
                            // frames queued later are drawn onto it.
                            mediaCodecs[finalI].configure(mediaFormat, holder.getSurface(), null, 0);
                            mediaCodecs[finalI].start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        try {
                            // stop() returns the decoder to its unconfigured state, so the next
                            // surfaceCreated can configure and start it again on the new surface.
                            mediaCodecs[finalI].stop();
                            LogUtil.i("stop");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A decoder that failed to stop is dropped from its slot, and
                            // stopCodec() and releaseCodec() then skip it.
                            mediaCodecs[finalI] = null;
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sets up the separate enlarged-view decoder once the grid decoders exist.
        initSrceen();

        //音频部分格式
        final MediaFormat mediaFormat1 = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        if (mMcVoice != null) {    //解码器创建失败时不播放 G711 音频
            mMcVoice.configure(mediaFormat1, null, null, 0);
            mMcVoice.start();
        }
        // Four times the platform minimum gives the streaming track room to absorb bursty packet
        // arrival.
        int audioMaxInputSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioMaxInputSize, AudioTrack.MODE_STREAM);
        // Started at once in streaming mode, so every later write from either audio path is heard
        // as soon as it is queued.
        audioTrack.play();

        //临时音频解码部分
        mBitstream_state_s = G726_32k.g726_init();

    }

    /**
     * Prepares a second H.264 decoder for the enlarged surface. It is configured and started only
     * when that surface is created, which is also when isScreen becomes true.
     */
    private void initSrceen() {
        try {
            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
            byte[] header_sps = {};
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_sps));
            byte[] header_pps = {};
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_pps));
            mMcScreen = MediaCodec.createDecoderByType(MIME_TYPE);
            mSvScreen.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMcScreen.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMcScreen.start();
                    // Marks the page as enlarged, so content() from then on decodes only
                    // screenChannel.
                    isScreen = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // On a failed stop the decoder is dropped so that release code skips it.
                    if (mSvScreen != null) {
                        try {
                            mMcScreen.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mMcScreen = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the enlarged-view decoder; the finally block clears the field even when
     * stop or release throws.
     */
    private void releaseSrceen() {
        if (mMcScreen != null) {
            try {
                mMcScreen.stop();
                mMcScreen.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMcScreen = null;
            }
        }
    }

    /**
     * 回调播放方法
     *
     * @param type    回调类型
     * @param channel 回调通道
     * @param result  数据
     */
    public synchronized void content(int type, final int channel, int frameRate, final byte[] result) {
        switch (type) {
            case 0:    //视频
                videoData = result;
                if (isPlay[channel]) {
                    // While a channel is enlarged, frames of every other channel are dropped. The
                    // enlarged channel still feeds its own grid decoder.
                    if (!isScreen || screenChannel == channel) {
                        // A null tag means this is the first frame since a reset. The play toggle
                        // is checked on the UI thread, and the surface is sized once: type 20
                        // gives the full-width 352 by 240 ratio, and type 1 gives the half-width
                        // 176 by 120 ratio.
                        if (surfaceViews[channel].getTag() == null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTogglePlay[channel].setChecked(true);
                                }
                            });
                            setWidthHeight(surfaceViews[channel], isScreen ? 20 : 1);   //播放视频前检查图像分辨率并设置给定view大小
                        }
                        playVideo(mediaCodecs[channel], result);
                    }
                } else if (surfaceViews[channel].getTag() != null) {
                    defWidthHeight(channel);
                }
                break;
            case 1:    //音频
                // A-law audio depends only on the voice flag, while the G.726 and ADPCM cases
                // below also need the channel to be playing.
                if (isVoice[channel]) {
                    playAudio(mMcVoice, result);
                }
                break;
            case 2:    //音频g726
            case 3:    //音频adpcm
                if (isVoice[channel] && isPlay[channel]) {
                    // Fresh 1280-byte PCM buffer per packet; the decoder's return value is the
                    // number of bytes it filled, and only those bytes are written to the track.
                    byte[] speechData = new byte[1280];
                    int len = 0;
                    if (type == 2) {
                        len = G726_32k.decoder(mBitstream_state_s, speechData, result, 0, result.length);
                    } else if (type == 3) {
                        len = Adpcm.decoder(result, 0, result.length, speechData);
                    }
                    audioTrack.write(speechData, 0, len);
                }
                break;
        }
    }

    /**
     * Non-blocking decode step with a zero timeout: if no input buffer is free, the frame is
     * dropped. Afterwards every output buffer that is ready is released with render set to true,
     * which draws it onto the codec's surface.
     */
    public void playVideo(MediaCodec mediaCodec, byte[] data) {
        inputBuffers = mediaCodec.getInputBuffers();
        inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis(), 0);
        }
        // A new BufferInfo on each call is filled by dequeueOutputBuffer; only the returned index
        // is used for video.
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Same non-blocking pattern as playVideo(), except that each ready output buffer is copied
     * into a new byte array of audioBufferInfo.size bytes and written to the AudioTrack before the
     * buffer is handed back.
     */
    public void playAudio(MediaCodec mediaCodec, byte[] data) {  //播放音频
        audioInputBuffers = mediaCodec.getInputBuffers();
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(data, 0, data.length);
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }
        // Get output audio data
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Resets a channel to its idle look: no translation, full-width centred layout, default
     * picture and a visible play icon. The view changes are posted to the UI thread, but the tag
     * is cleared at once, so the next frame on the calling thread already sees it as unsized.
     */
    private void defWidthHeight(final int index) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[index].setTranslationY(0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceViews[index].setLayoutParams(layoutParams);
                surfaceViews[index].setBackgroundResource(R.mipmap.def_video_jima1);
                mPlayIv[index].setVisibility(View.VISIBLE);
            }
        });

        surfaceViews[index].setTag(null);
    }

    /**
     * 分辨率
     *
     * @param type     0:176*120
     *                 1:176*120
     *                 2:352*120
     *                 3:352*240
     *                 4:213.3*120
     *                 5:213.3*120
     *                 6:192*108
     *                 18:320*240
     *                 19:240*160
     *                 20:352*240
     *                 21:1:1
     */
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {
        LogUtil.i("type:" + type);
        double videoWidth = 1, videoHeight = 1;
        switch (type) {
            case 0:
                videoWidth = 176;
                videoHeight = 120;
                break;
            case 1:
                videoWidth = 176;
                videoHeight = 120;
                break;
            case 2:
                videoWidth = 352;
                videoHeight = 120;
                break;
            case 3:
                videoWidth = 352;
                videoHeight = 240;
                break;
            case 4:
                videoWidth = 213.3;
                videoHeight = 120;
                break;
            case 5:
                videoWidth = 213.3;
                videoHeight = 120;
                break;
            case 6:
                videoWidth = 192;
                videoHeight = 108;
                break;
            case 18:
                videoWidth = 320;
                videoHeight = 240;
                break;
            case 19:
                videoWidth = 240;
                videoHeight = 160;
                break;
            case 20:
                videoWidth = 352;
                videoHeight = 240;
                break;
            case 21:
                videoWidth = 1;
                videoHeight = 1;
                break;
        }
        final double finalVideoHeight = videoHeight;
        final double finalVideoWidth = videoWidth;
        new Thread() {
            @Override
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Type 20 takes the full screen width minus 5 pixels; for example,
                            // width 1080 gives 1075 by 1080 × 240 / 352 = 736. Type 21 shrinks the
                            // surface to 1 by 1 pixel. Other types use half the width minus 5; for
                            // type 1 that gives 535 by 540 × 120 / 176 = 368.
                            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                            if (type == 20) {
                                params.width = CommonUtil.getScreenWidth(mActivity) - 5;
                                params.height = (int) (CommonUtil.getScreenWidth(mActivity) * (finalVideoHeight / finalVideoWidth));
                                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
                            } else if (type == 21) {
                                params.width = 1;
                                params.height = 1;
                            } else {
                                params.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                                // getScreenWidth() / 2 is integer division, done before the ratio
                                // is applied as a double.
                                params.height = (int) ((CommonUtil.getScreenWidth(mActivity) / 2) * (finalVideoHeight / finalVideoWidth));
                            }
                            surfaceView.setLayoutParams(params);
                            surfaceView.setVisibility(View.VISIBLE);

                            for (int i = 0; i < surfaceViews.length; i++) {
                                if (surfaceView.equals(surfaceViews[i])) {
                                    mPlayIv[i].setVisibility(View.GONE);
                                    // The vertical gap that centres the surface in its frame,
                                    // stored as the zoom start offset. Example: frame height 500
                                    // and surface height 368 give top = 66.
                                    top[i] = (mLyoutSurfaceFrame[i].getHeight() - params.height) / 2;
                                }
                            }
                        }
                    });

                    // The sleep runs on the worker thread, so the UI thread keeps drawing while
                    // the default picture is still shown.
                    Thread.sleep(isScreen ? 700 : 200);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            surfaceView.setBackground(null);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // Set synchronously so that frames arriving before the posted layout runs do not size the
        // surface again.
        surfaceView.setTag(false);
    }

    /**
     * Stops every grid decoder and the enlarged-view decoder without releasing them; each failure
     * is logged and the loop goes on.
     */
    private void stopCodec() {
        for (int i = 0; i < mediaCodecs.length; i++) {
            if (mediaCodecs[i] != null) {
                try {
                    mediaCodecs[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (mMcScreen != null) {
            try {
                mMcScreen.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases each decoder. A slot is cleared only when both calls succeed; a decoder
     * whose stop throws keeps its reference.
     */
    private void releaseCodec() {
        for (int i = 0; i < mediaCodecs.length; i++) {
            if (mediaCodecs[i] != null) {
                try {
                    mediaCodecs[i].stop();
                    mediaCodecs[i].release();
                    mediaCodecs[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (mMcScreen != null) {
            try {
                mMcScreen.stop();
                mMcScreen.release();
                mMcScreen = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the decoders, the A-law decoder and the AudioTrack, and clears the static resume
     * flag.
     */
    @Override
    public void onDestroy() {
        realTimeIsOnResume = false;
        releaseCodec();
        if (mMcVoice != null) {
            mMcVoice.release();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        LogUtil.e("onDestroy");
    }

    /**
     * A single click on a playing channel toggles its control bar and restarts the 5-second hide
     * timer. Two clicks within 500 ms toggle the enlarged state. The time of the last click is
     * kept in a tag keyed by the view id, separate from the plain tag used for sizing.
     */
    @Override
    public synchronized void onClick(View view) {   //surfaceview点击弹出控制栏，双击放大
        Long lastTime = (Long) view.getTag(view.getId());
        Long nowTime = System.currentTimeMillis();
        view.setTag(view.getId(), nowTime);
        int i = -1;
        switch (view.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                i = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                i = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                i = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                i = 3;
                break;
            case R.id.fragment_real_time_video_screen_ll:
                i = -1;
                break;
        }
        if (i != -1 && isPlay[i]) {
            mLyoutControl[i].setVisibility(mLyoutControl[i].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            handlerControl.removeMessages(i);
            handlerControl.sendEmptyMessageDelayed(i, 5000);
        }
        // Example: clicks at 1000 ms and 1400 ms are 400 ms apart, so this counts as a
        // double-click. Clearing the keyed tag makes a third click start a new pair instead of
        // toggling again.
        if (lastTime != null && (nowTime - lastTime) <= 500) {
            view.setTag(view.getId(), null);
            isScreen = !isScreen;
            screen(i);
        }
    }

    /**
     * Enlarges or shrinks channel i according to isScreen, which the caller has already flipped.
     * The listener is told first, and the layout and animation follow.
     */
    private void screen(final int i) {  //双击放大，再双击缩小

        if (isAnimation) {
            return;
        }
        isAnimation = true;

        screenChannel = i;

        onScreenListener.onScreen(isScreen, screenChannel);

        mPlayIv[i].setVisibility(View.GONE);
        // The frame's current height, passed to AnimatorUtils together with the start offset.
        int bom = mLyoutSurfaceFrame[i].getHeight();
        // The start offset comes from the surface's current top. Every other frame gets weight 0,
        // and so does the other row: for i = 2 that is frames 0, 1 and 3 plus row 0, which leaves
        // frame 2 filling the page.
        if (isScreen) {  //放大时记录当前顶部位置，其余画面权重置0
            top[i] = surfaceViews[i].getTop();
            for (int j = 0; j < 4; j++) {
                if (j != i) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[j].getLayoutParams();
                    layoutParams.weight = 0;
                    mLyoutSurfaceFrame[j].setLayoutParams(layoutParams);
                }
                if (j / 2 != i / 2) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLyoutHorizontal[j / 2].getLayoutParams();
                    layoutParams.weight = 0;
                    mLyoutHorizontal[j / 2].setLayoutParams(layoutParams);
                }
            }
            final int finalIndex1 = i;
            AnimatorUtils.screen(surfaceViews[i], mActivity, top[i], bom, i, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // After enlarging, the left margin is removed and the surface is centred
                    // horizontally in its frame.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceViews[finalIndex1].getLayoutParams();
                    layoutParams.leftMargin = 0;
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    surfaceViews[finalIndex1].requestLayout();
                    if (!isPlay[finalIndex1]) {
                        mPlayIv[finalIndex1].setVisibility(View.VISIBLE);
                    }
                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        } else {
            final int finalIndex = i;
            //返回的顶部值按是否在播放判断：播放时用记录的顶部值，未播放时为0
            if (!isPlay[i]) {
                top[i] = surfaceViews[i].getTop();
            }
            AnimatorUtils.small(surfaceViews[i], mActivity, isPlay[i] ? top[i] : 0, bom, i, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    surfaceViews[finalIndex].setTranslationY(0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // A non-zero offset gives the half-width size with ratio 0.6818182, which is
                    // 120 / 176, the same ratio as types 0 and 1; otherwise the size is set by the
                    // content.
                    if (top[finalIndex] != 0) {  //放大后到box未播放后在缩小，由于缺少分辨率，可能会产生按比例的尺寸和真实视频不符
                        layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                        layoutParams.height = (int) ((CommonUtil.getScreenWidth(mActivity) / 2) * 0.6818182f);
                    }
                    surfaceViews[finalIndex].setLayoutParams(layoutParams);

                    // Restores weight 1 on both rows and on all four frames, so the grid shares
                    // the space evenly again.
                    for (int j = 0; j < 4; j++) {
                        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mLyoutHorizontal[j / 2].getLayoutParams();
                        layoutParams1.weight = 1;
                        mLyoutHorizontal[j / 2].setLayoutParams(layoutParams1);
                        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[j].getLayoutParams();
                        layoutParams2.weight = 1;
                        mLyoutSurfaceFrame[j].setLayoutParams(layoutParams2);
                    }

                    if (!isPlay[finalIndex]) {
                        mPlayIv[finalIndex].setVisibility(View.VISIBLE);
                    }

                    isAnimation = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    public void setVisibility(boolean isShow) {

    }

    /**
     * Shows a message under channel position, which must be 0 to 3, and clears it after 3 seconds;
     * a newer message for the same channel restarts the delay.
     */
    public void setInfo(int position, String info) {
        mInfoTv[position].setText(info);
        handler.removeMessages(position);
        handler.sendEmptyMessageDelayed(position, 3000);
    }

    /**
     * Returns every channel to its idle state. If a channel is enlarged, two direct onClick calls
     * on its surface land well within the 500 ms window, which flips isScreen back and shrinks it;
     * the single-click branch does nothing because isPlay has just been cleared.
     */
    public void defultBackground() {
        for (int i = 0; i < 4; i++) {
            defWidthHeight(i);
            controlPlay(i, false);
        }
        if (isScreen) {
            onClick(surfaceViews[screenChannel]);
            onClick(surfaceViews[screenChannel]);
        }
    }

    /**
     * setChecked does not run the button's click listener, so the play flag is assigned here
     * directly.
     */
    public void controlPlay(int index, boolean isPlay) {
        this.isPlay[index] = isPlay;
        mTogglePlay[index].setChecked(isPlay);
    }

    /**
     * Checked-change handling with the same exclusive-voice and play rules as onToggleClick; when
     * the chosen channel is playing, its surface is marked for resizing and its control bar timer
     * restarts.
     */
    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isOn) {
        int index = 0;
        for (int i = 0; i < 4; i++) {
            if (isOn) {
                if (btn.getId() != mToggleVoice[i].getId()) {
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                } else {
                    isVoice[i] = isOn;
                    index = i;
                }
            } else {
                if (btn.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = isOn;
                    index = i;
                }
            }
            if (btn.getId() == mTogglePlay[i].getId()) {
                isPlay[i] = isOn;
                index = i;
            }
        }
        if (isPlay[index]) {     //点击开始播放时清除默认或预置点背景
            surfaceViews[index].setTag(null);
            handlerControl.removeMessages(index);
            handlerControl.sendEmptyMessageDelayed(index, 5000);    //控制栏悬浮5秒隐藏
        }
    }

    /**
     * Records which grid surface was touched and passes the event to the pinch detector. Returning
     * false leaves the event to the view, so its click listener still fires.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                touchIndex = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                touchIndex = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                touchIndex = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                touchIndex = 3;
                break;
        }
        mScaleGestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Spreading past a factor of 1.02 enlarges the touched channel, and pinching below 0.98
     * shrinks it. Only the enlarge case returns true; until an event is reported as handled,
     * ScaleGestureDetector keeps measuring from the earlier span, so small moves add up until a
     * threshold is crossed.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        boolean isScale = false;
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        LogUtil.e("scaleFactor:" + scaleFactor);
        // With no touched channel yet, the page is treated as not enlarged.
        if (-1 == touchIndex) {
            isScreen = false;
        }
        if (scaleFactor > 1.02 && !isScreen) {
            isScreen = true;
            screen(touchIndex);
            isScale = true;
        } else if (scaleFactor < 0.98 && isScreen) {
            isScreen = false;
            screen(touchIndex);
        }
        return isScale;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        LogUtil.i("" + scaleGestureDetector.getCurrentSpan());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }

}
