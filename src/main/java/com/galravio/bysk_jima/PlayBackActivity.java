/*
 * Activity where the user searches a vehicle's recorded files and plays one back, with a search
 * pager and a file-list pager inside a view pager. onCreate builds the pagers and reads the user
 * and vehicle from the intent extras. It then binds the data and video services and prepares an
 * H.264 decoder that draws to the surface view, an A-law audio decoder and an 8 kHz mono
 * AudioTrack. Replies from the data service arrive in onData, and a file-list reply fills the list
 * pager. requestBackFile runs the vehicle and network checks, then asks the data service to stream
 * the chosen file. A main-thread handler turns playback-time messages into the mm:ss label and the
 * seek bar position.
 */
package com.galravio.bysk_jima;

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

import com.galravio.bysk_jima.G726.G726_32k;
import com.galravio.bysk_jima.G726.G726_state_s;
import com.galravio.bysk_jima.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_jima.bean.BackFile;
import com.galravio.bysk_jima.bean.Search;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.interfas.BasePager;
import com.galravio.bysk_jima.interfas.OnDataCallBack;
import com.galravio.bysk_jima.interfas.OnVideoCallBack;
import com.galravio.bysk_jima.service.DataService;
import com.galravio.bysk_jima.service.VideoService;
import com.galravio.bysk_jima.utils.LogUtil;
import com.galravio.bysk_jima.utils.ToastUtil;
import com.galravio.bysk_jima.utils.WifiSupport;
import com.galravio.bysk_jima.view.BackFilePager;
import com.galravio.bysk_jima.view.CustomViewPager;
import com.galravio.bysk_jima.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack {
    private static final String MIME_TYPE = "video/avc";
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int CONTROL_HINT = 998;
    private static final int HEARTBEAT = 1888;
    private static final int TIMEOUT = 1001;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Index order matters: 0 is the search pager and 1 is the file-list pager, which onData casts
     * and selects by index.
     */
    private BasePager[] pagers;
    private RelativeLayout mLayoutPlyback;
    private ToggleButton mToggleBackVideoPlay;
    private SurfaceView mPlayBackSv;
    private CustomViewPager mPlaybackViewPager;
    private AudioTrack audioTrack;
    private SeekBar mSeekBar;
    private User mUser;
    private Vehicle mVehicle;
    private Search mSearch;
    private DataService dataService;
    private VideoService videoService;
    private TextView mNowTimeTv, mEndTimeTv;
    private Dialog progressDialog;
    /**
     * The file most recently accepted by requestBackFile.
     */
    private BackFile.ListFile mListFile;
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    G726_state_s mBitstream_state_s; // 定义解码指针
    /**
     * Set once the user agrees to play over mobile data, so later requests in this activity skip
     * that prompt.
     */
    private boolean isWifiPay = false;
    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        // Starts the data service with onDisconnect as its disconnect callback and queues one
        // HEARTBEAT message a minute later.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder) service).getService();
            dataService.start(PlayBackActivity.this, onDisconnect);
            handler.sendEmptyMessageDelayed(HEARTBEAT, 1 * 60 * 1000);
        }
    };
    /**
     * Runs when the data service reports a lost connection and posts a dialog to the UI thread.
     * Its positive button restarts the service with this same callback, and its negative button
     * ends the whole process.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataService.start(PlayBackActivity.this, onDisconnect);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

        // Hands the video service this activity as its OnVideoCallBack.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(PlayBackActivity.this);
        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj holds elapsed whole seconds. For example, 125 gives m=2 and s=5, shown
                // as "02:05". Minutes are not folded into hours, so 3700 shows "61:40".
                case PLAY_BACK_TIME:
                    int time = (int) msg.obj;
                    int m = time / 60;
                    int s = time % 60;
                    String timeStr = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                    mNowTimeTv.setText(timeStr);
                    mSeekBar.setProgress(time);
                    // Triggers on either of the last two seconds, since a tick can skip the exact
                    // maximum. The pending finish message is removed first, so only one stays
                    // queued, due one second after the latest such tick.
                    if (time == mSeekBar.getMax() - 1 || time == mSeekBar.getMax()) {

                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_back);
        mToggleBackVideoPlay = findViewById(R.id.toggle_fileback);
        mLayoutPlyback = findViewById(R.id.layout_playback);
        mPlayBackSv = findViewById(R.id.playback_sv);
        mNowTimeTv = findViewById(R.id.tv_time_now);
        mEndTimeTv = findViewById(R.id.tv_time_max);
        mSeekBar = findViewById(R.id.playback_seekbar);
        mPlaybackViewPager = findViewById(R.id.playback_viewpager);

        SearchViewPager searchViewPager = new SearchViewPager(this);
        pagers = new BasePager[]{
                searchViewPager,
                new BackFilePager(this),
        };
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        Bundle bundle = getIntent().getExtras();
        mUser = (User) bundle.getSerializable("userInfo");
        mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");

        initData();
    }

    //------------------------------------------------格式初始化---------------------------------------------------
    private void initData() {
        // Both services are bound with BIND_AUTO_CREATE, so dataService and videoService stay null
        // until their onServiceConnected callbacks run.
        Intent dataIntent = new Intent(PlayBackActivity.this, DataService.class);
        bindService(dataIntent, dataConnection, Service.BIND_AUTO_CREATE);
        Intent videoIntent = new Intent(PlayBackActivity.this, VideoService.class);
        bindService(videoIntent, videoConnection, Service.BIND_AUTO_CREATE);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] configByte = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_sps = {0, 0, 0, 1, 104, -50, 60, -128};

        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            // The video decoder needs a Surface, so it is configured and started only once the
            // SurfaceView's surface exists.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    try {
                        mMediaCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The field is cleared only when stop throws, so onDestroy then skips
                        // releasing this codec.
                        mMediaCodec = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The A-law decoder gets no surface because it outputs audio, at 8000 Hz and one channel,
        // the same rate the AudioTrack uses.
        MediaFormat mediaFormat2 = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(mediaFormat2, null, null, 0);
        mMcVoice.start();
        int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int sampBit = AudioFormat.ENCODING_PCM_16BIT;
        int stream = AudioManager.STREAM_MUSIC;
        // Four times the platform minimum buffer for 8 kHz 16-bit mono.
        int bufferSize = AudioTrack.getMinBufferSize(8000, channel, sampBit) * 4;
        audioTrack = new AudioTrack(stream, 8000, channel, sampBit, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();

        // 初始化解码指针
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * Parses each reply as a generic map only to read its session. Type 4 is a file-list reply: a
     * non-empty list replaces the contents of pager 1 and switches to it, and an empty or missing
     * list shows a toast. The loading dialog is dismissed on the UI thread in both cases.
     */
    @Override
    public void onData(final String data) {
        LogUtil.i("接收到数据:" + data);
        Map<String, Object> map = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        // The reply type is looked up by its "session" field in the data service's map; an unknown
        // session counts as type 0, as in MainActivity, and is ignored.
        Integer type = dataService.typeMap.get(map.get("session"));
        if (type == null) {
            type = 0;
        }
        switch (type) {
            case 4:
                final BackFile backFile = new Gson().fromJson(data, BackFile.class);
                if (backFile.listFile != null && backFile.listFile.size() > 0) {
                    BackFilePager.class.cast(pagers[1]).updateData(backFile.listFile);
                    mPlaybackViewPager.setCurrentItem(1);
                } else {
                    ToastUtil.showShort("没有查询到数据");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
                break;
        }
    }

    @Override
    public void onVideo(byte[] data, int channel, int type) {
    }

    /**
     * Unbinds both services and removes every pending handler message, including heartbeat,
     * timeout and finish, so none fire after the activity is gone. Then it releases whichever
     * codecs and audio track were created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(dataConnection);
        unbindService(videoConnection);
        handler.removeCallbacksAndMessages(null);
        if (audioTrack != null) {
            audioTrack.release();
        }
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        if (mMcVoice != null) {
            mMcVoice.release();
        }
    }

    /**
     * Labels the buttons connect and cancel, and a null listener lets a button just close the
     * dialog.
     */
    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("连接", onPositive).setNegativeButton("取消", onNegative).show();
    }

    /**
     * When the video service reports it is playing, the surface tag is cleared and the placeholder
     * image is shown before the new request. The request itself runs only if the vehicle checks
     * pass.
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        if (videoService.isPlay) {
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);
                // Each timestamp is divided by 1000 before subtracting, giving whole seconds. For
                // example, begin 1000500 and end 1090999 give 1090 - 1000 = 90, shown as "01:30",
                // with a seek bar maximum of 90.
                int time = (int) ((listFile.endtime / 1000) - (listFile.begintime / 1000));
                int m = time / 60;
                int s = time % 60;
                String timeMax = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                mEndTimeTv.setText(timeMax);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(time);
                mListFile = listFile;
                showProgressDialog();
            }
        });
    }

    /**
     * Checks run in this order and the first failure shows a toast and stops: the device type must
     * not be GPRS-部标, state must be 1 or 2, and ACC must be 0. Nothing happens when mVehicle is
     * null. Earlier consent to mobile data or a Wi-Fi connection runs the listener at once with a
     * null dialog and which=1. Otherwise the user is asked first.
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        if (mVehicle != null) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            } else if (mVehicle.state != 1 && mVehicle.state != 2) {
                ToastUtil.showShort("该设备不在线!");
            } else if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
            } else if (isWifiPay) {
                onClickListener.onClick(null, 1);
            } else if (!WifiSupport.isWifi(getApplicationContext())) {
                showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isWifiPay = true;
                        onClickListener.onClick(dialog, which);
                    }
                }, null);
            } else {
                onClickListener.onClick(null, 1);
            }
        }
    }

    /**
     * The dialog is created once and reused, and setup runs only while it is hidden. A second call
     * while it is visible therefore does not restart the 30-second TIMEOUT message, which replaces
     * any pending one.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(PlayBackActivity.this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView iv_loading = progressDialog.findViewById(R.id.id_iv_loading);
            Animation rotate = AnimationUtils.loadAnimation(PlayBackActivity.this, R.anim.sw_rotate);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            rotate.setInterpolator(linearInterpolator);
            iv_loading.setVisibility(View.VISIBLE);
            iv_loading.setAnimation(rotate);
            iv_loading.animate();
            TextView tv_load = progressDialog.findViewById(R.id.id_tv_loadingmsg);
            tv_load.setText("视频加载中...");
            progressDialog.show();
            //倒计时
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 1000 * 30);
        }
    }

    /**
     * Any exception from dismiss is printed rather than passed to the caller.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
