/*
 * Bound service that owns one TCP socket and turns app requests (register, live video open and
 * control, talk-back, playback search, open and control, heartbeat) into path-and-query strings
 * sent as bytes. Callers bind, take the instance from DataBinder, and must call start() before any
 * request, because start creates the SocketTCP every send uses. Socket events come back as Message
 * codes on the Handler: incoming data is split into single objects for the data callback, and
 * connect failure or disconnect goes to the second callback. Each request that creates a session
 * id records it in typeMap with its request type.
 */
package com.galravio.bysk_5gyunsp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galravio.bysk_5gyunsp.bean.BackFile;
import com.galravio.bysk_5gyunsp.bean.Search;
import com.galravio.bysk_5gyunsp.bean.User;
import com.galravio.bysk_5gyunsp.bean.Vehicle;
import com.galravio.bysk_5gyunsp.interfas.OnDataCallBack;
import com.galravio.bysk_5gyunsp.socket.SocketTCP;
import com.galravio.bysk_5gyunsp.utils.CommonUtil;
import com.galravio.bysk_5gyunsp.utils.FormatUtil;
import com.galravio.bysk_5gyunsp.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DataService extends Service {
    /**
     * Returned from onBind; its getService hands callers this same instance directly.
     */
    public Binder iBinder = new DataBinder();
    /**
     * Cleared together with isConnect when the socket reports a disconnect; register() sends only
     * while it is false, and cmdReqHeart only while it is true.
     */
    public boolean isRegist = false;
    public boolean isConnect = false;
    private OnDataCallBack callBack;
    private SocketTCP socketTCP;
    /**
     * 实时视频播放打开 type = 1；
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;

    /***
     * 实时视频播放控制(可见即可得)
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;

    /**
     * 注册
     */
    public static final int REQUEST_TYPE_REGISTER = 3;

    /**
     * 回放打开(单位文件搜索) type = 4
     */
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;

    /**
     * 回放打开 type = 5
     */
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;

    /**
     * 心跳包
     */

    public static final int REQUEST_TYPE_HEARTBEAT = 6;

    /**
     * 实时视频对讲打开 type = 7；
     */
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;

    /**
     * Session id to REQUEST_TYPE_* for each request that records one; entries are added here and
     * never removed in this class.
     */
    public Map<String, Integer> typeMap = new HashMap<>();
    /**
     * Created without a Looper argument, so it binds to the thread that creates the service. It is
     * handed to SocketTCP in start(). Codes: 1 connected, 2 connect failed, 6 received bytes in
     * obj, 7 disconnected, 1000 exits the process.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isConnect = true;
                    LogUtil.i("连接成功");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    // A connect failure is reported through the same disconnect callback, with an
                    // empty string.
                    onDisconnect.onData("");
                    break;
                case 6:
                    try {
                        // Bytes are decoded with the platform default charset, while requests are
                        // encoded as UTF-8. Exceptions from splitting or from the callback are
                        // caught here, so the handler keeps running.
                        String data = new String((byte[]) msg.obj);
                        splitData(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 7:
                    // Both flags drop so the next request registers again.
                    isRegist = false;
                    isConnect = false;
                    LogUtil.e("连接已断开!");
                    onDisconnect.onData("");
                    break;
                case 1000:
                    // Ends the whole process, not just this service.
                    System.exit(0);
                    break;
            }
        }
    };
    private OnDataCallBack onDisconnect;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Each call creates a new SocketTCP with this handler and replaces the previous reference;
     * both callbacks must be set before socket messages arrive.
     */
    public void start(OnDataCallBack callBack, OnDataCallBack onDisconnect) {
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        socketTCP = new SocketTCP("203.0.113.10:8900", handler);
    }

    /**
     * Several objects can arrive back to back in one read. Splitting on "}{" and putting back the
     * braces each split removed yields one object per callback. Example: "{a}{b}{c}" splits into
     * "{a", "b", "c}", which become "{a}", "{b}", "{c}". Nothing is delivered while callBack is
     * null.
     */
    private void splitData(String data) {
        if (callBack != null) {

            if (!data.contains("}{")) {
                callBack.onData(data);
            } else {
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
     * Any nonzero videoId becomes 4, so the channel sent is 4 when videoId is 0 and 8 otherwise.
     */
    public void openVideo(User user, Vehicle currentVehicle, int videoId, String[] session) {
        if (!isRegist) {
            register(user);
        }
        if (videoId != 0) {
            videoId = 4;
        }

        realMediaReq(user, currentVehicle, videoId + 4, 1);
    }

    /**
     * Sends one request per element of session; only its length is used. Channels run from base+1
     * to base+n, where base is 0 or 4. Example: videoId 3 with 4 sessions gives channels 5, 6, 7,
     * 8.
     */
    public void switchVideo(User user, Vehicle currentVehicle, int videoId, String[] session) {
        if (videoId != 0) {
            videoId = 4;
        }
        for (int i = 0; i < session.length; i++) {
            realMediaReq(user, currentVehicle, videoId + i + 1, 1);
        }

    }

    public void test(User user, Vehicle vehicle, int channel, int type) {

    }

    /**
     * 请求视频
     *
     * @param user
     */
    public void realMediaReq(User user, Vehicle vehicle, int channel, int type) {
        // Registers before every request; register() does nothing while isRegist is true.
        register(user);
        // protocolType is 2 for the vehicle type matched here and 1 for any other; the other
        // request methods use the same rule.
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        // A fresh random session for each call, stored as VIDEO_OPEN.
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        // The message ends with ';', like register and the control requests.
        String temp = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&datatype=" + type +
                "&codetype=1&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + "&protocolType=" + protocolType + ";";
        // The token is masked before logging; the sent bytes keep it.
        LogUtil.i("发送数据:" + maskToken(temp));
        try {
            // UTF-8 is always supported on the platform, so this catch is not expected to run.
            socketTCP.sendMsg(temp.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 注册
     *
     * @param user
     */
    public void register(User user) {
        // The same sid is sent as both token and userkey. This request is not logged.
        if (!isRegist) {
            String session = UUID.randomUUID().toString();
            typeMap.put(session, REQUEST_TYPE_REGISTER);
            String temp = "/v3/register.do?token=" + user.sid + "&clientType=2" +
                    "&session=" + session + "&username=" + user.name + "&userkey=" + user.sid + ";";
            try {
                socketTCP.sendMsg(temp.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses a newly generated session id, recorded as VIDEO_CTRL. Unlike realMediaReq, it does not
     * register first.
     */
    public void realMediaCtrl(Vehicle vehicle, int ctrlcmd, String session, User user, int codetype, int channel) {
        String s = UUID.randomUUID().toString();
        typeMap.put(s, REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }


        String temp = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo +
                "&protocolType=" + protocolType + "&channel=" + channel + "&ctrlcmd=" + ctrlcmd + "&datatype=0&codetype=" + codetype + "&clientType=2&token=" + user.sid +
                "&session=" + s + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + maskToken(temp));
        try {
            socketTCP.sendMsg(temp.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A local binder: getService returns the object itself, which works for clients in the same
     * process.
     */
    public class DataBinder extends android.os.Binder {
        public DataService getService() {
            return DataService.this;
        }
    }

    /**
     * 单位文件搜素
     */
    public void videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        // Session recorded as BACK_FILE_SEARCH.
        String session = UUID.randomUUID().toString();

        typeMap.put(session, REQUEST_TYPE_BACK_FILE_SEARCH);
        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", search.ChannelSelection);
        try {
            // The date in search.time is joined with each time of day and parsed to the minute in
            // the device time zone, then turned into epoch seconds (ms / 1000). If parsing fails,
            // begintime and endtime are left out of the map and the request is still sent.
            long startTime = format.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endtime = format.parse(search.time + " " + search.endTime).getTime() / 1000;
            map.put("begintime", startTime);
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
        // The query suffix is built from the map by CommonUtil.getParams.
        String temp = "/v3/devRecordQuery.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + maskToken(temp));
        try {
            socketTCP.sendMsg(temp.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void videoFile(BackFile.ListFile listFile, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        // Session recorded as BACK_FILE_OPEN.
        typeMap.put(session, REQUEST_TYPE_BACK_FILE_OPEN);
        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", listFile.channel);
        // The file's begintime and endtime are divided by 1000 before sending, like seekpos in
        // devRecCtrl.
        map.put("begintime", listFile.begintime / 1000);
        map.put("endtime", listFile.endtime / 1000);
        map.put("datatype", 4);
        map.put("codetype", 1);
        map.put("storgetype", 0);
        map.put("clientType", 2);
        map.put("token", user.sid);
        map.put("session", session);
        map.put("playspeed", 0);
        map.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
            // Only for the matched vehicle type, the file name is also sent as startoff.
            map.put("startoff", listFile.fileName);
        } else {
            map.put("protocolType", 1);
        }


        String temp = "/v3/devRecReq.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + maskToken(temp));
        try {
            socketTCP.sendMsg(temp.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回放控制
     *
     * @param listFile
     * @param vehicle
     * @param user
     * @param type     控制命令
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user, int type) {
        register(user);
        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> map = new HashMap<>();
        map.put("device", vehicle.terminalNo);
        map.put("channel", listFile.channel);
        // Seeks to the file's begin time; type is the control command.
        map.put("seekpos", listFile.begintime / 1000);
        map.put("ctrlcmd", type);
        map.put("playspeed", 0);

        map.put("output", "json");
        map.put("token", user.sid);
        // A UUID object rather than a string, and not recorded in typeMap.
        map.put("session", UUID.randomUUID());
        map.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            map.put("protocolType", 2);
        } else {
            map.put("protocolType", 1);
        }


        String temp = "/v3/devRecCtrl.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + maskToken(temp));
        try {
            socketTCP.sendMsg(temp.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳包
     *
     * @param user
     * @param chn  视频设备通道号
     */
    public void cmdReqHeart(User user, String chn) {
        if (isRegist) {
            String session = UUID.randomUUID().toString();
            typeMap.put(session, REQUEST_TYPE_HEARTBEAT);
            Map<String, Object> map = new HashMap<>();
            map.put("session", session);
            map.put("token", user.sid);
            // TextUtils.isEmpty covers both null and "", so devChn is left out in either case.
            if (!TextUtils.isEmpty(chn)) {
                map.put("devChn", chn);
            }
            String temp = "/v3/cmdReqHeart.do" + CommonUtil.getParams(map);
            LogUtil.i("发送数据:" + maskToken(temp));
            try {
                socketTCP.sendMsg(temp.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 如果是常规 通道号为36
     * 如果是GA  通道号为 1
     */
    public void realTalkBack(User user, Vehicle vehicle, int type) {

        // Channel and protocol follow the rule in the Javadoc: 36 and 1 by default, 1 and 2 for
        // the matched vehicle type.
        int channel = 36;
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_TALK_BACK);
        // Unlike realMediaReq, this string has no trailing ';'.
        String temp = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&datatype=" + type +
                "&codetype=1&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + "&protocolType=" + protocolType;
        LogUtil.i("发送对讲数据:" + maskToken(temp));

        try {
            // The UTF-8 bytes are wrapped by FormatUtil.generalPackage with "0" plus the terminal
            // number and "01" before sending.
            socketTCP.sendMsg(FormatUtil.generalPackage(temp.getBytes("utf-8"), "0" + vehicle.terminalNo, "01"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the caller's session as given and records nothing in typeMap; channel and protocol
     * follow the same rule as realTalkBack.
     */
    public void realTalkBackCtrl(Vehicle vehicle, int ctrlcmd, String session, User user, int codetype) {
        int channel = 36;
        int protocolType = 1;

        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;

        }


        String temp = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo +
                "&channel=" + channel + "&protocolType=" + protocolType + "&ctrlcmd=" + ctrlcmd + "&datatype=0&codetype=" + codetype + "&clientType=2&token=" + user.sid +
                "&session=" + session + "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + maskToken(temp));
        try {
            socketTCP.sendMsg(temp.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 日志输出前隐藏 token
     */
    private static String maskToken(String data) {
        // Replaces the token value up to the next '&' or ';'. Example: "token=abc&session=x"
        // becomes "token=***&session=x".
        return data.replaceAll("token=[^&;]*", "token=***");
    }

}
