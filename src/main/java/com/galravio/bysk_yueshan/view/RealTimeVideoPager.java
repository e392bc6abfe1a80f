/*
 * Shows up to four live H.264 video channels in a two-by-two grid of SurfaceViews, plus one extra
 * full-screen surface with its own decoder. Each grid channel gets a MediaCodec decoder that is
 * configured against its surface only once that surface exists. Incoming packets enter through
 * content(), which sends video to the channel's decoder via playVideo and sends audio either
 * through a G.711 A-law MediaCodec (playAudio) or through the software G.726/ADPCM decoders into
 * one shared AudioTrack. The per-channel isPlay and isVoice flags, driven by toggle buttons,
 * decide what gets decoded, and a null SurfaceView tag marks a channel whose display size must be
 * set again. Double taps and pinch gestures call screen() to animate one channel to full screen
 * and back; init() must run before initData(), and onDestroy() releases the codecs and the
 * AudioTrack.
 */
package com.galravio.bysk_yueshan.view;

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

import com.galravio.bysk_yueshan.Adpcm.Adpcm;
import com.galravio.bysk_yueshan.G726.G726_32k;
import com.galravio.bysk_yueshan.G726.G726_state_s;
import com.galravio.bysk_yueshan.MainActivity;
import com.galravio.bysk_yueshan.R;
import com.galravio.bysk_yueshan.interfas.BasePager;
import com.galravio.bysk_yueshan.interfas.OnScreenListener;
import com.galravio.bysk_yueshan.utils.AnimatorUtils;
import com.galravio.bysk_yueshan.utils.CommonUtil;
import com.galravio.bysk_yueshan.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RealTimeVideoPager extends BasePager implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Host activity, used to inflate the layout, post view changes to the UI thread, read the
     * screen width and open channels.
     */
    private Activity mActivity;

    private View mView;

    private SurfaceView mSvFirst, mSvSecond, mSvThird, mSvFourth, mSvScreen;

    // 解码器
    private volatile MediaCodec mMcScreen;

    /**
     * mMcVoice is the G.711 A-law audio decoder; the decoders actually used for the four channels
     * are kept in the mediaCodecs array that initData fills.
     */
    private MediaCodec mMcFirst, mMcSecond, mMcThird, mMcFourth, mMcVoice;

    /**
     * Per-channel vertical offset of the video surface inside its frame, used as the start or end
     * position of the full-screen animations; setWidthHeight sets it to the offset that centers
     * the surface.
     */
    private int[] top = {0, 0, 0, 0}; // 记录全屏和还原所需的高度

    private boolean[] isPlay = new boolean[4]; // 是否播放

    private boolean[] isVoice = new boolean[4]; // 是否播放声音

    private boolean[] isCode = new boolean[4];

    private TextView[] mInfoTv = new TextView[4];

    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];

    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];

    private ImageView[] mPlayIv = new ImageView[4];

    private LinearLayout[] mLyoutControl = new LinearLayout[4];

    private ToggleButton[] mToggleVoice = new ToggleButton[4];

    private ToggleButton[] mTogglePlay = new ToggleButton[4];

    private ToggleButton[] mToggleCode = new ToggleButton[4];

    private LinearLayout mLlScreen;

    private ViewPager mVideoViewPager;

    private SurfaceView[] surfaceViews;

    private boolean[] isFrist = {true, true, true, true};

    private ImageView mVoiceIv;

    /**
     * Read by content() on the packet-delivery thread and written by click, gesture and surface
     * callbacks, hence volatile.
     */
    private volatile boolean isScreen = false; // 是否全屏

    /**
     * Stays -1 until screen() first runs; defultBackground uses it to index surfaceViews.
     */
    private int screenChannel = -1; // 全屏的视频通道

    private OnScreenListener onScreenListener; // 全屏和取消全屏的回调

    /**
     * Static flag shared across instances; here it is only cleared, in onDestroy.
     */
    public static boolean realTimeIsOnResume = false;

    public static final int WHAT_INFO = 1000;

    public static final int WHAT_HINT = 2000;

    /**
     * Channel index of the last touched grid surface, recorded in onTouch so onScale knows which
     * channel to enlarge; -1 until a grid surface is touched.
     */
    private int touchIndex = -1;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Set while a full-screen or restore animation runs, so screen() ignores further requests
     * until onAnimationEnd clears it.
     */
    private boolean isAnimation = false; // 是否在执行动画

    /**
     * The layout is inflated here, but its child views are only looked up in init(), so init()
     * must be called before anything touches the arrays.
     */
    public RealTimeVideoPager(Activity mActivity, OnScreenListener onScreenListener) {
        this.mActivity = mActivity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager, null);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void init() {


        // The two horizontal rows of the grid: channels 0 and 1 are in row 0, channels 2 and 3 in
        // row 1, which screen() relies on through i / 2.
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

        // Grid surfaces report clicks to onClick, which times successive clicks to detect a double
        // tap.
        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);

        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);

        // The order of this array fixes the channel index 0 to 3 that every other per-channel
        // array and the content() channel argument share.
        surfaceViews = new SurfaceView[]{mSvFirst, mSvSecond, mSvThird, mSvFourth};
        for (int i = 0; i < 4; i++) {

            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            // Placeholder image shown until setWidthHeight clears the background after the first
            // frame of a channel arrives.
            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_yueshan1);
        }

    }

    @Override
    public void initData() {

        // The four fields are still null when copied here, so the loop below fills the array slots
        // directly with new decoders.
        mediaCodecs = new MediaCodec[]{mMcFirst, mMcSecond, mMcThird, mMcFourth};
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
        try {
            // If the A-law decoder cannot be created, mMcVoice stays null and the configure step
            // below is skipped.
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (int i = 0; i < mediaCodecs.length; i++) {
                // Each grid surface also feeds touches to onTouch for pinch detection.
                surfaceViews[i].setOnTouchListener(this);
                // The decoder is created now but cannot be configured yet, because its output
                // Surface only exists once surfaceCreated fires.
                mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);
                final int finalI = i;
                surfaceViews[i].getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            // Configuring and starting happen again every time the surface is
                            // recreated; this works because stop() in surfaceDestroyed returns the
                            // codec to its uninitialized state.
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
                            // When stop fails, the slot is nulled so releaseCodec and stopCodec
                            // skip it.
                            mediaCodecs[finalI] = null;
                        }
                    }
                });
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sets up the separate full-screen decoder the same way, tied to mSvScreen.
        initSrceen();
        // 8 kHz mono A-law input for mMcVoice, which has no output surface.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        if (mMcVoice != null) {    //解码器创建失败时不播放 G711 音频
            mMcVoice.configure(format, null, null, 0);
            mMcVoice.start();
        }
        // Four times the platform minimum buffer for 8 kHz mono 16-bit PCM; for example, a minimum
        // of 640 bytes gives a 2560-byte track buffer.
        int bufFreq = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        // 第一个参数音频流类型，第二个参数为采样率，第三个参数声道，第四个参数采样精度，第五个参数buffer的大小， 第六个参数模式，0为静态，1为流式
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 2, 2, bufFreq, 1);
        // The track starts playing at once, so every later write() is heard as soon as the data
        // reaches it.
        audioTrack.play();
        // One G.726 decoder state is created here and passed to every type-2 decode in content(),
        // whichever channel the packet comes from.
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * 初始化全屏
     */
    private void initSrceen() {
        try {
            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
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
                    // On destruction only stop() is called, so the same decoder can be configured
                    // again when the surface comes back.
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
     * 释放全屏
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

    // 分包相关---MediaCodec
    private byte[] videoData;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private int inputBufferIndex;
    private int audioInputBufferIndex;
    private int outputBufferIndex;
    private int audioOutputBufferIndex;
    private ByteBuffer inputBuffer;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer audioOutputBuffer;
    private MediaCodec[] mediaCodecs;
    private MediaCodec.BufferInfo audioBufferInfo;
    private byte[] audioPcmData;
    private AudioTrack audioTrack;
    G726_state_s mBitstream_state_s;

    /**
     * Packet entry point: type 0 is H.264 video, 1 is G.711 A-law, 2 is G.726 32k and 3 is ADPCM.
     * channel must be 0 to 3. It is synchronized so that frames from different channels do not
     * interleave on the shared codec scratch fields.
     */
    public synchronized void content(int type, final int channel, int frameRate, byte[] result) {
        switch (type) {
            case 0: // 视频
                videoData = result;
                // 该通道停止播放,恢复默认
                if (!isPlay[channel]) {
                    if (surfaceViews[channel].getTag() != null) {
                        defWidthHeight(channel);
                    }
                    break;
                }
                // 全屏显示一个画面,其他不处理
                if (isScreen && screenChannel != channel) {
                    break;
                }
                // A null tag marks the first frame since a reset: the play toggle is checked on
                // the UI thread and the surface is sized, at full-screen size (type 20) when
                // isScreen is set, otherwise at the grid size (type 1).
                if (surfaceViews[channel].getTag() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTogglePlay[channel].setChecked(true);
                        }
                    });
                    // setWidthHeight sets the tag to false before returning, so this block runs
                    // only once per reset.
                    setWidthHeight(surfaceViews[channel], isScreen ? 20 : 1);
                }
                // Every video frame reaches the decoder, including the first frame after a reset,
                // which triggers the resize.
                playVideo(mediaCodecs[channel], result);
                break;
            case 1:
                // A-law audio goes through the MediaCodec path and is played only when the
                // channel's voice toggle is on, whatever its play state.
                if (isVoice[channel]) {
                    playAudio(mMcVoice, result);
                }
                break;
            case 2: // G726_32K
            case 3:
                if (isVoice[channel] && isPlay[channel]) {
                    // 1280 bytes, room for 640 16-bit PCM samples; only the byte count returned by
                    // the decoder is written.
                    byte[] speechData = new byte[320 * 4];
                    int datasize = 0;
                    if (type == 2) {
                        datasize = G726_32k.decoder(mBitstream_state_s, speechData, result, 0, result.length);
                    } else if (type == 3) {
                        datasize = Adpcm.decoder(result, 0, result.length, speechData);
                    } else {
                        break;
                    }
                    // Writes the decoded PCM to the shared AudioTrack, which already plays at 8
                    // kHz mono.
                    audioTrack.write(speechData, 0, datasize);
                }
                break;
        }
    }

    /**
     * 解码并显示视频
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
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        // Any negative index, such as try-again-later or a format or buffer change notice, ends
        // the drain loop.
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * 播放声音
     *
     * @param data
     */
    public void playAudio(MediaCodec mediaCodec, byte[] data) {
        audioInputBuffers = mediaCodec.getInputBuffers();
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(data, 0, data.length);
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }
        // The output buffer array is fetched once before draining; indices returned by
        // dequeueOutputBuffer index into it.
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            // The copy is sized by bufferInfo.size, so each chunk written to the track holds
            // exactly the bytes the codec produced.
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);// BufferInfo内定义了此数据块的大小
            audioOutputBuffer.clear();// 数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Restores a channel to its idle look: zero translation, full-width centered layout,
     * placeholder background and visible play icon. The view changes are posted to the UI thread,
     * but the tag is cleared at once on the calling thread.
     */
    private void defWidthHeight(final int index) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[index].setTranslationY(0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceViews[index].setLayoutParams(params);
                surfaceViews[index].setBackgroundResource(R.mipmap.def_video_yueshan1);
                mPlayIv[index].setVisibility(View.VISIBLE);
            }
        });
        surfaceViews[index].setTag(null);
    }

    /**
     * 设置显示大小
     *
     * @param surfaceView
     * @param type
     */
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {
        double videoHeight = 1;
        double videoWidth = 1;
        LogUtil.i("type:" + type);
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
            default:
                break;
        }
        final double finalVideoHeight = videoHeight;
        final double finalVideoWidth = videoWidth;
        // A helper thread is used only to delay: it posts the resize, sleeps 700 ms in full screen
        // or 200 ms otherwise, then clears the placeholder background, so the image stays visible
        // until decoded frames can cover it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                                params.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * (finalVideoHeight / finalVideoWidth));
                            }

                            surfaceView.setLayoutParams(params);
                            surfaceView.setVisibility(View.VISIBLE);
                            for (int i = 0; i < surfaceViews.length; i++) {
                                if (surfaceView.equals(surfaceViews[i])) {
                                    mPlayIv[i].setVisibility(View.GONE);
                                    // Offset that centers the resized surface in its frame,
                                    // measured from the frame's current height; screen() uses it
                                    // as the animation's start or end.
                                    top[i] = (mLyoutSurfaceFrame[i].getHeight() - params.height) / 2;
                                }
                            }
                        }
                    });
                    this.sleep(isScreen ? 700 : 200);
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
        };
        thread.start();
        // A false (non-null) tag tells content() that this channel is already sized.
        surfaceView.setTag(false);
    }

    /**
     * 停止解码器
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
     * 释放解码器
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
     * Both handlers bind to the looper of the thread that builds the pager. msg.what carries the
     * channel index, and % 4 keeps it inside the arrays; this handler clears the channel's info
     * text.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mInfoTv[msg.what % 4].setText("");
        }
    };
    /**
     * Hides a channel's control bar; onClick and the toggle listeners post to it with a 5-second
     * delay.
     */
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };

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
     * 两次点击间隔不超过此值视为双击
     */
    private static final int BETWEENTIME = 500;

    @Override
    public synchronized void onClick(View v) {
        Long time = (Long) v.getTag(v.getId());
        Long newTime = System.currentTimeMillis();
        v.setTag(v.getId(), newTime);
        int index = -1;
        switch (v.getId()) {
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
            case R.id.fragment_real_time_video_screen_ll:
                index = -1;
                break;
        }
        if (index != -1 && isPlay[index]) {
            mLyoutControl[index].setVisibility(mLyoutControl[index].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            handlerControl.removeMessages(index);
            handlerControl.sendEmptyMessageDelayed(index, 5000);
        }

        if (time != null && newTime - time <= BETWEENTIME) {
            v.setTag(v.getId(), null);
            isScreen = !isScreen;
            screen(index);
        }
    }

    /**
     * @param index 当前屏幕index
     */
    private void screen(int index) {
        if (!isAnimation) {
            isAnimation = true;
            screenChannel = index;
            onScreenListener.onScreen(isScreen, screenChannel);
            mPlayIv[index].setVisibility(View.GONE);
            int bom = mLyoutSurfaceFrame[index].getHeight();
            if (isScreen) {
                // Saves the surface's current top so the restore animation can return it there.
                top[index] = surfaceViews[index].getTop();
                for (int i = 0; i < 4; i++) {
                    if (i != index) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                        params.weight = 0;
                        mLyoutSurfaceFrame[i].setLayoutParams(params);
                    }
                    // Channels in the other row are hidden by zeroing that row's weight, so the
                    // chosen channel's row takes the full height.
                    if (i / 2 != index / 2) { // 非同一水平
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                        params.weight = 0;
                        mLyoutHorizontal[i / 2].setLayoutParams(params);
                    }
                }
                final int finalIndex1 = index;
                AnimatorUtils.screen(surfaceViews[index], mActivity, top[index], bom, index, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once enlarged, the surface is centered horizontally with no left margin.
                        final RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) surfaceViews[finalIndex1].getLayoutParams();
                        params1.leftMargin = 0;
                        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        surfaceViews[finalIndex1].requestLayout();
                        if (!isPlay[finalIndex1]) {
                            mPlayIv[finalIndex1].setVisibility(View.VISIBLE);
                        }
                        isAnimation = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                final int finalIndex = index;
                // A channel that is not playing has no top from setWidthHeight, so its current
                // position is recorded here, and the restore animation below then starts from 0.
                if (!isPlay[finalIndex]) {
                    top[finalIndex] = surfaceViews[finalIndex].getTop();
                }
                AnimatorUtils.small(surfaceViews[index], mActivity, isPlay[finalIndex] ? top[finalIndex] : 0,
                        bom, index, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                surfaceViews[finalIndex].setTranslationY(0);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                // If the channel had a centered offset, it gets back its grid
                                // size: half the screen width with ratio 0.6818182 (120 / 176),
                                // for example 535 × 368 on a 1080-pixel screen.
                                if (top[finalIndex] != 0) {
                                    params.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                                    params.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * 0.6818182f);
                                }
                                surfaceViews[finalIndex].setLayoutParams(params);
                                for (int i = 0; i < 4; i++) {
                                    LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                                    params3.weight = 1;
                                    mLyoutHorizontal[i / 2].setLayoutParams(params3);
                                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                                    params1.weight = 1;
                                    mLyoutSurfaceFrame[i].setLayoutParams(params1);
                                }

                                // A channel that is not playing shows its play icon again once it
                                // is back in the grid.
                                if (!isPlay[finalIndex]) {
                                    mPlayIv[finalIndex].setVisibility(View.VISIBLE);
                                }
                                isAnimation = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
            }
        }
    }

    private View.OnClickListener onCodeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Handles voice and play toggles by matching the clicked view's id against each channel's
     * buttons. Turning a voice toggle on unchecks every other voice toggle, so only one channel's
     * audio plays at a time. Turning play on nulls the surface tag so the next frame resizes the
     * surface. index falls back to 0 when no channel matches.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isChecked = ((ToggleButton) v).isChecked();
            int index = 0;
            for (int i = 0; i < 4; i++) {
                if (!isChecked || !Arrays.asList(mToggleVoice).contains(v)) {
                    if (v.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = isChecked;
                        index = i;
                    }
                } else {
                    // 同一时间只打开一路声音
                    if (v.getId() != mToggleVoice[i].getId()) {
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                    } else {
                        isVoice[i] = isChecked;
                        index = i;
                    }
                }
                // isPlay gates decoding in content(); the tag reset makes the next arriving frame
                // size the surface and check this toggle.
                if (v.getId() == mTogglePlay[i].getId()) {
                    isPlay[i] = isChecked;
                    index = i;
                    if (isPlay[index]) {
                        surfaceViews[index].setTag(null);
                    }
                }
                if (v.getId() == mToggleCode[i].getId()) {
                    isCode[i] = isChecked;
                    if (isCode[i]) {
                    }
                } else if (v.getId() != mToggleCode[i].getId()) {
                }
            }
            // Restarts the 5-second auto-hide of the channel's control bar.
            if (isPlay[index]) {
                handlerControl.removeMessages(index);
                handlerControl.sendEmptyMessageDelayed(index, 5000);
            }
        }
    };

    /**
     * 点击播放按钮打开对应通道的视频
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {
        int i = -1;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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

    //--------------------------装入数据
    public void setVisibility(boolean visibility) {
    }

    /**
     * 更新数据
     */
    public void setInfo(int index, String info) {
        mInfoTv[index].setText(info);
        handler.removeMessages(index);
        handler.sendEmptyMessageDelayed(index, 3000);
    }

    /**
     * Resets all four channels to idle and unchecks play; if one channel is enlarged, two
     * back-to-back onClick calls on it fall within the 500 ms window and count as a double tap,
     * which takes it out of full screen.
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
     * Keeps the flag and its toggle button in step, so content() and the UI agree on whether the
     * channel plays.
     */
    public void controlPlay(int index, boolean play) {
        isPlay[index] = play;
        mTogglePlay[index].setChecked(play);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = 0;
        for (int i = 0; i < 4; i++) {
            if (!isChecked) {
                if (buttonView.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = isChecked;
                    index = i;
                }
            } else {
                if (buttonView.getId() != mToggleVoice[i].getId()) {
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                } else {
                    isVoice[i] = isChecked;
                    index = i;
                }
            }
            if (buttonView.getId() == mTogglePlay[i].getId()) {
                isPlay[i] = isChecked;
                index = i;
            }
        }
        if (isPlay[index]) {
            surfaceViews[index].setTag(null);
            handlerControl.removeMessages(index);
            handlerControl.sendEmptyMessageDelayed(index, 5000);
        }
    }

    /**
     * Every decoder, grid and full screen, is created for this type with the 320 × 240 format
     * below.
     */
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    private static final int VIDEO_HEIGHT = 240; // 视频分辨率
    private static final int VIDEO_WIDTH = 320; // 视频分辨率

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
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
     * 双指放大进入全屏,缩小退出全屏
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        LogUtil.e("scaleFactor:" + scaleFactor);
        // Without a touched channel, full-screen state is cleared before the thresholds are
        // checked.
        if (touchIndex == -1) {
            isScreen = false;
        }
        boolean b = false;
        if (scaleFactor > 1.02 && !isScreen) {
            b = true;
            isScreen = true;
            screen(touchIndex);
        } else if (scaleFactor < 0.98 && isScreen) {
            isScreen = false;
            screen(touchIndex);
        }
        return b;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtil.i("" + detector.getCurrentSpan());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

}
