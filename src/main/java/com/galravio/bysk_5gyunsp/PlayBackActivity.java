/*
 * Screen for searching a vehicle's recorded files and starting their playback. It binds a data
 * service and a video service, and prepares a video decoder that renders to the SurfaceView, an
 * a-law audio decoder and an AudioTrack. It shows a two-page pager: a search page, then a file
 * list. Server replies arrive through onData; a file-list reply fills the list page and switches
 * to it. requestBackFile checks the vehicle and the network before asking the data service to play
 * a file. A main-thread Handler turns PLAY_BACK_TIME messages into elapsed-time text and seek bar
 * progress.
 */
package com.galravio.bysk_5gyunsp;

import android.app.AlertDialog;
import android.app.Dialog;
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

import com.galravio.bysk_5gyunsp.G726.G726_32k;
import com.galravio.bysk_5gyunsp.G726.G726_state_s;
import com.galravio.bysk_5gyunsp.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_5gyunsp.bean.BackFile;
import com.galravio.bysk_5gyunsp.bean.Search;
import com.galravio.bysk_5gyunsp.bean.User;
import com.galravio.bysk_5gyunsp.bean.Vehicle;
import com.galravio.bysk_5gyunsp.interfas.BasePager;
import com.galravio.bysk_5gyunsp.interfas.OnDataCallBack;
import com.galravio.bysk_5gyunsp.interfas.OnVideoCallBack;
import com.galravio.bysk_5gyunsp.service.DataService;
import com.galravio.bysk_5gyunsp.service.VideoService;
import com.galravio.bysk_5gyunsp.utils.LogUtil;
import com.galravio.bysk_5gyunsp.utils.ToastUtil;
import com.galravio.bysk_5gyunsp.utils.WifiSupport;
import com.galravio.bysk_5gyunsp.view.BackFilePager;
import com.galravio.bysk_5gyunsp.view.CustomViewPager;
import com.galravio.bysk_5gyunsp.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements OnDataCallBack,OnVideoCallBack{

    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private SurfaceView mPlayBackSv;
    private SeekBar mSeekBar;
    private CustomViewPager mPlaybackViewPager;
    private ToggleButton mToggleBackVideoPlay;
    private RelativeLayout mLayoutPlyback;

    private Search mSearch;
    private Vehicle mVehicle;
    private User mUser;
    private BackFile.ListFile mListFile;
    /**
     * Set once the user agrees to play over mobile data. It stays true for the life of the
     * activity, so the warning is asked only once.
     */
    private boolean isWifiPay = false;
    private Dialog progressDialog;


    private DataService dataService;
    private VideoService videoService;

    private static final String MIME_TYPE = "video/avc";//H-264
    /**
     * The video decoder is configured for 320x240 frames.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    private AudioTrack audioTrack;
    /**
     * State returned by G726_32k.g726_init at the end of initData.
     */
    G726_state_s mBitstream_state_s;

    private BasePager[] pagers;
    /**
     * Message codes for handler. A PLAY_BACK_TIME message carries the elapsed seconds as an
     * Integer in obj.
     */
    private static final int PLAY_BACK_TIME = 666;//回放时间刷新
    private static final int PLAY_BACK_FINISH = 888;
    private static final int HEARTBEAT = 1888;
    private static final int CONTROL_HINT = 998;
    private static final int TIMEOUT = 1001;
    private static final int REQUEST_ACCESS_COARSE_LOCATION  = 1;// 定位权限请求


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

        // Order matters: onData casts pagers[1] to BackFilePager and moves the pager to item 1 to
        // show results.
        pagers = new BasePager[]{searchViewPager,new BackFilePager(this)};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));

        Bundle exrs = getIntent().getExtras();
        // The launching Intent must carry extras; getExtras returns null without them, and this
        // line then throws.
        this.mUser = (User) exrs.getSerializable("userInfo");
        this.mVehicle = (Vehicle) exrs.getSerializable("vehicleInfo");

        initData();

    }

    private void initData() {

        Intent dataIntent = new Intent(PlayBackActivity.this,DataService.class);
        // Binding is asynchronous. dataService and videoService stay null until the connection
        // callbacks run, so code that uses them must wait for those callbacks.
        bindService(dataIntent,dataConnection, BIND_AUTO_CREATE);

        Intent videointent = new Intent(PlayBackActivity.this,VideoService.class);
        bindService(videointent,videoConnection, BIND_AUTO_CREATE);



        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] sps = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] pps = {0, 0, 0, 1, 104, -50, 60, -128};

        try {

            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");

            // The video decoder renders straight to the surface, so it is configured and started
            // only once the surface exists. Each surfaceCreated configures it again after
            // surfaceDestroyed has stopped it.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                           int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                    try {
                        mMediaCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing the reference after a failed stop keeps onDestroy from
                        // releasing this decoder.
                        mMediaCodec = null;
                    }
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }

        // 8 kHz mono with no output surface. The AudioTrack below uses the same rate and channel
        // count.
        MediaFormat mediaFormat1 = MediaFormat.createAudioFormat("audio/g711-alaw",8000,1);
        mMcVoice.configure(mediaFormat1, null, null, 0);
        mMcVoice.start();
        // The buffer is four times the platform minimum for 8 kHz mono 16-bit PCM.
        int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        // Started now in streaming mode, so PCM written later plays as it arrives.
        audioTrack.play();
        mBitstream_state_s = G726_32k.g726_init();

    }

    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder)service).getService();
            // This activity receives data, and onDisconnect handles a lost connection. A HEARTBEAT
            // message is scheduled one minute later.
            dataService.start(PlayBackActivity.this,onDisconnect);
            handler.sendEmptyMessageDelayed(HEARTBEAT,60000);
        }
    };

    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String s) {
            // The callback may come from a non-UI thread, so the dialog is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Reconnect passes the same callback again, so a later disconnect
                            // shows this dialog again.
                            dataService.start(PlayBackActivity.this,onDisconnect);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancel ends the whole process, not just this screen.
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
            videoService = ((VideoService.DataBinder)service).getService();
            videoService.init(PlayBackActivity.this);
        }
    };

    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case PLAY_BACK_TIME:
                    int time = (int) msg.obj;
                    // For example, time 125 gives m=2 and s=5, shown as "02:05". Minutes are not
                    // capped at 59, so 3700 shows "61:40".
                    int m = time/60;
                    int s = time%60;
                    String timeStr = (m<10?0+""+m:m)+":"+(s<10?0+""+s:s);
                    mNowTimeTv.setText(timeStr);
                    mSeekBar.setProgress(time);
                    // At max-1 or max, a PLAY_BACK_FINISH is queued one second later. The pending
                    // one is removed first, so only one stays queued when both values arrive.
                    if(time == mSeekBar.getMax()-1 || time == mSeekBar.getMax()){
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;

            }
        }

    };

    @Override
    public void onData(String s) {

        LogUtil.i("接收到数据:"+s);

        // The JSON is parsed into a generic map here only to read its session field; the typed
        // parse happens inside the matching case.
        Map<String, Object> map = new Gson().fromJson(s,new TypeToken<HashMap<String, Object>>() {}.getType());
        // The session is mapped to a request type; an unknown session counts as type 0, as in
        // MainActivity, and is ignored.
        Integer msg = dataService.typeMap.get(map.get("session"));
        if (msg == null) {
            msg = 0;
        }
        // Only type 4, a file-list reply, is acted on; every other type leaves the screen
        // unchanged.
        switch (msg) {
            case 4://服务器返回文件回放，显示在列表
                BackFile backFile  = new Gson().fromJson(s, BackFile.class);

                // A missing or empty list leaves the list page as it was and only shows a toast.
                if (backFile.listFile != null && backFile.listFile.size() > 0) {

                    ((BackFilePager) pagers[1]).updateData(backFile.listFile);
                    mPlaybackViewPager.setCurrentItem(1);

                } else {
                    ToastUtil.showShort("没有查询到数据");
                }
                // Posted to the UI thread because onData may run on a service thread. The loading
                // dialog closes whether or not files were found.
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
    public void onVideo(byte[] video, int channel, int dataType) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(dataConnection);
        unbindService(videoConnection);
        // Dropping pending messages keeps handleMessage from touching views after the activity is
        // gone.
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

    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative){

        return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("连接",onPositive)
                .setNegativeButton("取消", onNegative).show();
    }

    public void requestBackFile(BackFile.ListFile listFile) {
        // videoService must already be bound here. If something is playing, the surface's tag is
        // cleared and it shows the default image.
        if(videoService.isPlay){
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
        }

        // The callback runs only if every vehicle check passes and the network is Wi-Fi or use of
        // mobile data was accepted.
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dataService.videoFile(listFile,mVehicle,mUser);
                mToggleBackVideoPlay.setChecked(true);

                // Each millisecond timestamp is cut to whole seconds before subtracting. For
                // begintime 60000 and endtime 185000 this gives 185-60=125, shown as "02:05". It
                // also becomes the seek bar maximum, so progress counts seconds.
                int time = (int) ((listFile.endtime/1000)-(listFile.begintime/1000));
                int m = time/60;
                int s = time%60;
                String timeMax = (m<10?0+""+m:m)+":"+(s<10?0+""+s:s);
                mEndTimeTv.setText(timeMax);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(time);

                PlayBackActivity.this.mListFile = listFile;
                // Showing the dialog also schedules a 30-second TIMEOUT message.
                showProgressDialog();

            }


        });

    }

    private void checkVehicleStateAndIsWifi( DialogInterface.OnClickListener onClickListener){

        // A null vehicle does nothing and shows no message. The checks run in order; the first one
        // that fails shows its toast and stops playback.
        if(mVehicle != null){
            if("GPRS-部标".equals( mVehicle.type)){
                ToastUtil.showShort("该设备不能播放视频!");
            }else if(mVehicle.state != 1 && mVehicle.state != 2){
                ToastUtil.showShort("该设备不在线!");
            }else if(mVehicle.ACC != 0){
                ToastUtil.showShort("该设备当前ACC已关闭!");
            }else{
                if(isWifiPay){
                    // Consent was given earlier, so the action runs at once with a null dialog.
                    onClickListener.onClick(null,1);
                }else {
                    if(!WifiSupport.isWifi(this.getApplicationContext())){
                        // The negative button has no listener, so declining only closes the dialog
                        // and nothing is played.
                        showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                isWifiPay = true;
                                onClickListener.onClick(arg0,arg1);
                            }
                        }, null);
                    }else{
                        onClickListener.onClick(null,1);
                    }
                }
            }
        }
    }

    public void showProgressDialog(){
        // Created once and reused. Its content and animation are set up again each time it is
        // shown.
        if(progressDialog==null){
            progressDialog = new Dialog(this,
                    R.style.progress_dialog);
        }

        // A call while the dialog is already showing does nothing, and it does not reschedule the
        // timeout either.
        if(!progressDialog.isShowing()){
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView mIvLoading = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);

            LinearInterpolator lin = new LinearInterpolator();
            rotate.setInterpolator(lin);
            mIvLoading.setVisibility(View.VISIBLE);
            mIvLoading.setAnimation(rotate);
            mIvLoading.animate();
            TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            msg.setText("视频加载中...");
            progressDialog.show();

            handler.removeMessages(TIMEOUT);
            // removeMessages first leaves a single pending TIMEOUT, due 30 seconds after the
            // latest show.
            handler.sendEmptyMessageDelayed(TIMEOUT, 30*1000);
        }
    }

    public void cancelProgressDialog(){
        if(progressDialog!=null&&progressDialog.isShowing()){
            // Any exception from dismiss is logged and ignored.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
