/*
 * Main screen of the app. It hosts a DWebView page that talks to native code through JsApi, with
 * native overlays for live multi-channel video, playback of recorded files and two-way voice talk.
 * Web callbacks select pages, vehicles and requests, and DataService sends the control requests.
 * DataService replies reach onData, which branches on the request type that dataService.typeMap
 * stores per session. VideoService and VoiceService push media into onVideo and onVoice, which
 * feed MediaCodec decoders, the G.726 and ADPCM decoders, and one AudioTrack. Shared state is the
 * selected vehicle and user, the channel list chnnel2, one session per on-screen pane, and the
 * footer and pager selection. A main-thread Handler drives the heartbeat, timeouts and playback
 * progress.
 */
package com.galravio.bysk_5gyunsp;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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
import com.galravio.bysk_5gyunsp.Adpcm.Adpcm;
import com.galravio.bysk_5gyunsp.G726.G726_32k;
import com.galravio.bysk_5gyunsp.G726.G726_state_s;
import com.galravio.bysk_5gyunsp.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_5gyunsp.app.IContants;
import com.galravio.bysk_5gyunsp.bean.BackFile;
import com.galravio.bysk_5gyunsp.bean.LocationInfo;
import com.galravio.bysk_5gyunsp.bean.Search;
import com.galravio.bysk_5gyunsp.bean.User;
import com.galravio.bysk_5gyunsp.bean.Vehicle;
import com.galravio.bysk_5gyunsp.dsbridge.JsApi;
import com.galravio.bysk_5gyunsp.interfas.BasePager;
import com.galravio.bysk_5gyunsp.interfas.OnDataCallBack;
import com.galravio.bysk_5gyunsp.interfas.OnDownloadResultListener;
import com.galravio.bysk_5gyunsp.interfas.OnScreenListener;
import com.galravio.bysk_5gyunsp.interfas.OnVideoCallBack;
import com.galravio.bysk_5gyunsp.interfas.OnVoiceCallBack;
import com.galravio.bysk_5gyunsp.interfas.OnWebAndNativeListener;
import com.galravio.bysk_5gyunsp.navi.GPSNaviActivity;
import com.galravio.bysk_5gyunsp.net.TrackingRequest;
import com.galravio.bysk_5gyunsp.receiver.DownloadReceiver;
import com.galravio.bysk_5gyunsp.record.AudioRecorder;
import com.galravio.bysk_5gyunsp.record.RecordStreamListener;
import com.galravio.bysk_5gyunsp.service.DataService;
import com.galravio.bysk_5gyunsp.service.DownloadService;
import com.galravio.bysk_5gyunsp.service.VideoService;
import com.galravio.bysk_5gyunsp.service.VoiceService;
import com.galravio.bysk_5gyunsp.utils.CommonUtil;
import com.galravio.bysk_5gyunsp.utils.DimensionUtils;
import com.galravio.bysk_5gyunsp.utils.LogUtil;
import com.galravio.bysk_5gyunsp.utils.ToastUtil;
import com.galravio.bysk_5gyunsp.utils.WifiSupport;
import com.galravio.bysk_5gyunsp.view.BackFilePager;
import com.galravio.bysk_5gyunsp.view.CustomViewPager;
import com.galravio.bysk_5gyunsp.view.RealTimeVideoPager;
import com.galravio.bysk_5gyunsp.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.MoveType;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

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
 * The activity is itself the listener that the web bridge, the three services, the real-time
 * pagers, the view pager, the seek bar and the recorder call back into. Several of these callbacks
 * arrive off the UI thread, which is why many handlers wrap their view work in runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener, OnScreenListener, OnDataCallBack,
        OnVideoCallBack, OnVoiceCallBack, View.OnClickListener, ViewPager.OnPageChangeListener, RecordStreamListener, SeekBar.OnSeekBarChangeListener {
    /**
     * One request code is shared by every permission request here, so onRequestPermissionsResult
     * cannot tell the requests apart and only checks whether anything was denied.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;

    /**
     * Static and public. It is passed as the coding type in every realMediaCtrl and
     * realTalkBackCtrl request; onVoice has a parameter with the same name that hides it inside
     * that method.
     */
    public static int codeType = 1;
    private String apkName;
    private JsApi mJsApi;
    private ImageView ivToFloatView;
    private Button btnStopTalk;
    private DataService dataService;
    /**
     * One pager per page of four panes, so at most twelve channels: page 0 shows chnnel2 entries
     * 0–3, page 1 entries 4–7, page 2 entries 8–11.
     */
    private RealTimeVideoPager[] realTimeVideoPagers = new RealTimeVideoPager[3];
    /**
     * Frame size used only to create the H.264 decoder format in initData; the on-screen size of
     * the playback surface is set separately by setWidthHeight.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final String MIME_TYPE = "video/avc";
    private DWebView mDWebView;
    private CustomViewPager mRealtimeViewPager;
    /**
     * Volatile because the playback toggle writes it on the UI thread while content() reads it in
     * a wait loop on the media thread; each onData video-address reply also sets it true.
     */
    private volatile boolean isPlay = false;
    /**
     * mMediaCodec renders H.264 to the playback surface; mMcVoice decodes G.711 A-law into buffers
     * that playAudio copies into audioTrack.
     */
    private MediaCodec mMediaCodec;
    private MediaCodec mMcVoice;
    /**
     * Working fields for playVideo and playAudio. They are fields rather than locals, so the two
     * methods must not run concurrently on the same codec; content() is synchronized, but onVoice
     * calls playAudio outside that lock.
     */
    private ByteBuffer inputBuffer;
    private ByteBuffer[] inputBuffers;
    private int inputBufferIndex;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer[] audioInputBuffers;
    private int audioInputBufferIndex;
    private ByteBuffer audioOutputBuffer;
    private ByteBuffer[] audioOutputBuffers;
    private int audioOutputBufferIndex;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec.BufferInfo audioBufferInfo;
    private byte[] audioPcmData;
    private int outputBufferIndex;
    private boolean dir = true;
    private LinearLayout mLayoutRealTime;
    private ToggleButton mToggleRealtimePlay;
    private CustomViewPager mPlaybackViewPager;
    private SeekBar mSeekBar;
    private LinearLayout mLayoutControl;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private ToggleButton mToggleBackVideoPlay;
    private ImageView mImageViewTalkBack;
    private BasePager[] pagers;
    private ImageView mImageView;
    private RelativeLayout mLayoutPlyback;
    private SurfaceView mPlayBackSv;
    /**
     * -1 until the web page first switches headers. Value 2 means the playback page and 3 the
     * real-time page; any other value hides both native video layouts.
     */
    private int mFooterSelected = -1;
    private Vehicle mVehicle;
    private AudioTrack audioTrack;
    /**
     * Set by an "打开成功" reply or by playback stream data, and cleared in closeVideo. While false,
     * tapping the playback surface does not show the control bar.
     */
    private boolean isOpen = false;
    /**
     * Holds the text of an onData chunk that failed to parse, so it can be prepended to the next
     * chunk and parsed again as one message.
     */
    private String errStr = null;
    /**
     * Index of the real-time page whose pager currently renders frames. onPageSelected updates it
     * only at its end, so during that method it still names the page being left.
     */
    private int mPagerSelected = 0;
    /**
     * Once the user confirms playback over mobile data, this stays true for the activity's
     * lifetime, and checkVehicleStateAndIsWifi no longer asks.
     */
    private boolean isWifiPay = false;
    public boolean isReady = false;
    private TextView rightTv;
    private TextView leftTv;
    private VideoService videoService;
    /**
     * Per-pane "terminal_channel_flag" strings, e.g. "T_3_0", built in onData and read by the
     * HEARTBEAT message to report which streams are open; closeVideo resets all four to "".
     */
    private String[] openedVideo = {"", "", "", ""};
    private int[] chnnel = new int[4];
    /**
     * Server session per on-screen pane (0–3), indexed by pane and not by channel number;
     * closeVideo uses a non-empty slot as the sign that the pane has a stream to stop.
     */
    private String session[] = new String[4];
    private Map<String, String> session2 = new HashMap<String, String>();
    private Timer mRealTalkTimeTimer;// 对讲计时器
    private TimerTask mRealTalkTimerTask;// 对讲计时任务
    private TextView mTvShowTlakTime;// 悬浮窗口显示的对讲时间
    private TextView mTalkTimeStatus;
    /**
     * Audio address from the type-7 talk reply, used when the later status-1 reply for
     * mTalkSession starts VoiceService.
     */
    private String mVoiceAddress;
    private VoiceService voiceService;
    private User mUser;
    /**
     * Talk channel chosen in the type-7 reply: 1 for vehicles of type "GA系列", 36 for any other
     * type.
     */
    private int mChannel = 0;
    private String mTalkSession; // 记录请求对讲返回的session
    /**
     * Kept after being hidden so that reopening shows the same dialog without a new talk request;
     * stopping talk sets it to null.
     */
    private Dialog mDialogTalkBack;
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA};
    private ImageView mGifView;
    private boolean isOnChat;
    private ImageView mImageWelcome;
    private Dialog progressDialog;
    private TextView tvShowTalkTime;
    /**
     * Channel numbers as strings, parsed from the vehicle's cameraLine. A pane's channel is
     * chnnel2[page * 4 + pane], and Integer.parseInt is applied to entries, so they must be plain
     * digits.
     */
    private String[] chnnel2 = new String[0];
    private AudioRecorder audioRecorder;
    //悬浮框
    private LinearLayout mLinearLayout;
    private View views;
    private PopupWindow mPwAddRecord;
    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mTvCancle;
    private TextView mTvSure;
    /**
     * G.726 decoder state created once in initData and carried across packets, so consecutive
     * audio packets decode as one continuous stream.
     */
    G726_state_s mBitstream_state_s;
    /**
     * What codes for the main-thread handler; TIMEOUT fires 30 s after a loading dialog appears,
     * and HEARTBEAT re-arms itself every 60 s.
     */
    private static final int PLAY_BACK_TIME = 666; //回放时间
    private static final int CONTROL_HINT = 998;//控制栏隐藏消息
    private static final int PLAY_BACK_FINISH = 888;//回放结束
    private static final int HEARTBEAT = 1888;
    private static final int TIMEOUT = 1001;

    /**
     * Order matters: initViews creates mJsApi and binds the views that initData's surface callback
     * and checkFilePermission use, and the pagers are built only after the view pagers exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initFloatView();
        showFloatView();
        // Each pager gets the activity both as context and as its listener.
        realTimeVideoPagers[0] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this, this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this, this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);
        // Page 0 of the playback area is the web search page and page 1 is the file list; onData
        // casts pagers[1] to BackFilePager when results arrive.
        pagers = new BasePager[]{new WebViewPager(this, mJsApi), new BackFilePager(this)};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        checkFilePermission();
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageView.setImageResource(R.mipmap.welcome_5gyun);
        // Runs once per creation; the popup only appears if the server reports a newer version.
        checkUpdate();
    }

    /**
     * 申请所需权限并启动定位服务
     */
    private void checkFilePermission() {
        // If any of the four permissions is missing, all four are requested together. The
        // rationale toast depends only on the storage permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission
                        (this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通相关权限，" + "否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        // Called whether or not permissions are granted, because requestPermissions returns at
        // once and the user's answer arrives later in onRequestPermissionsResult.
        mJsApi.startLocationService();
    }

    /**
     * Binding is asynchronous: dataService, videoService and voiceService stay null until their
     * ServiceConnection callbacks run, so no callback that uses them may run before then.
     */
    private void initData() {
        Intent dataIntent = new Intent(this, DataService.class);
        bindService(dataIntent, dataConnection, BIND_AUTO_CREATE);

        Intent videoIntent = new Intent(this, VideoService.class);
        bindService(videoIntent, videoConnection, BIND_AUTO_CREATE);
        Intent voiceIntent = new Intent(this, VoiceService.class);
        bindService(voiceIntent, voiceConnection, BIND_AUTO_CREATE);
        // Captured by the surface callback below and applied each time a surface is created.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);
        byte[] header_sps = {0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_pps = {0, 0, 0, 1, 104, -50, 60, -128};

        try {
            mMediaCodec = MediaCodec.createDecoderByType("video/avc");
            mMcVoice = MediaCodec.createDecoderByType("audio/g711-alaw");
            // The H.264 decoder can only be configured once a surface exists. surfaceCreated
            // configures and starts it, and surfaceDestroyed stops it, which returns the codec to
            // the uninitialized state so the next surfaceCreated can configure it again.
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
                        // If stop throws, the field is cleared, and onDestroy then skips releasing
                        // it.
                        mMediaCodec = null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 8000 Hz mono A-law, configured without a surface so decoded PCM comes back as output
        // buffers for playAudio to copy.
        MediaFormat voiceFormat = MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1);
        mMcVoice.configure(voiceFormat, null, null, 0);
        mMcVoice.start();

        // Four times the platform minimum for 8 kHz 16-bit mono. The track starts playing at once
        // and stays in stream mode, so every later write plays as soon as it is queued.
        int minbufsize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minbufsize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        mBitstream_state_s = G726_32k.g726_init();
    }

    /**
     * Looks up all views, wires click and seek listeners, sets up the web view and its JavaScript
     * object, and sizes the real-time pager.
     */
    private void initViews() {
        mDWebView = (DWebView) findViewById(R.id.webview);
        // mImageWelcome and mImageView point to the same splash view.
        mImageWelcome = (ImageView) findViewById(R.id.splash);
        mLayoutRealTime = findViewById(R.id.layout_realtime);
        mRealtimeViewPager = findViewById(R.id.realtime_video_viewpager);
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
        mPlaybackViewPager = findViewById(R.id.playback_viewpager);
        rightTv = (TextView) findViewById(R.id.rightTv);
        leftTv = (TextView) findViewById(R.id.leftTv);
        mToggleBackVideoPlay.setOnClickListener(this);
        mToggleRealtimePlay.setOnClickListener(this);
        mImageViewTalkBack.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mDWebView.getSettings().setAllowFileAccess(true);
        DWebView.setWebContentsDebuggingEnabled(true);
        // Created here because checkFilePermission and WebViewPager both use mJsApi later in
        // onCreate.
        mJsApi = new JsApi(this);
        mDWebView.addJavascriptObject(mJsApi, null);
        mDWebView.setWebViewClient(new mWebViewClient());
        mDWebView.getSettings().setDomStorageEnabled(true);
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The cast requires the pager's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();

        // Integer division happens first: a 1920 px screen gives 1920 / 5 = 384, times 3 = 1152
        // px.
        params.height = CommonUtil.getScreenHeight(this) / 5 * 3;
        mRealtimeViewPager.setLayoutParams(params);
        mPlayBackSv.setOnClickListener(this);
        // 设置surfaceView默认背景
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
        // The activity is the recorder's stream listener, so captured audio arrives in
        // onRecording.
        audioRecorder = new AudioRecorder(this);
        mPlaybackViewPager.setVisibility(View.GONE);
        rightTv.setText("1-4路>");
        rightTv.setVisibility(View.VISIBLE);

    }

    /**
     * Only SSL errors are handled here; all other WebViewClient behaviour stays the default.
     */
    private class mWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不继续加载
            handler.cancel();
        }
    }

    /**
     * Positive button text is fixed as "连接" and used for both the mobile-data prompt and the
     * reconnect prompt. A null listener only closes the dialog.
     */
    public AlertDialog showAlert(String title, String msg, android.content.DialogInterface.OnClickListener positiveOnClickListener,
                                 android.content.DialogInterface.OnClickListener negativeOnClickListener) {
        return new AlertDialog.Builder(MainActivity.this).setTitle(title)
                .setMessage(msg).setPositiveButton("连接", positiveOnClickListener)
                .setNegativeButton("取消", negativeOnClickListener).show();
    }

    /**
     * requestCode is ignored. One toast is shown if any permission was denied; nothing is
     * requested again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开通相关权限，" + "否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * WebView加载完成，隐藏欢迎图
     */
    @Override
    public void onWebFinishLoad() {
        // The callback can come from the web bridge thread, so hiding the splash is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 切换界面
     */
    @Override
    public void onHeaderViewToPlayView(final String index) {
        // index is the header number as a string; a non-numeric value makes Integer.parseInt
        // throw.
        if (isPlay) {// 正在播放视频时切换header要关闭视频
            closeVideo();
        }
        final int selected = Integer.parseInt(index);

        // Nothing changes if the same header is chosen again.
        if (mFooterSelected != selected) {
            // Leaving the real-time page unchecks the play toggle and resets the current pager. If
            // the target is playback, the surface is shown and placed on top of the window.
            if (mFooterSelected == 3 && selected != 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToggleRealtimePlay.setChecked(false);
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                        if (selected == 2) { //2 点播
                            mPlayBackSv.setVisibility(View.VISIBLE);
                            mPlayBackSv.setZOrderOnTop(true);
                            mPlayBackSv.setZOrderMediaOverlay(false);
                            mPlayBackSv.setZOrderMediaOverlay(true);
                        }
                    }
                });
            }
            // Leaving the playback page stops its stream; with isPlay true this is the second
            // closeVideo call in the same switch.
            if (mFooterSelected == 2 && selected != 2) {
                closeVideo();
            }
            // Updated before the posted runnable runs, so any later callback already sees the new
            // page.
            mFooterSelected = selected;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Playback views are visible only for 2 and the real-time layout only for 3;
                    // any other value hides both.
                    mLayoutPlyback.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlaybackViewPager.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlayBackSv.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mLayoutRealTime.setVisibility(selected == 3 ? View.VISIBLE : View.GONE); //3 播放界面显示
                    if (selected == 2) {
                        // Restores the placeholder and clears the tag, so the first new frame
                        // resizes the surface again in content().
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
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
     * 因为回调下来的不是主线程所以要跳转主线程
     *
     * @param vehicleInfo 车辆信息
     */
    @Override
    public void onGetVehicleInfo(final Vehicle vehicleInfo) {
        // A null vehicle only clears the selection; the views are left as they are.
        if (vehicleInfo == null) {
            mVehicle = null;
        } else {
            // More than four channels turns on swiping between pages, e.g. "[1,2,3,4,5]" gives
            // five entries and scrolling on.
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
                    if (mFooterSelected == 3) {
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                    mPlaybackViewPager.setCurrentItem(0);
                    // A change of vehicle stops any stream still playing and resets the pane
                    // backgrounds. This needs videoService to be bound.
                    if (videoService.isPlay) {
                        closeVideo();
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                    }
                }
            });
        }


    }

    /**
     * 用户信息
     *
     * @param userInfo 用户信息
     */
    @Override
    public void onGetUserInfo(User userInfo) {
        // A null user is ignored.
        if (userInfo != null) {
            // Type-3 replies in onData set isRegist to true again.
            dataService.isRegist = false; // 从false开始
            mUser = userInfo;
            // Registration runs on a new thread, so the callback returns before it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dataService.register(mUser);
                }
            }).start();
        }
    }

    //解析通道列表,形如"[1,2,3]"
    private String[] getCameraChannels(String s) {
        // Drops the first and last characters and splits on commas. Entries are not trimmed, so
        // "[1, 2]" gives " 2", which later Integer.parseInt calls reject. Null, "" and "[]" all
        // give an empty array.
        if (s != null && !"".equals(s) && !"[]".equals(s)) {
            return s.substring(1, s.length() - 1).split(",");
        }
        return new String[0];
    }

    /**
     * 开始播放
     * 同上不是主线程
     *
     * @param vehicle 要播放的车辆信息
     */
    @Override
    public void onPlayVideo(Vehicle vehicle) {
        // Uses the field mVehicle, not the parameter, so the vehicle must already have been set by
        // onGetVehicleInfo.
        final Vehicle mVehicle = this.mVehicle;
        if (!"".equals(mVehicle.terminalNo)) {
            chnnel2 = getCameraChannels(mVehicle.cameraLine);
            if (chnnel2.length > 4) {
                mRealtimeViewPager.setScanScroll(true);
            } else {
                mRealtimeViewPager.setScanScroll(false);
            }
            this.mVehicle = mVehicle;
            // The real-time layout is made visible even before the state check below.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLayoutRealTime.setVisibility(View.VISIBLE);
                }
            });
            if (!TextUtils.isEmpty(mVehicle.terminalNo)) {
                this.mVehicle = mVehicle;
                if (mVehicle != null && !TextUtils.isEmpty(mVehicle.terminalNo)) {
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
                    // The callback runs only if the vehicle passes the state checks and the user
                    // is on Wi-Fi or accepts mobile data.
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressDialog();
                                    // A null tag makes the first video packet in onVideo dismiss
                                    // the loading dialog.
                                    mToggleRealtimePlay.setTag(null);
                                    mToggleRealtimePlay.setChecked(true);
                                    for (int i = 0; i < 4; i++) {
                                        realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                    }
                                }
                            });
                            // Requests go out on a worker thread, one per channel shown on the
                            // current page. With six channels on page 1, the offset is 4 and
                            // returnNum gives 2, so chnnel2[4] and chnnel2[5] are requested.
                            new Thread() {
                                @Override
                                public void run() {
                                    int index = -1;
                                    if (mRealtimeViewPager.getCurrentItem() == 0) {
                                        index = 0;
                                    } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                        index = 4;
                                    } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                        index = 8;
                                    }
                                    for (int i = 0; i < returnNum(); i++) {
                                        try {
                                            // For vehicles of type "GA系列", requests are spaced 250
                                            // ms apart.
                                            if ("GA系列".equals(MainActivity.this.mVehicle.type)) {
                                                sleep(250);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Whole-page requests pass 1 as the last argument; a
                                        // single-pane tap in openVideo(int) passes 0.
                                        dataService.realMediaReq(mUser, MainActivity.this.mVehicle, Integer.parseInt(chnnel2[index + i]), 1);
                                    }
                                }
                            }.start();
                        }
                    });
                }
            }
        }

    }

    /**
     * 搜索栏展开/收起时调整实时视频布局
     */
    @Override
    public void onSearchHight(final boolean hight) {
        // Margins are computed on the calling thread and applied on the UI thread: 251 dp versus
        // 90 dp for the layout, and -162 dp versus 0 for the pager.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        params.topMargin = DimensionUtils.dip2px(this, hight ? 251 : 90);
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        params1.topMargin = DimensionUtils.dip2px(this, hight ? -162 : 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(params);
                mRealtimeViewPager.setLayoutParams(params1);
                // On the real-time page, an expanded search bar hides the video layout completely.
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
     * 侧边栏显示/隐藏时平移实时视频布局
     */
    @Override
    public void onDrawIsShow(final boolean isShow) {

        // When the drawer shows, the layout slides right by one screen width in 400 ms, and it
        // slides back when the drawer hides. The animator is built here and started on the UI
        // thread.
        ObjectAnimator realTimeMove;
        if (isShow) {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", 0, CommonUtil.getScreenWidth(this));
        } else {
            realTimeMove = ObjectAnimator.ofFloat(mLayoutRealTime, "translationX", CommonUtil.getScreenWidth(this), 0);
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
     * 开始查询视频文件
     */
    @Override
    public void onVideoFileSearch(Search search) {
        // Checks run in this order: vehicle selected, type not "GPRS-部标", state 1 or 2, then ACC
        // equal to 0. There is no Wi-Fi prompt here, unlike checkVehicleStateAndIsWifi.
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
            return;
        }
        mSearch = search;
        if ("GPRS-部标".equals(mVehicle.type)) {
            ToastUtil.showShort("该设备不能播放视频!");
        } else if (mVehicle.state != 1 && mVehicle.state != 2) {
            ToastUtil.showShort("该设备不在线!");
        } else if (mVehicle.ACC != 0) {
            ToastUtil.showShort("该设备当前ACC已关闭!");
        } else {
            // mSearch holds the search only while the request is sent and is cleared right after.
            dataService.videoFileSearch(mSearch, mVehicle, mUser);
            mSearch = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An open stream is closed before the search results arrive, and the playback
                    // surface goes back to its placeholder.
                    if (videoService.isPlay) { // 关闭视频
                        closeVideo();
                        mPlayBackSv.setTag(null);
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
                    }
                    showProgressDialog();
                }
            });
        }

    }

    /**
     * 未选择车辆提示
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
     * 跳转高德导航
     *
     * @param locationInfo 车辆定位信息
     * @param peoLatLng    我的位置
     */
    @Override
    public void onNavigation(LocationInfo locationInfo, LatLng peoLatLng) {
        // Checks run in order: network, then the GPS provider (opening location settings if it is
        // off), then whether the user's position is known. The two points go to GPSNaviActivity
        // under the keys "peoLatLng" and "vehLatlng".
        LatLng carLatLng = new LatLng((locationInfo.lat), (locationInfo.lon));

        if (!CommonUtil.isNetworkConnected(this)) {
            ToastUtil.showShort("网络异常，请确认您的网络是否正常");
            return;
        }
        LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));

        boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!ok) {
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
        Intent naviIntent = new Intent(this, GPSNaviActivity.class);
        naviIntent.putExtra("peoLatLng", peoLatLng);
        naviIntent.putExtra("vehLatlng", carLatLng);
        startActivity(naviIntent);
    }

    /**
     * 打开对讲
     */
    @Override
    public void onIntercom() {
        // Without microphone permission this only requests it; the talk dialog does not open, so
        // the user must try again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请开通麦克风权限，" + "否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            openTalkBack(mVehicle); //打开录音及显示dialog
        }
    }

    /**
     * webView资源初始化完成跳转新页面
     */
    @Override
    public void onToView() {
        // Switches the web view from the bundled asset page to the page under IContants.FILE_PATH.
        mDWebView.loadUrl("file://" + IContants.FILE_PATH + "/download/dist/index.html");
    }

    @Override
    public void onScreen(boolean screen, int id) {

    }

    @Override
    public void onData(final String info) {
        LogUtil.i("接收到数据:" + info);
        Map<String, Object> map = null;
        String content = "";
        String str = info;

        // Rejoins split messages: if "{"a":" fails to parse it is kept, and the next chunk "1}" is
        // parsed as "{"a":1}". A successful parse clears the buffer.
        if (errStr != null) {
            str = errStr + str;
        }
        try {
            // Gson reads JSON numbers into a Map<String, Object> as Double, which is why status is
            // cast to Double below.
            map = new Gson().fromJson(str, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            errStr = null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            errStr = str;
        }

        if (map != null) {
            // typeMap maps each session to the request type DataService recorded for it. An
            // unknown session becomes 0 and falls into the default error branch.
            Integer serialized = dataService.typeMap.get(map.get("session"));
            if (serialized == null) {
                serialized = 0;
            }
            //判断是否在对讲中
            if (map.get("session").equals(mTalkSession)) {
                if (((Double) map.get("status")) == 1) {//对讲打开成功
                    if (!"关闭对讲成功".equals(map.get("info"))) {
                        openVoice(mVoiceAddress, mChannel);
                        mRealTalkTimeTimer.schedule(mRealTalkTimerTask, 0, 1000);
                        isOnChat = true;
                    }
                }
            }
            switch (serialized) {
                // Type 1, real-time video: status 2 carries the stream address, whose second
                // "_"-separated field is the channel number.
                case 1:
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    if (((Double) map.get("status")) == 2) {// 收到播放地址、打开视频
                        LinkedTreeMap treeMap = (LinkedTreeMap) map.get("media_address");
                        String address = (String) treeMap.get("video_address");
                        address.split("_");
                        String[] back = address.split("_");
                        int chnnele = Integer.parseInt(back[1]);
                        // The value from CommonUtil.indexOf is folded into a pane 0–3 by
                        // subtracting 8 above 7 or 4 above 3, e.g. 5 becomes 1 and 9 becomes 1.
                        chnnele = CommonUtil.indexOf(chnnel2, chnnele);
                        isPlay = true;
                        if (chnnele > 7) {
                            chnnele -= 8;
                        } else if (chnnele > 3) {
                            chnnele -= 4;
                        }
                        session[chnnele] = (String) map.get("session");
                        openVideo(address, chnnele);
                        LogUtil.i("onDataChnnel", chnnele + "");
                        // In this branch serialized is 1, so the flag is 0, e.g. "T_6_0".
                        openedVideo[chnnele] = back[0] + "_" + back[1] + "_" + (serialized == 1 ? 0 : 2);
                    } else if (((Double) map.get("status")) != 1) {
                        content = (String) map.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgressDialog();
                            }
                        });
                        if (mFooterSelected == 2) {
                            ToastUtil.showShort(content);
                            return;
                        }
                    }
                    break;
                case 3:
                    // Type 3 is the registration reply.
                    dataService.isRegist = true;
                    content = (String) map.get("info");
                    break;
                case 2:
                    break;
                case 4:
                    // Type 4 is a file search result: the whole text is parsed again as BackFile.
                    // An empty list shows a toast; otherwise the list page is filled and shown.
                    BackFile backFile = new Gson().fromJson(str, BackFile.class);
                    if (backFile.listFile == null || backFile.listFile.size() <= 0) {
                        ToastUtil.showShort("没有查询到数据");
                    } else {
                        ((BackFilePager) pagers[1]).updateData(backFile.listFile);
                        mPlaybackViewPager.setCurrentItem(1);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });

                    break;
                // Type 5, recorded-file playback. Channel numbers from 128 up are reduced by 127,
                // then folded to 1–4 and shifted to a 0-based pane: 130 becomes 3, pane 2; 12
                // becomes 4, pane 3; 9 becomes 1, pane 0.
                case 5: {
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    if (((Double) map.get("status")) == 2) {
                        LinkedTreeMap treeMap = (LinkedTreeMap) map.get("media_address");
                        String address = (String) treeMap.get("video_address");
                        address.split("_");
                        String[] back = address.split("_");
                        int chnnel = Integer.parseInt(back[1]);
                        if (chnnel >= 128) {// 如果大于等于128就减去127
                            chnnel -= 127;
                        }
                        if (chnnel > 8) {
                            chnnel -= 8;
                        }
                        if (chnnel > 4) {
                            chnnel -= 4;
                        }
                        isPlay = true;
                        session[chnnel - 1] = (String) map.get("session");
                        openVideo(address, chnnel - 1);
                        // Here serialized is 5, so the flag is 2, e.g. "T_3_2".
                        openedVideo[chnnel - 1] = back[0] + "_" + back[1] + "_" + (serialized == 1 ? 0 : 2);
                    } else if (((Double) map.get("status")) != 1) {// 提示错误
                        content = (String) map.get("info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelProgressDialog();
                            }
                        });
                        if (mFooterSelected == 2) {
                            ToastUtil.showShort(content);
                            return;
                        }
                    }
                }
                break;
                // Type 7 is the reply to the talk request. It only stores the session, the audio
                // address and the channel; audio starts later, when the status-1 reply for this
                // session arrives.
                case 7:
                    mTalkSession = (String) map.get("session");
                    LinkedTreeMap treeMap1 = (LinkedTreeMap) map.get("media_address");
                    mVoiceAddress = (String) treeMap1.get("audio_address");
                    if ("GA系列".equals(mVehicle.type)) {
                        mChannel = 1;
                    } else {
                        mChannel = 36;
                    }
                    break;
                // Any other type, including unknown sessions, is an error path: the loader closes
                // and, on the playback page, the info is toasted.
                default:
                    content = (String) map.get("info");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    if (mFooterSelected == 2) {
                        ToastUtil.showShort(content);
                        return;
                    }
                    break;
            }
            // 实时视频显示错误信息
            for (int i = 0; i < 4; i++) {
                if (session[i] != null && session[i].equals(map.get("session"))) {
                    realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i, content);
                }
            }
        }
    }


    /**
     * 收到视频流
     *
     * @param videoData  视频数据
     * @param channel    视频通道
     * @param packetType 数据包类型
     */
    @Override
    public void onVideo(byte[] videoData, int channel, int packetType) {
        // Data arriving after playback has stopped only clears the video service's pending queue
        // and is not decoded.
        if (!videoService.isPlay) {// 如果还是false就清除播放队列
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
        } else if (mFooterSelected == 2 && channel > 100000) {// 回放播放
            if (packetType == 0) {// 视频数据更新回放时间
                // Elapsed seconds since the file start: with begintime 1000000000000 ms and
                // channel 1000028875, the result is 1000028875 - 28800 - 1000000000 = 75, shown as
                // "01:15".
                int sec = channel - 28800 - (int) (mListFile.begintime / 1000);
                Message msg = new Message();
                msg.what = PLAY_BACK_TIME;
                msg.obj = sec;
                handler.sendMessage(msg);
            }
            isOpen = true;
            content(packetType, channel, 20, videoData, true);
        } else {
            // Real-time packets on channel 128 of types 1 or 3 also go through the activity's own
            // audio path, then continue to the pane update below.
            if (channel == 128 && packetType == 3 || (channel == 128 && packetType == 1)) { // 单通道流处理
                content(packetType, channel, 20, videoData, true);
            }
            // Same folding to a pane 0–3 as in onData.
            int c = CommonUtil.indexOf(chnnel2, channel);
            if (c > 7) {
                c -= 8;
            } else if (c > 3) {
                c -= 4;
            }
            // Only the first packet after a request closes the loading dialog; setting the tag to
            // false stops later packets from doing it again.
            if (mToggleRealtimePlay.getTag() == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
                mToggleRealtimePlay.setTag(false);
            }
            this.realTimeVideoPagers[mPagerSelected].content(packetType, c, 20, videoData);
            LogUtil.i("channel", c + "");

        }
    }

    @Override
    public void onVoice(byte[] info, int channel, int codeType) {

        if (codeType == -1) {
            //不处理
        } else {
            // At 32 kbit/s, G.726 uses 4 bits per sample, so each input byte gives two 16-bit
            // samples (4 bytes); packets of up to 380 bytes fit in 1520 bytes.
            byte[] pcmData = new byte[1520];
            if (codeType == 1) {
                playAudio(mMcVoice, info);
            } else if (codeType == 2) {
                int len = G726_32k.decoder(mBitstream_state_s, pcmData, info, 0, info.length);
                audioTrack.write(pcmData, 0, len);
            } else if (codeType == 3) {
                int len = Adpcm.decoder(info, 0, info.length, pcmData);
                audioTrack.write(pcmData, 0, len);
            }
        }
    }

    /**
     * Feeds one packet and then drains all ready output. The zero timeouts never block: if no
     * input buffer is free, the packet is dropped.
     */
    public void playAudio(MediaCodec mediaCodec, byte[] content) {
        audioInputBuffers = mediaCodec.getInputBuffers();
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(content, 0, content.length);
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, content.length, System.currentTimeMillis() / 1000, 0);
        }
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        // A negative index, such as an output-format or buffers-changed notice, ends the loop; any
        // remaining output is drained on the next call, which fetches the buffer array again.
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);

        // 每次取出都放进audioTrack播放
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer = audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);
            audioOutputBuffer.clear();
            audioTrack.write(audioPcmData, 0, audioPcmData.length);

            // 释放播放过的缓冲区
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }


    /**
     * Starts VoiceService on the talk channel and audio address from the type-7 reply.
     */
    private void openVoice(String address, int channel) {
        voiceService.start(channel, address);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same permission gate as onIntercom.
            case R.id.img_talk_back: // 点击图标则开始对讲
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this, "请开通麦克风权限，" + "否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
                } else {
                    openTalkBack(mVehicle); //打开录音及显示dialog
                }

                break;
            case R.id.playback_sv:
                // The control bar toggles only after a stream has opened, and each tap restarts
                // the 5-second auto-hide.
                if (isOpen) {
                    mLayoutControl.setVisibility(mLayoutControl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    handler.removeMessages(CONTROL_HINT);
                    handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                }
                break;
            case R.id.toggle_fileback:
                // Updates isPlay, which releases or holds the wait at the top of content() on the
                // playback page.
                isPlay = ((ToggleButton) v).isChecked();
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
                break;
            case R.id.toggle_realtime_play:
                mRealtimeViewPager.getHeight();
                boolean isChecked = ((ToggleButton) v).isChecked();
                LogUtil.i("onCheckedChanged");
                if (isChecked) {
                    // With no vehicle, the toggle is reset and the switch exits before the pane
                    // loop at the end.
                    if (mVehicle == null) {
                        ToastUtil.showShort("请选择车辆!");
                        ((ToggleButton) v).setChecked(false);
                        break;
                    } else {
                            // The callback may run now or only after the mobile-data dialog is
                            // confirmed. Requests are sent from the UI thread, spaced 150 ms for
                            // "GA系列" and 50 ms for other types.
                            checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialog();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mToggleRealtimePlay.setTag(null);
                                            int index = -1;
                                            if (mRealtimeViewPager.getCurrentItem() == 0) {
                                                index = 0;
                                            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                                index = 4;
                                            } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                                index = 8;
                                            }
                                            for (int i = 0; i < returnNum(); i++) {
                                                try {
                                                    if ("GA系列".equals(MainActivity.this.mVehicle.type)) {
                                                        Thread.sleep(150);
                                                    }else {
                                                        Thread.sleep(50);
                                                    }
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                if (videoService.isPlay) {
                                                    realTimeVideoPagers[mPagerSelected].controlPlay(i, true);
                                                }
                                                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[index + i]), 1);
                                            }
                                        }
                                    });
                                }
                            });
                    }
                } else if (!isChecked) {
                    closeVideo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            realTimeVideoPagers[mPagerSelected].defultBackground();
                        }
                    });

                }
                // Runs right away in both branches, before any mobile-data dialog is answered, so
                // the panes show the toggle state immediately.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i, isChecked);
                }
                break;
        }
    }

    /**
     * Counts the channels on the current page. With 3 channels it is 3; with 6, page 0 gives 4 and
     * page 1 gives 2; with 10, pages 0 and 1 give 4 and page 2 gives 2; with 4–7 channels on page
     * 2, or exactly 8 on page 2, it is 0.
     */
    private int returnNum() {
        int index = 0;
        if (chnnel2.length < 4) {
            index = chnnel2.length;
        } else if (chnnel2.length >= 8) {
            if (mRealtimeViewPager.getCurrentItem() == 2) {
                index = chnnel2.length - 8;
            }else {
                index = 4;
            }
        } else if (mRealtimeViewPager.getCurrentItem() == 0) {
            index = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            index = chnnel2.length - 4;
        }
        return index;
    }


    /**
     * The service field is non-null only between connect and disconnect; init passes the activity
     * so the service can call onVideo.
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
     * Same pattern for voice: init registers the activity for onVoice.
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
     * Builds the talk bubble: a rounded 100×100 vertical layout with the talk icon and a timer
     * text that the talk TimerTask updates. Tapping it hides the bubble and reopens the talk
     * dialog.
     */
    private void initFloatView() { //浮动窗口的图标
        int gifColor = getResources().getColor(R.color.talk_gif);
        //浮动的布局颜色
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(15);
        backgroundDrawable.setColor(gifColor);
        backgroundDrawable.setBounds(15, 15, 15, 15);

        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        // This drawable replaces the plain background color set two steps earlier.
        mLinearLayout.setBackgroundDrawable(backgroundDrawable);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100, 100));

        ImageView localImageView = new ImageView(getApplicationContext());
        localImageView.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(localImageView, localLayoutParams);

        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime, localLayoutParams2);

        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });
    }

    /**
     * Builds the global floating window once around mLinearLayout. Later code only hides and shows
     * it through FloatWindow.get().
     */
    private void showFloatView() { //显示浮动窗口

        FloatWindow.with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)
                .setHeight(130)
                .setX(100)
                .setY(100)
                .setDesktopShow(true)
                .setFilter(false, MainActivity.class, GPSNaviActivity.class)
                .setMoveType(MoveType.slide, 50, 50)
                .setMoveStyle(500, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)
                .setPermissionListener(mPermissionListener)
                .build();
    }

    /**
     * No-op hooks for the floating window's events.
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
     * Overwrites mVehicle with its argument. The dialog opens only if the vehicle has a terminal
     * number, state 1 or 2, a type other than "GPRS-部标", and ACC equal to 0.
     */
    public void openTalkBack(Vehicle vehicle) {
        mVehicle = vehicle;
        if (mVehicle == null || mVehicle.terminalNo == null) {
            ToastUtil.showShort("请选择车辆!");
            return;
        }
        if (mVehicle.state == 1 || mVehicle.state == 2) {
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能对讲!");
            } else if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
            } else {// 显示对讲窗口
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatWindow.get().hide();
                        showDialogTalkBack();
                    }
                });
            }
        } else {
            ToastUtil.showShort("该设备不在线!");
        }
    }

    /**
     * No-op callbacks for the floating window's permission result.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail() {

        }
    };

    //悬浮框点击监听
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // "To float" hides the dialog but keeps it for reuse. "Stop" cancels the timer, drops the
        // dialog so the next open sends a new talk request, stops recording, sends control 4 for
        // the session, closes the voice socket, and ends the heartbeat's talk override.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ivToFloatView://打开悬浮窗口
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                case R.id.btnStopTalk://停止对讲
                    FloatWindow.get().hide();
                    if(!mRealTalkTimerTask.cancel()) {
                        mRealTalkTimerTask.cancel();
                        mRealTalkTimeTimer.cancel();
                    }
                    mDialogTalkBack.dismiss();
                    mDialogTalkBack = null;
                    if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {//结束录音
                        audioRecorder.stopRecord();
                    }
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reopening an existing dialog sends no request. A new dialog sends realTalkBack, starts
     * recording if the recorder is idle, and prepares a timer whose task is scheduled only when
     * onData sees the session's status-1 reply.
     */
    private void showDialogTalkBack() {
        if (mDialogTalkBack != null) {
            mDialogTalkBack.show();
        } else {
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
            mDialogTalkBack.setCanceledOnTouchOutside(true); // 设置窗口外可点击取消
            //设置window属性
            Window w = mDialogTalkBack.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            getResources().getDisplayMetrics();
            getResources().getDisplayMetrics();
            // -1 is MATCH_PARENT, so the dialog fills the window.
            lp.height = -1;
            lp.width = -1;
            mDialogTalkBack.onWindowAttributesChanged(lp);
            mDialogTalkBack.show();
            mRealTalkTimeTimer = new Timer();

            //开启录音
            if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
                //创建录音文件
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
                String date = sDateFormat.format(new Date());
                audioRecorder.createDefaultAudio(date);
                audioRecorder.startRecord();
            }

            mRealTalkTimerTask = new TimerTask() {
                // Counts ticks, so i is the number of seconds since talk opened; each tick updates
                // both the dialog and the bubble.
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

    /**
     * Hands the address to VideoService for pane channel.
     */
    private void openVideo(String address, int channel) {
        videoService.start(channel, address);
    }

    /**
     * Called when the user taps a single pane; channel is the pane index 0–3 on the current page.
     */
    public void openVideo(final int channel) {// 用户点击通道
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
            return;
        }

        if (dataService.isRegist) { // 防止第一次注册失败无视频返回注册
            dataService.register(mUser);
        }

        // While a stream is already being received, the tap only marks the pane as playing.
        if (videoService.isPlay) {//正在收视频流
            mToggleRealtimePlay.setChecked(true);//那么toggle就打开
            realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
        } else {
            int index = -1;
            if (mRealtimeViewPager.getCurrentItem() == 0) {
                index = 0;
            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                index = 4;
            } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                index = 8;
            }
            // Page 2 needs at least 8 channels; with 6, a tap on page 2 shows the toast.
            if (index == 8 && chnnel2.length < 8) {
                ToastUtil.showShort("该通道没有视频！");
                return;
            }
            final int finalIndex = index;
                checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        mToggleRealtimePlay.setChecked(true);
                        realTimeVideoPagers[mPagerSelected].controlPlay(channel, true);
                        // Requests chnnel2[page offset + pane], with 0 as the last argument,
                        // unlike the page-wide requests.
                        dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[finalIndex + channel]), 0);
                    }
                });

        }
    }

    /**
     * Gate for all playback actions. With no vehicle it does nothing and says nothing. Failing
     * checks show a toast in this order: type, online state, ACC. On Wi-Fi, or after an earlier
     * consent, the listener runs right away with a null dialog and 1; otherwise it runs only if
     * the mobile-data prompt is confirmed.
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener) {
        if(mVehicle != null){
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            } else if (mVehicle.state != 1 && mVehicle.state != 2) {
                ToastUtil.showShort("该设备不在线!");
            } else if (mVehicle.ACC != 0) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
            } else {
                if (isWifiPay) {
                    onClickListener.onClick(null, 1);
                } else if (WifiSupport.isWifi(getApplicationContext())) {
                    // 如果检测到是wifi状态,那么就正常播放
                    onClickListener.onClick(null, 1);
                } else {
                    //弹出dialog
                    showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Consent is remembered, so later calls skip the prompt.
                            isWifiPay = true;
                            onClickListener.onClick(dialog, which);
                        }
                    }, null);
                }
            }
        }

    }

    /**
     * Safe to call when no dialog exists; dismiss errors are caught and printed.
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

    /**
     * Creates the dialog once and rebuilds its content each time it is shown. Every show re-arms a
     * 30-second TIMEOUT, replacing any earlier one.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ImageView imageView = (ImageView) progressDialog.findViewById(R.id.id_iv_loading);
            Animation animationRotate = AnimationUtils.loadAnimation(this, R.anim.sw_rotate);
            animationRotate.setInterpolator(new LinearInterpolator());
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(animationRotate);
            imageView.animate();
            ((TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg)).setText("视频加载中...");
            progressDialog.show();
            handler.removeMessages(TIMEOUT);
            handler.sendEmptyMessageDelayed(TIMEOUT, 30 * 1000);

        }
    }

    /**
     * Leaving the screen stops any playing stream and restores the placeholder of the page that
     * was showing it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (videoService != null && videoService.isPlay) {// 离开界面时关闭正在播放的视频
            closeVideo();
            if (mFooterSelected == 3) {
                realTimeVideoPagers[0].defultBackground();
            } else if (mFooterSelected == 2) {
                mPlayBackSv.setTag(null);
                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
            }
        }
    }

    /**
     * Stops the socket and queue, then sends a stop for each pane with a session among the first
     * returnNum panes. Playback uses devRecCtrl, real-time uses realMediaCtrl with the pane's
     * channel number, and other pages send both. Finally it clears sessions, openedVideo and
     * isOpen.
     */
    private void closeVideo() {
        int index = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            index = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            index = 4;
        } else if (mRealtimeViewPager.getCurrentItem() == 2) {
            index = 8;
        }
        if (videoService != null) {
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay = false;
        }

        // Each stopped pane's session slot is set to null, so a second call sends nothing for it.
        for (int i = 0; i < returnNum(); i++) {
            if (!TextUtils.isEmpty(session[i])) {
                if (mFooterSelected == 2 && mListFile != null) {
                    dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                } else if (mFooterSelected == 3) {
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, Integer.parseInt(chnnel2[index + i]));
                } else {
                    if (mListFile != null) {
                        dataService.devRecCtrl(mListFile, mVehicle, mUser, 2);
                    }
                    dataService.realMediaCtrl(mVehicle, 0, session[i], mUser, codeType, chnnel[i]);
                }
                this.session[i] = null;
            }
        }
        openedVideo = new String[]{"", "", "", ""};
        isOpen = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                // isOpen is already false here, so the simulated tap does not show the control
                // bar.
                mPlayBackSv.performClick();
            }
        });
        // Lets the first packet of the next request close the loading dialog.
        mToggleRealtimePlay.setTag(null);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Updates the labels for the neighbouring pages, stops the previous page's streams, and
     * requests the new page's channels. Page 1, for example, shows "<1-4路" and "9-12路>" and uses
     * offset 4.
     */
    @Override
    public void onPageSelected(int i) {
        int index = -1;
        if (i == 0) {
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("5-8路>");
            index = 0;
        } else if (i == 1) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("9-12路>");
            leftTv.setText("<1-4路");
            index = 4;
        } else if (i == 2) {
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<5-8路");
            index = 8;
        }
        if (mVehicle == null) {
            ToastUtil.showShort("请选择车辆!");
        } else {
            // This needs videoService to be bound, which it always is by the time a user can
            // swipe.
            videoService.handler[0].removeCallbacksAndMessages(null);
            // The session array is replaced before the stop requests below, so each of them
            // carries a null session.
            session = new String[4];
            videoService.closeSocket();
            mToggleRealtimePlay.setTag(null);
            int num = -1;
            // mPagerSelected still names the page being left, so num is that page's offset.
            if (mPagerSelected == 0) {
                num = 0;
            } else if (mPagerSelected == 1) {
                num = 4;
            } else if (mPagerSelected == 2) {
                num = 8;
            }
            realTimeVideoPagers[mPagerSelected].defultBackground();
            for (int i2 = 0; i2 < 4; i2++) {
                // Sends stops for channel numbers num + 1 to num + 4 of the old page (5–8 when
                // leaving page 1) and marks the new page's four panes as playing.
                dataService.realMediaCtrl(mVehicle, 0, session[i2], mUser, codeType, num + i2 + 1);
                realTimeVideoPagers[i].controlPlay(i2, true);
            }
            // returnNum already reflects the new page. Moving from page 0 to page 1 with 6
            // channels requests chnnel2[4] and chnnel2[5], spaced 150 ms for "GA系列" and 50 ms
            // otherwise, on the calling thread.
            for (int i3 = 0; i3 < returnNum(); i3++) {
                try {
                    if ("GA系列".equals(MainActivity.this.mVehicle.type)) {
                        Thread.sleep(150);
                    } else {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (videoService.isPlay) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i3, true);
                }
                dataService.realMediaReq(mUser, mVehicle, Integer.parseInt(chnnel2[index + i3]), 1);
            }
            showProgressDialog();
            // Recorded last, so code during the switch still sees the old page.
            mPagerSelected = i;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Stop requests go out before the services are unbound, because dataService is still needed
     * for them. Clearing the handler ends the heartbeat, then the codecs, audio track and floating
     * window are released.
     */
    @Override
    protected void onDestroy() {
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
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        if (mMcVoice != null) {
            mMcVoice.release();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        FloatWindow.get().hide(); //清理悬浮窗
        FloatWindow.destroy();
    }

    /**
     * Each captured microphone chunk is sent whole for the current vehicle; offset and readSize
     * are not applied.
     */
    @Override
    public void onRecording(byte[] voiceBuffer, int offset, int readSize) {
        voiceService.sendVoiceMsg(voiceBuffer, mVehicle);
    }

    @Override
    public void finishRecord() {

    }

    /**
     * Stops any open stream, then, after the vehicle check, requests the recorded file and sets up
     * the time labels and seek range from its length.
     */
    public void requestBackFile(final BackFile.ListFile listFile) {
        if (videoService.isPlay) {// 关闭正在播放的视频
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile, mVehicle, mUser);
                mToggleBackVideoPlay.setChecked(true);
                // Whole seconds between start and end: begin 1000000 ms and end 1125000 ms give
                // 125 s, shown as "02:05", with a seek maximum of 125.
                int sec = (int) (listFile.endtime / 1000 - listFile.begintime / 1000);
                int min = sec / 60;
                sec %= 60;
                String timeMax = (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);
                mEndTimeTv.setText(timeMax);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(sec + min * 60);
                // Stored for later seeks, for the elapsed-time calculation in onVideo, and for the
                // stop request in closeVideo.
                mListFile = listFile;
                showProgressDialog();
            }
        });
    }

    /**
     * Recorded file being played. Seeks use a copy, so its begintime stays the file start.
     */
    private BackFile.ListFile mListFile;
    private Search mSearch;

    /**
     * Same non-blocking pattern as playAudio, but output buffers are released with render set to
     * true, so frames go straight to the playback surface configured in surfaceCreated.
     */
    public void playVideo(MediaCodec mediaCodec, byte[] content) {
        inputBuffers = mediaCodec.getInputBuffers();
        inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(content, 0, content.length);
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, content.length, System.currentTimeMillis() / 1000, 0);
        }
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

        // 每次取出后立即把此byte[]放回队列中
        while (outputBufferIndex >= 0) {
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Synchronized, so packets from different callbacks are decoded one at a time. Type 0 is
     * video, type 1 is A-law audio (only for channel 0), type 2 is G.726 and type 3 is ADPCM.
     */
    public synchronized void content(int type, int channel, int frameRate, byte[] content, boolean isVoice) {
        // 回放界面下等待开始播放
        while (!isPlay && mFooterSelected == 2) {
        }
        if (type == 0) {
            // A null tag means the surface has not been sized since the last reset; setWidthHeight
            // sets the tag so this happens once per reset.
            if (mPlayBackSv.getTag() == null) {
                setWidthHeight(mPlayBackSv, 20);
            }
            try {
                // About 58 ms per frame paces video decoding to roughly 17 frames per second.
                Thread.sleep(58);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playVideo(mMediaCodec, content);
        } else if (type == 1) {
            if (channel == 0 && isVoice) {
                playAudio(mMcVoice, content);
            }
        } else if (type == 2 && isVoice) {
            int pcmLen = 0;
            // 1280 bytes of 16-bit PCM holds the G.726 output of up to 320 input bytes at 4 bits
            // per sample.
            byte[] pcmData = new byte[1280];
            pcmLen = G726_32k.decoder(mBitstream_state_s, pcmData, content, 0, content.length);
            audioTrack.write(pcmData, 0, pcmLen);
        } else if (type == 3 && isVoice) {
            byte[] pcmData = new byte[1280];
            int pcmLen = Adpcm.decoder(content, 0, content.length, pcmData);
            audioTrack.write(pcmData, 0, pcmLen);
        }
    }

    /**
     * Picks a source aspect from type and sizes the surface to match. Type 20 uses the full width:
     * on a 1080 px screen that is 1075 px wide and 1080 × 240 / 352 = 736 px high. Type 21 is 1×1,
     * and other listed types use half the width. Unlisted types keep the 1:1 default.
     */
    private void setWidthHeight(final SurfaceView surfaceView, int type) {
        double videoWidth = 1;
        double videoHeight = 1;
        LogUtil.i("type:" + type);
        switch (type) {
            case 0:
                videoWidth = 176;
                videoHeight = 120;
                break;
            case 1:
                videoWidth = 176;
                videoHeight = 120;
                break;
            case 2:
                videoWidth = 352;
                videoHeight = 120;
                break;
            case 3:
                videoWidth = 352;
                videoHeight = 240;
                break;
            case 4:
                videoWidth = 213.3;
                videoHeight = 120;
                break;
            case 5:
                videoWidth = 213.3;
                videoHeight = 120;
                break;
            case 6:
                videoWidth = 192;
                videoHeight = 108;
                break;
            case 18:
                videoWidth = 320;
                videoHeight = 240;
                break;
            case 19:
                videoWidth = 240;
                videoHeight = 160;
                break;
            case 20:
                videoWidth = 352;
                videoHeight = 240;
                break;
            case 21:// 语音
                videoWidth = 1;
                videoHeight = 1;
                break;
        }
        final double finalVideoHeight = videoHeight;
        final double finalVideoWidth = videoWidth;
        // The layout change is posted first; the placeholder background is cleared 2 seconds
        // later, so it covers the surface until frames have arrived.
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                        if (type == 20) {
                            params.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            params.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) * (finalVideoHeight / finalVideoWidth));
                        } else if (type == 21) {
                            params.width = 1;
                            params.height = 1;
                        } else {
                            params.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            params.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2 * (finalVideoHeight / finalVideoWidth));
                        }
                        cancelProgressDialog();
                        surfaceView.setLayoutParams(params);
                        surfaceView.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {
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
        // Set right away on the caller's thread, so later frames skip resizing.
        surfaceView.setTag(false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    /**
     * Seek position when the drag started.
     */
    private int prePos = 0;

    /**
     * Starting a drag stops the stream and clears every handler message, which also cancels the
     * heartbeat, so the heartbeat is re-armed for 60 s. The control bar stays visible while
     * dragging.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (videoService.isPlay) {
            closeVideo();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
        }
        prePos = seekBar.getProgress();
        handler.removeMessages(CONTROL_HINT);
    }

    /**
     * Seeking re-requests the file from the new offset, restarts the control-bar auto-hide, and
     * resets the surface so the first new frame resizes it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlBackVideo(seekBar.getProgress());
        // dir is true when the drag moved forward.
        dir = seekBar.getProgress() > prePos;
        showProgressDialog();
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5000);
        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
    }

    /**
     * Works on a clone, so mListFile keeps the real file start and onVideo's elapsed time stays
     * relative to the whole file. Dropping at 90 s requests from begintime + 90000 ms. Nothing
     * happens if no file was chosen.
     */
    private void controlBackVideo(int pos) {
        BackFile.ListFile listFile = mListFile != null ? (BackFile.ListFile) mListFile.clone() : null;
        if (listFile != null) {
            listFile.begintime = listFile.begintime + pos * 1000;
            dataService.videoFile(listFile, mVehicle, mUser);
            mToggleBackVideoPlay.setChecked(true);
        }
    }

    /**
     * Back is first passed to the page's "PageGoBack" handler. Only when it returns true does the
     * two-press rule apply: a second press within 2000 ms finishes the activity. The method
     * returns false for every key without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
     * 检查版本更新
     */
    private void checkUpdate() {
        // Sends a version request on start-up. The answer must also reach the error listener,
        // which prints it.
        TrackingRequest.sendRecordRequest(this, "http://203.0.113.10:8291/", "", null,
                new TrackingRequest.SuccessResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // Parses the text before "</address>", skipping its first 8 characters, as
                        // comma-separated fields: field 1 is the version and field 2 is the
                        // download URL. Versions are compared as numbers with dots removed, e.g.
                        // "1.2.3" becomes 123.
                        String[] content = response.split("</address>");
                        String newVerson = content[0].substring(8);
                        String[] info = newVerson.split(",");
                        long versonName = Long.valueOf(info[1].replace(".", "").trim());
                        final String downloadUrl = info[2];
                        long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this).replace(".","").trim());
                        if(mVersonName < versonName) {
                            showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getApplicationContext(), DownloadService.class);
                                    intent.putExtra("downloadUrl", downloadUrl);
                                    // lastIndexOf("/") keeps the slash, so ".../app.apk" gives
                                    // "/app.apk".
                                    intent.putExtra("apkName", downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                                    intent.putExtra("receiver",new DownloadReceiver(new Handler()));
                                    startService(intent);
                                    // 取消popupWindow
                                    mPwAddRecord.dismiss();
                                    // 改变屏幕的透明度
                                    final WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // The dim applied by showPopupWindow is undone here, because
                                    // the confirm callback bypasses the popup's cancel handler.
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
                    public void onErrorResponse(String error) {
                        System.out.println(error);
                    }
                });
    }

    /**
     * 显示提示窗口
     */
    private void showPopupWindow(String title, String content, View.OnClickListener onClickListener) {
        // 创建popupWindow依附视图
        views = LinearLayout.inflate(this, R.layout.dialog_common, null);
        // 创建PopupWindow,定义显示宽高
        mPwAddRecord = new PopupWindow(
                views,
                (int) (CommonUtil.getScreenWidth(this) * 0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup takes 90 % of the screen width, is not focusable, ignores outside touches, and
        // dims the window to alpha 0.2. Only the cancel button restores the alpha, so the caller's
        // confirm listener must do that itself. The view fields stay set for downloadApk.
        mTvTitle = views.findViewById(R.id.dialog_common_title_tv);
        mTvContent = views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle = views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure = views.findViewById(R.id.dialog_common_certain_tv);

        // 设置触摸外边area_group，不能响应pop window消失事件
        mPwAddRecord.setOutsideTouchable(false);
        // 设置pop window不获取焦点
        mPwAddRecord.setFocusable(false);

        mPwAddRecord.setContentView(views);
        // 改变屏幕的透明度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
        // 屏幕中心
        mPwAddRecord.showAtLocation(views,
                Gravity.CENTER, 0, 0);

        mTvTitle.setText(title);
        mTvContent.setText(content);
        mTvSure.setOnClickListener(onClickListener);
        mTvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消popupWindow
                mPwAddRecord.dismiss();
                // 改变屏幕的透明度
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

    }

    private void downloadApk(String curl) {
        // Progress and results are shown in the views of the last popup, so showPopupWindow must
        // have run before this.
        CommonUtil.DownLoadFile(curl, apkName, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException arg0) {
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

            // After success, the confirm button becomes "安装" and launches the installer for the
            // file under IContants.FILE_PATH.
            @Override
            public void onSuccess(File result) {
                mTvSure.setEnabled(true);
                mTvSure.setText("安装");
                mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File apkFile = new File(IContants.FILE_PATH + "/" + apkName);
                        if (apkFile.exists()) {
                            // From Android 7.0 the file is shared through the FileProvider
                            // authority with a read grant. From 8.0 the install-unknown-apps
                            // permission is also checked, and if it is missing, its settings page
                            // opens and install stops.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//版本在7.0以上
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                //参数1 上下文, 参数2 FileProvider的authority, 参数3 安装的文件
                                Uri apkUri = FileProvider.getUriForFile(MainActivity.this, "com.galravio.bysk_5gyunsp.fileProvider", apkFile);
                                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //8.0进行未知应用来源判断
                                    boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                                    if(!hasInstallPermission) {
                                        ToastUtil.showShort("请允许安装未知应用！");
                                        startInstallPermissionSettingActivity();
                                        return;
                                    }
                                }
                            } else {//版本在7.0以下
                                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            File f = new File(IContants.FILE_PATH);
                            if(f.exists()) {
                                CommonUtil.deleteDirWihtFile(f);
                            }
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onLoading(long arg0, long arg1, boolean arg2) {
                // Integer percentage: 512 of 2048 bytes gives round(0.25 × 100 × 1000) = 25000,
                // and 25000 / 1000 = 25, shown as "已下载25%".
                mTvContent.setText("已下载" + Math.round((((float) arg1) / arg0) * 100 * 1000) / 1000 + "%");
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onWaiting() {

            }
        });
    }

    /**
     * Opens the system page where this package can be allowed to install unknown apps.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:com.galravio.bysk_5gyunsp");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Time of the last back press that showed the exit toast.
     */
    private long exitTime = 0;
    /**
     * Created during construction on the main thread, so every message runs on the UI thread and
     * can touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                // msg.obj is elapsed seconds, e.g. 125 shows "02:05" and moves the seek bar to
                // 125.
                case PLAY_BACK_TIME:
                    int time = (int) msg.obj;
                    int min = time / 60;
                    int sec = time % 60;

                    String timeMax = (min < 10 ? "0" + min : min) + ":" + (sec < 10 ? "0" + sec : sec);
                    mNowTimeTv.setText(timeMax);
                    mSeekBar.setProgress(time);
                    // At the last or next-to-last second, the finish is scheduled one second out;
                    // each new time message replaces it, so playback ends 1 s after the final time
                    // update.
                    if (time == mSeekBar.getMax() - 1 || time == mSeekBar.getMax()) {
                        handler.removeMessages(PLAY_BACK_FINISH);
                        handler.sendEmptyMessageDelayed(PLAY_BACK_FINISH, 1000);// 1秒后结束回放
                    }
                    break;
                case PLAY_BACK_FINISH:
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_5gyun2);
                    ToastUtil.showShort("播放结束");
                    break;
                // Reports open streams to the server. The playback page sends the last non-empty
                // entry, the real-time page sends all entries joined by "|" (e.g. "T_1_0|T_2_0"),
                // and other pages send "". While talking, it sends "terminal_1_3" for "GA系列" or
                // "terminal_36_3" for "GF-1078" instead. It then re-arms itself for 60 s.
                case HEARTBEAT:
                    String session3 = "";
                    if (mFooterSelected == 2) {
                        for (int i = 0; i < openedVideo.length; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                session3 = openedVideo[i];
                            }
                        }

                    } else if (mFooterSelected == 3) {
                        for (int i = 0; i < openedVideo.length; i++) {
                            if (!TextUtils.isEmpty(openedVideo[i])) {
                                session3 += openedVideo[i] + "|";
                            }
                        }
                        if (session3.length() > 0) {
                            session3 = session3.substring(0, session3.length() - 1);
                        }
                    }
                    if (isOnChat) {
                        if ("GA系列".equals(mVehicle.type)) {
                            session3 = mVehicle.terminalNo + "_1_3";
                        } else if ("GF-1078".equals(mVehicle.type)) {
                            session3 = mVehicle.terminalNo + "_36_3";
                        }
                    }
                    dataService.cmdReqHeart(mUser, session3);
                    handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
                    break;
                case TIMEOUT:
                    // Only showProgressDialog sends TIMEOUT, so the dialog exists here. If it is
                    // still showing after 30 s, the request counts as failed and the toggle is
                    // reset.
                    if (progressDialog.isShowing()) {
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort("请求超时,请重试");
                    }
                    break;
            }
        }
    };
// 视频服务连接断开时弹出提示
private OnDataCallBack onDisconnect = new OnDataCallBack() {

    // Shows the reconnect prompt on the UI thread. Confirming restarts DataService with this same
    // callback, so a later disconnect prompts again; cancelling ends the whole process.
    @Override
    public void onData(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用"
                        , new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dataService.start(MainActivity.this,
                                        onDisconnect);
                            }
                        }, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
            }
        });
    }
};
//服务连接
private ServiceConnection dataConnection = new ServiceConnection() {
    // Starting DataService here also starts the 60-second heartbeat cycle, which the handler then
    // keeps going.
    @Override
    public void onServiceDisconnected(ComponentName name) {
        dataService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        dataService = ((DataService.DataBinder) service).getService(); // 返回的是服务
        dataService.start(MainActivity.this, onDisconnect);
        handler.sendEmptyMessageDelayed(HEARTBEAT, 60000);
    }
};
/**
 * No-op listener; the download's result is not acted on here.
 */
private OnDownloadResultListener mDownloadListner=new OnDownloadResultListener() {
    @Override
    public void onSuccessResult() {

    }

    @Override
    public void onErrorResult() {

    }
};
}
