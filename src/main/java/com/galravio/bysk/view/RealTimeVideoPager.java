/*
 * Shows up to four live H.264 video channels in a 2x2 grid of SurfaceViews, each with its own
 * MediaCodec decoder that is configured on its surface when that surface is created, plus a
 * separate full-screen surface and decoder. Received media enters through content(), which sends
 * video frames to the decoder of their channel and audio either through a G.711 A-law MediaCodec
 * or through the G726 or ADPCM decoders, all writing PCM to one shared AudioTrack. The per-channel
 * flags isPlay and isVoice, and the SurfaceView tags, decide whether a frame is drawn and whether
 * its view must be resized first. A double tap or a pinch on a tile toggles isScreen and animates
 * that tile to fill the pager or back into the grid. init() must run before initData(), which
 * reads the surfaceViews array that init() builds, and onDestroy releases the decoders and the
 * audio track.
 */
package com.galravio.bysk.view;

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

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.MainActivity;
import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.utils.AnimatorUtils;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Acts as its own click, toggle, touch and scale listener: the tile SurfaceViews send clicks to
 * onClick and touches to onTouch, which feeds the shared ScaleGestureDetector.
 */
public class RealTimeVideoPager extends BasePager implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,View.OnTouchListener,ScaleGestureDetector.OnScaleGestureListener {
    private Activity mActivity;
    private View mView;
    private ViewPager mVideoViewPager;
    /**
     * 四个SurfaceView和全屏SurfaceView
     */
    private SurfaceView mSvFirst,mSvSecond,mSvThird,mSvFourth,mSvScreen;
    private ImageView mVoiceIv;

    private LinearLayout mLlScreen;

    /**
     * 四个MediaCodec
     */
    private MediaCodec mMcFirst,mMcSecond,mMcThird,mMcFourth;
    /**
     * Decoder for the full-screen SurfaceView; it is configured and started in that surface's
     * surfaceCreated and set to null when stop fails or when it is released.
     */
    private volatile MediaCodec mMcScreen;
    /**
     * G.711 A-law decoder with no output surface: playAudio copies its PCM output into audioTrack.
     * It stays null if creating it fails.
     */
    private MediaCodec mMcVoice;

    /**
     * MediaCodec数组，用来循环使用
     */
    private MediaCodec[] mediaCodecs;

    /**
     * 视频的宽和高
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final String MIME_TYPE = "video/avc";

    /**
     * 是否屏幕的信息显示Handler特征值
     */
    public final static int	WHAT_INFO = 1000;
    public final static int	WHAT_HINT = 2000;

    /**
     * Static, so it is shared by every instance; onDestroy resets it to false.
     */
    public static boolean realTimeIsOnResume = false;
    /**
     * Scratch state for playVideo, kept in fields and overwritten on each call; content() calls
     * playVideo while holding the instance lock.
     */
    private int inputBufferIndex;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer inputBuffer;
    private byte[] videoData;
    private MediaCodec.BufferInfo bufferInfo;
    private int outputBufferIndex;

    /**
     * 是否第一次打开的数组
     */
    private boolean[] isFrist = {true,true,true,true};
    /**
     * 音频的对象
     */
    private AudioTrack audioTrack;
    /**
     * Scratch state for playAudio, overwritten on each packet in the same way as the video fields
     * above.
     */
    private int audioInputBufferIndex;
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer audioInputBuffer;
    private MediaCodec.BufferInfo audioBufferInfo;
    private int audioOutputBufferIndex;
    private ByteBuffer[] audioOutputBuffers;
    private byte[] audioPcmData;
    private ByteBuffer audioOutputBuffer;
    /**
     * G726 decoder state, created once in initData and passed to every G726 decode, so each packet
     * continues from the state left by the previous one.
     */
    G726_state_s mBitstream_state_s;

