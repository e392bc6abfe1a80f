/*
 * Shows up to four live H.264 channels in a two-by-two grid of SurfaceViews, each decoded by its
 * own MediaCodec bound to that view's surface, plus a separate decoder for an enlarged view.
 * content() is the entry point: it routes each packet by type to video decoding, to A-law
 * decoding, or to G726 or ADPCM decoding, and all audio goes into one shared AudioTrack. init()
 * must run before initData(), because initData reads the looked-up views and registers surface
 * callbacks that configure and start each decoder once its surface exists. Per-channel flags
 * isPlay and isVoice, set by the toggle buttons, decide what content() renders or plays. Double
 * taps and pinches call screen() to animate a channel between grid and enlarged layout, sharing
 * isScreen and screenChannel with content().
 */
package com.galravio.bysk_kgsk.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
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

import com.galravio.bysk_kgsk.Adpcm.Adpcm;
import com.galravio.bysk_kgsk.G726.G726_32k;
import com.galravio.bysk_kgsk.G726.G726_state_s;
import com.galravio.bysk_kgsk.MainActivity;
import com.galravio.bysk_kgsk.R;
import com.galravio.bysk_kgsk.interfas.BasePager;
import com.galravio.bysk_kgsk.interfas.OnScreenListener;
import com.galravio.bysk_kgsk.utils.AnimatorUtils;
import com.galravio.bysk_kgsk.utils.CommonUtil;
import com.galravio.bysk_kgsk.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The pager is its own click, checked-change, touch and scale listener, so one instance handles
 * events from all four grid views.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class RealTimeVideoPager extends BasePager implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
	private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
	private static final int VIDEO_WIDTH = 320; // 视频宽度
	private static final int VIDEO_HEIGHT = 240; // 视频高度
	public static final int WHAT_INFO = 1000;
	public static final int WHAT_HINT = 2000;
	// Static, so it is shared by every instance; the shown code only ever sets it false, in
	// onDestroy.
	public static boolean realTimeIsOnResume = false;
	private Activity mActivity;
	private View mView;


	private LinearLayout mLlScreen;
	// Used only to build mediaCodecs in initData; the decoders created there are stored in that
	// array, and these fields keep their initial null.
	private MediaCodec mMcFirst, mMcSecond, mMcThird, mMcFourth;
	private MediaCodec[] mediaCodecs;
	private SurfaceView[] surfaceViews;
	// Decoder for the enlarged view; the release methods null it, so every other user has to check
	// for null first.
	private volatile MediaCodec mMcScreen;
	private MediaCodec mMcVoice;

	// 设置标记位
	private boolean[] isFrist = new boolean[] { true, true, true, true };

	// 视频父布局
	private LinearLayout[] mLyoutHorizontal = new LinearLayout[2];

	// 字幕控件
	private TextView[] mInfoTv = new TextView[4];

	// 第一、二、三、四个视频播放控件
	private SurfaceView mSvFirst, mSvSecond, mSvThird, mSvFourth;
	// Play overlays: visible while a channel shows its placeholder, hidden by setWidthHeight once
	// the channel is sized for video.
	private ImageView[] mPlayIv = new ImageView[4];

	// 视频控制区域
	private LinearLayout[] mLyoutControl = new LinearLayout[4];

	// 视频窗口
	private RelativeLayout[] mLyoutSurfaceFrame = new RelativeLayout[4];

	// 视频大窗口
	private SurfaceView mSvScreen;

	// 控制开关声音、对讲、编码、开启播放
	private ToggleButton[] mToggleVoice = new ToggleButton[4],
			mTogglePlay = new ToggleButton[4],
			mToggleCode = new ToggleButton[4];
	private ImageView mVoiceIv;

	// 判断是否大窗
	private volatile boolean isScreen = false;
	private OnScreenListener onScreenListener;
	// -1 until screen() first runs; after that it holds the last channel passed to screen().
	private int screenChannel = -1;

	// 判断是否打开播放、声音、编码
	private boolean[] isPlay = new boolean[4];
	private boolean[] isVoice = new boolean[4];
	private boolean[] isCode = new boolean[4];

	// 视频在窗口中的顶部偏移
	private int[] top = new int[] { 0, 0, 0, 0 };

	// Grid channel under the last touch, recorded in onTouch before the scale detector sees the
	// event, so onScale knows which channel to enlarge.
	private int touchIndex = -1;


	private ViewPager mVideoViewPager;
	// Scratch state for playVideo, kept in fields rather than locals so every call shares it;
	// content() makes its calls while holding the instance lock.
	private ByteBuffer[] inputBuffers;
	private int inputBufferIndex;
	private ByteBuffer inputBuffer;
	private MediaCodec.BufferInfo bufferInfo;
	private int outputBufferIndex;
	private byte[] videoData;

	// Scratch state for playAudio, shared across calls the same way as the video fields above.
	private ByteBuffer[] audioInputBuffers;
	private int audioInputBufferIndex;
	private ByteBuffer audioInputBuffer;
	private ByteBuffer[] audioOutputBuffers;
	private MediaCodec.BufferInfo audioBufferInfo;
	private int audioOutputBufferIndex;
	private byte[] audioPcmData;
	private ByteBuffer audioOutputBuffer;
	// An 8 kHz mono 16-bit stream; the A-law, G726 and ADPCM paths all write to it.
	private AudioTrack audioTrack;

	// Created once in initData and passed to every G726 decode call, so decoder state carries over
	// from one packet to the next.
	G726_state_s mBitstream_state_s;

	private ScaleGestureDetector mScaleGestureDetector;

	// Makes screen() ignore new requests until the running animation's end callback clears it.
	private boolean isAnimation = false;


	// Inflates the layout only; no views are looked up until init() runs.
	public RealTimeVideoPager(Activity activity,
			OnScreenListener onScreenListener) {
		mActivity = activity;
		this.onScreenListener = onScreenListener;
		mView = View.inflate(mActivity, R.layout.fragment_real_time_viewpager,
				null);
		// Reports scale gestures to onScale, onScaleBegin and onScaleEnd on this instance.
		mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void init() {
		// 获取视频父布局
		mLyoutHorizontal[0] = (LinearLayout) mView
				.findViewById(R.id.fragment_real_time_video_ll1);
		mLyoutHorizontal[1] = (LinearLayout) mView
				.findViewById(R.id.fragment_real_time_video_ll2);

		// 获取四个播放控件和一个大窗口
		mSvFirst = (SurfaceView) mView
				.findViewById(R.id.fragment_real_time_video_first_sv);
		mSvSecond = (SurfaceView) mView
				.findViewById(R.id.fragment_real_time_video_second_sv);
		mSvThird = (SurfaceView) mView
				.findViewById(R.id.fragment_real_time_video_third_sv);
		mSvFourth = (SurfaceView) mView
				.findViewById(R.id.fragment_real_time_video_fourth_sv);
		mSvScreen = (SurfaceView) mView
				.findViewById(R.id.fragment_real_time_video_screen_sv);

		// 视频窗口的边框

		mLyoutSurfaceFrame[0] = (RelativeLayout) mView
				.findViewById(R.id.fragment_real_time_video_first_rl);
		mLyoutSurfaceFrame[1] = (RelativeLayout) mView
				.findViewById(R.id.fragment_real_time_video_second_rl);
		mLyoutSurfaceFrame[2] = (RelativeLayout) mView
				.findViewById(R.id.fragment_real_time_video_third_rl);
		mLyoutSurfaceFrame[3] = (RelativeLayout) mView
				.findViewById(R.id.fragment_real_time_video_fourth_rl);

		mLlScreen = (LinearLayout) mView
				.findViewById(R.id.fragment_real_time_video_screen_ll);

		// 获取播放控制按钮的布局
		mLyoutControl[0] = (LinearLayout) mView.findViewById(R.id.layout_control1);
		mLyoutControl[1] = (LinearLayout) mView
				.findViewById(R.id.layout_control2);
		mLyoutControl[2] = (LinearLayout) mView
				.findViewById(R.id.layout_control3);
		mLyoutControl[3] = (LinearLayout) mView
				.findViewById(R.id.layout_control4);

		// 获取控制开启声音对讲、写码、播放按钮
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

		// 字幕消息输出
		mInfoTv[0] = (TextView) mView.findViewById(R.id.real_time_info1);
		mInfoTv[1] = (TextView) mView.findViewById(R.id.real_time_info2);
		mInfoTv[2] = (TextView) mView.findViewById(R.id.real_time_info3);
		mInfoTv[3] = (TextView) mView.findViewById(R.id.real_time_info4);

		// 打开播放按钮

		mPlayIv[0] = (ImageView) mView.findViewById(R.id.realtime_play1);
		mPlayIv[1] = (ImageView) mView.findViewById(R.id.realtime_play2);
		mPlayIv[2] = (ImageView) mView.findViewById(R.id.realtime_play3);
		mPlayIv[3] = (ImageView) mView.findViewById(R.id.realtime_play4);

		// A grid click goes to onClick, which tells single taps from double taps.
		mSvFirst.setOnClickListener(this);
		mSvSecond.setOnClickListener(this);
		mSvThird.setOnClickListener(this);
		mSvFourth.setOnClickListener(this);
		mPlayIv[0].setOnClickListener(onPlayClick);
		mPlayIv[1].setOnClickListener(onPlayClick);
		mPlayIv[2].setOnClickListener(onPlayClick);
		mPlayIv[3].setOnClickListener(onPlayClick);

		surfaceViews = new SurfaceView[] { mSvFirst, mSvSecond, mSvThird,
				mSvFourth };

		// Every toggle shares onToggleClick, which finds its channel by comparing view ids; each
		// surface starts on the placeholder image until it is sized for video.
		for (int i = 0; i < 4; i++) {

			mTogglePlay[i].setOnClickListener(onToggleClick);

			mToggleVoice[i].setOnClickListener(onToggleClick);

			mToggleCode[i].setOnClickListener(onToggleClick);

			surfaceViews[i].setBackgroundResource(R.mipmap.def_video_kgsk1);
		}

	}

	@Override
	public void initData() {

		// The four fields are still null here, so the array starts empty and the loop below fills
		// it.
		mediaCodecs = new MediaCodec[] { mMcFirst, mMcSecond, mMcThird,
				mMcFourth };

		// One 320x240 format, captured by all four surface callbacks and reused each time a
		// surface is recreated.
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

		mediaFormat.setByteBuffer("",ByteBuffer.wrap(new byte[]{}));

		mediaFormat.setByteBuffer("",ByteBuffer.wrap(new byte[]{}));

		try {

			// If creation fails, the error is logged and mMcVoice stays null, which the configure
			// step below checks.
			mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			for (int i = 0; i < mediaCodecs.length; i++) {
				// Copy of the loop index so the anonymous callback can capture this channel's
				// slot.
				final int finalI = i;
				surfaceViews[i].setOnTouchListener(this);

				// The decoder is created here but configured only in surfaceCreated, which
				// supplies the output surface; an IOException ends the loop and leaves the later
				// slots null.
				mediaCodecs[i] = MediaCodec.createDecoderByType(MIME_TYPE);
				surfaceViews[i].getHolder().addCallback(
						new SurfaceHolder.Callback() {
							/**
							 * 界面销毁时停止解码器
							 */

							@Override
							public void surfaceDestroyed(SurfaceHolder holder) {
								try {
									// stop() returns the codec to the uninitialized state, so the
									// next surfaceCreated can configure it again with the new
									// surface.
									mediaCodecs[finalI].stop();

									LogUtil.i("stop");
								} catch (Exception e) {
									e.printStackTrace();
									// A failed stop empties the slot; stopCodec and releaseCodec
									// skip null slots.
									mediaCodecs[finalI] = null;
								}

							}

							@Override
							public void surfaceCreated(SurfaceHolder holder) {
								try {
									mediaCodecs[finalI]
											.configure(mediaFormat,
													holder.getSurface(), null,
													0);
									mediaCodecs[finalI].start();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							@Override
							public void surfaceChanged(SurfaceHolder holder,
									int format, int width, int height) {
							}
						});

			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Sets up the enlarged view's decoder the same way, through its own surface callback.
		initSrceen();

		MediaFormat voiceFormat = MediaFormat.createAudioFormat(
				"audio/g711-alaw", 8000, 1);
		if (mMcVoice != null) {    //解码器创建失败时不播放 G711 音频
			mMcVoice.configure(voiceFormat, null, null, 0);
			mMcVoice.start();
		}

		// 音频播放

		int size = 4 * AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				size, AudioTrack.MODE_STREAM);
		// The track starts playing at once, so later writes are heard as soon as they arrive.
		audioTrack.play();

		mBitstream_state_s = G726_32k.g726_init();
	}

	/**
	 * 视频滑动成大窗时的解码器设定
	 */

	private void initSrceen() {

		try {
			// This format is local to this method and captured by the enlarged view's callback.
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(
					MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

			mediaFormat.setByteBuffer("",
					ByteBuffer.wrap(new byte[]{}));

			mediaFormat.setByteBuffer("",
					ByteBuffer.wrap(new byte[]{}));

			mMcScreen = MediaCodec.createDecoderByType(MIME_TYPE);

			mSvScreen.getHolder().addCallback(new SurfaceHolder.Callback() {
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


				@Override
				public void surfaceCreated(SurfaceHolder holder) {

					mMcScreen.configure(mediaFormat, holder.getSurface(), null, 0);
					mMcScreen.start();

					// From this point content() drops video from channels other than
					// screenChannel.
					isScreen = true;
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
										   int width, int height) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 滑动出大窗时，释放大窗资源
	 */

	private void releaseSrceen() {
		// The finally block nulls the field even when stop or release throws, so it is never left
		// pointing at a half-released codec.
		if (null != mMcScreen) {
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

	// Packet types are 0 video, 1 A-law audio, 2 G726 audio and 3 ADPCM audio; any other type is
	// ignored.
	public synchronized void content(int type, int channel, int frameRate,
			byte[] result) {
		// Rejects null data and any channel outside the per-channel arrays before anything is
		// indexed.
		if (result == null || channel < 0 || channel >= isPlay.length
				|| channel >= surfaceViews.length || channel >= mediaCodecs.length) {
			return;
		}
		switch (type) {
		case 0:
			// 视频
			videoData = result;

			if (isPlay[channel]) {

				// While a channel is enlarged, frames for every other channel are discarded
				// without being decoded.
				if (isScreen && screenChannel != channel) {
					return;
				}

				// A null tag means the view is not yet sized for video; setWidthHeight sets the
				// tag to false, so this block runs once until a toggle, defWidthHeight or
				// onPlayClick clears it.
				if (surfaceViews[channel].getTag() == null) {

					// The toggle change is posted to the UI thread because widgets may only be
					// changed there.
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mTogglePlay[channel].setChecked(true);

						}
					});
					// When enlarged, VIDEO_WIDTH / 16 = 320 / 16 = 20 selects the full-width
					// 352x240 case; otherwise 1 selects the half-width 176x120 case.
					setWidthHeight(surfaceViews[channel], isScreen ? VIDEO_WIDTH / 16 : 1);

				}

				playVideo(mediaCodecs[channel], result);

			} else {
				// A stopped channel that was sized for video goes back to the placeholder, once,
				// because defWidthHeight clears the tag.
				if (surfaceViews[channel].getTag() != null) {
					defWidthHeight(channel);
				}
			}

			break;
		case 1:
			// 音频
			if (isVoice[channel]) {
				playAudio(mMcVoice, result);
			}
			break;

		case 2:
			// G726 对讲音频
			if (isVoice[channel] && isPlay[channel]) {
				// The output buffer is sized by decodedBufferSize, and only the length the decoder
				// returns is written to the track.
				byte[] G726 = new byte[decodedBufferSize(result.length)];

				int length = G726_32k.decoder(mBitstream_state_s, G726, result,
						0, result.length);
				audioTrack.write(G726, 0, length);
			}

			break;
		case 3:
			// ADPCM 对讲音频
			if (isVoice[channel] && isPlay[channel]) {
				int len = result.length;

				// Same sizing as the G726 path; Adpcm.decoder returns how many bytes it wrote.
				byte[] out = new byte[decodedBufferSize(len)];
				int outLen = Adpcm.decoder(result, 0, len, out);

				audioTrack.write(out, 0, outLen);

			}
			break;
		}
	}

	/**
	 * 4 位编码的音频每字节解码为两个 16 位采样
	 */
	private static int decodedBufferSize(int encodedLength) {
		// Four output bytes per input byte, at least 1280: 100 input bytes give max(1280, 400) =
		// 1280, and 1000 give 4000; long arithmetic keeps large lengths from overflowing before
		// the cap.
		return (int) Math.min(Integer.MAX_VALUE - 8,
				Math.max(1280L, (long) encodedLength * 4L));
	}

	/**
	 * 对接收的 数据进行解码显示
	 * 
	 * @param codec
	 * @param data
	 */
	public void playVideo(MediaCodec codec, byte[] data) {

		// Dequeue timeouts are 0, so nothing blocks: if no input buffer is free, this frame is
		// dropped.
		inputBuffers = codec.getInputBuffers();
		inputBufferIndex = codec.dequeueInputBuffer(0);

		if (inputBufferIndex >= 0) {
			inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			inputBuffer.put(data, 0, data.length);
			// The presentation time is wall-clock milliseconds.
			codec.queueInputBuffer(inputBufferIndex, 0, data.length,
					System.currentTimeMillis(), 0);
		}

		bufferInfo = new MediaCodec.BufferInfo();
		// Drains every output buffer ready now; any negative result, such as try-again or a format
		// change, ends the loop.
		outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

		while (outputBufferIndex >= 0) {
			// If a valid surface was specified when configuring the codec,
			// passing true renders this output buffer to the surface.
			codec.releaseOutputBuffer(outputBufferIndex, true);
			outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
		}
	}

	public void playAudio(MediaCodec audioCodec, byte[] audioData) {

		audioInputBuffers = audioCodec.getInputBuffers();
		// WaitTime:表示超时等待
		audioInputBufferIndex = audioCodec.dequeueInputBuffer(0L);
		if (audioInputBufferIndex >= 0) {
			audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
			audioInputBuffer.clear();
			audioInputBuffer.put(audioData, 0, audioData.length);
			audioCodec.queueInputBuffer(audioInputBufferIndex, 0,
					audioData.length, System.currentTimeMillis() / 1000, 0);

		}

		// Output buffers are fetched again on every call rather than cached.
		audioOutputBuffers = audioCodec.getOutputBuffers();
		audioBufferInfo = new MediaCodec.BufferInfo();
		audioOutputBufferIndex = audioCodec.dequeueOutputBuffer(
				audioBufferInfo, 0);

		while (audioOutputBufferIndex >= 0) {
			// Copies exactly info.size bytes of decoded PCM and writes them to the shared
			// AudioTrack before handing the buffer back.
			audioPcmData = new byte[audioBufferInfo.size];
			audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
			audioOutputBuffer.get(audioPcmData);
			audioOutputBuffer.clear();
			audioTrack.write(audioPcmData, 0, audioPcmData.length);
			audioCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
			audioOutputBufferIndex = audioCodec.dequeueOutputBuffer(
					audioBufferInfo, 0);
		}

	}

	/**
	 * 
	 * 关闭的时候应该消失，并且全部显示
	 */
	private void defWidthHeight(final int index) {
		// Layout changes are posted to the UI thread, while the tag is cleared right away on the
		// calling thread, so content() sees a null tag at once.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				surfaceViews[index].setTranslationY(0);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				surfaceViews[index].setLayoutParams(params);

				surfaceViews[index].setBackgroundResource(R.mipmap.def_video_kgsk1);
				mPlayIv[index].setVisibility(View.VISIBLE);
			}
		});
		surfaceViews[index].setTag(null);
	}

	// Only the ratio of the chosen height to width is used; an unlisted type keeps the 1:1
	// default.
	private void setWidthHeight(final SurfaceView surfaceView, final int type) {
		double videoHeight = 1;
		double videoWidth = 1;

		LogUtil.i("type:" + type);

		// 格式转换需要的数据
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
		// A separate thread sleeps so the caller is not blocked; both UI updates are posted back
		// to the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ViewGroup.LayoutParams params = surfaceView
									.getLayoutParams();

							if (type == 20) {
								params.width = CommonUtil
										.getScreenWidth(mActivity) - 5;
								params.height = (int) (CommonUtil
										.getScreenWidth(mActivity) * (finalVideoHeight / finalVideoWidth));

								((RelativeLayout.LayoutParams) params)
										.addRule(RelativeLayout.CENTER_IN_PARENT);

							} else if (type == 21) {

								params.width = 1;
								params.height = 1;

							} else {
								// Example for type 1 on a 1080-pixel-wide screen: width 1080 / 2 -
								// 5 = 535 and height (int)(540 * 120 / 176) = 368.
								params.width = CommonUtil
										.getScreenWidth(mActivity) / 2 - 5;
								params.height = (int) (CommonUtil
										.getScreenWidth(mActivity) / 2 * (finalVideoHeight / finalVideoWidth));

							}

							surfaceView.setLayoutParams(params);

							surfaceView.setVisibility(View.VISIBLE);
							for (int i = 0; i < surfaceViews.length; i++) {
								if (surfaceView.equals(surfaceViews[i])) {
									mPlayIv[i].setVisibility(View.GONE);
									// 获取视频的位置
									top[i] = (mLyoutSurfaceFrame[i].getHeight() - params.height) / 2;

								}
							}
						}
					});

					// The placeholder background is removed 700 ms later when enlarged, otherwise
					// 200 ms later.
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

		// Set at once, before the posted UI work runs, so the next frame from content() does not
		// size the view again.
		surfaceView.setTag(false);

	}

	/**
	 * 停止视频解码器
	 */

	private void stopCodec() {
		// Stops without releasing, so the codecs stay allocated and can be configured again.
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
	 * 释放视频解码资源
	 */
	private void releaseCodec() {
		for (int i = 0; i < mediaCodecs.length; i++) {
			if (mediaCodecs[i] != null) {
				try {
					mediaCodecs[i].stop();
					mediaCodecs[i].release();
					// A slot is nulled only when both stop and release succeed.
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
	 * 销毁时释放资源
	 */
	@Override
	public void onDestroy() {

		// Releases the video decoders, the A-law decoder and the track; the pager cannot decode
		// after this.
		realTimeIsOnResume = false;

		// 释放视频资源
		releaseCodec();
		// 释放音频资源
		if (mMcVoice != null) {
			mMcVoice.release();
		}
		if (audioTrack != null) {
			audioTrack.release();
		}
		LogUtil.e("onDestroy");

	}

	/**
	 * 点击显示控制区域，双击切换大小窗口
	 */

	@Override
	synchronized public void onClick(View v) {

		// The last click time of each view is stored under a tag keyed by the view's id; a click
		// finds the previous time there and stores its own.
		Long tag = (Long) v.getTag(v.getId());
		Long now = System.currentTimeMillis();
		v.setTag(v.getId(), now);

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


		// A single tap on a playing channel toggles its control bar and restarts a 5-second hide
		// timer whose message what is the channel index.
		if (index != -1) {
			if (isPlay[index]) {
				mLyoutControl[index].setVisibility(mLyoutControl[index]
						.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				handlerControl.removeMessages(index);
				handlerControl.sendEmptyMessageDelayed(index, 5000);
			}
		}

		if (tag != null) {
			// Two clicks at 1000 and 1350 ms give 1350 - 1000 - 500 = -150 <= 0, a double tap; the
			// stored time is cleared so a third click starts a new pair.
			if (now - tag - 500 <= 0 ) {
				v.setTag(v.getId(), null);
				isScreen = isScreen ? false : true;
				screen(index);
			}
		}
	}

	// The caller has already flipped isScreen, so its value decides whether this call enlarges or
	// shrinks.
	private void screen(final int index) {
		if (!isAnimation) {
			isAnimation = true;
			screenChannel = index;
			// The listener learns the new state before the animation starts.
			onScreenListener.onScreen(isScreen, screenChannel);
			mPlayIv[index].setVisibility(View.GONE);
			final int finalIndex;
			int bom = mLyoutSurfaceFrame[index].getHeight();
			if (isScreen) {
				top[index] = surfaceViews[index].getTop();
				// Rows are i / 2: channels 0 and 1 share row 0, and 2 and 3 share row 1. Enlarging
				// channel 2 gives frames 0, 1 and 3 and row 0 weight 0, so channel 2's row and
				// frame take all the space.
				for (int i = 0; i < 4; i++) {
					if (i != index) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i]
								.getLayoutParams();
						params.weight = 0;
						mLyoutSurfaceFrame[i].setLayoutParams(params);
					}
					if (i / 2 != index / 2) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2]
								.getLayoutParams();
						params.weight = 0;
						mLyoutHorizontal[i / 2].setLayoutParams(params);
					}

				}

				finalIndex = index;
				AnimatorUtils.screen(surfaceViews[index], mActivity, top[index], bom, index, new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After enlarging, the left margin is removed and the view is centred
						// horizontally.
						RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) surfaceViews[finalIndex]
								.getLayoutParams();
						params1.leftMargin = 0;
						params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
						surfaceViews[finalIndex].requestLayout();
						if (!isPlay[finalIndex]) {
							mPlayIv[finalIndex].setVisibility(View.VISIBLE);
						}
						isAnimation = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});


			} else {
				finalIndex = index;

				// A channel that is not playing records its current top, and its shrink animation
				// starts from 0.
				if (!isPlay[index]) {
					top[index] = surfaceViews[index].getTop();
				}
				AnimatorUtils.small(surfaceViews[index], mActivity, isPlay[index] ? top[index] : 0, bom, index,
						new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								surfaceViews[finalIndex].setTranslationY(0);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);

								params.addRule(RelativeLayout.CENTER_IN_PARENT);

								// Non-zero top restores grid sizing; 0.6818182 equals 120 / 176,
								// the same ratio setWidthHeight uses for type 1.
								if (top[finalIndex] != 0) {

									params.width = CommonUtil
											.getScreenWidth(mActivity) / 2-5;

									params.height = (int) (CommonUtil
											.getScreenWidth(mActivity) / 2 * 0.6818182f);

								}
								surfaceViews[finalIndex].setLayoutParams(params);

								// Every row and frame gets weight 1 again, restoring the equal
								// two-by-two grid.
								for (int i = 0; i < 4; i++) {
									LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) mLyoutHorizontal[i / 2]
											.getLayoutParams();
									params3.weight = 1;
									mLyoutHorizontal[i / 2].setLayoutParams(params3);

									LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mLyoutSurfaceFrame[i]
											.getLayoutParams();
									params1.weight = 1;
									mLyoutSurfaceFrame[i].setLayoutParams(params1);
								}

								if (!isPlay[finalIndex]) {
									mPlayIv[finalIndex].setVisibility(View.VISIBLE);
								}
								isAnimation = false;
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

			}
		}
	}

	public void setVisibility(boolean visible) {

	}

	/**
	 * 设置窗口的消息文本，3秒后清除
	 * 
	 * @param index
	 * @param text
	 */
	public void setInfo(int index, String text) {
		// Each channel's caption has its own timer, because the message what is the channel index;
		// removing pending messages restarts the 3-second countdown.
		mInfoTv[index].setText(text);
		handler.removeMessages(index);
		handler.sendEmptyMessageDelayed(index, 3000);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what % 4 maps the message back to one of the four caption views.
			mInfoTv[msg.what % 4].setText("");
		}
	};
	public Handler handlerControl = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mLyoutControl[msg.what % 4].setVisibility(View.GONE);
		}
	};

	/**
	 * 恢复默认背景并停止所有通道的播放
	 */
	public void defultBackground() {

		// Puts every channel back on the placeholder and marks it stopped.
		for (int i = 0; i < 4; i++) {
			defWidthHeight(i);
			controlPlay(i, false);
		}
		if (isScreen) {
			// Two onClick calls made one right after the other fall inside the 500 ms window, so
			// they count as a double tap that flips isScreen back and shrinks the enlarged
			// channel.
			onClick(surfaceViews[screenChannel]);
			onClick(surfaceViews[screenChannel]);
		}

	}

	/** 设置通道的播放状态 */
	public void controlPlay(int channel, boolean isPlay) {
		this.isPlay[channel] = isPlay;
		// A programmatic setChecked does not fire onToggleClick, which listens only for clicks.
		mTogglePlay[channel].setChecked(isPlay);
	}

	private View.OnClickListener onToggleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// By the time the click listener runs, the ToggleButton has already flipped its
			// checked state.
			boolean isChecked = ((ToggleButton) v).isChecked();
			int index = 0;

			for (int i = 0; i < 4; i++) {
				// Turning a voice toggle on turns every other voice toggle off; turning one off,
				// or clicking a non-voice toggle, updates only the matching channel.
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

					// Turning play on clears the tag, so the next frame from content() sizes the
					// view for video.
					if (isPlay[index]) {
						surfaceViews[index].setTag(null);
					}

				}

				if (v.getId() == mToggleCode[i].getId()) {
					isCode[i] = isChecked;
					if (isCode[i]) {

					}
				} else {
					if (v.getId() != mToggleCode[i].getId()) {

					}
				}
			}

			// Restarts the control bar's 5-second hide timer for the channel that was changed.
			if (isPlay[index]) {
				handlerControl.removeMessages(index);
				handlerControl.sendEmptyMessageDelayed(index, 5000);
			}
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Follows the same voice and play rules as onToggleClick, and also clears the tag and
		// restarts the hide timer whenever the resulting channel is playing.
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

	private View.OnClickListener onCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private View.OnClickListener onPlayClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int i = -1;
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
				// Clears the tag so the first frame resizes the view, then passes the channel
				// index to MainActivity.openVideo; the host Activity must be a MainActivity.
				surfaceViews[i].setTag(null);
				((MainActivity)mActivity).openVideo(i);
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the click listener still receives taps.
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
		float scaleFactor = detector.getScaleFactor();
		LogUtil.e("scaleFactor:" + scaleFactor);
		// With no grid view touched yet, isScreen is forced false so a pinch cannot shrink.
		if (touchIndex == -1) {
			isScreen = false;
		}
		// The 0.98 to 1.02 dead band ignores tiny finger movement; returning true makes the
		// detector measure later factors from this point.
		if (scaleFactor > 1.02 && !isScreen) {
			isScreen = true;
			screen(touchIndex);
			return true;
		}
		if (scaleFactor < 0.98 && isScreen) {
			isScreen = false;
			screen(touchIndex);
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true keeps the detector reporting this gesture to onScale.
		LogUtil.i("" + detector.getCurrentSpan());

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}
}
