/*
 * Shows up to four live video channels in a two-by-two grid of SurfaceViews, each with its own
 * H.264 MediaCodec decoder that is configured on its surface once that surface exists, plus a
 * separate decoder created for a full-screen surface. Callers push payloads through content():
 * video frames go to the channel's decoder, G.711 A-law audio goes through an audio MediaCodec
 * into a shared AudioTrack, and type 2 and 3 payloads go through G726_32k or Adpcm straight into
 * that AudioTrack. Per-channel flags set by the toggle buttons decide what content() plays, and a
 * SurfaceView tag of null marks a tile whose size must be set on its next frame. A double click or
 * a pinch on a tile flips isScreen and runs screen() to animate that tile over the grid or back.
 * init() must run before initData(), which uses the surfaceViews array it builds, and onDestroy()
 * releases the decoders and the AudioTrack.
 */
package com.galravio.bysk_5gyunsp.view;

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

import com.galravio.bysk_5gyunsp.Adpcm.Adpcm;
import com.galravio.bysk_5gyunsp.G726.G726_32k;
import com.galravio.bysk_5gyunsp.G726.G726_state_s;
import com.galravio.bysk_5gyunsp.MainActivity;
import com.galravio.bysk_5gyunsp.R;
import com.galravio.bysk_5gyunsp.interfas.BasePager;
import com.galravio.bysk_5gyunsp.interfas.OnScreenListener;
import com.galravio.bysk_5gyunsp.utils.AnimatorUtils;
import com.galravio.bysk_5gyunsp.utils.CommonUtil;
import com.galravio.bysk_5gyunsp.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RealTimeVideoPager extends BasePager implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    private boolean[] isFrist = {true, true, true, true};
    private ViewPager mVideoViewPager;
    /**
     * The two row containers; tile i sits in row i / 2, so row 0 holds tiles 0 and 1 and row 1
     * holds tiles 2 and 3.
     */
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];
    private TextView[] mInfoTv = new TextView[4];
    private ImageView[] mPlayIv = new ImageView[4];
    /**
     * Per-tile control bars; handlerControl hides one five seconds after it was last shown or
     * touched.
     */
    private LinearLayout[] mLyoutControl = new LinearLayout[4];
    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];
    private SurfaceView mSvFirst, mSvSecond, mSvThird, mSvFourth, mSvScreen;
    private MediaCodec mMcFirst, mMcSecond, mMcThird, mMcFourth, mMcVoice;
    /**
     * Nulled by releaseSrceen, by releaseCodec, and when stop fails in the screen surface's
     * surfaceDestroyed.
     */
    private volatile MediaCodec mMcScreen;
    private LinearLayout mLlScreen;
    private ImageView mVoiceIv;
    private ToggleButton[] mToggleVoice = new ToggleButton[4];
    private ToggleButton[] mTogglePlay = new ToggleButton[4];
    private ToggleButton[] mToggleCode = new ToggleButton[4];
    private Activity mActivity;
    private View mView;
    /**
     * True while a tile is expanded; content() then drops video for every channel but
     * screenChannel. The screen surface's surfaceCreated also sets it to true.
     */
    private volatile boolean isScreen = false;
    /**
     * Channel passed to the last screen() call; -1 before any.
     */
    private int screenChannel = -1;
    private OnScreenListener onScreenListener;
    /**
     * Scratch state reused by every playVideo call for every channel; content() is synchronized,
     * so the calls it makes never overlap on these fields.
     */
    private ByteBuffer[] inputBuffers;
    private int inputBufferIndex;
    private ByteBuffer inputBuffer;
    private MediaCodec.BufferInfo bufferInfo;
    private int outputBufferIndex;
    private byte[] videoData;
    /**
     * Scratch state for playAudio, shared in the same way as the video fields above.
     */
    private ByteBuffer[] audioInputBuffers;
    private int audioInputBufferIndex;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer[] audioOutputBuffers;
    private MediaCodec.BufferInfo audioBufferInfo;
    private int audioOutputBufferIndex;
    private byte[] audioPcmData;
    private ByteBuffer audioOutputBuffer;
    private AudioTrack audioTrack;
    /**
     * One state object created in initData and passed to every type 2 decode.
     */
    G726_state_s mBitstream_state_s;
    /**
     * Per-channel flags indexed 0 to 3: isPlay gates video, isVoice gates audio, isCode is stored
     * but not read by content().
     */
    private boolean[] isPlay = new boolean[4];
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];
    /**
     * Vertical offset of each tile inside its frame, computed in setWidthHeight and used by
     * screen() as the animation start.
     */
    private int[] top = {0, 0, 0, 0};
    /**
     * Tile last touched, read by onScale; stays -1 until a tile has been touched.
     */
    private int touchIndex = -1;
    /**
     * Set when screen() starts an animation and cleared in its end callback, so a second call
     * during an animation is ignored.
     */
    private boolean isAnimation = false;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Shared click handler for the play, voice and code toggles of all four tiles; it finds the
     * clicked button by comparing its id with each channel's buttons.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = 0;
            boolean isChecked = ((ToggleButton) v).isChecked();
            for (int i = 0; i < 4; i++) {
                // Checking a voice toggle unchecks every other voice toggle, so audio plays for at
                // most one channel; unchecking, or clicking a non-voice button, only updates the
                // matching entry.
                if (!isChecked || !Arrays.asList(mToggleVoice).contains(v)) {
                    if (v.getId() == mToggleVoice[i].getId()) {
                        isVoice[i] = isChecked;
                        index = i;
                    }
                } else {
                    if (v.getId() != mToggleVoice[i].getId()) {
                        isVoice[i] = false;
                        mToggleVoice[i].setChecked(false);
                    } else {
                        isVoice[i] = isChecked;
                        index = i;
                    }
                }
                if (v.getId() == mTogglePlay[i].getId()) {
                    isPlay[i] = isChecked;
                    index = i;
                    // Clearing the tag makes the next frame content() receives for this channel
                    // resize the surface again.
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
            // For a code toggle index is not updated and stays 0; when the channel plays, its
            // control bar is scheduled to hide in five seconds, replacing any earlier pending
            // hide.
            if (isPlay[index]) {
                handlerControl.removeMessages(index);
                handlerControl.sendEmptyMessageDelayed(index, 5 * 1000);
            }
        }
    };
    private View.OnClickListener onCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    /**
     * Maps each tile's play image to its channel and asks MainActivity to open that channel. The
     * field i keeps its value between clicks and starts at -1.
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
                // A null tag makes the first frame that arrives for this channel size the surface.
                surfaceViews[i].setTag(null);
                ((MainActivity) mActivity).openVideo(i);
            }
        }
    };
    public static final int WHAT_INFO = 1000;
    public static final int WHAT_HINT = 2000;
    /**
     * The message what is the channel; the modulo keeps any value inside the four labels, so what
     * 1001 clears label 1.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mInfoTv[msg.what % 4].setText("");
        }
    };
    /**
     * Hides control bar what % 4; messages are queued per channel by onClick and the toggle
     * handlers.
     */
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };
    private SurfaceView[] surfaceViews;
    /**
     * Size given to every video decoder's format, for the grid and for the screen surface.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Static flag, cleared by onDestroy.
     */
    public static boolean realTimeIsOnResume = false;
    /**
     * Decoders for channels 0 to 3, in the same order as surfaceViews.
     */
    private MediaCodec[] mediaCodecs;

    /**
     * Only inflates the layout and creates the pinch detector; the child views are looked up later
     * in init().
     */
    public RealTimeVideoPager(Activity activity, OnScreenListener onScreenListener) {
        this.mActivity = activity;
        this.onScreenListener = onScreenListener;
        mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager, null);
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    @Override
    public View getView() {
        return mView;
    }

    /**
     * Looks up the views of all four tiles and wires their listeners: surface views get this
     * class's click handler for single and double clicks, play images get onPlayClick, and toggles
     * get onToggleClick.
     */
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

        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);

        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);

        // Array order fixes the channel index used by every other method: first surface is channel
        // 0, fourth is channel 3.
        surfaceViews = new SurfaceView[]{mSvFirst, mSvSecond, mSvThird, mSvFourth};

        for (int i = 0; i < 4; i++) {
            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            // Placeholder image shown until setWidthHeight removes it after the first frame.
            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_5gyun1);
        }
    }

    @Override
    public void initData() {
        // Built from the four mMc fields while they are still null; the loop below stores its
        // decoders in the array slots, not in those fields.
        mediaCodecs = new MediaCodec[]{mMcFirst, mMcSecond, mMcThird, mMcFourth};
        // One format object is shared by all four decoders.
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        mediaFormat.setByteBuffer("",
                ByteBuffer.wrap(new byte[]{}));
        mediaFormat.setByteBuffer("",
                ByteBuffer.wrap(new byte[]{}));
        //配置多媒体对象
        try {
            // If creating the A-law decoder fails, mMcVoice stays null and the check before
            // configure skips it.
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //配置MediaCodec
        try {
            // Each decoder is created now but configured only when its surface exists, because
            // configure needs the Surface to render into.
            for (int i = 0; i < mediaCodecs.length; i++) {
                final int finalI = i;
                surfaceViews[i].setOnTouchListener(this);
                mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);
                surfaceViews[i].getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            mediaCodecs[finalI].configure(mediaFormat, holder.getSurface(), null, 0);
                            // stop() in surfaceDestroyed returns the codec to the uninitialized
                            // state, which lets the next surfaceCreated configure and start it
                            // again on the new surface.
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
                            // A nulled slot is skipped by stopCodec and releaseCodec.
                            mediaCodecs[finalI] = null;
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        initSrceen();

        // 8000 Hz, one channel, matching the AudioTrack built below.
        MediaFormat format_audio = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        if (mMcVoice != null) {    //解码器创建失败时不播放 G711 音频
            mMcVoice.configure(format_audio, null, null, 0);
            mMcVoice.start();
        }
        int audioMinBufSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Four times the minimum buffer for 8 kHz mono 16-bit PCM gives more room before a
        // stream-mode write() blocks.
        int playBufSize = audioMinBufSize * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);

        // Started before any data arrives, so PCM written later by content() and playAudio sounds
        // at once.
        audioTrack.play();
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * Creates the full-screen decoder and binds it to mSvScreen once that surface exists; creating
     * the surface also sets isScreen to true. Any exception here is printed and leaves mMcScreen
     * as it was.
     */
    private void initSrceen() {
        try {
            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
            mediaFormat.setByteBuffer("",
                    ByteBuffer.wrap(new byte[]{}));
            mediaFormat.setByteBuffer("",
                    ByteBuffer.wrap(new byte[]{}));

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
     * Stop then release; the finally block drops the reference even when stop or release throws.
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
     * Entry point for incoming media; synchronized so the shared scratch fields and the AudioTrack
     * are used by one caller at a time. type 0 is a video frame, 1 A-law audio, 2 and 3 the two
     * custom codecs; channel must be 0 to 3.
     */
    public synchronized void content(final int type, final int channel, int frameRate, byte[] content) {
        switch (type) {
            case 0:
                videoData = content;
                if (isPlay[channel]) {
                    // While a tile is expanded, frames for the other channels are dropped before
                    // decoding.
                    if (isScreen && screenChannel != channel) {
                        return;
                    } else if (surfaceViews[channel].getTag() == null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTogglePlay[channel].setChecked(true);
                            }

                        });
                        setWidthHeight(surfaceViews[channel], isScreen ? 20 : 1);
                    }
                    playVideo(mediaCodecs[channel], content);
                } else if (surfaceViews[channel].getTag() != null) {
                    defWidthHeight(channel);
                }
                break;
            case 1:
                if (isVoice[channel]) {
                    playAudio(mMcVoice, content);
                }
                break;
            case 2:
            case 3:
                // The custom codecs play only when both voice and video are on for the channel,
                // unlike A-law, which needs only the voice flag.
                if (isVoice[channel] && isPlay[channel]) {
                    // ret is passed as the byte count to write(), so a decode must not produce
                    // more than these 1280 bytes.
                    byte[] pcmData = new byte[1280];
                    int ret = 0;
                    if (type == 2) {
                        ret = G726_32k.decoder(mBitstream_state_s, pcmData, content, 0, content.length);
                    } else if (type == 3) {
                        ret = Adpcm.decoder(content, 0, content.length, pcmData);
                    }
                    audioTrack.write(pcmData, 0, ret);
                }
                break;
        }
    }

    /**
     * Feeds one frame and renders every output buffer already available. With a timeout of 0, a
     * frame that finds no free input buffer is dropped rather than waiting.
     */
    public void playVideo(MediaCodec codc, byte[] content) {
        inputBuffers = codc.getInputBuffers();
        inputBufferIndex = codc.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            // The frame must fit in the input buffer, otherwise put() throws a
            // BufferOverflowException.
            inputBuffer.clear();
            //放入一帧数据获得数据特征显示到于surfaceview 上
            inputBuffer.put(content, 0, content.length);
            codc.queueInputBuffer(inputBufferIndex, 0, content.length,
                    System.currentTimeMillis(), 0);
        }
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = codc.dequeueOutputBuffer(bufferInfo, 0);
        // Each ready output buffer is released with render set to true, which draws it on the
        // decoder's surface; any negative status, such as try-again-later or a format change, ends
        // the loop.
        while (outputBufferIndex >= 0) {
            codc.releaseOutputBuffer(outputBufferIndex, true);
            //获取缓冲区数据
            outputBufferIndex = codc.dequeueOutputBuffer(bufferInfo, 0);
        }

    }

    /**
     * Feeds one A-law packet and writes every decoded PCM buffer already available to the
     * AudioTrack; an input that finds no free buffer is dropped.
     */
    public void playAudio(MediaCodec codc, byte[] content) {
        audioInputBuffers = codc.getInputBuffers();
        audioInputBufferIndex = codc.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(content, 0, content.length);
            codc.queueInputBuffer(audioInputBufferIndex, 0, content.length,
                    System.currentTimeMillis() / 1000, 0);
        }
        // Output buffers are fetched once per call; a buffers-changed status is negative and ends
        // the loop, so the next call fetches the new array.
        audioOutputBuffers = codc.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = codc.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            // A new array sized by the buffer info receives each output buffer's data.
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            //将解码出来的音频数据写入播放器
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            codc.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = codc.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Restores a tile to its placeholder look on the UI thread: no translation, full width,
     * centered, with the play image visible.
     */
    private void defWidthHeight(final int index) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[index].setTranslationY(0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceViews[index].setLayoutParams(lp);
                surfaceViews[index].setBackgroundResource(R.mipmap.def_video_5gyun1);
                mPlayIv[index].setVisibility(View.VISIBLE);
            }
        });
        // Cleared on the calling thread rather than in the runnable, so the next played frame
        // resizes the surface even if the runnable has not run yet.
        surfaceViews[index].setTag(null);
    }

    /**
     * 调整surface高度
     *
     * @param surfaceView
     */
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {
        double width = 1;

        double height = 1;
        LogUtil.i("type:" + type);

        switch (type) {
            case 0:
                width = 176;
                height = 120;
                break;
            case 1:
                width = 176;
                height = 120;
                break;
            case 2:
                width = 352;
                height = 120;
                break;
            case 3:
                width = 352;
                height = 240;
                break;
            case 4:
                width = 213.3;
                height = 120;
                break;
            case 5:
                width = 213.3;
                height = 120;
                break;
            case 6:
                width = 192;
                height = 108;
                break;
            case 18:
                width = 320;
                height = 240;
                break;
            case 19:
                width = 240;
                height = 160;
                break;
            case 20:
                width = 352;
                height = 240;
                break;
            case 21:
                width = 1;
                height = 1;
                break;
        }
        final double finalHeight = height;
        final double finalWidth = width;
        new Thread() {
            @Override
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams linearParams = surfaceView.getLayoutParams();
                            if (type == 20) {
                                // For a screen width of 1080 px: width 1075 and height (int)(1080
                                // * 240 / 352) = 736. The cast assumes the surface's parent is a
                                // RelativeLayout.
                                linearParams.width = CommonUtil.getScreenWidth(mActivity) - 5;
                                linearParams.height = (int) (CommonUtil.getScreenWidth(mActivity) * (finalHeight / finalWidth));
                                ((RelativeLayout.LayoutParams) linearParams).addRule(RelativeLayout.CENTER_IN_PARENT);
                            } else if (type == 21) {
                                linearParams.width = 1;
                                linearParams.height = 1;
                            } else {
                                // Half-width tile, for example on a 1080 px screen with type 1:
                                // width 535 and height (int)(540 * 120 / 176) = 368.
                                linearParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                                linearParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * (finalHeight / finalWidth));
                            }
                            surfaceView.setLayoutParams(linearParams);//使设置好的布局参数应用到控件
                            surfaceView.setVisibility(View.VISIBLE);
                            for (int i = 0; i < surfaceViews.length; i++) {
                                if (surfaceView.equals(surfaceViews[i])) {
                                    mPlayIv[i].setVisibility(View.GONE);
                                    // Offset that centers the surface in its frame; a 600 px frame
                                    // holding a 368 px surface gives a top of 116.
                                    top[i] = (mLyoutSurfaceFrame[i].getHeight() - linearParams.height) / 2;
                                }
                            }
                        }
                    });
                    // The placeholder background is removed 700 ms after the resize when expanded,
                    // otherwise after 200 ms.
                    sleep(isScreen ? 700 : 200);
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
        // Set at once on the calling thread so that the following frames in content() skip the
        // resize.
        surfaceView.setTag(false);
    }

    /**
     * Stops every existing decoder without releasing it; each stop is wrapped on its own, so one
     * failure does not keep the rest from stopping.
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
     * Stops and releases each decoder and nulls its reference; if stop or release throws, that
     * reference is kept.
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
     * Releases all video decoders, the A-law decoder and the AudioTrack, and clears the static
     * resume flag.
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
     * Synchronized click handler for the four tiles. The last click time of each view is kept in
     * its own tag under the view's id, apart from the plain tag used by content().
     */
    @Override
    public synchronized void onClick(View v) {
        Long lastTime = (Long) v.getTag(v.getId());
        Long nowTime = System.currentTimeMillis();
        v.setTag(v.getId(), nowTime);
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
                break;
        }
        if (index != -1) {
            // A single click on a playing tile toggles its control bar and restarts the
            // five-second hide timer.
            if (isPlay[index]) {
                mLyoutControl[index].setVisibility(mLyoutControl[index].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                handlerControl.removeMessages(index);
                handlerControl.sendEmptyMessageDelayed(index, 5 * 1000);
            }
        }

        // A second click within 500 ms toggles full screen
        if (lastTime != null && nowTime - lastTime <= 500) {
            // Clicks at 1000 ms and 1400 ms are 400 ms apart, so the second toggles full screen;
            // clearing the stored time means a third click at 1700 ms starts a new pair instead of
            // toggling back.
            v.setTag(v.getId(), null);
            isScreen = !isScreen;

            screen(index);

        }
    }

    /**
     * Expands or collapses the tile at index according to the current isScreen, which the caller
     * has already flipped. Calls made while isAnimation is true are ignored.
     */
    private void screen(final int index) {
        if (!isAnimation) {
            isAnimation = true;
            screenChannel = index;
            onScreenListener.onScreen(isScreen, screenChannel);

            mPlayIv[index].setVisibility(View.GONE);
            final int bom = mLyoutSurfaceFrame[index].getHeight();
            // Expanding sets weight 0 on the other three frames and on the other row, so the
            // chosen frame and its row take all the space; for index 2, row 0 drops out and row 1
            // keeps tile 2.
            if (isScreen) {
                top[index] = surfaceViews[index].getTop();
                for (int i = 0; i < 4; i++) {
                    if (i != index) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                        params.weight = 0;
                        mLyoutSurfaceFrame[i].setLayoutParams(params);
                    }
                    if (i / 2 != index / 2) {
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
                        // After the expand animation the left margin is cleared and the surface
                        // centered horizontally in its frame.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceViews[finalIndex1].getLayoutParams();
                        lp.leftMargin = 0;
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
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
                // A tile that is not playing was never sized, so its offset is read from its
                // current position; a playing tile starts from the stored top, and other tiles
                // start from 0.
                if (!isPlay[index]) {
                    top[index] = surfaceViews[index].getTop();
                }
                AnimatorUtils.small(surfaceViews[index], mActivity, isPlay[index] ? top[index] : 0, bom, index, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        surfaceViews[index].setTranslationY(0);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // A playing tile gets the half-width size again; 0.6818182 is 120 / 176,
                        // the same ratio setWidthHeight uses for type 1.
                        if (top[index] != 0) {
                            lp.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                            lp.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * 0.6818182f);
                        }
                        surfaceViews[index].setLayoutParams(lp);
                        // Weight 1 is restored on both rows and all four frames, giving back the
                        // even two-by-two grid.
                        for (int i = 0; i < 4; i++) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2].getLayoutParams();
                            params.weight = 1;
                            mLyoutHorizontal[i / 2].setLayoutParams(params);
                            params = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i].getLayoutParams();
                            params.weight = 1;
                            mLyoutSurfaceFrame[i].setLayoutParams(params);
                        }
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

    public void setVisibility(boolean isVisibility) {

    }


    /**
     * Shows a label for channel 0 to 3 and schedules it to clear in three seconds; each call
     * removes the pending clear first, so repeated calls extend the display.
     */
    public void setInfo(int channel, String info) {
        mInfoTv[channel].setText(info);
        handler.removeMessages(channel);
        handler.sendEmptyMessageDelayed(channel, 3000);
    }


    /**
     * Resets every tile to its placeholder and turns play off on all four. When a tile is
     * expanded, two onClick calls in a row fall within 500 ms, so the second acts as a double
     * click and collapses it.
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
     * setChecked does not invoke the toggle's click listener, so onToggleClick is not run here.
     */
    public void controlPlay(int index, boolean isPlay) {
        this.isPlay[index] = isPlay;
        mTogglePlay[index].setChecked(isPlay);
    }

    /**
     * Same voice and play logic as onToggleClick, applied to check changes. A checked button that
     * is not a voice toggle matches no voice entry, so all four voice flags and toggles are
     * cleared.
     */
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
            handlerControl.sendEmptyMessageDelayed(index, 5 * 1000);
        }
    }

    /**
     * Records which tile is touched for onScale and forwards the event to the pinch detector.
     * Returning false lets the view handle the event itself, so clicks still reach onClick.
     */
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
     * Pinch control: a factor above 1.02 expands the touched tile, and one below 0.98 collapses
     * it; the band between the two does nothing. Returning false keeps the detector measuring from
     * the previous baseline, so small moves add up until one threshold is crossed.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        boolean isChange = false;
        LogUtil.e("scaleFactor:" + scaleFactor);
        // With no touched tile there is nothing to collapse, so the expanded state is simply
        // cleared.
        if (touchIndex == -1 && isScreen) {
            isScreen = false;
        }
        if (scaleFactor > 1.02 && !isScreen) {
            isScreen = true;
            screen(touchIndex);
            isChange = true;
        } else if (scaleFactor < 0.98 && isScreen) {
            isScreen = false;
            screen(touchIndex);
        }
        return isChange;
    }

    /**
     * Returning true lets the gesture continue, so onScale is called for the following moves.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtil.i("" + detector.getCurrentSpan());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
