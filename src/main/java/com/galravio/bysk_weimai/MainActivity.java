/*
 * Main screen of a vehicle video-monitoring app, built around a DWebView page that draws most of
 * the interface and calls back into native code through JsApi and the listener interfaces. It
 * binds three services: DataService carries JSON signalling, VideoService receives the video
 * stream sockets, and VoiceService carries talk-back audio. A typical action starts in the web
 * page (play, search recordings, intercom) and sends a request through dataService. The reply
 * arrives in onData, where the session's request type decides whether a video or voice socket is
 * opened. Frames then reach onVideo or onVoice and are decoded through MediaCodec, G726_32k or
 * Adpcm onto the playback surface, the pagers or the AudioTrack. Shared state ties these paths
 * together: session, openedVideo, chnnel2, mFooterSelected (2 for playback, 3 for real time) and
 * mPagerSelected, while the Handler drives the 60-second heartbeat, playback timing and request
 * timeouts.
 */
package com.galravio.bysk_weimai;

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
import com.galravio.bysk_weimai.Adpcm.Adpcm;
import com.galravio.bysk_weimai.G726.G726_32k;
import com.galravio.bysk_weimai.G726.G726_state_s;
import com.galravio.bysk_weimai.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_weimai.app.IContants;
import com.galravio.bysk_weimai.bean.BackFile;
import com.galravio.bysk_weimai.bean.LocationInfo;
import com.galravio.bysk_weimai.bean.Search;
import com.galravio.bysk_weimai.bean.User;
import com.galravio.bysk_weimai.bean.Vehicle;
import com.galravio.bysk_weimai.dsbridge.JsApi;
import com.galravio.bysk_weimai.interfas.BasePager;
import com.galravio.bysk_weimai.interfas.OnDataCallBack;
import com.galravio.bysk_weimai.interfas.OnDownloadResultListener;
import com.galravio.bysk_weimai.interfas.OnScreenListener;
import com.galravio.bysk_weimai.interfas.OnVideoCallBack;
import com.galravio.bysk_weimai.interfas.OnVoiceCallBack;
import com.galravio.bysk_weimai.interfas.OnWebAndNativeListener;
import com.galravio.bysk_weimai.navi.GPSNaviActivity;
import com.galravio.bysk_weimai.net.TrackingRequest;
import com.galravio.bysk_weimai.receiver.DownloadReceiver;
import com.galravio.bysk_weimai.record.AudioRecorder;
import com.galravio.bysk_weimai.record.RecordStreamListener;
import com.galravio.bysk_weimai.service.DataService;
import com.galravio.bysk_weimai.service.DownloadService;
import com.galravio.bysk_weimai.service.VideoService;
import com.galravio.bysk_weimai.service.VoiceService;
import com.galravio.bysk_weimai.utils.CommonUtil;
import com.galravio.bysk_weimai.utils.DimensionUtils;
import com.galravio.bysk_weimai.utils.LogUtil;
import com.galravio.bysk_weimai.utils.ToastUtil;
import com.galravio.bysk_weimai.utils.WifiSupport;
import com.galravio.bysk_weimai.view.BackFilePager;
import com.galravio.bysk_weimai.view.CustomViewPager;
import com.galravio.bysk_weimai.view.RealTimeVideoPager;
import com.galravio.bysk_weimai.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.yhao.floatwindow.FloatWindow;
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

/**
 * Acts as the single receiver for web-page callbacks, service data, video and voice frames,
 * clicks, pager changes, recorder output and seek-bar events, so every path below shares the same
 * fields.
 */
