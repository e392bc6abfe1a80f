/*
 * Lets the user search a vehicle's recorded files and request one for playback through a bound
 * data service, showing elapsed time against the file's length. onCreate builds a two-page pager
 * and reads the user and vehicle from the launching intent. initData then binds DataService and
 * VideoService and prepares an H.264 decoder drawn onto the SurfaceView, a G.711 A-law audio
 * decoder and a streaming AudioTrack. JSON replies reach onData, where a session of type 4 fills
 * the file page. Choosing a file runs requestBackFile, which gates the request on vehicle and
 * network checks, then sizes the seek bar and shows a loading dialog.
 */
package com.galravio.bysk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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

import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.ToastUtil;
import com.galravio.bysk.utils.WifiSupport;
import com.galravio.bysk.view.BackFilePager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack {
    private static final String MIME_TYPE = "video/avc";
    /**
     * Frame size passed to the decoder's MediaFormat in initData.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private Dialog progressDialog;
    private DataService dataService;
    private VideoService videoService;
    private static final int CONTROL_HINT = 998;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int PLAY_BACK_TIME = 666;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 0x01;
    private static final int TIMEOUT = 1001;//超时
    private static final int HEARTBEAT = 1888;//心跳
    private SurfaceView mPlayBackSv;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private RelativeLayout mLayoutPlyback;
    private ToggleButton mToggleBackVideoPlay;
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    private SeekBar mSeekBar;
    private CustomViewPager mPlaybackViewPager;
    private Search mSearch;
    /**
     * Index 0 is the search page and index 1 the file list; onData casts pagers[1] to
     * BackFilePager, so the order must not change.
     */
    private BasePager[] pagers;
    private BackFile.ListFile mListFile;//当前正在播放的文件
    G726_state_s mBitstream_state_s;
    private AudioTrack audioTrack;

    private User mUser;
    private Vehicle mVehicle;
    /**
     * Set once the user accepts playing over mobile data, and never reset, so the prompt appears
     * at most once per activity instance.
     */
    private boolean isWifiPay = false;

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
        SearchViewPager searchViewPager = new SearchViewPager(this);
        pagers = new BasePager[2];
        pagers[0] = searchViewPager;
        pagers[1] = new BackFilePager(this);
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        //捕获数据集
        Bundle bundle = getIntent().getExtras();
        mUser = (User) bundle.getSerializable("userInfo");
        mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");
        // Binding and decoder setup run only after the views exist, because initData registers a
        // callback on mPlayBackSv's holder.
        initData();
    }

    /**
     * Both services are bound asynchronously, so dataService and videoService stay null until
     * their connections report in; code that uses them must run after that.
     */
    private void initData() {
        Intent datainIntent = new Intent(this, DataService.class);
        bindService(datainIntent, dataConnection, Context.BIND_AUTO_CREATE);
        Intent videoInIntent = new Intent(this, VideoService.class);
        bindService(videoInIntent, videoConnection, Context.BIND_AUTO_CREATE);
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] header_sps = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_pps = {0, 0, 0, 1, 104, -50, 60, -128};
        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            // The video decoder can only be configured once a Surface exists, so configure and
            // start wait for surfaceCreated instead of running here.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Decoded frames are rendered straight to the surface (third argument null
                    // means no crypto, flags 0 means decoder).
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // If stop throws, the reference is dropped so onDestroy skips releasing this
                    // codec.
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
        //语音
        MediaFormat formatVoice = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        // The audio decoder gets no surface, so its output stays in codec buffers for the app to
        // read and write to the AudioTrack.
        mMcVoice.configure(formatVoice, null, null, 0);
        mMcVoice.start();
        int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Quadruples the platform minimum for 8 kHz mono 16-bit PCM to absorb jitter; a minimum of
        // 1024 bytes would give a 4096-byte buffer.
        minBufferSize = minBufferSize * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        // In MODE_STREAM the track starts now and plays whatever PCM is written to it as it
        // arrives.
        audioTrack.play();
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * Runs on the thread that created the activity, so view updates here are safe from the UI
     * thread's point of view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PLAY_BACK_TIME://播放时间
                    // msg.obj holds elapsed seconds as an Integer; 75 gives m=1, s=15 and the
                    // label "01:15".
                    int total = (int) msg.obj;
                    int m = total / 60;
                    int s = total % 60;
                    String now = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                    mNowTimeTv.setText(now);
                    mSeekBar.setProgress(total);
                    // Treats the last second, or the maximum itself, as the end, since progress
                    // may never land exactly on max; seek bar max is set in seconds by
                    // requestBackFile.
                    if (total == mSeekBar.getMax() - 1 || total == mSeekBar.getMax()) {
                        // Clearing any pending finish message first keeps only one queued, even if
                        // both the max-1 and max ticks arrive.
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);//播放完成
                    }
                    break;
            }
        }
    };

    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:" + data);
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        // Parses into a generic map only to read "session"; the full typed parse happens per case.
        Map<String, Object> map = gson.fromJson(data, type);
        // typeMap maps a session value to a reply type; an unknown or missing session becomes 0,
        // which matches no case and is ignored.
        Integer value = dataService.typeMap.get(map.get("session"));
        if (value == null) {
            value = 0;
        }
        switch (value) {
            case 4:
                BackFile entity = gson.fromJson(data, BackFile.class);
                if (entity.listFile != null && entity.listFile.size() > 0) {
                    ((BackFilePager) pagers[1]).updateData(entity.listFile);
                    // Switches to the file list page so the results are visible immediately.
                    mPlaybackViewPager.setCurrentItem(1);
                } else {
                    ToastUtil.showShort("没有查询到数据");
                }
                // The loading dialog is dismissed whether or not files were found, and dismissal
                // is posted to the UI thread.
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
    public void onVideo(byte[] bytes, int channel, int mediaType) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding both services pairs with the two bindService calls in initData.
        unbindService(dataConnection);
        unbindService(videoConnection);
        // Drops every pending delayed message (timeout, heartbeat, finish) so none runs against a
        // destroyed activity.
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

    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only after this point is dataService non-null; start receives this activity for
            // replies and onDisconnect for connection loss.
            dataService = ((DataService.DataBinder) iBinder).getService();
            dataService.start(PlayBackActivity.this, onDisconnect);
            // Queues the first heartbeat message one minute after the data service connects.
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
        }
    };

    /**
     * Called by the data service when its connection drops; the alert must be shown on the UI
     * thread, hence runOnUiThread.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reconnects by starting the service again with the same disconnect
                            // callback, so a later drop prompts again.
                            dataService.start(PlayBackActivity.this, onDisconnect);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling ends the whole process rather than just this screen.
                            System.exit(0);
                        }
                    });
                }
            });
        }
    };

    public AlertDialog showAlert(String title, String msg, DialogInterface.OnClickListener
            positive, DialogInterface.OnClickListener negative) {
        // A null listener on either button still closes the dialog when tapped.
        AlertDialog dialog = new AlertDialog.Builder(PlayBackActivity.this)
                .setTitle(title).setMessage(msg).setPositiveButton("连接", positive)
                .setNegativeButton("取消", negative).show();
        return dialog;
    }

    public void requestBackFile(final BackFile.ListFile listFile) {
        // If video is playing, the surface tag is cleared and the placeholder background restored
        // before the new request.
        if (videoService.isPlay) {//是播放状态，停止视频
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dataService.videoFile(listFile, mVehicle, mUser);
                //显示按钮.
                mToggleBackVideoPlay.setChecked(true);
                // Each time is reduced to whole seconds before subtracting; begintime 1000000 and
                // endtime 1185500 give 1185 - 1000 = 185 seconds, shown as "03:05".
                int total = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int m = total / 60;
                int s = total % 60;
                String end = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                mEndTimeTv.setText(end);
                mNowTimeTv.setText("00:00");
                // Seek bar units are seconds, matching the totals that PLAY_BACK_TIME messages
                // carry.
                mSeekBar.setMax(total);
                mListFile = listFile;
                // Shows the loading dialog, which also arms the 30-second timeout.
                showProgressDialog();
            }
        });
    }

    /**
     * Runs the listener only if every check passes, in this order: protocol type, online state (1
     * or 2), ACC equal to 0, then network; each failure shows a toast and stops. With a null
     * vehicle nothing happens.
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        if (mVehicle != null) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
                return;
            }
            if (mVehicle.state != 1 && mVehicle.state != 2) {
                ToastUtil.showShort("该设备不在线!");
                return;
            }
            if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
                return;
            }
            if (isWifiPay) {
                // The listener receives a null dialog and which=1 when no prompt was shown, so it
                // must not rely on either argument.
                onClickListener.onClick(null, 1);
                return;
            }
            if (!WifiSupport.isWifi(getApplicationContext())) {//不是无线
                showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is stored before playback starts, so later requests skip
                        // straight through at the isWifiPay check.
                        isWifiPay = true;
                        onClickListener.onClick(dialog, which);
                    }
                }, null);
                return;
            }
            onClickListener.onClick(null, 1);
        }
    }

    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            videoService = ((VideoService.DataBinder) iBinder).getService();
            // Registers this activity as the receiver of OnVideoCallBack frames.
            videoService.init(PlayBackActivity.this);
        }
    };

    public void showProgressDialog() {
        // The dialog is created once and reused for every later request.
        if (progressDialog == null) {
            progressDialog = new Dialog(PlayBackActivity.this,
                    R.style.progress_dialog);
        }
        // Content and animation are rebuilt only when hidden, so repeated calls while it is
        // showing neither restart the spinner nor reset the timeout.
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            ImageView loadingImg = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation operatingAnim = AnimationUtils.loadAnimation(PlayBackActivity.this, R.anim.sw_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingImg.setVisibility(View.VISIBLE);
            loadingImg.setAnimation(operatingAnim);
            loadingImg.animate();
            TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            msg.setText("视频加载中...");
            progressDialog.show();
            // Removing the old timeout first ensures only one TIMEOUT message is queued, firing 30
            // seconds after the latest show.
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000);
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden; an exception from
     * dismiss is printed and not rethrown.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
