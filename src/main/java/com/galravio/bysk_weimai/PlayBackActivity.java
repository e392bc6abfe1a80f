/*
 * Lets the user search a vehicle's recorded files, pick one and play it back with a time readout
 * and a seek bar. onCreate wires a two-page pager (search page, then file list) and reads the user
 * and vehicle from the intent. initData binds the data and video services and prepares an H.264
 * decoder on the surface, an A-law audio decoder and a streaming AudioTrack. Replies from the data
 * service arrive in onData, where a file-query reply fills the file list. requestBackFile checks
 * the vehicle and the network, asks the data service for the file, sets the time range and shows a
 * loading dialog, while the handler turns PLAY_BACK_TIME messages into the time label and seek bar
 * position.
 */
package com.galravio.bysk_weimai;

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

import com.galravio.bysk_weimai.G726.G726_32k;
import com.galravio.bysk_weimai.G726.G726_state_s;
import com.galravio.bysk_weimai.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_weimai.bean.BackFile;
import com.galravio.bysk_weimai.bean.Search;
import com.galravio.bysk_weimai.bean.User;
import com.galravio.bysk_weimai.bean.Vehicle;
import com.galravio.bysk_weimai.interfas.BasePager;
import com.galravio.bysk_weimai.interfas.OnDataCallBack;
import com.galravio.bysk_weimai.interfas.OnVideoCallBack;
import com.galravio.bysk_weimai.service.DataService;
import com.galravio.bysk_weimai.service.VideoService;
import com.galravio.bysk_weimai.utils.LogUtil;
import com.galravio.bysk_weimai.utils.ToastUtil;
import com.galravio.bysk_weimai.utils.WifiSupport;
import com.galravio.bysk_weimai.view.BackFilePager;
import com.galravio.bysk_weimai.view.CustomViewPager;
import com.galravio.bysk_weimai.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements OnDataCallBack, OnVideoCallBack {

    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    private static final int TIMEOUT = 1001;
    /**
     * Frame size passed to MediaFormat.createVideoFormat for the video decoder.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    /**
     * Message codes for the handler below, together with TIMEOUT; they only need to differ from
     * each other.
     */
    private static final int  PLAY_BACK_TIME = 666;
    private final static int HEARTBEAT = 1888;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int CONTROL_HINT = 998;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Set once the user agrees to play over mobile data, so later requests in this activity skip
     * the data-charge prompt.
     */
    private boolean isWifiPay = false;
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    /**
     * Created on the main thread, so the messages it handles can update views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PLAY_BACK_TIME:
                    // msg.obj carries the elapsed playback time in whole seconds as an Integer,
                    // which is also used as the seek bar progress.
                    int nowTime = (int) msg.obj;
                    int minuteTimeNow = nowTime/60;
                    int secondTimeNow = nowTime%60;

                    // Pads each part to two digits: 125 s gives 2 and 5, shown as "02:05"; 100
                    // minutes or more print in full, so 6000 s shows "100:00".
                    String minuteTimeNowStr = minuteTimeNow<10 ? "0"+minuteTimeNow : minuteTimeNow+"";
                    String secondTimeNowStr = secondTimeNow<10 ? "0"+secondTimeNow : secondTimeNow+"";
                    String nowTimeStr = minuteTimeNowStr+":"+secondTimeNowStr;

                    mNowTimeTv.setText(nowTimeStr);
                    mSeekBar.setProgress(nowTime);

                    // Accepts either the last second or the one before it as the end: with a max
                    // of 125, ticks 124 and 125 both schedule PLAY_BACK_FINISH. Removing the
                    // pending message first keeps only one queued, one second after the latest
                    // such tick.
                    if(nowTime == mSeekBar.getMax()-1 || nowTime == mSeekBar.getMax()){
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;
            }
        }
    };
    AudioTrack audioTrack;
    /**
     * Decoder state created in initData by G726_32k.g726_init.
     */
    G726_state_s mBitstream_state_s;
    private DataService dataService;
    private Dialog progressDialog;
    private User mUser;
    private Vehicle mVehicle;
    /**
     * Index 0 is the search page and index 1 the file list; onData casts index 1 to BackFilePager,
     * so the order set in onCreate must stay.
     */
    private BasePager[] pagers;
    private BackFile.ListFile mListFile;
    private ServiceConnection dataConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        // Starts the data service with onDisconnect as its drop callback and schedules the first
        // HEARTBEAT message 60 s later.
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder) service).getService();
            dataService.start(PlayBackActivity.this, onDisconnect);
            //启动心跳线程
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);

        }
    };

    /**
     * Passed to dataService.start as the callback for a lost connection; whatever data it
     * receives, it offers to reconnect or quit.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {

        public void onData(String data) {
            // Builds the dialog on the UI thread, whatever thread the callback runs on.
            runOnUiThread(new Runnable() {
                public void run() {
                    showAlert("视频连接断开",
                            "需要重新连接视频服务,保证正常使用",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Restarts with the same callback, so a later drop raises this
                                    // prompt again.
                                    dataService.start(PlayBackActivity.this, onDisconnect);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ends the whole process, not just this activity.
                                    System.exit(0);
                                }
                            });

                }
            });
        }
    };
    private VideoService videoService;
    private ServiceConnection videoConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        // Hands this activity to the video service once bound; until then videoService is null.
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(PlayBackActivity.this);
        }
    };

    private ToggleButton mToggleBackVideoPlay;
    private RelativeLayout mLayoutPlyback;
    private TextView mNowTimeTv;
    private SeekBar mSeekBar;
    private TextView mEndTimeTv;
    private SurfaceView mPlayBackSv;
    private CustomViewPager mPlaybackViewPager;
    private Search mSearch;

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
        pagers = new BasePager[]{
                searchViewPager,
                new BackFilePager(this)
        };
        //视频回放查询Viewpager
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));

        // The launching intent must carry "userInfo" and "vehicleInfo" extras; with no extras at
        // all, getExtras returns null and this line throws.
        Bundle bundle = getIntent().getExtras();
        mUser = (User) bundle.getSerializable("userInfo");
        mVehicle = (Vehicle) bundle.getSerializable("vehicleInfo");

        initData();
    }


    private void initData() {
        // Initialize the service
        Intent dataIntent = new Intent(this, DataService.class);
        // Both bindings are asynchronous, so dataService and videoService stay null until their
        // onServiceConnected runs.
        bindService(dataIntent, dataConnection, Context.BIND_AUTO_CREATE);

        Intent videoIntent = new Intent(this, VideoService.class);
        bindService(videoIntent, videoConnection, Context.BIND_AUTO_CREATE);
        // VideoView
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

        byte[] header_sps = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_pps = {0, 0, 0, 1, 104, -50, 60, -128};

        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            // The video decoder needs an output surface, so it is configured and started only when
            // the SurfaceView's surface is created, and stopped when that surface goes away.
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
                        // Clearing the field makes onDestroy skip release for a decoder whose stop
                        // failed.
                        mMediaCodec = null;
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        // A-law audio at 8000 Hz on one channel, configured with no surface because this decoder
        // produces audio buffers.
        final MediaFormat voiceFormat = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(voiceFormat, null, null, 0);
        mMcVoice.start();

        // Four times the platform minimum for 8000 Hz mono 16-bit PCM, giving the streaming track
        // extra room.
        int buffersize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;   /*分配buff size足以*/

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffersize, AudioTrack.MODE_STREAM);
        // Started at once; in stream mode it plays whatever PCM is written to it later.
        audioTrack.play();

        mBitstream_state_s = G726_32k.g726_init();

    }

    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:" + data);
        //应答
        Map<String, Object> re = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        // The reply's session value is looked up in the service's map to find which request it
        // answers. An unknown session counts as type 0, as in MainActivity, and is ignored.
        Integer type = dataService.typeMap.get(re.get("session"));
        if (type == null) {
            type = 0;
        }
        // Only type 4, the file-query reply, is handled; every other type, including 0 for an
        // unknown session, falls to default.
        switch (type) {
            //回放文件查询
            case 4:
                BackFile backFile = new Gson().fromJson(data, BackFile.class);
                // A null or empty listFile leaves the file page as it is and only shows a toast.
                if(backFile.listFile!=null && backFile.listFile.size()>0){
                    ((BackFilePager)pagers[1]).updateData(backFile.listFile);
                    mPlaybackViewPager.setCurrentItem(1);
                }else{
                    ToastUtil.showShort("没有查询到数据");
                }
                //取消加载框
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    public void onVideo(byte[] bytes, final int channel, int type) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two bindService calls in initData.
        unbindService(dataConnection);
        unbindService(videoConnection);
        // A null token clears every message, so a pending TIMEOUT, HEARTBEAT or PLAY_BACK_FINISH
        // cannot fire after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // Each player is released only if it exists; mMediaCodec is also null after a failed stop.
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
     * Returns the dialog already shown; a null listener makes that button just close it.
     */
    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("连接", onPositive)
                .setNegativeButton("取消", onNegative)
                .show();
    }

    //播放历史视频
    public void requestBackFile(final BackFile.ListFile listFile) {
        // If something is already playing, the surface's tag is cleared and the default picture
        // put back before the new request.
        if (videoService.isPlay) {
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
        }
        //判断设备在不在线,wifi流量
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);

                // Each timestamp is divided by 1000 before subtracting, so milliseconds are
                // dropped separately: a begintime of 1000500 and an endtime of 1125900 give 1125 -
                // 1000 = 125 s, shown as "02:05" with the seek bar max at 125.
                int fileTimeTotal = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int minuteTimeMax = fileTimeTotal / 60;
                int secondTimeMax = fileTimeTotal % 60;

                String minuteTimeMaxStr = minuteTimeMax < 10 ? "0" + minuteTimeMax : minuteTimeMax + "";
                String secondTimeMaxStr = secondTimeMax < 10 ? "0" + secondTimeMax : secondTimeMax + "";
                String maxTimeStr = minuteTimeMaxStr + ":" + secondTimeMaxStr;
                mEndTimeTv.setText(maxTimeStr);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(fileTimeTotal);
                // Kept as the file now being played.
                mListFile = listFile;
                //打开Loading,点击取消按钮,取消Loading
                showProgressDialog();
            }
        });

    }

    /**
     * Checks run in order and stop at the first failure with a toast: a device of type "GPRS-部标"
     * cannot play, state must be 1 or 2, and ACC must be 0. A null mVehicle does nothing at all.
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
            } else {
                //判断wifi还是流量
                Context context = this.getApplicationContext();
                if (!WifiSupport.isWifi(context)) {
                    // Only the positive button continues; it also sets isWifiPay, so this question
                    // is not asked again.
                    showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            isWifiPay = true;
                            onClickListener.onClick(dialogInterface, i);
                        }
                    }, null);
                } else {
                    //不是流量,就是WIFI直接进行播放
                    onClickListener.onClick(null, 1);
                }
            }
        }
    }
    //Loading加载框
    public void showProgressDialog() {
        // The dialog is created once and reused; a call while it is showing does nothing, so the
        // timeout is not restarted.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (progressDialog.isShowing()) {
        } else {
            progressDialog.setContentView(R.layout.dialog_loading);
            // The back key can close it, but a touch outside cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // 加载动画
            ImageView spaceshipImage = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            // 加载动画
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            // 使用ImageView显示动画
            hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator());
            spaceshipImage.setVisibility(View.VISIBLE);
            spaceshipImage.setAnimation(hyperspaceJumpAnimation);
            spaceshipImage.animate();
            ((TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText("视频加载中...");
            progressDialog.show();

            //设置加载超时 30s
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000);
        }
    }

    /**
     * Does nothing if the dialog was never made or is already hidden; an exception from dismiss is
     * printed and ignored.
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
