/*
 * Plays back recorded video files from a vehicle device. It binds a data service and a video
 * service, lets the user search on the first pager page and pick a file on the second, and moves a
 * seek bar and time labels from progress messages. Data-service replies arrive as JSON in onData,
 * and a reply whose session maps to type 4 fills the file list. Picking a file goes through
 * requestBackFile, which checks the vehicle and the network before asking the data service for the
 * file. The decoders and audio output are created in initData and released in onDestroy.
 */
package com.galravio.bysk_kgsk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galravio.bysk_kgsk.G726.G726_32k;
import com.galravio.bysk_kgsk.G726.G726_state_s;
import com.galravio.bysk_kgsk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_kgsk.bean.BackFile;
import com.galravio.bysk_kgsk.bean.Search;
import com.galravio.bysk_kgsk.bean.User;
import com.galravio.bysk_kgsk.bean.Vehicle;
import com.galravio.bysk_kgsk.interfas.BasePager;
import com.galravio.bysk_kgsk.interfas.OnDataCallBack;
import com.galravio.bysk_kgsk.interfas.OnVideoCallBack;
import com.galravio.bysk_kgsk.service.DataService;
import com.galravio.bysk_kgsk.service.VideoService;
import com.galravio.bysk_kgsk.utils.LogUtil;
import com.galravio.bysk_kgsk.utils.ToastUtil;
import com.galravio.bysk_kgsk.utils.WifiSupport;
import com.galravio.bysk_kgsk.view.BackFilePager;
import com.galravio.bysk_kgsk.view.CustomViewPager;
import com.galravio.bysk_kgsk.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements
		OnDataCallBack, OnVideoCallBack {
	private static final String MIME_TYPE = "video/avc";
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
	private static final int PLAY_BACK_TIME = 666;
	private static final int PLAY_BACK_FINISH = 888;
	private static final int HEARTBEAT = 1888;
	private static final int TIMEOUT = 1001;
	/**
	 * Frame size given to the video decoder's format; decoded frames are rendered to mPlayBackSv's
	 * surface.
	 */
	private static final int VIDEO_WIDTH = 320;
	private static final int VIDEO_HEIGHT = 240;
	private static final int CONTROL_HINT = 998;

	private User mUser;
	private Vehicle mVehicle;
	private BackFile.ListFile mListFile;
	private RelativeLayout mLayoutPlyback;
	private DataService dataService;
	private VideoService videoService;
	/**
	 * Set once the user accepts the mobile-data prompt; after that, checkVehicleStateAndIsWifi
	 * skips both the prompt and the Wi-Fi check for the rest of this activity.
	 */
	private boolean isWifiPay = false;
	private CustomViewPager mPlaybackViewPager;
	/**
	 * Index 0 is the search page and index 1 the file list; onData casts pagers[1] to
	 * BackFilePager, so this order matters.
	 */
	private BasePager[] pagers;
	private Search mSearch;

	private MediaCodec mMediaCodec;
	private MediaCodec mMcVoice;
	private Dialog progressDialog;
	private AudioTrack audioTrack;
	private SurfaceView mPlayBackSv;
	private SeekBar mSeekBar;
	private TextView mNowTimeTv;
	private TextView mEndTimeTv;
	private ToggleButton mToggleBackVideoPlay;
	G726_state_s mBitstream_state_s;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_back);
		mToggleBackVideoPlay = (ToggleButton) findViewById(R.id.toggle_fileback);
		mLayoutPlyback = (RelativeLayout) findViewById(R.id.layout_playback);
		mPlayBackSv = (SurfaceView) findViewById(R.id.playback_sv);
		mNowTimeTv = (TextView) findViewById(R.id.tv_time_now);
		mEndTimeTv = (TextView) findViewById(R.id.tv_time_max);
		mSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
		
		mPlaybackViewPager = (CustomViewPager) findViewById(R.id.playback_viewpager);
		SearchViewPager searchViewPager = new SearchViewPager(PlayBackActivity.this);
		// The file list page uses the one-argument constructor, so it starts empty and gets its
		// entries from onData.
		pagers = new BasePager[] {searchViewPager, new BackFilePager(PlayBackActivity.this)};
		mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
		
		// The launching intent must carry extras with userInfo and vehicleInfo; with no extras
		// getExtras returns null and this line throws.
		Bundle bundle = this.getIntent().getExtras();
		mUser = (User) bundle.getSerializable("userInfo");
		mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");
		
		initData();
	}

	private void initData() {
		Intent dataIntent = new Intent(this, DataService.class);
		// Both binds are asynchronous, so dataService and videoService stay null until their
		// onServiceConnected runs, and any code that uses them must run after that.
		bindService(dataIntent, dataConnection, Service.BIND_AUTO_CREATE);

		Intent videoIntent = new Intent(this, VideoService.class);
		bindService(videoIntent, videoConnection, Service.BIND_AUTO_CREATE);

		final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
		byte[] bytes1 = new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x14,
				(byte) 0x95, (byte) 0xA8, 0x58, 0x25, (byte) 0x90 };
		byte[] bytes2 = new byte[] { 0, 0, 0, 1, 104, (byte) 0xCE, 60,
				-128 };

		try {
			mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
			mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
			// The video decoder needs a surface, so configure and start wait for surfaceCreated
			// instead of running here.
			mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					mMediaCodec.configure(mediaFormat, holder.getSurface(),
							null, 0);
					mMediaCodec.start();
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Stopping when the surface goes away returns the codec to a state where
					// surfaceCreated can configure and start it again; if stop throws, the field
					// is cleared so onDestroy skips releasing it.
					try {
						mMediaCodec.stop();
					} catch (Exception e) {
						e.printStackTrace();
						mMediaCodec = null;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The audio decoder gets no surface and is configured for 8000 Hz mono A-law.
		MediaFormat mediaFormat1 = MediaFormat.createAudioFormat(
				"audio/g711-alaw", 8000, 1);
		mMcVoice.configure(mediaFormat1, null, null, 0);
		mMcVoice.start();

		// Four times the platform minimum for 8 kHz mono 16-bit PCM, so the streaming track can
		// queue more data before a write blocks.
		int audioTrackBufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				audioTrackBufferSize, AudioTrack.MODE_STREAM);

		audioTrack.play();

		mBitstream_state_s=G726_32k.g726_init();
		
	}

	private ServiceConnection dataConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			dataService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DataService.DataBinder dataBinder = (DataService.DataBinder) service;
			dataService = dataBinder.getService();
			// Starts the data service with onDisconnect as its failure callback, then queues a
			// HEARTBEAT message one minute later.
			dataService.start(PlayBackActivity.this, onDisconnect);
			handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
		}
	};

	// 数据服务器断开连接或者连接错误回调
	private OnDataCallBack onDisconnect = new OnDataCallBack() {
		@Override
		public void onData(String data) {
			// The dialog is posted to the UI thread because dialogs must be shown from it. Connect
			// restarts the data service with this same callback, and Cancel ends the whole process
			// through System.exit.
			PlayBackActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dataService.start(PlayBackActivity.this,
											onDisconnect);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									System.exit(0);
								}
							});
				}
			});
		}
	};

	private ServiceConnection videoConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			videoService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final VideoService.DataBinder dataBinder = (VideoService.DataBinder) service;
			videoService = dataBinder.getService();
			// Hands this activity to the video service; the activity implements OnVideoCallBack,
			// and its onVideo is empty here.
			videoService.init(PlayBackActivity.this);
		}
	};

	// 数据接收回调
	@Override
	public void onData(String data) {
		LogUtil.i("接收到数据:" + data);
		// The reply is first parsed as a generic map only to read its session, which
		// dataService.typeMap turns into a request type. An unknown or missing session becomes
		// type 0 and falls to default, so the reply is ignored.
		Map<String, Object> dataMap = new Gson().fromJson(data,
				new TypeToken<HashMap<String, Object>>() {}.getType());
		Integer type = dataService.typeMap.get(dataMap.get("session"));
		if (type == null) {
			type = 0;
		}
		switch (type) {
		case 4:
			// 视频回放查询
			BackFile backFile = new Gson().fromJson(data, BackFile.class);
			// A non-empty list replaces the file page's data and switches the pager to it; an
			// empty or missing list only shows a toast.
			if (backFile.listFile != null && backFile.listFile.size() > 0) {
				((BackFilePager) pagers[1]).updateData(backFile.listFile);
				mPlaybackViewPager.setCurrentItem(1);
			}else {
				ToastUtil.showShort("没有查询到数据");
			}
			PlayBackActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					cancelProgressDialog();
				}});
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onVideo(byte[] video, int channel, int type) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(dataConnection);
		unbindService(videoConnection);
		// A null token removes every pending handler message, so no queued message updates this
		// activity's views after it is gone.
		handler.removeCallbacksAndMessages(null);
		if (audioTrack != null) {
			audioTrack.release();
		}
		// mMediaCodec is null here if stopping it failed in surfaceDestroyed.
		if (mMediaCodec != null) {
			mMediaCodec.release();
		}
		if (mMcVoice != null) {
			mMcVoice.release();
		}
	}

	/**
	 * Shows a two-button dialog; a button with a null listener still closes the dialog but does
	 * nothing else.
	 */
	public AlertDialog showAlert(String title, String message,
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		return new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message).setPositiveButton("连接", onPositive)
				.setNegativeButton("取消", onNegative).show();
	}
	
	public void requestBackFile(final BackFile.ListFile listFile) {
		// videoService must already be bound. If something is playing, the surface view's tag is
		// cleared and its background is set back to a fixed image before the new request.
		if (videoService.isPlay) {
			mPlayBackSv.setTag(null);
			mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
		}
		checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only after the vehicle and network checks pass, and asks the data service
				// for the chosen file.
				dataService.videoFile(listFile, mVehicle, mUser);
				mToggleBackVideoPlay.setChecked(true);
				// Both times are divided by 1000 before subtracting, so fractions are dropped
				// first: begintime 1000 and endtime 126000 give 126 − 1 = 125 seconds, which shows
				// as 02:05 and becomes the seek bar maximum.
				int seconds = (int) ((listFile.endtime / 1000) - (listFile.begintime / 1000));
				int fen = seconds / 60;
				int miao = seconds % 60;
				String endTime = ((fen < 10) ? "0" + fen : fen) + ":" + ((miao < 10) ? "0" + miao : miao);
				mEndTimeTv.setText(endTime);
				mNowTimeTv.setText("00:00");
				mSeekBar.setMax(seconds);
				mListFile = listFile;
				showProgressDialog();
			}
		});
	}
	
	/**
	 * 检查车辆状态
	 * @param onClickListener
	 */
	private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
		// With no vehicle, nothing happens. The checks run in order, and the first one that fails
		// shows a toast and stops: device type, then online state (only 1 or 2 pass), then ACC
		// (only 0 passes). After that, the callback runs at once on Wi-Fi or when mobile data was
		// already accepted; otherwise a prompt asks first.
		if (mVehicle != null) {
			if ("GPRS-部标".equals(mVehicle.type)) {
				ToastUtil.showShort("该设备不能播放视频!");
			} else if (mVehicle.state != 1
					&& mVehicle.state != 2) {
				ToastUtil.showShort("该设备不在线!");
			} else if (mVehicle.ACC != 0) {
				ToastUtil.showShort("该设备当前ACC已关闭!");
			} else if(isWifiPay){
				onClickListener.onClick(null, 1);
			}else if (!WifiSupport.isWifi(getApplicationContext())) {
				// Declining passes a null listener, so the dialog just closes and isWifiPay stays
				// false, and the prompt appears again next time.
				showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?",
		                new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isWifiPay = true;
								onClickListener.onClick(dialog, which);
							}
		                }, null);
			} else {
				onClickListener.onClick(null, 1);
			}
		}
	}


	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PLAY_BACK_TIME:
				// msg.obj must be an Integer count of elapsed seconds; 75 gives fen 1 and miao 15,
				// which shows as 01:15, and the seek bar moves to 75.
				int time = (Integer) msg.obj;
				int fen = time / 60;
				int miao = time % 60;
				String now = ((fen < 10) ? "0" + fen : fen) + ":" + ((miao < 10) ? "0" + miao : miao);
				mNowTimeTv.setText(now);
				mSeekBar.setProgress(time);
				// Reaching the last or next-to-last second schedules PLAY_BACK_FINISH one second
				// later; removing it first keeps only one pending, even when both seconds arrive.
				if(time == mSeekBar.getMax() - 1 || time == mSeekBar.getMax()){
					handler.removeMessages(PLAY_BACK_FINISH);
					handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 显示加载dialog
	 */
	public void showProgressDialog() {
		// One dialog is created lazily and reused for the life of the activity.
		if(progressDialog == null){
			progressDialog = new Dialog(this, R.style.progress_dialog);
		}
		// Setup and show are skipped while the dialog is showing, so repeated calls neither stack
		// dialogs nor restart the timeout.
		if (!progressDialog.isShowing()) {
			progressDialog.setContentView(R.layout.dialog_loading);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// 设置成透明
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			ImageView loadingImageView = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
			Animation rotate = AnimationUtils.loadAnimation(this,R.anim.sw_rotate);
			LinearInterpolator interpolator = new LinearInterpolator();
			rotate.setInterpolator(interpolator);
			loadingImageView.setVisibility(View.VISIBLE);
			loadingImageView.setAnimation(rotate);
			loadingImageView.animate();
			TextView loadingText = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
			loadingText.setText("视频加载中...");
			progressDialog.show();
			
			// Any pending TIMEOUT is removed before a new one is queued 30 seconds out, so at most
			// one is queued.
			handler.removeMessages(TIMEOUT);
			handler.sendEmptyMessageDelayed(TIMEOUT, 30000);
		}
	}
	
	/**
	 * 关闭加载Dialog
	 */
	public void cancelProgressDialog() {
		// Does nothing if the dialog was never created or is not showing; an exception from
		// dismiss is caught and printed.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
