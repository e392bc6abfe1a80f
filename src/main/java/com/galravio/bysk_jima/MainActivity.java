/*
 * Runs the app's main screen: a dsbridge web page draws most of the interface and calls into this
 * activity through its listener interfaces, while native panels play live camera streams,
 * recorded-file playback and two-way voice talk for the selected vehicle. Three bound services
 * share the work: DataService sends requests and returns JSON replies to onData, VideoService
 * delivers media frames to onVideo, and VoiceService carries talk audio in both directions.
 * Replies tie server sessions to four view slots through session and openedVideo, and closeVideo,
 * the heartbeat and page changes read those arrays back. The decoders, the AudioTrack and the
 * main-thread handler are created once and shared by the live, playback and talk paths. The
 * service fields stay null until binding completes, so every call on them assumes their
 * connections have already fired.
 */
package com.galravio.bysk_jima;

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
import com.galravio.bysk_jima.Adpcm.Adpcm;
import com.galravio.bysk_jima.G726.G726_32k;
import com.galravio.bysk_jima.G726.G726_state_s;
import com.galravio.bysk_jima.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.bean.BackFile;
import com.galravio.bysk_jima.bean.LocationInfo;
import com.galravio.bysk_jima.bean.Search;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.dsbridge.JsApi;
import com.galravio.bysk_jima.interfas.BasePager;
import com.galravio.bysk_jima.interfas.OnDataCallBack;
import com.galravio.bysk_jima.interfas.OnDownloadResultListener;
import com.galravio.bysk_jima.interfas.OnScreenListener;
import com.galravio.bysk_jima.interfas.OnVideoCallBack;
import com.galravio.bysk_jima.interfas.OnVoiceCallBack;
import com.galravio.bysk_jima.interfas.OnWebAndNativeListener;
import com.galravio.bysk_jima.navi.GPSNaviActivity;
import com.galravio.bysk_jima.net.TrackingRequest;
import com.galravio.bysk_jima.receiver.DownloadReceiver;
import com.galravio.bysk_jima.record.AudioRecorder;
import com.galravio.bysk_jima.record.RecordStreamListener;
import com.galravio.bysk_jima.service.DataService;
import com.galravio.bysk_jima.service.DownloadService;
import com.galravio.bysk_jima.service.VideoService;
import com.galravio.bysk_jima.service.VoiceService;
import com.galravio.bysk_jima.utils.CommonUtil;
import com.galravio.bysk_jima.utils.DimensionUtils;
import com.galravio.bysk_jima.utils.LogUtil;
import com.galravio.bysk_jima.utils.ToastUtil;
import com.galravio.bysk_jima.utils.WifiSupport;
import com.galravio.bysk_jima.view.BackFilePager;
import com.galravio.bysk_jima.view.CustomViewPager;
import com.galravio.bysk_jima.view.RealTimeVideoPager;
import com.galravio.bysk_jima.view.WebViewPager;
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

