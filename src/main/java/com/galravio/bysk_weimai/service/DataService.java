/*
 * Bound service that talks to the video server over a single SocketTCP connection. A client binds
 * through DataBinder, calls start with a data callback and a disconnect callback, and only then
 * issues requests, because start creates the socket. The request methods build a '/v3/...' query
 * string, by hand or through CommonUtil.getParams, log it and send it as UTF-8 bytes; most tag the
 * request with a random UUID session and record its type in typeMap. Socket events arrive as
 * messages on the handler, which updates isConnect and isRegist, passes incoming text to the data
 * callback after splitting glued JSON objects, and reports connect failures and disconnects to the
 * second callback.
 */
package com.galravio.bysk_weimai.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galravio.bysk_weimai.bean.BackFile;
import com.galravio.bysk_weimai.bean.Search;
import com.galravio.bysk_weimai.bean.User;
import com.galravio.bysk_weimai.bean.Vehicle;
import com.galravio.bysk_weimai.interfas.OnDataCallBack;
import com.galravio.bysk_weimai.socket.SocketTCP;
import com.galravio.bysk_weimai.utils.CommonUtil;
import com.galravio.bysk_weimai.utils.FormatUtil;
import com.galravio.bysk_weimai.utils.LogUtil;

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
     * 发起请求的类型，1:发起视频请求，2:暂停，播放，切换  ,3 注册服务器，4：视频录像搜索，5：视频播放 6:心跳
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2, REQUEST_TYPE_REGISTER = 3, REQUEST_TYPE_BACK_FILE_SEARCH = 4, REQUEST_TYPE_BACK_FILE_OPEN = 5, REQUEST_TYPE_HEARTBEAT = 6, REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    public Binder iBinder = new DataBinder();
    /**
     * isConnect is set when the handler receives message 1 and both flags are cleared on message
     * 7; register sends only while isRegist is false.
     */
    public boolean isRegist = false,isConnect=false;
    //记录所有的发送数据，和data对应的session是这一次的请求的session;
    public Map<String, Integer> typeMap = new HashMap<>();//记录发送请求的数据类型
    private SocketTCP socketTCP;
    /**
     * Receives each text chunk from the server after splitData; set by start.
     */
    private OnDataCallBack callBack;
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Called with an empty string on connect failure and on disconnect; set by start, so start
     * must run before the socket reports either event.
     */
    private OnDataCallBack onDisconnect;
    /**
     * Created on the thread that constructs the service, which for a Service is the main thread,
     * so socket events and flag changes are all handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://已连接

                    isConnect=true;
                    LogUtil.i("连接成功");
                    break;
                case 2://连接失败
                    LogUtil.i("连接失败");

                    onDisconnect.onData("");
                    break;
                case 6://返回数据

                    try {
                        // Decodes with the platform default charset; any failure in decoding or in
                        // the callback is caught and printed so the handler keeps running.
                        byte[] buff = (byte[]) msg.obj;
                        String str = new String(buff);
                        splitData(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 7://连接断开

                    //关闭心跳
                    isRegist = false;
                    isConnect=false;
                    LogUtil.e("连接已断开!");


                    onDisconnect.onData("");
                    break;
                case 1000:

                    // Message 1000 ends the whole process.
                    System.exit(0);
                    break;
            }
        }
    };
    /**
     * Returned from onBind so clients in the same process can reach the service instance and call
     * its methods directly.
     */
    public class DataBinder extends Binder {
        //开放提供 自己功能的类
        public DataService getService() {
            return DataService.this;
        }
    }

    public void start(OnDataCallBack callBack, OnDataCallBack onDataCallBack) {
        this.callBack = callBack;
        this.onDisconnect = onDataCallBack;
        socketTCP = new SocketTCP("203.0.113.10:8900", handler);
    }

    //切割数据

    private void splitData(String str) {
        // Server messages can arrive glued together as '}{'; splitting removes those braces and
        // each piece gets them back. Example: '{a}{b}{c}' splits into '{a', 'b', 'c}' and is
        // delivered as '{a}', '{b}', '{c}'. A single object is passed on unchanged, and nothing is
        // delivered while callBack is null.
        if (callBack != null) {
            if (!str.contains("}{")) {
                callBack.onData(str);
            } else {
                String[] temp = str.split("\\}\\{");
                for (int i = 0; i < temp.length; i++) {
                    String tem = temp[i];
                    if (i == 0)
                        tem = tem + "}";
                    else if (i == temp.length - 1)
                        tem = "{" + tem;
                    else tem = "{" + tem + "}";
                    callBack.onData(tem);
                }
            }
        }
    }

    /**
     * 打开视频
     *
     * @param user
     * @param vehicle       设备
     * @param selected      位置
     * @param terminalNumbs
     */
    public void openVideo(User user, Vehicle vehicle, int selected, String[] terminalNumbs) {
        if (!isRegist) {
            register(user);
        }
        // Any non-zero position becomes 4, so the channel sent is 4 for position 0 and 8
        // otherwise; for example selected 2 gives channel 8, always with stream type 1.
        selected = selected != 0 ? 4 : selected;

        realMediaReq(user, vehicle, selected + 4, 1);

    }

    public void switchVideo(User user, Vehicle vehicle, int index, String[] terminalNumbs) {
        // A non-zero index selects base 4, and one request goes out per terminal number on
        // consecutive channels from base+1. Example: index 1 with three entries requests channels
        // 5, 6 and 7; index 0 requests 1, 2 and 3.
        index = index != 0 ? 4 : 0;
        for (int i = 0; i < terminalNumbs.length; i++) {
            realMediaReq(user, vehicle, index + i + 1, 1);
        }
    }

    public void test(User user, Vehicle vehicle, int index, int way) {

    }

    /**
     * 请求获取服务端数据
     *
     * @param user
     * @param vehicle     设备
     * @param devChn      位置或通道
     * @param streamType  数据类型
     */
    public void realMediaReq(User user, Vehicle vehicle, int devChn, int streamType) {
        // Sends a register request first while not registered; both requests then go out back to
        // back on the same socket.
        register(user);
        int protocol;
        // Devices whose type is "GA系列" use protocolType 2 and all others 1; the other request
        // builders repeat this rule.
        if ("GA系列".equals(vehicle.type)) {
            protocol = 2;
        } else {
            protocol = 1;
        }

        // A fresh session per request; typeMap maps it to the request type.
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        String data = "/v3/realMediaReq.do?device=" + vehicle.terminalNo;
        data += "&channel=" + devChn;
        data += "&datatype=" + streamType;
        data += "&codetype=1&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + "&protocolType=" + protocol + ";";
        LogUtil.i("发送数据:" + data);
        try {
            // UTF-8 support is guaranteed on every Java platform, so this catch is not expected to
            // run.
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册
     *
     * @param user 用户信息
     */
    public void register(User user) {
        if (!isRegist) {
            String session = UUID.randomUUID().toString();
            typeMap.put(session, REQUEST_TYPE_REGISTER);
            String data = "/v3/register.do?token=" + user.sid;
            // The user's sid is sent both as token and as userkey.
            data += "&clientType=2&session=" + session + "&username=" + user.name + "&userkey=" + user.sid + ";";
            try {
                socketTCP.sendMsg(data.getBytes("utf-8"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 视频控制
     *
     * @param vehicle  设备
     * @param operate  操作行为，1暂停，2播放，3，4切换
     * @param session  唯一标识
     * @param codetype0 音视频标识，0为无 1表示有
     * @param devChn   位置编号或通道
     */
    public void realMediaCtrl(Vehicle vehicle, int operate, String session, User user, int codetype0, int devChn) {
        String s = UUID.randomUUID().toString();
        typeMap.put(s, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        String data = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo;
        int protocol;
        if ("GA系列".equals(vehicle.type)) {
            protocol = 2;
        } else {
            protocol = 1;
        }
        data += "&protocolType=" + protocol;
        data += "&channel=" + devChn + "&ctrlcmd=" + operate;
        // datatype is fixed at 0 while codetype comes from the caller, 0 without and 1 with audio
        // and video.
        data += "&datatype=0&codetype=" + codetype0 + "&clientType=2&token=" + user.sid;
        data += "&session=" + s + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + data);
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 录像查询
     *
     * @param search     查询条件
     * @param vehicle    车
     * @param user       人
     */
    public void videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_SEARCH);
        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", search.ChannelSelection);
        try {
            // Date and time are joined into 'yyyy-MM-dd HH:mm', parsed in the default time zone
            // and turned from milliseconds into seconds. Both values are added only after both
            // parse, so a parse failure leaves begintime and endtime out while the request is
            // still sent.
            long begintime = formatter.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endtime = formatter.parse(search.time + " " + search.endTime).getTime() / 1000;
            map.put("begintime", begintime);
            map.put("endtime", endtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        map.put("alarmSign", 0);
        map.put("datatype", 1);
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", 2);
        map.put("token", user.sid);
        map.put("session", session);
        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
        } else {
            map.put("protocolType", 1);
        }
        map.put("username", user.name);
        String data = "/v3/devRecordQuery.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + data);
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开录像文件
     *
     * @param listFile
     * @param vehicle
     * @param user
     */
    public void videoFile(BackFile.ListFile listFile, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_OPEN);
        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", listFile.channel);
        // File times are held in milliseconds and sent in seconds, e.g. 1500000000000 becomes
        // 1500000000.
        map.put("begintime", listFile.begintime / 1000L);
        map.put("endtime", listFile.endtime / 1000L);
        map.put("datatype", 4);     //数据类型 1实时 2录音 4录像 5音视频屏幕
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", 2);
        map.put("token", user.sid);
        map.put("session", session);
        map.put("playspeed", 0);
        map.put("username", user.name);

        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
            // Only GA-type devices get the file name, sent as startoff.
            map.put("startoff", listFile.fileName);
        } else {
            map.put("protocolType", 1);

        }


        String data = "/v3/devRecReq.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + data);
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频录像控制
     *
     * @param listFile
     * @param vehicle
     * @param user
     * @param ctrlcmd  播放控制，1:pause,2:play,3:slow,4:quick
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user, int ctrlcmd) {
        register(user);
        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);  //设备
        map.put("channel", listFile.channel);   //  通道
        // Seeks to the file's start time, in seconds.
        map.put("seekpos", listFile.begintime / 1000L);  //拖动到当前播放时间点，秒级时间戳
        map.put("ctrlcmd", ctrlcmd);    //  播放控制，1:pause,2:play,3:slow,4:quick
        map.put("playspeed", 0);    //  播放速度，ctrlcmd 为3 和4 时有效，
        // 0,1:0.5 快 , 2:1 快，3:2 快，4: 4 快，5: 8 快，6:16 快，7:32 快，1:0.5 慢，2:1 慢，3:2 慢，4: 4 慢，5: 8 慢，6:16 慢，7:32 慢。
        map.put("output", "json");
        map.put("token", user.sid);
        // This session is a UUID object rather than a string and gets no typeMap entry.
        map.put("session", UUID.randomUUID());

        map.put("username", user.name);

        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
        } else {
            map.put("protocolType", 1);
        }


        String data = "/v3/devRecCtrl.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + data);

        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void cmdReqHeart(User user, String devChn) {
        // Heartbeats go out only once registered; devChn is added only when non-empty.
        if (!isRegist) return;
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_HEARTBEAT);
        Map<String, Object> map = new HashMap<>();
        map.put("session", session);
        map.put("token", user.sid);
        if (!TextUtils.isEmpty(devChn)) {
            map.put("devChn", devChn);
        }
        String data = "/v3/cmdReqHeart.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + data);
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求对说
     *
     * @param user
     * @param vehicle
     * @param mute
     */
    public void realTalkBack(User user, Vehicle vehicle, int mute) {
        // Talk-back uses a fixed channel, 1 for GA-type devices and 36 otherwise, and the mute
        // argument is sent as datatype.
        int channel, protocol;
        // datatype 禁音 微动
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocol = 2;
        } else {
            channel = 36;
            protocol = 1;
        }

        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_TALK_BACK);
        String data = "/v3/realMediaReq.do?device=" + vehicle.terminalNo;
        data += "&channel=" + channel;
        data += "&datatype=" + mute;
        data += "&codetype=1&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + "&protocolType=" + protocol;
        LogUtil.i("发送对讲数据:" + data);
        try {
            // Unlike the other requests this one does not register first, has no trailing ';', and
            // is wrapped by FormatUtil.generalPackage with the terminal number prefixed by '0'.
            socketTCP.sendMsg(FormatUtil.generalPackage(data.getBytes("utf-8"), "0" + vehicle.terminalNo, "01"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 请求对说控制
     *
     * @param vehicle  设备
     * @param operate  操作行为，1暂停，2播放，3，4切换
     * @param session  唯一标识
     * @param codetype 音视频标识，0为无 1表示有
     */
    public void realTalkBackCtrl(Vehicle vehicle, int operate, String session, User user, int codetype) {
        int channel, protocol;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocol = 2;
        } else {
            channel = 36;
            protocol = 1;
        }


        // Reuses the caller's session as given and adds no typeMap entry.
        String data = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&protocolType=" + protocol;
        data += "&ctrlcmd=" + operate;
        data += "&datatype=0&codetype=" + codetype + "&clientType=2&token=" + user.sid;
        data += "&session=" + session + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + data);
        try {
            socketTCP.sendMsg(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}
