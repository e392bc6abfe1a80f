/*
 * Connects the UI to a TCP media server. start() stores two callbacks and opens SocketTCP with the
 * handler below. After that, each public request method builds a /v3/... command string, logs it
 * with the token masked, and sends it as UTF-8 bytes. Video and playback requests first call
 * register(), and many requests tag a fresh random session in typeMap with a REQUEST_TYPE_
 * constant. Socket events come back through the handler, which updates isConnect and isRegist,
 * reports failures to onDisconnect, and splits replies before passing them to callBack. Clients
 * get the instance through DataBinder.getService().
 */
package com.galravio.bysk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.socket.SocketTCP;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 功能: 处理socket请求
 */

public class DataService extends Service {

    /**
     * Request kinds stored as values in typeMap, keyed by the session id sent with each request.
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    public static final int REQUEST_TYPE_REGISTER = 3;
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;
    public static final int REQUEST_TYPE_HEARTBEAT = 6;
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    /**
     * Returned from onBind, so a bound client can cast it to DataBinder and reach this service
     * directly.
     */
    public Binder iBinder = new DataBinder();
    /**
     * Receives every server reply after splitData has cut it into single {...} objects; while it
     * is null, replies are dropped.
     */
    private OnDataCallBack callBack;
    /**
     * Called with an empty string when connecting fails or the connection drops; start() must set
     * it before the socket reports either event.
     */
    private OnDataCallBack onDisconnect;
    private SocketTCP socketTCP;
    /**
     * Guards register() and cmdReqHeart(): registration is sent only while false, and heartbeats
     * only while true.
     */
    public boolean isRegist = false;
    public boolean isConnect = false;
    /**
     * Maps each generated session UUID to the REQUEST_TYPE_ constant of the request that carried
     * it.
     */
    public Map<String, Integer> typeMap = new HashMap<>();
    /**
     * 通知UI的使用的Handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://连接成功
                    isConnect = true;
                    LogUtil.i("连接成功");
                    break;

                case 2: //连接失败
                    LogUtil.i("连接失败");
                    // A failed connect does not change isConnect or isRegist here; only code 7
                    // clears them.
                    onDisconnect.onData("");
                    break;

                case 7: //连接已断开！
                    // Clearing isRegist makes the next register() call send a fresh registration
                    // after a reconnect.
                    isRegist = false;
                    isConnect = false;
                    LogUtil.e("连接已断开!");
                    onDisconnect.onData("");
                    break;

                case 6: //接收到服务端信息
                    try {
                        byte[] bt = (byte[]) msg.obj;
                        // Decodes with the platform default charset, while outgoing requests are
                        // encoded as UTF-8.
                        String data = new String(bt);
                        splitData(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1000: //退出程序
                    System.exit(0);
                    break;
            }
        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Local-binding pattern: the binder hands out the service object itself, so callers use its
     * public methods and fields in the same process.
     */
    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }

    /**
     * Must run before any request method, because socketTCP stays null until this line. Each call
     * replaces both callbacks and builds a new SocketTCP.
     */
    public void start(OnDataCallBack callBack, OnDataCallBack onDisconnect) {
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        socketTCP = new SocketTCP("203.0.113.10:8900", handler);
    }

    /**
     * socket返回数据回调,由于部分收到的信息是{}{}样式的,需要先将信息拆分
     *
     * @param data 服务端返回的数据
     */
    private void splitData(String data) {
        // Replies are discarded while callBack is null.
        if (callBack != null) {
            if (!data.contains("}{")) {
                callBack.onData(data);
            } else {
                // Splitting on "}{" strips the braces at each seam, so they are put back by
                // position. For example, "{a}{b}{c}" splits into "{a", "b" and "c}", which are
                // rebuilt as "{a}", "{b}" and "{c}".
                String[] temp = data.split("\\}\\{");
                for (int i = 0; i < temp.length; i++) {
                    String tem = temp[i];
                    if (i == 0) {
                        tem = tem + "}";
                    } else if (i == temp.length - 1) {
                        tem = "{" + tem;
                    } else {
                        tem = "{" + tem + "}";
                    }
                    callBack.onData(tem);
                }
            }
        }
    }

    /**
     * 日志中隐藏token
     */
    private static String hideToken(String data, User user) {
        // Replaces every occurrence of the sid with "***". The empty check matters because
        // String.replace with an empty target would insert "***" between every character.
        return TextUtils.isEmpty(user.sid) ? data : data.replace(user.sid, "***");
    }

    public void openVideo(User uiUser, Vehicle uiVehicle, int clickChannel, String[] streamType) {
        if (!isRegist) {
            register(uiUser);
        }
        // Opens a single request on channel 8 when clickChannel is nonzero, otherwise on channel
        // 4, always with stream type 1.
        int channel = clickChannel != 0 ? 8 : 4;
        realMediaReq(uiUser, uiVehicle, channel + 0, 1);
    }

    public void switchVideo(User uiUser, Vehicle uiVehicle, int clickChannel, String[] streamType) {
        // Sends one request per entry of streamType on consecutive channels after the base. With
        // clickChannel 1 and four entries, channels 5, 6, 7 and 8 are requested; with clickChannel
        // 0, channels 1 to 4.
        int channel = clickChannel != 0 ? 4 : 0;
        for (int i = 0; i < streamType.length; i++) {
            realMediaReq(uiUser, uiVehicle, channel + i + 1, 1);
        }
    }

    public void test(User uiUser, Vehicle uiVehicle, int clickChannel, int mCurrentStream) {
    }

    public void realMediaReq(User user, Vehicle vehicle, int channel, int streamType) {
        // Is a no-op once isRegist is true, so repeated opens do not re-register.
        register(user);
        int protocolType = 1;
        // The vehicle type string decides the protocol: "GA系列" selects 2, and anything else,
        // including null, keeps 1.
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        String uuid = UUID.randomUUID().toString();
        typeMap.put(uuid, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        // Parameters are concatenated without encoding, and the command ends with ';'.
        String data = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&datatype=" + streamType + "&codetype=1&clientType=2&token=" + user.sid + "&session=" + uuid + "&username=" + user.name + "&protocolType=" + protocolType + ";";
        LogUtil.i("发送数据:" + hideToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void register(User user) {
        if (!isRegist) {
            String uuid = UUID.randomUUID().toString();
            typeMap.put(uuid, REQUEST_TYPE_REGISTER);
            // The sid is sent twice, as both token and userkey, and the session is tagged
            // REQUEST_TYPE_REGISTER.
            String data = "/v3/register.do?token=" + user.sid + "&clientType=2&session=" + uuid + "&username=" + user.name + "&userkey=" + user.sid + ";";
            try {
                socketTCP.sendMsg(data.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 实时视频控制
     *
     * @param vehicle  车辆信息
     * @param ctrlcmd  控制指令 2：切换码流 3：暂停 4：继续 5：关闭
     * @param session  session
     * @param user     账号
     * @param codetype 编码方式 1：主码流 2：子码流
     */
    public void realMediaCtrl(Vehicle vehicle, int ctrlcmd, String session, User user, int codetype, int channel) {
        // Builds its own session UUID for the request instead of using the session argument.
        String uuid = UUID.randomUUID().toString();
        typeMap.put(uuid, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }

        String data = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&protocolType=" + protocolType + "&channel=" + channel + "&ctrlcmd=" + ctrlcmd + "&datatype=0&codetype=" + codetype + "&clientType=2&token=" + user.sid + "&session=" + uuid + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + hideToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回传文件查询
     */
    public void videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        String uuid = UUID.randomUUID().toString();
        typeMap.put(uuid, REQUEST_TYPE_BACK_FILE_SEARCH);
        //添加网络请求时的参数
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> mMap = new HashMap<>();
        mMap.put("device", vehicle.terminalNo);	    //【必选】String 终端号
        mMap.put("channel", search.ChannelSelection);	 //【必选】Integer 通道号 1-4、5-8、9-12、13-16
        long startTime = 0;
        long endTime = 0;
        try {
            // Joins the day and the time with a space to match "yyyy-MM-dd HH:mm" in the device's
            // default time zone, then converts epoch milliseconds to seconds. If either parse
            // fails, neither begintime nor endtime is added, because both puts follow the second
            // parse.
            startTime = dateFormat.parse(search.time + " " + search.startTime).getTime() / 1000;
            endTime = dateFormat.parse(search.time + " " + search.endTime).getTime() / 1000;
            mMap.put("begintime", startTime);//【必选】long 开始时间(GA 填具体时间、 GB 填 0 即可)
            mMap.put("endtime", endTime); //【必选】long 结束时间(GA 填具体时间、 GB 填 0 即可)
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mMap.put("alarmSign", 0); //【可选】byte[32] 报警标志 0-31  0 代表查询所有
        mMap.put("datatype", 1);   //【必选】Integer 数据类型 1：音视频 2：音频 3：视频 4：报警
        mMap.put("codetype", 1);   //【必选】Integer 码流类型 1：主码流 2：子码流
        mMap.put("storgetype", 0);   //【必选】Integer 存储类型 0:主服务器 1:灾备
        mMap.put("clientType", 2);   //【必选】Integer 请求源类别：serverType.PC
        mMap.put("token", user.sid);	 //【必选】String Token 是通过登录接口返回的 不能为空
        mMap.put("session", uuid);	 //【必选】String Session 是随机的 不能为空
        if ("GA系列".equals(vehicle.type)) {
            mMap.put("protocolType", 2); //【可选】2：JT/T GA
        } else {
            mMap.put("protocolType", 1); //【可选】1：JT/T GB
        }
        mMap.put("username", user.name);
        // The request path plus whatever query string CommonUtil.getParams builds from mMap.
        String data = "/v3/devRecordQuery.do" + CommonUtil.getParams(mMap);
        LogUtil.i("发送数据:" + hideToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击文件，拉取文件
     *
     * @param listFile
     * @param vehicle
     * @param user
     */
    public void videoFile(BackFile.ListFile listFile, Vehicle vehicle, User user) {
        register(user);
        String uuid = UUID.randomUUID().toString();
        typeMap.put(uuid, REQUEST_TYPE_BACK_FILE_OPEN);
        //添加网络请求时的参数
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> mMap = new HashMap<>();
        mMap.put("device", vehicle.terminalNo);//【必选】String 设备号 (必须要有)
        mMap.put("channel", listFile.channel);//【必选】Integer 通道号 1-32  GA:1-8  GB:1-16  VISS:1-32(必须要有)
        // The file's times are held in milliseconds and the server takes seconds, so both are
        // divided by 1000.
        mMap.put("begintime", listFile.begintime / 1000);//【必选】Long 开始时间 时间戳 1970 开始的秒数(必须要有)
        mMap.put("endtime", listFile.endtime / 1000);//【必选】Long 结束时间 时间戳 1970 开始的秒数(必须要有)
        mMap.put("datatype", 4);//【必选】Integer 数据类型 1：音视频 2：音频 3：视频 4：报警(必须要有)
        mMap.put("codetype", 1);//【必选】Integer 码流类型 1：主码流 2：子码流 (必须要有)
        mMap.put("storgetype", 0);//【必选】Integer  0:主服务器 1:灾备
        mMap.put("clientType", 2);//【必选】Integer  请求源类别：
        mMap.put("token", user.sid);//【必选】String  Token 是通过登录接口返回的 不能为空(必须要有)
        mMap.put("session", uuid);//【必选】String  Session 是随机的 不能为空(必须要有)
        mMap.put("playspeed", 0);//【必选】Integer 倍数-8,-4,-2,-1,1,2,4,8 (必须要有)
        mMap.put("username", user.name);//【必选】String  用户名称 即用户账号(必须要有)
        if ("GA系列".equals(vehicle.type)) {
            mMap.put("protocolType", 2);
            // Only GA-type vehicles send the file name as startoff.
            mMap.put("startoff", listFile.fileName);
        } else {
            mMap.put("protocolType", 1);
        }
        String data = "/v3/devRecReq.do" + CommonUtil.getParams(mMap);
        LogUtil.i("发送数据:" + hideToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 控制视频回放
     *
     * @param file    文件信息
     * @param vehicle 车辆信息
     * @param user    账号
     * @param ctrlcmd 控制指令（0:结束 1：暂停 2：继续；3：定位 4:快进 5:后退 6:直播）
     */
    public void devRecCtrl(BackFile.ListFile file, Vehicle vehicle, User user, int ctrlcmd) {
        register(user);
        //添加网络请求时的参数
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> mMap = new HashMap<>();
        mMap.put("device", vehicle.terminalNo);//【必选】String 设备号 (必须要有)
        mMap.put("channel", file.channel);//【必选】Integer 通道号 1-32  GA:1-8  GB:1-16  VISS:1-32 (必须要有)
        // Always seeks to the file's start time, in seconds.
        mMap.put("seekpos", file.begintime / 1000);//【必选】Long 录像播放位置,时间戳 1970 开始的秒数
        mMap.put("ctrlcmd", ctrlcmd);//【必选】Integer 控制指令
        mMap.put("playspeed", 0);//【必选】Integer 倍数-8,-4,-2,-1,1,2,4,8 (必须要有)
        mMap.put("output", "json");//【可选】返回格式
        mMap.put("token", user.sid);//【必选】String  Token 是通过登录接口返回的 不能为空(必须要有)
        // This session is a UUID object rather than a string and is not recorded in typeMap, so
        // replies to this control command carry no REQUEST_TYPE_ entry.
        mMap.put("session", UUID.randomUUID());//【必选】String  Session 是随机的 不能为空(必须要有)
        mMap.put("username", user.name);//【必选】String  用户名称 即用户账号(必须要有)
        if ("GA系列".equals(vehicle.type)) {
            mMap.put("protocolType", 2);
        } else {
            mMap.put("protocolType", 1);
        }
        String data = "/v3/devRecCtrl.do" + CommonUtil.getParams(mMap);
        LogUtil.i("发送数据:" + hideToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳保持连接
     *
     * @param user   账号
     * @param devChn 请求的设备号及通道号，格式是：dev1:ch1， dev1:ch2 （可选，用于获取失败的实时视频）
     */
    public void cmdReqHeart(User user, String devChn) {
        // Heartbeats are sent only after registration. When isRegist is false, nothing is sent and
        // no session is recorded.
        if (isRegist) {
            String uuid = UUID.randomUUID().toString();
            typeMap.put(uuid, REQUEST_TYPE_HEARTBEAT);
            Map<String, Object> mMap = new HashMap<>();
            mMap.put("session", uuid);//【必选】用户登陆会话Session --(必须要有)
            mMap.put("token", user.sid);//【必选】用户登陆成功后token --(必须要有)
            // devChn is left out entirely when it is null or empty.
            if (!TextUtils.isEmpty(devChn)) {
                mMap.put("devChn", devChn);//【可选】设备号+通道号 格式 device:channel、多个设备号使用,分隔
            }
            String data = "/v3/cmdReqHeart.do" + CommonUtil.getParams(mMap);
            LogUtil.i("发送数据:" + hideToken(data, user));
            try {
                socketTCP.sendMsg(data.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 请求talkBack
     *
     * @param user
     * @param vehicle
     * @param streamType
     */
    public void realTalkBack(User user, Vehicle vehicle, int streamType) {
        int protocolType = 1;
        // Talk-back uses channel 36 on non-GA vehicles and channel 1 on GA vehicles, along with
        // the usual protocol switch.
        int channel = 36;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
            channel = 1;
        }
        String uuid = UUID.randomUUID().toString();
        typeMap.put(uuid, REQUEST_TYPE_REAL_TIME_TALK_BACK);
        // Unlike the video request, this string has no trailing ';' and does not call register()
        // first.
        String data = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&datatype=" + streamType + "&codetype=1&clientType=2&token=" + user.sid + "&session=" + uuid + "&username=" + user.name + "&protocolType=" + protocolType;
        LogUtil.i("发送对讲数据:" + hideToken(data, user));
        try {
            // The bytes are wrapped by FormatUtil.generalPackage, using the terminal number with a
            // leading "0" and "01", instead of being sent as plain text.
            socketTCP.sendMsg(FormatUtil.generalPackage(data.getBytes("utf-8"), "0" + vehicle.terminalNo, "01"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送talkback控制请求
     *
     * @param vehicle  车辆信息
     * @param ctrlcmd  控制指令 2：切换码流 3：暂停 4：继续 5：关闭
     * @param session  session
     * @param user     账号
     * @param codetype 编码方式 1：主码流 2：子码流
     */
    public void realTalkBackCtrl(Vehicle vehicle, int ctrlcmd, String session, User user, int codetype) {
        int protocolType = 1;
        int channel = 36;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
            channel = 1;
        }
        // Reuses the caller's session, so it controls the stream opened under that session.
        // Nothing is added to typeMap.
        String data = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&protocolType=" + protocolType + "&ctrlcmd=" + ctrlcmd + "&datatype=0&codetype=" + codetype + "&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + hideToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