public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener,
        OnScreenListener,
        OnDataCallBack,
        OnVideoCallBack,
        OnVoiceCallBack,
        View.OnClickListener,
        ViewPager.OnPageChangeListener,
        RecordStreamListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * There are three real-time pages of four cells each; page 0, 1 and 2 map to chnnel2 offsets
     * 0, 4 and 8, which the methods below recompute from the pager's current item.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];

    /**
     * Declared volatile because content() spins on this flag on the frame-delivery thread while
     * the playback toggle and onData change it on other threads.
     */
    private volatile boolean isPlay = false;


    private DataService dataService;
    private VideoService videoService;
    private VoiceService voiceService;
    /**
     * Scratch fields for playAudio and playVideo; each call overwrites them, so they carry nothing
     * from one frame to the next.
     */
    private MediaCodec.BufferInfo audioBufferInfo;
    private int audioInputBufferIndex;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer audioOutputBuffer;
    private int audioOutputBufferIndex;
    private byte[] audioPcmData;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer inputBuffer;
    private ByteBuffer[] inputBuffers;
    private int inputBufferIndex;

    private ByteBuffer[] audioInputBuffers, audioOutputBuffers;
    private int outputBufferIndex;

    /**
     * prePos is the seek-bar position when a drag starts; dir records whether the drag ended
     * further forward than prePos.
     */
    private int prePos = 0;
    private boolean dir = true;

    /**
     * The timer and task are created in showDialogTalkBack but scheduled only in onData once the
     * server confirms the talk session; isOnChat then switches the heartbeat payload to the talk
     * channel.
     */
    private Timer mTalkTimeTimer;
    private TimerTask mTalkTimerTask;
    private boolean isOnChat;

    private Search mSearch;
    /**
     * Holds the tab number last reported by the web page: 2 shows playback and 3 shows real time,
     * while -1 (before any report) or any other value hides both layouts.
     */
    private int mFooterSelected = -1;
    private BackFile.ListFile mListFile;
    /**
     * Set once a stream has opened or a playback frame has arrived; only while it is true does
     * tapping the playback surface toggle the control bar.
     */
    private boolean isOpen = false;
    private Dialog mDialogTalkBack;

    private DWebView mDWebView;
    private LinearLayout mLayoutRealTime;
    private CustomViewPager mRealtimeViewPager;
    private RelativeLayout mLayoutPlyback;
    private SurfaceView mPlayBackSv;
    private CustomViewPager mPlaybackViewPager;
    private BasePager[] pagers;
    private AudioTrack audioTrack;
    private ToggleButton mToggleRealtimePlay;
    private ImageView mImageWelcome;
    private ImageView mImageView;
    private ToggleButton mToggleBackVideoPlay;
    private TextView mTvContent;
    private TextView mTvTitle;
    private TextView mTvCancle;
    private TextView mTvSure;
    private PopupWindow mPwAddRecord;
    private View views;
    private ImageView mImageViewTalkBack;
    private LinearLayout mLayoutControl;
    private SeekBar mSeekBar;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private TextView mTvShowTlakTime;
    private String apkName;
    private  LinearLayout mLinearLayout;
    private TextView tvShowTalkTime;
    private Button btnStopTalk;
    private ImageView ivToFloatView;
    private ImageView mGifView;
    private TextView mTalkTimeStatus;
    private TextView leftTv,rightTv;
    /**
     * Keeps the text of an onData chunk that failed to parse as JSON, so the next chunk is
     * appended to it; a message split across two callbacks is then parsed whole.
     */
    private String errStr = null;
    private JsApi mJsApi;


    private int mPagerSelected = 0;

    private static final int HEADERVIEWTOPLAYVIEW = 18;
    private static final int PLAYVIDEO = 19;
    private static final int CONTROL_HINT = 998;
    private static final int PLAY_BACK_TIME = 666;//回放时间
    private static final int PLAY_BACK_FINISH = 888;//回放结束
    private static final int TIMEOUT = 1001;//请求超时
    private static final int HEARTBEAT = 1888;//心跳发送
    private static final int LOGINUSER = 17;//登入回调

    /**
     * One request code is used for every permission request, and onRequestPermissionsResult does
     * not look at it.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    /**
     * Once the user agrees to play over mobile data, every later checkVehicleStateAndIsWifi call
     * in this activity skips the prompt.
     */
    private boolean isWifiPay = false;
    private String mVoiceAddress;

    public boolean isReady=false;
    private String mTalkSession;

    /**
     * Passed unchanged to realMediaCtrl and realTalkBackCtrl whenever a stream or talk session is
     * closed.
     */
    public static int codeType = 1;

    private Vehicle mVehicle;
    private User mUser;

    /**
     * chnnel2 holds the vehicle's camera channel numbers as strings, indexed by page offset plus
     * cell; openedVideo holds one "prefix_channel_flag" entry per cell for the heartbeat, and
     * session holds the server session id of each of the four cells.
     */
    private String[] chnnel2 = new String[0];
    private String[] openedVideo = {"", "", "", ""};//已经打开的视频session和通道和子码流主码流标记(_0主_1子_2附)
    private int[] chnnel = new int[4];
    private String[] session = new String[4];
    private Map<String, String> session2 = new HashMap<>();
    /**
     * Talk-back channel set by the type 7 reply: 1 for the "GA系列" type and 36 for all others,
     * matching the channels the heartbeat reports while talking.
     */
    private int mChannel = 0;
    private Dialog progressDialog;

    /**
     * The H.264 decoder is configured for a fixed 320x240 format; these values do not follow the
     * size of the playback surface.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    private AudioRecorder audioRecorder;
    G726_state_s mBitstream_state_s;


    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.VIBRATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.CAMERA};
    /**
     * 视频连接池异常回调
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        // Receives the disconnect notice from the data service's connection pool.
        @Override
        public void onData(String data) {
            // Dialogs can only be shown on the UI thread, so the prompt is posted there.
            // Reconnecting restarts dataService with this same callback, so a later disconnect
            // prompts again; cancelling ends the whole process.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //重新连接数据服务
                            dataService.start(MainActivity.this, onDisconnect);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //直接退出软件
                            System.exit(0);
                        }
                    });
                }
            });
        }
    };
    /**
     * dataService stays null until this runs, because binding is asynchronous, so every path that
     * uses it depends on the bind having finished. The first heartbeat is queued 60 s after start,
     * and the HEARTBEAT case re-queues itself, keeping one running chain.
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
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000L);
        }
    };
    /**
     * Passes this activity to the video service, which delivers frames back through onVideo.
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
    /**
     * Passes this activity to the voice service, which delivers audio back through onVoice.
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
    /**
     * Float-window position and visibility events are received but ignored.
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
    /**
     * The outcome of the float-window permission request is ignored either way.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        //获取权限失败
        @Override
        public void onFail() {
        }

        //获取权限成功
        @Override
        public void onSuccess() {

        }


    };

    /**
     * Handles the two buttons of the talk-back dialog built in showDialogTalkBack.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnStopTalk:
                    //关闭对讲
                    FloatWindow.get().hide();
                    // TimerTask.cancel returns false when the task was never scheduled (no
                    // confirming reply arrived) or was already cancelled; in that case the Timer
                    // is cancelled as well.
                    if (!mTalkTimerTask.cancel()) {
                        mTalkTimerTask.cancel();
                        mTalkTimeTimer.cancel();
                    }
                    mDialogTalkBack.dismiss();
                    // Dropping the dialog makes the next showDialogTalkBack build a new one, which
                    // sends a new talk-back request and starts recording again. Then control code
                    // 4 is sent for mTalkSession and the voice socket is closed.
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        //结束录音（保存录音文件）
                        audioRecorder.stopRecord();
                    }
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
                // Only hides the dialog, so the timer and the recording keep running; tapping the
                // float panel calls showDialogTalkBack, which shows the same dialog again.
                case R.id.ivToFloatView:
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 回放计时、超时及心跳消息处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Built with the no-argument constructor during activity construction, so it runs on
            // the main thread's looper and may touch views directly.
            switch (msg.what) {
                // CONTROL_HINT hides the playback control bar. Callers remove any pending one
                // before queuing a new one 5 s ahead, so each interaction restarts the countdown.
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                case PLAY_BACK_TIME:
                    // obj is the elapsed playback time in seconds; for example 125 gives m=2 and
                    // s=5, shown as "02:05". Minutes are not wrapped, so 3725 gives "62:05".
                    int time = (int) msg.obj;
                    int m = time / 60;
                    int s = time % 60;
                    String timeStr = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                    mNowTimeTv.setText(timeStr);
                    mSeekBar.setProgress(time);
                    // At max-1 or max, PLAY_BACK_FINISH is queued 1 s ahead after removing any
                    // pending one, so finishing happens 1 s after the last frame reported a time
                    // at the end.
                    if (time == mSeekBar.getMax() - 1 || time == mSeekBar.getMax()) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;
                case PLAY_BACK_FINISH:
                    closeVideo();
                    // A null tag makes the next video frame call setWidthHeight again, and the
                    // placeholder image covers the surface until then.
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
                    ToastUtil.showShort("播放结束");
                    break;
                // TIMEOUT is queued 30 s after showProgressDialog. It only acts if the loading
                // dialog is still up, meaning no frame or reply dismissed it in time, and it then
                // resets the real-time toggle.
                case TIMEOUT:
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort("请求超时,请重试");
                    }
                    break;
                case HEARTBEAT:
                    // On the playback tab only the last non-empty openedVideo entry is sent. On
                    // the real-time tab all non-empty entries are joined with "|", e.g.
                    // {"T_1_0","","T_3_0",""} gives "T_1_0|T_3_0".
                    String str = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                str = openedVideo[i];
                            }
                        }
                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                str += openedVideo[i] + "|";
                            }
                        }
                        if (str.length() > 0) {
                            str = str.substring(0, str.length() - 1);
                        }
                    }
                    //如果在对讲的时候
                    if (isOnChat) {
                        //字符串为“终端号_通道_3”
                        if ("GA系列".equals(mVehicle.type)) {
                            // While talking, the payload is replaced by the terminal number plus
                            // the talk channel; a vehicle type other than the two listed keeps the
                            // video payload.
                            str = mVehicle.terminalNo + "_1_3";
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            str = mVehicle.terminalNo + "_36_3";
                        }
                    }
                    // Sends the heartbeat and re-queues the next one 60 s later;
                    // onStartTrackingTouch and onDestroy clear all messages, so they must re-queue
                    // it or end the chain.
                    dataService.cmdReqHeart(mUser, str);
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000L);
                    break;
            }
        }
    };

    /**
     * Time of the last back press that showed the exit hint; a second press within 2000 ms
     * finishes the activity.
     */
    private long exitTime = 0;

    /**
     * Download results are received but not acted on here.
     */
    private OnDownloadResultListener mDownloadListner = new OnDownloadResultListener() {
        @Override
        public void onSuccessResult() {
        }

        @Override
        public void onErrorResult() {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first: initData uses mPlayBackSv, and checkFilePermission and the
        // first WebViewPager need the mJsApi that initViews creates. Services bind asynchronously,
        // so the service fields are still null when onCreate returns.
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initFloatView();
        showFloatView();
        // The adapter holds these three pagers, and their array index is the page number used in
        // the 0/4/8 channel offsets.
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);
        // pagers[0] is the web search page and pagers[1] the recording list; onData type 4 fills
        // pagers[1] and switches to it.
        pagers = new BasePager[2];
        pagers[0] = new WebViewPager(this, mJsApi);
        pagers[1] = new BackFilePager(this);
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));

        checkFilePermission();

        // The bundled page calls onWebFinishLoad when ready, which hides the splash image set just
        // below.
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageView.setImageResource(R.mipmap.welcome_weimai);
        checkUpdate();
    }

    /**
     * 检查文件缓存、定位、电话状态及录音权限
     */
    private void checkFilePermission() {
        //检查文件缓存权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
            //未授权时提示并请求权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale toast depends only on the storage permission, even though four
                // permissions are checked.
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }

            // All four permissions are requested together; the answer arrives later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        // The location service is started right after the request is sent, whether or not the
        // permissions have been granted.
        mJsApi.startLocationService();
    }


    /**
     * 绑定数据、视频、语音服务并初始化解码器
     */
    private void initData() {
        // BIND_AUTO_CREATE creates each service if it is not running; the matching
        // ServiceConnection fills in the service field once binding completes.
        Intent intentData = new Intent(this, DataService.class);
        bindService(intentData, dataConnection, BIND_AUTO_CREATE);
        Intent intentVideo = new Intent(this, VideoService.class);
        bindService(intentVideo, videoConnection, BIND_AUTO_CREATE);
        Intent intentVoice = new Intent(this, VoiceService.class);
        bindService(intentVoice, voiceConnection, BIND_AUTO_CREATE);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] header_sps = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_pps = {0, 0, 0, 1, 104, -50, 60, -128};
        try {
            // The video decoder is created here but configured only in surfaceCreated, because its
            // output surface does not exist before then.
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");

            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Each time the surface is created the decoder is configured onto it and
                    // started. surfaceDestroyed stops it, which returns a MediaCodec to the
                    // uninitialized state, so configuring again on the next surface is allowed.
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // If stop throws, the field is cleared; onDestroy then skips release.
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
        // G.711 A-law decoder at 8 kHz mono with no surface; playAudio feeds it and pulls PCM out
        // to the AudioTrack.
        MediaFormat mediaFormat2 = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);

        mMcVoice.configure(mediaFormat2, null, null, 0);
        mMcVoice.start();
        // The stream buffer is four times the platform minimum for 8 kHz 16-bit mono, giving room
        // for bursts of decoded packets.
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        bufferSize *= 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // The track plays from the start, so every later write of PCM from onVoice, playAudio or
        // content is heard as soon as it is queued.
        audioTrack.play();
        // One G.726 state object is passed to every G726_32k.decoder call, so successive packets
        // continue the same adaptive decoding state.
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

        //加载URL之前调用开启文件访问功能
        mDWebView.getSettings().setAllowFileAccess(true);

        //打开java浏览器调试
        WebView.setWebContentsDebuggingEnabled(true);

        //JS 调用Native接口
        mJsApi = new JsApi(this);
        // JsApi is registered under the default namespace (null), so the page's bridge calls go
        // straight to its methods.
        mDWebView.addJavascriptObject(mJsApi, null);

        // This client cancels any page load that hits an SSL certificate error.
        mDWebView.setWebViewClient(new mWebViewClient());
        mDWebView.getSettings().setDomStorageEnabled(true);


        mDWebView.getSettings().setUseWideViewPort(true);//自适应屏幕,关闭双击缩放
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        // Real-time pager height is three fifths of the screen height in integer pixels; a
        // 1920-pixel screen gives 1920/5*3 = 1152.
        layoutParams.height = CommonUtil.getScreenHeight(this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(layoutParams);
        mPlayBackSv.setOnClickListener(this);
        // The placeholder image stays as the surface background until setWidthHeight removes it 2
        // s after the first video frame.
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
        audioRecorder = new AudioRecorder(this);

        // The playback pager stays hidden until the web page reports tab 2 in
        // onHeaderViewToPlayView.
        mPlaybackViewPager.setVisibility(View.GONE);
        rightTv.setText("1-4路>");
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * The buttons always read "连接" and "取消", including for the mobile-data prompt; a null listener
     * leaves the button to just close the dialog.
     */
    public AlertDialog showAlert(String title, String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("连接", positiveListener).setNegativeButton("取消", negativeListener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // At most one toast is shown, at the first denied permission; denials change nothing else.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void onWebFinishLoad() {
        // The web bridge may call this off the main thread, so hiding the splash is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onHeaderViewToPlayView(String index) {
        // Any open stream is closed before the tab change is handled, so sessions never carry over
        // between tabs.
        if (isPlay) {
            closeVideo();
        }
        // index is the tab number as text; a non-numeric value throws NumberFormatException here.
        int selected = Integer.parseInt(index);
        if (mFooterSelected != selected) {
            // Leaving real time resets the toggle and the current page's cells; going straight to
            // playback also brings the playback surface forward.
            if (mFooterSelected == 3) {
                if (selected != 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mToggleRealtimePlay.setChecked(false);
                            realTimeVideoPagers[mPagerSelected].defultBackground();
                            if (selected == 2) {
                                mPlayBackSv.setVisibility(View.VISIBLE);
                                // setZOrderOnTop places the surface above the activity window, so
                                // decoded video is not covered by the WebView.
                                mPlayBackSv.setZOrderOnTop(true);
                                mPlayBackSv.setZOrderMediaOverlay(false);
                                mPlayBackSv.setZOrderMediaOverlay(true);
                            }
                        }
                    });
                }
            }
            // Leaving the playback tab closes playback; closeVideo sends devRecCtrl for the
            // recording only while mFooterSelected still reads 2, which is why this runs before
            // the assignment below.
            if (mFooterSelected == 2) {
                if (selected != 2) {
                    //离开回放界面时，需要关闭回放播放
                    closeVideo();
                }
            }
            mFooterSelected = selected;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tab 2 shows the playback layout, pager and surface; tab 3 shows the
                    // real-time layout; any other tab hides all of them.
                    mLayoutPlyback.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlaybackViewPager.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlayBackSv.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mLayoutRealTime.setVisibility(selected == 3 ? View.VISIBLE : View.GONE);
                    if (selected == 2) {
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
                        mPlayBackSv.setTag(null);

                    }
                    if (selected == 3) {
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                }
            });
        }

    }

    @Override
    public void onGetVehicleInfo(Vehicle veh) {
        // A null vehicle only clears mVehicle; pages, channels and playing streams are left as
        // they are.
        if (veh == null) {
            mVehicle = null;
        } else {
            // Paging between real-time pages is enabled only when there are more than four
            // channels, since one page holds four cells.
            chnnel2 = getCameraChannels(veh.cameraLine);
            LogUtil.i("onGetVehicleInfo", veh.cameraLine);

            if (chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            } else {
                mRealtimeViewPager.setScanScroll(false);
            }
            mVehicle = veh;
            // Streams still playing belong to the previous vehicle, so they are closed and the
            // current page's cells reset.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFooterSelected == 3) {
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                    mPlaybackViewPager.setCurrentItem(0);
                    //关闭视频
                    if (videoService.isPlay) {
                        closeVideo();
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                    }
                }
            });

        }
    }

    @Override
    public void onGetUserInfo(User user) {
        // isRegist is cleared before registering; onData sets it back to true when the type 3
        // reply arrives. The register call runs on its own thread.
        if (user != null) {
            dataService.isRegist = false;
            mUser = user;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataService.register(mUser);
                }
            }).start();
        }
    }

    private String[] getCameraChannels(String cameraLine) {
        // Null, empty or "[]" yields an empty array, which makes returnNum return 0 and so sends
        // no channel requests.
        if (cameraLine == null || "".equals(cameraLine) || "[]".equals(cameraLine)) {
            return new String[0];
        }

        // Drops the first and last characters and splits on commas: "[1,2,3]" gives {"1","2","3"}.
        // Entries are not trimmed, so the Integer.parseInt calls on them expect no spaces.
        String string = cameraLine.substring(1, cameraLine.length() - 1);
        return string.split(",");
    }

    @Override
    public void onPlayVideo(Vehicle vehicleInfo) {
        // Works from the current mVehicle, which must already be set; it is dereferenced right
        // away.
        Vehicle veh = this.mVehicle;
        if (!"".equals(veh.terminalNo)) {
            chnnel2 = getCameraChannels(veh.cameraLine);
            if (chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            } else {
                mRealtimeViewPager.setScanScroll(false);
            }
            this.mVehicle = veh;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLayoutRealTime.setVisibility(View.VISIBLE);
                }
            });
            if (!TextUtils.isEmpty(veh.terminalNo)) {
                this.mVehicle = veh;
                if (veh != null && !TextUtils.isEmpty(veh.terminalNo)) {
                    //如果已存在正在播放的,切换选择的车辆
                    if (this.videoService.isPlay) {
                        if (this.mVehicle.vid == veh.vid) {
                            return;
                        }
                        for (int i = 0; i < session.length; i++) {
                            if (TextUtils.isEmpty(session[i])) {
                                dataService.realMediaCtrl(veh, 0, session[i], mUser, codeType, chnnel[i]);
                            }
                        }
                        //关闭本地连接
                        if (videoService != null) {
                            videoService.closeSocket();
                            if (videoService.handler[0] != null) {
                                videoService.handler[0].removeCallbacksAndMessages(null);
                            }
                        }
                    }
                    //更换列表数据
                    this.mVehicle = veh;
                    // After the vehicle and network checks pass, all four cells of the current
                    // page are marked as playing and the page's channels are requested.
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressDialog();
                                    // A null tag lets the first frame in onVideo dismiss the
                                    // loading dialog.
                                    mToggleRealtimePlay.setTag(null);
                                    mToggleRealtimePlay.setChecked(true);
                                    for (int i = 0; i < 4; i++) {
                                        realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                    }
                                }
                            });
                            // Requests go out from a separate thread so the pauses between them do
                            // not block the UI thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    // Page 0, 1 and 2 give chnnel2 offsets 0, 4 and 8; with the
                                    // offset of 4 and returnNum() of 2, channels chnnel2[4] and
                                    // chnnel2[5] are requested.
                                    int i1 = -1;
                                    if (mRealtimeViewPager.getCurrentItem() == 0) {
                                        i1 = 0;
                                    } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                        i1 = 4;
                                    } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                        i1 = 8;
                                    }
                                    for (int i2 = 0; i2 < returnNum(); i2++) {
                                        try {
                                            if ("GA系列".equals(mVehicle.type)) {
                                                // The "GA系列" type gets 250 ms between channel
                                                // requests; other types get none on this path.
                                                sleep(250);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[i1 + i2]), 1);
                                    }
                                }
                            }.start();


                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSearchHight(final boolean hight) {
        // Margins are in dp: the raised state moves the layout down to 251 dp and pulls the pager
        // up 162 dp, otherwise 90 dp and 0. The values are computed here and applied on the UI
        // thread.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        layoutParams.topMargin = DimensionUtils.dip2px(this, hight ? 251 : 90);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        layoutParams2.topMargin = DimensionUtils.dip2px(this, hight ? -162 : 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(layoutParams);
                mRealtimeViewPager.setLayoutParams(layoutParams2);
                // On the real-time tab the raised state hides the video layout entirely.
                if (mFooterSelected == 3) {
                    if (hight) {
                        mLayoutRealTime.setVisibility(View.GONE);
                    } else {
                        mLayoutRealTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onDrawIsShow(final boolean isShow) {
        // Showing the drawer slides the real-time layout right by one screen width, and hiding it
        // slides it back, over 400 ms.
        ObjectAnimator realTimeMove;
        if (isShow) {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(this));
        } else {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(this), 0);
        }
        realTimeMove.setDuration(400);
        final ObjectAnimator finalRealTimeMove = realTimeMove;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalRealTimeMove.start();
            }
        });
    }

    @Override
    public void onVideoFileSearch(Search search) {

        // Rejects a search unless a vehicle is selected, its type can play video, its state is 1
        // or 2 and its ACC value is 0.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            mSearch = search;
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            } else if (mVehicle.state == 1 || mVehicle.state == 2) {
                if (mVehicle.ACC == 0) {
                    //请求视频列表
                    dataService.videoFileSearch(mSearch, mVehicle, mUser);
                    // The request is sent before mSearch is cleared; the result arrives in onData
                    // as type 4, which fills the recording list and dismisses the loading dialog.
                    mSearch = null;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stream still playing is closed so the playback surface is free for
                            // the recording chosen next.
                            if (videoService.isPlay) {
                                closeVideo();
                                mPlayBackSv.setTag(null);
                                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
                            }
                            showProgressDialog();
                        }
                    });
                } else {
                    ToastUtil.showShort("该设备当前ACC已关闭!");
                }
            } else {
                ToastUtil.showShort("该设备不在线!");
            }
        }
    }

    @Override
    public void onNoVeh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showLong("请选择车辆!");
            }
        });
    }

    @Override
    public void onNavigation(LocationInfo locationInfo, LatLng peoLatLng) {
        // Requires a network connection and an enabled GPS provider; if GPS is off, the location
        // settings screen opens in a new task instead.
        LatLng endLatLng = new LatLng(locationInfo.lat, locationInfo.lon);
        if (!CommonUtil.isNetworkConnected(this)) {
            ToastUtil.showShort("网络异常，请确认您的网络是否正常");
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                if (peoLatLng == null || endLatLng == null) {
                    ToastUtil.showShort("数据加载中，请稍后重试");
                } else {
                    // Both the user's position and the vehicle's position are passed as extras to
                    // the navigation activity.
                    Intent intent = new Intent(this, GPSNaviActivity.class);
                    intent.putExtra("peoLatLng", peoLatLng);
                    intent.putExtra("vehLatlng", endLatLng);
                    startActivity(intent);
                }
            } else {
                ToastUtil.showLong("请开启GPS功能");
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onIntercom() {
        // Without the microphone permission this only sends the request; the user must start the
        // intercom again after granting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            //未授权时提示并请求录音权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            openTalkBack(mVehicle);
        }
    }

    @Override
    public void onToView() {
        // Loads a page from the downloaded content folder instead of the bundled asset.
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist/index.html");
    }

    @Override
    public void onScreen(boolean isNormal, int channel) {

    }

    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:" + data);
        String info = "";
        Map<String, Object> map = null;
        // Example: a first chunk `{"a":` fails to parse and is kept; the next chunk `1}` is
        // appended to it, giving `{"a":1}`, which parses and clears errStr.
        if (errStr != null) {
            data = errStr + data;
        }
        try {
            // Parsing into Object values makes Gson return every number as a Double, which is why
            // status is compared as a double below.
            map = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            errStr = data;
        }
        if (map != null) {
            // The request type recorded for this session picks the branch below; an unknown
            // session counts as 0 and falls to default.
            Integer type = dataService.typeMap.get(map.get("session"));
            if (type == null) {
                type = 0;
            }
            //获取到语音通道
            if (map.get("session").equals(mTalkSession)) {
                // Every parsed message is expected to carry "session". For the talk session,
                // status 1 that is not the close reply opens the voice socket with the address and
                // channel saved from the type 7 reply, and starts the once-per-second talk timer.
                if ((double) map.get("status") == 1.0 && !"关闭对讲成功".equals(map.get("info"))) {
                    //打开对讲的Socket连接
                    openVoice(mVoiceAddress, mChannel);
                    //计时
                    mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
                    isOnChat = true;
                }

            }
            // Types 1 and 5 carry stream status, 4 carries recording lists, 3 carries the register
            // reply and 7 carries the talk-back setup; type 2 is ignored and every other value
            // takes default.
            switch (type) {
                case 1:
                case 5:
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    // Status 2 carries the stream address. Its second "_" field is the channel
                    // number, which is turned into a cell index from 0 to 3.
                    if ((double) map.get("status") == 2.0) {
                        String videoAddress = (String) ((LinkedTreeMap) map.get("media_address")).get("video_address");
                        String[] split1 = videoAddress.split("_");
                        String[] split = videoAddress.split("_");
                        int parseInt = Integer.parseInt(split[1]);
                        // Type 1 looks the channel up in chnnel2 and folds the index onto the
                        // page. For chnnel2 {"1","2","3","4","5","6"}, channel 6 has index 5 and
                        // becomes cell 1.
                        if (type == 1) {
                            parseInt = CommonUtil.indexOf(chnnel2, parseInt);
                            isPlay = true;
                            if (parseInt > 7) {
                                parseInt = parseInt - 8;
                            } else if (parseInt > 3) {
                                parseInt = parseInt - 4;
                            }
                            session[parseInt] = (String) map.get("session");
                            openVideo(videoAddress, parseInt);
                            LogUtil.i("onDataChnnel", parseInt + "");
                        } else {
                            // Other stream types fold the channel number itself: 128 and above
                            // lose 127, then above 8 lose 8 and above 4 lose 4, and the result is
                            // made 0-based. Channel 7 becomes 3 and then cell 2; channel 130
                            // becomes 3 and also cell 2.
                            if (parseInt >= 128) {
                                parseInt -= 127;
                            }
                            if (parseInt > 8) {
                                parseInt -= 8;
                            }
                            if (parseInt > 4) {
                                parseInt -= 4;
                            }
                            isPlay = true;
                            parseInt--;
                            session[parseInt] = (String) map.get("session");
                            openVideo(videoAddress, parseInt);
                        }
                        // The heartbeat entry keeps the first two address fields and adds 0 for
                        // type 1 or 2 for other types.
                        openedVideo[parseInt] = split1[0] + "_" + split1[1] + "_" + (type == 1 ? 0 : 2);
                    } else if ((double) map.get("status") != 1.0) {
                        info = (String) map.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgressDialog();
                            }
                        });
                        if (mFooterSelected == 2) {
                            ToastUtil.showShort(info);
                            return;
                        }
                    }
                    break;
                case 4:
                    // The whole message is parsed again as a BackFile; a non-empty list fills the
                    // recording page and switches to it.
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
                // Failure text from unhandled request types is shown only on the playback tab,
                // which returns early like the stream-failure path.
                default:
                    info = (String) map.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    if (mFooterSelected == 2) {
                        ToastUtil.showShort(info);
                        return;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // The register reply marks the data service as registered; openVideo(int)
                    // reads this flag.
                    dataService.isRegist = true;
                    info = (String) map.get("info");

                    break;
                case 7:
                    //语音连接回应
                    mTalkSession = (String) map.get("session");
                    // Stores the talk session and audio address; the voice socket opens only when
                    // a later status message for this session reaches the check above.
                    mVoiceAddress = (String) ((LinkedTreeMap) map.get("media_address")).get("audio_address");
                    if ("GA系列".equals(mVehicle.type)) {
                        mChannel = 1;
                    } else {
                        mChannel = 36;
                    }

                    break;
            }
            // Shows info (empty unless a branch set it) on whichever cell of the current page owns
            // this session.
            for (int i = 0; i < 4; i++) {
                if (session[i] != null && session[i].equals(map.get("session"))) {
                    realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, info);
                }
            }
        }
    }


    @Override
    public void onVideo(byte[] data, int channel, int format) {
        // Once the video service has stopped, frames are dropped and pending messages on its first
        // handler are cleared.
        if (!videoService.isPlay) {
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
        } else if (mFooterSelected == 2 && channel > 100000) {
            if (format == 0) {
                // On the playback tab a channel value above 100000 carries a time in seconds. With
                // begintime 1,000,000,000 ms and channel 1,028,830, currTime is 1,028,830 - 28,800
                // - 1,000,000 = 30.
                int currTime = channel - 28800 - (int) (mListFile.begintime / 1000);
                Message msg = new Message();
                msg.what = PLAY_BACK_TIME;
                msg.obj = currTime;
                handler.sendMessage(msg);
            }
            // Any playback frame counts as an open stream, enabling the control bar; content() may
            // then block while playback is paused.
            isOpen = true;
            content(format, channel, 20, data, true);
        } else {


            // Channel 128 frames of format 1 or 3 are also passed to content() for audio handling;
            // the cell lookup below still runs for them.
            if (channel == 128 && format == 3) {
                content(format, channel, 20, data, true);
            } else if (channel == 128 && format == 1) {//声音和图像区分

                content(format, channel, 20, data, true);
            }

            // Folds the channel's chnnel2 index onto the four cells of a page, as in onData.
            int index = CommonUtil.indexOf(chnnel2, channel);
            if (index > 7) {
                index = index - 8;
            } else if (index > 3) {
                index = index - 4;
            }
            // A null tag marks the first frame since a request, so the loading dialog is dismissed
            // once and the tag is set to false.
            if (mToggleRealtimePlay.getTag() == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
                mToggleRealtimePlay.setTag(false);
            }
            realTimeVideoPagers[mPagerSelected].content(format, index, 20, data);
            LogUtil.i("channel", index + "");
        }
    }

    @Override
    public void onVoice(byte[] data, int channel, int format) {
        // Format -1 is ignored. Format 1 is G.711 A-law decoded through MediaCodec; 2 is G.726 and
        // 3 is ADPCM, both decoded into a 1520-byte PCM buffer; any other format is dropped.
        if (format != -1) {
            byte[] pcmData = new byte[1520];
            int bufferLen = 0;
            if (format == 1) {
                //播放语音G.711A
                playAudio(mMcVoice, data);
            } else {
                if (format == 2) {
                    bufferLen = G726_32k.decoder(mBitstream_state_s, pcmData, data, 0, data.length);
                } else if (format == 3) {
                    bufferLen = Adpcm.decoder(data, 0, data.length, pcmData);
                } else {
                    return;
                }
                //播放解码后的PCM数据
                audioTrack.write(pcmData, 0, bufferLen);
            }
        }

    }


    /**
     * 播放语音G.711A
     *
     * @param f
     */
    public void playAudio(MediaCodec codec, byte[] f) {
        // 音频解码 start
        audioInputBuffers = codec.getInputBuffers();
        // A timeout of 0 never waits: if no input buffer is free, this packet is dropped rather
        // than queued.
        audioInputBufferIndex = codec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(f, 0, f.length);// 解码
            // The presentation time is the wall clock in seconds; it has no effect because the
            // output is written straight to the AudioTrack.
            codec.queueInputBuffer(audioInputBufferIndex, 0, f.length, System.currentTimeMillis() / 1000, 0);
        }
        // 绑定一个ByteBuffer
        audioOutputBuffers = codec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        // Drains every output buffer ready right now, copying bufferInfo.size bytes into the
        // AudioTrack. Any negative index ends the loop, including the try-again, format-changed
        // and buffers-changed codes.
        audioOutputBufferIndex = codec.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            //取出解码后的PCM数据写入AudioTrack播放
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            codec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = codec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
        // 音频解码 end
    }


    /**
     * 打开语音通道
     *
     * @param address
     */
    private void openVoice(String address, int channel) {
        // Starts the voice socket for the talk channel; recorded audio is then sent through it
        // from onRecording.
        voiceService.start(channel, address);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_talk_back:
                //开启对讲
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    //未授权时提示并请求录音权限
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
                } else {
                    openTalkBack(mVehicle);
                }
                break;
            case R.id.playback_sv:
                // The control bar toggles only after a stream has opened, and it hides itself 5 s
                // after the last tap.
                if (isOpen) {
                    mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    handler.removeMessages(CONTROL_HINT);
                    handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                }
                break;
            case R.id.toggle_fileback:
                // The playback toggle drives isPlay; while it is false on the playback tab,
                // content() holds the frame thread, which pauses playback.
                this.isPlay = ((ToggleButton) v).isChecked();
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                break;
            case R.id.toggle_realtime_play:

                // Checking the toggle without a vehicle un-checks it again. With a vehicle, the
                // page's channels are requested after the vehicle and network checks pass.
                boolean isChecked = ((ToggleButton) v).isChecked();
                LogUtil.i("onCheckedChanged");
                if (isChecked) {
                    //判断是否有车辆
                    if (mVehicle == null) {
                        ToastUtil.showShort("请选择车辆!");
                        ((ToggleButton) v).setChecked(false);
                        break;
                    } else {
                        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This block runs on the UI thread, so it pauses 150 ms
                                        // ("GA系列") or 50 ms between channel requests.
                                        mToggleRealtimePlay.setTag(null);
                                        int i1 = -1;
                                        if (mRealtimeViewPager.getCurrentItem() == 0) {
                                            i1 = 0;
                                        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                            i1 = 4;
                                        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                            i1 = 8;
                                        }
                                        for (int i2 = 0; i2 < returnNum(); i2++) {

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
                                                realTimeVideoPagers[mPagerSelected].controlPlay(i2, true);
                                            }
                                            dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[i1 + i2]), 1);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else if (!isChecked) {
                    //关闭实时
                    closeVideo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            realTimeVideoPagers[mPagerSelected].defultBackground();
                        }
                    });

                }
                // Runs right away with the toggle state, even while the mobile-data prompt is
                // still waiting for an answer.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, isChecked);
                }
                break;
        }
    }

    //返回当前页需要打开的通道数
    private int returnNum() {
        // Returns how many channels the current page shows. With 3 channels: 3 on any page. With
        // 6: page 0 gives 4, page 1 gives 2, page 2 gives 0. With 10: pages 0 and 1 give 4, page 2
        // gives 2.
        int i2 = 0;
        if (chnnel2.length < 4) {
            i2 = chnnel2.length;
        } else if (chnnel2.length >= 8) {
            if (mRealtimeViewPager.getCurrentItem() == 2) {
                i2 = chnnel2.length - 8;
            } else {
                i2 = 4;
            }
        } else {
            if (mRealtimeViewPager.getCurrentItem() == 0) {
                i2 = 4;
            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                i2 = chnnel2.length - 4;
            }
        }
        return i2;
    }

    /**
     * 初始化浮窗
     */
    private void initFloatView() {
        // Builds the 100x100 rounded talk panel with a logo above the elapsed time; the talk timer
        // task updates mTvShowTlakTime.
        int color = getResources().getColor(R.color.talk_gif);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(15);
        gd.setColor(color);
        gd.setBounds(15,15, 15, 15);

        //LinearLayout 嵌套ImageView和TextView展示
        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(gd);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));

        ImageView ivTalkStart = new ImageView(getApplicationContext());
        ivTalkStart.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams ivP = new LinearLayout.LayoutParams(80,80);
        mLinearLayout.addView(ivTalkStart,ivP);

        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, param);


        // Tapping the floating panel hides it and shows the talk-back dialog again.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * 展示浮窗
     */
    private void showFloatView() {
        // Registers the float window once with size 130 and position 100,100; everywhere else
        // reaches it through FloatWindow.get(), and onDestroy destroys it.
        FloatWindow.with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)
                .setHeight( 130 )
                .setX(100)
                .setY(100)
                .setDesktopShow(true)
                .setFilter(false, MainActivity.class, GPSNaviActivity.class)
                .setMoveType(3, 50, 50)
                .setMoveStyle(500, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)
                .setPermissionListener(mPermissionListener)
                .build();
    }

    /**
     * 打开语音对讲
     */
    public void openTalkBack(Vehicle veh) {
        // The argument replaces mVehicle before any check, so passing null also clears the
        // selected vehicle.
        mVehicle = veh;
        // Checks in order: a vehicle with a terminal number, state 1 or 2, a type other than
        // "GPRS-部标", and ACC 0; each failure only shows a toast.
        if (mVehicle == null || mVehicle.terminalNo == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            //判断车辆是否在线
            if ((mVehicle.state == 1 || mVehicle.state == 2)) {
                //判断设备是否可对讲
                if ("GPRS-部标".equals(mVehicle.type)) {
                    ToastUtil.showShort("该设备不能对讲!");
                } else {
                    //判断acc是否关闭
                    if (mVehicle.ACC == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FloatWindow.get().hide();
                                showDialogTalkBack();
                            }
                        });
                    } else {
                        ToastUtil.showShort("该设备当前ACC已关闭!");
                    }
                }

            } else {
                ToastUtil.showShort("该设备不在线!");
            }
        }
    }

    private void showDialogTalkBack() {
        // An existing dialog was only hidden by the float button, so it is shown again without
        // sending a new talk-back request.
        if(mDialogTalkBack!=null){
            mDialogTalkBack.show();
        }else{

            //请求语音对讲
            dataService.realTalkBack(mUser, mVehicle, 2);
            // The talk-back request has just been sent; its type 7 reply in onData supplies the
            // session and audio address.
            mDialogTalkBack = new Dialog(this, R.style.edit_AlertDialog_style);
            mDialogTalkBack.setContentView(R.layout.dialog_show_talk_back);

            ivToFloatView = mDialogTalkBack.findViewById(R.id.ivToFloatView);
            tvShowTalkTime = mDialogTalkBack.findViewById(R.id.tvShowTalkTime);
            btnStopTalk = mDialogTalkBack.findViewById(R.id.btnStopTalk);
            mTalkTimeStatus = mDialogTalkBack.findViewById(R.id.tvShowTalkStatus);
            ivToFloatView.setOnClickListener(clickListener);
            btnStopTalk.setOnClickListener(clickListener);
            mGifView = mDialogTalkBack.findViewById(R.id.test_gif);

            Glide.with(this).load(R.drawable.talk_gif).into(mGifView);
            mDialogTalkBack.setCanceledOnTouchOutside(true);

            Window w = mDialogTalkBack.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // A height and width of -1 (MATCH_PARENT) make the dialog window fill the screen.
            lp.height = -1;
            lp.width = -1;
            mDialogTalkBack.onWindowAttributesChanged(lp);
            mDialogTalkBack.show();

            /**
             *开始录音
             */

            //计时
            mTalkTimeTimer = new Timer();
            //录音
            if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                // Recording starts only when the recorder is idle; its chunks come back through
                // onRecording and are sent to the voice service.
                String fileNmae = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
                audioRecorder.createDefaultAudio(fileNmae);
                audioRecorder.startRecord();
            }

            // The task is not scheduled here; onData schedules it when the server confirms the
            // talk session. Each tick increments seconds on the UI thread and updates both the
            // dialog and the float panel.
            mTalkTimerTask = new TimerTask() {
                int seconds = 0;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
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

    /**
     * 打开对应通道视频
     *
     * @param address
     * @param channel
     */
    private void openVideo(String address, int channel) {
        // Starts the video socket for one cell at the address from the status 2 reply.
        videoService.start(channel, address);
    }

    /**
     * channel is a cell index from 0 to 3 on the current page. When a stream is already playing,
     * the cell is only marked as playing and no request is sent.
     */
    public void openVideo(final int channel) {
        //判断是否有车辆
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            // Registers again when isRegist is true, using the flag set by the type 3 reply.
            if (dataService.isRegist) {
                dataService.register(mUser);
            }
            if (videoService.isPlay) {
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
            } else {
                // Page offsets are 0, 4 and 8; page 2 is refused when there are fewer than 8
                // channels, and the cell must map to an existing chnnel2 entry.
                int i = -1;
                if (mRealtimeViewPager.getCurrentItem() == 0) {
                    i = 0;
                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                    i = 4;
                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                    i = 8;
                }
                //视频个数
                if (i == 8 && (chnnel2.length < 8)) {
                    ToastUtil.showShort("该通道没有视频！");
                } else {
                    final int finalI = i;
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgressDialog();
                            mToggleRealtimePlay.setChecked(true);
                            realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
                            // Requests a single channel with stream argument 0, while the
                            // page-wide requests use 1.
                            dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[finalI + channel]), 0);
                        }
                    });
                }
            }
        }
    }

    /**
     * 判断车辆状态及是否使用流量播放视频
     *
     * @param listener
     */
    private void checkVehicleStateAndIsWifi(DialogInterface.OnClickListener listener) {
        // A null vehicle does nothing at all. Otherwise the listener runs only for an online
        // vehicle (state 1 or 2) with ACC 0 whose type is not "GPRS-部标".
        if (mVehicle != null) {
            //判断设备是否可播放视频
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            } else if (mVehicle.state == 1 || mVehicle.state == 2) {
                //判断acc是否关闭
                if (mVehicle.ACC == 0) {
                    // Without a prompt, the listener is called with a null dialog and which set to
                    // 1; after the user accepts mobile data once, isWifiPay skips the prompt from
                    // then on.
                    if (isWifiPay) {
                        listener.onClick(null, 1);
                    } else if (!WifiSupport.isWifi(getApplicationContext())) {
                        showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isWifiPay = true;
                                listener.onClick(dialog, which);
                            }
                        }, null);
                    } else {
                        listener.onClick(null, 1);
                    }
                } else {
                    ToastUtil.showShort("该设备当前ACC已关闭!");
                }
            } else {
                ToastUtil.showShort("该设备不在线!");
            }
        }

    }

    /**
     * 取消加载动画
     */
    public void cancelProgressDialog() {
        // Safe to call repeatedly or before the dialog exists; exceptions thrown while dismissing
        // are caught and logged.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {

                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示加载动画
     */
    public void showProgressDialog() {
        // The dialog is created once and reused; the back key can cancel it, but an outside touch
        // cannot.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView imageView = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(operatingAnim);
            imageView.animate();
            TextView txt = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            txt.setText("视频加载中...");
            progressDialog.show();
            // Each show restarts the 30-second TIMEOUT countdown, which resets the real-time
            // toggle if the dialog is still up.
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes any playing stream. On the real-time tab only page 0's cells
        // are reset.
        if (videoService != null) {
            if (videoService.isPlay) {
                closeVideo();
                if (mFooterSelected == 3) {
                    realTimeVideoPagers[0].defultBackground();
                } else if (mFooterSelected == 2) {
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
                }
            }

        }

    }

    /**
     * Offsets for the current page are 0, 4 and 8, used to find each cell's channel in chnnel2.
     */
    private void closeVideo() {
        int i2 = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            i2 = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            i2 = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            i2 = 8;
        }
        //关闭全部socket

        if (videoService != null) {
            // Sockets are closed and isPlay cleared before any server close is sent, so onVideo
            // drops frames that arrive after this point.
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay = false;
        }
        // Only cells up to returnNum() with a session are closed. Playback sends devRecCtrl with
        // code 2, real time sends realMediaCtrl with the chnnel2 channel, and any other tab sends
        // both.
        for (int i = 0; i < returnNum(); i++) {
            if (!TextUtils.isEmpty(session[i])) {
                if (mFooterSelected == 2 && mListFile != null) {
                    dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                } else if (mFooterSelected == 3) {
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, Integer.parseInt(chnnel2[i2 + i]));
                } else {
                    if (mListFile != null) {
                        dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                    }
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                }
                // Clearing the session stops onData from routing later info text to this cell.
                session[i] = null;
            }
        }
        // Resetting openedVideo makes the next heartbeat report no open streams.
        openedVideo = new String[]{"", "", "", ""};
        isOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });

        // A null tag makes the first frame of the next request dismiss the loading dialog in
        // onVideo.
        mToggleRealtimePlay.setTag(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * position is the new real-time page; it sets the arrow labels and the chnnel2 offset j (0, 4
     * or 8) for the channels requested below.
     */
    @Override
    public void onPageSelected(int position) {
        int j = -1;
        if (position == 0) {
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("5-8路>");
            j = 0;

        } else if (position == 1) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("9-12路>");
            leftTv.setText("<1-4路");
            j = 4;

        } else if (position == 2) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<5-8路");
            j = 8;


        }
        //判断是否有车辆
        if (mVehicle == null) {
            // Without a vehicle only a toast is shown, and mPagerSelected keeps the old page.
            ToastUtil.showShort("请选择车辆!");
        } else {
            // Pending video messages are cleared and a fresh session array is installed before the
            // previous page's channels are closed.
            videoService.handler[0].removeCallbacksAndMessages(null);
            session = new String[4];

            videoService.closeSocket();
            mToggleRealtimePlay.setTag(null);
            // i2 is the previous page's offset, because mPagerSelected is updated only at the end
            // of this method.
            int i2 = -1;
            //page关闭切换
            if (mPagerSelected == 0) {
                i2 = 0;
            } else if (mPagerSelected == 1) {
                i2 = 4;
            } else if (mPagerSelected == 2) {
                i2 = 8;
            }
            realTimeVideoPagers[mPagerSelected].defultBackground();
            //关闭上一页全部通道
            for (int i = 0; i < 4; i++) {
                // Sends a close for the previous page's channels numbered offset+1 to offset+4;
                // leaving page 1 sends channels 5 to 8.
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, i2 + i + 1);
                realTimeVideoPagers[position].controlPlay(i, true);
            }
            // returnNum() already reads the new page from the pager, so the count matches the
            // channels requested from offset j.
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
                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[j + i]), 1);
            }
            showProgressDialog();
            // Updated last, so the lines above still refer to the page being left.
            mPagerSelected = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each of the four session entries gets a close request before the services are unbound.
        if (mVehicle != null) {
            for (int i = 0; i < session.length; i++) {
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
            }
        }
        unbindService(dataConnection);
        unbindService(videoConnection);
        unbindService(voiceConnection);
        // Removing every message ends the heartbeat chain and any pending timeout or playback
        // events.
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
        // The float window lives outside the activity, so it is hidden and destroyed here
        // explicitly.
        FloatWindow.get().hide();
        FloatWindow.destroy();
    }

    @Override
    public void onRecording(byte[] bytes, int offset, int byteCount) {
        // Each recorded chunk is sent whole to the voice service with the vehicle; offset and
        // byteCount are not passed on.
        voiceService.sendVoiceMsg(bytes, mVehicle);
    }

    @Override
    public void finishRecord() {

    }

    /**
     * 请求回放文件
     *
     * @param listFile
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        //关闭正在播放的视频
        if (videoService.isPlay) {
            // Closing sends devRecCtrl for the previous recording while mListFile still refers to
            // it.
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
        }
        // After the vehicle and network checks pass, the recording is requested and the seek bar
        // is set to its length.
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);
                // Length in whole seconds: begintime 1,000,000 ms and endtime 1,125,000 ms give
                // 125, shown as "02:05" and used as the seek-bar max.
                int i = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int m = i / 60;
                int s = i % 60;
                String timeStr = (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
                mEndTimeTv.setText(timeStr);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(i);
                // onVideo uses mListFile's begintime to compute elapsed time, and closeVideo and
                // controlBackVideo use it as well.
                mListFile = listFile;
                showProgressDialog();
            }
        });
    }

    /**
     * Feeds one H.264 packet to the decoder configured on the playback surface. Rendering happens
     * when an output buffer is released with true, so no pixels pass through this code.
     */
    public void playVideo(MediaCodec codec, byte[] f) {
        // 视频解码 start
        inputBuffers = codec.getInputBuffers();
        // With a zero timeout the packet is dropped if no input buffer is free.
        inputBufferIndex = codec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(f, 0, f.length);// 解码
            codec.queueInputBuffer(inputBufferIndex, 0, f.length, System.currentTimeMillis() / 1000, 0);
        }
        // 绑定一个ByteBuffer
        bufferInfo = new MediaCodec.BufferInfo();
        // Releases every decoded frame that is ready to the surface; later frames come out on
        // later calls.
        outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            codec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
        // 视频解码 end
    }

    /**
     * Synchronized, so frames from different threads are decoded one at a time. Only playback
     * frames are handled: format 0 is video, 1 is G.711 A-law, and 2 and 3 are G.726 and ADPCM.
     */
    public synchronized void content(int frameFormat, final int channel, int maxSite, byte[] f, boolean isToChat) {
        // On the playback tab this loop blocks the calling thread, while holding the lock, until
        // the volatile isPlay turns true through the toggle or a stream reply.
        while (!isPlay && mFooterSelected == 2) {

        }
        switch (frameFormat) {
            case 0:
                // The first video frame after the tag is cleared sizes the surface; setWidthHeight
                // sets the tag right away, so later frames skip this.
                if (mPlayBackSv.getTag() == null) {
                    setWidthHeight(mPlayBackSv, 20);
                }
                try {
                    // The 58 ms sleep per video frame limits decoding to about 1000/58 ≈ 17 frames
                    // per second.
                    Thread.sleep(58);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                playVideo(mMediaCodec, f);
                break;
            case 1:
                // G.711 audio is played only when the channel value is 0.
                if (channel == 0 && isToChat) {
                    playAudio(mMcVoice, f);
                }
                break;
            case 2:
            case 3:
                if (isToChat) {
                    // G.726 and ADPCM decode into a 1280-byte buffer here, smaller than the
                    // 1520-byte buffer onVoice uses.
                    byte[] pcmData = new byte[1280];
                    int bufferLen = 0;
                    if (frameFormat == 2) {
                        bufferLen = G726_32k.decoder(mBitstream_state_s, pcmData, f, 0, f.length);
                    } else if (frameFormat == 3) {
                        bufferLen = Adpcm.decoder(f, 0, f.length, pcmData);
                    } else {
                        return;
                    }
                    audioTrack.write(pcmData, 0, bufferLen);
                }
                break;
        }

    }

    /**
     * maxSite picks a reference width and height; only their ratio is used. Values not listed keep
     * 1:1, giving a square surface.
     */
    private void setWidthHeight(final SurfaceView sv, final int maxSite) {
        double newh = 1;
        double neww = 1;
        LogUtil.i("type:" + maxSite);
        switch (maxSite) {
            case 0:
                neww = 176;
                newh = 120;
                break;
            case 1:
                neww = 176;
                newh = 120;
                break;
            case 2:
                neww = 352;
                newh = 120;
                break;
            case 3:
                neww = 352;
                newh = 240;
                break;
            case 4:
                neww = 213.3;
                newh = 120;
                break;
            case 5:
                neww = 213.3;
                newh = 120;
                break;
            case 6:
                neww = 192;
                newh = 108;
                break;
            case 18:
                neww = 320;
                newh = 240;
                break;
            case 19:
                neww = 240;
                newh = 160;
                break;
            case 20:
                neww = 352;
                newh = 240;
                break;
            case 21:
                neww = 1;
                newh = 1;
                break;
            default:
                break;
        }
        final double finalNewh = newh;
        final double finalNeww = neww;
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 设置宽高比
                        ViewGroup.LayoutParams layoutParams = sv.getLayoutParams();
                        // For 20 (352x240) the surface is the screen width less 5 pixels wide; a
                        // 1080-pixel screen gives width 1075 and height (int)(1080 × 240/352) =
                        // 736.
                        if (maxSite == 20) {
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) * (finalNewh / finalNeww));
                        } else if (maxSite == 21) {
                            layoutParams.width = 1;
                            layoutParams.height = 1;
                        } else {
                            // Other values use half the screen width; for 18 (320x240) on a
                            // 1080-pixel screen that is width 535 and height 540 × 0.75 = 405.
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2
                                    * (finalNewh / finalNeww));
                        }
                        cancelProgressDialog();
                        sv.setLayoutParams(layoutParams);
                        sv.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                // The helper thread sleeps 2 s before posting removal of the placeholder
                // background, giving the decoder time to draw the first frames.
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sv.setBackground(null);
                    }
                });
            }
        }.start();
        // Set at once on the calling thread, so frames arriving before the posted layout change do
        // not start the resize again.
        sv.setTag(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //记录上一次播放位置
        if (videoService.isPlay) {
            closeVideo();
            // Clearing every message also cancels the pending heartbeat, so it is queued again
            // right away.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000L);
        }
        // Remembers the position before the drag; onStopTrackingTouch compares against it to set
        // dir.
        prePos = seekBar.getProgress();
        handler.removeMessages(CONTROL_HINT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //重新播放
        controlBackVideo(seekBar.getProgress());
        // dir is true when the drag ended later than it started.
        dir = seekBar.getProgress() > prePos;
        showProgressDialog();
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
        // A null tag makes the first frame after the seek resize the surface again.
        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_weimai2);
    }

    private void controlBackVideo(int progress) {
        // A clone is changed so mListFile keeps the original begintime, which onVideo subtracts
        // and the next seek adds to.
        BackFile.ListFile clone = this.mListFile != null ? (BackFile.ListFile) this.mListFile.clone() : null;
        if (clone != null) {
            // Moves the start by the slider position in seconds: begintime 1,000,000 ms with
            // progress 30 gives 1,030,000 ms.
            clone.begintime += progress * 1000;

            dataService.videoFile(clone, mVehicle, mUser);
            mToggleBackVideoPlay.setChecked(true);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听到返回按钮点击事件，调用js中的PageGoBack方法
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The web page decides first: only when PageGoBack returns true does the exit logic
            // run, and the answer arrives asynchronously.
            mDWebView.callHandler("PageGoBack", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean retValue) {
                    if (retValue) {
                        // The first press shows the hint and records the time; a second press
                        // within 2000 ms finishes the activity.
                        if (System.currentTimeMillis() - exitTime > 2000L) {
                            ToastUtil.showShort("再按一次退出程序");
                            exitTime = System.currentTimeMillis();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
        // Returns false for every key, including the back key after the page has been asked.
        return false;
    }


    private class mWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses any page whose certificate fails, instead of proceeding with the
            // load.
            handler.cancel();
        }
    }

    private void checkUpdate() {
        // Asks the update server for the latest version; failures are only printed.
        TrackingRequest.sendRecordRequest(this, "http://203.0.113.10:8276/", "", null, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // Keeps the text before "</address>", drops its first 8 characters and splits on
                // commas; field 1 is the version and field 2 the download URL.
                String[] results = result.split("</address>")[0].substring(8).split(",");
                //服务器上的最新版本
                long versonName = Long.valueOf(results[1].replace(".", "").trim());
                //最新版的下载地址
                final String downloadUrl = results[2];
                //本地当前版本
                long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this).replace(".", "").trim());
                // Versions are compared as numbers with the dots removed: "1.2.3" gives 123 and
                // "1.3.0" gives 130, so the update prompt appears.
                if (mVersonName < versonName) {
                    showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intentService = new Intent(getApplicationContext(), DownloadService.class);
                            intentService.putExtra("downloadUrl", downloadUrl);
                            // The name keeps the leading slash: ".../app.apk" yields "/app.apk".
                            intentService.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                            intentService.putExtra("receiver", new DownloadReceiver(new Handler()));
                            startService(intentService);
                            mPwAddRecord.dismiss();
                            // The confirm handler must restore the window alpha itself, since
                            // showPopupWindow dimmed the window when it opened.
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1f;
                            getWindow().setAttributes(params);
                            mPwAddRecord.dismiss();
                            ToastUtil.showShort("后台下载中...");
                        }
                    });
                }
            }
        }, new TrackingRequest.ErrorResponseListener() {
            @Override
            public void onErrorResponse(String errorMsg) {
                System.out.println(errorMsg);
            }
        });
    }

    private void showPopupWindow(String titleStr, String contentStr, View.OnClickListener onClickListener) {
        views = LinearLayout.inflate(this, R.layout.dialog_common, null);

        // The popup is 90% of the screen width. It is neither focusable nor dismissed by outside
        // touches, so only its buttons close it.
        mPwAddRecord = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        mTvTitle = views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = views.findViewById(R.id.dialog_common_certain_tv);

        mPwAddRecord.setOutsideTouchable(false);
        mPwAddRecord.setFocusable(false);
        mPwAddRecord.setContentView(views);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the activity window to 0.2 alpha while the popup is up; the cancel button sets it
        // back to 1.
        params.alpha = 0.2f;
        getWindow().setAttributes(params);
        mPwAddRecord.showAtLocation(views, Gravity.CENTER, 0, 0);
        mTvTitle.setText(titleStr);
        mTvContent.setText(contentStr);
        mTvSure.setOnClickListener(onClickListener);
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwAddRecord.dismiss();
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    private void downloadApk(String url) {
        // Downloads to the name in apkName; the confirm button shows progress and then becomes the
        // install button.
        CommonUtil.DownLoadFile(url, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                mTvSure.setEnabled(true);
                mTvSure.setText("安装");
                mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File apkFile = new File(IContants.FILE_PATH+"/"+apkName);
                        if (apkFile.exists()) {
                            // On Android N and later the package is shared through the
                            // FileProvider authority with a read grant; older versions use a file
                            // URI in a new task.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                                //通过FileProvider授权读取安装包
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.galravio.bysk_weimai.fileProvider", apkFile);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                                // On Android O and later the installer is not started until
                                // installing unknown apps is allowed; the settings page opens and
                                // the user must tap install again.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                                    if (!hasInstallPermission) {
                                        ToastUtil.showShort("请允许安装未知应用！");
                                        //不具有安装未知应用的权限，跳转到开启权限的页面
                                        startInstallPermissionSettingActivity();
                                        return;
                                    }
                                }

                            }else{
                                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            File file = new File(IContants.FILE_PATH);
                            if(file.exists()){
                                CommonUtil.deleteDirWihtFile(file);
                            }
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                mTvSure.setEnabled(true);
                mTvContent.setText("下载失败，请重试");
                mTvSure.setText("重试");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mTvSure.setEnabled(true);
            }

            @Override
            public void onFinished() {
                mTvSure.setEnabled(true);
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Gives a whole percentage through integer division: 512 of 1024 bytes gives
                // round(50000) / 1000 = 50.
                mTvContent.setText("已下载" + Math.round((float)current / total * 100 * 1000) / 1000 + "%");

            }
        });
    }

    /**
     * 跳转到开启未知应用权限的页面中
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens the unknown-sources settings page for this package in a new task.
        Uri packageURI = Uri.parse("package:com.galravio.bysk_weimai");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
