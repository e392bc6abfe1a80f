/*
 * Hosts the web page UI and drives vehicle live video, file playback and two-way talk around it.
 * The page calls the OnWebAndNativeListener methods, which store the chosen vehicle and user and
 * send requests through the bound DataService. JSON replies reach onData, where the session type
 * decides whether to open a VideoService stream, fill the playback file list or start a talk
 * session. Frames then come back through onVideo and onVoice to MediaCodec, the G726 and ADPCM
 * decoders or the real-time pagers. The session, openedVideo and chnnel2 arrays, the footer tab
 * and the pager page are shared by the request, close and heartbeat paths.
 */
package com.galravio.bysk_yueshan;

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
import com.galravio.bysk_yueshan.Adpcm.Adpcm;
import com.galravio.bysk_yueshan.G726.G726_32k;
import com.galravio.bysk_yueshan.G726.G726_state_s;
import com.galravio.bysk_yueshan.adapter.RealTimeVideoAdapter;
import com.galravio.bysk_yueshan.app.IContants;
import com.galravio.bysk_yueshan.bean.BackFile;
import com.galravio.bysk_yueshan.bean.LocationInfo;
import com.galravio.bysk_yueshan.bean.Search;
import com.galravio.bysk_yueshan.bean.User;
import com.galravio.bysk_yueshan.bean.Vehicle;
import com.galravio.bysk_yueshan.dsbridge.JsApi;
import com.galravio.bysk_yueshan.interfas.BasePager;
import com.galravio.bysk_yueshan.interfas.OnDataCallBack;
import com.galravio.bysk_yueshan.interfas.OnDownloadResultListener;
import com.galravio.bysk_yueshan.interfas.OnScreenListener;
import com.galravio.bysk_yueshan.interfas.OnVideoCallBack;
import com.galravio.bysk_yueshan.interfas.OnVoiceCallBack;
import com.galravio.bysk_yueshan.interfas.OnWebAndNativeListener;
import com.galravio.bysk_yueshan.navi.GPSNaviActivity;
import com.galravio.bysk_yueshan.net.TrackingRequest;
import com.galravio.bysk_yueshan.receiver.DownloadReceiver;
import com.galravio.bysk_yueshan.record.AudioRecorder;
import com.galravio.bysk_yueshan.record.RecordStreamListener;
import com.galravio.bysk_yueshan.service.DataService;
import com.galravio.bysk_yueshan.service.DownloadService;
import com.galravio.bysk_yueshan.service.VideoService;
import com.galravio.bysk_yueshan.service.VoiceService;
import com.galravio.bysk_yueshan.utils.CommonUtil;
import com.galravio.bysk_yueshan.utils.DimensionUtils;
import com.galravio.bysk_yueshan.utils.LogUtil;
import com.galravio.bysk_yueshan.utils.ToastUtil;
import com.galravio.bysk_yueshan.utils.WifiSupport;
import com.galravio.bysk_yueshan.view.BackFilePager;
import com.galravio.bysk_yueshan.view.CustomViewPager;
import com.galravio.bysk_yueshan.view.RealTimeVideoPager;
import com.galravio.bysk_yueshan.view.WebViewPager;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.yhao.floatwindow.FloatWindow;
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
 * Single activity that implements every callback the web bridge, data, video and voice services,
 * recorder, pager and seek bar use. All their paths meet in the fields below.
 */
