/*
 * Drives a vehicle video-monitoring screen where a DWebView page calls native code through JsApi
 * and the listener callbacks. DataService sends control requests and returns platform JSON to
 * onData, which maps each reply's session to a request type and opens video or voice sockets.
 * VideoService then delivers packets to onVideo and VoiceService delivers them to onVoice, and
 * they reach a surface-bound H.264 decoder or a shared AudioTrack through content, playVideo and
 * playAudio. Shared fields such as mVehicle, mFooterSelected, session and openedVideo link these
 * paths, and the handler runs the 60 s heartbeat and the load timeouts.
 */
package com.galravio.bysk;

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
import android.media.MediaCodec.BufferInfo;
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
import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;
import com.galravio.bysk.G726.G726_state_s;
import com.galravio.bysk.adapter.RealTimeVideoAdapter;
import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.LocationInfo;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.interfas.OnDownloadResultListener;
import com.galravio.bysk.interfas.OnScreenListener;
import com.galravio.bysk.interfas.OnVideoCallBack;
import com.galravio.bysk.interfas.OnVoiceCallBack;
import com.galravio.bysk.interfas.OnWebAndNativeListener;
import com.galravio.bysk.navi.GPSNaviActivity;
import com.galravio.bysk.net.TrackingRequest;
import com.galravio.bysk.receiver.DownloadReceiver;
import com.galravio.bysk.record.AudioRecorder;
import com.galravio.bysk.record.RecordStreamListener;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.DownloadService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DimensionUtils;
import com.galravio.bysk.utils.LogUtil;
import com.galravio.bysk.utils.ToastUtil;
import com.galravio.bysk.utils.WifiSupport;
import com.galravio.bysk.view.BackFilePager;
import com.galravio.bysk.view.CustomViewPager;
import com.galravio.bysk.view.RealTimeVideoPager;
import com.galravio.bysk.view.WebViewPager;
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

