/*
 * Plays back recorded video for one vehicle: the user searches, picks a file from a list, and the
 * activity asks the data service for that file. onCreate builds a two-page pager with the search
 * page first and the file list second. It reads the user and vehicle from the launch intent, then
 * calls initData, which binds the data and video services, sets up an H.264 decoder on a
 * SurfaceView, and sets up a G.711 A-law decoder with an AudioTrack. Data-service replies reach
 * onData as JSON, and a reply whose session maps to type 4 fills the file list and switches to it.
 * A chosen file goes through requestBackFile, which checks vehicle state and mobile-data consent
 * before making the request and showing a loading dialog.
 */
package com.galravio.bysk_yueshan;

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

import com.galravio.bysk_yueshan.G726.G726_32k;
import com.galravio.bysk_yueshan.G726.G726_state_s;
import com.galravio.bysk_yueshan.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_yueshan.bean.BackFile;
import com.galravio.bysk_yueshan.bean.Search;
import com.galravio.bysk_yueshan.bean.User;
import com.galravio.bysk_yueshan.bean.Vehicle;
import com.galravio.bysk_yueshan.interfas.BasePager;
import com.galravio.bysk_yueshan.interfas.OnDataCallBack;
import com.galravio.bysk_yueshan.interfas.OnVideoCallBack;
import com.galravio.bysk_yueshan.service.DataService;
import com.galravio.bysk_yueshan.service.VideoService;
import com.galravio.bysk_yueshan.utils.LogUtil;
import com.galravio.bysk_yueshan.utils.ToastUtil;
import com.galravio.bysk_yueshan.utils.WifiSupport;
import com.galravio.bysk_yueshan.view.BackFilePager;
import com.galravio.bysk_yueshan.view.CustomViewPager;
import com.galravio.bysk_yueshan.view.SearchViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PlayBackActivity extends AppCompatActivity implements OnDataCallBack,OnVideoCallBack{

    /**
     * The width and height below are passed to createVideoFormat only as the decoder's initial
     * format.
     */
    private static final String MIME_TYPE = "video/avc";
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;



    private static final int CONTROL_HINT = 998;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Handler message codes. PLAY_BACK_TIME carries the elapsed seconds in msg.obj, and the others
     * are sent empty and delayed.
     */
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int HEARTBEAT = 1888;
    private static final int TIMEOUT = 1001;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private RelativeLayout mLayoutPlyback;
    private SeekBar mSeekBar;
    private SurfaceView mPlayBackSv;
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    private AudioTrack audioTrack;
    private CustomViewPager mPlaybackViewPager;
    /**
     * Index 0 is the search page and index 1 is the file list. onData casts pagers[1] to
     * BackFilePager, so this order is fixed.
     */
    private BasePager[] pagers;
    private DataService dataService;
    private VideoService videoService;
    private Search mSearch;
    private User mUser;
    private Vehicle mVehicle;
    private Dialog progressDialog;
    private ToggleButton mToggleBackVideoPlay;
    /**
     * The file most recently confirmed for playback. It is set only after the vehicle and network
     * checks pass.
     */
    private BackFile.ListFile mListFile;
    /**
     * Becomes true once the user accepts playing over mobile data and stays true for the life of
     * this activity, so later files skip the prompt.
     */
    private boolean isWifiPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_back);
        //初始化view
        mToggleBackVideoPlay = (ToggleButton)findViewById(R.id.toggle_fileback);
        mLayoutPlyback = (RelativeLayout)findViewById(R.id.layout_playback);
        mPlayBackSv = (SurfaceView)findViewById(R.id.playback_sv);
        mNowTimeTv = (TextView)findViewById(R.id.tv_time_now);
        mEndTimeTv = (TextView)findViewById(R.id.tv_time_max);
        mSeekBar = (SeekBar)findViewById(R.id.playback_seekbar);
        mPlaybackViewPager = (CustomViewPager)findViewById(R.id.playback_viewpager);
        SearchViewPager searchViewPager = new SearchViewPager(this);
        //初始化viewpager
        pagers = new BasePager[]{searchViewPager,new BackFilePager(this)};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        //获取用户和车辆信息
        Bundle bundle = getIntent().getExtras();
        mUser = (User)bundle.getSerializable("userInfo");
        mVehicle = (Vehicle)bundle.getSerializable("vehicleInfo");


        initData();
    }



    /**
     * Both services bind asynchronously, so dataService and videoService stay null until their
     * onServiceConnected runs. Code that uses them, such as requestBackFile, relies on the binding
     * having completed. The video decoder is created here but is configured and started only once
     * the SurfaceView's surface exists.
     */
    private void initData() {
        //初始化dataService
        Intent startIntent = new Intent(this,DataService.class);
        bindService(startIntent,dataConnection, Context.BIND_AUTO_CREATE);
        //初始化videoService
        Intent startIntent1 = new Intent(this,VideoService.class);
        bindService(startIntent1,videoConnection, Context.BIND_AUTO_CREATE);
        //创建视频mediaFormat
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        //sps pps配置信息
        byte[] header_sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x14, (byte) 0x95, (byte) 0xA8, 0x58, 0x25, (byte) 0x90};
        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        /*
         * 创建解码音频的解码器
         */
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            //添加surfaceview监听
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The render surface exists only from this callback on, which is why configure
                    // and start happen here and not in initData.
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    try {
                        // A stopped MediaCodec can be configured again, so a recreated surface can
                        // restart it in surfaceCreated. If stop throws, the reference is cleared,
                        // and onDestroy then skips releasing it.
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


    /*
     * 配置并启动音频解码器
     */
        MediaFormat mediaFormat2 = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(mediaFormat2, null, null, 0);
        mMcVoice.start();
        /*
         * AudioTrack只能播放已经解码的PCM流，MediaPlayer则可以播放音频文件。
         *
         * STREAM_VOICE_CALL：电话声音
         * STREAM_SYSTEM：系统声音
         * STREAM_RING：铃声
         * STREAM_MUSIC：音乐声
         * STREAM_ALARM：警告声
         * STREAM_NOTIFICATION：窗口提示音
         */
        final int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
        AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

        // In MODE_STREAM the track plays whatever is written to it after this call.
        audioTrack.play();

        mBitstream_state_s = G726_32k.g726_init();
    }


    /**
     * Starts the data service with onDisconnect as its callback rather than this activity, then
     * schedules a HEARTBEAT message 60 seconds (60*1000 ms) later.
     */
    private ServiceConnection dataConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder)service).getService();
            dataService.start(PlayBackActivity.this,onDisconnect);
            handler.sendEmptyMessageDelayed(HEARTBEAT,60*1000);
        }
    };

    /**
     * Any call to this callback is treated as a lost connection, and its data is ignored. It posts
     * to the UI thread because Android dialogs must be built there. The dialog offers to restart
     * the service with this same callback, or to end the whole process with System.exit(0).
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开","需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PlayBackActivity.this.dataService.start(PlayBackActivity.this,PlayBackActivity.this.onDisconnect);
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


    /**
     * Registers this activity as the video service's OnVideoCallBack once the service is bound.
     */
    private ServiceConnection videoConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder)service).getService();
            videoService.init((OnVideoCallBack) PlayBackActivity.this);
        }
    };


    /**
     * Parses the reply as a generic string-to-object map only to read its session. When that
     * session's type is 4, it parses the reply again as a BackFile. Any other type falls through
     * the switch and does nothing.
     */
    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:"+data);
        Type type = new TypeToken<HashMap<String,Object>>(){}.getType();
        Gson gson = new Gson();
        Map<String,Object> map = gson.fromJson((String) data, type);
        // Finds the request type from the reply's session field; a session not found counts as
        // type 0, as in MainActivity, and is ignored.
        Integer integer = dataService.typeMap.get(map.get("session"));
        if (integer == null) {
            integer = 0;
        }
        switch (integer){
            case 4:
                BackFile backFile = new Gson().fromJson(data , BackFile.class);
                // An empty or missing listFile leaves the current list and page unchanged and only
                // shows a toast.
                if(backFile.listFile != null && backFile.listFile.size() > 0){
                    ((BackFilePager)pagers[1]).updateData(backFile.listFile);
                    mPlaybackViewPager.setCurrentItem(1);
                }else{
                    ToastUtil.showShort("没有查询到数据");
                }
                // The loading dialog is dismissed on the UI thread whether or not any files were
                // found.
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
    public void onVideo(byte[] video, int channel, int type) {}

    /**
     * Unbinds both services and clears every pending handler message, since null matches all. It
     * then releases the audio track and both codecs, skipping a codec that was set to null after a
     * failed stop.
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
     * 显示对话框提示
     * @param title
     * @param message
     * @param onLeft
     * @param onRight
     */
    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onLeft, DialogInterface.OnClickListener onRight){
        // The positive button runs onLeft and the negative button runs onRight; a null listener
        // just closes the dialog. The dialog is already showing when it is returned.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("连接",onLeft).setNegativeButton("取消",
                        onRight).show();
        return alertDialog;
    }



    /**
     * The video service must already be bound, because videoService.isPlay is read first. If
     * something is playing, the SurfaceView's tag is cleared and it shows a placeholder image. The
     * request itself runs only inside the listener passed to checkVehicleStateAndIsWifi, so a
     * failed check sends nothing.
     */
    public void requestBackFile(final BackFile.ListFile listFile){
        if(videoService.isPlay){
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile,mVehicle,mUser);
                mToggleBackVideoPlay.setChecked(true);
                // Gives whole seconds, because each timestamp is divided by 1000 before
                // subtracting. For example, begintime 1000000 and endtime 1125500 give 1125 - 1000
                // = 125, shown as 02:05, and the seek bar max becomes 125.
                int allTime = (int) (listFile.endtime/1000 - listFile.begintime/1000);
                int now_minute = allTime / 60;
                int now_second = allTime % 60;
                // Pads to two digits only, so 100 minutes or more shows three minute digits; for
                // example, 6000 s shows as 100:00.
                String now_m = now_minute < 10 ? "0"+ now_minute : now_minute + "";
                String now_s = now_second < 10 ? "0"+now_second : now_second + "";
                String  endTime = now_m + ":" +now_s;
                mEndTimeTv.setText(endTime);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(allTime);

                mListFile = listFile;
                // The loading dialog also arms a 30-second TIMEOUT message.
                showProgressDialog();
            }
        });
    }


    /**
     * Runs the listener only when every check passes, in this order: a vehicle exists, its type is
     * not the excluded one, its state is 1 or 2, and its ACC field is 0. Each failed check except
     * the missing vehicle shows a toast and returns. With earlier consent or on Wi-Fi, the
     * listener is called directly with a null dialog and which set to 1.
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener){
        if(mVehicle == null){
            return;
        }
        if("GPRS-部标".equals(mVehicle.type)){
            ToastUtil.showShort("该设备不能播放视频!");
            return;
        }
        if(!(mVehicle.state == 1 || mVehicle.state == 2)){
            ToastUtil.showShort("该设备不在线!");
            return;
        }
        if(mVehicle.ACC != 0){
            ToastUtil.showShort("该设备当前ACC已关闭!");
            return;
        }
        if(isWifiPay){
            onClickListener.onClick(null,1);
        }else{
            if(!WifiSupport.isWifi(getApplicationContext())){
                // The negative button has a null listener, so it only closes the dialog and
                // nothing is requested.
                showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?"
                        , new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Consent is recorded before the listener runs, so the next file
                                // plays without asking again.
                                isWifiPay = true;
                                onClickListener.onClick(dialog,which);
                            }
                        },null);
            }else{
                onClickListener.onClick(null,1);
            }
        }
    }

    /**
     * Set at the end of initData from G726_32k.g726_init.
     */
    G726_state_s mBitstream_state_s;
    /**
     * The no-argument constructor binds this handler to the Looper of the thread that constructs
     * the activity, so its messages run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case PLAY_BACK_TIME:
                    // msg.obj must be a boxed Integer of elapsed seconds; anything else throws at
                    // the cast.
                    int time = (int) msg.obj;
                    int now_minute = time / 60;
                    int now_second = time % 60;
                    String now_m = now_minute < 10 ? "0"+ now_minute : now_minute + "";
                    String now_s = now_second < 10 ? "0"+now_second : now_second + "";
                    String show_time = now_m + ":" +now_s;
                    mNowTimeTv.setText(show_time);
                    mSeekBar.setProgress(time);
                    // Matches either of the last two seconds. Removing the message first keeps a
                    // single PLAY_BACK_FINISH pending, one second after the latest match; for
                    // example, with max 125, ticks 124 and 125 leave one message due 1 s after
                    // tick 125.
                    if(time == (mSeekBar.getMax() -1) || time == mSeekBar.getMax()){
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH,1000);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the dialog once and reuses it. Setup runs only while the dialog is not showing, so
     * repeat calls during loading neither rebuild it nor restart the 30-second TIMEOUT. The back
     * key can cancel it, but touches outside it cannot.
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

            ImageView spaceshipImage = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(PlayBackActivity.this,R.anim.sw_rotate);
            hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator());
            spaceshipImage.setVisibility(View.VISIBLE);
            spaceshipImage.setAnimation(hyperspaceJumpAnimation);
            spaceshipImage.animate();
            TextView textView = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            textView.setText("视频加载中...");
            progressDialog.show();
            // Removing any pending TIMEOUT first means each new load restarts the 30-second
            // countdown instead of stacking messages.
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT,30000);
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden. An exception from dismiss is
     * printed and swallowed.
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