public class MainActivity extends AppCompatActivity implements OnWebAndNativeListener,OnScreenListener,
        OnDataCallBack,OnVideoCallBack,OnVoiceCallBack,View.OnClickListener,ViewPager.OnPageChangeListener,
        RecordStreamListener,SeekBar.OnSeekBarChangeListener{

    /**
     * Web view that shows the main page; the JsApi object is attached to it in initViews, so page
     * calls land on this activity.
     */
    private DWebView  mDWebView;
    private ImageView mImageWelcome;
    /**
     * Stream code passed with every realMediaCtrl and realTalkBackCtrl call. It is static and
     * public, so a change made anywhere affects all later requests.
     */
    public   static int codeType = 1;
    /**
     * Request code shared by both permission requests, so onRequestPermissionsResult cannot tell
     * them apart; it only toasts once on any denial.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Handler message ids. TIMEOUT fires 30 s after the loading dialog opens, and CONTROL_HINT
     * hides the playback control bar 5 s after the last touch.
     */
    private static final int TIMEOUT = 1001;
    private static final int CONTROL_HINT = 998;
    private static final int HEADERVIEWTOPLAYVIEW = 18;
    private LinearLayout mLayoutRealTime;
    private CustomViewPager mRealtimeViewPager;
    private ToggleButton mToggleRealtimePlay;
    /**
     * One pager per page of up to four live channels: page 0 holds channels 1-4, page 1 holds 5-8
     * and page 2 holds 9-12 of the vehicle's list.
     */
    private RealTimeVideoPager[] realTimeVideoPagers=new RealTimeVideoPager[3];
    /**
     * Pages of the playback pager: index 0 is the web search page and index 1 is the file list
     * that onData fills.
     */
    private BasePager[] pagers;
    private static final int LOGINUSER = 17;
    /**
     * Set when a stream address arrives and cleared by the playback toggle. The content() method
     * waits on it, so it is volatile and read across threads.
     */
    private volatile boolean isPlay=false;
    /**
     * Seek bar position when a drag starts, compared in onStopTrackingTouch to set dir.
     */
    private int prePos=0;
    private boolean dir=true;
    /**
     * Tab the page last reported: 2 is file playback and 3 is real-time video. -1 means none yet,
     * so the first tab report always runs the switch code.
     */
    private int mFooterSelected=-1;
    private static final int PLAYVIDEO=19;
    private ImageView mImageView;
    /**
     * True once a stream reports opened. Only then does a tap on the playback surface show the
     * control bar.
     */
    private boolean isOpen=false;
    /**
     * Real-time page whose pagers currently show video. It is updated only at the end of
     * onPageSelected, so during the switch it still names the old page.
     */
    private int mPagerSelected=0;
    /**
     * Becomes true when the user accepts mobile-data playback once; later checks skip the prompt
     * for the rest of the activity's life.
     */
    private boolean isWifiPay=false;
    public boolean isReady=false;
    /**
     * Message ids for the 60 s heartbeat, the playback clock tick and the delayed end-of-playback
     * close.
     */
    private static final int HEARTBEAT=1888;
    private static final int PLAY_BACK_TIME=0x29a;
    private static final int PLAY_BACK_FINISH=0x378;

    private String[] permissions={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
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
    private ImageView ivToFloatView ,mImageViewTalkBack;
    private Button btnStopTalk;
    /**
     * Size and H.264 MIME type used to configure the playback decoder when its surface is created.
     */
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final String MIME_TYPE = "video/avc";
    /**
     * mMediaCodec decodes playback video onto mPlayBackSv; mMcVoice decodes A-law audio that
     * playAudio then writes to audioTrack.
     */
    private MediaCodec mMediaCodec ,mMcVoice;
    private TextView tvShowTalkTime;
    private Timer mTalkTimeTimer;
    private Dialog mDialogTalkBack;
    private TimerTask mTalkTimerTask;
    /**
     * Session id of the talk channel, taken from a type-7 reply. onData compares each reply with
     * it to detect the talk start confirmation.
     */
    private String mTalkSession;
    private ImageView mGifView;
    private TextView mTvShowTlakTime;
    private String mVoiceAddress;
    private LinearLayout mLinearLayout;
    private PopupWindow mPwAddRecord;
    private TextView mTvContent;
    private TextView mTvCancle;
    private TextView mTvSure;
    private TextView mTvTitle;
    private View views;
    private TextView mTalkTimeStatus;
    private RelativeLayout mLayoutPlyback;
    private SurfaceView mPlayBackSv;
    private LinearLayout mLayoutControl;
    private ToggleButton mToggleBackVideoPlay;
    private SeekBar mSeekBar;
    private TextView mNowTimeTv;
    private TextView mEndTimeTv;
    private CustomViewPager mPlaybackViewPager;
    private TextView rightTv;
    private TextView leftTv;
    /**
     * File that playback is running from. Its begintime is the base for the playback clock and for
     * seeks.
     */
    private BackFile.ListFile mListFile;
    private Search mSearch;
    private String apkName;
    private Vehicle mVehicle;
    private User mUser;
    /**
     * Channel numbers parsed from the vehicle's cameraLine. A page's slot i maps to
     * chnnel2[pageIndex + i], where pageIndex is 0, 4 or 8.
     */
    private String[] chnnel2 = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found first because initData adds a callback to mPlayBackSv, and the JsApi
        // created in initViews is needed by WebViewPager and checkFilePermission.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initData();
        initFloatView();
        showFloatView();
        //开启三个放视频的Viewpager
        realTimeVideoPagers[0] = new RealTimeVideoPager(this,this);
        realTimeVideoPagers[1] = new RealTimeVideoPager(this,this);
        realTimeVideoPagers[2] = new RealTimeVideoPager(this,this);
        mRealtimeViewPager.setAdapter(new RealTimeVideoAdapter(realTimeVideoPagers));
        mRealtimeViewPager.addOnPageChangeListener(this);
//      开启文件回放的两个Viewpager
        pagers= new BasePager[]{new WebViewPager(this,mJsApi),new BackFilePager(this)};
        mPlaybackViewPager.setAdapter(new RealTimeVideoAdapter(pagers));
        // Runs before the page loads, so the location service starts before the page can ask for
        // positions.
        checkFilePermission();
        mDWebView.loadUrl("file:///android_asset/index.html");
        mImageView.setImageResource(R.mipmap.welcome_yueshan);
        // The update check runs on every creation and shows its popup only when the server reports
        // a higher version.
        checkUpdate();
    }

    /**
     * 判断时时音频  实时对讲等权限
     */
    private void checkFilePermission() {

        // Asks for all four permissions together when any one of storage, coarse location, phone
        // state or microphone is missing.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(MainActivity.this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO
            }, REQUEST_ACCESS_COARSE_LOCATION);
        }
        // Started whether or not the permissions were granted; the request above answers later
        // through onRequestPermissionsResult.
        mJsApi.startLocationService();
    }

    // 连接通信服务  音频  视频服务
    private void initData() {
        // Binding is asynchronous, so dataService, videoService and voiceService stay null until
        // the matching onServiceConnected runs. Calls made before that hit a null field.
        Intent i = new Intent(MainActivity.this,DataService.class);
        bindService(i, dataConnection, MainActivity.this.BIND_AUTO_CREATE);
        Intent intent = new Intent(this,VideoService.class);
        bindService(intent, videoConnection, BIND_AUTO_CREATE);
        Intent iVoice = new Intent(this,VoiceService.class);
        bindService(iVoice, voiceConnection, BIND_AUTO_CREATE);
        MediaFormat mediaFormat=MediaFormat.createVideoFormat(MIME_TYPE,VIDEO_WIDTH,VIDEO_HEIGHT);
        // Parameter-set byte arrays built here; the decoder below is configured from mediaFormat
        // alone.
        byte[] header_sps={0, 0, 0, 1, 103, 66, 0, 20, -107, -88, 88, 37, -112};
        byte[] header_pps = {0, 0, 0, 1, 104, -50, 60, -128};
        try {
            mMediaCodec =MediaCodec.createDecoderByType(MIME_TYPE);//创建解码器
            mMcVoice = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
            // The video decoder can only be configured once a surface exists, so it is configured
            // and started in surfaceCreated and stopped when the surface goes away.
            mPlayBackSv.getHolder().addCallback(new SurfaceHolder.Callback(){
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mMediaCodec.configure(mediaFormat,holder.getSurface(),null,0);
                    mMediaCodec.start();
                }
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    try {
                        mMediaCodec.stop();
                    }catch (Exception e){
                        e.printStackTrace();
                        // If stop fails the decoder reference is dropped, so onDestroy skips its
                        // release and playVideo would get a null codec.
                        mMediaCodec = null;

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 8000 Hz mono A-law matches the audio format that playAudio receives for type 1 frames.
        MediaFormat mediaFormatVoice = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, 8000, 1);
        mMcVoice.configure(mediaFormatVoice,null,null,0);
        mMcVoice.start();

        // The same 8000 Hz mono 16-bit format serves all three audio paths. The buffer is four
        // times the minimum to absorb network jitter between writes.
        int minBufSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        int minBuf = minBufSize*4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuf,
                AudioTrack.MODE_STREAM );
        // The track starts playing at once; each later write is heard as soon as its data fills
        // the buffer.
        audioTrack.play();
        // A single G726 state is kept across frames, since the decoder depends on prior samples;
        // onVoice and content() share it.
        mBitstream_state_s = G726_32k.g726_init();
    }

    // 得到控件
    private void initViews(){
        mDWebView = (DWebView)findViewById(R.id.webview);
        mImageWelcome= (ImageView) this.findViewById(R.id.splash);
        mLayoutRealTime=(LinearLayout)findViewById(R.id.layout_realtime);
        mRealtimeViewPager= (CustomViewPager) findViewById(R.id.realtime_video_viewpager);
        mToggleRealtimePlay= (ToggleButton) findViewById(R.id.toggle_realtime_play);
        mImageViewTalkBack =(ImageView)findViewById(R.id.img_talk_back);
        // Same view as mImageWelcome; this reference sets the welcome image in onCreate while the
        // other hides it when the page finishes loading.
        mImageView= (ImageView) this.findViewById(R.id.splash);
        mLayoutPlyback= (RelativeLayout) findViewById(R.id.layout_playback);
        mPlayBackSv = (SurfaceView) findViewById(R.id.playback_sv);
        mLayoutControl = (LinearLayout) findViewById(R.id.layout_control);
        mToggleBackVideoPlay = (ToggleButton) findViewById(R.id.toggle_fileback);
        mSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        mNowTimeTv = (TextView) findViewById(R.id.tv_time_now);
        mEndTimeTv = (TextView) findViewById(R.id.tv_time_max);
        this.mPlaybackViewPager= (CustomViewPager) findViewById(R.id.playback_viewpager);
        rightTv = (TextView) findViewById(R.id.rightTv);
        leftTv = (TextView) findViewById(R.id.leftTv);
        mToggleBackVideoPlay.setOnClickListener(this);
        mToggleRealtimePlay.setOnClickListener(this);
        mImageViewTalkBack.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mDWebView.getSettings().setAllowFileAccess(true);
        // Enables remote debugging of web content in every WebView of the process.
        DWebView.setWebContentsDebuggingEnabled(true);
        this.mJsApi= new JsApi(this);
        mDWebView.addJavascriptObject(mJsApi,null);
        mDWebView.setWebViewClient(new mWebViewClient());
        mDWebView.getSettings().setDomStorageEnabled(true);
        mDWebView.getSettings().setUseWideViewPort(true);
        mDWebView.getSettings().setLoadWithOverviewMode(true);
        mDWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        //获取Viewpager的布局参数 设置具体屏幕比
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        // Integer division runs first, so a 1920-pixel screen gives 1920/5 = 384 and then 384*3 =
        // 1152 pixels, three fifths of the height.
        params.height= CommonUtil.getScreenHeight(this)/5*3;
        mRealtimeViewPager.setLayoutParams(params);
        mPlayBackSv.setOnClickListener(this);
        // Placeholder image shown until setWidthHeight clears the background two seconds after the
        // first playback frame.
        this.mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
        this.audioRecorder = new AudioRecorder(this);
        mPlaybackViewPager.setVisibility(View.GONE);
        // Label for the starting page; onPageSelected rewrites both arrows as the user swipes.
        rightTv.setText("1-4路>");
        rightTv.setVisibility(View.VISIBLE);
    }
    // 确认弹窗
    public AlertDialog showAlert(String title, String message, DialogInterface.OnClickListener onPositive,
                                 DialogInterface.OnClickListener onNegative) {
        // Positive button reads "connect" and negative "cancel"; a null listener just closes the
        // dialog.
        return  new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("连接", onPositive)
                .setNegativeButton("取消", onNegative)
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first denied entry, so at most one toast appears however many permissions
        // were refused.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    private DataService dataService;
    private VideoService videoService;
    private VoiceService voiceService;

    /**
     * Fired by DataService when its connection drops. Connect restarts the service with this same
     * callback, so later drops prompt again; cancel ends the process.
     */
    private OnDataCallBack onDisconnect=new OnDataCallBack(){
        @Override
        public void onData(String data) {
            // The service calls back off the UI thread, and dialogs must be created on the UI
            // thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("视频连接断开", "需要重新连接视频服务,保证正常使用",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dataService.start(MainActivity.this, onDisconnect);
                                }
                            },new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            });
                }
            });
        }
    };
    private ServiceConnection dataConnection  = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            dataService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is started as soon as it is bound, and the first heartbeat is queued 60
            // s later. After that the HEARTBEAT case reschedules itself.
            dataService = ((DataService.DataBinder) binder).getService();
            dataService.start(MainActivity.this,onDisconnect);
            MainActivity.this.handler.sendEmptyMessageDelayed(HEARTBEAT,60*1000);
        }
    };
    private ServiceConnection videoConnection  = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            videoService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            videoService = ((VideoService.DataBinder) binder).getService();
            // VideoService gets this activity as its callback, so decoded stream data comes back
            // through onVideo.
            videoService.init(MainActivity.this);
        }
    };

    /******************************数据部分*********************************/

    /**
     * web 加载完毕后
     */
    @Override
    public void onWebFinishLoad() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The splash image covers the web view until the page signals that it has finished
                // loading.
                mImageWelcome.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 从列表界面进入到播放界面
     * @param index
     */
    @Override
    public void onHeaderViewToPlayView(final String index) {
        // Any running stream is closed before switching tabs, so the old session never keeps
        // pushing into the new screen.
        if(isPlay){
            closeVideo();
        }
        // The page sends the tab as text; 2 is playback and 3 is real-time. A non-numeric value
        // throws NumberFormatException here.
        final int selected=Integer.parseInt(index);
        // Repeating the current tab does nothing beyond the close above.
        if(mFooterSelected!=selected) {
            // Leaving real-time resets its toggle and the visible page's placeholder. Going to
            // playback also puts its surface on top, since a SurfaceView would otherwise draw
            // behind the window.
            if (mFooterSelected == 3 && selected != 3) {
                this.runOnUiThread(new Runnable() {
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
            // Leaving playback closes its stream and session.
            if (mFooterSelected == 2 && selected != 2) {
                closeVideo();
            }
            mFooterSelected = selected;

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the selected tab's containers stay visible: playback shows its layout,
                    // pager and surface, and real-time shows its pager area.
                    mLayoutPlyback.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlaybackViewPager.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mPlayBackSv.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
                    mLayoutRealTime.setVisibility(selected == 3 ? View.VISIBLE : View.GONE);
                    if(selected==2){
                        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
                        // A null tag marks the surface as not yet sized, so the next playback
                        // frame calls setWidthHeight again.
                        mPlayBackSv.setTag(null);
                    }
                    if(selected==3){
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                }
            });
        }
    }

    /**
     * 选中车辆回调
     * @param vehicleInfo 车牌号 各种类型等
     */
    @Override
    public void onGetVehicleInfo(Vehicle vehicleInfo) {
        // A null vehicle only clears the selection; the pagers keep showing whatever they had.
        if(vehicleInfo==null){
            mVehicle=null;
        }else{
            // Swiping between pages is allowed only when there are more than four channels. For
            // example "[1,2,3,4,5]" gives five channels and enables it.
            chnnel2 = getCameraChannels(vehicleInfo.cameraLine);
            LogUtil.i("onGetVehicleInfo",vehicleInfo.cameraLine);
            if(chnnel2.length>4){
                mRealtimeViewPager.setScanScroll(true);
            }
            else {
                mRealtimeViewPager.setScanScroll(false);
            }
            mVehicle=vehicleInfo;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mFooterSelected==3){
                        mRealtimeViewPager.setCurrentItem(0);
                    }
                    mPlaybackViewPager.setCurrentItem(0);
                    // A new vehicle stops the current stream, so frames from the old vehicle never
                    // reach the pagers.
                    if(videoService.isPlay) {
                        closeVideo();
                        realTimeVideoPagers[mPagerSelected].defultBackground();
                    }
                }
            });
        }

    }

    /**
     * 登录用户回调
     */
    @Override
    public void onGetUserInfo(User userInfo) {
        if (userInfo != null) {
            // Marked unregistered until a type-3 reply arrives in onData. Registration runs on a
            // worker thread because it talks to the network.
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

    private String[] getCameraChannels(String cameraLine){
        // Null, empty and "[]" all give an empty array, which makes returnNum 0 so no channel is
        // requested.
        if(cameraLine==null||"".equals(cameraLine)||"[]".equals(cameraLine)){
            return new String[0];
        }
        // Drops the first and last characters and splits on commas, so "[1,2,3]" gives
        // {"1","2","3"}. Spaces after commas stay in the parts and would break the later parseInt.
        return (cameraLine.substring(1,cameraLine.length()-1)).split(",");
    }

    /**
     * 进入视频播放，播放当前已选中的车辆
     * @param vehicle 未使用
     */
    @Override
    public void onPlayVideo(final Vehicle vehicle) {
        // Works on the stored selection, not the argument; a null stored vehicle throws here.
        Vehicle mVehicle=this.mVehicle;
        if("".equals(mVehicle.terminalNo))return ;
        chnnel2 = getCameraChannels(mVehicle.cameraLine);
        if(chnnel2.length>4){
            mRealtimeViewPager.setScanScroll(true);
        }
        else {
            mRealtimeViewPager.setScanScroll(false);
        }
        this.mVehicle=mVehicle;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setVisibility(View.VISIBLE);
            }
        });
        if(TextUtils.isEmpty(mVehicle.terminalNo))return;
        this.mVehicle=mVehicle;
        if(mVehicle!=null&&!TextUtils.isEmpty(mVehicle.terminalNo)) {
            // When a stream is already running, slots with no session get a close request and the
            // video socket is shut before the new request starts.
            if(videoService.isPlay){
                // Compares the field with a local copied from it, so this always returns while a
                // stream is running.
                if(this.mVehicle.vid==mVehicle.vid)return;
                for (int i = 0; i < session.length; i++) {
                    if(TextUtils.isEmpty(session[i])){
                        dataService.realMediaCtrl(mVehicle,0, session[i], mUser, codeType, chnnel[i]);
                    }
                }
                if(videoService!=null){
                    videoService.closeSocket();
                    if(videoService.handler[0]!=null) {
                        videoService.handler[0].removeCallbacksAndMessages(null);
                    }
                }
            }
            this.mVehicle=mVehicle;
            checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null tag lets the first frame in onVideo close the loading dialog.
                            showProgressDialog();
                            mToggleRealtimePlay.setTag(null);
                            mToggleRealtimePlay.setChecked(true);
                            for (int i = 0; i < 4; i++) {
                                realTimeVideoPagers[mPagerSelected].controlPlay(i,true);
                            }
                        }
                    });
                    // Requests go out on a worker thread, so the pause between them for one
                    // vehicle type does not block the UI.
                    new Thread() {
                        @Override
                        public void run() {
                            int index = -1;
                            // Page 0, 1 and 2 start at list offsets 0, 4 and 8. With 6 channels on
                            // page 1, returnNum gives 2 and chnnel2[4] and chnnel2[5] are
                            // requested.
                            if (mRealtimeViewPager.getCurrentItem() == 0) {
                                index = 0;
                            } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                                index = 4;
                            } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                                index = 8;
                            }
                            for (int i = 0; i < returnNum(); i++) {
                                try {
                                    if("GA系列".equals(MainActivity.this.mVehicle.type))sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dataService.realMediaReq(mUser, MainActivity.this.mVehicle, Integer.parseInt(chnnel2[index + i]), 1);
                            }
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * WebView Title隐藏效果
     * @param hight
     */
    @Override
    public void onSearchHight(boolean hight) {
        // Uses 251 dp versus 90 dp top margin for the real-time area, and -162 dp versus 0 for its
        // pager, depending on whether the page header is expanded.
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) mLayoutRealTime.getLayoutParams();
        params.topMargin= DimensionUtils.dip2px(this, hight?251:90);
        LinearLayout.LayoutParams params1 =(LinearLayout.LayoutParams) mRealtimeViewPager.getLayoutParams();
        params1.topMargin= DimensionUtils.dip2px(this, hight?-162:0);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutRealTime.setLayoutParams(params);
                mRealtimeViewPager.setLayoutParams(params1);
                // On the real-time tab the video area is hidden while the header is expanded and
                // shown again when it collapses.
                if (mFooterSelected==3){
                    if (hight){
                        mLayoutRealTime.setVisibility(View.GONE);
                    }else {
                        mLayoutRealTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }
    /**
     * 侧边栏显示时平移实时视频布局
     */
    @Override
    public void onDrawIsShow(boolean isShow) {
        final ObjectAnimator realTimeMove;
        // Slides the real-time area one screen width right when the drawer opens and back to 0
        // when it closes, over 400 ms.
        if (isShow){
            realTimeMove= ObjectAnimator.ofFloat(mLayoutRealTime,"translationX",0,CommonUtil.getScreenWidth(this));
        }else{
            realTimeMove= ObjectAnimator.ofFloat(mLayoutRealTime,"translationX",CommonUtil.getScreenWidth(this),0);
        }
        realTimeMove.setDuration(400);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                realTimeMove.start();
            }
        });
    }

    /**
     * 文件查询系列
     * @param search
     */
    @Override
    public void onVideoFileSearch(final Search search) {
        // The checks run in a fixed order: no vehicle, then a type that cannot play video, then
        // offline (state other than 1 or 2), then ACC not 0. Only the first failure is shown.
        if (mVehicle == null) {
            ToastUtil.showShort( "请选择车辆!");
        } else {
            mSearch = search;
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            }
            else if(mVehicle.state!=1&&mVehicle.state!=2) {
                ToastUtil.showShort("该设备不在线!");
            }
            else if(!(mVehicle.ACC==0)) {
                ToastUtil.showShort("该设备当前ACC已关闭!");

            }
            else {
                // The search is sent right away, and the field is cleared so it does not linger.
                // The result comes back as a type-4 reply in onData.
                dataService.videoFileSearch(mSearch, mVehicle, mUser);
                mSearch = null;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any running playback is closed, and the surface goes back to its
                        // placeholder before the new list loads.
                        if(videoService.isPlay){
                            closeVideo();
                            mPlayBackSv.setTag(null);
                            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
                        }
                        MainActivity.this.showProgressDialog();
                    }
                });
            }
        }
    }

    /**
     * 未选择车辆
     */
    @Override
    public void onNoVeh() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showLong("请选择车辆!");
            }
        });
    }

    /**
     * 选择车辆后通过地图导航
     * @param locationInfo 车位置信息 位置，转向，坐标等
     * @param peoLatLng 人的坐标位置
     */
    @Override
    public void onNavigation(LocationInfo locationInfo, LatLng peoLatLng) {
        // The vehicle point is always built, so only a missing person position reaches the
        // "loading" toast below.
        LatLng carLatLng=new LatLng(locationInfo.lat,locationInfo.lon);
        if (!CommonUtil.isNetworkConnected(this)){
            ToastUtil.showShort("网络异常，请确认您的网络是否正常");
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则开启
        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            ToastUtil.showLong("请开启GPS功能");
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        if(peoLatLng==null||carLatLng==null) {
            ToastUtil.showShort("数据加载中，请稍后重试");
        } else {
            // Both points go to the navigation screen as extras named peoLatLng and vehLatlng.
            Intent i = new Intent(this, GPSNaviActivity.class);
            i.putExtra("peoLatLng", peoLatLng);
            i.putExtra("vehLatlng", carLatLng);
            startActivity(i);
        }

    }

    /**
     * 浮窗对讲
     */
    @Override
    public void onIntercom() {

        // Talk needs the microphone. Without it the permission is requested and talk does not
        // start; the user must trigger it again after granting.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(MainActivity.this, new String[]
                    {Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        else {
            openTalkBack(mVehicle);
        }
    }

    /**
     * webview加载index.html
     */
    @Override
    public void onToView() {
        // Switches the web view to a page stored under the app's file path instead of the bundled
        // asset page.
        mDWebView.loadUrl("file://"+ IContants.FILE_PATH+"/download/dist/index.html");
    }

    @Override
    public void onScreen(boolean screen, int channel) {

    }

    /**
     * Holds text that failed to parse as JSON. onData prepends it to the next chunk so a reply
     * split across two reads can still be parsed.
     */
    private String errStr =null;
    private OnDownloadResultListener mDownloadListner=new OnDownloadResultListener() {
        @Override
        public void onSuccessResult() {

        }

        @Override
        public void onErrorResult() {

        }
    };

    /**
     * 与数据服务通信的回传数据
     * @param data 返回的数据
     */
    @Override
    public void onData(String data) {
        LogUtil.i("接收到数据:" + data);
        String info = "";
        Map<String ,Object> map=null;
        if(errStr!=null){
            // For example a chunk {"session":"a", fails and is stored; the next chunk "status":1}
            // is appended to it and the joined text parses.
            data=errStr+data;
        }
        try {
            // Gson maps JSON numbers to Double in an untyped map, which is why status is cast to
            // Double below.
            map = new Gson().fromJson(data, new TypeToken<HashMap<String , Object >>() {}.getType());
            if(errStr!=null){
                errStr=null;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            errStr=data;
        }
        if(map!=null) {
            // The reply type is looked up by session in the data service's table; sessions it does
            // not know fall to 0 and take the default branch.
            Integer type = dataService.typeMap.get(map.get("session"));
            if(type==null){
                type=0;
            }
            // A reply on the talk session with status 1, other than the close confirmation, starts
            // the voice stream and the talk clock. A second such reply would schedule the same
            // TimerTask again, which Timer rejects with an exception.
            if(map.get("session").equals(mTalkSession)&&((Double)map.get("status"))==1&&
                    !("关闭对讲成功").equals(map.get("info"))) {
                openVoice(mVoiceAddress,mChannel);
                mTalkTimeTimer.schedule(mTalkTimerTask,0,1000);
                isOnChat = true;
            }
            switch (type) {
                case 1:
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    // Status 2 carries a stream address whose second underscore-separated field is
                    // the channel number.
                    if (((Double) map.get("status")) == 2) {
                        //截取video_address的字符串 存放到Session[i]
                        String videoAddress = (String) ((LinkedTreeMap)map.get("media_address")).get("video_address");
                        videoAddress.split("_");
                        //截取字符串 转换为通道号
                        String[] temp = videoAddress.split("_");
                        int channel = Integer.parseInt(temp[1]);
                        // The channel is turned into its position in chnnel2 and folded to a slot
                        // 0-3 on its page. Position 5 is above 3, so it becomes slot 1.
                        channel=CommonUtil.indexOf(chnnel2,channel);
                        isPlay = true;
                        if(channel>7){
                            channel=channel-8;
                        }
                        else if(channel>3){
                            channel=channel-4;
                        }
                        // Session is stored per slot so closeVideo, onPageSelected and the info
                        // routing below can find it.
                        session[channel] = (String) map.get("session");
                        openVideo(videoAddress,channel);
                        LogUtil.i("onDataChnnel",channel+"");
                        // Records terminal_channel_0 for the heartbeat, e.g. "T1_6_0"; type is
                        // always 1 in this branch, so the suffix is 0.
                        openedVideo[channel] = temp[0] + "_" + temp[1] + "_" +(type== 1?0:2);
                    } else {
                        // Any other status than 1 is a failure. The dialog closes and its info is
                        // toasted only on the playback tab; elsewhere the loop below shows it in
                        // the pager slot.
                        if (((Double) map.get("status")) != 1) {
                            info = (String) map.get("info");
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancelProgressDialog();
                                }
                            });
                            if(mFooterSelected != 2)break;
                            ToastUtil.showShort(info);
                            return ;
                        }

                    }
                    break;
                case 2:
                    break;
                case 3:
                    // A type-3 reply confirms registration; openVideo checks this flag before
                    // sending.
                    dataService.isRegist = true;
                    info = (String) map.get("info");
                    break;
                case 4:
                    // The whole reply is parsed again as a BackFile. A non-empty list goes to the
                    // file-list page and that page is shown.
                    BackFile backFile=new Gson().fromJson(data,BackFile.class);
                    if(backFile.listFile!=null&&backFile.listFile.size()>0) {
                        ((BackFilePager)pagers[1]).updateData(backFile.listFile);
                        mPlaybackViewPager.setCurrentItem(1);
                    }
                    else ToastUtil.showShort("没有查询到数据");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    break;
                case 5:
                    if ("打开成功".equals(map.get("info"))) {
                        isOpen = true;
                    }
                    if (((Double) map.get("status")) == 2) {
                        //截取video_address的字符串 存放到Session[i]
                        String videoAddress = (String) ((LinkedTreeMap)map.get("media_address")).get("video_address");
                        videoAddress.split("_");
                        //截取字符串 转换为通道号
                        String[] temp = videoAddress.split("_");
                        int channel = Integer.parseInt(temp[1]);
                        // Type 5 uses raw channel numbers, not list positions. 130 becomes 3 and
                        // then slot 2; 6 becomes 2 and then slot 1; 12 becomes 4 and then slot 3.
                        if(channel>=128)channel=channel-127;
                        if(channel>8)channel=channel-8;
                        if(channel>4)channel=channel-4;
                        isPlay = true;
                        channel--;
                        session[channel] = (String) map.get("session");
                        openVideo(videoAddress,channel);
                        // Suffix here is 2, since type is 5.
                        openedVideo[channel] =  temp[0] + "_" + temp[1] + "_" +(type== 1?0:2);
                    } else {
                        if (((Double) map.get("status")) != 1) {
                            info = (String) map.get("info");
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancelProgressDialog();
                                }
                            });
                            if(mFooterSelected != 2)break;
                            ToastUtil.showShort(info);
                            return ;
                        }

                    }
                    break;
                case 7:
                    // The talk session and audio address are stored until the confirmation reply
                    // on the same session triggers openVoice.
                    mTalkSession = (String) map.get("session");
                    mVoiceAddress = (String) ((LinkedTreeMap)map.get("media_address")).get("audio_address");
                    // One vehicle type talks on channel 1 and every other type on channel 36; the
                    // heartbeat uses the matching numbers.
                    if("GA系列".equals(mVehicle.type)) {
                        mChannel = 1;
                    }
                    else mChannel = 36;
                    break;
                default:
                    info = (String) map.get("info");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                        }
                    });
                    if(mFooterSelected != 2)break;
                    ToastUtil.showShort(info);
                    return ;

            }
        // The reply's info text goes to whichever of the four slots on the current page holds that
        // session; replies from other sessions leave the pagers unchanged.
        for(int i=0;i<4;i++){
            if(session[i]!=null&&session[i].equals(map.get("session"))){
                realTimeVideoPagers[mRealtimeViewPager.getCurrentItem()].setInfo(i,info);
            }
        }

    }
    }

    /**
     * 数据服务返回视频数据
     * @param video
     * @param channel 通道号
     * @param type
     */
    @Override
    public void onVideo(byte[] video, int channel, int type) {

        // Frames that arrive after a close are dropped, and the video service's pending messages
        // are cleared so no more are delivered.
        if (!videoService.isPlay){
            if (videoService.handler[0] != null)
                videoService.handler[0].removeCallbacksAndMessages(null);
        }
        else if(mFooterSelected==2&&channel>100000){
                if(type == 0){
                    // Elapsed seconds for the clock: with channel 200125 and begintime 171200000
                    // ms, 200125 - 28800 - 171200 = 125, which shows as 02:05.
                    int time = channel-28800-(int)(mListFile.begintime/1000);
                    Message msg = new Message();
                    msg.what = PLAY_BACK_TIME;
                    msg.obj=time;
                    handler.sendMessage(msg);
                }
                // Marks the stream as opened, so taps on the surface now toggle the control bar.
                isOpen=true;
                content(type, channel, 20, video, true);
        }
        else{
            // Channel 128 frames of audio types 1 and 3 are played through content(), then still
            // passed on to the pager below.
            if(channel==128&&type==3||channel==128&&type==1) {
                content(type, channel, 20, video, true);
            }
            channel=CommonUtil.indexOf(chnnel2,channel);
            if(channel>7){
                channel=channel-8;
            }
            else if(channel>3){
                channel=channel-4;
            }
            // A null tag means the first frame since a request; it closes the loading dialog once,
            // and the false tag stops later frames from doing it again.
            if(mToggleRealtimePlay.getTag()==null){
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                });
                mToggleRealtimePlay.setTag(false);
            }
            // The frame goes to the pager of the page that requested the stream, using the folded
            // slot.
            realTimeVideoPagers[mPagerSelected].content(type,channel,20,video);
            LogUtil.i("channel", channel+"");
        }
    }

    private MediaCodec.BufferInfo audioBufferInfo;
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private int audioInputBufferIndex;
    private int audioOutputBufferIndex;
    private byte[] audioPcmData;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer audioOutputBuffer;

    @Override
    public void onVoice(byte[] voice, int channel, int type) {
        byte[] speechData;
        int len;
        // Type -1 carries no audio. Types 1-3 pick A-law through MediaCodec, G726 32 kbit/s, or
        // ADPCM; any other type is ignored.
        if(type == -1)return;
        // Output buffer for the G726 and ADPCM decoders; the number of bytes they return is what
        // gets written to the track.
        speechData = new byte[1520];
        switch (type){
            case 1:
                playAudio(mMcVoice,voice);
                break;
            case 2:
                len = G726_32k.decoder(mBitstream_state_s,speechData, voice, 0, voice.length);
                audioTrack.write(speechData,0,len);
                break;
            case 3:
                  len = Adpcm.decoder(voice, 0, voice.length, speechData);

                audioTrack.write(speechData,0,len);
                break;

        }
    }

    public void playAudio(MediaCodec mediaCodec,byte[] sps) {

        audioInputBuffers = mediaCodec.getInputBuffers();
        // Zero timeout: when no input buffer is free the frame is dropped instead of waiting.
        audioInputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (audioInputBufferIndex >= 0) {
            audioInputBuffer = audioInputBuffers[audioInputBufferIndex];
            audioInputBuffer.clear();
            audioInputBuffer.put(sps, 0, sps.length);
            // 将需要解码的数据传入源buffer队列
            mediaCodec.queueInputBuffer(audioInputBufferIndex, 0, sps.length, System.currentTimeMillis()/1000, 0);
        }


        // 开始解码
        audioOutputBuffers = mediaCodec.getOutputBuffers();
        audioBufferInfo = new MediaCodec.BufferInfo();
        audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        // Drains every output buffer that is ready now; a negative index (none ready or a format
        // change) ends the loop until the next frame.
        while (audioOutputBufferIndex >= 0) {
            audioPcmData = new byte[audioBufferInfo.size];
            audioOutputBuffer= audioOutputBuffers[audioOutputBufferIndex];
            audioOutputBuffer.get(audioPcmData);// BufferIndex
            audioOutputBuffer.clear();// 数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
            audioTrack.write(audioPcmData,0,audioPcmData.length);
            // Each buffer must be released back to the codec, or it runs out of buffers and stops
            // returning output.
            mediaCodec.releaseOutputBuffer(audioOutputBufferIndex, true);
            audioOutputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    private void openVoice(String address ,int channel){
        // The voice service opens the talk audio stream for the given channel and address.
        voiceService.start(channel,address);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_talk_back:
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        Toast.makeText(this, "请开通麦克风权限，否则无法正常使用对讲！", Toast.LENGTH_SHORT).show();
                    }
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]
                            {Manifest.permission.RECORD_AUDIO}, REQUEST_ACCESS_COARSE_LOCATION);
                }
                else {
                    openTalkBack(mVehicle);
                }
                break;
            case R.id.playback_sv:
                // Before a stream has opened, taps on the surface do nothing. After that each tap
                // toggles the bar and restarts its 5 s hide timer.
                if(isOpen){
                    mLayoutControl.setVisibility(mLayoutControl.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    handler.removeMessages(CONTROL_HINT);
                    handler.sendEmptyMessageDelayed(CONTROL_HINT, 5*1000);
                }
                break;
            case R.id.toggle_fileback:
                // The toggle state feeds isPlay, which content() waits on during playback, so
                // unchecking pauses decoding of new frames.
                isPlay=((ToggleButton) v).isChecked();
                handler.removeMessages(CONTROL_HINT);
                handler.sendEmptyMessageDelayed(CONTROL_HINT, 5*1000);
                break;
            case R.id.toggle_realtime_play:
                int height=mRealtimeViewPager.getHeight();
                boolean isChecked=((ToggleButton) v).isChecked();
                LogUtil.i("onCheckedChanged");
                if(isChecked) {
                    if (mVehicle == null) {
                        ToastUtil.showShort("请选择车辆!");
                        ((ToggleButton) v).setChecked(false);
                        break;
                    } else {
                        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog();
                                MainActivity.this.runOnUiThread(new Runnable() {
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
                                        // Same page offsets as in onPlayVideo. The sleeps run
                                        // inside this UI runnable, 150 ms for one vehicle type and
                                        // 50 ms otherwise, spacing the requests.
                                        for (int i = 0; i < returnNum(); i++) {
                                            try {
                                                if("GA系列".equals(mVehicle.type)){
                                                    Thread.sleep(150);
                                                }
                                                else {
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
                }
                else if(!isChecked) {
                    // Closing sends close requests for open sessions and restores the page's
                    // placeholder images.
                    closeVideo();
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            realTimeVideoPagers[mPagerSelected].defultBackground();
                        }
                    });
                }
                // Runs after either branch, so the slot play controls match the toggle even when
                // the vehicle check stops the request.
                for (int i = 0; i < 4; i++) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i,isChecked);
                }
                break;
        }
    }
    /**
     * Number of channels to request on the current page. With 3 channels it is 3 on any page; with
     * 6 it is 4 on page 0 and 2 on page 1; with 10 it is 2 on page 2 and 4 otherwise.
     */
    private int returnNum(){
        int i=0;
        if(chnnel2.length<4) {
            i=chnnel2.length;
        }
        else if(chnnel2.length<8) {
            if (mRealtimeViewPager.getCurrentItem() == 0) {
                i = 4;
            }else if (mRealtimeViewPager.getCurrentItem() == 1) {
                i = chnnel2.length-4;
            }
        }
        else {
            if (mRealtimeViewPager.getCurrentItem() == 2) {
                i = chnnel2.length-8;
            }
            else {
                i = 4;
            }
        }
        return i;
    }
    private Dialog progressDialog;

    /**
     * One entry per slot, read by the heartbeat to list open streams; an empty string means the
     * slot is closed.
     */
    private String[] openedVideo={"","","",""};//用来控制 视频是否已经打开
    private   int[] chnnel=new int[4];//推流视频通道
    private  String[] session =new String[4]; //推流视频对应session
    private Map<String,String> session2=new HashMap<String, String>();//推流视频对应session
    private int mChannel = 0;

    /**************************对讲部分*******************************/

    private void initFloatView(){

        // Builds the floating talk badge: a rounded coloured box with the logo above a running
        // time label.
        int i = getResources().getColor(R.color.talk_gif);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(15);
        gradientDrawable.setColor(i);
        gradientDrawable.setBounds(15,15,15,15);
        mLinearLayout = new LinearLayout(getApplicationContext());
        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.talk_gif));

        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER);
        mLinearLayout.setBackgroundDrawable(gradientDrawable);
        mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(100,100));

        ImageView view = new ImageView(getApplicationContext());
        view.setImageResource(R.mipmap.talk_logo);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(80, 80);
        mLinearLayout.addView(view, localLayoutParams);
        mTvShowTlakTime = new TextView(getApplicationContext());
        mTvShowTlakTime.setText("00:00");
        mTvShowTlakTime.setGravity(Gravity.CENTER);
        mTvShowTlakTime.setTextSize(12);
        mTvShowTlakTime.setTextColor(getResources().getColor(R.color.antique_white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(mTvShowTlakTime,params);
        // Tapping the badge hides it and reopens the talk dialog, which stays alive between hides.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatWindow.get().hide();
                showDialogTalkBack();
            }
        });

    }

    private void showFloatView(){
        // The floating window is built once here and only shown or hidden afterwards; onDestroy
        // destroys it.
        FloatWindow
                .with(getApplicationContext())
                .setView(mLinearLayout)
                .setWidth(130)                               //设置控件宽高
                .setHeight(130)
                .setX(100)                                   //设置控件初始位置
                .setY(100)
                .setDesktopShow(true)                        //桌面显示
                .setFilter(false, MainActivity.class, GPSNaviActivity.class)
                .setMoveType(3,50,50)
                .setMoveStyle(500, new BounceInterpolator())
                .setViewStateListener(mViewStateListener)    //监听悬浮控件状态改变
                .setPermissionListener(mPermissionListener)  //监听权限申请结果
                .build();

    }

    private ServiceConnection voiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceService = ((VoiceService.DataBinder) service).getService();
            // The voice service reports audio back through onVoice.
            voiceService.init(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }
    };

    private AudioTrack audioTrack;

    /**
     * 开启对讲
     * @param vehicle 车辆
     */
    public void openTalkBack(Vehicle vehicle){
        // Stores the given vehicle as the current selection before checking it, so a null argument
        // clears the selection.
        mVehicle = vehicle;

        if(mVehicle!=null&&mVehicle.terminalNo!=null) {
            // Talk is refused for offline devices (state other than 1 or 2), for the type that
            // cannot talk, and when ACC is not 0.
            if (mVehicle.state != 1 && mVehicle.state != 2) {
                ToastUtil.showShort("该设备不在线!");
            } else if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能对讲!");
            } else if (!(mVehicle.ACC == 0)) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FloatWindow.get().hide();
                        showDialogTalkBack();
                    }
                });
            }
        }
        else {
            ToastUtil.showShort("请选择车辆!");
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case CONTROL_HINT:
                    mLayoutControl.setVisibility(View.GONE);
                    break;
                case TIMEOUT:
                    // Only acts if the loading dialog is still showing after 30 s; the play toggle
                    // is reset so the user can retry.
                    if(progressDialog.isShowing()){
                        cancelProgressDialog();
                        mToggleRealtimePlay.setChecked(false);
                        ToastUtil.showShort("请求超时,请重试");
                    }

                    break;
                case HEARTBEAT:
                    String str="";
                    // On playback the heartbeat names only the last open slot; on real-time it
                    // joins all open slots with "|", e.g. "T1_1_0|T1_2_0".
                    if(mFooterSelected==2) {
                        for (int i = 0; i < 4; i++) {
                            if(!TextUtils.isEmpty(openedVideo[i])){
                                str=openedVideo[i];
                            }
                        }
                    }
                    else if(mFooterSelected==3) {
                        for (int i = 0; i < 4; i++) {
                            if(!TextUtils.isEmpty(openedVideo[i]))
                            str=str+openedVideo[i]+"|";
                        }
                            if(str.length()>0){
                                str= str.substring(0,str.length()-1);
                            }
                    }
                    // During talk the string is replaced by the talk channel, 1 or 36 by type,
                    // with suffix 3. Any video entry is dropped from this beat.
                    if(MainActivity.this.isOnChat) {
                        if("GA系列".equals(mVehicle.type)) {
                            str = mVehicle.terminalNo + "_1_3";
                        }
                        else if("GF-1078".equals(mVehicle.type)){
                            str = mVehicle.terminalNo + "_36_3";
                        }
                    }
                    dataService.cmdReqHeart(mUser,str);
                    // Each heartbeat queues the next one, so removing all handler messages stops
                    // the chain unless it is re-queued.
                    MainActivity.this.handler.sendEmptyMessageDelayed(HEARTBEAT,60*1000);

                    break;
                case PLAY_BACK_TIME:
                    int time = (Integer) msg.obj;
                    int m  = time /60;
                    int s = time %60;
                    // Splits seconds into zero-padded minutes and seconds: 125 gives 2 and 5,
                    // shown as 02:05.
                    String timeStr = (m<10? "0"+m:m+"")+":"+(s<10? "0"+s:s+"");
                    mNowTimeTv.setText(timeStr);
                    mSeekBar.setProgress(time);
                    // At the last or second-to-last second, the close is scheduled 1 s later; each
                    // new tick there pushes it back again.
                    if(time == mSeekBar.getMax()-1||time == mSeekBar.getMax()){
                        this.removeMessages(PLAY_BACK_FINISH);
                        this.sendEmptyMessageDelayed(PLAY_BACK_FINISH,1000);
                    }
                    break;
                case PLAY_BACK_FINISH:
                    closeVideo();
                    mPlayBackSv.setTag(null);
                    mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
                    ToastUtil.showShort("播放结束");
                    break;
            }

        }
    };

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    // Dismiss can throw if the window is already gone, for example after the
                    // activity has stopped.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * @description 当前界面加载动画等待框
     */
    public void showProgressDialog() {
        // One dialog is reused. Its content is rebuilt only when it is not showing, so repeated
        // calls while loading do not restart the timeout.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);

        }
        if(!progressDialog.isShowing()) {
            progressDialog.setContentView(R.layout.dialog_loading);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            ImageView imageView = (ImageView) progressDialog
                    .findViewById(R.id.id_iv_loading);
            Animation animationRotate = AnimationUtils.loadAnimation(this,
                    R.anim.sw_rotate);
            animationRotate.setInterpolator(new LinearInterpolator());
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(animationRotate);
            imageView.animate();
            TextView textView = (TextView) progressDialog
                    .findViewById(R.id.id_tv_loadingmsg);
            textView.setText("视频加载中...");
            progressDialog.show();
            handler.removeMessages(TIMEOUT);
            // Each new load replaces any earlier timeout with a fresh 30 s one.
            handler.sendEmptyMessageDelayed(TIMEOUT,30*1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Streams are closed when the activity leaves the screen, so sessions are not left open on
        // the server; the placeholder of the visible tab is restored.
        if (videoService != null && videoService.isPlay) {
            closeVideo();
            if (mFooterSelected == 3) {
                realTimeVideoPagers[0].defultBackground();
            }
            else if(mFooterSelected == 2) {
                mPlayBackSv.setTag(null);
                mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
            }
        }
    }

    private void closeVideo() {
        // Page offset 0, 4 or 8, used to rebuild channel numbers for the real-time close requests.
        int index = -1;
        if (mRealtimeViewPager.getCurrentItem() == 0) {
            index = 0;
        } else if (mRealtimeViewPager.getCurrentItem() == 1) {
            index = 4;
        } else if(mRealtimeViewPager.getCurrentItem() == 2) {
            index = 8;
        }
        if (videoService != null) {
            // The socket is shut and pending frames cleared first, so no frame arrives after
            // isPlay is cleared.
            videoService.closeSocket();
            if (videoService.handler[0] != null) {
                videoService.handler[0].removeCallbacksAndMessages(null);
            }
            videoService.isPlay=false;
        }
        // Only slots with a session are closed. The playback tab sends one recording stop per
        // session; the real-time tab sends a stream close with the slot's channel from chnnel2.
        for (int i = 0; i < returnNum(); i++) {
            if(!TextUtils.isEmpty(session[i])){
                if(mFooterSelected==2&&mListFile!=null) {
                    dataService.devRecCtrl(mListFile,mVehicle,mUser,2);
                }
                else if(mFooterSelected==3){
                    dataService.realMediaCtrl(mVehicle,0, session[i], mUser, codeType, Integer.parseInt(chnnel2[index+i]));
                }
                else {
                    if(mListFile!=null) {
                        dataService.devRecCtrl(mListFile,mVehicle,mUser,2);
                    }
                    dataService.realMediaCtrl(mVehicle,0, session[i], mUser, codeType, chnnel[i]);
                }
                // Clearing the session lets a later close or page switch skip this slot.
                session[i]=null;
            }
        }
                // Resets the heartbeat list and the opened flag, so the next heartbeat reports no
                // video.
                openedVideo=new String[]{"", "", "", ""};
                isOpen=false;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToggleRealtimePlay.setChecked(false);
                mPlayBackSv.performClick();
            }
        });
                // A null tag re-arms the first-frame handling in onVideo for the next request.
                mToggleRealtimePlay.setTag(null);
    }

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

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Start offset in chnnel2 of the page being shown: 0, 4 or 8. The labels show which
        // channel ranges lie to each side.
        int channel=-1;
        if (position==0){
            leftTv.setVisibility(View.GONE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("5-8路>");
            channel=0;
        }
        else if (position==1){
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("9-12路>");
            leftTv.setText("<1-4路");
            channel=4;
        }else if (position==2){
            leftTv.setVisibility(View.VISIBLE);
            rightTv.setVisibility(View.GONE);
            leftTv.setText("<5-8路");
            channel=8;
        }
        //切换上下页清除Handler消息
        if(mVehicle==null){
            ToastUtil.showShort("请选择车辆!");
        }else {
            // Without a vehicle nothing was playing, so only the toast is shown. This branch
            // assumes videoService is already bound.
            videoService.handler[0].removeCallbacksAndMessages(null);
            // Sessions are reset before the close loop, so those close requests carry null
            // sessions with the old page's channel numbers index+1 to index+4.
            session = new String[4];
            videoService.closeSocket();
            mToggleRealtimePlay.setTag(null);
            int index = -1;
            if (mPagerSelected == 0) {
                index = 0;
            } else if (mPagerSelected == 1) {
                index = 4;
            } else if (mPagerSelected == 2) {
                index = 8;
            }
            realTimeVideoPagers[mPagerSelected].defultBackground();
            for (int i = 0; i < 4; i++) {
                dataService.realMediaCtrl(mVehicle,0, session[i], mUser, codeType, (index +   i + 1));
                //上下页切换控制界面
                realTimeVideoPagers[position].controlPlay(i,true);
            }
            // returnNum already reads the new page, so with 6 channels, moving to page 1 requests
            // chnnel2[4] and chnnel2[5].
            for (int i = 0; i < returnNum(); i++) {
                try {
                    if("GA系列".equals(mVehicle.type)){
                        Thread.sleep(150);
                    }
                    else {
                        Thread.sleep(50);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (videoService.isPlay) {
                    realTimeVideoPagers[mPagerSelected].controlPlay(i,true);
                }
                dataService.realMediaReq(mUser,mVehicle,Integer.parseInt(chnnel2[channel+i]),1);
            }
            showProgressDialog();
            // Updated last so the close and controlPlay calls above still point at the old page.
            mPagerSelected=position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //用来统计返回事件的时间
    private long mExitTime=0;

    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFail() {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends a stream close for every slot, including empty ones, before the services are
        // unbound; dataService must still be bound.
        if(mVehicle!=null) {
            for (int i = 0; i < session.length; i++) {
                dataService.realMediaCtrl(mVehicle,0, session[i], mUser, codeType, chnnel[i]);
            }
        }
        unbindService(dataConnection);
        unbindService(videoConnection);
        unbindService(voiceConnection);
        handler.removeCallbacksAndMessages(null);
        // The track and both codecs are released here, so no frame may be decoded after this
        // point.
        audioTrack.release();
        if(mMediaCodec!=null) {
            mMediaCodec.release();
        }
        if(mMcVoice!=null) {
            mMcVoice.release();
        }
        FloatWindow.get().hide();
        FloatWindow.destroy();
    }

    /***********************************************************/

    /**
     * 显示对讲弹窗
     */
    private void  showDialogTalkBack(){
        // The first call sends the talk request and builds the dialog. Later calls only reshow it,
        // until the stop button clears it.
        if(mDialogTalkBack==null){
            dataService.realTalkBack(mUser,mVehicle,2);
            mDialogTalkBack = new Dialog(this,R.style.edit_AlertDialog_style);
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
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mDialogTalkBack.onWindowAttributesChanged(lp);
            mDialogTalkBack.show();
            mTalkTimeTimer = new Timer();

            // Recording starts as soon as the dialog opens. Its chunks go to the voice service
            // through onRecording even before talk is confirmed.
            if(audioRecorder.getStatus()== AudioRecorder.Status.STATUS_NO_READY){
                String fileName = new SimpleDateFormat("yyyyMMddhhmmss")
                        .format(new Date());
                audioRecorder.createDefaultAudio(fileName);
                audioRecorder.startRecord();
            }

            //定时器
            mTalkTimerTask= new TimerTask() {
                int talkSeconds = 0;
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            talkSeconds ++;
                            tvShowTalkTime.setText(CommonUtil.getStringTime(talkSeconds));
                            mTvShowTlakTime.setText(CommonUtil.getStringTime2(talkSeconds));
                        }
                    });

                }
            };
        }else{

            mDialogTalkBack.show();
        }
    }

    private void openVideo(String data, int channel){
        // Starts the video stream for one slot at the address from the reply.
        videoService.start(channel,data);
    }

    /**
     * 打开单个通道的视频
     * @param channel 当前页内的通道序号
     */
    public void openVideo(final int channel){
        if(mVehicle==null){
            ToastUtil.showShort("请选择车辆!");
        }else {
            // Sends the registration again when the flag is set; the single-channel request
            // follows right after.
            if(dataService.isRegist){
                dataService.register(mUser);
            }
            // While a stream is running, the tapped slot is only marked as playing and no new
            // request is sent.
            if(videoService.isPlay){
                mToggleRealtimePlay.setChecked(true);
                realTimeVideoPagers[mPagerSelected].controlPlay(channel,true);
            }else {
                int index = -1;
                if (mRealtimeViewPager.getCurrentItem() == 0) {
                    index = 0;
                } else if (mRealtimeViewPager.getCurrentItem() == 1) {
                    index = 4;
                } else if (mRealtimeViewPager.getCurrentItem() == 2) {
                    index = 8;
                }
                // Page 2 exists only for 8 or more channels, so a tap there with fewer gets a
                // toast.
                if(index==8&&chnnel2.length<8){
                    ToastUtil.showShort("该通道没有视频！");
                }else {
                    final int finalIndex = index;
                    checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgressDialog();
                            mToggleRealtimePlay.setChecked(true);
                            realTimeVideoPagers[mPagerSelected].controlPlay(channel,true);
                            // Last argument is 0 for a single-slot request, where the page-wide
                            // requests send 1.
                            dataService.realMediaReq(mUser,mVehicle,Integer.parseInt(chnnel2[finalIndex+channel]),0);
                        }
                    });
                }
            }
        }
    }

    /**
     * 检查车辆状态，非WiFi网络时提示流量
     */
    private void checkVehicleStateAndIsWifi(final DialogInterface.OnClickListener onClickListener){
        // A null vehicle does nothing at all. The checks run in order: unsupported type, offline,
        // ACC, already accepted data use, mobile network prompt, then Wi-Fi.
        if(mVehicle!=null){
            if ("GPRS-部标".equals(mVehicle.type)) {
                ToastUtil.showShort("该设备不能播放视频!");
            }
            else if(mVehicle.state!=1&&mVehicle.state!=2) {
                ToastUtil.showShort("该设备不在线!");
            }
            else if(!(mVehicle.ACC==0)) {
                ToastUtil.showShort("该设备当前ACC已关闭!");
            }
            else if(isWifiPay){
                // Called with a null dialog and which = 1; the callers ignore both.
                onClickListener.onClick(null,1);
            }
            else if(!WifiSupport.isWifi(getApplicationContext())){
                showAlert("手机流量观看", "您正在使用手机流量观看,播放将产生流量费用,是否继续播放?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting once skips the prompt for all later plays.
                                isWifiPay=true;
                                onClickListener.onClick(dialog,which);
                            }
                        },null);
            }
            else {
                onClickListener.onClick(null,1);
            }
        }
    }

    /**
     * 对讲点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ivToFloatView:
                    // Hides the dialog without ending the call; the floating badge keeps the timer
                    // visible.
                    mDialogTalkBack.hide();
                    FloatWindow.get().show();
                    break;
                case R.id.btnStopTalk:
                    FloatWindow.get().hide();
                    // TimerTask.cancel returns false when the task was never scheduled or already
                    // cancelled, for example when talk was never confirmed. In that case the Timer
                    // is cancelled as well.
                    if(!mTalkTimerTask.cancel()){
                        mTalkTimerTask.cancel();
                        mTalkTimeTimer.cancel();
                    }
                    mDialogTalkBack.dismiss();
                    // Clearing the dialog makes the next open send a new talk request and build a
                    // fresh dialog and timer.
                    mDialogTalkBack = null;

                    if(audioRecorder.getStatus() ==AudioRecorder.Status.STATUS_START) {
                        audioRecorder.stopRecord();
                    }
                    // Ends the talk session on the server (code 4), closes the voice socket and
                    // clears the flag that switches the heartbeat to talk.
                    dataService.realTalkBackCtrl(mVehicle, 4, mTalkSession, mUser, codeType);
                    voiceService.closeSocket();
                    isOnChat = false;
                    break;
            }
        }
    };

    private AudioRecorder audioRecorder;

    @Override
    public void onRecording(byte[] data, int begin, int end) {
        // The whole recorded buffer is sent with the current vehicle; begin and end are not used.
        voiceService.sendVoiceMsg(data,mVehicle);
    }

    @Override
    public void finishRecord() {

    }
    private boolean isOnChat;
    G726_state_s mBitstream_state_s;

    /**
     * 请求备份文件
     * @param listFile
     */
    public void requestBackFile(final BackFile.ListFile listFile){
        // Any running playback is closed first, so two file streams never run at once.
        if(videoService.isPlay){
            closeVideo();
            mPlayBackSv.setTag(null);
            mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);
        }
        checkVehicleStateAndIsWifi(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataService.videoFile(listFile,mVehicle,mUser);
                mToggleBackVideoPlay.setChecked(true);
                // Length in whole seconds: begintime 1000000 ms and endtime 1185000 ms give 185 s,
                // shown as 03:05, and 185 becomes the seek bar maximum.
                int time =(int) ((listFile.endtime/1000) - (listFile.begintime/1000));
                int m  = time /60;
                int s = time %60;
                String timeMax = (m<10? "0"+m:m+"")+":"+(s<10? "0"+s:s+"");
                mEndTimeTv.setText(timeMax);
                mNowTimeTv.setText("00:00");
                mSeekBar.setMax(time);
                mListFile=listFile;
                showProgressDialog();
            }
        } );
    }

    public void playVideo(MediaCodec mediaCodec, byte[] sps) {
        // 拿到输入缓冲区,用于传送数据进行解码
        inputBuffers = mediaCodec.getInputBuffers();

        // 获取返回一个有效输入buffer的索引
        inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            // 清空缓存
            inputBuffer.clear();
            // 开始为buffer填充数据
            inputBuffer.put(sps, 0, sps.length);
            // 将填充好了的数据送去解码，第四个参数为时间戳
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sps.length, System.currentTimeMillis()/1000, 0);
        }

        // 开始解码
        bufferInfo = new MediaCodec.BufferInfo();
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            // 有可用的输出buffer
            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    private int inputBufferIndex;
    private int outputBufferIndex;
    private ByteBuffer inputBuffer;

    /**
     * Synchronized, so frames from different threads are decoded one at a time and the decoders
     * never see interleaved input.
     */
    public synchronized void content(int type, int channel, int frameRate, byte[] result, boolean isVoice) {
        // On the playback tab this spins until isPlay is true, so a paused toggle holds the
        // calling thread and, through the lock, every other caller.
        while (!isPlay && mFooterSelected==2){}
        switch (type){
            case 0:
                // A null tag means the surface has not been sized for this stream; type 20 fills
                // the screen width.
                if(mPlayBackSv.getTag() == null){
                    setWidthHeight(mPlayBackSv,20);
                }
                try {
                    // Waits 58 ms per video frame before decoding, which paces playback at about
                    // 17 frames per second.
                    Thread.sleep(58);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playVideo(mMediaCodec,result);
                break;
            case 1:
                // Only channel 0 audio flagged as voice is decoded here.
                if(channel==0&&isVoice)playAudio(mMcVoice,result);
                break;
            case 2:
            case 3:
                if(!isVoice)return;
                // Output buffer for one decoded frame; the decoder's returned length is written to
                // the track.
                byte[] buf = new byte[1280];

                int len;
                if(type==2) {
                    len = G726_32k.decoder(mBitstream_state_s, buf, result, 0, result.length);
                }
                else if (type==3) {
                    len = Adpcm.decoder(result, 0, result.length, buf);
                }
                else return;
                audioTrack.write(buf,0,len);
                break;
        }
    }

    private void setWidthHeight(final SurfaceView surfaceView, final int type){
        double videoWidth = 1;
        double videoHeight = 1;
        LogUtil.i("type:" + type);
        // Picks a source aspect for each size code; only the ratio height/width is used below, and
        // unknown codes keep 1:1.
        switch (type) {
            case 0:

                videoWidth = 176.00;
                videoHeight = 120;
                break;
            case 1:

                videoWidth = 176.00;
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
                videoWidth = 213.30;
                videoHeight = 120;
                break;
            case 5:
                videoWidth = 213.30;
                videoHeight = 120;
                break;
            case 6:
                videoWidth = 192;
                videoHeight = 108;
                break;
            case 18:
                videoWidth = 320.00;
                videoHeight = 240;
                break;
            case 19:
                videoWidth = 240.00;
                videoHeight = 160;
                break;
            case 20:
                videoWidth = 352.00;
                videoHeight = 240;
                break;
            case 21:
                videoWidth = 1.00;
                videoHeight = 1;
                break;
        }
        final double finalVideoHeight = videoHeight;
        final double finalVideoWidth = videoWidth;
        new Thread() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams ps = surfaceView.getLayoutParams();
                        // Code 20 fills the screen width minus 5: on a 1080-pixel screen that is
                        // 1075 wide and 1080*240/352 = 736 high. Code 21 shrinks to 1x1, and other
                        // codes use half the width.
                        if (type == 20) {
                            ps.width = CommonUtil.getScreenWidth(MainActivity.this) - 5;
                            ps.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) * (finalVideoHeight / finalVideoWidth));
                        }
                        else if (type == 21) {
                            ps.width = 1;
                            ps.height = 1;
                        }
                        else {
                            ps.width = CommonUtil.getScreenWidth(MainActivity.this) / 2 - 5;
                            ps.height = (int) (CommonUtil.getScreenWidth(MainActivity.this) / 2 * (finalVideoHeight / finalVideoWidth));
                        }
                        cancelProgressDialog();
                        surfaceView.setLayoutParams(ps);
                        surfaceView.setVisibility(View.VISIBLE);
                        mLayoutControl.setOnClickListener(MainActivity.this);
                    }
                });
                try {
                    // The placeholder stays for 2 s after sizing so the surface does not show
                    // black before decoded frames arrive.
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
            }
        }.start();
        // Marks the surface as sized, so later frames skip this method.
        surfaceView.setTag(false);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Starting a drag closes the stream. Clearing all handler messages also drops the
        // heartbeat, so it is re-queued at once.
        if(videoService.isPlay){
            closeVideo();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(HEARTBEAT,60*1000);
        }
        prePos = seekBar.getProgress();
        handler.removeMessages(CONTROL_HINT);
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // A seek re-requests the file from the dropped position; the surface goes back to its
        // placeholder and is resized on the first new frame.
        controlBackVideo(seekBar.getProgress());
        dir=seekBar.getProgress()>prePos;
        showProgressDialog();
        handler.removeMessages(CONTROL_HINT);
        handler.sendEmptyMessageDelayed(CONTROL_HINT, 5*1000);

        mPlayBackSv.setTag(null);
        mPlayBackSv.setBackgroundResource(R.mipmap.def_video_yueshan2);

    }

    private void controlBackVideo(int progress){
        // Works on a copy so the stored file keeps its original begintime, which the clock and
        // later seeks use as the base.
        BackFile.ListFile listFile = mListFile != null ? (BackFile.ListFile) mListFile.clone() : null;
        if(listFile!=null){
            // Progress is in seconds: dragging to 60 moves the request start 60000 ms past the
            // file start.
            listFile.begintime+=progress*1000;
            dataService.videoFile(listFile,mVehicle,mUser);
            mToggleBackVideoPlay.setChecked(true);
        }
    }

    private JsApi mJsApi;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            // Asks the page whether it is at its root. Only then do two back presses within 2000
            // ms finish the activity; the first press only shows a toast.
            mDWebView.callHandler("PageGoBack", new OnReturnValue<Boolean>() {
                @Override
                public void onValue(Boolean retValue) {
                    if(retValue){
                        if (System.currentTimeMillis() - mExitTime > 2000) {
                            ToastUtil.showShort("再按一次退出程序");
                            mExitTime = System.currentTimeMillis();
                        } else finish();
                    }
                }
            });

        }
        return false;
    }

    private void checkUpdate() {
        String url = "http://203.0.113.10:8285/";
        TrackingRequest.sendRecordRequest(this, url, "", null, new TrackingRequest.SuccessResponseListener() {
            @Override
            public void onResponse(String result) {
                // Takes the text before the first closing tag, drops its first 8 characters and
                // splits on commas: field 1 is the version and field 2 the download URL.
                String[] info =result.split("</address>")[0].substring(8).split(",");
                // Versions are compared as numbers with the dots removed, so "1.2.3" becomes 123.
                long versonName = Long.valueOf(info[1].replace(".","").trim());
                String downloadUrl = info[2];
                long mVersonName = Long.valueOf(CommonUtil.getCurrentVersionName(MainActivity.this).replace(".","").trim());
                if(mVersonName<versonName){

                    showPopupWindow("温馨提示", "检测到新版本，是否更新？", new View.OnClickListener() {
                        @

                        Override
                        public void onClick(View v) {
                            Intent it = new Intent(getApplicationContext(),DownloadService.class);
                            it.putExtra("downloadUrl",downloadUrl);
                            // The file name keeps the leading slash from the URL's last path
                            // segment.
                            it.putExtra("apkName",downloadUrl.substring(downloadUrl.lastIndexOf("/")));
                            it.putExtra("receiver",new DownloadReceiver(new Handler()));
                            startService(it);
                            mPwAddRecord.dismiss();
                            // Dismissing the popup does not restore the window dimming, so alpha
                            // is set back to 1 by hand.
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
                // A failed check is only printed; the app carries on without an update prompt.
                System.out.println(reason);

            }
        });
    }

    private void showPopupWindow(String title,String content,View.OnClickListener onClickListener ){
        views= LinearLayout.inflate(this,R.layout.dialog_common,null);
        mPwAddRecord=new PopupWindow(views,(int)(CommonUtil.getScreenWidth(this)*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        mTvTitle=(TextView) views.findViewById(R.id.dialog_common_title_tv);
        mTvContent=(TextView) views.findViewById(R.id.dialog_common_content_tv);
        mTvCancle=(TextView) views.findViewById(R.id.dialog_common_cancel_tv);
        mTvSure=(TextView) views.findViewById(R.id.dialog_common_certain_tv);
        mPwAddRecord.setOutsideTouchable(false);
        mPwAddRecord.setFocusable(false);
        mPwAddRecord.setContentView(views);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to 20% while the popup shows; cancel and confirm each set it
        // back to 1.
        lp.alpha = 0.2f;
        getWindow().setAttributes(lp);
        mPwAddRecord.showAtLocation(views, Gravity.CENTER,0,0);
        mTvTitle.setText(title);
        mTvContent.setText(content);
        mTvSure.setOnClickListener(onClickListener);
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
    private  void downloadApk(String downloadUrl){
        // Download progress and outcome drive the popup's confirm button, which turns into an
        // install button once the file is saved.
        CommonUtil.DownLoadFile(downloadUrl, apkName, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                mTvSure.setEnabled(true);
                mTvSure.setText("安装");
                mTvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(IContants.FILE_PATH + "/" + apkName);
                        if(file.exists()){
                            // From API 24 the file must go through the FileProvider authority with
                            // read permission granted. From API 26 the app also needs the
                            // install-unknown-apps permission, or the user is sent to that setting
                            // first.
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri contentUri=FileProvider.getUriForFile(MainActivity.this,"com.galravio.bysk_yueshan.fileProvider",file);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    boolean hasInstallPermission =  getPackageManager().canRequestPackageInstalls();
                                    if (!hasInstallPermission) {
                                        ToastUtil.showShort("请允许安装未知应用！");
                                        startInstallPermissionSettingActivity();
                                        return;
                                    }
                                }
                            }else{
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            File dir = new File(IContants.FILE_PATH);
                            if(dir.exists()){
                                CommonUtil.deleteDirWihtFile(dir);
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
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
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
                // Rounds the percentage: current 512 of total 2048 gives 0.25*100*1000 = 25000,
                // and 25000/1000 = 25, shown as 25%.
                mTvContent.setText("已下载"+Math.round(current/(float)total*100*1000)/1000+"%");
            }
        });


    }

    /**
     * 安装应用的权限申请
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:com.galravio.bysk_yueshan");
        // Opens the settings page where the user can let this package install other apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private class mWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any TLS certificate error cancels the load, so pages with invalid certificates are
            // not shown.
            handler.cancel();
        }
    }
}