public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener, OnScreenListener, OnDataCallBack,
        OnVideoCallBack, OnVoiceCallBack, View.OnClickListener, ViewPager.OnPageChangeListener, RecordStreamListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * MIME type used both to create the video decoder and to build the format it is configured
     * with in initData.
     */
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    /**
     * Fixed frame size the H.264 decoder is configured with when the playback surface is created;
     * the on-screen size of the surface is set separately in setWidthHeight.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;

    private final static int PLAYVIDEO = 19;
    private final static int HEADERVIEWTOPLAYVIEW = 18;
    private final static int LOGINUSER = 17;
    /**
     * Of these codes, only TIMEOUT, CONTROL_HINT, PLAY_BACK_TIME, PLAY_BACK_FINISH and HEARTBEAT
     * are handled by the handler's switch. TIMEOUT fires 30 s after a loading dialog is shown, and
     * HEARTBEAT repeats every 60 s.
     */
    private final static int TIMEOUT = 1001;
    private static final int CONTROL_HINT = 998;
    private static final int PLAY_BACK_TIME = 666;
    private static final int PLAY_BACK_FINISH = 888;
    private static final int HEARTBEAT = 1888;

    /**
     * Request code for the microphone request. checkFilePermission also passes the literal 1, so
     * onRequestPermissionsResult cannot tell the two requests apart and treats every result alike.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    /**
     * Passed unchanged to every realMediaCtrl and realTalkBackCtrl call; being public static, code
     * outside this class can read or change it.
     */
    public static int codeType = 1; // 1子码流

    /********************** 通用的 *********************/
    private JsApi mJsApi;
    private View views;
    private ImageView mImageWelcome;
    private DWebView mDWebView;
    private PopupWindow mPwAddRecord;

    /******************** 版本更新升级 *******************/
    private TextView mTvTitle;// 对话框标题
    private TextView mTvCancle;// 取消按钮
    private TextView mTvContent;// 对话框显示内容
    private TextView mTvSure;// 对话框确定按钮
    private String apkName;

    /******************** 实时视频相关 *******************/
    private ImageView mImageViewTalkBack;
    private ToggleButton mToggleRealtimePlay;
    private CustomViewPager mRealtimeViewPager;
    private LinearLayout mLayoutRealTime;
    /**
     * One pager per group of four channels: page 0 shows channels 1-4, page 1 shows 5-8 and page 2
     * shows 9-12. These match the begin offsets 0, 4 and 8 used when requesting streams.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];

    /******************** 回放视频相关 *******************/
    private RelativeLayout mLayoutPlyback;

    private ImageView mImageView;
    private SurfaceView mPlayBackSv;
    private LinearLayout mLayoutControl;
    private ToggleButton mToggleBackVideoPlay;
    private SeekBar mSeekBar;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private CustomViewPager mPlaybackViewPager;
    private TextView rightTv;
    private TextView leftTv;
    private BasePager[] pagers;// viewpager的数据源
    /**
     * Gate for the playback path. content spins while this is false and the playback tab is shown,
     * so the playback toggle pauses decoding by clearing it, and onData sets it whenever a stream
     * address arrives. It is volatile so the spin in content sees writes made on other threads.
     */
    private volatile boolean isPlay = false;
    private int prePos = 0;
    private boolean dir = true;
    /******************** 业务处理相关 *******************/
    private User mUser;
    private Vehicle mVehicle;

    private TextView tvShowTalkTime;

    /**
     * Otherwise holds the web footer index from onHeaderViewToPlayView: 2 means playback is
     * showing and 3 means live video. Many branches and the heartbeat payload depend on this
     * value.
     */
    private int mFooterSelected = -1;// -1不显示
    /**
     * Set when a stream reports opening or when playback packets arrive, and cleared by
     * closeVideo. Tapping the playback surface toggles the control bar only while this is true.
     */
    private boolean isOpen = false;
    /**
     * Holds reply text that failed to parse as JSON, so onData can prepend it to the next chunk;
     * null when the last parse succeeded.
     */
    private String errStr = null;
    private Search mSearch;
    private BackFile.ListFile mListFile;
    /**
     * Index of the live page whose pager receives frames. onPageSelected updates it only after it
     * has torn down the previous page's streams.
     */
    private int mPagerSelected = 0;
    private Dialog mDialogTalkBack;
    private ImageView ivToFloatView;
    private LinearLayout mLinearLayout;
    private TextView mTvShowTlakTime;
    private Button btnStopTalk;
    private ImageView mGifView;
    private TextView mTalkTimeStatus;
    private DataService dataService;
    /**
     * Set once the user accepts the mobile-data prompt, so later play requests in this activity
     * skip the prompt.
     */
    private boolean isWifiPay = false;
    public boolean isReady = false;

    /**
     * Per-slot heartbeat descriptors built from the first two underscore fields of the video
     * address plus a kind suffix, 0 for type 1 replies and 2 otherwise. For example, address A_3_x
     * from a type 1 reply gives A_3_0. closeVideo resets all four entries to empty strings.
     */
    private String[] openedVideo = new String[]{"", "", "", ""};
    private int[] chnnel = new int[4];
    /**
     * Platform session id for each of the four on-screen slots. onData fills them from stream
     * replies, and they are used to stop streams and to route per-slot info text.
     */
    private String[] session = new String[4];

    private Map<String, String> session2 = new HashMap<String, String>();
    /**
     * Voice channel handed to VoiceService when a talk session succeeds: 1 for the series type
     * checked in onData and 36 for every other type. Set from the type 7 reply.
     */
    private int mChannel = 0;
    private String mVoiceAddress;
    /**
     * Session id of the pending talk request; onData compares each reply's session with it to
     * detect that talking may start.
     */
    private String mTalkSession;
    /**
     * Timer and task that count talk seconds. Both are created in showDialogTalkBack, scheduled
     * only when onData sees the talk session succeed, and cancelled by the stop button.
     */
    private Timer mTalkTimeTimer;
    private TimerTask mTalkTimerTask;

    /**
     * Camera channel numbers parsed from the vehicle's cameraLine. Its length decides how many
     * channels each page requests (returnNum) and whether paging is enabled, and the page offsets
     * 0, 4 and 8 index into it.
     */
    private String[] chnnel2 = new String[0];

    /**
     * mMediaCodec decodes H.264 playback frames onto mPlayBackSv; mMcVoice decodes G.711 A-law
     * audio for playAudio. onDestroy releases both.
     */
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;

    private VideoService videoService;

    /**
     * Decoder buffer bookkeeping stored in fields but only meaningful within a single playVideo or
     * playAudio call.
     */
    private int audioInputBufferIndex;
    private ByteBuffer inputBuffer;
    private ByteBuffer[] inputBuffers;

    private int inputBufferIndex;
    private ByteBuffer audioOutputBuffer ;
    private ByteBuffer audioInputBuffer ;
    private AudioRecorder audioRecorder;
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private BufferInfo audioBufferInfo;
    private int audioOutputBufferIndex ;
    private byte[] audioPcmData;

    private BufferInfo bufferInfo;
    private int outputBufferIndex;
    /**
     * Single 8 kHz mono 16-bit output stream shared by every audio path: A-law output from
     * playAudio and G726 or ADPCM output from onVoice and content.
     */
    private AudioTrack audioTrack;

    /**
     * G726 decoder state created once in initData and carried from one packet to the next by every
     * G726 decode call.
     */
    G726_state_s mBitstream_state_s;
    private VoiceService voiceService;

    private Dialog progressDialog;
    /**
     * True while a talk session is live; while it is set, the heartbeat reports the talk channel
     * instead of the video channels.
     */
    private boolean isOnChat;
    /**
     * No-op permission listener for FloatWindow; the view-state listener below is likewise empty,
     * so neither callback changes activity state.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override public void onSuccess() {
        }

        @Override public void onFail() {
        }
    };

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
     * Handles the two buttons inside the talk dialog: the float icon parks the dialog and shows
     * the floating bubble, and stop ends the whole talk session.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivToFloatView:
                    // hide keeps the dialog object, so showDialogTalkBack can show it again
                    // without sending a new talk request.
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                case R.id.btnStopTalk:
                    FloatWindow.get().hide();
                    if (!mTalkTimerTask.cancel()) { // 如果任务已经执行或者option已经取消，则返回false
                        mTalkTimerTask.cancel(); // 退出计时器任务
                        mTalkTimeTimer.cancel();
                    }
                    // 停止对讲语音
                    mDialogTalkBack.dismiss();
                    // Clearing the reference makes the next showDialogTalkBack build a fresh
                    // dialog and send a new talk request.
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    // Sends a talk control with code 4 for mTalkSession, then drops the voice
                    // socket.
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);

                    voiceService.closeSocket();

                    // From now on the heartbeat reports video channels again instead of the talk
                    // channel.
                    isOnChat= false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Order matters here. Views must exist before initData attaches the surface callback, and
     * mJsApi (created in initViews) must exist before checkFilePermission and WebViewPager use it.
     * The services are only bound here and connect later, so callbacks that use them depend on
     * that connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initFloatView();
        showFloatView();
        // Three live-video pages, each receiving this activity as both its context and its
        // listener.
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);

        // Playback area pages: page 0 hosts a web view sharing mJsApi, and page 1 lists recorded
        // files. onData switches to page 1 after a file search returns results.
        pagers = new BasePager[] {new WebViewPager(this, mJsApi), new BackFilePager(this) };
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));

        checkFilePermission();
        // Loads the bundled page; onWebFinishLoad hides the splash image once the page reports it
        // has finished loading.
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageView.setImageResource(R.mipmap.welcome);

        // Runs the version check once per creation; the result arrives asynchronously in the
        // response listener.
        checkUpdate();
    }

    /**
     * Requests storage, coarse location, phone state and microphone together if any one of them is
     * missing, with a toast when the system says a rationale is due. The location service is
     * started whatever the outcome.
     */
    private void checkFilePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO }, 1);
        }
        mJsApi.startLocationService();
    }

    private String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA };

    /**
     * Binds the three services and prepares decoding. The H.264 decoder is created here but
     * configured and started only once the playback surface exists, while the A-law decoder and
     * the AudioTrack start immediately.
     */
    private void initData() {

        Intent dataIntent = new Intent(this, DataService.class);
        bindService(dataIntent, dataConnection, Context.BIND_AUTO_CREATE);
        Intent videoIntent = new Intent(this, VideoService.class);
        bindService(videoIntent, videoConnection, Context.BIND_AUTO_CREATE);
        Intent voiceIntent = new Intent(this, VoiceService.class);
        bindService(voiceIntent, voiceConnection, Context.BIND_AUTO_CREATE);

        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] header_sps = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_pps = {0, 0, 0, 1, 104, -50, 60, -128};

        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");


            // Ties the video decoder's lifetime to the surface: it is configured and started when
            // the surface appears and stopped when the surface is destroyed. If stop throws, the
            // field is nulled, so onDestroy skips releasing it.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {

                    mMediaCodec.configure(mediaFormat, surfaceHolder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    try {
                        mMediaCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mMediaCodec = null;
                    }
                }
            });

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // G.711 A-law at 8000 Hz mono, the same rate as the AudioTrack below, so decoded PCM is
        // written straight out.
        final MediaFormat voice = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(voice, null, null, 0);

        mMcVoice.start();
        // Four times the minimum buffer for 8 kHz mono 16-bit output, giving headroom for bursty
        // network audio.
        int bufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();

        mBitstream_state_s = G726_32k.g726_init();

    }

    /**
     * Looks up the views and wires the click and seek listeners. It then configures the DWebView,
     * registers JsApi as its JavaScript object and sizes the live pager.
     */
    private void initViews() {
        mDWebView = (DWebView) findViewById(R.id.webview);
        mImageWelcome = (ImageView) findViewById(R.id.splash);
        mLayoutRealTime = (LinearLayout) findViewById(R.id.layout_realtime);
        mRealtimeViewPager = (CustomViewPager) findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay = (ToggleButton) findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack = (ImageView) findViewById(R.id.img_talk_back);
        // mImageView and mImageWelcome both refer to the same splash view.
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
        DWebView.setWebContentsDebuggingEnabled(true);
        mJsApi = new JsApi(this);
        mDWebView.addJavascriptObject(mJsApi, null);
        mDWebView.setWebViewClient(new mWebViewClient());
        mDWebView.getSettings().setDomStorageEnabled(true);
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();

        // The live pager is three fifths of the screen height, with the integer division done
        // first. For example, 1920 / 5 = 384, and 384 * 3 = 1152 px.
        params.height = CommonUtil.getScreenHeight(this) / 5 * 3;

        mRealtimeViewPager.setLayoutParams(params);
        mPlayBackSv.setOnClickListener(this);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
        // The recorder is given this activity, which implements RecordStreamListener, so recorded
        // chunks come back through onRecording.
        audioRecorder = new AudioRecorder(this);

        // The playback pager stays hidden until the playback tab is chosen; the right label starts
        // by naming the first channel group.
        mPlaybackViewPager.setVisibility(View.GONE);
        rightTv.setText("1-4路>");
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a two-button dialog with connect and cancel labels, where a null listener simply
     * dismisses it. Used for the disconnect prompt and the mobile-data prompt.
     */
    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onPositive,
                                 DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("连接", onPositive)
                .setNegativeButton("取消", onNegative).show();
    }

    /**
     * Shows one toast if any requested permission was denied; nothing is requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void onWebFinishLoad() {
        // The web bridge calls this, so the view change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches the native area when the web footer changes: index 2 shows playback, 3 shows live
     * video, and any other index hides both. Leaving live video resets its toggle and
     * placeholders, and leaving playback closes the stream. Re-selecting the current index only
     * runs the initial closeVideo.
     */
    @Override
    public void onHeaderViewToPlayView(final String index) {
        if (isPlay) {
            closeVideo();
        }

        // A non-numeric index from the web side throws NumberFormatException here.
        final int selected = Integer.parseInt(index);
        if (mFooterSelected != selected) {
            if (mFooterSelected == 3 && selected != 3) { // 不是当前按钮跳到的才关闭实时视频
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mToggleRealtimePlay.setChecked(false);

                        realTimeVideoPagers[mPagerSelected].defultBackground();
                        // When moving straight from live video to playback, the surface is made
                        // visible and placed on top of the window's content.
                        if (selected == 2) { // 回放
                            mPlayBackSv.setVisibility(View.VISIBLE);
                            mPlayBackSv.setZOrderOnTop(true);
                            mPlayBackSv.setZOrderMediaOverlay(false);
                            mPlayBackSv.setZOrderMediaOverlay(true);
                        }
                    }
                });
            }
            if (mFooterSelected == 2 && selected != 2) { // 放弃回放视频
                closeVideo();
            }
            mFooterSelected = selected;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mLayoutPlyback.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlaybackViewPager.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);

                    mPlayBackSv.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mLayoutRealTime.setVisibility(selected == 3 ? View.VISIBLE : View.GONE);

                    // A null tag makes content resize the surface and drop the placeholder on the
                    // next video frame.
                    if (selected == 2) {// 回放的时候设置个标记
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
                        mPlayBackSv.setTag(null);
                    }
                    if (selected == 3) { // 每次进来都回到viewpager的第一页
                        mRealtimeViewPager.setCurrentItem(0);
                    }

                }
            });

        }

    }

    @Override
    public void onGetVehicleInfo(Vehicle vehicleInfo) {
        // Stores the selected vehicle and recalculates its channels. Paging is enabled only for
        // more than four channels; for example, cameraLine [1,2,3,4,5] allows swiping to page 1. A
        // running stream is closed, the playback pager returns to page 0, and so does the live
        // pager when it is the active tab.
        if (vehicleInfo == null) {
            mVehicle = null;
        } else {
            chnnel2 = getCameraChannels(vehicleInfo.cameraLine);
            LogUtil.i("onGetVehicleInfo", vehicleInfo.cameraLine);
            if (chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            } else {
                mRealtimeViewPager.setScanScroll(false);
            }
            mVehicle = vehicleInfo;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mFooterSelected == 3)
                        mRealtimeViewPager.setCurrentItem(0);
                    mPlaybackViewPager.setCurrentItem(0);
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
        // Registration runs on a worker thread. isRegist is reset first, and onData sets it true
        // again when a type 3 reply arrives.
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
     * Builds the floating talk bubble: a rounded vertical layout holding the talk logo and a time
     * label that the talk timer updates. Tapping the bubble hides it and reopens the talk dialog.
     */
    private void initFloatView() {
        int color = getResources().getColor(R.color.talk_gif);
        GradientDrawable drawable = new GradientDrawable();
        //設置 圓角半徑
        drawable.setCornerRadius(15f);
        //設置背景色
        drawable.setColor(color);
        //setBounds四個值分別控製的是、左邊框離容器左邊距x距離、上邊框離容器上邊距y的距離、右邊框離容器左邊距x的距離、下邊框離容器上邊距y的距離。
        drawable.setBounds(15, 15, 15, 15);
        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(drawable);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
        ImageView view = new ImageView(getApplicationContext());
        view.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(view, localLayoutParams);
        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, params);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                FloatWindow.get().hide();
               showDialogTalkBack();
            }
        });
    }

    /**
     * Registers the bubble with FloatWindow at 130x130 px and position (100,100), with bounce
     * movement. FloatWindow.get() later shows and hides it around the talk dialog.
     */
    private void showFloatView() {
        FloatWindow
                .with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)                               //控件的 width
                .setHeight(130)                              //控件的 height
                .setX(100)                                   //控件 x 位置
                .setY(100)                                 //控件 y 位置
                .setDesktopShow(true)                        //桌面显示,
                .setFilter(false, MainActivity.class, GPSNaviActivity.class) //设置 指定的 Activity 下隐藏或显示
                .setMoveType(3, 50, 50)
                .setMoveStyle(500l, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)    //监听悬浮控件状态改变
                .setPermissionListener(mPermissionListener)  //监听权限申请结果
                .build();
    }

    private String[] getCameraChannels(String s) {
        // Turns a bracketed list such as [1,2,3] into {"1","2","3"} by dropping the first and last
        // character and splitting on commas. Null, an empty string or [] yields an empty array.
        // Callers later apply Integer.parseInt to each element, so every element must be a bare
        // number.
        if (s == null || "".equals(s) || "[]".equals(s)) {
            return new String[0];
        } else {

            return s.substring(1, s.length() - 1).split(",");
        }
    }

    /**
     * 实时视频打开
     */
    @Override
    public void onPlayVideo(final Vehicle vehicle) {

        // Works from the vehicle stored in mVehicle, which must already have been set through
        // onGetVehicleInfo.
        final Vehicle vehicle2 = mVehicle;
        // An empty terminal number means there is no device to contact, so nothing is opened.
        if ("".equals(vehicle2.terminalNo))
            return;
        chnnel2 = getCameraChannels(vehicle2.cameraLine);
        if (chnnel2.length > 4) {
            mRealtimeViewPager.setScanScroll(true);
        } else {
            mRealtimeViewPager.setScanScroll(false);
        }
        this.mVehicle = vehicle2;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLayoutRealTime.setVisibility(View.VISIBLE);
            }
        });

        if (!TextUtils.isEmpty(vehicle2.terminalNo)) {
            this.mVehicle = vehicle2;

            if (vehicle2 != null && !TextUtils.isEmpty(vehicle2.terminalNo)) {

                // If streams are already running, they are torn down before the new request: the
                // socket is closed and pending video messages are dropped.
                if (videoService.isPlay) {
                    if (mVehicle.vid == vehicle2.vid) {
                        return;
                    }
                    for (int i = 0; i < session.length; i++) {

                        if (TextUtils.isEmpty(session[i])) {
                            dataService.realMediaCtrl(vehicle2, 0, session[i], mUser, codeType, chnnel[i]);
                        }
                    }
                    if (videoService != null) {
                        videoService.closeSocket();
                        if (videoService.handler[0] != null) {
                            videoService.handler[0].removeCallbacksAndMessages(null);
                        }
                    }
                }
                this.mVehicle = vehicle2;
                // The actual request runs only after the vehicle passes the state checks and, on
                // mobile data, after the user confirms.
                checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { // WIFI,或者是流量用户选择播放后的操作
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
                        // The requests are sent from a worker thread, so the per-channel delays do
                        // not block the UI.
                        new Thread() {
                            @Override
                            public void run() {
                                // begin maps the current page to the first index into chnnel2:
                                // page 0 gives 0, page 1 gives 4, page 2 gives 8.
                                int begin = -1;// 从数组下标0开始
                                if (mRealtimeViewPager.getCurrentItem() == 0) {
                                    begin = 0;
                                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                    begin = 4;
                                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                    begin = 8;
                                }
                                // returnNum limits the loop to channels that exist on this page.
                                // For example, with ten channels on page 2 only indexes 8 and 9
                                // are requested.
                                for (int i = 0; i < returnNum(); i++) {
                                    try {
                                        // Devices of this series type get a 250 ms gap between
                                        // channel requests.
                                        if ("GA系列".equals(mVehicle.type)) {
                                            Thread.sleep(250);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[begin + i]), 1);
                                }
                            };
                        }.start();
                    }
                });
            }
        }

    }

    /**
     * 搜索栏高度变化
     */
    @Override
    public void onSearchHight(boolean hight) {

        // Moves the live area when the web search bar expands: the top margin becomes 251 dp
        // instead of 90 dp, and the pager is pulled up by 162 dp. The params are computed on the
        // calling thread and applied on the UI thread. On the live tab, the area is hidden while
        // the bar is expanded.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        params.topMargin = DimensionUtils.dip2px(this, hight ? 251 : 90);
        final LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        params1.topMargin = DimensionUtils.dip2px(this, hight ? -162 : 0);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(params);
                mRealtimeViewPager.setLayoutParams(params1);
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

    /**
     * 隐藏或者显示设备列表
     */
    @Override
    public void onDrawIsShow(boolean isShow) {
        // Slides the live area fully off to the right (0 to screen width) when the device list
        // shows, and back again when it hides, over 400 ms.
        ObjectAnimator objectAnimator;
        if (isShow) {
            objectAnimator = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(this));
        } else {
            objectAnimator = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(this), 0);
        }
        objectAnimator.setDuration(400);
        final ObjectAnimator mObjectAnimator = objectAnimator;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mObjectAnimator.start();
            }
        });
    }

    /**
     * 视频回放查询文件
     */
    @Override
    public void onVideoFileSearch(Search search) {

        // Searches recorded files only for a selected, video-capable vehicle in state 1 or 2 with
        // ACC equal to 0. The reply arrives in onData as type 4 and fills the file list page.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
            return;
        }
        mSearch = search;
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort("该设备不能播放视频!");
            return;
        } else if (mVehicle.state == 1 || mVehicle.state == 2) {
            if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
                return;
            }

            dataService.videoFileSearch(mSearch, mVehicle, mUser);
            // Cleared right after sending, so mSearch holds the request only during this call.
            mSearch = null;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (videoService.isPlay) {
                        closeVideo();
                        mPlayBackSv.setTag(null);
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
                    }
                    showProgressDialog();
                }
            });

        } else {

            ToastUtil.showShort("该设备不在线!");
        }
    }

    /**
     * 没有车辆
     */
    @Override
    public void onNoVeh() {
        // Shows the select-vehicle toast on the UI thread when the web page asks for an action
        // without a vehicle.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtil.showLong("请选择车辆!");
            }
        });

    }

    /**
     * 导航
     */
    @Override
    public void onNavigation(LocationInfo locationInfo, LatLng peoLatLng) {
        // Starts navigation from the person's position to the vehicle. It needs a network
        // connection and GPS; if GPS is off, it opens location settings instead of navigating.
        LatLng carLatLng = new LatLng(locationInfo.lat, locationInfo.lon);

        if (!CommonUtil.isNetworkConnected(this)) {

            ToastUtil.showShort("网络异常，请确认您的网络是否正常");
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 判断是否开启GPS
        boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGpsEnable) {

            ToastUtil.showLong("请开启GPS功能");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {

            // carLatLng is constructed above on every path, so only a null peoLatLng triggers this
            // message.
            if (peoLatLng == null || carLatLng == null) {
                ToastUtil.showShort("数据加载中，请稍后重试");
                return;
            }
            Intent intent = new Intent(this, GPSNaviActivity.class);
            intent.putExtra("peoLatLng", peoLatLng);
            intent.putExtra("vehLatlng", carLatLng);
            startActivity(intent);

        }

    }

    /**
     * 设备对讲按钮
     */
    @Override
    public void onIntercom() {

        // Same microphone check as the talk button in onClick. With permission granted it goes to
        // openTalkBack; otherwise it only requests the permission and does not retry afterwards.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO },
                    REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            openTalkBack(mVehicle);

        }
    }

    @Override
    public void onToView() {
        // Switches the web view to a page unpacked under IContants.FILE_PATH, at FILE_PATH +
        // /download/dist/index.html.
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist/index.html");
    }

    @Override
    public void onScreen(boolean screen, int channel) {
    }

    /**
     * 平台数据回调
     */
    @Override
    public void onData(String data) {
        // Central handler for platform JSON replies. It joins split messages, looks up the request
        // type by session and starts voice when the pending talk request succeeds. By type, it
        // opens live (1) or playback (5) video sockets, records registration (3), fills the file
        // list (4) or stores talk addresses (7); other types and failures close the loading
        // dialog. Finally, the reply's info text goes to every slot that owns the session.
        LogUtil.i("接收到数据:" + data);
        String info = "";
        Map<String, Object> map = null;
        // If the previous chunk was {"a": and this one is 1}, the parse below sees {"a":1} and
        // succeeds.
        if (errStr != null) { // 上次未能解析的数据拼接到本次数据前
            data = errStr + data;
        }
        try {
            map = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {}.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            errStr = data;
        }
        if (map != null) {
            // An unknown session falls back to type 0, which takes the default branch.
            Integer type = dataService.typeMap.get(map.get("session"));
            if (type == null) {
                type = 0;
            }
            // 对讲请求成功后打开语音并开始计时
            if (map.get("session").equals(mTalkSession) && (Double) map.get("status") == 1.0
                    && !"关闭对讲成功".equals(map.get("info"))) {
                // Runs only for the talk session with status 1 whose info is not the close-success
                // text. The voice socket opens and the timer starts ticking every second.
                openVoice(mVoiceAddress, mChannel);
                mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
                isOnChat = true;
            }
            switch (type) {
                case 1:
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    // Status 2 carries a media address of the form prefix_channel_...; the
                    // channel's index in chnnel2 is folded onto the four on-screen slots. For
                    // example, index 5 or 9 maps to slot 1, and index 2 stays slot 2.
                    if ((Double) map.get("status") == 2.0) {
                        String videoAddress = (String) ((LinkedTreeMap) map.get("media_address")).get("video_address");
                        videoAddress.split("_");
                        String[] temp = videoAddress.split("_");
                        int channel = Integer.parseInt(temp[1]);
                        channel = CommonUtil.indexOf(chnnel2, channel);
                        isPlay = true;
                        if (channel > 7) {
                            channel -= 8;
                        } else if (channel > 3) {
                            channel -= 4;
                        }
                        // The slot's session is kept so closeVideo and onPageSelected can stop
                        // this stream later.
                        session[channel] = (String) map.get("session");
                        openVideo(videoAddress, channel);
                        LogUtil.i("onDataChnnel", "" + channel);
                        openedVideo[channel] = temp[0] + "_" + temp[1] + "_" + (type == 1 ? 0 : 2);
                        break;
                    }
                    // Any status other than 1 is a failure. On the playback tab its info is
                    // toasted and the method returns before the slot info update.
                    if ((Double) map.get("status") != 1.0) {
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
                case 2:
                    break;
                case 3:
                    dataService.isRegist = true;
                    info = (String) map.get("info");
                    break;
                case 4: {
                    // The whole reply is parsed again as BackFile to get the typed file list.
                    BackFile backFile = new Gson().fromJson(data, BackFile.class);
                    if (backFile.listFile != null && backFile.listFile.size() > 0) {
                        ((BackFilePager) pagers[1]).updateData(backFile.listFile);
                        // Shows the file list page of the playback pager.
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
                case 5:
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    // Playback channel numbers are folded onto slots 0-3. Values of 128 and above
                    // drop by 127, then values above 8 drop by 8, values above 4 drop by 4, and
                    // finally 1 is subtracted. For example, 130 becomes 3, then 2; and 6 becomes
                    // 2, then 1.
                    if ((Double) map.get("status") == 2.0) {
                        String videoAddress = (String) ((LinkedTreeMap) map.get("media_address")).get("video_address");
                        videoAddress.split("_");
                        String[] temp = videoAddress.split("_");
                        int channel = Integer.parseInt(temp[1]);
                        if (channel >= 128) {
                            channel -= 127;
                        }
                        if (channel > 8) {
                            channel -= 8;
                        }
                        if (channel > 4) {
                            channel -= 4;
                        }
                        isPlay = true;
                        channel--;
                        session[channel] = (String) map.get("session");
                        openVideo(videoAddress, channel);
                        // In this branch type is 5, so the descriptor suffix is always 2.
                        openedVideo[channel] = temp[0] + "_" + temp[1] + "_" + (type == 1 ? 0 : 2);
                        break;
                    }
                    if ((Double) map.get("status") != 1.0) {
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
                case 7: // 对讲
                    // Talk setup reply: its session and audio address are kept until a later
                    // status 1 reply for the same session starts voice.
                    mTalkSession = (String) map.get("session");
                    mVoiceAddress = (String) ((LinkedTreeMap) map.get("media_address")).get("audio_address");
                    if ("GA系列".equals(mVehicle.type)) {
                        mChannel = 1;
                    } else {
                        mChannel = 36;
                    }
                    break;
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
            }
            // Info text goes to the current live page, once for each slot whose session matches
            // this reply.
            for (int i = 0; i < 4; i++) {
                if (session[i] != null && session[i].equals(map.get("session"))) {
                    realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, info);
                }
            }
        }
    }

    /**
     * Passed to dataService.start. On connection loss it asks the user either to reconnect, which
     * restarts the service with this same callback, or to cancel, which ends the process.
     */
    private OnDataCallBack onDisconnect = new OnDataCallBack() {

        @Override
        public void onData(String s) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MainActivity.this.showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用",
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // 重连

                                    dataService.start(MainActivity.this, onDisconnect);

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            });
                }
            });
        }
    };

    private ServiceConnection dataConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // From here on dataService is non-null; every request method in this class goes
            // through it.
            dataService = ((DataService.DataBinder) service).getService();

            // 开启监听，然后开启心跳
            dataService.start(MainActivity.this, onDisconnect);
            // After the service connects, listening starts and the first heartbeat is posted a
            // minute later; the HEARTBEAT case then re-posts itself every 60 s.
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);

        }
    };

    private ServiceConnection videoConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            videoService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            videoService = ((VideoService.DataBinder) service).getService();
            // init is given this activity, which implements OnVideoCallBack and receives packets
            // in onVideo.
            videoService.init(MainActivity.this);

        }
    };

    private ServiceConnection voiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceService = ((VoiceService.DataBinder) service).getService();
            // init is given this activity, which implements OnVoiceCallBack and receives talk
            // audio in onVoice.
            voiceService.init(MainActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;

        }
    };

    /**
     * 视频回调处理，按回放或实时视频的通道分发
     */
    @Override
    public void onVideo(byte[] bs, int channel1, int type) {
        // Routes one incoming media packet. With no stream playing, pending video messages are
        // dropped. On the playback tab, channel values above 100000 mark playback packets, and
        // video packets among them (type 0) also update the position. All other packets are live:
        // the channel is folded onto a slot as in onData and handed to the current page.
        if (!videoService.isPlay) {
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
        } else {
            if (mFooterSelected == 2 && channel1 > 100000) {
                if (type == 0) {

                    // Position in seconds from the file start. For example, a file begin time of
                    // 100000000 ms and a value of 128845 give 128845 - 28800 - 100000 = 45.
                    int time = (int) (channel1 - 28800 - (int) (mListFile.begintime / 1000L));

                    Message msg = new Message();
                    msg.what = PLAY_BACK_TIME;
                    msg.obj = time;

                    // Posted so the seek bar and time label are updated on the main thread that
                    // owns the handler.
                    handler.sendMessage(msg);

                }
                isOpen = true;
                content(type, channel1, 20, bs, true);
            } else {

                // Channel 128 audio packets of types 1 and 3 are also passed to content.
                if (channel1 == 128 && type == 3 || channel1 == 128 && type == 1) {// 实时视频又要显示在回放
                    content(type, channel1, 20, bs, true);
                }

                // Maps the channel number to its index in chnnel2, then folds indexes 4-7 and 8-11
                // onto slots 0-3.
                channel1 = CommonUtil.indexOf(chnnel2, channel1);

                if (channel1 > 7) {
                    channel1 -= 8;
                } else if (channel1 > 3) {
                    channel1 -= 4;
                }
                // The first live packet after a request dismisses the loading dialog. The tag is
                // then set to false so later packets skip this step.
                if (mToggleRealtimePlay.getTag() == null) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    mToggleRealtimePlay.setTag(false);
                }
                // Frames always go to the pager selected before any page switch completes, since
                // mPagerSelected changes last in onPageSelected.
                realTimeVideoPagers[mPagerSelected].content(type, channel1, 20, bs);
                LogUtil.i("channel", channel1 + "");
            }
        }
    }

    @Override
    public void onVoice(byte[] data, int length, int type) {
        // Plays talk audio. Type 1 goes through the A-law decoder. Types 2 (G726) and 3 (ADPCM)
        // are decoded in software into a 1520-byte buffer and written using the decoded length.
        // Type -1 and any other type are dropped.
        if (type == -1) {
            return;
        }
        byte[] speechData = new byte[1520];

        if (type == 1) {
            playAudio(mMcVoice, data);
        } else {
            if (type == 2) {
                // g726
                length = G726_32k.decoder(mBitstream_state_s, speechData, data, 0, data.length);
            } else if (type == 3) {
                // adpcm
                length = Adpcm.decoder(data, 0, data.length, speechData);
            } else {
                return;
            }
            audioTrack.write(speechData, 0, length);
        }
    }

    public void playAudio(MediaCodec decoder, byte[] data) {

        // Feeds one packet to the decoder if an input buffer is free right now (timeout 0), then
        // drains every output buffer already available into the AudioTrack. A packet that arrives
        // while no input buffer is free is not queued.
        audioInputBuffers = decoder.getInputBuffers();
        audioInputBufferIndex = decoder.dequeueInputBuffer(0);

        if (audioInputBufferIndex >= 0) {


            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(data, 0, data.length);
            // The presentation time is wall-clock seconds; decoded output is written straight to
            // the AudioTrack, so this value plays no part in timing.
            decoder.queueInputBuffer(audioInputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }

        audioOutputBuffers = decoder.getOutputBuffers();
        audioBufferInfo = new BufferInfo();
        audioOutputBufferIndex = decoder.dequeueOutputBuffer(audioBufferInfo, 0);

        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();// 清除pcm数据
            audioTrack.write(audioPcmData, 0, audioPcmData.length);

            // Each output buffer is handed back after its PCM is copied, keeping buffers available
            // for later packets.
            decoder.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = decoder.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    private void openVoice(String address, int channel) {
        // Hands the talk address and channel to VoiceService, with the channel as the first
        // argument.
        voiceService.start(channel, address);
    }

    @Override
    public void onClick(View v) {

        // Handles the talk button, the live play toggle, the playback toggle and taps on the
        // playback surface.
        switch (v.getId()) {
            case R.id.img_talk_back: // 对讲

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO },
                            REQUEST_ACCESS_COARSE_LOCATION);
                } else {
                    openTalkBack(mVehicle);

                }

                break;

            case R.id.toggle_realtime_play: // 实时视频播放
                int height = mRealtimeViewPager.getHeight();
                boolean isChecked = ((ToggleButton) v).isChecked();
                LogUtil.i("onCheckedChanged");
                // Turning live play on needs a selected vehicle and passes the same state and
                // network check. Channel requests are spaced 150 ms apart for the series type and
                // 50 ms apart for others.
                if (isChecked) {
                    if (mVehicle == null) {
                        ToastUtil.showShort("请选择车辆!");
                        ((ToggleButton) v).setChecked(false);
                        return;
                    }
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { // WIFI,或者是流量用户选择播放后的操作

                            showProgressDialog();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mToggleRealtimePlay.setTag(null);
                                    int begin = -1;// 从数组下标0开始
                                    if (mRealtimeViewPager.getCurrentItem() == 0) {
                                        begin = 0;
                                    } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                        begin = 4;
                                    } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                        begin = 8;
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
                                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[begin + i]),
                                                1);
                                    }

                                }
                            });
                        }
                    });

                } else { // 关闭

                    if (!isChecked) {
                        closeVideo();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                realTimeVideoPagers[mPagerSelected].defultBackground();
                            }
                        });
                    }
                }
                // All four slots of the current page follow the toggle state, including slots
                // beyond the vehicle's channel count.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, isChecked);
                }
                break;
            case R.id.toggle_fileback:// 回放开/关

                // Pausing clears isPlay, which makes content spin until play resumes; the control
                // bar hides after 5 s without input.
                isPlay = ((ToggleButton) v).isChecked();
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);

                break;
            case R.id.playback_sv: // 当展示控制栏时
                // A tap toggles the control bar only while a stream is open, and restarts the 5 s
                // auto-hide.
                if (isOpen) {
                    mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE
                            : View.VISIBLE);
                    handler.removeMessages(CONTROL_HINT);
                    handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);

                }

                break;

            default:
                break;
        }
    }

    private int returnNum() {
        // Counts the channels on the current live page. Fewer than 4 channels gives all of them.
        // With 8 or more, pages 0 and 1 get 4 and page 2 gets the rest (10 gives 2). With 4 to 7,
        // page 0 gets 4 and page 1 gets the remainder (6 gives 2), while page 2 gets 0.
        int number = 0;
        if (chnnel2.length < 4) {
            number = chnnel2.length;
        } else if (chnnel2.length >= 8) {
            if (mRealtimeViewPager.getCurrentItem() == 2)// 最后一页显示剩余视频
            {
                number = chnnel2.length - 8;
            } else {
                number = 4;
            }

        } else {
            if (mRealtimeViewPager.getCurrentItem() == 0) {
                number = 4;
            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                number = chnnel2.length - 4;
            }

        }

        return number;
    }

    public void openTalkBack(Vehicle vehicle) {
       // Stores the vehicle and opens the talk dialog only for a talk-capable vehicle in state 1
       // or 2 with ACC 0; otherwise it shows a toast.
       mVehicle = vehicle;

       if (mVehicle == null || mVehicle.terminalNo == null) {
           ToastUtil.showShort("请选择车辆!");
       } else if (mVehicle.state == 1 || mVehicle.state == 2) {
           if ("GPRS-部标".equals(mVehicle.type)) {
               ToastUtil.showShort("该设备不能对讲!");
               return;
           }
           if (mVehicle.ACC != 0) {
               ToastUtil.showShort("该设备当前ACC已关闭!");
               return;
           }
           runOnUiThread(new Runnable() {
               @Override public void run() {
                   FloatWindow.get().hide();
                   showDialogTalkBack();
               }
           });

       } else {
           ToastUtil.showShort("该设备不在线!");
       }
    }

    private void showDialogTalkBack() {
        // Shows a parked dialog again. On first use it instead sends the talk request, builds the
        // full-screen dialog, starts recording and prepares the per-second timer task. onData
        // schedules that task once the platform accepts the talk.
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
        } else {
            dataService.realTalkBack(mUser, mVehicle, 2);
            mDialogTalkBack = new Dialog(this,  R.style.edit_AlertDialog_style);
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
            lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度设置为全屏
            lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度设置为全屏

            // Applies the full-screen size before the dialog is shown.
            mDialogTalkBack.onWindowAttributesChanged(lp);
            mDialogTalkBack.show();

            //显示计时器
            mTalkTimeTimer = new Timer();

            // Recording starts only from the not-ready state; each recorded chunk goes to
            // onRecording and on to VoiceService.
            if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                // 录音文件以当前时间命名
                String fileName = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
                audioRecorder.createDefaultAudio(fileName);
                audioRecorder.startRecord();
            }
            //每一秒执行一次任务
            mTalkTimerTask = new TimerTask() {
                // Elapsed seconds, incremented on the UI thread so both labels show the same
                // count, each formatted by its own CommonUtil helper.
                int i = 0;

                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            i++;
                            tvShowTalkTime.setText(CommonUtil.getStringTime(i));
                            mTvShowTlakTime.setText(CommonUtil.getStringTime2(i));
                        }
                    });
                }
            };
        }
    }

    private void openVideo(String ip, int channel) {

        // Opens the media socket for one slot, passing the slot first and the address second.
        videoService.start(channel, ip);

    }

    public void openVideo(final int channel) {
        // Opens one slot of the current page. If streams are already running, it only marks the
        // slot as playing. Otherwise it checks the page has channels, passes the state and network
        // check, and requests chnnel2[begin + slot]; for example, page 1 slot 2 requests
        // chnnel2[6].
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            // Registers again whenever the registration flag is set.
            if (dataService.isRegist) {
                dataService.register(mUser);
            }

            if (videoService.isPlay) {
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);

            } else {

                int begin = -1;
                if (mRealtimeViewPager.getCurrentItem() == 0) {
                    begin = 0;
                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                    begin = 4;
                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                    begin = 8;
                }
                // 如果是第三页,但是也只有8路视频,提示用户
                if (begin == 8 && chnnel2.length < 8) {
                    ToastUtil.showShort("该通道没有视频！");
                    return;
                }
                final int finalI = begin;

                checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { // WIFI,或者是流量用户选择播放后的操作
                        showProgressDialog();
                        mToggleRealtimePlay.setChecked(true);
                        realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[finalI + channel]), 0);
                    }
                });
            }
        }
    }

    private void checkVehicleStateAndIsWifi(DialogInterface.OnClickListener onClickListener) {
        // Runs the listener only for a selected vehicle that can stream, is in state 1 or 2 and
        // has ACC 0. On Wi-Fi, or once the user has accepted mobile data, it runs directly with a
        // null dialog and which set to 1. Otherwise a confirmation dialog runs it on accept. With
        // no vehicle, nothing happens.
        if (mVehicle != null) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
                return;
            }
            if (!(mVehicle.state == 1 || mVehicle.state == 2)) {
                ToastUtil.showShort("该设备不在线!");
                return;
            }
            if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
                return;
            }
            if (isWifiPay) {
                onClickListener.onClick(null, 1);
                return;
            }
            if (!WifiSupport.isWifi(getApplicationContext())) {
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

    public void cancelProgressDialog() {
        // Does nothing when no dialog exists or none is showing; an exception from dismiss is only
        // logged.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showProgressDialog() {
        // Reuses one dialog instance. While it is showing, repeat calls do nothing; otherwise it
        // is set up again with a rotating spinner and shown.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ImageView imageView = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation refreshImg = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            LinearInterpolator interpolator = new LinearInterpolator();
            refreshImg.setInterpolator(interpolator);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(refreshImg);
            imageView.animate();
            TextView message = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            message.setText("视频加载中...");
            progressDialog.show();
            handler.removeMessages(TIMEOUT);
            // Restarts the 30 s load timeout each time the dialog is shown.
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen closes running video and restores the placeholder of whichever tab
        // was active.
        if (videoService != null) {
            if (videoService.isPlay) {
                closeVideo();

                if (mFooterSelected == 3) {
                    realTimeVideoPagers[0].defultBackground();
                } else if (mFooterSelected == 2) {
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
                }

            }
        }
    }

    /**
     * 关闭平台及摄像头播放
     */
    private void closeVideo() {

        // Stops all streams. It drops the video socket and pending frames, then sends a stop for
        // each slot with a session: a recording control on the playback tab, a live control with
        // the page's channel on the live tab, or both otherwise. Sessions, descriptors and isOpen
        // are then cleared, and the toggle is reset on the UI thread.
        int begin = -1;// 从数组下标0开始
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            begin = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            begin = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            begin = 8;
        }

        if (videoService != null) {
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay = false;
        }

        for (int i = 0; i < returnNum(); i++) {
            if (!TextUtils.isEmpty(session[i])) {
                if (mFooterSelected == 2 && mListFile != null) {
                    dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                } else if (mFooterSelected == 3) {
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType,
                            Integer.parseInt(chnnel2[begin + i]));
                } else {
                    if (mListFile != null)
                        dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                }

                session[i] = null;

            }
        }

        openedVideo = new String[] { "", "", "", "" };

        isOpen = false;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });
        // A null tag lets the next first packet dismiss the loading dialog again.
        mToggleRealtimePlay.setTag(null); // 刚进来没有视频，为了显示视频骨架

    }

    /**
     * Handler for timed work: heartbeat, playback position, playback end, control bar hiding and
     * load timeout. It is created as a field, so it runs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Heartbeat payload. On playback it is the last non-empty descriptor; on live
                // video all non-empty ones are joined with a pipe, for example A_1_0|A_2_0. During
                // talk it is replaced by the terminal number plus _1_3 or _36_3, depending on the
                // type.
                case HEARTBEAT:
                    String jsondata = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                jsondata = openedVideo[i];
                            }
                        }
                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < 4; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                jsondata += openedVideo[i] + "|";
                            }
                        }
                        if (jsondata.length() > 0) {
                            jsondata = jsondata.substring(0, jsondata.length() - 1);
                        }
                    }
                    if (isOnChat) {
                        if ("GA系列".equals(mVehicle.type)) {
                            jsondata = mVehicle.terminalNo + "_1_3";
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            jsondata = mVehicle.terminalNo + "_36_3";
                        }
                    }
                    dataService.cmdReqHeart(mUser, jsondata);
                    // Re-posted each time, so the heartbeat repeats every 60 s until the handler's
                    // messages are removed.
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
                    break;
                case PLAY_BACK_TIME:
                    // For example, 125 s shows 02:05 and moves the seek bar to 125.
                    int time = (int) msg.obj;
                    int minute1 = time / 60;
                    int seconds1 = time % 60;

                    String nowTime = (minute1 < 10 ? ("0" + minute1) : minute1) + ":"
                            + (seconds1 < 10 ? ("0" + seconds1) : seconds1);
                    mNowTimeTv.setText(nowTime);
                    mSeekBar.setProgress(time);

                    // Near the end (max or max - 1), a finish message is scheduled one second
                    // later; removing it first keeps only one pending.
                    if (time == mSeekBar.getMax() - 1 || time == mSeekBar.getMax()) {

                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;

                case PLAY_BACK_FINISH:
                    closeVideo();

                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
                    ToastUtil.showShort("播放结束");
                    break;
                case CONTROL_HINT: // 无操作5秒隐藏控制栏
                    mLayoutControl.setVisibility(View.GONE);
                    break;

                case TIMEOUT: // 加载视频超时处理
                    // Acts only if the dialog is still up, meaning no packet dismissed it within
                    // 30 s.
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort("请求超时,请重试");
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Time of the last back press that showed the exit hint.
     */
    private long exitTime;

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Switching live pages reconnects. Labels are updated, the old socket and sessions are
        // dropped, and stops are sent for the old page's channels numbered channel2 + i + 1 (page
        // 1 gives 5 to 8). The new page's channels are then requested from chnnel2[channel + i].
        // mPagerSelected changes only at the end, so the loops still address the old page's pager.
        int channel = -1;
        if (position == 0) {
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("5-8路>");
            channel = 0;
        } else if (position == 1) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("9-12路>");

            leftTv.setText("<1-4路");
            channel = 4;
        } else if (position == 2) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<5-8路");
            channel = 8;
        }
        // Without a vehicle the labels still change, but no stream is touched.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
            return;
        }
        // 切换时断开重连
        videoService.handler[0].removeCallbacksAndMessages(null);
        // Sessions are cleared before the stop loop, so the stops below identify streams by
        // channel number with null sessions.
        session = new String[4];// 滑动前的session归零

        videoService.closeSocket();// 视频socket断开

        mToggleRealtimePlay.setTag(null);
        int channel2 = -1;
        if (mPagerSelected == 0) {
            channel2 = 0;
        } else if (mPagerSelected == 1) {
            channel2 = 4;
        } else if (mPagerSelected == 2) {
            channel2 = 8;
        }

        realTimeVideoPagers[mPagerSelected].defultBackground();

        for (int i = 0; i < 4; i++) {

            dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, channel2 + i + 1);

            realTimeVideoPagers[position].controlPlay(i, true);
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
            if (videoService.isPlay) {// 有视频才给该通道显示视频骨架

                realTimeVideoPagers[mPagerSelected].controlPlay(i, true);

            }
            dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[channel + i]), 1);

        }
        showProgressDialog();
        mPagerSelected = position;
    }

    @Override
    protected void onDestroy() {
        // Sends a stop for every session slot, unbinds the services, clears pending handler work,
        // releases audio and decoders and destroys the floating window.
        super.onDestroy();

        if (mVehicle != null) {
            for (int i = 0; i < session.length; i++) {
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
            }
        }
        unbindService(dataConnection);
        unbindService(videoConnection);
        unbindService(voiceConnection);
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
        FloatWindow.get().hide();
        FloatWindow.destroy();
    }

    @Override
    public void onRecording(byte[] data, int offset, int length) {
        // Forwards each recorded buffer, together with the current vehicle, to VoiceService.
        voiceService.sendVoiceMsg(data, mVehicle);
    }

    @Override
    public void finishRecord() {

    }

    /**
     * 录像文件回放
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        // Plays one recorded file. It stops any stream and, after the state and network check,
        // requests the file, sets the seek bar max to the file length in seconds and keeps the
        // file for position and seeking. For example, a begin time of 0 ms and an end time of
        // 90000 ms give 90 s, shown as 01:30.
        if (videoService.isPlay) {
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) { // WIFI,或者是流量用户选择播放后的操作
                dataService.videoFile(listFile, mVehicle, mUser);

                mToggleBackVideoPlay.setChecked(true);

                int time = (int) (listFile.endtime / 1000L - listFile.begintime / 1000L);

                int minute1 = time / 60;
                int seconds1 = time % 60;

                String nowTime = (minute1 < 10 ? ("0" + minute1) : minute1) + ":"
                        + (seconds1 < 10 ? ("0" + seconds1) : seconds1);

                mEndTimeTv.setText(nowTime);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(time);

                mListFile = listFile;
                showProgressDialog();

            }
        });

    }

    public void playVideo(MediaCodec decoder, byte[] data) {

        // Same single-input, drain-all pattern as playAudio, but output buffers are released with
        // render true, so frames appear on the configured surface.
        inputBuffers = decoder.getInputBuffers();

        inputBufferIndex = decoder.dequeueInputBuffer(0);

        if (inputBufferIndex >= 0) {

            inputBuffer = inputBuffers[inputBufferIndex];

            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            decoder.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }

        bufferInfo = new BufferInfo();
        outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

        while (outputBufferIndex >= 0) {
            decoder.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Synchronized, so packets are decoded one at a time. On the playback tab it spins while
     * paused. Type 0 is video: the first frame after a reset resizes the surface, then each frame
     * waits 58 ms before decoding, limiting playback to about 17 frames per second. Type 1 on
     * channel 0 is A-law; types 2 and 3 are decoded in software into a 1280-byte buffer.
     */
    public synchronized void content(int type, int channel, int chx, byte[] b, boolean on) {

        while (!isPlay && mFooterSelected == 2) {

        }
        switch (type) {
            case 0:

                if (mPlayBackSv.getTag() == null) {

                    setWidthHeight(mPlayBackSv, 20);

                }

                try {
                    Thread.sleep(58);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playVideo(mMediaCodec, b);
                break;

            case 1:
                if (channel == 0 && on) {
                    playAudio(mMcVoice, b);
                }

                break;

            case 2:
            case 3:
                if (on) {
                    byte[] speechData = new byte[1280];

                    if (type == 2) {
                        // g726
                        channel = G726_32k.decoder(mBitstream_state_s, speechData, b, 0, b.length);
                    } else if (type == 3) {
                        // adpcm
                        channel = Adpcm.decoder(b, 0, b.length, speechData);
                    } else {
                        return;
                    }
                    // channel now holds the decoded byte count returned by the decoder above.
                    audioTrack.write(speechData, 0, channel);
                }
                break;

            default:
                break;
        }
    }

    private void setWidthHeight(final SurfaceView surfaceView, int type) {

        // Picks an aspect ratio by type, then sizes the surface on the UI thread. Type 20 gets the
        // screen width minus 5 and a height of width * 240/352 (1080 px gives 1075 x 736). Type 21
        // shrinks to 1x1. Others use half the width minus 5, with the ratio applied to half the
        // width. The placeholder background is removed 2 s later.
        final double height;
        double width;
        LogUtil.i("type:" + type);
        switch (type) {
            case 0:
                width = 176D;
                height = 120D;
                break;
            case 1:
                width = 176D;
                height = 120D;

                break;
            case 2:

                width = 352D;
                height = 120D;
                break;
            case 3:

                width = 352D;
                height = 240D;
                break;
            case 4:
                width = 213.3D;
                height = 120D;
                break;
            case 5:

                width = 213.3D;
                height = 120D;
                break;
            case 6:
                width = 192D;
                height = 108D;
                break;
            case 18:
                width = 320D;
                height = 240D;
                break;
            case 19:
                width = 240D;
                height = 160D;
                break;
            case 20:
                width = 352D;
                height = 240D;

                break;
            case 21: // 当视频关闭的时候，图片不回显
                width = 1D;
                height = 1D;

                break;
            default:
                height = 1D;
                width = 1D;
                break;

        }

        new Thread() {

            public void run() {

                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        android.view.ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                        if (type == 20) {
                            params.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            params.height = (int) (CommonUtil.getScreenWidth(MainActivity.this)
                                    * (height / width));
                        } else if (type == 21) {
                            params.width = 1;
                            params.height = 1;
                        } else {
                            params.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            params.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2
                                    * (height / width));
                        }

                        // The first video frame also ends the loading dialog and makes taps on the
                        // control bar reach onClick.
                        cancelProgressDialog();
                        surfaceView.setLayoutParams(params);
                        surfaceView.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {
                    // Waits on this worker thread so the placeholder stays up briefly while the
                    // decoder starts drawing.
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        surfaceView.setBackground(null);
                    }
                });

            };

        }.start();
        // false marks the surface as sized, so content skips resizing until a caller resets the
        // tag to null.
        surfaceView.setTag(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging stops the current stream and clears all pending handler messages, then restores
        // the heartbeat.
        if (videoService.isPlay) {
            closeVideo();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
        }

        // The starting position is kept so the drag direction can be computed on release.
        prePos = seekBar.getProgress();
        handler.removeMessages(CONTROL_HINT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Seeks by requesting the file again from the new position. The surface is reset so the
        // next frame resizes it.
        controlBackVideo(seekBar.getProgress());
        dir = seekBar.getProgress() > prePos;
        showProgressDialog();
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);

        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_bg2);

    }

    /**
     * 回放拖动条
     *
     * @param progress seekBar的进度
     */
    private void controlBackVideo(int progress) {
        // Works on a clone, so mListFile keeps the original start that onVideo uses to compute the
        // position. For example, progress 30 moves the requested start 30000 ms later.
        BackFile.ListFile listFileTemp = mListFile != null ? (BackFile.ListFile) mListFile.clone() : null;
        if (listFileTemp != null) {
            listFileTemp.begintime += progress * 1000;

            dataService.videoFile(listFileTemp, mVehicle, mUser);
            mToggleBackVideoPlay.setChecked(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is first offered to the web page's PageGoBack handler. Only when it returns true
        // does the double-press logic run: a second press within 2000 ms finishes the activity.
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
    private void checkUpdate() {
        // Fetches version info and compares numbers formed by stripping dots; for example, 1.2.3
        // becomes 123 and is compared with a remote 1.2.4, which becomes 124. When the remote
        // number is higher, a popup offers to start DownloadService in the background.
        TrackingRequest.sendRecordRequest(this, "http://203.0.113.10:8274/", "", null,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String result) {

                        // The reply's first segment, without its first eight characters, is a
                        // comma list whose second field is the version and third field the
                        // download URL.
                        String[] bags = result.split("</address>");
                        String[] info = bags[0].substring(8).split(",");

                        long versonName = Long.valueOf(info[1].replace(".", "").trim());
                        String downloadUrl = info[2];

                        long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this).replace(".", "").trim());
                        if (mVersonName < versonName) {

                            showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
                                @Override public void onClick(View view) { // 开启后台服务下载
                                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                                    intent.putExtra("downloadUrl", downloadUrl);
                                    // The apk name keeps the slash found by lastIndexOf, so a URL
                                    // ending in /app.apk gives /app.apk.
                                    intent.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                                    intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                    startService(intent);
                                    mPwAddRecord.dismiss();
                                    // Dismissing also restores the full window opacity that
                                    // showPopupWindow dimmed.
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
                    public void onErrorResponse(String reason) {
                        System.out.println(reason);
                    }
                });
    }
    private OnDownloadResultListener mDownloadListner = new OnDownloadResultListener() {
        @Override public void onSuccessResult() {

        }

        @Override public void onErrorResult() {

        }
    };
    private void showPopupWindow(String title, String content, View.OnClickListener onClickListener) {
        // Shows a centered popup at 90% of the screen width and dims the activity window to alpha
        // 0.2. The confirm button runs the caller's listener, and cancel dismisses the popup and
        // restores alpha 1.
        views = LinearLayout.inflate(this, R.layout.dialog_common, null);
        mPwAddRecord = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(this) * 0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTvTitle = (TextView) views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = (TextView) views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = (TextView) views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = (TextView) views.findViewById(R.id.dialog_common_certain_tv);

        mPwAddRecord.setOutsideTouchable(false);
        mPwAddRecord.setFocusable(false);
        mPwAddRecord.setContentView(views);
        WindowManager.LayoutParams lp1 = getWindow().getAttributes();
        lp1.alpha = 0.2f;
        getWindow().setAttributes(lp1);
        mPwAddRecord.showAtLocation(views, Gravity.CENTER, 0, 0);

        mTvTitle.setText(title);
        mTvContent.setText(content);

        mTvSure.setOnClickListener(onClickListener);

        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mPwAddRecord.dismiss();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);

            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens the system screen for allowing installs from this package; the annotation limits
        // it to API 26 and above.
        Uri packageURI = Uri.parse("package:" + "com.galravio.bysk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void downloadApk(String downloadUrl) {
        // Downloads to the apkName file and shows progress in the popup. On success, the confirm
        // button becomes an install button that launches the package installer, using a
        // FileProvider URI on API 24+. On API 26+, if installs are not allowed, it sends the user
        // to the unknown-sources setting instead.
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onCancelled(Callback.CancelledException arg0) {
                mTvSure.setEnabled(true);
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
            public void onLoading(long arg0, long arg1, boolean arg2) {
                // Percentage of arg1 over arg0. Math.round returns an int, so the division by 1000
                // truncates; for example, 512 of 1024 gives 50000 / 1000 = 50%.
                mTvContent.setText("已下载" + Math.round((float) arg1 / arg0 * 100.0f * 1000) / 1000 + "%");

            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(File arg0) {
                mTvSure.setEnabled(true);
                mTvSure.setText("安装");
                mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // 跳转安装
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(IContants.FILE_PATH + "/" + apkName);
                        if (file.exists()) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.galravio.bysk.fileProvider", file);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                //兼容8.0
                                if (Build.VERSION.SDK_INT >= 26) {
                                    boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                                    if (!hasInstallPermission) { //发起获取权限的intent
                                        ToastUtil.showShort("请允许安装未知应用！");
                                        startInstallPermissionSettingActivity();
                                        return;
                                    }
                                }
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            File apkDirPath = new File(IContants.FILE_PATH);
                            if (apkDirPath.exists()) {
                                CommonUtil.deleteDirWihtFile(apkDirPath);
                            }
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onWaiting() {
            }
        });
    }
    private class mWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancels on any SSL certificate error, so pages with such errors do not load.
            handler.cancel();
        }
    }

}
