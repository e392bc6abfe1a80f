/*
 * Shows four live video channels as tiles plus a full-screen mode, decoding H.264 frames onto each
 * tile's surface and playing one channel's audio. Incoming packets arrive through content, which
 * routes video to the channel's decoder in mediaCodecs and audio to the G.711 decoder, the G.726
 * decoder or the ADPCM decoder, with all PCM ending in one shared AudioTrack. init must run before
 * initData, because initData attaches decoder callbacks to the surface views that init looks up.
 * Per-channel flags (isPlay, isVoice, isScreen and the surface view tag) are shared by the packet
 * path and the click, toggle and pinch handlers, which also drive the expand and shrink animations
 * in screen.
 */
package com.galravio.bysk_weimai.view;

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

import com.galravio.bysk_weimai.Adpcm.Adpcm;
import com.galravio.bysk_weimai.G726.G726_32k;
import com.galravio.bysk_weimai.G726.G726_state_s;
import com.galravio.bysk_weimai.MainActivity;
import com.galravio.bysk_weimai.R;
import com.galravio.bysk_weimai.interfas.BasePager;
import com.galravio.bysk_weimai.interfas.OnScreenListener;
import com.galravio.bysk_weimai.utils.AnimatorUtils;
import com.galravio.bysk_weimai.utils.CommonUtil;
import com.galravio.bysk_weimai.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 实时视频的省略图的界面
 *
 */