    /**
     * The two grid rows; channel i sits in row i/2, so channels 0 and 1 are in row 0 and channels
     * 2 and 3 are in row 1.
     */
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];

    /**
     * 显示状态信息的TextView
     */
    private TextView[] mInfoTv = new TextView[4];

    /**
     * 未播放时显示的播放图标
     */
    private ImageView[] mPlayIv =  new ImageView[4];

    /**
     * Per-channel control bars; handlerControl hides each one 5 seconds after the last tap or
     * toggle on that channel.
     */
    private LinearLayout[] mLyoutControl = new LinearLayout[4];

    /**
     * Frames that hold each tile's SurfaceView; their height is used to work out the tile's
     * vertical offset in top.
     */
    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];

    private ToggleButton[] mToggleVoice = new ToggleButton[4];
    private ToggleButton[] mTogglePlay = new ToggleButton[4];
    private ToggleButton[] mToggleCode = new ToggleButton[4];

    /**
     * True while a tile fills the pager. It is set by the screen surface's surfaceCreated, toggled
     * by onClick and onScale, and read by content() and by the delayed thread in setWidthHeight.
     */
    private volatile boolean isScreen = false;
    /**
     * Channel shown full screen, -1 before any tile has been enlarged. While isScreen is set,
     * content() drops video from every other channel.
     */
    private int screenChannel = -1;
    /**
     * Per-channel flags: isPlay gates video decoding, isVoice gates audio output, and isCode
     * records the state of the code toggle.
     */
    private boolean[] isPlay = new boolean[4];
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];
    private OnScreenListener onScreenListener;

    /**
     * Only inflates the layout and creates the scale detector; the child views are looked up later
     * in init().
     */
    public RealTimeVideoPager(Activity activity, OnScreenListener onScreenListener) {
        mActivity = activity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager,null);

        mScaleGestureDetector = new ScaleGestureDetector(mActivity,this);

    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void init() {
        mLyoutHorizontal[0] = (LinearLayout) mView.findViewById(R.id.fragment_real_time_video_ll1);
        mLyoutHorizontal[1] = (LinearLayout) mView.findViewById(R.id.fragment_real_time_video_ll2);
        mSvFirst = (SurfaceView) mView.findViewById(R.id.fragment_real_time_video_first_sv);
        mSvSecond = (SurfaceView) mView.findViewById(R.id.fragment_real_time_video_second_sv);
        mSvThird = (SurfaceView) mView.findViewById(R.id.fragment_real_time_video_third_sv);
        mSvFourth = (SurfaceView) mView.findViewById(R.id.fragment_real_time_video_fourth_sv);
        mSvScreen = (SurfaceView) mView.findViewById(R.id.fragment_real_time_video_screen_sv);
        mLyoutSurfaceFrame[0] = (RelativeLayout) mView.findViewById(R.id.fragment_real_time_video_first_rl);
        mLyoutSurfaceFrame[1] = (RelativeLayout) mView.findViewById(R.id.fragment_real_time_video_second_rl);
        mLyoutSurfaceFrame[2] = (RelativeLayout) mView.findViewById(R.id.fragment_real_time_video_third_rl);
        mLyoutSurfaceFrame[3] = (RelativeLayout) mView.findViewById(R.id.fragment_real_time_video_fourth_rl);
        mLlScreen = (LinearLayout) mView.findViewById(R.id.fragment_real_time_video_screen_ll);
        mLyoutControl[0] = (LinearLayout) mView.findViewById(R.id.layout_control1);
        mLyoutControl[1] = (LinearLayout) mView.findViewById(R.id.layout_control2);
        mLyoutControl[2] = (LinearLayout) mView.findViewById(R.id.layout_control3);
        mLyoutControl[3] = (LinearLayout) mView.findViewById(R.id.layout_control4);
        mToggleVoice[0] = (ToggleButton) mView.findViewById(R.id.toggle_voice1);
        mToggleVoice[1] = (ToggleButton) mView.findViewById(R.id.toggle_voice2);
        mToggleVoice[2] = (ToggleButton) mView.findViewById(R.id.toggle_voice3);
        mToggleVoice[3] = (ToggleButton) mView.findViewById(R.id.toggle_voice4);
        mTogglePlay[0] = (ToggleButton) mView.findViewById(R.id.toggle_play1);
        mTogglePlay[1] = (ToggleButton) mView.findViewById(R.id.toggle_play2);
        mTogglePlay[2] = (ToggleButton) mView.findViewById(R.id.toggle_play3);
        mTogglePlay[3] = (ToggleButton) mView.findViewById(R.id.toggle_play4);
        mToggleCode[0] = (ToggleButton) mView.findViewById(R.id.toggle_code);
        mToggleCode[1] = (ToggleButton) mView.findViewById(R.id.toggle_code);
        mToggleCode[2] = (ToggleButton) mView.findViewById(R.id.toggle_code);
        mToggleCode[3] = (ToggleButton) mView.findViewById(R.id.toggle_code);

        mInfoTv[0] = (TextView) mView.findViewById(R.id.real_time_info1);
        mInfoTv[1] = (TextView) mView.findViewById(R.id.real_time_info2);
        mInfoTv[2] = (TextView) mView.findViewById(R.id.real_time_info3);
        mInfoTv[3] = (TextView) mView.findViewById(R.id.real_time_info4);
        mPlayIv[0] = (ImageView) mView.findViewById(R.id.realtime_play1);
        mPlayIv[1] = (ImageView) mView.findViewById(R.id.realtime_play2);
        mPlayIv[2] = (ImageView) mView.findViewById(R.id.realtime_play3);
        mPlayIv[3] = (ImageView) mView.findViewById(R.id.realtime_play4);


        // Tile clicks go to onClick for the control bar and double tap; the play icons ask the
        // activity to open their channel.
        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);
        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);

        // The order of this array fixes the channel index 0 to 3 that every other array and method
        // uses.
        surfaceViews = new SurfaceView[]{mSvFirst,mSvSecond,mSvThird,mSvFourth};
        for(int i = 0;i<4;i++) {
            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            // Placeholder background, shown until setWidthHeight removes it after the first
            // decoded frame.
            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_bg1);
        }
    }

    @Override
    public void initData() {

        // The entries start as the four still-null fields. The loop below stores each new decoder
        // only in this array, and the rest of the class reaches the tile decoders through
        // mediaCodecs[i].
        mediaCodecs = new MediaCodec[]{mMcFirst,mMcSecond,mMcThird,mMcFourth};

        // One 320x240 H.264 format, shared by all four tile decoders.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        // If the A-law decoder cannot be created, mMcVoice stays null and the check further down
        // skips configuring it.
        try {
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for(int i = 0;i< mediaCodecs.length;i++){
                surfaceViews[i].setOnTouchListener(this);


                // createDecoderByType can throw IOException. The try wraps the whole loop, so one
                // failure ends it, and later channels get no decoder and no surface callback.
                mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);

                final int finalI = i;
                // A decoder can only be configured with a Surface once that surface exists, so
                // configure and start happen in surfaceCreated. MediaCodec.stop returns the codec
                // to its uninitialized state, so the next surfaceCreated can configure it again.
                surfaceViews[i].getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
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
                            mediaCodecs[finalI].stop();
                            LogUtil.i("stop");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A decoder whose stop throws is removed from the array, and stopCodec
                            // and releaseCodec skip null entries.
                            mediaCodecs[finalI] = null;
                        }

                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        initSrceen();

        // 8 kHz mono A-law with no surface, so playAudio reads the decoded output back as bytes.
        MediaFormat mediaFormat2 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW,8000,1);
        if (mMcVoice != null) {    //解码器创建失败时不播放 G711 音频
            mMcVoice.configure(mediaFormat2,null,null,0);
            mMcVoice.start();
        }

        // Streaming 8 kHz mono 16-bit track with four times the minimum buffer. For example, a
        // minimum of 640 bytes gives 2560 bytes, which is 1280 samples or 160 ms of audio. The
        // A-law, G726 and ADPCM paths all share this track.
        int second,first = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        second = 4*first;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,second, AudioTrack.MODE_STREAM);
        // Playback starts once here, so later write calls from content() and playAudio are heard
        // directly.
        audioTrack.play();

        mBitstream_state_s = G726_32k.g726_init();

    }

    /**
     * Creates the full-screen decoder and ties its configure, start and stop to the screen
     * surface's lifetime, in the same pattern as the tiles. surfaceCreated also sets isScreen. If
     * creation throws, the exception is only printed and mMcScreen stays null.
     */
    private void initSrceen() {
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            mMcScreen = MediaCodec.createDecoderByType(MIME_TYPE);
            mSvScreen.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMcScreen.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMcScreen.start();
                    isScreen = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (mSvScreen != null){
                        try {
                            mMcScreen.stop();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The reference is dropped when stop throws, so releaseSrceen and
                            // releaseCodec skip this decoder.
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
     * Stops and then releases the screen decoder. The finally block clears the reference even when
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
     * Entry point for received media. It is synchronized so the decoder scratch fields and the
     * G726 state are never used by two calls at once, and it shares that lock with onClick. type
     * selects the path: 0 is video for the channel, 1 is A-law audio through mMcVoice, and 2
     * (G726) and 3 (ADPCM) are decoded in code.
     */
    public synchronized void content(final int type, final int channel, int frameRate, byte[] result) {

        switch (type) {
            case 0:
                videoData = result;
                // The frame of a channel that is not playing is dropped. If that view had been
                // sized for playback (its tag is non-null), it is reset once; defWidthHeight
                // clears the tag, so later frames skip the reset.
                if (!isPlay[channel]) {
                    if (surfaceViews[channel].getTag() != null){
                        defWidthHeight(channel);
                    }
                    return;
                } else if (isScreen && screenChannel != channel){
                    return;
                } else {
                    // A null tag marks the first frame since play was enabled: the play toggle is
                    // ticked on the UI thread and the view is sized once. setWidthHeight sets the
                    // tag, so this runs only once per start.
                    if (surfaceViews[channel].getTag() == null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTogglePlay[channel].setChecked(true);
                            }
                        });
                        // Type 20 is used in full screen and type 1 otherwise. On a 1080 px wide
                        // screen, type 1 gives 535 x (int)(540*120/176) = 535 x 368, and type 20
                        // gives 1075 x (int)(1080*240/352) = 1075 x 736.
                        setWidthHeight(surfaceViews[channel],isScreen?20:1);
                    }
                    playVideo(mediaCodecs[channel], result);
                }
                break;
            case 1:
                // A-law packets are decoded when voice is on for the channel; types 2 and 3 also
                // require isPlay.
                if (isVoice[channel]){
                    playAudio(mMcVoice,result);
                }
                break;
            case 2:
            case 3:
                if (isVoice[channel]&&isPlay[channel]){
                    // The 1280-byte output holds 640 16-bit samples, which is 80 ms at 8 kHz. Each
                    // decoder's return value is used as the byte count written to audioTrack.
                    byte[] speechData = new byte[1280];
                    int length;
                    if (type == 2) {
                        length = G726_32k.decoder(mBitstream_state_s, speechData, result,
                                0, result.length);
                    }else if (type == 3){
                        length = Adpcm.decoder(result, 0, result.length, speechData);
                    }else {
                        break ;
                    }
                    audioTrack.write(speechData, 0, length);

                }
                break;
        }
    }


    /**
     * Feeds one access unit without blocking (timeout 0), so a frame is dropped when no input
     * buffer is free. It then drains every output buffer that is ready and renders each one to the
     * decoder's surface.
     */
    public void playVideo(MediaCodec mediaCodec,byte[] data){
        inputBuffers = mediaCodec.getInputBuffers();
        inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // put throws BufferOverflowException when a frame is larger than the input buffer, and
            // that exception propagates out of content().
            inputBuffer.put(data, 0, data.length);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis(), 0);
        }
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        // The drain stops on any negative index, which includes try-again-later and the
        // format-changed or buffers-changed codes; the next call picks up whatever is still
        // pending.
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }
    /**
     * Same non-blocking feed as playVideo, but each decoded output buffer is copied out as PCM and
     * written to audioTrack instead of being rendered.
     */
    public void playAudio(MediaCodec mediaCodec,byte[] data){
        audioInputBuffers = mediaCodec.getInputBuffers();
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if(audioInputBufferIndex>=0){
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(data,0,data.length);
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, data.length, System.currentTimeMillis()/1000, 0);
        }
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        while(audioOutputBufferIndex>=0){
            // The copy is sized from the buffer info and reads that many bytes from the buffer's
            // current position.
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData,0,audioPcmData.length);
            // The buffer goes back to the codec only after its bytes have been written, so the
            // codec can reuse it.
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Channel-ordered tiles. A null tag means the tile has not yet been sized for playback;
     * setWidthHeight stores false in it once sizing has been scheduled.
     */
    private SurfaceView[] surfaceViews;
    /**
     * 将视频画面大小设置回来
     * @param index
     */
    private void defWidthHeight(final int index) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[index].setTranslationY(0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceViews[index].setLayoutParams(params);
                surfaceViews[index].setBackgroundResource(R.mipmap.def_video_bg1);
                mPlayIv[index].setVisibility(View.VISIBLE);
            }
        });
        surfaceViews[index].setTag(null);

    }

    /**
     * 根据传入的尺寸类型设置视频画面的宽高
     * @param surfaceView
     * @param type
     */
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {

        /**
         * 宽和高的比例，不同类型宽高比不同
         */
        double width = 1,Height = 1 ;

        LogUtil.i("type:"+type);
        // An unlisted type keeps the 1:1 ratio, so the view's height equals half the screen width.
        switch(type) {
            case 0:
                width = 176;
                Height = 120;
                break;
            case 1:
                width = 176;
                Height = 120;
                break;
            case 2:
                width = 352;
                Height = 120;
                break;
            case 3:
                width = 352;
                Height = 240;
                break;
            case 4:
                width = 213.3;
                Height = 120;
                break;
            case 5:
                width = 213.3;
                Height = 120;
                break;
            case 6:
                width = 192;
                Height = 108;
                break;
            case 18:
                width = 320;
                Height = 240;
                break;
            case 19:
                width = 240;
                Height = 160;
                break;
            case 20:
                width = 352;
                Height = 240;
                break;
            case 21:
                width = 1;
                Height = 1;
                break;
            default:
                break;
        }

        /**
         * 不可以在主线程使用sleep等待，所以使用Thread，等待后再去掉背景
         */
        double finalHeight = Height;
        double finalWidth = width;
        // A background thread waits so the UI thread is never blocked; both view updates are
        // posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {

                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                            // The cast assumes the view sits in a RelativeLayout, which is true
                            // for the tiles inside mLyoutSurfaceFrame.
                            if (type == 20){
                                params.width = CommonUtil.getScreenWidth(mActivity)-5;
                                params.height = (int) (CommonUtil.getScreenWidth(mActivity)* (finalHeight / finalWidth));
                                ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_IN_PARENT);
                            }else if (type == 21){
                                params.width = 1;
                                params.height = 1;
                            }else {
                                params.width = CommonUtil.getScreenWidth(mActivity)/2-5;
                                params.height = (int) ((CommonUtil.getScreenWidth(mActivity)/2) * (finalHeight / finalWidth));
                            }
                            surfaceView.setLayoutParams(params);
                            surfaceView.setVisibility(View.VISIBLE);
                            for(int i = 0; i < surfaceViews.length; i++) {
                                if (surfaceView.equals(surfaceViews[i])){
                                    mPlayIv[i].setVisibility(View.GONE);
                                    // Stores the gap above the centered view inside its frame: for
                                    // example, a 600 px frame and a 368 px view give (600-368)/2 =
                                    // 116. screen() uses this as the animation offset.
                                    top[i] = (mLyoutSurfaceFrame[i].getHeight()-params.height)/2;
                                }
                            }
                        }
                    });
                    // isScreen is read when the thread runs, not when setWidthHeight was called.
                    sleep(isScreen?700:200);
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

        // Set on the calling thread before any of the posted UI work runs, so the next content()
        // call for this channel skips resizing.
        surfaceView.setTag(false);
    }


    /**
     * Stops each tile decoder and the screen decoder without releasing them. Each stop has its own
     * try, so one failure does not skip the rest.
     */
    private void stopCodec(){

        for (int i = 0;i< mediaCodecs.length;i++){
            if (mediaCodecs[i] != null){
                try {
                    mediaCodecs[i].stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mMcScreen != null){
            try {
                mMcScreen.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }




    }
    /**
     * Stops and releases every decoder. An entry is set to null only when both stop and release
     * succeed; when either throws, the entry keeps its reference.
     */
    private void releaseCodec(){
        for (int i = 0;i< mediaCodecs.length;i++){
            if (mediaCodecs[i] != null){
                try {
                    mediaCodecs[i].stop();
                    mediaCodecs[i].release();
                    mediaCodecs[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (mMcScreen != null){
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
     * Releases the tile and screen decoders, the A-law decoder and the AudioTrack. mMcVoice and
     * audioTrack keep their references, so content() must not be called afterwards.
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
     * Detects a double tap by storing each view's last click time as a tag keyed by its own id.
     * For example, clicks at 1000 and 1400 ms are 400 ms apart and toggle full screen, while
     * clicks at 1000 and 1600 ms only refresh the stored time. The method is synchronized with
     * content(), so the toggle never interleaves with frame handling.
     */
    @Override
    public synchronized void onClick(View v) {
        int index = -1;
        Long lastTime = (Long) v.getTag(v.getId());
        Long nowTime = System.currentTimeMillis();
        v.setTag(v.getId(),nowTime);

        switch(v.getId()) {

            case R.id.fragment_real_time_video_screen_ll:
                break;
            case R.id.fragment_real_time_video_first_sv:
                index = 0;
                break;
            case R.id.fragment_real_time_video_second_sv:
                index = 1;
                break;
            case R.id.fragment_real_time_video_third_sv:
                index = 2;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                index = 3;
                break;
        }
        if (index != -1 && isPlay[index]) {
            // A single tap on a playing tile shows or hides its control bar and restarts the
            // 5-second auto-hide; the message what value is the channel index.
            mLyoutControl[index].setVisibility(mLyoutControl[index].getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
            handlerControl.removeMessages(index);
            handlerControl.sendEmptyMessageDelayed(index, 5000);
        }

        if (lastTime != null){
            /**
             * 双击效果
             */
            if ((nowTime-lastTime)> 500){
            }else{
                // Clearing the stored time makes a third quick tap start a new pair instead of
                // toggling again.
                v.setTag(v.getId(),null);
                // Toggled before screen() is called, because screen() reads the new value to
                // choose enlarge or shrink.
                isScreen = isScreen?false:true;
                screen(index);
            }
        }
    }

    /**
     * Per-tile vertical offset in pixels, used as the start or end position of the enlarge and
     * shrink animations.
     */
    private int[] top = {0,0,0,0};
    /**
     * Blocks a new screen() animation until the current one ends; each onAnimationEnd clears it.
     */
    private boolean isAnimation = false;

    /**
     * To enlarge, it records the tile's top and sets weight 0 on the other three frames and on the
     * other row, so the chosen frame takes the whole pager, then animates. To shrink, it animates
     * back and afterwards restores every weight to 1 and resets the tile's layout.
     */
    private void screen(final int index) {
        if (!isAnimation){
            isAnimation = true;
            screenChannel = index;
            // The listener hears the new state and channel before any layout changes.
            onScreenListener.onScreen(isScreen,screenChannel);

            mPlayIv[index].setVisibility(View.GONE);
            final int bom = mLyoutSurfaceFrame[index].getHeight();
            if (isScreen){
                top[index] = surfaceViews[index].getTop();

                for (int i = 0 ; i < 4 ; i++){
                    if (i != index){
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLyoutSurfaceFrame[i].getLayoutParams();
                        params.weight = 0;
                        mLyoutSurfaceFrame[i].setLayoutParams(params);
                    }
                    // With index 3, channels 0 and 1 have i/2 = 0, which differs from 3/2 = 1, so
                    // row 0 collapses.
                    if (i/2 != index/2){
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLyoutHorizontal[i/2].getLayoutParams();
                        params.weight = 0;
                        mLyoutHorizontal[i/2].setLayoutParams(params);
                    }
                }

                final int finalIndex = index;
                AnimatorUtils.screen(surfaceViews[index],mActivity,top[index],bom,index, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // When the enlarge animation ends, the left margin is cleared and the tile
                        // is centered horizontally; the play icon returns if the channel is not
                        // playing.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)surfaceViews[finalIndex].getLayoutParams();
                        params.leftMargin = 0;
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        surfaceViews[finalIndex].requestLayout();
                        if (!isPlay[finalIndex]){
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
            }else{
                final int finalIndex1 = index;

                // A tile that is not playing takes its top from its current position, and the
                // animation below then starts from 0 instead.
                if (!isPlay[index]){
                    top[index] = surfaceViews[index].getTop();
                }
                AnimatorUtils.small(surfaceViews[index],mActivity,isPlay[index]?top[index]:0,bom,index, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        surfaceViews[finalIndex1].setTranslationY(0);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // A nonzero offset restores the half-width size with ratio 0.6818182,
                        // which is close to 120/176 as in setWidthHeight type 1: a 1080 px screen
                        // gives 535 x (int)(540*0.6818182) = 368. Otherwise the view wraps its
                        // content.
                        if (top[finalIndex1] != 0){
                            params.width = CommonUtil.getScreenWidth(mActivity)/2 - 5;
                            params.height = (int) ((CommonUtil.getScreenWidth(mActivity)/2) * 0.6818182f);
                        }
                        surfaceViews[finalIndex1].setLayoutParams(params);

                        // Each row is reached twice (i = 0,1 and i = 2,3). Together with every
                        // frame set back to weight 1, this restores the 2x2 grid.
                        for (int i = 0 ; i < 4 ; i++){
                            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)mLyoutHorizontal[i/2].getLayoutParams();
                            params2.weight = 1;
                            mLyoutHorizontal[i/2].setLayoutParams(params2);

                            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)mLyoutSurfaceFrame[i].getLayoutParams();
                            params1.weight = 1;
                            mLyoutSurfaceFrame[i].setLayoutParams(params1);
                        }

                        if (!isPlay[finalIndex1]){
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
            }
        }
    }



    public void setVisibility(boolean b) {
    }

    /**
     * Shows status text for a channel and clears it 3 seconds later. Removing the pending message
     * first restarts the timer on each update. The handler posts to the looper of the thread that
     * built this pager.
     */
    public void setInfo(int channel,String info){
        mInfoTv[channel].setText(info);
        handler.removeMessages(channel);
        handler.sendEmptyMessageDelayed(channel, 3000);
    }

    public Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message what value is the channel, and the modulo keeps the index within the
            // four TextViews.
            mInfoTv[msg.what%4].setText("");
        }
    };

    public Handler handlerControl = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hides the control bar of channel what%4 once its 5-second timer fires.
            mLyoutControl[msg.what%4].setVisibility(View.GONE);
        }
    };


    /**
     * Returns all four tiles to their placeholder state and marks them as not playing. If a tile
     * is full screen, the second of the two synthetic clicks finds a stored time only milliseconds
     * old, counts as a double tap and shrinks it.
     */
    public void defultBackground() {
        /**
         *  将视频画面设置回来
         */
        for(int i = 0; i< 4; i++){
            defWidthHeight(i);
            controlPlay(i,false);
        }

        if (isScreen){
            onClick(surfaceViews[screenChannel]);
            onClick(surfaceViews[screenChannel]);
        }
    }

    /**
     * setChecked does not fire the OnClickListener onToggleClick, so only this flag and the
     * toggle's look change.
     */
    public void controlPlay(int position,boolean isPlay) {
        this.isPlay[position] = isPlay;
        mTogglePlay[position].setChecked(isPlay);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int index = 0;
        for (int i = 0; i < 4; i++) {
            if (!isChecked){
                if (buttonView.getId() == mToggleVoice[i].getId()){
                    isVoice[i] = isChecked;
                    index = i;
                }
            }else{
                if (buttonView.getId() != mToggleVoice[i].getId()){
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                }else{
                    isVoice[i] = isChecked;
                    index = i;
                }
            }

            if (buttonView.getId() == mTogglePlay[i].getId()){
                isPlay[i] = isChecked;
                index = i;
            }

        }
        if(isPlay[index]){
            surfaceViews[index] .setTag(null);
            handlerControl.removeMessages(index);
            handlerControl.sendEmptyMessageDelayed(index, 5000);
        }
    }

    private View.OnClickListener onToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Click version of the toggle logic. Voice is made exclusive only when the clicked
            // view is one of the voice toggles and is now checked, which
            // Arrays.asList(...).contains checks by equals. In every other case just the matching
            // flags are set.
            int index = 0;
            boolean isChecked = ((ToggleButton)view).isChecked();
            for (int i = 0; i < 4; i++) {
                if (!isChecked || !Arrays.asList(mToggleVoice).contains(view)) {
                    if (view.getId() == mToggleVoice[i].getId()){
                        isVoice[i] = isChecked;
                        index = i;
                    }
                }else{
                    if (view.getId() != mToggleVoice[i].getId()){
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                    }else{
                        isVoice[i] = isChecked;
                        index = i;
                    }
                }

                if (view.getId() == mTogglePlay[i].getId()){
                    isPlay[i] = isChecked;
                    index = i;
                    // Turning play on clears the tag, so the next frame in content() sizes the
                    // tile and hides its play icon.
                    if (isPlay[index] ){
                        surfaceViews[index] .setTag(null);
                    }
                }

                if (view.getId() == mToggleCode[i].getId()){
                    // The code toggle only records its state in isCode.
                    isCode[i] = isChecked;
                    if (isCode[i]){

                    }

                }else if (view.getId() != mToggleCode[i].getId()){

                }

            }
            if(isPlay[index]){
                handlerControl.removeMessages(index);
                handlerControl.sendEmptyMessageDelayed(index, 5000);
            }
        }
    };

    private View.OnClickListener onCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Maps the clicked play icon to its channel, clears that tile's tag and asks the activity to
     * open the channel. The cast needs mActivity to be a MainActivity, otherwise it throws
     * ClassCastException. i is a field of the listener, so it keeps its last value between clicks.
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
            if (i!= -1){
                surfaceViews[i].setTag(null);
                ((MainActivity)mActivity).openVideo(i);
            }
        }
    };

    /**
     * 双指缩放相关
     */
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Tile under the most recent touch, -1 before any tile has been touched.
     */
    private int touchIndex = -1;
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean isScale = false;

        float factor = detector.getScaleFactor();
        LogUtil.e("scaleFactor:"+factor);
        // With no tile touched yet, isScreen is cleared first.
        if (touchIndex == -1){
            isScreen = false;
        }
        if (factor > 1.02 && !isScreen){
            isScreen = true;
            screen(touchIndex);
            isScale = true;
        }else if (factor < 0.98 && isScreen){
            isScreen = false;
            screen(touchIndex);
        }

        return isScale;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        LogUtil.i(detector.getCurrentSpan()+"");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Records which tile is touched and passes the event to the scale detector. Returning false
     * lets the view still handle the touch as a click, so onClick and the double tap keep working.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.fragment_real_time_video_first_sv:
                touchIndex =0 ;
                break;
            case R.id.fragment_real_time_video_second_sv:
                touchIndex =1 ;
                break;
            case R.id.fragment_real_time_video_third_sv:
                touchIndex =2 ;
                break;
            case R.id.fragment_real_time_video_fourth_sv:
                touchIndex =3 ;
                break;
        }
        mScaleGestureDetector.onTouchEvent(motionEvent);
        
        return false;
    }
}
