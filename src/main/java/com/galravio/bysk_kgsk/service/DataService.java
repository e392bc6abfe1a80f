/*
 * Keeps one TCP connection to the video platform and sends it text requests for live video,
 * playback search and playback, talk-back, control and heartbeats, each encoded as UTF-8. Bound
 * clients reach the instance through DataBinder and must call start first: start stores both
 * callbacks and creates the socket that every request method writes to. Socket events return as
 * Messages to the handler. The handler tracks connection state, splits incoming text into
 * brace-delimited messages for the data callback, and reports drops through the disconnect
 * callback. Most requests tag a fresh UUID session and record its request type in typeMap.
 */
package com.galravio.bysk_kgsk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galravio.bysk_kgsk.bean.BackFile;
import com.galravio.bysk_kgsk.bean.Search;
import com.galravio.bysk_kgsk.bean.User;
import com.galravio.bysk_kgsk.bean.Vehicle;
import com.galravio.bysk_kgsk.interfas.OnDataCallBack;
import com.galravio.bysk_kgsk.socket.SocketTCP;
import com.galravio.bysk_kgsk.utils.CommonUtil;
import com.galravio.bysk_kgsk.utils.FormatUtil;
import com.galravio.bysk_kgsk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DataService extends Service {
    /**
     * Returned from onBind; its getService gives bound components direct access to this instance.
     */
    public Binder iBinder = new DataBinder();
    private OnDataCallBack callBack;//实时数据回调
    private OnDataCallBack onDisconnect;//连接断开回调
    private SocketTCP socketTCP;
    /**
     * Checked by register and cmdReqHeart. It is reset to false when the socket drops, so the next
     * request registers again.
     */
    public boolean isRegist = false;//用户是否注册成功
    public boolean isConnect = false;//socket是否连接成功
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    public static final int REQUEST_TYPE_REGISTER = 3;
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;
    public static final int REQUEST_TYPE_HEARTBEAT = 6;
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    /**
     * Maps each session UUID to the request type it was sent with, one of the REQUEST_TYPE
     * constants. Entries are added on each tagged request, and this class never removes them.
     */
    public Map<String, Integer> typeMap = new HashMap<>();
    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the service, normally the main thread. It is handed to SocketTCP in start and
     * receives events keyed by the what codes below.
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
                case 2://连接失败
                    LogUtil.i("连接失败");
                    onDisconnect.onData("");
                    break;
                case 6://有数据传送过来
                    // Any exception while decoding or dispatching is printed and dropped, so one
                    // bad packet does not stop the handler.
                    try {
                        byte[] data = (byte[]) msg.obj;
                        // Bytes are decoded with the platform default charset, UTF-8 on Android.
                        // One read can hold several messages stuck together, hence splitData.
                        String dataStr = new String(data);
                        splitData(dataStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7://SOCKET连接被断开
                    isRegist = false;
                    isConnect = false;
                    LogUtil.e("连接已断开!");
                    onDisconnect.onData("");
                    break;
                case 1000://退出程序
                    // Ends the whole process immediately.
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
     * 开启服务
     */
    public void start(OnDataCallBack callBack, OnDataCallBack onDisconnect) {
        // Must run before any request method, because socketTCP is created only here and every
        // sender writes through it.
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        String ip = "203.0.113.10:8900";
        // Each call builds a new SocketTCP bound to this handler and replaces the field.
        socketTCP = new SocketTCP(ip, handler);
    }

    /**
     * 对服务器传送的数据进行分割，防止不同数据粘包在一起
     */
    private void splitData(String dataStr) {
        // With no data callback set, received data is discarded.
        if (callBack != null) {
            if (!dataStr.contains("}{")) {
                callBack.onData(dataStr);
            } else {
                // Splitting on the }{ seam strips those braces, so they are restored per piece.
                // For example, {a}{b}{c} splits into "{a", "b" and "c}", which become {a}, {b} and
                // {c}.
                String[] temp = dataStr.split("\\}\\{");
                for (int i = 0; i < temp.length; i++) {
                    String tem = temp[i];
                    if (i == 0) {
                        tem += "}";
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
     * 打开视频
     *
     * @param sessions 只打开一个视频传入数组长度为一的session数组，打开多个视频传入对应长度的session数组
     */
    public void openVideo(User user, Vehicle vehicle, int c, String[] sessions) {
        // register sends nothing while isRegist is true, and realMediaReq below also calls it.
        if (!isRegist) {
            register(user);
        }
        // Any nonzero c collapses to 4. The single request therefore goes to channel 4 when c is 0
        // and to channel 8 otherwise, always with data type 1.
        c = c == 0 ? 0 : 4;
        realMediaReq(user, vehicle, c + 4, 1);
    }

    /**
     * 切换视频
     */
    public void switchVideo(User user, Vehicle vehicle, int c, String[] sessions) {
        // Sends one request per session on consecutive channels. With three sessions, c of 0 gives
        // channels 1, 2 and 3, and any other c gives 5, 6 and 7.
        c = c == 0 ? 1 : 5;
        for (int i = 0; i < sessions.length; i++) {
            realMediaReq(user, vehicle, i + c, 1);
        }
    }

    /**
     * 视频请求
     *
     * @param channel 通道号（注意终端通道号从1开始监控平台开发的通道号从0开始需要+1）
     * @param dataType 1：音视频
     *                 2：视频
     *                 3：双向对讲
     *                 4：监听
     *                 5：中心广播
     *                 6：透传
     */
    public void realMediaReq(User user, Vehicle vehicle,int channel,  int dataType) {
        register(user);
        // Vehicles whose type is exactly GA系列 use protocol 2 and all others protocol 1. The same
        // rule recurs in each request builder below.
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        // Each request gets a fresh session, recorded as REQUEST_TYPE_REAL_TIME_VIDEO_OPEN.
        String sessionTemp = UUID.randomUUID().toString();
        typeMap.put(sessionTemp, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        // Values are concatenated directly into the query string, and the command ends with a
        // semicolon, as register and the control commands do.
        String data = "/v3/realMediaReq.do?device=" + vehicle.terminalNo
                + "&channel=" + channel
                + "&datatype=" + dataType
                + "&codetype=1&clientType=2"
                + "&token=" + user.sid
                + "&session=" + sessionTemp
                + "&username=" + user.name
                + "&protocolType=" + protocolType + ";";
        // Only the logged copy has the token masked; the bytes sent keep it.
        LogUtil.i("发送数据:" + maskToken(data, user));
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // reached for this encoding.
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册
     */
    public void register(User user) {
        // Sends the registration only while isRegist is false. The sid is sent both as token and
        // as userkey, and unlike the other requests this one is not logged.
        if (!isRegist) {
            String sessionTemp = UUID.randomUUID().toString();
            typeMap.put(sessionTemp, REQUEST_TYPE_REGISTER);
            String data = "/v3/register.do?token=" + user.sid + "&clientType=2&session=" + sessionTemp + "&username=" + user.name + "&userkey=" + user.sid + ";";
            try {
                socketTCP.sendMsg(data.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 视频控制，点播暂停恢复，关闭连接
     */
    public void realMediaCtrl(Vehicle vehicle, int ctrlcmd, String session, User user, int codetype,int channel) {
        // Each control request generates a new session, recorded as
        // REQUEST_TYPE_REAL_TIME_VIDEO_CTRL.
        String sessionTemp = UUID.randomUUID().toString();
        typeMap.put(sessionTemp, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        String data = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo
                + "&protocolType=" + protocolType
                + "&channel=" + channel
                + "&ctrlcmd=" + ctrlcmd
                + "&datatype=0&codetype=" + codetype
                + "&clientType=2&token=" + user.sid
                + "&session=" + sessionTemp
                + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + maskToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回放文件查询
     */
    public void videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        String sessionTemp = UUID.randomUUID().toString();
        typeMap.put(sessionTemp, REQUEST_TYPE_BACK_FILE_SEARCH);
        Date date = new Date();
        // Parses minute-precision text, search.time followed by a start or end time, in the
        // device's default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", search.ChannelSelection);
        try {
            // Milliseconds become whole seconds by dividing by 1000. Both times are added only
            // after both parse, so if either fails the request is still sent without begintime and
            // endtime.
            long begintime = format.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endtime = format.parse(search.time + " " + search.endTime).getTime() / 1000;
            params.put("begintime", begintime);
            params.put("endtime", endtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        params.put("alarmSign", 0);
        params.put("datatype", 1);
        params.put("codetype", 1);
        params.put("storgetype", 0);
        params.put("clientType", 2);
        params.put("token", user.sid);
        params.put("session", sessionTemp);
        if ("GA系列".equals(vehicle.type)) {
            params.put("protocolType", 2);
        } else {
            params.put("protocolType", 1);
        }
        params.put("username", user.name);
        // CommonUtil.getParams builds the query suffix from the map.
        String data = "/v3/devRecordQuery.do" + CommonUtil.getParams(params);
        LogUtil.i("发送数据:" + maskToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回放请求
     */
    public void videoFile(BackFile.ListFile listFile, Vehicle vehicle, User user) {
        register(user);
        String sessionTemp = UUID.randomUUID().toString();
        typeMap.put(sessionTemp, REQUEST_TYPE_BACK_FILE_OPEN);
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", listFile.channel);
        // The file's times are held in milliseconds and sent as seconds.
        params.put("begintime", listFile.begintime / 1000);
        params.put("endtime", listFile.endtime / 1000);
        params.put("datatype", 4);
        params.put("codetype", 1);
        params.put("storgetype", 0);
        params.put("clientType", 2);
        params.put("token", user.sid);
        params.put("session", sessionTemp);
        params.put("playspeed", 0);
        params.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            params.put("protocolType", 2);
            // Only protocol 2 devices receive startoff, set to the file name.
            params.put("startoff", listFile.fileName);
        } else {
            params.put("protocolType", 1);
        }
        String data = "/v3/devRecReq.do" + CommonUtil.getParams(params);
        LogUtil.i("发送数据:" + maskToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回放控制
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user, int ctrlcmd) {
        register(user);
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", listFile.channel);
        // The seek position is the file's start time in seconds.
        params.put("seekpos", listFile.begintime / 1000);
        params.put("ctrlcmd", ctrlcmd);
        params.put("playspeed", 0);
        params.put("output", "json");
        params.put("token", user.sid);
        // This session is a fresh UUID that is not recorded in typeMap.
        params.put("session", UUID.randomUUID());
        params.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            params.put("protocolType", 2);
        } else {
            params.put("protocolType", 1);
        }
        String data = "/v3/devRecCtrl.do" + CommonUtil.getParams(params);
        LogUtil.i("发送数据:" + maskToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳包
     */
    public void cmdReqHeart(User user, String devChn) {
        // Heartbeats are sent only after registration, and devChn is added only when it is
        // non-empty.
        if (isRegist) {
            String sessionTemp = UUID.randomUUID().toString();
            typeMap.put(sessionTemp, REQUEST_TYPE_HEARTBEAT);
            Map<String, Object> params = new HashMap<>();
            params.put("session", sessionTemp);
            params.put("token", user.sid);
            if (!TextUtils.isEmpty(devChn)){
                params.put("devChn", devChn);
            }
            String data = "/v3/cmdReqHeart.do" + CommonUtil.getParams(params);
            LogUtil.i("发送数据:" + maskToken(data, user));
            try {
                socketTCP.sendMsg(data.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 实时对讲
     *
     * @param dataType 1：音视频
     *                 2：视频
     *                 3：双向对讲
     *                 4：监听
     *                 5：中心广播
     *                 6：透传
     */
    public void realTalkBack(User user, Vehicle vehicle, int dataType) {
        int channel = 0;
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        // Talk-back uses a fixed channel: 1 for GA系列 vehicles and 36 for all others.
        channel = "GA系列".equals(vehicle.type) ? 1 : 36;
        String sessionTemp = UUID.randomUUID().toString();
        typeMap.put(sessionTemp, REQUEST_TYPE_REAL_TIME_TALK_BACK);
        // Unlike the other commands, this one has no trailing semicolon. Before sending,
        // FormatUtil.generalPackage wraps it with the terminal number prefixed by 0 and the code
        // 01.
        String data = "/v3/realMediaReq.do?device=" + vehicle.terminalNo
                + "&channel=" + channel
                + "&datatype=" + dataType
                + "&codetype=1&clientType=2"
                + "&token=" + user.sid
                + "&session=" + sessionTemp
                + "&username=" + user.name
                + "&protocolType=" + protocolType;
        LogUtil.i("发送对讲数据:" + maskToken(data, user));
        try {
            socketTCP.sendMsg(FormatUtil.generalPackage(data.getBytes("utf-8"), "0" + vehicle.terminalNo, "01"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对讲控制
     */
    public void realTalkBackCtrl(Vehicle vehicle, int ctrlcmd, String session, User user, int codetype) {
        // Uses the caller's session instead of generating one, so nothing is added to typeMap.
        int channel = 0;
        int protocolType = "GA系列".equals(vehicle.type) ? 2 : 1;
        channel = "GA系列".equals(vehicle.type) ? 1 : 36;
        String data = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo
                + "&channel=" + channel
                + "&protocolType=" + protocolType
                + "&ctrlcmd=" + ctrlcmd
                + "&datatype=0&codetype=" + codetype
                + "&clientType=2&token=" + user.sid
                + "&session=" + session
                + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + maskToken(data, user));
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void test(User user, Vehicle vehicle, int channel, int dataType) {
    }

    /**
     * 日志输出前隐藏token
     */
    private String maskToken(String data, User user) {
        // An empty or null sid returns the text unchanged, because replacing an empty string would
        // insert the mask between every character.
        if (TextUtils.isEmpty(user.sid)) {
            return data;
        }
        return data.replace(user.sid, "***");
    }

    /**
     * Handed to bound clients through onBind so they can call the service's public methods
     * directly; this works only inside the same process.
     */
    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }
}
