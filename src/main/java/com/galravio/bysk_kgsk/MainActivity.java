package com.galravio.bysk_kgsk;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amap.api.maps.model.LatLng;
import com.galravio.bysk_kgsk.Adpcm.Adpcm;
import com.galravio.bysk_kgsk.G726.G726_32k;
import com.galravio.bysk_kgsk.G726.G726_state_s;
import com.galravio.bysk_kgsk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_kgsk.app.IContants;
import com.galravio.bysk_kgsk.bean.BackFile;
import com.galravio.bysk_kgsk.bean.LocationInfo;
import com.galravio.bysk_kgsk.bean.Search;
import com.galravio.bysk_kgsk.bean.User;
import com.galravio.bysk_kgsk.bean.Vehicle;
import com.galravio.bysk_kgsk.dsbridge.JsApi;
import com.galravio.bysk_kgsk.interfas.BasePager;
import com.galravio.bysk_kgsk.interfas.OnDataCallBack;
import com.galravio.bysk_kgsk.interfas.OnDownloadResultListener;
import com.galravio.bysk_kgsk.interfas.OnScreenListener;
import com.galravio.bysk_kgsk.interfas.OnVideoCallBack;
import com.galravio.bysk_kgsk.interfas.OnVoiceCallBack;
import com.galravio.bysk_kgsk.interfas.OnWebAndNativeListener;
import com.galravio.bysk_kgsk.navi.GPSNaviActivity;
import com.galravio.bysk_kgsk.net.TrackingRequest;
import com.galravio.bysk_kgsk.receiver.DownloadReceiver;
import com.galravio.bysk_kgsk.record.AudioRecorder;
import com.galravio.bysk_kgsk.record.RecordStreamListener;
import com.galravio.bysk_kgsk.service.DataService;
import com.galravio.bysk_kgsk.service.DownloadService;
import com.galravio.bysk_kgsk.service.VideoService;
import com.galravio.bysk_kgsk.service.VoiceService;
import com.galravio.bysk_kgsk.utils.CommonUtil;
import com.galravio.bysk_kgsk.utils.DimensionUtils;
import com.galravio.bysk_kgsk.utils.LogUtil;
import com.galravio.bysk_kgsk.utils.ToastUtil;
import com.galravio.bysk_kgsk.utils.WifiSupport;
import com.galravio.bysk_kgsk.view.BackFilePager;
import com.galravio.bysk_kgsk.view.CustomViewPager;
import com.galravio.bysk_kgsk.view.RealTimeVideoPager;
import com.galravio.bysk_kgsk.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.MoveType;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