public class RealTimeVideoPager extends BasePager implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private ViewPager mVideoViewPager;
    private boolean[] isFrist = new boolean[]{true,true,true,true};
    private static final String MIME_TYPE = "video/avc";// 输出avc视频
    private MediaCodec mMcFirst, mMcSecond, mMcThird, mMcFourth, mMcVoice;// 视频解码器
    private volatile MediaCodec mMcScreen;
    private static final int VIDEO_WIDTH = 320; // 视频的尺寸
    private static final int VIDEO_HEIGHT = 240;
    private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];
    private TextView[] mInfoTv = new TextView[4];
    private ImageView[] mPlayIv = new ImageView[4];
    private LinearLayout[] mLyoutControl = new LinearLayout[4];
    private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];
    private ToggleButton[] mToggleVoice = new ToggleButton[4];
    private ToggleButton[] mTogglePlay = new ToggleButton[4];
    private ToggleButton[] mToggleCode = new ToggleButton[4];
    private SurfaceView mSvScreen;
    private LinearLayout mLlScreen;
    /**
     * Written by the full-screen surface callback, by double taps and by pinches; read by content
     * to drop frames from channels other than screenChannel, so it is volatile.
     */
    private volatile boolean isScreen = false;//全屏
    /**
     * Channel shown full screen; it stays -1 until screen runs the first time.
     */
    private int screenChannel = -1;
    /**
     * Indexed by channel 0 to 3; isPlay gates video rendering and, with isVoice, G.726 and ADPCM
     * audio.
     */
    private boolean[] isPlay = new boolean[4];
    private boolean[] isVoice = new boolean[4];
    private boolean[] isCode = new boolean[4];
    /**
     * 用户是否在视频监控界面
     */
    public static boolean realTimeIsOnResume = false;
    private OnScreenListener onScreenListener;
    private Activity mActivity;
    private View mView;
    private SurfaceView[] surfaceViews;
    /**
     * Per-channel vertical offset of the surface inside its frame, passed to the expand and shrink
     * animations as the start position.
     */
    private int[] top = new int[]{0, 0, 0, 0};

    /**
     * Inflates the layout at once, but views are looked up only in init, so init must be called
     * before initData or any handler.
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

    private SurfaceView mSvFirst;
    private SurfaceView mSvSecond;
    private SurfaceView mSvThird;
    private SurfaceView mSvFourth;

    @Override
    public void init() {
        mLyoutHorizontal[0] = (LinearLayout) mView.findViewById(R.id.fragment_real_time_video_ll1);
        mLyoutHorizontal[1] = (LinearLayout) mView.findViewById(R.id.fragment_real_time_video_ll2);
        //四个视频播放框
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
        // All four entries resolve the same view id, so they refer to the same toggle.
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

        // Tile clicks go to onClick, which toggles controls and detects double taps.
        mSvFirst.setOnClickListener(this);
        mSvSecond.setOnClickListener(this);
        mSvThird.setOnClickListener(this);
        mSvFourth.setOnClickListener(this);

        mPlayIv[0].setOnClickListener(onPlayClick);
        mPlayIv[1].setOnClickListener(onPlayClick);
        mPlayIv[2].setOnClickListener(onPlayClick);
        mPlayIv[3].setOnClickListener(onPlayClick);
        // Order in this array fixes the channel number that every other method uses to index the
        // per-channel arrays.
        surfaceViews = new SurfaceView[]{
                mSvFirst, mSvSecond, mSvThird, mSvFourth
        };
        for (int i = 0; i < 4; i++) {
            mTogglePlay[i].setOnClickListener(onToggleClick);
            mToggleVoice[i].setOnClickListener(onToggleClick);
            mToggleCode[i].setOnClickListener(onToggleClick);
            surfaceViews[i].setBackgroundResource(R.mipmap.def_video_weimai1);
        }
    }

    private byte[] videoData, audioPcmData;
    private MediaCodec[] mediaCodecs;

    @Override
    public void initData() {
        // The array receives the current values of the named fields; the loop below stores each
        // new decoder into the array slot only, so later code reaches the decoders through
        // mediaCodecs.
        mediaCodecs = new MediaCodec[]{
                mMcFirst, mMcSecond, mMcThird, mMcFourth
        };
        // Shared 320x240 AVC format that each tile's decoder is configured with once its surface
        // exists.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);// 视频输出格式
        byte[] header_sps = {};// sps
        byte[] header_pps = {};// pps
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_sps));
        mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_pps));
        try {
            // A failure here leaves mMcVoice null, which disables G.711 playback below but not the
            // other audio paths.
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An IOException on one channel ends the loop, so later channels get neither a decoder
            // nor a surface callback.
            for (int i = 0; i < mediaCodecs.length; i++) {
                // Touches go to onTouch, which records the tile and feeds the pinch detector.
                surfaceViews[i].setOnTouchListener(this);
                mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);
                final int finalI = i;
                // A decoder can only render once it has a Surface, so configure and start wait for
                // surfaceCreated rather than running here.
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
                        // The decoder is stopped, not released, when the surface goes away, so it
                        // can be configured again when the surface returns; a failed stop drops
                        // the slot to null.
                        try {
                            mediaCodecs[finalI].stop();
                            LogUtil.i("stop");
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaCodecs[finalI] = null;
                        }

                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The full-screen decoder and its surface callback are set up after the four tile
        // decoders.
        initSrceen();
        // G.711 A-law is 8000 Hz mono; the decoder has no surface, so its PCM output is read back
        // and written to audioTrack in playAudio.
        MediaFormat videoFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        if (mMcVoice != null) {    //解码器创建失败时不播放 G711 音频
            mMcVoice.configure(videoFormat, null, null, 0);
            mMcVoice.start();
        }
        // Four times the minimum buffer gives the stream room for uneven packet arrival; all three
        // audio paths write 16-bit mono PCM at 8000 Hz into this one track.
        int bufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // The track plays from here on, so later writes are heard as soon as they are queued.
        audioTrack.play();
        // One G.726 decoder state is kept for the whole session and reused for every G.726 packet.
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * Builds the full-screen decoder the same way as the tile decoders and binds it to mSvScreen's
     * surface lifecycle; any exception during setup is only printed.
     */
    private void initSrceen() {
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);// 视频输出格式
            byte[] header_sps = {};// sps
            byte[] header_pps = {};// pps
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_sps));
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(header_pps));
            mMcScreen = MediaCodec.createDecoderByType(MIME_TYPE);
            mSvScreen.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMcScreen.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMcScreen.start();
                    // isScreen becomes true once the full-screen surface is first created.
                    isScreen = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (mSvScreen != null) {
                        try {
                            // The full-screen decoder is stopped but kept, so it can be configured
                            // again if the surface is recreated; a failed stop clears it.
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
     * The finally block clears mMcScreen even when stop or release throws, so a second call does
     * nothing.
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
     * 0视频 1、2、3 音频
     *
     * @param result
     */
    public synchronized void content(int dataType, final int channel, int frameRate, byte[] result) {
        // Synchronized so packets for different channels cannot interleave their use of the shared
        // buffer fields in playVideo and playAudio.
        switch (dataType) {
            case 0:
                // The surface view tag marks sizing: null means the tile has not been sized for
                // video yet, and setWidthHeight sets it to false once sized.
                videoData = result;
                // A channel that is not playing drops its frames; if it was sized, it is put back
                // to the placeholder look.
                if (!isPlay[channel]) {
                    if (surfaceViews[channel].getTag() != null) {
                        defWidthHeight(channel);
                    }
                    break;
                }
                // In full-screen mode only the full-screen channel's frames are decoded, all
                // others are dropped.
                if (isScreen && screenChannel != channel) {
                    break;
                }
                // The first frame after play starts, or after the tag was cleared, checks the play
                // toggle on the UI thread and sizes the tile, with type 20 in full screen and type
                // 1 otherwise.
                if (surfaceViews[channel].getTag() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTogglePlay[channel].setChecked(true);
                        }
                    });
                    setWidthHeight(surfaceViews[channel], isScreen ? 20 : 1);

                }
                playVideo(mediaCodecs[channel], result);
                break;
            case 1:
                // G.711 packets only play for the channel whose voice is on; if mMcVoice was never
                // created this call would fail, so the voice decoder must exist.
                if (isVoice[channel]) {
                    playAudio(mMcVoice, result);
                }
                break;
            case 2:
            case 3:
                // G.726 and ADPCM need both voice and playback on for the channel.
                if (isVoice[channel] && isPlay[channel]) {
                    // Decoders write into a fixed 1280-byte PCM buffer, and only the returned
                    // length is sent to the track.
                    byte[] speech_data = new byte[1280];
                    int decodeLen = 0;
                    if (dataType == 2) {
                        decodeLen = G726_32k.decoder(mBitstream_state_s, speech_data, result, 0, result.length);
                    } else if (dataType == 3) {
                        decodeLen = Adpcm.decoder(result, 0, result.length, speech_data);
                    }
                    audioTrack.write(speech_data, 0, decodeLen);
                }
                break;
        }
    }

    private MediaCodec.BufferInfo bufferInfo, audioBufferInfo;
    private ByteBuffer[] inputBuffers, audioInputBuffers, audioOutputBuffers;
    private ByteBuffer inputBuffer, audioInputBuffer, audioOutputBuffer;
    private AudioTrack audioTrack;
    private int outputBufferIndex, inputBufferIndex, audioOutputBufferIndex, audioInputBufferIndex;

    /**
     * 视频播放
     *
     * @param mediaCodec
     * @param data
     */
    public void playVideo(MediaCodec mediaCodec, byte[] data) {
        // Non-blocking: with a timeout of 0, if no input buffer is free the frame is dropped
        // rather than waiting.
        inputBuffers = mediaCodec.getInputBuffers();// 获取索引列表
        inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            // Timestamps are taken from the wall clock in milliseconds at queue time, not from the
            // stream.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis(), 0);
        }
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        // Drains every output buffer ready now and renders each to the surface by passing true;
        // anything not ready yet is picked up on a later call.
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * 音频播放
     *
     * @param mediaCodec
     * @param data
     */
    public void playAudio(MediaCodec mediaCodec, byte[] data) {
        // Same feed-then-drain pattern as playVideo, except decoded output is copied out as PCM
        // instead of rendered.
        audioInputBuffers = mediaCodec.getInputBuffers();// 获取索引列表
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(data, 0, data.length);
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }
        // Output buffers are fetched once before the drain loop and indexed by the dequeued index.
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            // 播放部分
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);// 释放
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * 恢复默认宽高
     */
    private void defWidthHeight(final int i) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceViews[i].setTranslationY(0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                surfaceViews[i].setLayoutParams(layoutParams);
                surfaceViews[i].setBackgroundResource(R.mipmap.def_video_weimai1);
                mPlayIv[i].setVisibility(View.VISIBLE);
            }
        });
        // Clearing the tag here, rather than inside the Runnable, means the next played frame of
        // this channel resizes the tile again.
        surfaceViews[i].setTag(null);
    }

    /**
     * 根据不同的清晰度进行重新设置长宽
     *
     * @param type
     */
    private void setWidthHeight(final SurfaceView surfaceView, final int type) {

        // Each type picks a width and height pair whose ratio sets the tile's aspect; only the
        // ratio is used below, and unknown types keep 1 by 1.
        double width = 1, height = 1;
        LogUtil.i("type:" + type);
        switch (type) {
            case 0:
                width = 176.0;
                height = 120.0;
                break;
            case 1:
                width = 176.0;
                height = 120.0;
                break;
            case 2:
                width = 352.0;
                height = 120.0;
                break;
            case 3:
                width = 352.0;
                height = 240.0;
                break;
            case 4:
                width = 213.3;
                height = 120.0;
                break;
            case 5:
                width = 213.3;
                height = 120.0;
                break;
            case 6:
                width = 192.0;
                height = 108.0;
                break;
            case 18:
                width = 320.0;
                height = 240.0;
                break;
            case 19:
                width = 240.0;
                height = 160.0;
                break;
            case 20:
                width = 352.0;
                height = 240.0;
                break;
            case 21:
                width = 1;
                height = 1;
                break;
        }
        final double finalHeight = height;
        final double finalWidth = width;
        // A background thread is used only so the 700 or 200 ms sleep before clearing the
        // placeholder does not block the caller.
        new Thread() {
            @Override
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                            // Type 20 fills the screen width less 5 px: on a 1080 px screen, width
                            // is 1075 and height is 1080 * (240.0 / 352.0), which truncates to
                            // 736.
                            if (type == 20) {
                                params.width = CommonUtil.getScreenWidth(mActivity) - 5;
                                params.height = (int) (CommonUtil.getScreenWidth(mActivity) * (finalHeight / finalWidth));
                                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
                            } else if (type == 21) {
                                params.width = 1;
                                params.height = 1;
                            } else {
                                // Other types fill half the screen: on a 1080 px screen, width is
                                // 535 and height is 540 * (120.0 / 176.0), which truncates to 368.
                                params.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                                params.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * (finalHeight / finalWidth));
                            }
                            surfaceView.setLayoutParams(params);
                            surfaceView.setVisibility(View.VISIBLE);
                            for (int i = 0; i < surfaceViews.length; i++) {
                                if (surfaceView.equals(surfaceViews[i])) {
                                    mPlayIv[i].setVisibility(View.GONE);
                                    // Records how far the sized surface sits below its frame's top
                                    // edge, later used as the animation start offset.
                                    top[i] = (mLyoutSurfaceFrame[i].getHeight() - params.height) / 2;
                                }
                            }

                        }
                    });
                    // The placeholder stays up a little longer in full screen, 700 ms against 200
                    // ms, before the background is cleared to reveal decoded video.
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
        // Set right away on the calling thread, so the next frame in content sees the tile as
        // sized and does not start another resize.
        surfaceView.setTag(false);
    }

    /**
     * stop
     */
    private void stopCodec() {
        // Stops but keeps every decoder, so they can be configured again; each failure is only
        // printed, so the rest are still stopped.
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
     * release
     */
    private void releaseCodec() {
        // Stops and releases each decoder; a slot is set to null only when both calls succeed, so
        // a throwing decoder stays referenced.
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
     * G.726 decoder state shared across packets, created in initData.
     */
    G726_state_s mBitstream_state_s;

    @Override
    public void onDestroy() {
        // Clears the static flag, then releases tile and full-screen decoders, the G.711 decoder
        // and the audio track.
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

    private boolean isAnimation = false;
    /**
     * Handles the voice, play and code toggles for all channels; i ends as the channel whose
     * toggle was clicked, or stays 0 if none matched.
     */
    private View.OnClickListener onToggleClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int i = 0;
            boolean b = ((ToggleButton) v).isChecked();
            for (int j = 0; j < 4; j++) {// 打开声音时关闭其他通道的声音
                // Turning a voice toggle on makes it exclusive: every other channel's voice flag
                // is cleared and its toggle unchecked, so only one channel feeds the audio track.
                if (b && Arrays.asList(mToggleVoice).contains(v)) {
                    if (v.getId() != mToggleVoice[j].getId()) {
                        isVoice[j] = false;
                        mToggleVoice[j].setChecked(false);
                    } else {
                        isVoice[j] = b;
                        i = j;
                    }
                } else {
                    if (v.getId() == mToggleVoice[j].getId()) {
                        isVoice[j] = b;
                        i = j;
                    }
                }
                if (v.getId() == mTogglePlay[j].getId()) {
                    isPlay[j] = b;
                    i = j;
                    // Turning playback on clears the tag so the next frame in content sizes the
                    // tile and hides the play icon.
                    if (isPlay[i]) {
                        surfaceViews[i].setTag(null);
                    }

                }
                if (v.getId() == mToggleCode[j].getId()) {
                    isCode[j] = b;
                    if (isCode[j]) {
                    }
                } else if (v.getId() != mToggleCode[j].getId()) {

                }
            }
            // While the channel plays, any pending hide is replaced by a new one 5 seconds out, so
            // the control bar stays up 5 seconds after the last touch.
            if (isPlay[i]) {
                handlerControl.removeMessages(i);
                handlerControl.sendEmptyMessageDelayed(i, 5000);
            }
        }
    };
    private View.OnClickListener onCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * The play icon asks MainActivity to open the channel's video; clearing the tag first makes
     * the first frame that arrives resize the tile.
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {
        // Kept between clicks, so a click whose id matches no icon reuses the last channel.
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

    @Override
    public synchronized void onClick(View v) {
        Long first = (Long) v.getTag(v.getId());
        Long second = System.currentTimeMillis();
        v.setTag(v.getId(), second);
        int i = -1;
        switch (v.getId()) {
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
        // A single tap on a playing tile shows or hides its control bar and restarts the 5 second
        // hide timer.
        if (i != -1 && isPlay[i]) {
            mLyoutControl[i].setVisibility(mLyoutControl[i].getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            handlerControl.removeMessages(i);
            handlerControl.sendEmptyMessageDelayed(i, 5000);
        }
        if (first != null) {
            // Two taps within 500 ms count as a double tap; clearing the stored time stops a third
            // quick tap from counting as another double tap.
            if (second - first <= 500) {// 双击
                v.setTag(v.getId(), null);
                isScreen = !isScreen;
                screen(i);
            }
        }
    }

    private void screen(final int i) {
        // isAnimation blocks a second expand or shrink until the current animation ends, as
        // onAnimationEnd clears it.
        if (!isAnimation) {
            isAnimation = true;
            screenChannel = i;
            // Tells the host which channel is full screen before the layout changes.
            onScreenListener.onScreen(isScreen, screenChannel);
            mPlayIv[i].setVisibility(View.GONE);
            final int bom = mLyoutSurfaceFrame[i].getHeight();
            if (isScreen) {
                top[i] = surfaceViews[i].getTop();
                // Channels map to rows by j / 2, channels 0 and 1 in row 0 and channels 2 and 3 in
                // row 1; for i = 2, frames 0, 1 and 3 and row 0 get weight 0, leaving only frame
                // 2.
                for (int j = 0; j < 4; j++) {
                    if (j != i) {// 隐藏三个布局
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[j].getLayoutParams();
                        layoutParams.weight = 0F;
                        mLyoutSurfaceFrame[j].setLayoutParams(layoutParams);
                    }
                    if (j / 2 != i / 2) {//隐藏水平布局
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLyoutHorizontal[j / 2].getLayoutParams();
                        layoutParams.weight = 0F;
                        mLyoutHorizontal[j / 2].setLayoutParams(layoutParams);
                    }
                }
                // Animates from the tile's recorded top offset using the frame height taken before
                // the weights change.
                AnimatorUtils.screen(surfaceViews[i], mActivity, top[i], bom, i, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                surfaceViews[i].getLayoutParams();
                        // After the animation the margin is cleared and the surface centered
                        // horizontally so it sits in the middle of the enlarged frame.
                        layoutParams.leftMargin = 0;
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        surfaceViews[i].requestLayout();
                        if (!isPlay[i]) {
                            mPlayIv[i].setVisibility(View.VISIBLE);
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
                // A stopped tile has its current top recorded, yet the animation below starts from
                // 0 for it and from top[i] only when playing.
                if (!isPlay[i])
                    top[i] = surfaceViews[i].getTop();
                AnimatorUtils.small(surfaceViews[i], mActivity, isPlay[i] ? top[i] : 0, bom, i, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        surfaceViews[i].setTranslationY(0);
                        // The surface gets fresh centered wrap-content parameters; a non-zero top
                        // offset means it was sized for video, so it gets the half-screen-width
                        // size back.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        if (top[i] != 0) {
                            layoutParams.width = CommonUtil.getScreenWidth(mActivity) / 2 - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(mActivity) / 2 * 0.6818182F);
                        }
                        surfaceViews[i].setLayoutParams(layoutParams);
                        // Every row and frame weight goes back to 1, restoring the 2 by 2 grid.
                        for (int j = 0; j < 4; j++) {// 恢复所有布局
                            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mLyoutHorizontal[j / 2].getLayoutParams();
                            layoutParams1.weight = 1F;
                            mLyoutHorizontal[j / 2].setLayoutParams(layoutParams1);
                            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[j].getLayoutParams();
                            layoutParams2.weight = 1F;
                            mLyoutSurfaceFrame[j].setLayoutParams(layoutParams2);
                        }
                        if (!isPlay[i]) {
                            mPlayIv[i].setVisibility(View.VISIBLE);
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

    public static final int WHAT_INFO = 1000;
    public static final int WHAT_HINT = 2000;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries the channel number, so channel n's info text is cleared; % 4 keeps
            // any other value within the array.
            mInfoTv[msg.what % 4].setText("");
        }
    };
    public Handler handlerControl = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hides the control bar of the channel named by msg.what, posted 5 seconds after the
            // last interaction.
            mLyoutControl[msg.what % 4].setVisibility(View.GONE);
        }
    };

    public void setVisibility(boolean b) {
    }

    /**
     * Removing pending messages first means each new text stays for a full 3 seconds even when
     * updates come faster.
     */
    public void setInfo(int channel, String text) {
        mInfoTv[channel].setText(text);
        handler.removeMessages(channel);
        handler.sendEmptyMessageDelayed(channel, 3000);
    }

    /**
     * Puts all four tiles back to the placeholder and stops them; if one is full screen, two
     * back-to-back taps fall within 500 ms, register as a double tap and shrink it.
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
     * setChecked does not fire the toggle's click listener, so this changes state without running
     * onToggleClick.
     */
    public void controlPlay(int channel, boolean isPlay) {
        this.isPlay[channel] = isPlay;
        mTogglePlay[channel].setChecked(isPlay);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        int j = 0;
        for (int i = 0; i < 4; i++) {// 打开声音时关闭其他通道的声音
            if (b) {
                if (buttonView.getId() != mToggleVoice[i].getId()) {
                    isVoice[i] = false;
                    mToggleVoice[i].setChecked(false);
                } else {
                    isVoice[i] = b;
                    j = i;
                }
            } else {
                if (buttonView.getId() == mToggleVoice[i].getId()) {
                    isVoice[i] = b;
                    j = i;
                }
            }
            if (buttonView.getId() == mTogglePlay[i].getId()) {
                isPlay[i] = b;
                j = i;
            }
        }
        // A playing channel has its tag cleared for a resize and its control hide timer restarted.
        if (isPlay[j]) {
            surfaceViews[j].setTag(null);
            handlerControl.removeMessages(j);
            handlerControl.sendEmptyMessageDelayed(j, 5000);
        }
    }

    private ScaleGestureDetector mScaleGestureDetector;
    private int touchIndex = -1;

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

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean isTouch = false;
        float scaleFactor = detector.getScaleFactor();
        LogUtil.e("scaleFactor:" + scaleFactor);
        // Without a recorded tile, full-screen state is reset first so the shrink branch below
        // cannot run.
        if (touchIndex == -1) {
            isScreen = false;
        }
        // The 1.02 and 0.98 thresholds give a dead zone so small finger jitter neither expands nor
        // shrinks the tile.
        if (scaleFactor > 1.02 && !isScreen) {
            isScreen = true;
            isTouch = true;
            screen(touchIndex);
        } else if (scaleFactor < 0.98 && isScreen) {
            isScreen = false;
            screen(touchIndex);
        }
        // Returns true only after expanding, which makes the detector take the current span as the
        // new base for its scale factor; otherwise the factor keeps accumulating.
        return isTouch;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LogUtil.i(detector.getCurrentSpan() + "");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