public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener,
        OnScreenListener, OnDataCallBack, OnVideoCallBack
        , OnVoiceCallBack, View.OnClickListener, ViewPager.OnPageChangeListener, RecordStreamListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Passed unchanged to every realMediaCtrl and realTalkBackCtrl call. Being public and static,
     * it is one value for the whole process rather than one per activity.
     */
    public static int codeType = 1;
    /**
     * What-codes for the main-thread handler below. PLAY_BACK_FINISH tears down playback,
     * CONTROL_HINT hides the playback controls, TIMEOUT ends a stalled load and PLAY_BACK_TIME
     * updates the position readout.
     */
    private final static int PLAY_BACK_FINISH = 888;
    private final static int CONTROL_HINT = 998;
    private final static int TIMEOUT = 1001;
    private final static int PLAY_BACK_TIME = 666;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;     //本应用运行权限

    private static final int LOGINUSER = 17;
    private static final int HEADERVIEWTOPLAYVIEW = 18;
    private static final int PLAYVIDEO = 19;
    private final static int HEARTBEAT = 1888;                       //定时向服务器发送心跳请求
    /**
     * Only the size given to the H.264 decoder format in initData; the on-screen size of the
     * surface is set separately by setWidthHeight.
     */
    private final static int VIDEO_WIDTH = 320;
    private final static int VIDEO_HEIGHT = 240;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    private TextView rightTv, leftTv;
    private DWebView mDWebView;
    private ImageView mImageWelcome;
    private LinearLayout mLayoutRealTime;
    private CustomViewPager mRealtimeViewPager, mPlaybackViewPager;
    /**
     * One page per group of four channels, matching the 1-4, 5-8 and 9-12 labels that
     * onPageSelected shows. The array index equals the live pager position.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];
    private RelativeLayout mLayoutPlyback;
    private SurfaceView mPlayBackSv;
    private ToggleButton mToggleRealtimePlay, mToggleBackVideoPlay;
    private LinearLayout mLayoutControl;
    private  TextView mNowTimeTv, mEndTimeTv;

    /**
     * The selected vehicle. It is null until the page reports one, and openTalkBack and
     * onGetVehicleInfo overwrite it, including with null.
     */
    private Vehicle mVehicle;
    private MediaCodec mMediaCodec;        //回放视频硬解码器
    private MediaCodec mMcVoice;           //G711a音频解码器
    private ImageView mImageViewTalkBack, mImageView;
    private SeekBar mSeekBar;
    private BackFile.ListFile mListFile;       //当前播放的录像文件

    private AudioTrack audioTrack;
    private AudioRecorder audioRecorder;       //录音工具类
    private JsApi mJsApi;
    private String mVoiceAddress, mTalkSession;
    private TimerTask mTalkTimerTask;
    private Timer mTalkTimeTimer;
    private PopupWindow mPwAddRecord;        //检测更新弹窗
    private User mUser;
    private Dialog progressDialog;
    private Dialog mDialogTalkBack;
    private Button btnStopTalk;
    private ImageView ivToFloatView;
    private ImageView mGifView;
    private LinearLayout mLinearLayout;
    private TextView mTvShowTlakTime;
    private TextView tvShowTalkTime;
    private TextView mTalkTimeStatus;
    private boolean isOnChat;                   //是否正在对讲
    private Search mSearch;
    private TextView mTvCancle, mTvSure, mTvTitle, mTvContent;
    private View views;
    //录像时长拖动
    private int prePos = 0;
    /**
     * Set when the user releases the seekbar: true when the new position is after prePos.
     */
    private boolean dir = true;
    /**
     * Holds -1 until the web page reports a tab. Value 2 shows the playback panel and value 3 the
     * live panel, and many paths branch on these two values.
     */
    private int mFooterSelected = -1;

    /**
     * Set when a stream reports it is open and cleared by closeVideo. It gates the tap on the
     * playback surface that shows the controls.
     */
    private boolean isOpen = false;
    /**
     * Holds reply text that failed to parse, so onData can prefix it to the next chunk. It is null
     * when nothing is pending.
     */
    private String errStr = null;
    /**
     * Pages of the playback pager: index 0 is the web page and index 1 the recorded-file list that
     * search results fill.
     */
    private BasePager[] pagers;
    /**
     * The live page whose views last received streams. onPageSelected updates it only after
     * closing that page's streams, so during a page change it still names the page being left.
     */
    private int mPagerSelected = 0;
    /**
     * Becomes true once the user accepts playing over mobile data, and stays true for the life of
     * this activity.
     */
    private boolean isWifiPay = false;
    public boolean isReady = false;
    /**
     * Heartbeat entries, one per view slot, in the form prefix_channel_mode. An empty string marks
     * a free slot, and closeVideo resets all four.
     */
    private String[] openedVideo = new String[]{"", "", "", ""};
    /**
     * Camera channel ids taken from the vehicle's cameraLine, in order. Slot i on live page p
     * reads entry p*4+i.
     */
    private String[] chnnel2 = new String[0];    //选车前没有通道
    private int[] chnnel = new int[4];
    /**
     * Server session id per view slot 0-3. closeVideo releases and nulls them, and onData matches
     * replies against them to show info text.
     */
    private String[] session = new String[4];
    private Map<String, String> session2 = new HashMap<String, String>();
    private int mChannel = 0;
    private DataService dataService;
    private VideoService videoService;
    private VoiceService voiceService;
    /**
     * Written from click handlers and read by content() on the frame thread; volatile makes the
     * pause loop there see the change.
     */
    private volatile boolean isPlay;
    private String apkName;
    /**
     * Created while the activity is constructed on the main thread, so every message below runs on
     * the UI thread and may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s;
            switch (msg.what) {
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                case HEARTBEAT:
                    s = "";
                    // Playback tab: the heartbeat carries the last non-empty slot entry, because
                    // only one recorded stream plays at a time.
                    if(mFooterSelected == 2) {
                        for (int i = 0; i < 4; i++) {
                            if(!TextUtils.isEmpty(openedVideo[i])) {
                                s = openedVideo[i];
                            }
                        }
                    }else if(mFooterSelected == 3){
                        // Live tab: every open slot is joined with "|", for example "A_1_0|A_2_0".
                        for (int i = 0; i < 4; i++) {
                            if(!TextUtils.isEmpty(openedVideo[i])) {
                                s += openedVideo[i] + "|";
                            }
                        }
                        // Removes the trailing "|" that the loop leaves; an empty string is sent
                        // as is.
                        if(s.length() > 0) {
                            s = s.substring(0, s.length() - 1);
                        }
                    }
                    // While a talk session runs, the payload becomes the talk stream key for the
                    // two known vehicle types and replaces any video entries. Other types keep the
                    // video payload.
                    if(isOnChat){
                        if("GA系列".equals(mVehicle.type)){
                            s = mVehicle.terminalNo+"_1_3";
                        }else if("GF-1078".equals(mVehicle.type)){
                            s = mVehicle.terminalNo+"_36_3";
                        }
                    }
                    dataService.cmdReqHeart(mUser, s);
                    // Re-arms itself every 60 s. The first beat is posted when DataService
                    // connects, and onStartTrackingTouch re-posts it after clearing the queue.
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
                    break;
                case PLAY_BACK_FINISH:
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
                    ToastUtil.showShort("播放结束");
                    break;
                case PLAY_BACK_TIME:
                    // The seconds arrive as an Integer boxed in msg.obj and are read back through
                    // its text. For example, 125 gives mm 2 and ss 5, so the label reads "02:05".
                    int currentSeconds = Integer.parseInt(msg.obj.toString());
                    int mm = currentSeconds / 60;
                    int ss = currentSeconds % 60;
                    String currentTime = (mm < 10 ? "0" + mm : mm) + ":" + (ss < 10 ? "0" + ss : ss);
                    mNowTimeTv.setText(currentTime);
                    mSeekBar.setProgress(currentSeconds);
                    // When the position reaches the last second or the end, a finish is posted 1 s
                    // later. Removing any earlier one first keeps two close frames from finishing
                    // twice.
                    if(currentSeconds == mSeekBar.getMax() - 1 || currentSeconds == mSeekBar.getMax()) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);
                    }
                    break;
                case TIMEOUT:
                    // Acts only if the loading dialog is still up 30 s after showProgressDialog
                    // armed this message; a dialog already dismissed makes the timeout a no-op.
                    if(progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort("请求超时,请重试");
                    }
                    break;
            }
        }
    };

    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.VIBRATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.CAMERA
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
     * 对讲弹框按钮点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnStopTalk:
                    FloatWindow.get().hide();
                    // TimerTask.cancel returns true when it stops further runs of a scheduled
                    // task. The Timer itself is cancelled only on the false path.
                    if (!mTalkTimerTask.cancel()) {
                        mTalkTimerTask.cancel();
                        mTalkTimeTimer.cancel();
                    }
                    mDialogTalkBack.dismiss();
                    // Nulling the dialog makes the next showDialogTalkBack send a fresh talk
                    // request and build a new dialog, timer and task.
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    // Tells the server to end the talk session before the voice socket closes.
                    // After that isOnChat clears, so the heartbeat returns to video entries.
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
                case R.id.ivToFloatView:
                    // Hides rather than dismisses the dialog, so the running clock and recording
                    // continue and the float view can bring the dialog back.
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters here. initViews must come first, because initData registers a callback on
        // mPlayBackSv and the pagers below need mJsApi. initFloatView must run before
        // showFloatView, which hands its view to FloatWindow.
        initViews();
        initData();
        initFloatView();
        showFloatView();

        // Three live pages for channel groups 1-4, 5-8 and 9-12, shown by the live pager.
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);

        // The WebViewPager shares mJsApi with the main web view. onData switches to page 1 when a
        // file search returns results.
        pagers = new BasePager[]{new WebViewPager(MainActivity.this, mJsApi), new BackFilePager(this)};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));

        checkFilePermission();
        // The bundled page builds the interface; onWebFinishLoad hides the splash once it reports
        // it has loaded.
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageView.setImageResource(R.mipmap.welcome_jima);
        checkUpdate();
    }

    /**
     * 检查权限
     */
    private void checkFilePermission() {
        // Makes one request for all four permissions if any of them is missing. The rationale
        // toast depends only on the storage permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        // The location service starts whether or not the permissions are granted, and before the
        // user has answered the dialog.
        mJsApi.startLocationService();
    }

    private void initData() {
        // Binds all three services. Each field stays null until its ServiceConnection fires later
        // on the main thread, so nothing in this method can call them.
        Intent intent = new Intent(MainActivity.this, DataService.class);
        bindService(intent, dataConnection, BIND_AUTO_CREATE); //绑定服务
        intent = new Intent(MainActivity.this, VideoService.class);
        bindService(intent, videoConnection, BIND_AUTO_CREATE);   //绑定服务
        intent = new Intent(MainActivity.this, VoiceService.class);
        bindService(intent, voiceConnection, BIND_AUTO_CREATE);   //绑定服务
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte header_sps[] = new byte[]{0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte header_pps[] = new byte[]{0, 0, 0, 1, 104, -50, 60, -128};
        try {

            // Two decoders are created: H.264 for playback video and G.711 A-law for audio.
            // Creating either one can throw, which the catch below only logs.
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The video decoder can only be configured once the surface exists. Decoded
                    // frames then render straight into mPlayBackSv.
                    mMediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
                    mMediaCodec.start();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    try {
                        // Stops the decoder when the surface goes away. If stop throws, the field
                        // is nulled, and onDestroy then skips the release.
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
        // A-law audio at 8000 Hz mono, decoded to PCM that playAudio writes into audioTrack. No
        // surface is needed for audio.
        MediaFormat mediaFormat_g711 = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(mediaFormat_g711, null, null, 0);
        mMcVoice.start();
        // The track matches the decoders' PCM output: 8000 Hz, mono, 16-bit, streaming mode. Its
        // buffer is four times the reported minimum size.
        int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 4 * minBufSize, AudioTrack.MODE_STREAM);
        // The track is started now, so later write calls from any of the three audio paths play at
        // once.
        audioTrack.play();
        // One G.726 decoder state is shared by every G.726 decode, live and playback alike.
        mBitstream_state_s = G726_32k.g726_init();
    }

    G726_state_s mBitstream_state_s;

    private void initViews() {
        mDWebView = (DWebView) findViewById(R.id.webview);
        mImageWelcome = (ImageView) findViewById(R.id.splash);

        mLayoutRealTime = (LinearLayout) findViewById(R.id.layout_realtime);
        mRealtimeViewPager = (CustomViewPager) findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay = (ToggleButton) findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack = (ImageView) findViewById(R.id.img_talk_back);
        // Uses the same view id as mImageWelcome. onCreate sets the welcome image on it, and
        // onWebFinishLoad hides it.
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
        mDWebView.getSettings().setAllowFileAccess(true);//允许webview对文件的操作
        DWebView.setWebContentsDebuggingEnabled(true);

        // The bridge object the page calls into. It receives this activity, which implements the
        // listener interfaces the bridge reports through.
        mJsApi = new JsApi(this);
        mDWebView.addJavascriptObject(mJsApi, null);//添加js监听 这样h5就能调用JsApi的方法了
        mDWebView.setWebViewClient(new mWebViewClient());
        mDWebView.getSettings().setDomStorageEnabled(true);
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        // The live pager takes three fifths of the screen height. The integer division runs first,
        // so a 1920 px screen gives 1920/5 = 384, and 384 * 3 = 1152.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        params.height = CommonUtil.getScreenHeight(MainActivity.this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(params);
        mPlayBackSv.setOnClickListener(this);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
        // Receives this activity. The activity implements RecordStreamListener, and its
        // onRecording forwards each captured buffer to voiceService.
        audioRecorder = new AudioRecorder(this);
        mPlaybackViewPager.setVisibility(View.GONE);
        // Initial label for live page 0. onPageSelected rewrites it whenever the page changes.
        rightTv.setText("1-4路>");
        rightTv.setVisibility(View.VISIBLE);
    }

    /**
     * 显示提示对话框
     */
    public AlertDialog showAlert(String title, String msg, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // The positive button is always labelled connect and the negative one cancel. A null
        // listener lets the button just close the dialog.
        return new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton("连接", onPositive).setNegativeButton("取消", onNegative).show();

    }

    /**
     * 运行权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Shows one toast on the first denied entry and requests nothing again, whichever request
        // code arrived.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * 加载页面完成
     */
    @Override
    public void onWebFinishLoad() {
        // Called from the web bridge, so the splash is hidden through the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 切换底部栏选中的页面
     */
    @Override
    public void onHeaderViewToPlayView(String index) {
        // Any running stream is closed before switching tabs, so a stream never carries over from
        // one tab to another.
        if(isPlay) {
            closeVideo();
        }
        // The page sends the tab as text. Text that is not a number throws NumberFormatException
        // here.
        final int selected = Integer.parseInt(index);
        if (mFooterSelected != selected) {
            // Leaving the live tab unchecks the live toggle and resets the current page's views.
            // If the new tab is playback, the surface is also shown and placed as a media overlay.
            if(mFooterSelected ==3 && selected != 3){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToggleRealtimePlay.setChecked(false);
                        realTimeVideoPagers[mPagerSelected].defultBackground();

                        if (selected == 2) {
                            mPlayBackSv.setVisibility(View.VISIBLE);
                            mPlayBackSv.setZOrderOnTop(true);
                            mPlayBackSv.setZOrderMediaOverlay(false);
                            mPlayBackSv.setZOrderMediaOverlay(true);
                        }
                    }
                });
            }
            // closeVideo reads mFooterSelected, so it runs here before the new value is stored.
            if(mFooterSelected == 2 && selected != 2 ){
                closeVideo();
            }
            mFooterSelected = selected;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Exactly one panel is visible: the playback pieces for tab 2, the live layout
                    // for tab 3, and neither for any other tab.
                    mLayoutPlyback.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlaybackViewPager.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlayBackSv.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mLayoutRealTime.setVisibility(selected == 3 ? View.VISIBLE : View.GONE);
                    // Entering playback shows the placeholder and clears the tag, so the first
                    // frame resizes the surface.
                    if (selected == 2) {
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
                        mPlayBackSv.setTag(null);
                    }
                    if (selected == 3) {
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                }
            });

        }

    }

    /**
     * 获取车辆信息
     *
     * @param vehicle
     */
    @Override
    public void onGetVehicleInfo(Vehicle vehicle) {
        // A null vehicle only clears the selection. The channel list and the pager state are left
        // as they were.
        if(vehicle == null ) {
            mVehicle = null;
        }else {
            // Turns cameraLine "[1,2,3,4,5,6]" into six ids, enough for two live pages.
            chnnel2 = getCameraChannels(vehicle.cameraLine);
            LogUtil.i("onGetVehicleInfo", vehicle.cameraLine);
            // Swiping between live pages is enabled only when the vehicle has more than four
            // channels.
            if(chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            }else {
                mRealtimeViewPager.setScanScroll(false);
            }
            mVehicle = vehicle;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mFooterSelected == 3 ){
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                    mPlaybackViewPager.setCurrentItem(0);
                    // A change of vehicle stops anything that is playing and resets the current
                    // live page, because the open sessions belong to the old vehicle.
                    if (videoService.isPlay) {
                        closeVideo();
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                    }
                }
            });
        }
    }

    /**
     * 获取用户信息
     *
     * @param user
     */
    @Override
    public void onGetUserInfo(final User user) {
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


    /**
     * 将形如[1,2,3]的字符串拆分为数组
     *
     * @param cameraLine
     * @return
     */
    private String[] getCameraChannels(String cameraLine) {
        // Removes the first and last characters and splits the rest on commas. For example,
        // "[1,2,3]" gives {"1","2","3"}. Null, "" and "[]" give an empty array.
        return cameraLine != null && !"".equals(cameraLine) && !"[]".equals(cameraLine) ? cameraLine.substring(1, cameraLine.length() - 1).split(",") : new String[0];
    }

    @Override
    public void onPlayVideo(final Vehicle vehicle) {
        // Works on the vehicle already held in mVehicle.
        Vehicle v = mVehicle;
        if (!"".equals(v.terminalNo)) {
            chnnel2 = getCameraChannels(v.cameraLine);
            if(chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            }else {
                mRealtimeViewPager.setScanScroll(false);
            }
            mVehicle = v;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLayoutRealTime.setVisibility(View.VISIBLE);
                }
            });

            if (!TextUtils.isEmpty(v.terminalNo)) {
                mVehicle = v;
                if (v == null || TextUtils.isEmpty(v.terminalNo)) {
                    return;
                }
                // If streams are already running, the old sessions and socket are torn down before
                // new requests go out.
                if (videoService.isPlay) {  //如果当前有视频数据连接,则需要退出当前连接,重新建立连接
                    if (mVehicle.vid == v.vid) {
                        return;
                    }
                    for (int i = 0; i < session.length; i++) {
                        if (TextUtils.isEmpty(session[i])) {
                            dataService.realMediaCtrl(v, 0, session[i], mUser, codeType,chnnel[i]);
                        }
                    }
                    if (videoService != null) {
                        videoService.closeSocket();
                        if (videoService.handler[0] != null) {
                            videoService.handler[0].removeCallbacksAndMessages(null);
                        }
                    }
                }
                mVehicle = v;
                // The listener runs only if the vehicle passes the type, online and ACC checks
                // and, when on mobile data, the user confirms.
                checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgressDialog();
                                mToggleRealtimePlay.setTag(null);//控制开关选中状态
                                mToggleRealtimePlay.setChecked(true);
                                for (int i = 0; i < 4; i++) {
                                    realTimeVideoPagers[mPagerSelected].controlPlay(i,true);//控制全部控件选中
                                }
                            }
                        });
                        new Thread() {
                            @Override
                            public void run() {
                                // Live page position 0, 1 or 2 gives a base of 0, 4 or 8 into
                                // chnnel2.
                                int index = - 1;
                                if(mRealtimeViewPager.getCurrentItem() == 0){
                                    index = 0;
                                }else if(mRealtimeViewPager.getCurrentItem() == 1) {
                                    index = 4;
                                }else if(mRealtimeViewPager.getCurrentItem() == 2) {
                                    index = 8;
                                }

                                // Requests one stream per channel on the current page; returnNum
                                // gives the count. For one vehicle type, each request waits 250 ms
                                // first on this background thread.
                                for (int i = 0; i < returnNum(); i++) {
                                    try {
                                        if("GA系列".equals(mVehicle.type)) {
                                            sleep(250);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Mode 1 in this request is the same value the live toggle
                                    // uses. Replies come back through onData as video-open
                                    // responses.
                                    dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[index + i]), 1);
                                }
                            }
                        }.start();
                    }
                });
            }
        }
    }

    /**
     * 弹出搜索框,调整视频比例
     */
    @Override
    public void onSearchHight(final boolean hight) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        // When the search box is expanded, the live panel moves down to 251 dp from 90 dp and the
        // pager shifts up by 162 dp. dip2px converts these to pixels for this screen.
        params.topMargin = DimensionUtils.dip2px(this, hight ? 251 : 90);
        final LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        params1.topMargin = DimensionUtils.dip2px(this, hight ? -162 : 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(params);
                mRealtimeViewPager.setLayoutParams(params1);
                // On the live tab the panel is hidden entirely while the search box is expanded.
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
     * 弹出侧滑的控制按钮
     */
    @Override
    public void onDrawIsShow(final boolean isShow) {
        final ObjectAnimator realTimeMove;
        if (isShow) {
            // Opening the drawer slides the live panel right by a full screen width; closing it
            // slides the panel back to 0. Each move takes 400 ms.
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(MainActivity.this));
        } else {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(MainActivity.this), 0);
        }
        realTimeMove.setDuration(400);
        // The animator is built on the calling thread but started on the UI thread, because the
        // bridge may call in from elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                realTimeMove.start();
            }
        });
    }

    /**
     * 上报搜索条件
     *
     * @param search
     */
    @Override
    public void onVideoFileSearch(Search search) {
        // The checks run in a fixed order: a vehicle is selected, its type can play video, it is
        // online (state 1 or 2), and ACC is 0. Each failure shows a toast and sends nothing.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
            return;
        }
        mSearch = search;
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

        // The search is sent before the UI changes. Its reply arrives in onData as
        // REQUEST_TYPE_BACK_FILE_SEARCH, which fills page 1 and dismisses the dialog.
        dataService.videoFileSearch(mSearch, mVehicle, mUser);
        mSearch = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A search stops any playback and restores the placeholder before the loading
                // dialog appears.
                if (videoService.isPlay) {
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
                }
                showProgressDialog();
            }
        });
    }

    /**
     * 点击录像回放时没有选择车辆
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
     * 导航
     *
     * @param locationInfo
     */
    @Override
    public void onNavigation(LocationInfo locationInfo, LatLng peoLatLng) {
        LatLng carLatLng = new LatLng(locationInfo.lat, locationInfo.lon);
        // Checks run in order: network first, then GPS. With GPS off, the system location settings
        // open and navigation does not start.
        if (!CommonUtil.isNetworkConnected(MainActivity.this)) {
            ToastUtil.showShort("网络异常，请确认您的网络是否正常");
            return;
        }
        LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            ToastUtil.showLong("请开启GPS功能");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        if (peoLatLng == null || carLatLng == null) {
            ToastUtil.showShort("数据加载中，请稍后重试");
            return;
        }

        // Passes both points to the navigation screen under the keys peoLatLng and vehLatlng.
        Intent i2 = new Intent(MainActivity.this, GPSNaviActivity.class);
        i2.putExtra("peoLatLng", peoLatLng);
        i2.putExtra("vehLatlng", carLatLng);
        startActivity(i2);
    }

    /**
     * 实时对讲
     */
    @Override
    public void onIntercom() {
        // Talk needs the microphone. Without that permission, this only requests it, and the user
        // has to start talk again afterwards.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
            }
            // Uses the same request code as the startup request, so onRequestPermissionsResult
            // treats both the same way.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            openTalkBack(mVehicle);
        }
    }

    @Override
    public void onToView() {
        // Loads the page stored under IContants.FILE_PATH/download/dist in place of the bundled
        // asset page.
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/" + "dist/index.html");
    }

    @Override
    public void onScreen(boolean screen, int channel) {
        //视频横屏
    }


    /**
     * 接收到服务器返回的数据
     *
     * @param data
     */
    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:" + data );
        String str = "";
        Map<String, Object> result = null;
        // A chunk that failed to parse last time is put in front of this one, so a JSON object
        // split across two reads parses on the second read. On success the buffer clears; on
        // failure the combined text is kept.
        if(errStr != null) {
            data = errStr + data;
        }
        try {
            result = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            errStr = data;
        }
        if (result != null) {
            // The request type recorded for this reply's session chooses the branch below. A
            // session with no entry is treated as type 0.
            Integer type = dataService.typeMap.get(result.get("session"));
            if(type == null) {
                type = 0;
            }
            // A reply on the talk session with status 1 and info other than the close-success text
            // opens the voice socket, starts the once-a-second talk clock and marks the chat
            // active, which changes the heartbeat payload.
            if (result.get("session").equals(mTalkSession)) {
                // Gson maps JSON numbers inside an Object map to Double, which is why these casts
                // are needed.
                if((Double) result.get("status") == 1 && !"关闭对讲成功".equals(result.get("info") )) {
                    openVoice(mVoiceAddress, mChannel);
                    mTalkTimeTimer.schedule(mTalkTimerTask, 0, 1000);
                    isOnChat = true;
                }

            }

            switch (type) {
                case DataService.REQUEST_TYPE_REAL_TIME_VIDEO_OPEN: //实时视图
                    // Status 2 carries a media address. Any other status except 1 is a failure
                    // whose info text is passed on.
                    if("打开成功".equals(result.get("info"))){
                        isOpen = true;
                    }
                    if ((Double) result.get("status") == 2) {
                        // video_address is split on underscores; the second field is the device
                        // channel number.
                        String video_address = (String) ((LinkedTreeMap) result.get("media_address")).get("video_address");
                        String[] strs = video_address.split("_");
                        int channel = Integer.parseInt(strs[1]);

                        // The channel number becomes its position in chnnel2 and is then folded
                        // into slot 0-3. For example, position 9 gives 1, position 5 gives 1 and
                        // position 2 stays 2.
                        channel = CommonUtil.indexOf(chnnel2, channel);

                        isPlay = true;
                        if (channel > 7) {
                            channel = channel - 8;
                        } else if(channel > 3) {
                            channel = channel - 4;
                        }
                        // The slot's session is stored before the stream opens. closeVideo and the
                        // info display below depend on it.
                        session[channel] = (String) result.get("session");
                        openVideo(video_address, channel);
                        LogUtil.i("onDataChnnel", channel + "");
                        // The heartbeat entry for this slot is the first two address fields plus 0
                        // when the request type code is 1, or 2 otherwise.
                        openedVideo[channel] = strs[0] + "_" + strs[1] + "_" + (type == 1 ? 0 : 2);
                    } else if ((Double) result.get("status") != 1) {
                        str = (String) result.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgressDialog();
                            }
                        });
                        // On the playback tab, failures show their info text and return early,
                        // which skips the per-slot info update at the end.
                        if(mFooterSelected == 2) {
                            ToastUtil.showShort(str);
                            return;
                        }
                    }
                    break;
                case DataService.REQUEST_TYPE_REAL_TIME_VIDEO_CTRL:
                    break;
                case DataService.REQUEST_TYPE_REGISTER:
                    // Registration is confirmed here. openVideo checks this flag before it asks
                    // for a stream.
                    dataService.isRegist = true;
                    str = (String) result.get("info");
                    break;
                case DataService.REQUEST_TYPE_BACK_FILE_SEARCH: //录像文件查询响应
                    // The whole reply is parsed again as a BackFile. An empty or missing list
                    // shows a toast and leaves the pager where it was.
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
                case DataService.REQUEST_TYPE_BACK_FILE_OPEN: //历史视频点播
                    if("打开成功".equals(result.get("info"))){
                        isOpen = true;
                    }
                    if ((Double) result.get("status") == 2) {
                        String video_address = (String) ((LinkedTreeMap) result.get("media_address")).get("video_address");
                        String[] strs = video_address.split("_");
                        int channel = Integer.parseInt(strs[1]);

                        // Recorded-stream channels are folded into slot 0-3. For example, 130
                        // gives 3 and then slot 2; 7 gives 3 and then slot 2; 12 gives 4 and then
                        // slot 3.
                        if(channel >= 128) {
                            channel -= 127;
                        }
                        if(channel > 8) {
                            channel -= 8;
                        }
                        if(channel > 4) {
                            channel -= 4;
                        }
                        isPlay = true;
                        channel = channel - 1;
                        session[channel] = (String) result.get("session");
                        openVideo(video_address, channel);
                        openedVideo[channel] = strs[0] + "_" + strs[1] + "_" + (type == 1 ? 0 : 2);
                    } else if ((Double) result.get("status") != 1) {
                        str = (String) result.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgressDialog();
                            }
                        });
                        if(mFooterSelected == 2) {
                            ToastUtil.showShort(str);
                            return;
                        }
                    }
                    break;
                case DataService.REQUEST_TYPE_REAL_TIME_TALK_BACK: //实时对讲请求响应
                    // Stores the talk session and audio address. The voice stream itself starts
                    // only when a later reply on this session reports status 1.
                    mTalkSession = (String) result.get("session");
                    mVoiceAddress = (String) ((LinkedTreeMap<?, ?>) result.get("media_address")).get("audio_address");
                    // mChannel is 1 for one vehicle type and 36 for every other type; it is the
                    // channel passed to voiceService.start.
                    if("GA系列".equals(mVehicle.type)) {
                        mChannel = 1;
                    }else {
                        mChannel = 36;
                    }
                    break;
                default:
                    // Every other type dismisses the loading dialog and passes its info text on.
                    // On the playback tab that text is also shown as a toast.
                    str = (String) result.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    if(mFooterSelected == 2) {
                        ToastUtil.showShort(str);
                        return;
                    }
                    break;
            }
            // The info text this reply set is shown on the slot whose session matches. It goes to
            // the live page now visible, which need not be mPagerSelected.
            for (int i = 0; i < 4; i++) {
                if(session[i] != null && session[i].equals(result.get("session"))) {
                    realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, str);
                }
            }
        }
    }

    /**
     * 播放实时视频
     *
     * @param result  视频数据
     * @param channel 通道
     * @param type    数据类型
     */
    @Override
    public void onVideo(byte[] result, int channel, int type) {
        // While the service is not playing, frames are dropped and the service's pending messages
        // are cleared, so stale frames stop arriving.
        if (!videoService.isPlay) {
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
        } else {
            // On the playback tab the channel argument carries a timestamp in seconds rather than
            // a channel number; values above 100000 mark that case.
            if(mFooterSelected == 2 && channel > 100000){   //视频在历史页面播放
                if (type == 0) {
                    // Position = stamp - 28800 - file start in seconds. For example, with
                    // begintime 1000000000 ms, a stamp of 1028900 gives 1028900 - 28800 - 1000000
                    // = 100 s.
                    int currentSeconds = channel - 28800 - (int) (mListFile.begintime / 1000);
                     Message msg = new Message();
                    msg.what = PLAY_BACK_TIME;
                    msg.obj = currentSeconds;
                    handler.sendMessage(msg);
                }
                isOpen = true;
                content(type, channel, 20, result,true);
            } else {                                        //视频在实时页面播放
                // Audio of types 1 and 3 on channel 128 goes through the playback path even on the
                // live tab.
                if(channel == 128 && type == 3 || channel == 128 &&type == 1){
                    content(type, channel, 20, result,true);
                }
                // The same fold as in onData, from the position in chnnel2 to slot 0-3, so frames
                // reach the view that requested them.
                int j = CommonUtil.indexOf(chnnel2, channel);
                if(j > 7) {
                    j = j - 8;
                } else if(j > 3) {
                    j = j - 4;
                }
                // A null tag means this is the first frame since the request. That frame dismisses
                // the loading dialog once and then sets the tag to false.
                if (mToggleRealtimePlay.getTag() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    mToggleRealtimePlay.setTag(false);
                }
                // Frames are always drawn on mPagerSelected, the page the streams were requested
                // for.
                realTimeVideoPagers[mPagerSelected].content(type, j, 20, result);
                LogUtil.i("channel", j + "");
            }
        }
    }


    /**
     * 播放音频
     *
     * @param voice
     * @param channel
     * @param type
     */
    @Override
    public void onVoice(byte[] voice, int channel, int type) {
        // Type -1 is ignored. Types 1, 2 and 3 pick G.711 A-law, G.726 or ADPCM decoding, and each
        // writes PCM to the shared audioTrack.
        if (type != -1) {
            // 1520 bytes of scratch output per packet. The G.726 and ADPCM decoders return how
            // many bytes they filled, and only that many are written.
            byte[] buffer = new byte[1520];
            int ret;
            if(type == 1) {   //G711a解码
                playAudio(mMcVoice, voice);
            }else if(type == 2) {   //G726解码
                ret = G726_32k.decoder(mBitstream_state_s, buffer, voice, 0, voice.length);
                audioTrack.write(buffer, 0, ret);
            }else if(type == 3) {   //ADPCM解码
                ret = Adpcm.decoder(voice, 0, voice.length, buffer);
                audioTrack.write(buffer, 0, ret);
            }
        }
    }

    /**
     * Scratch state for playVideo, reused across calls instead of being allocated for each frame.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer inputBuffer;
    private MediaCodec.BufferInfo bufferInfo;
    private int inputBufferIndex;
    private int outputBufferIndex;

    /**
     * Scratch state for playAudio, shared by the live and playback audio paths.
     */
    private ByteBuffer[] audioInputBuffers, audioOutputBuffers;
    private ByteBuffer audioInputBuffer, audioOutputBuffer;
    private MediaCodec.BufferInfo audioBufferInfo;
    private int audioInputBufferIndex;
    private int audioOutputBufferIndex;
    private byte[] audioPcmData;

    /**
     * 解码音频
     *
     * @param mediaCodec
     * @param data
     */
    public void playAudio(MediaCodec mediaCodec, byte[] data) {
        // Input is queued without waiting. If the codec has no free input buffer right now, this
        // packet is dropped.
        audioInputBuffers = mediaCodec.getInputBuffers();
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(data, 0, data.length);
            // The presentation time is wall-clock seconds. The decoded PCM is written to the track
            // as soon as it appears, whatever that time says.
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);

        }
        // Drains every output buffer that is ready right now, copying its PCM to audioTrack and
        // returning the buffer to the codec before asking for the next.
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    private void openVoice(String address, int channel) {
        // Starts the talk voice stream on the given channel and address through VoiceService.
        voiceService.start(channel, address);
    }


    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_talk_back://对讲
                // The talk button runs the same permission gate as onIntercom, then opens the talk
                // dialog for the selected vehicle.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
                } else {
                    openTalkBack(mVehicle);
                }
                break;
            case R.id.playback_sv:
                // Taps toggle the playback controls only while a stream is open. Each tap restarts
                // the 5 s auto-hide.
                if(isOpen) {
                    mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    handler.removeMessages(CONTROL_HINT);
                    handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                }
                break;
            case R.id.toggle_fileback:
                // isPlay follows the pause toggle. While it is false on the playback tab,
                // content() holds every frame.
                isPlay = ((ToggleButton) v).isChecked();
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                break;
            case R.id.toggle_realtime_play: //播放实时视频按钮
                mRealtimeViewPager.getHeight();

                boolean isChecked = ((ToggleButton) v).isChecked();
                LogUtil.i("onCheckedChanged");
                if (isChecked) {
                    if (mVehicle == null) {
                        ToastUtil.showShort("请选择车辆!");
                        ((ToggleButton) v).setChecked(false);
                        return;
                    }
                    // Checking the toggle with a vehicle selected runs the vehicle and network
                    // checks. Only after they pass are the current page's channels requested.
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showProgressDialog();
                            // The request loop runs on the UI thread and sleeps 150 ms (for one
                            // vehicle type) or 50 ms before each channel request.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mToggleRealtimePlay.setTag(null);
                                    int index = -1;

                                    if(mRealtimeViewPager.getCurrentItem() == 0){
                                        index = 0;
                                    }else if(mRealtimeViewPager.getCurrentItem() == 1) {
                                        index = 4;
                                    }else if(mRealtimeViewPager.getCurrentItem() == 2) {
                                        index = 8;
                                    }
                                    for (int i = 0; i < returnNum(); i++) {
                                        try {
                                            if("GA系列".equals(mVehicle.type)) {
                                                Thread.sleep(150);
                                            }else {
                                                Thread.sleep(50);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if(videoService.isPlay) {
                                            realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                        }
                                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[index +i]), 1);
                                    }
                                }
                            });
                        }
                    });
                } else if (!isChecked) {
                    // Unchecking stops every stream and resets the current page's views.
                    closeVideo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            realTimeVideoPagers[mPagerSelected].defultBackground();
                        }
                    });
                }
                // Runs for both states: all four slot controls on the current page follow the
                // toggle.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i,isChecked);//控制全部控件选中
                }
                break;
        }
    }

    /**
     * 返回当前页需要打开的通道数
     * @return
     */
    private int returnNum() {
        // Channels to open on the current page. With 3 channels any page gives 3. With 10
        // channels, page 2 gives 2 and pages 0 and 1 give 4. With 6 channels, page 0 gives 4, page
        // 1 gives 2 and page 2 gives 0.
        int num = 0;
        if (chnnel2.length < 4) {
            num = chnnel2.length;
        } else {
            if (chnnel2.length >= 8) {
                if(mRealtimeViewPager.getCurrentItem() == 2) {
                    num = chnnel2.length - 8;
                }else {
                    num  = 4;
                }
            } else {
                if(mRealtimeViewPager.getCurrentItem() == 0) {
                    num = 4;
                }else if(mRealtimeViewPager.getCurrentItem() == 1) {
                    num = chnnel2.length - 4;
                }
            }
        }
        return num;
    }

    /**
     * 初始化悬浮窗
     */
    private void initFloatView() {
        int color = getResources().getColor(R.color.talk_gif);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(15);
        gradientDrawable.setColor(color);//color为int类型的颜色
        // Rounded panel in the talk colour that backs the floating view.
        gradientDrawable.setBounds(15, 15, 15, 15);

        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(gradientDrawable);
        // The floating view is a 100x100 panel holding the talk icon and an mm:ss clock, which the
        // talk timer task updates.
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
        ImageView mImageView = new ImageView(getApplicationContext());
        mImageView.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(mImageView, localLayoutParams);

        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, params);
        // Tapping the floating view hides it and brings back the talk dialog, which is re-shown if
        // it still exists.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }


    /**
     * 显示悬浮窗
     */
    private void showFloatView() {
        // Builds the global FloatWindow once, 130x130 at position 100,100, allowed to show on the
        // desktop. Later code only shows and hides it; onDestroy destroys it.
        FloatWindow
                .with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)
                .setHeight(130)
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
     * 悬浮窗权限监听
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail() {

        }
    };

    /**
     * 对讲会话弹框
     */
    public void openTalkBack(Vehicle vehicle) {
        // mVehicle is replaced by the argument before the checks run, even when the argument is
        // null.
        mVehicle = vehicle;
        if (mVehicle == null || mVehicle.terminalNo == null ) {
            ToastUtil.showShort("请选择车辆!");
        }else {
            // The same online, type and ACC checks as for video, but with talk-specific messages.
            // The dialog opens only when all of them pass.
            if ((mVehicle.state != 1 && mVehicle.state != 2)) {
                ToastUtil.showShort("该设备不在线!");
            } else if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能对讲!");
            } else if (mVehicle.ACC != 0) {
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
    }

    private void showDialogTalkBack() {
        // After the first call the dialog is only re-shown. A new talk request, dialog, timer and
        // recorder start happen only while mDialogTalkBack is null, which stopping the talk
        // restores.
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
        } else {
            // The talk request goes out first. Its reply fills mTalkSession and mVoiceAddress in
            // onData.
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
            //铺满屏幕
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            mDialogTalkBack.onWindowAttributesChanged(lp);
            mDialogTalkBack.show();
            // The Timer is created here, but the task is scheduled only from onData, once the talk
            // session reports status 1.
            mTalkTimeTimer = new Timer();
            // Recording starts only from the not-ready state, with a file name built from the
            // current time.
            if(audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                String timeLong = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
                audioRecorder.createDefaultAudio(timeLong);
                audioRecorder.startRecord();
            }
            // Counts elapsed seconds in i and shows the count in both the dialog and the floating
            // view on each one-second tick.
            mTalkTimerTask = new TimerTask() {
                int i = 0;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvShowTalkTime.setText(CommonUtil.getStringTime(++i));
                            mTvShowTlakTime.setText(CommonUtil.getStringTime2(i));
                        }
                    });
                }
            };

        }

    }

    private void openVideo(String string, int channel) {
        // Hands one stream address to VideoService for view slot channel.
        videoService.start(channel, string);
    }

    public void openVideo(final int channel) {
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            // Calls register again whenever isRegist is already true.
            if (dataService.isRegist) { //需要时重新注册
                dataService.register(mUser);
            }
            // If something is already playing, the slot is only marked as selected and no request
            // is sent.
            if (videoService.isPlay) {
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel,true);
            } else {
                int index = -1;
                if(mRealtimeViewPager.getCurrentItem() == 0){
                    index = 0;
                }else if(mRealtimeViewPager.getCurrentItem() == 1) {
                    index = 4;
                }else if(mRealtimeViewPager.getCurrentItem() == 2) {
                    index = 8;
                }
                // Page 2 holds channels 9-12, so a vehicle with fewer than eight channels has
                // nothing to show there.
                if( index == 8 && chnnel2.length < 8 ) {
                    ToastUtil.showShort("该通道没有视频！");
                    return;
                }
                final int finalIndex = index;
                checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        mToggleRealtimePlay.setChecked(true);
                        realTimeVideoPagers[mPagerSelected].controlPlay(channel,true);
                        // finalIndex + channel picks the channel id; for example, page 1 slot 2
                        // reads chnnel2[6]. This single-slot request uses mode 0.
                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[finalIndex + channel]), 0);
                    }
                });
            }
        }
    }

    /**
     * 检查车辆状态和连接类型
     *
     * @param listener
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener listener) {
        // With no vehicle selected nothing happens and the listener never runs.
        if (mVehicle != null) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
                return;
            } else if (mVehicle.state != 1 && mVehicle.state != 2) {
                ToastUtil.showShort("该设备不在线!");
                return;
            } else if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
                return;
            } else if (isWifiPay) {
                // Passed a null dialog and which 1. The listeners in this file never read either
                // argument.
                listener.onClick(null, 1);
                return;
            } else if (!WifiSupport.isWifi(getApplicationContext())) {  //判断连接类型
                // On mobile data the listener runs only from the alert's positive button. Cancel
                // leaves the flag unset, so the prompt comes back next time.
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
        }
    }

    /**
     * 消除加载框
     */
    public void cancelProgressDialog() {
        // Errors from dismiss are logged and swallowed, for example when the dialog's window is
        // already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示加载框
     */
    public void showProgressDialog() {
        // One dialog is reused. Calling this while it is already showing does nothing and does not
        // re-arm the timeout.
        if (progressDialog == null) {
            progressDialog = new Dialog(MainActivity.this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ImageView imageView = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            // 加载动画
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.sw_rotate);
            animation.setInterpolator(new LinearInterpolator());//设置匀速旋转
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(animation);
            imageView.animate();

            TextView loadingtext = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            loadingtext.setText("视频加载中...");
            progressDialog.show();

            // Each new show arms a 30 s TIMEOUT. If the dialog is still up then, the live toggle
            // is unchecked and a retry hint is shown.
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30000);
        }
    }


    /**
     * 运行状态改变
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops every stream and restores the placeholder of the active tab, so
        // no socket stays open in the background.
        if (videoService != null && videoService.isPlay) {
            closeVideo();
            if(mFooterSelected == 3) {
                realTimeVideoPagers[0].defultBackground();
            }else if(mFooterSelected == 2) {
                mPlayBackSv.setTag(null);
                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
            }

        }

    }

    /**
     * 关闭视频
     */
    private void closeVideo() {
        // Base into chnnel2 for the current live page: 0, 4 or 8.
        int index= -1;
        if(mRealtimeViewPager.getCurrentItem() == 0) {
            index = 0;
        } else if(mRealtimeViewPager.getCurrentItem() == 1) {
            index = 4;
        }else if(mRealtimeViewPager.getCurrentItem() == 2) {
            index = 8;
        }
        // The socket is closed and queued frames are dropped before the server is told, so no late
        // frame reaches the views.
        if (videoService != null) {
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay = false;
        }
        // Only the first returnNum() slots are released. The control message depends on the tab:
        // file-playback control on tab 2, live control on tab 3, and both on any other tab.
        for (int i = 0; i < returnNum(); i++) {
            if (!TextUtils.isEmpty(session[i])) {
                if(mFooterSelected == 2 && mListFile != null) {
                    dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                }else if(mFooterSelected == 3){
                    // The channel id for slot i is chnnel2[index+i]; for example, page 1 slot 0 is
                    // chnnel2[4].
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType,Integer.parseInt(chnnel2[index+i]));
                }else {
                    if(mListFile != null) {
                        dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                    }
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType,chnnel[i]);
                }
                session[i] = null;
            }
        }
        // All heartbeat entries are cleared, so the next beat reports no open video.
        openedVideo = new String[]{"", "", "", ""};
        isOpen = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });

        // The tag is null again, so the next first frame dismisses the loading dialog.
        mToggleRealtimePlay.setTag(null);
    }

    /**
     * viewpager对应的监听方法
     *
     * @param position
     * @param positionOffset
     * @param positionOffsetPixels
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int channel = -1;
        // Position 0, 1 or 2 sets the arrow labels and the base channel 0, 4 or 8 for the new
        // page.
        if (position == 0 ) {
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("5-8路>");
            channel = 0;
        } else if(position == 1){
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("9-12路>");
            leftTv.setText("<1-4路");
             channel = 4;
        } else if(position == 2){
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<5-8路");
            channel = 8;

        }

        if(mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            // The old page's sessions, socket and queued frames are dropped before the new page is
            // requested.
            videoService.handler[0].removeCallbacksAndMessages(null);
            session = new String[4];
            videoService.closeSocket();
            mToggleRealtimePlay.setTag(null);
            // index is the base of the page being left, because mPagerSelected is updated only at
            // the end of this method.
            int index =-1;
            if(mPagerSelected == 0) {
                index = 0;
            }else if(mPagerSelected == 1) {
                index = 4;
            }else if(mPagerSelected == 2) {
                index = 8;
            }
            realTimeVideoPagers[mPagerSelected].defultBackground();
            for (int i = 0; i < 4; i++) {
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType,index + i + 1);
                realTimeVideoPagers[position].controlPlay(i,true);
            }
            // The new page's channels are requested from base channel. The count comes from
            // returnNum, which reads the new current item. The pauses run on the UI thread.
            for (int i = 0; i < returnNum(); i++) {
                try {
                    if("GA系列".equals(mVehicle.type)) {
                        Thread.sleep(150);
                    }else {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(videoService.isPlay) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                }
                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[channel +i]), 1);
            }
            showProgressDialog();
            // Recorded only after the requests, so the frames for these sessions are drawn on the
            // new page.
            mPagerSelected = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 关闭服务等操作
     */
    @Override
    protected void onDestroy() {
        // Every session slot gets a close message on the way out, then all three services are
        // unbound.
        super.onDestroy();
        if (mVehicle != null) {
            for (int i = 0; i < session.length; i++) {
                dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType,chnnel[i]);
            }
        }
        unbindService(dataConnection);
        unbindService(videoConnection);
        unbindService(voiceConnection);
        // Stops the heartbeat and any pending timeout or playback messages, so none of them run
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (audioTrack != null) {
            audioTrack.release();
        }
        // The decoders and the audio track are released last, after the services have been
        // unbound.
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        if (mMcVoice != null) {
            mMcVoice.release();
        }
        mJsApi.stopLocationService();
        FloatWindow.get().hide();
        FloatWindow.destroy();
    }

    @Override
    public void onRecording(byte[] buffer, int readSize, int volume) {
        // Each microphone buffer goes straight to the talk stream for the selected vehicle.
        voiceService.sendVoiceMsg(buffer, mVehicle);
    }

    @Override
    public void finishRecord() {

    }

    /**
     * 录像请求
     *
     * @param listFile 录像文件
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        // Any running playback is closed first, so only one recorded file streams at a time.
        if(videoService.isPlay) {
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);

                // The seekbar range is the file length in whole seconds. For example, 1000300000 -
                // 1000000000 ms gives 300 s, so the end label reads "05:00".
                int max = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int mm = max / 60;
                int ss = max % 60;
                String maxTime = (mm < 10 ? "0" + mm : mm) + ":" + (ss < 10 ? "0" + ss : ss);
                mEndTimeTv.setText(maxTime);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(max);


                // Stored after the request, for the position math in onVideo and the seek in
                // controlBackVideo.
                mListFile = listFile;
                showProgressDialog();
            }
        });
    }

    /**
     * Same queue-then-drain pattern as playAudio, but each output buffer is released with render
     * set to true, so its frame is drawn to the configured surface.
     */
    public void playVideo(MediaCodec mediaCodec, byte[] data) {
        inputBuffers = mediaCodec.getInputBuffers();
         inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis() / 1000, 0);
        }
        bufferInfo = new MediaCodec.BufferInfo();
         outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * 播放回放视频和音频
     *
     * @param type      数据类型
     * @param channel   通道
     * @param frameRate 帧率
     * @param result    数据内容
     * @param isVoice   是否播放声音
     */
    public synchronized void content(int type, int channel, int frameRate, byte[] result, boolean isVoice) {
        // Synchronized, so frames are handled one at a time. While playback is paused on tab 2,
        // the calling thread spins here until the volatile isPlay turns true or the tab changes.
        while (!isPlay && mFooterSelected == 2) {  //回放暂停时等待
        }
        switch (type) {
            case 0:
                //视频
                if (mPlayBackSv.getTag() == null) {
                    setWidthHeight(mPlayBackSv, 20);
                }
                try {
                    // A fixed 58 ms wait per video frame paces the video at about 17 frames a
                    // second.
                    Thread.sleep(58);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playVideo(mMediaCodec, result);
                break;
            case 1:
                //G711a音频
                if (channel == 0 && isVoice) {
                    playAudio(mMcVoice, result);
                }
                break;
            case 2:
            case 3:
                if (isVoice) {
                    int ret;
                    // 1280 bytes of scratch output here, smaller than the 1520 used in onVoice.
                    byte[] buffer = new byte[1280];
                    if (type == 2) {   //G726解码
                        ret = G726_32k.decoder(mBitstream_state_s, buffer, result, 0, result.length);
                        audioTrack.write(buffer, 0, ret);
                    } else if (type == 3) {   //ADPCM解码
                        ret = Adpcm.decoder(result, 0, result.length, buffer);
                        audioTrack.write(buffer, 0, ret);
                    }
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging stops the stream. Clearing every message also drops the pending heartbeat, so
        // it is re-armed at once.
        if(videoService.isPlay) {
            closeVideo();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
        }
        prePos = seekBar.getProgress();
        handler.removeMessages(CONTROL_HINT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The new position is requested first. dir then records whether the seek moved forward
        // from prePos.
        controlBackVideo(seekBar.getProgress());
        dir =seekBar.getProgress() > prePos ? true:false;
        showProgressDialog();
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
        mPlayBackSv.setTag(null);
        // The placeholder comes back and the tag clears, so the first frame from the new position
        // resizes the surface again.
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_jima2);
    }

    /**
     * 拖动录像时长播放
     *
     * @param progress
     */
    private void controlBackVideo(int progress) {
        // Works on clone() of mListFile and never modifies mListFile here, so later seeks still
        // measure from the file's start. For example, progress 90 moves begintime 90000 ms later.
        BackFile.ListFile listFileNew = mListFile != null ? (BackFile.ListFile) mListFile.clone() : null;
        if (listFileNew != null) {
            listFileNew.begintime += progress * 1000;
            dataService.videoFile(listFileNew, mVehicle, mUser);
            mToggleBackVideoPlay.setChecked(true);
        }

    }

    /**
     * Time of the last back press that showed the exit hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The web page decides first: only when it returns true does back count towards
            // exiting. A second press within 2000 ms finishes the activity.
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

    private ServiceConnection dataConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //返回一个DataService对象
            dataService = ((DataService.DataBinder) service).getService();
            // start receives this activity for replies and onDisconnect for link loss. The first
            // heartbeat fires 60 s after binding and then repeats every 60 s.
            dataService.start(MainActivity.this, onDisconnect);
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
            //返回一个VideoService对象
            videoService = ((VideoService.DataBinder) service).getService();
            // VideoService reports frames back to this activity through onVideo.
            videoService.init(MainActivity.this);
        }
    };

    private ServiceConnection voiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //返回一个VoiceService对象
            voiceService = ((VoiceService.DataBinder) service).getService();
            // VoiceService reports incoming audio back to this activity through onVoice.
            voiceService.init(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }
    };

    private OnDataCallBack onDisconnect = new OnDataCallBack() {
        @Override
        public void onData(String data) {
            // The data passed in is not read. Any call shows a reconnect prompt: the positive
            // button restarts DataService, the negative one ends the process.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataService.start(MainActivity.this, onDisconnect);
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
     * 绘制SurfaceView的宽高比
     *
     * @param s
     * @param type
     */
    private void setWidthHeight(final SurfaceView s, final int type) {

        // Each type selects an aspect ratio. Type 20, the only one used in this file, is 352x240;
        // type 21 collapses the view to 1x1 px.
        double w = 1;
        double h = 1;
        LogUtil.i("type:" + type);
        switch (type) {
            case 0:
                w = 176;
                h = 120;
                break;
            case 1:
                w = 176;
                h = 120;
                break;
            case 2:
                w = 352;
                h = 120;
                break;
            case 3:
                w = 352;
                h = 240;
                break;
            case 4:
                w = 213.3;
                h = 120;
                break;
            case 5:
                w = 213.3;
                h = 120;
                break;
            case 6:
                w = 192;
                h = 108;
                break;
            case 18:
                w = 320;
                h = 240;
                break;
            case 19:
                w = 240;
                h = 160;
                break;
            case 20:
                w = 352;
                h = 240;
                break;
            case 21:
                w = 1;
                h = 1;
                break;
        }
        final double finalW = w;
        final double finalH = h;
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = s.getLayoutParams();
                        // Type 20 fills the screen width less 5 px, with a height that keeps the
                        // ratio. For example, 1080 px gives a width of 1075 and a height of
                        // 1080*240/352 = 736. Other ratio types use half the width.
                        if(type == 20) {
                            layoutParams.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            layoutParams.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) * (finalH / finalW));
                        }else if(type == 21) {
                            layoutParams.width = 1;
                            layoutParams.height = 1;
                        }else {
                            layoutParams.width = (int) ((CommonUtil.getScreenWidth(MainActivity.this))/2 - 5);
                            layoutParams.height = (int) ((CommonUtil.getScreenWidth(MainActivity.this)/2) * (finalH / finalW));
                        }
                        cancelProgressDialog();

                        s.setLayoutParams(layoutParams);
                        s.setVisibility(View.VISIBLE);
                        // Clicks on the control bar also go to onClick, which ignores ids it does
                        // not handle.
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {
                    // The layout change runs at once; this thread waits 2 s before clearing the
                    // placeholder background.
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        s.setBackground(null);
                    }
                });

            }
        }.start();
        // The tag becomes false right away, so content() sizes the surface only on the first frame
        // after a reset.
        s.setTag(false);
    }

    private void checkUpdate() {  //检测更新
        // Update info comes from IContants.SERVER_HOST on port 8278.
        String mDownloadUrl = "http://" + IContants.SERVER_HOST + ":8278/";
        TrackingRequest.sendRecordRequest(this, mDownloadUrl, "", null, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String response) {
                // The reply is cut before the first "</address>", its first eight characters are
                // dropped and the rest is split on commas. Field 1 is the latest version and field
                // 2 the download URL.
                String[] strs = response.split("</address>")[0].substring(8).split(",");
                // Versions are compared after removing the dots. For example, "1.2.3" becomes 123
                // and "1.2.10" becomes 1210, so 1.2.3 is older.
                long versonName = Long.valueOf(strs[1].replace(".", "").trim());//最新版本号
                final String downloadUrl = strs[2];
                long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this).replace(".", "").trim());
                if (mVersonName < versonName) {
                    showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent serviceIntent = new Intent(
                                    getApplicationContext(),
                                    DownloadService.class);
                            serviceIntent.putExtra("downloadUrl", downloadUrl);
                            // The name keeps the last "/" of the URL; for example, "x/app.apk"
                            // gives "/app.apk".
                            serviceIntent.putExtra("apkName",downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                            serviceIntent.putExtra("receiver", new DownloadReceiver(new Handler()));
                            startService(serviceIntent);

                            // Restores full window brightness after the popup dimmed it.
                            mPwAddRecord.dismiss();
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
            public void onErrorResponse(String errorResponse) {
                // Failures are only printed, and no prompt is shown.
                System.out.println(errorResponse);
            }
        });
    }

    /**
     * 显示通用提示弹窗
     *
     * @param title
     * @param content
     * @param listener
     */
    private void showPopupWindow(String title, String content, View.OnClickListener listener) {
        //PopupWindow布局文件
        views = LinearLayout.inflate(MainActivity.this, R.layout.dialog_common, null);
        //实例化PopupWindow
        mPwAddRecord = new PopupWindow(views, (int) (CommonUtil.getScreenWidth(MainActivity.this) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup's views are looked up again on every call, because each call inflates a fresh
        // layout.
        mTvTitle = (TextView) views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = (TextView) views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = (TextView) views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = (TextView) views.findViewById(R.id.dialog_common_certain_tv);
        //设置PopupWindow触摸点击外面不隐藏
        mPwAddRecord.setOutsideTouchable(false);
        //设置PopupWindow不获取焦点
        mPwAddRecord.setFocusable(false);

        mPwAddRecord.setContentView(views);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity to 20% while the popup is up. Both popup buttons set alpha back to 1.
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);

        //设置PopupWindow在屏幕中间显示
        mPwAddRecord.showAtLocation(views, Gravity.CENTER, 0, 0);
        mTvTitle.setText(title);
        mTvContent.setText(content);

        // Confirm runs the caller's listener; cancel only closes the popup and restores the
        // brightness.
        mTvSure.setOnClickListener(listener);

        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPwAddRecord.dismiss();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * 下载apk安装包
     *
     * @param downloadUrl
     */
    private void downloadApk(String downloadUrl) {
        CommonUtil.DownLoadFile(downloadUrl, apkName,
                new Callback.ProgressCallback<File>() {
                    @Override
                    public void onSuccess(File result) {
                        // On success the confirm button turns into an install button for the
                        // downloaded file.
                        mTvSure.setEnabled(true);
                        mTvSure.setText("安装");
                        mTvSure.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File apkFile = new File(IContants.FILE_PATH + "/" + apkName);
                                // Nothing happens if the file at IContants.FILE_PATH/apkName is
                                // missing.
                                if (apkFile.exists()) {
                                    // From API 24 the package is passed as a FileProvider content
                                    // URI with read permission granted; earlier versions use a
                                    // file URI in a new task.
                                    if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                       Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.galravio.bysk_jima.fileProvider", apkFile);
                                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // From API 26 the app needs permission to install
                                            // packages. Without it, the settings page opens and
                                            // the install stops here.
                                            boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                                            if(!hasInstallPermission) {

                                                ToastUtil.showShort("请允许安装未知应用！");
                                                startInstallPermissionSettingActivity();
                                                return;
                                            }
                                        }

                                    } else {
                                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }

                                    // Deletes the directory at IContants.FILE_PATH if it exists,
                                    // then starts the installer.
                                    File file = new File(IContants.FILE_PATH);
                                    if(file.exists()) {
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
                    public void onLoading(long total, long current,
                                          boolean isDownloading) {
                        // Percent is rounded at a scale of 1000, then integer-divided by 1000. For
                        // example, 512 of 2048 gives 25000, so the label shows 25.
                        mTvContent.setText("已下载" + Math.round((float) current / (float) total * 100.0f * 1000) / 1000 + "%");
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens the unknown-sources settings page for this package in a new task.
        Uri packageURI = Uri.parse("package:com.galravio.bysk_jima");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        //注意这个是8.0新API
    }

    private class mWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling on any SSL error stops that page from loading.
            handler.cancel();
        }
    }

    private OnDownloadResultListener mDownloadListner = new OnDownloadResultListener() {
        @Override
        public void onSuccessResult() {
        }

        @Override
        public void onErrorResult() {
        }
    };
}