import org.xutils.common.Callback;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener, OnScreenListener,
        OnDataCallBack, OnVideoCallBack, OnVoiceCallBack, View.OnClickListener,ViewPager.OnPageChangeListener,RecordStreamListener,SeekBar.OnSeekBarChangeListener {

    /**
     * One pager per ViewPager page, each with four channel slots, so page p shows entries 4p to
     * 4p+3 of chnnel2, up to twelve channels in all.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];
    /**
     * Written by the playback toggle and by onData when a stream opens, and read by the wait loop
     * at the top of content; volatile so that loop sees a write made on another thread.
     */
    private volatile boolean isPlay = false;
    /**
     * Seek bar position when a drag starts; onStopTrackingTouch compares it with the drop position
     * to set dir.
     */
    private int prePos = 0;
    private boolean dir = true;
    /**
     * Stream code type, passed unchanged with every realMediaCtrl and realTalkBackCtrl request.
     */
    public static int codeType = 1;
    /**
     * Stays -1 until the page picks a tab. The code treats 2 as the playback tab and 3 as the live
     * tab, and any other value shows neither panel.
     */
    private int mFooterSelected = -1;//底部选中
    /**
     * Set when the server reports a stream opened or a playback frame arrives. The playback
     * surface toggles its control bar only while this is true, and closeVideo clears it.
     */
    private boolean isOpen = false;
    /**
     * Holds a reply that failed to parse as JSON. onData puts it in front of the next chunk, so a
     * message split across two reads can still be parsed.
     */
    private String errStr = null;
    /**
     * Page whose pager receives live frames. onPageSelected updates it only after it has closed
     * the old page and requested the new one.
     */
    private int mPagerSelected = 0;
    /**
     * Becomes true once the user accepts the mobile-data prompt. After that,
     * checkVehicleStateAndIsWifi runs its callback without asking again for the life of this
     * activity.
     */
    private boolean isWifiPay=false;

    /**
     * 界面
     */
    private DWebView mDWebView;//H5
    /**
     * Refers to the same splash view as mImageView; both are looked up by the same id.
     */
    private ImageView mImageWelcome;//H5加载出来之前加载动画
    private JsApi mJsApi;//实现JAVASCRIPT方法

    //实时视频
    public boolean isReady = false;
    private LinearLayout mLayoutRealTime;//实时视频
    private LinearLayout mLayoutControl;//视频播放控制界面
    private CustomViewPager mRealtimeViewPager;//三块视频界面

    private ToggleButton mToggleRealtimePlay;//播放按钮
    private ImageView mImageViewTalkBack;//对讲按钮

    //历史视频
    private RelativeLayout mLayoutPlyback;//历史回放
    private SurfaceView mPlayBackSv;
    private ToggleButton mToggleBackVideoPlay;
    private TextView mEndTimeTv, mNowTimeTv;
    private SeekBar mSeekBar;//SeekBar
    private CustomViewPager mPlaybackViewPager;
    private TextView leftTv, rightTv;//播放的时候更换通道
    private ImageView mImageView;
    /**
     * One entry per slot, made from the first two underscore fields of the video address plus "_0"
     * or "_2". The heartbeat reports these entries, and closeVideo resets all four to empty.
     */
    private String[] openedVideo = {"", "", "", ""};//保存正在播放视频的通道号
    private int[] chnnel = new int[4];
    /**
     * Channel numbers, as strings, parsed from the vehicle's cameraLine. Requests take the entry
     * at page offset plus slot and pass it to Integer.parseInt.
     */
    private String chnnel2[] = new String[0];
    /**
     * Server session per slot of the current page. Stream-open replies set it, and it is used to
     * send close commands and to route a reply's info text to its slot.
     */
    private String[] session = new String[4];
    private Map<String, String> session2 = new HashMap<>();
    /**
     * Voice channel for the talk stream, set by onData case 7: 1 for "GA系列" vehicles and 36 for
     * any other type.
     */
    private int mChannel=0;
    /**
     * Session and audio address from the talk setup reply. onData opens the voice socket when a
     * later reply on this session reports status 1.
     */
    private String mTalkSession;
    private String mVoiceAddress;
    /**
     * Recorded file being played. Its begintime is the base for the elapsed-time display and for
     * seek requests.
     */
    private BackFile.ListFile mListFile;
    /**接收对方音频相关 开始*/
    private AudioTrack audioTrack;
    /**
     * Decoder state kept across packets, so each G726 packet is decoded from where the previous
     * one ended; onVoice and content share it.
     */
    G726_state_s mBitstream_state_s;//G726可调用
    private static final int TIMEOUT = 1001;
    /**接收对方音频相关 结束*/

    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    private static final int LOGINUSER = 17;
    private static final int HEADERVIEWTOPLAYVIEW = 18;
    private static final int PLAYVIDEO = 19;

    //权限
    private String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.VIBRATE", "android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.WAKE_LOCK", "android.permission.CAMERA"};

    /**
     * Passed to DataService.start as its second callback. When called, it shows a dialog on the UI
     * thread: the positive button restarts the service with this same callback, so a later drop
     * prompts again, and the negative button ends the process.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.dataService.start(MainActivity.this, MainActivity.this.onDisconnect);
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

    private DataService dataService;
    /**
     * On connect, starts DataService with this activity as its data callback and schedules the
     * first heartbeat 60 s later. The HEARTBEAT case reschedules itself from then on, so the
     * heartbeat loop begins only once this binding completes.
     */
    private ServiceConnection dataConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataService = ((DataService.DataBinder) service).getService();
            dataService.start(MainActivity.this, onDisconnect);
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
        }
    };
    private VideoService videoService;
    /**
     * Hands this activity to VideoService.init; videoService stays null until this runs, and
     * onVideo, closeVideo and the play paths read its isPlay flag.
     */
    private ServiceConnection videoConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            videoService.init(MainActivity.this);
        }
    };
    private VoiceService voiceService;
    /**
     * Same pattern for VoiceService, which openVoice and onRecording use during a talk.
     */
    private ServiceConnection voiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceService = ((VoiceService.DataBinder) service).getService();
            voiceService.init(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }
    };
    private PopupWindow mPwAddRecord;//更新提示框
    private String apkName;
    private TextView mTvTitle, mTvContent, mTvCancle, mTvSure;
    private View views;

    /**
     * No-op callbacks passed to FloatWindow in showFloatView; badge movement and visibility
     * changes need no response here.
     */
    private ViewStateListener mViewStateListener = new ViewStateListener() {

        @Override
        public void onPositionUpdate(int x, int y) {
        }

        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onMoveAnimStart() {
        }

        @Override
        public void onMoveAnimEnd() {
        }

        @Override
        public void onBackToDesktop() {
        }
    };
    private PermissionListener mPermissionListener = new PermissionListener() {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail() {
        }
    };
    private TextView tvShowTalkTime;
    private TextView mTalkTimeStatus;
    private ImageView mGifView;
    private Button btnStopTalk;
    private Timer mTalkTimeTimer;
    private TimerTask mTalkTimerTask;
    /**
     * Handles the two buttons in the talk dialog. The float button hides the dialog and shows the
     * floating badge; the stop button ends the talk.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivToFloatView:
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                case R.id.btnStopTalk:
                    FloatWindow.get().hide();
                    // TimerTask.cancel returns false if the task was never scheduled or was
                    // already cancelled. Only in that case is the Timer itself cancelled as well.
                    if (!mTalkTimerTask.cancel()) {
                        mTalkTimerTask.cancel();
                        mTalkTimeTimer.cancel();
                    }
                    mDialogTalkBack.dismiss();
                    // Clearing the reference makes the next showDialogTalkBack build a fresh
                    // dialog, send a new talk request and create a new timer and task.
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    // Control type 4 on the talk session closes the talk on the server. The voice
                    // socket is then closed and isOnChat cleared, so later heartbeats go back to
                    // reporting video channels.
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
            }
        }
    };
    private LinearLayout mLinearLayout;
    private ImageView ivToFloatView;
    private TextView mTvShowTlakTime;
    /**
     * Frame size given to the playback decoder's MediaFormat; the on-screen surface size is set
     * separately in setWidthHeight.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private MediaCodec mMcVoice;
    /**
     * Message codes for handler: elapsed playback time, end of playback, heartbeat, and hiding the
     * control bar. TIMEOUT, declared above, is handled by the same switch.
     */
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int HEARTBEAT = 1888;
    private static final int CONTROL_HINT = 998;

    /**
     * Created on the main thread, so every case runs on the UI thread and may touch views. Stream
     * callbacks, timers and click handlers post to it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PLAY_BACK_TIME:
                    // msg.obj holds elapsed seconds from onVideo. For example, 125 gives m=2 and
                    // s=5, so the label reads "02:05" and the seek bar moves to 125.
                    int time = (int) msg.obj;
                    int m = time / 60;
                    int s = time % 60;
                    String timeS = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                    mNowTimeTv.setText(timeS);
                    mSeekBar.setProgress(time);
                    // A frame at max-1 or at max both count as the end. Removing first keeps only
                    // one finish pending, and each such tick pushes it back another second, so the
                    // finish fires one second after the last of these frames.
                    if (time == mSeekBar.getMax() - 1 || time == mSeekBar.getMax()) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;
                case PLAY_BACK_FINISH:
                    // Finishing stops the stream and restores the default image; the null tag lets
                    // the next stream resize the surface again.
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
                    ToastUtil.showShort("播放结束");
                    break;
                // Every 60 s, reports the open channels. On the playback tab it sends the last
                // non-empty slot; on the live tab it joins all non-empty slots with "|", so "a"
                // and "b" give "a|b". Other tabs send an empty string.
                case HEARTBEAT:
                    String channel = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                channel = openedVideo[i];
                            }
                        }
                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                channel += openedVideo[i] + "|";
                            }
                        }
                        if (channel.length() > 0) {
                            channel = channel.substring(0, channel.length() - 1);
                        }
                    }
                    // During a talk the talk channel replaces the video list: terminalNo plus
                    // "_1_3" for "GA系列" or "_36_3" for "GF-1078". Other vehicle types keep the
                    // video list.
                    if (isOnChat) {
                        if ("GA系列".equals(mVehicle.type)) {
                            channel = mVehicle.terminalNo + "_1_" + "3";
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            channel = mVehicle.terminalNo + "_36_" + "3";
                        }
                    }
                    dataService.cmdReqHeart(mUser, channel);
                    // Rescheduling here keeps one heartbeat every 60 s; onStartTrackingTouch is
                    // the only other place that re-posts it after clearing messages.
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
                    break;
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                case TIMEOUT:
                    // Posted 30 s after showProgressDialog. If the loader is still up, no first
                    // frame came to dismiss it, so the live toggle is reset and the user is told
                    // to retry.
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort("请求超时,请重试");
                    }
                    break;
            }

        }
    };
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer inputBuffer;
    private ByteBuffer[] inputBuffers;
    private Dialog mDialogTalkBack;
    private int inputBufferIndex;
    private int outputBufferIndex;
    private MediaCodec mMediaCodec;
    private BasePager[] pagers;
    private User mUser;
    private Search mSearch;
    private Vehicle mVehicle;

    /**
     * initViews runs first because it creates mJsApi and the views that initData's surface
     * callback uses. The pagers and checkFilePermission below rely on mJsApi as well.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initFloatView();
        showFloatView();
        // All three pagers must exist before the adapter is set, because onPageSelected and the
        // frame callbacks index this array by page.
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);
        // Playback pager: page 0 is a web page that shares mJsApi, and page 1 lists recorded files
        // and is filled by onData case 4.
        pagers = new BasePager[]{new WebViewPager(MainActivity.this, mJsApi), new BackFilePager(MainActivity.this),};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        checkFilePermission();//检查权限
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageView.setImageResource(R.mipmap.welcome_kgsk);
        checkUpdate();//检查更新
    }

    /**
     * If any of storage, coarse location, phone state or microphone is missing, requests all four
     * together. The location service is started right after, without waiting for the user's
     * answer.
     */
    private void checkFilePermission() {
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, permissions[5]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            //request permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {//上次权限被拒绝显示原因
                Toast.makeText(MainActivity.this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{permissions[0], permissions[1], permissions[5], Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        mJsApi.startLocationService();
    }

    private void initData() {
        //启动服务当前Activity和服务绑定在一起，当Activity结束的时候，服务也会结束
        Intent dataIntent = new Intent(MainActivity.this, DataService.class);
        // bindService returns at once, and each service field stays null until its
        // onServiceConnected runs. The comment above describes the binding's lifetime.
        MainActivity.this.bindService(dataIntent, dataConnection, BIND_AUTO_CREATE);
        Intent videoIntent = new Intent(MainActivity.this, VideoService.class);
        MainActivity.this.bindService(videoIntent, videoConnection, BIND_AUTO_CREATE);
        Intent holdIntent = new Intent(MainActivity.this, VoiceService.class);
        MainActivity.this.bindService(holdIntent, voiceConnection, BIND_AUTO_CREATE);
        // Create format.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] header_sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x14, (byte) 0x95, (byte) 0xa8, 0x58, 0x25, (byte) 0x90}; // SPS信息
        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}; // PPS信息
        try {
            // The video decoder is configured only in surfaceCreated, because it renders straight
            // to the playback surface; surfaceDestroyed stops it, and a failing stop clears the
            // field.
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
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
                        mMediaCodec = null;
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
        // The A-law decoder renders to no surface; playAudio copies its output into audioTrack. It
        // is configured outside the try, so it relies on createDecoderByType above having
        // succeeded.
        MediaFormat mMFormatVoice = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        mMcVoice.configure(mMFormatVoice, null, null, 0);
        mMcVoice.start();
        // Four times the minimum buffer for 8 kHz mono 16-bit PCM, which leaves room for packets
        // that come in bursts from the voice and video callbacks.
        int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min, AudioTrack.MODE_STREAM);
        // The track plays from now on, so writes from playAudio, onVoice and content sound as soon
        // as they are made.
        audioTrack.play();
        // One G726 state for the whole activity, shared by onVoice and content.
        mBitstream_state_s = G726_32k.g726_init();
    }

    private void initViews() {
        mDWebView = (DWebView) findViewById(R.id.webview);
        mImageWelcome = (ImageView) findViewById(R.id.splash);
        mLayoutRealTime = (LinearLayout) findViewById(R.id.layout_realtime);
        mRealtimeViewPager = (CustomViewPager) findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay = (ToggleButton) findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack = (ImageView) findViewById(R.id.img_talk_back);
        mImageView = (ImageView) findViewById(R.id.splash);
        mLayoutPlyback = (RelativeLayout) findViewById(R.id.layout_playback);
        mPlayBackSv = (SurfaceView) findViewById(R.id.playback_sv);
        mLayoutControl = (LinearLayout) findViewById(R.id.layout_control);
        mToggleBackVideoPlay = (ToggleButton) findViewById(R.id.toggle_fileback);
        mSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        mNowTimeTv = (TextView) findViewById(R.id.tv_time_now);
        mEndTimeTv = (TextView) findViewById(R.id.tv_time_max);
        mPlaybackViewPager = (CustomViewPager) findViewById(R.id.playback_viewpager);
        rightTv = (TextView) findViewById(R.id.rightTv);
        leftTv = (TextView) findViewById(R.id.leftTv);
        mToggleBackVideoPlay.setOnClickListener(this);
        mToggleRealtimePlay.setOnClickListener(this);
        mImageViewTalkBack.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mDWebView.getSettings().setAllowFileAccess(true);
        //开启debug
        DWebView.setWebContentsDebuggingEnabled(true);
        //DWebView绑定jsapi对象
        mJsApi = new JsApi(MainActivity.this);
        // The JsApi instance must exist before it is registered with the web view; onCreate later
        // hands the same instance to WebViewPager.
        mDWebView.addJavascriptObject(mJsApi, null);
        mDWebView.setWebViewClient(new mWebViewClient());
        //开启sessionStorage功能
        mDWebView.getSettings().setDomStorageEnabled(true);
        //支持内容重新布局
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        // Integer division runs first: a 1920-pixel screen gives 1920 / 5 = 384, then times 3 =
        // 1152 pixels for the live pager.
        layoutParams.height = CommonUtil.getScreenHeight(MainActivity.this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(layoutParams);//设置视频界面高度
        mPlayBackSv.setOnClickListener(this);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
        // The recorder must exist before showDialogTalkBack checks its status; its buffers reach
        // onRecording.
        audioRecorder = new AudioRecorder(MainActivity.this);
        mPlaybackViewPager.setVisibility(View.GONE);
        rightTv.setText("1-4路>");
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * Web view client that answers any TLS certificate error by cancelling the request, so such a
     * page does not load.
     */
    private class mWebViewClient extends WebViewClient {

        // Https相关
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * Shows a two-button dialog at once and returns it. Callers may pass null for a button that
     * should only close the dialog.
     */
    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("连接", onPositive).setNegativeButton("取消", onNegative).show();
    }

    /**
     * 权限申请返回结果
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 申请结果数组，里面都是int类型的数
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shows at most one toast per result, on the first denied permission, and asks nothing
        // again.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                break;// 只有有一个没通过就不行
            }
        }
    }

    /**
     * h5加载完毕数据
     */

    @Override
    public void onWebFinishLoad() {
        // The page calls this through the bridge, which need not run on the UI thread, so hiding
        // the splash is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * native实现h5页面方法
     */
    @Override
    public void onHeaderViewToPlayView(String selected) {
        // A tab switch stops any stream first. selected must be a decimal integer, or parseInt
        // throws.
        if (isPlay) {
            closeVideo();
        }
        int selected1 = Integer.parseInt(selected);
        if (mFooterSelected != selected1) {
            // Leaving the live tab resets its toggle and the current pager's background. If the
            // target is playback, the surface is put in front so video shows over the web view.
            if (mFooterSelected == 3 && selected1 != 3) {
                runOnUiThread(new Runnable() {//设置背景
                    @Override
                    public void run() {
                        mToggleRealtimePlay.setChecked(false);
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                        if (selected1 == 2) {
                            mPlayBackSv.setVisibility(View.VISIBLE);
                            mPlayBackSv.setZOrderOnTop(true);
                            mPlayBackSv.setZOrderMediaOverlay(false);
                            mPlayBackSv.setZOrderMediaOverlay(true);
                        }
                    }
                });
            }
            // Leaving playback closes its stream; closeVideo can run twice here when isPlay was
            // already true above.
            if (mFooterSelected == 2 && selected1 != 2) {
                closeVideo();
            }
            // Visibility follows the new tab on the UI thread: 2 shows the playback panels, 3 the
            // live panel, and any other value hides both.
            mFooterSelected = selected1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLayoutPlyback.setVisibility(selected1 == 2 ? View.VISIBLE : View.GONE);
                    mPlaybackViewPager.setVisibility(selected1 == 2 ? View.VISIBLE : View.GONE);
                    mPlayBackSv.setVisibility(selected1 == 2 ? View.VISIBLE : View.GONE);
                    mLayoutRealTime.setVisibility(selected1 == 3 ? View.VISIBLE : View.GONE);
                    if (selected1 == 2) {
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
                        mPlayBackSv.setTag(null);
                    }
                    if (selected1 == 3) {
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                }
            });
        }
    }


    @Override
    public void onGetVehicleInfo(Vehicle vehicleInfo) {
        // A null vehicle only clears mVehicle; the channel list, scrolling and any running stream
        // are left as they were.
        if (vehicleInfo == null) {
            mVehicle = null;
        } else {
            chnnel2 = getCameraChannels(vehicleInfo.cameraLine);
            LogUtil.i("onGetVehicleInfo", vehicleInfo.cameraLine);
            // Swiping between pages is enabled only with more than four channels. For example,
            // "[1,2,3,4,5]" gives five entries and enables it.
            if (chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            } else {
                mRealtimeViewPager.setScanScroll(false);
            }
            mVehicle = vehicleInfo;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFooterSelected == 3) {
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                    mPlaybackViewPager.setCurrentItem(0);
                    //关闭之前正在播放的视频
                    if (videoService.isPlay) {
                        closeVideo();
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                    }
                }
            });
        }
    }

    @Override
    public void onGetUserInfo(User userInfo) {
        // Registration is marked undone and redone on a worker thread; onData case 3 sets isRegist
        // back to true when its reply arrives.
        if (userInfo != null) {
            dataService.isRegist = false;
            mUser = userInfo;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataService.register(mUser);
                }
            }).start();
        }
    }

    /**
     * 设置通道号,chnnel2字符串分割
     */
    private String[] getCameraChannels(String string) {
        // Drops the first and last characters and splits on commas, so "[1,2,3]" gives
        // {"1","2","3"}. null, "" and "[]" give an empty array, and entries are not trimmed.
        String[] array = {};
        if (string == null || "".equals(string) || "[]".equals(string)) {
            return array;
        }
        String substring = string.substring(1, string.length() - 1);
        array = substring.split(",");
        return array;
    }

    /**
     * 播放视频
     */
    @Override
    public void onPlayVideo(Vehicle vehicle) {
        // Works on the vehicle stored by onGetVehicleInfo, and does nothing if its terminal number
        // is empty.
        Vehicle mVehicle = this.mVehicle;
        if (!"".equals(mVehicle.terminalNo)) {
            chnnel2 = getCameraChannels(mVehicle.cameraLine);
            if (chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            } else {
                mRealtimeViewPager.setScanScroll(false);
            }
            this.mVehicle = mVehicle;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLayoutRealTime.setVisibility(View.VISIBLE);
                }
            });
            if (!TextUtils.isEmpty(mVehicle.terminalNo)) {
                this.mVehicle = mVehicle;
                if (mVehicle == null || TextUtils.isEmpty(mVehicle.terminalNo)) {
                    return;
                }
                // A running stream is closed through its sessions and the socket before new
                // requests go out.
                if (videoService.isPlay) {
                    if (this.mVehicle.vid == mVehicle.vid) {
                        return;
                    }
                    for (int i = 0; i < session.length; i++) {
                        if (TextUtils.isEmpty(session[i])) {
                            dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                        }
                    }
                    if (videoService != null) {
                        videoService.closeSocket();
                        if (videoService.handler[0] != null) {
                            videoService.handler[0].removeCallbacksAndMessages(null);
                        }
                    }
                }

                this.mVehicle = mVehicle;
                // After the state and Wi-Fi checks, the UI thread shows the loader and marks all
                // four slots playing, while a worker thread requests each channel of the current
                // page.
                checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgressDialog();
                                mToggleRealtimePlay.setTag(null);
                                mToggleRealtimePlay.setChecked(true);
                                for (int i = 0; i < 4; i++) {
                                    realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                }
                            }
                        });
                        new Thread() {
                            @Override
                            public void run() {
                                // Offset of the current page in chnnel2: 0 for page 0, 4 for page
                                // 1 and 8 for page 2. returnNum gives how many channels that page
                                // holds.
                                int x = -1;
                                if (mRealtimeViewPager.getCurrentItem() == 0) {
                                    x = 0;
                                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                    x = 4;
                                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                    x = 8;
                                }
                                for (int i = 0; i < returnNum(); i++) {
                                    try {
                                        if ("GA系列".equals(mVehicle.type)) {
                                            // "GA系列" devices get 250 ms between requests; other
                                            // types are requested back to back.
                                            Thread.sleep(250);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Stream type argument 1; replies come back through onData
                                    // case 1 and open the matching slot.
                                    dataService.realMediaReq(mUser, mVehicle, Integer.parseInt
                                                    (chnnel2[x + i]),
                                            1);
                                }
                            }
                        }.start();
                    }
                });
            }
        }
    }

    /**
     * 设置实时视频布局到最顶部
     */
    @Override
    public void onSearchHight(final boolean hight) {
        // Margins are computed on the caller's thread and applied on the UI thread. When hight is
        // true, the panel sits 251 dp from the top and the pager is raised by 162 dp; otherwise
        // the values are 90 dp and 0.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        layoutParams.topMargin = DimensionUtils.dip2px(MainActivity.this, hight ? 251 : 90);
        final LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        layoutParams2.topMargin = DimensionUtils.dip2px(MainActivity.this, hight ? -162 : 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(layoutParams);
                mRealtimeViewPager.setLayoutParams(layoutParams2);
                // On the live tab, the raised state also hides the panel and the lowered state
                // shows it again.
                if (mFooterSelected == 3) {
                    //重置布局
                    if (hight) {
                        mLayoutRealTime.setVisibility(View.GONE);
                    } else {
                        mLayoutRealTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * 显示/隐藏时平移实时视频布局
     */
    @Override
    public void onDrawIsShow(boolean isShow) {
        // Showing the drawer slides the live panel right by one screen width, and hiding it slides
        // the panel back, over 400 ms.
        ObjectAnimator realTimeMove;
        if (isShow) {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(MainActivity.this));
        } else {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(MainActivity.this), 0);

        }
        realTimeMove.setDuration(400);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                realTimeMove.start();
            }
        });
    }

    /**
     * 根据条件查询回放视频
     */
    @Override
    public void onVideoFileSearch(Search search) {
        // A search is sent only for a selected vehicle that is video-capable, online (state 1 or
        // 2) and has ACC 0; the file list comes back in onData case 4.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            mSearch = search;
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            } else if (mVehicle.state == 1 || mVehicle.state == 2) {
                if (mVehicle.ACC != 0) {
                    ToastUtil.showShort("该设备当前ACC已关闭!");
                } else {
                    dataService.videoFileSearch(mSearch, mVehicle, mUser);
                    // Cleared right after sending, so mSearch holds a value only between the
                    // assignment and the request.
                    mSearch = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A running stream is closed and the surface reset before the loader
                            // is shown for the search.
                            if (videoService.isPlay) {
                                closeVideo();
                                mPlayBackSv.setTag(null);
                                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
                            }
                            showProgressDialog();
                        }
                    });
                }
            } else {
                ToastUtil.showShort("该设备不在线!");
            }
        }
    }

    /**
     * 无车辆
     */
    @Override
    public void onNoVeh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showLong("请选择车辆!");
            }
        });
    }

    /**
     * 点击导航
     */
    @Override
    public void onNavigation(final LocationInfo locationInfo, LatLng peoLatLng) {
        // Needs a network and an enabled GPS provider. With both, the person's and vehicle's
        // positions go to GPSNaviActivity; without GPS, the location settings screen opens.
        LatLng vehLatlng = new LatLng(locationInfo.lat, locationInfo.lon);
        if (CommonUtil.isNetworkConnected(this)) {//判断网络是否连接
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsProvider) {
                if (peoLatLng != null && vehLatlng != null) {//判断数据是是否为空
                    Intent intent = new Intent(MainActivity.this, GPSNaviActivity.class);
                    intent.putExtra("peoLatLng", peoLatLng);
                    intent.putExtra("vehLatlng", vehLatlng);
                    startActivity(intent);
                } else {
                    ToastUtil.showShort("数据加载中，请稍后重试");
                }
            } else {
                ToastUtil.showLong("请开启GPS功能");
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            ToastUtil.showShort("网络异常，请确认您的网络是否正常");
        }
    }

    /**
     * 私聊按钮
     */
    @Override
    public void onIntercom() {
        //判断录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Same flow as the talk button in onClick: ask for the microphone if it is missing,
            // otherwise continue to the checks in openTalkBack.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {//上次权限被拒绝显示原因
                Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        } else {//授权开始对讲
            openTalkBack(mVehicle);
        }
    }

    /**
     * 查看升级包
     */
    @Override
    public void onToView() {
        // Loads the page unpacked under IContants.FILE_PATH in place of the bundled asset page.
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist/index.html");
    }

    //回调

    /**
     * 屏幕触摸相关实现
     */
    @Override
    public void onScreen(boolean isMin, int position) {

    }

    /**
     * 接收解析数据
     */
    @Override
    public void onData(String data) {
        // Every raw chunk is logged before parsing, including fragments that fail.
        LogUtil.i("接收到数据:" + data);
        Map<String, Object> json = null;
        // A fragment kept from a failed parse goes in front. For example, a first chunk
        // {"session":"x", fails and is kept, then the next chunk "status":1} is appended and the
        // joined text parses.
        if (errStr != null) {
            data = errStr + data;
        }
        try {
            Gson gson = new Gson();
            // Gson reads untyped JSON numbers as Double and nested objects as LinkedTreeMap, which
            // is why status is cast to double and media_address to LinkedTreeMap below.
            json = gson.fromJson(data, new TypeToken<HashMap<String, Object>>() {

            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // The whole text is kept and json stays null, so nothing below runs until the next
            // chunk arrives.
            errStr = data;
        }
        if (json != null) {
            // typeMap gives the request type that opened this session. Sessions it does not know
            // map to 0, which falls into the default branch.
            Integer integer = dataService.typeMap.get(json.get("session"));
            if (integer == null) {
                integer = 0;
            }
            // This check runs before case 7 stores a new talk session, so it matches only later
            // replies on that session. A status-1 reply other than the close message opens the
            // voice socket, starts the one-second talk timer and sets the talk flag.
            if (json.get("session").equals(mTalkSession) && (double) json.get("status") == 1 && !"关闭对讲成功".equals(json.get("info"))) {
                openVoice(mVoiceAddress, mChannel);
                // Timer.schedule throws if the task was already scheduled or cancelled, so this
                // relies on showDialogTalkBack having created a fresh task for this talk.
                mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
                isOnChat = true;
            }
            String s = "";
            switch (integer) {
                // Live stream replies. Status 2 carries a video address whose second underscore
                // field is the channel number.
                case 1:
                    if ("打开成功".equals(json.get("info"))) {
                        isOpen = true;
                    }
                    if ((double) json.get("status") == 2) {
                        String string = (String) ((LinkedTreeMap) json.get("media_address")).get("video_address");
                        string.split("_");
                        String[] split = string.split("_");
                        // The channel's position in chnnel2 is folded to a slot 0–3 of its page;
                        // position 5 gives slot 1, and so does position 9.
                        int chnnel = Integer.parseInt(split[1]);
                        chnnel = CommonUtil.indexOf(chnnel2, chnnel);
                        isPlay = true;
                        if (chnnel > 7) {
                            chnnel -= 8;
                        } else if (chnnel > 3) {
                            chnnel -= 4;
                        }
                        session[chnnel] = (String) json.get("session");
                        openVideo(string, chnnel);
                        LogUtil.i("onDataChnnel", chnnel + "");
                        openedVideo[chnnel] = split[0] + "_" + split[1] + "_" + (integer == 1 ? 0 : 2);
                    } else {
                        // Status 1 is passed over. Any status other than 1 or 2 is a failure: the
                        // loader is dismissed, and on the playback tab the info is shown and the
                        // method returns before any slot text changes.
                        if ((double) json.get("status") != 1) {
                            s = (String) json.get("info");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancelProgressDialog();
                                }
                            });
                            if (mFooterSelected == 2) {
                                ToastUtil.showShort(s);
                                return;
                            }
                        }
                    }
                    break;
                case 2:

                    break;
                case 3:
                    // Registration reply: marks the user registered and keeps its info for the
                    // slot-text step below.
                    dataService.isRegist = true;
                    s = (String) json.get("info");
                    break;
                case 4:
                    // The raw text is parsed again into a typed BackFile. A non-empty list fills
                    // the file pager and switches to it; an empty one only shows a toast.
                    BackFile backFile = new Gson().fromJson(data, BackFile.class);
                    if (backFile.listFile != null && backFile.listFile.size() > 0) {
                        ((BackFilePager) pagers[1]).updateData(backFile.listFile);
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
                // Playback stream reply. The channel field is folded to 1–4: values of 128 or more
                // drop 127, then values over 8 drop 8, then values over 4 drop 4. For example, 130
                // becomes 3 (slot 2), and 6 becomes 2 (slot 1).
                case 5:
                    if ("打开成功".equals(json.get("info"))) {
                        isOpen = true;
                    }
                    if ((double) json.get("status") == 2) {
                        String string = (String) ((LinkedTreeMap) json.get("media_address")).get("video_address");
                        string.split("_");
                        String[] split = string.split("_");
                        int c = Integer.parseInt(split[1]);
                        if (c >= 128) {
                            c = c - 127;
                        }
                        if (c > 8) {
                            c = c - 8;
                        }
                        if (c > 4) {
                            c = c - 4;
                        }
                        isPlay = true;
                        session[c - 1] = (String) json.get("session");
                        openVideo(string, c - 1);
                        openedVideo[c - 1] = split[0] + "_" + split[1] + "_" + (integer == 1 ? 0 :
                                2);
                    } else {
                        if ((double) json.get("status") != 1) {
                            s = (String) json.get("info");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancelProgressDialog();
                                }
                            });
                            if (mFooterSelected == 2) {
                                ToastUtil.showShort(s);
                                return;
                            }
                        }
                    }
                    break;
                case 7://对讲
                    // Talk setup reply: saves the session and audio address. The voice socket
                    // opens only when a later status-1 reply on this session passes the check
                    // above.
                    mTalkSession = (String) json.get("session");
                    mVoiceAddress = (String) ((LinkedTreeMap) json.get("media_address")).get("audio_address");
                    if ("GA系列".equals(mVehicle.type)) {
                        mChannel = 1;
                    } else {
                        mChannel = 36;
                    }
                    break;
                default:
                    // Type 0 and unknown types dismiss the loader; on the playback tab the info is
                    // shown and the method returns.
                    s = (String) json.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    if (mFooterSelected == 2) {
                        ToastUtil.showShort(s);
                        return;
                    }
                    break;
            }

            // s is this reply's info text, or "" after a successful open, and it is shown on the
            // slot of the current page that holds this session.
            for (int i = 0; i < 4; i++) {
                if (session[i] != null && session[i].equals(json.get("session"))) {
                    realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, s);
                }
            }
        }
    }

    /**
     * 接收视频
     */
    @Override
    public void onVideo(byte[] bytes, int chnnel, int type) {
        // Frames that arrive after a stop are dropped, and queued work on the service's first
        // handler is cleared.
        if (!videoService.isPlay) {
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
        } else {
            // On the playback tab, a channel value over 100000 marks playback data, and video
            // (type 0) turns it into elapsed seconds. For example, begintime 1,000,000,000 ms and
            // value 1,028,860 give 1,028,860 − 28,800 − 1,000,000 = 60, shown as "01:00".
            if (mFooterSelected == 2 && chnnel > 100000) {
                if (type == 0) {
                    int time = chnnel - 28800 - ((int) (mListFile.begintime / 1000));
                    Message msg = new Message();
                    msg.what = PLAY_BACK_TIME;
                    msg.obj = time;
                    handler.sendMessage(msg);
                }
                isOpen = true;
                // Layout type 20 makes the first frame size the surface to full width; isOpen lets
                // taps on the surface toggle the controls.
                content(type, chnnel, 20, bytes, true);
            } else {
                // Channel 128 audio (types 1 and 3) is played here as well as being passed on to
                // the pager below.
                if ((chnnel == 128 && type == 3) || (chnnel == 128 && type == 1)) {
                    content(type, chnnel, 20, bytes, true);
                }
                // Position in chnnel2 is folded to slot 0–3 the same way as in onData case 1.
                int chnnel2 = CommonUtil.indexOf(this.chnnel2, chnnel);
                if (chnnel2 > 7) {
                    chnnel2 = chnnel2 - 8;
                } else if (chnnel2 > 3) {
                    chnnel2 = chnnel2 - 4;
                }
                // A null tag marks the first frame since a request. That frame dismisses the
                // loader once, and setting the tag makes later frames skip this step.
                if (mToggleRealtimePlay.getTag() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    mToggleRealtimePlay.setTag(false);
                }
                // Frames go to the pager in mPagerSelected, which during a page change is still
                // the old page.
                realTimeVideoPagers[mPagerSelected].content(type, chnnel2, 20, bytes);
                LogUtil.i("channel", chnnel2 + "");
            }
        }
    }

    /**
     * 接收话音
     */
    @Override
    public void onVoice(byte[] voice, int channel, int audioType) {
        // -1 means no audio. Type 1 is A-law decoded by MediaCodec; types 2 and 3 are G726 and
        // Adpcm, decoded into res, and the returned byte count is written to audioTrack. Any other
        // type is dropped.
        if (audioType != -1) {
            byte[] res = new byte[1520];
            if (audioType == 1) {
                playAudio(mMcVoice, voice);
            } else {
                int decoder = 0;
                if (audioType == 2) {
                    decoder = G726_32k.decoder(mBitstream_state_s, res, voice, 0, voice.length);
                } else if (audioType == 3) {
                    decoder = Adpcm.decoder(voice, 0, voice.length, res);
                } else {
                    return;
                }
                audioTrack.write(res, 0, decoder);
            }
        }
    }

    public void playAudio(MediaCodec mMcVoice, byte[] out) {
        // Feeds one packet if an input buffer is free without waiting; if none is free, the packet
        // is dropped.
        audioInputBuffers = mMcVoice.getInputBuffers();
        audioInputBufferIndex = mMcVoice.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(out, 0, out.length);
            mMcVoice.queueInputBuffer(audioInputBufferIndex, 0, out.length, System.currentTimeMillis() / 1000, 0);
        }
        //输出
        audioOutputBuffers = mMcVoice.getOutputBuffers();
        // Drains every ready output, copying each into audioTrack and releasing it, until the
        // decoder reports none ready.
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mMcVoice.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            byte[] outData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(outData);
            audioOutputBuffer.clear();
            audioPcmData = outData;
            // 播放音频数据
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mMcVoice.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mMcVoice.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Buffer state reused across playAudio calls rather than kept per call.
     */
    private ByteBuffer audioInputBuffer;
    private ByteBuffer[] audioInputBuffers;
    private int audioInputBufferIndex;
    private ByteBuffer audioOutputBuffer;
    private ByteBuffer[] audioOutputBuffers;
    private int audioOutputBufferIndex;
    private MediaCodec.BufferInfo audioBufferInfo;
    private byte[] audioPcmData;

    private void openVoice(String string, int channel) {
        voiceService.start(channel, string);
    }

    /**
     * 打开视频
     */
    private void openVideo(String string, int chnnel) {
        videoService.start(chnnel, string);
    }

    //按钮点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 开启私聊
            case R.id.img_talk_back: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {//上次权限被拒绝显示原因
                        Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
                } else {//授权开始对讲
                    openTalkBack(mVehicle);
                }
                break;
            }

            case R.id.playback_sv: {
                // Tapping the surface shows or hides the control bar only while a stream is open,
                // and a new 5 s timer hides it again.
                if (isOpen) {
                    int visibility = mLayoutControl.getVisibility();
                    mLayoutControl.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                    handler.removeMessages(CONTROL_HINT);
                    handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                }
                break;
            }

            case R.id.toggle_fileback: {
                final boolean checked = ((ToggleButton) v).isChecked();
                // Unchecking holds content in its wait loop on the playback tab, which pauses
                // playback; checking releases it.
                isPlay = checked;
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                break;

            }

            case R.id.toggle_realtime_play: {
                int currentItem = mRealtimeViewPager.getHeight();
                boolean checked = ((ToggleButton) v).isChecked();
                LogUtil.i("onCheckedChanged");
                if (checked) {
                    // Without a vehicle, the toggle is reverted and nothing is sent.
                    if (mVehicle == null) {
                        ToastUtil.showShort("请选择车辆!");
                        ((ToggleButton) v).setChecked(false);
                        return;
                    } else {
                        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog();
                                // Requests run on the UI thread, pausing 150 ms per channel for
                                // "GA系列" and 50 ms for other types.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToggleRealtimePlay.setTag(null);
                                        int x = -1;
                                        if (mRealtimeViewPager.getCurrentItem() == 0) {
                                            x = 0;
                                        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                            x = 4;
                                        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                            x = 8;
                                        }
                                        for (int i = 0; i < returnNum(); i++) {

                                            try {
                                                if ("GA系列".equals(mVehicle.type)) {
                                                    Thread.sleep(150);
                                                } else {
                                                    Thread.sleep(50);
                                                }
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (videoService.isPlay) {
                                                realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                            }
                                            dataService.realMediaReq(mUser, mVehicle, Integer.parseInt
                                                            (chnnel2[x + i]),
                                                    1);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else if (!checked) {
                    // Unchecking closes every stream and restores the pager's default background.
                    closeVideo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            realTimeVideoPagers[mPagerSelected].defultBackground();
                        }
                    });
                }
                // Slot play state follows the toggle straight away, before the mobile-data prompt,
                // if any, is answered.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, checked);
                }
                break;
            }

        }
    }

    private int returnNum() {
        // Counts the channels on the current page. Fewer than four channels gives the whole count.
        // Eight or more gives 4 on pages 0 and 1 and length−8 on page 2. Four to seven gives 4 on
        // page 0, length−4 on page 1 and 0 on page 2; for example, 6 channels on page 1 gives 2.
        int num = 0;
        if (chnnel2.length < 4) {
            num = chnnel2.length;
        } else if (chnnel2.length >= 8) {
            if (mRealtimeViewPager.getCurrentItem() == 2) {
                num = chnnel2.length - 8;
            } else {
                num = 4;
            }
        } else {
            if (mRealtimeViewPager.getCurrentItem() == 0) {
                num = 4;
            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                num = chnnel2.length - 4;
            }
        }
        return num;
    }

    private void initFloatView() {
        // Builds the floating badge: a rounded box with the talk logo and a time label that the
        // talk timer updates. Tapping it hides the badge and reopens the talk dialog.
        int rgb = getResources().getColor(R.color.talk_gif);
        GradientDrawable mGdBackground = new GradientDrawable();
        mGdBackground.setCornerRadius(15);
        mGdBackground.setColor(rgb);
        mGdBackground.setBounds(15, 15, 15, 15);

        mLinearLayout = new LinearLayout(this.getApplicationContext());
        mLinearLayout.setBackgroundColor(this.getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(mGdBackground);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
        ImageView logoIv = new ImageView(this.getApplicationContext());
        logoIv.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(logoIv, localLayoutParams);

        mTvShowTlakTime = new TextView(this.getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, textLayoutParams);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * Registers the badge with FloatWindow as a 130 px square starting at (100,100), draggable
     * with a bounce and shown on the desktop. Later FloatWindow.get() calls show and hide this
     * same view.
     */
    private void showFloatView() {
        FloatWindow
                .with(this.getApplicationContext()).setView(mLinearLayout).setWidth(130) //设置控件宽高
                .setHeight(130).setX(100) //设置控件初始位置
                .setY(100).setDesktopShow(true) //桌面显示
                .setFilter(false, MainActivity.class, GPSNaviActivity.class)//过滤不显示的界面
                .setMoveType(MoveType.slide, 50, 50).setMoveStyle(500, new BounceInterpolator()).setViewStateListener(mViewStateListener) //监听悬浮控件状态改变
                .setPermissionListener(mPermissionListener)//监听权限申请结果
                .build();
    }

    /**
     * 正在对讲
     */
    private boolean isOnChat;

    private AudioRecorder audioRecorder;

    public void openTalkBack(Vehicle paramVehicle) {
        // Stores the given vehicle first, then opens the talk dialog only for a selected, online
        // (state 1 or 2), non-"GPRS-部标" vehicle with ACC 0.
        mVehicle = paramVehicle;
        if ((mVehicle == null)) {
            ToastUtil.showShort("请选择车辆!");
        } else if (mVehicle.terminalNo == null) {
            ToastUtil.showShort("请选择车辆!");
        } else if (mVehicle.state == 1 || mVehicle.state == 2) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能对讲!");
            } else {
                if (mVehicle.ACC != 0) {
                    ToastUtil.showShort("该设备当前ACC已关闭!");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindow.get().hide();
                            showDialogTalkBack();
                        }
                    });
                }
            }
        } else {
            ToastUtil.showShort("该设备不在线!");
        }
    }

    private void showDialogTalkBack() {
        // The dialog exists from the talk request until the stop button, so while it exists it is
        // only shown again.
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
        } else {
            // Talk request type 2; its setup reply reaches onData case 7.
            dataService.realTalkBack(mUser, mVehicle, 2);
            mDialogTalkBack = new Dialog(MainActivity.this, R.style.edit_AlertDialog_style);
            mDialogTalkBack.setContentView(R.layout.dialog_show_talk_back);
            ivToFloatView = (ImageView) mDialogTalkBack.findViewById(R.id.ivToFloatView);
            tvShowTalkTime = (TextView) mDialogTalkBack.findViewById(R.id.tvShowTalkTime);
            btnStopTalk = (Button) mDialogTalkBack.findViewById(R.id.btnStopTalk);
            mTalkTimeStatus = (TextView) mDialogTalkBack.findViewById(R.id.tvShowTalkStatus);
            ivToFloatView.setOnClickListener(clickListener);
            btnStopTalk.setOnClickListener(clickListener);
            mGifView = (ImageView) mDialogTalkBack.findViewById(R.id.test_gif);
            Glide.with(this).load(R.drawable.talk_gif).into(mGifView);
            mDialogTalkBack.setCanceledOnTouchOutside(true);
            Window w = mDialogTalkBack.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            DisplayMetrics localDisplayMetrics = getResources().getDisplayMetrics();
            localDisplayMetrics = getResources().getDisplayMetrics();
            // -1 is MATCH_PARENT, so the dialog fills the screen.
            lp.height = -1;
            lp.width = -1;
            mDialogTalkBack.onWindowAttributesChanged(lp);
            mDialogTalkBack.show();
            mTalkTimeTimer = new Timer();
            // Recording starts only from the not-ready state; its buffers reach onRecording, which
            // sends them to the voice service.
            if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                String dateStr = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
                audioRecorder.createDefaultAudio(dateStr);
                audioRecorder.startRecord();
            }
            // Created here but scheduled in onData once the talk is confirmed. seconds counts
            // ticks on the UI thread and feeds both the dialog label and the badge label.
            mTalkTimerTask = new TimerTask() {
                int seconds = 0;

                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seconds++;
                            tvShowTalkTime.setText(CommonUtil.getStringTime(seconds));
                            mTvShowTlakTime.setText(CommonUtil.getStringTime2(seconds));
                        }
                    });
                }
            };
        }
    }

    private Dialog progressDialog;

    public void cancelProgressDialog() {
        // Does nothing when no loader is showing; an exception from dismiss is only logged.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openVideo(int channel) {
        // Opens one slot. If a stream is already running, it only marks the slot as playing;
        // otherwise, after the checks, it requests chnnel2[offset + channel] with stream type 0.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            if (dataService.isRegist) {
                dataService.register(mUser);
            }

            if (videoService.isPlay) {
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
            } else {
                int x = -1;
                if (mRealtimeViewPager.getCurrentItem() == 0) {
                    x = 0;
                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                    x = 4;
                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                    x = 8;
                }
                // Page 2 needs at least eight entries in chnnel2; with fewer, only a toast is
                // shown.
                if (x == 8 && chnnel2.length < 8) {
                    ToastUtil.showShort("该通道没有视频！");
                } else {
                    final int finalX = x;
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgressDialog();
                            mToggleRealtimePlay.setChecked(true);
                            realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
                                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt
                                                (chnnel2[finalX + channel]),
                                        0);
                        }
                    });
                }

            }
        }
    }

    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        // Runs the callback only for a known, video-capable, online vehicle with ACC 0, and then
        // only on Wi-Fi, after earlier consent, or once the user confirms. Without a prompt it
        // passes a null dialog and which = 1. A null vehicle does nothing.
        if (mVehicle != null) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            } else if (mVehicle.state == 1 || mVehicle.state == 2) {
                if (mVehicle.ACC != 0) {
                    ToastUtil.showShort("该设备当前ACC已关闭!");
                } else {
                    if(isWifiPay){
                        onClickListener.onClick(null,1);
                    } else {
                        if (!WifiSupport.isWifi(getApplicationContext())) {
                            showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isWifiPay=true;
                                    onClickListener.onClick(dialog, which);
                                }
                            }, null);
                        } else {
                            onClickListener.onClick(null, 1);
                        }
                    }
                }
            } else {
                ToastUtil.showShort("该设备不在线!");
            }
        }
    }

    public void showProgressDialog() {
        // One dialog is reused. While it is showing, a second call does nothing; otherwise its
        // content is rebuilt and a 30 s TIMEOUT replaces any pending one.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView imageView = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(animation);
            imageView.animate();
            TextView tv_msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            tv_msg.setText("视频加载中...");

            progressDialog.show();
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30 * 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops any stream and restores the default background of the tab in
        // use.
        if (videoService != null && videoService.isPlay) {
            closeVideo();
            if (mFooterSelected == 3) {
                realTimeVideoPagers[0].defultBackground();
            } else if (mFooterSelected == 2) {
                mPlayBackSv.setTag(null);
                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
            }
        }
    }

    private void closeVideo() {
        // Offset of the current page in chnnel2, used for the live close commands below.
        int x = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            x = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            x = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            x = 8;
        }
        if (videoService != null) {
            // The socket is closed and queued frames cleared before close commands go out, and
            // isPlay in the service is lowered so onVideo drops later frames.
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay = false;
        }
        // Only slots up to the page's channel count are visited. Each open session gets a close
        // command for the active tab and is then cleared.
        for (int i = 0; i < returnNum(); i++) {
            if (!TextUtils.isEmpty(session[i])) {
                // Playback sends device-record control type 2 for the file, live sends media
                // control 0 on the page's channel number, and any other tab sends both.
                if (mFooterSelected == 2 && mListFile != null) {
                    dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                } else if (mFooterSelected == 3) {
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, Integer
                            .parseInt(chnnel2[x + i]));
                } else {
                    if (mListFile != null) {
                        dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                    }
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                }
                session[i] = null;
            }
        }
        openedVideo = new String[]{"", "", "", ""};
        isOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setChecked does not fire the toggle's OnClickListener, so this does not call
                // back into closeVideo.
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });
        // A null tag makes the next first live frame dismiss the loader again.
        mToggleRealtimePlay.setTag(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 实时视频翻页
     */
    @Override
    public void onPageSelected(int position) {
        // Sets the arrow labels: page 0 points right to 5–8, page 1 points both ways, and page 2
        // points left to 5–8. chnnel becomes the new page's offset into chnnel2.
        int chnnel = -1;
        if (position == 0) {
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("5-8路>");
            chnnel = 0;
        } else if (position == 1) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("9-12路>");
            leftTv.setText("<1-4路");
            chnnel = 4;
        } else if (position == 2) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<5-8路");
            chnnel = 8;
        }
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            // Without a vehicle only the labels change. Otherwise the old page's streams are
            // stopped, its sessions dropped and the socket closed.
            videoService.handler[0].removeCallbacksAndMessages(null);
            session = new String[4];
            videoService.closeSocket();
            mToggleRealtimePlay.setTag(null);
            // x is the old page's offset, taken from mPagerSelected before that field is updated
            // at the end.
            int x = -1;
            if (mPagerSelected == 0) {
                x = 0;
            } else if (mPagerSelected == 1) {
                x = 4;
            } else if (mPagerSelected == 2) {
                x = 8;
            }
            realTimeVideoPagers[mPagerSelected].defultBackground();
            for (int j = 0; j < 4; j++) {
                // Close commands go to channel numbers x+1 to x+4 of the old page, and the new
                // page's four slots are marked playing.
                dataService.realMediaCtrl(mVehicle, 0, session[j], mUser, codeType, x + j + 1);
                realTimeVideoPagers[position].controlPlay(j, true);
            }
            // Each channel of the new page is then requested, pausing 150 ms for "GA系列" and 50 ms
            // for other types.
            for (int i = 0; i < returnNum(); i++) {

                try {
                    if ("GA系列".equals(mVehicle.type)) {
                        Thread.sleep(150);
                    } else {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (videoService.isPlay) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                }

                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[chnnel + i]), 1);
            }
            showProgressDialog();
            // Updated last, so frames arriving during the requests still go to the old page's
            // pager.
            mPagerSelected = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first, so no heartbeat or timeout runs against services
        // about to be unbound.
        handler.removeCallbacksAndMessages(null);
        if (mVehicle != null) {
            // Every slot gets a close command for the current vehicle before the services are
            // unbound.
            for (int i = 0; i < session.length; i++) {
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
            }
        }
        unbindService(dataConnection);
        unbindService(videoConnection);
        unbindService(voiceConnection);
        // The badge is hidden and FloatWindow torn down, then both decoders and the audio track
        // are released.
        FloatWindow.get().hide();
        FloatWindow.destroy();
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        if (mMcVoice != null) {
            mMcVoice.release();
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
    }

    @Override
    public void onRecording(byte[] buffer, int readSize, int volume) {
        // Each recorded buffer is sent whole to the voice service for the current vehicle.
        voiceService.sendVoiceMsg(buffer, mVehicle);
    }

    @Override
    public void finishRecord() {

    }

    /**
     * 播放历史视频
     */

    public void requestBackFile(final BackFile.ListFile listFile) {
        // A running stream is closed and the surface reset before the new file is requested.
        if (videoService.isPlay) {
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);
                // Duration in whole seconds sets the seek bar's maximum. For example, begin 0 and
                // end 125,000 ms give 125 and the label "02:05".
                int time = (int) ((listFile.endtime / 1000) - (listFile.begintime / 1000));
                int m = time / 60;
                int s = time % 60;
                String timeMax = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                mEndTimeTv.setText(timeMax);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(time);
                // Stored after the request is sent; onVideo's clock and controlBackVideo's seeks
                // both read it.
                mListFile = listFile;
                showProgressDialog();
            }
        });
    }

    public void playVideo(MediaCodec mMediaCodec, byte[] out) {
        // Same feed-one-then-drain pattern as playAudio, but outputs are released with render
        // true, so frames go straight to the playback surface.
        inputBuffers = mMediaCodec.getInputBuffers();
        inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(out, 0, out.length);
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, out.length, System.currentTimeMillis() / 1000, 0);
        }
        //输出
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * 播放
     */
    public synchronized void content(final int index, final int chnnel, final int type, byte[] bytes, boolean flag) {
        // 回放暂停时等待继续播放
        while (!isPlay && mFooterSelected == 2) {
        }
        // Decodes one packet per call, and synchronized makes concurrent callers wait their turn.
        // index is the media type: 0 video, 1 A-law, 2 G726, 3 Adpcm. type only affects the layout
        // chosen for the first video frame.
        switch (index) {
            case 0:
                // The surface tag is null until the first frame after a reset; setWidthHeight sets
                // it to false, so sizing happens once per stream.
                if (mPlayBackSv.getTag() == null) {
                    setWidthHeight(mPlayBackSv, 20);
                }
                try {
                    // A 58 ms pause per video frame limits playback to about 17 frames per second
                    // (1000 / 58 ≈ 17.2).
                    Thread.sleep(58);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] out = bytes;
                playVideo(mMediaCodec, out);
                break;
            case 1:
                // A-law is played only for channel 0 and only when flag is set.
                if (chnnel == 0 && flag) {
                    playAudio(mMcVoice, bytes);
                }
                break;
            case 2:
            case 3:
                if (flag) {
                    // Decoded PCM goes into a 1280-byte buffer, and the decoder's returned length
                    // is what gets written to the track.
                    byte[] res = new byte[1280];
                    int decoder;
                    if (index == 2) {
                        decoder = G726_32k.decoder(mBitstream_state_s, res, bytes, 0, bytes.length);
                    } else if (index == 3) {
                        decoder = Adpcm.decoder(bytes, 0, bytes.length, res);
                    } else {
                        return;
                    }
                    audioTrack.write(res, 0, decoder);
                }
                break;
        }
    }

    private void setWidthHeight(final SurfaceView surfaceView, final int type) {
        // Each type picks a reference width and height whose ratio sets the surface height;
        // unknown types keep 1:1.
        double width = 1;
        double height = 1;
        LogUtil.i("type:" + type);
        switch (type) {
            case 0:
                width = 176f;
                height = 120f;
                break;
            case 1:
                width = 176f;
                height = 120f;
                break;
            case 2:
                width = 352f;
                height = 120f;
                break;
            case 3:
                width = 352f;
                height = 240f;
                break;
            case 4:
                width = 213.3;
                height = 120f;
                break;
            case 5:
                width = 213.3;
                height = 120f;
                break;
            case 6:
                width = 192f;
                height = 108f;
                break;
            case 18:
                width = 320f;
                height = 240f;
                break;
            case 19:
                width = 240f;
                height = 160f;
                break;
            case 20:
                width = 352f;
                height = 240f;
                break;
            case 21:
                width = 1f;
                height = 1f;
                break;
            default:
                break;
        }
        final double finalHeight = height;
        final double finalWidth = width;
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                        // Type 20 fills the screen width less 5 px: a 1080-px screen gives 1075
                        // wide and 1080 × 240 / 352 ≈ 736 tall. Type 21 shrinks the surface to
                        // 1×1, and other types use half the width.
                        if (type == 20) {
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) * (finalHeight / finalWidth));
                        } else if (type == 21) {
                            layoutParams.width = 1;
                            layoutParams.height = 1;
                        } else {
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2 * (finalHeight / finalWidth));
                        }
                        cancelProgressDialog();
                        surfaceView.setLayoutParams(layoutParams);
                        surfaceView.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {
                    // The default background is removed 2 s later, once decoded frames can cover
                    // it.
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        surfaceView.setBackground(null);
                    }
                });
            }
        }.start();
        // Set at once, before the posted layout change runs, so later frames skip sizing.
        surfaceView.setTag(false);
    }

    /**
     * 拖动滑动条控制回放
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging stops the stream and clears every pending message, including timeout, finish
        // and control hint, and re-posts only a heartbeat, which starts its 60 s wait again.
        if (videoService.isPlay) {
            closeVideo();
            boolean heartbeat = handler.hasMessages(HEARTBEAT);
            handler.removeCallbacksAndMessages(null);
            if (heartbeat) {
                handler.sendEmptyMessageDelayed(HEARTBEAT, 60 * 1000);
            }
        }
        prePos = seekBar.getProgress();
        handler.removeMessages(CONTROL_HINT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Requests playback from the drop position, shows the loader, and resets the surface so
        // the next first frame sizes it again.
        int progress = seekBar.getProgress();
        controlBackVideo(progress);
        dir = progress > prePos;
        showProgressDialog();
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_kgsk2);
    }

    /**
     * seekbar控制
     *  @param progress
     */
    private void controlBackVideo(int progress) {
        // The request is built from mListFile.clone() with begintime moved by progress seconds;
        // for example, 30 adds 30,000 ms. mListFile is not reassigned, so onVideo still measures
        // from the file's start and the bar keeps its place.
        BackFile.ListFile clone = mListFile != null ? (BackFile.ListFile) mListFile.clone() : null;
        if (clone != null) {
            clone.begintime += progress * 1000;
            dataService.videoFile(clone, mVehicle, mUser);
            mToggleBackVideoPlay.setChecked(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is offered to the page first. Only when its PageGoBack handler returns true does
        // the press count toward exit, and a second press within 2000 ms finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mDWebView.callHandler("PageGoBack", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean retValue) {
                    if (retValue) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            ToastUtil.showShort("再按一次退出程序");
                            exitTime = System.currentTimeMillis();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means the first press always shows
     * it.
     */
    private long exitTime = 0;

    /**
     * 检查更新
     */
    private void checkUpdate() {
        TrackingRequest.sendRecordRequest(this, "http://203.0.113.10:8305/", "", null, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                // The text before "</address>", less its first 8 characters, is split on commas:
                // field 1 is the version and field 2 the download URL.
                String[] responseStr = response.split("</address>")[0].substring(8).split(",");
                // Versions are compared as numbers with the dots removed; for example, "1.0.3"
                // becomes 103, which beats a current 102.
                long versonName = Long.valueOf(responseStr[1].replace(".", "").trim());
                final String downloadUrl = responseStr[2];
                long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this).replace(".", "").trim());
                if (mVersonName < versonName) {
                    showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //下载apk
                            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                            intent.putExtra("downloadUrl", downloadUrl);
                            // The name keeps the leading slash: ".../app.apk" gives "/app.apk".
                            intent.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                            startService(intent);
                            mPwAddRecord.dismiss();
                            // Restores the full opacity that showPopupWindow dimmed.
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.alpha = 1f;
                            getWindow().setAttributes(lp);
                            mPwAddRecord.dismiss();
                            ToastUtil.showShort("后台下载中...");
                        }
                    });
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String str) {
                // A failed check is only printed, and no prompt is shown.
                System.out.println(str);
            }
        });
    }

    private void showPopupWindow(String title, String content, View.OnClickListener onClickListener) {
        // Builds a new popup on each call, centred and 90% of the screen width, and dims the
        // activity to alpha 0.2. Cancel closes it and restores full opacity; Sure runs the
        // caller's listener.
        views = LinearLayout.inflate(this, R.layout.dialog_common, null);
        mPwAddRecord = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        mTvTitle = (TextView) views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = (TextView) views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = (TextView) views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = (TextView) views.findViewById(R.id.dialog_common_certain_tv);
        mPwAddRecord.setOutsideTouchable(false);
        mPwAddRecord.setFocusable(false);
        mPwAddRecord.setContentView(views);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
        mPwAddRecord.showAtLocation(views, Gravity.CENTER, 0, 0);
        mTvTitle.setText(title);
        mTvContent.setText(content);
        mTvSure.setOnClickListener(onClickListener);
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPwAddRecord.dismiss();
                // 设置Activity的透明度变回不透明
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * apk下载
     */
    private void downloadApk(String downloadUrl) {
        // Downloads to apkName and turns the popup into a progress view, then an install or retry
        // button.
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Integer percent: 512 of 1024 bytes gives 0.5 × 100 × 1000 = 50000, which rounds
                // to 50000 and divides as a long to 50.
                mTvContent.setText("已下载" + Math.round(((float) current / total) * 100 * 1000) / 1000 + "%");
            }

            @Override
            public void onSuccess(File result) {
                mTvSure.setEnabled(true);
                mTvSure.setText("安装");
                mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        //安装apk
                        Intent intent = new Intent("android.intent.action.VIEW");
                        File apkFile = new File(IContants.FILE_PATH + "/" + apkName);
                        if (apkFile.exists()) {
                            // From Android N the file is shared through the FileProvider authority
                            // with read permission. From O the app must also be allowed to install
                            // packages, or the settings page opens instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.galravio.bysk_kgsk.fileProvider", apkFile);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                                    if (!hasInstallPermission) {
                                        ToastUtil.showShort("请允许安装未知应用！");
                                        startInstallPermissionSettingActivity();
                                        return;
                                    }
                                }
                            } else {
                                intent.setDataAndType(Uri.fromFile(apkFile),
                                        "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            File file = new File(IContants.FILE_PATH);
                            if (file.exists()) {
                                CommonUtil.deleteDirWihtFile(file);
                            }
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                arg0.printStackTrace();
                mTvSure.setEnabled(true);
                mTvContent.setText("下载失败，请重试");
                mTvSure.setText("重试");
            }

            @Override
            public void onFinished() {
                mTvSure.setEnabled(true);
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
                mTvSure.setEnabled(true);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens the unknown-sources settings page for this package; the O check in the install
        // handler guards the call.
        Uri packageURI = Uri.parse("package:com.galravio.bysk_kgsk");
        //注意这个是8.0新API
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * No-op download result listener; both callbacks ignore their outcome.
     */
    private OnDownloadResultListener mDownloadListner = new OnDownloadResultListener() {
        @Override
        public void onSuccessResult() {

        }

        @Override
        public void onErrorResult() {

        }
    };
}
