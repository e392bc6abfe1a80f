/*
 * Bound service that holds one TCP connection and writes the app's media commands to it as
 * URL-style strings encoded in UTF-8. Clients bind, get the service through DataBinder, and call
 * start with a data callback and a disconnect callback before any request, since start creates the
 * socket that every request method writes to. Socket events come back as handler messages on the
 * thread that created the service. Connection messages update isConnect and isRegist, and received
 * bytes are split into single JSON objects and passed to the data callback. Most requests tag
 * themselves with a fresh UUID session, recorded in typeMap with its request type.
 */
package com.galravio.bysk_yueshan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galravio.bysk_yueshan.bean.BackFile;
import com.galravio.bysk_yueshan.bean.Search;
import com.galravio.bysk_yueshan.bean.User;
import com.galravio.bysk_yueshan.bean.Vehicle;
import com.galravio.bysk_yueshan.interfas.OnDataCallBack;
import com.galravio.bysk_yueshan.socket.SocketTCP;
import com.galravio.bysk_yueshan.utils.CommonUtil;
import com.galravio.bysk_yueshan.utils.FormatUtil;
import com.galravio.bysk_yueshan.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DataService extends Service {

    /**
     * Returned from onBind; a local binder lets the caller cast it to DataBinder and call
     * getService.
     */
    public Binder iBinder = new DataBinder();
    private SocketTCP socketTCP;
    private OnDataCallBack callBack;
    /**
     * 实时音视频打开
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    /**
     * 控制
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    /**
     * 注册
     */
    public static final int REQUEST_TYPE_REGISTER = 3;
    /**
     * 回放搜索
     */
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    /**
     * 回放音视频打开
     */
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;
    /**
     * 心跳
     */
    public static final int REQUEST_TYPE_HEARTBEAT = 6;
    /**
     * 实时对讲
     */
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    /**
     * 是否已经注册
     */
    public boolean isRegist = false;
    /**
     * 是否已经连接
     */
    public boolean isConnect = false;
    /**
     * Maps each request's session UUID to the REQUEST_TYPE constant it was sent with; an entry is
     * added for each such request.
     */
    public Map<String , Integer> typeMap = new HashMap<>();
    private OnDataCallBack onDisconnect;
    /**
     * Message codes: 1 is connected, 2 is connection failed, and 7 is disconnected. Code 7 clears
     * both flags, so the next register call sends again. Code 1000 exits the process, and code 6
     * carries received bytes in obj. Codes 2 and 7 pass an empty string to onDisconnect.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    isConnect = true;
                    LogUtil.i("连接成功");
                    break;
                case 2:
                    LogUtil.i("连接失败");
                    onDisconnect.onData("");
                    break;
                case 7:
                    isRegist = false;
                    isConnect = false;
                    LogUtil.e("连接已断开!");
                    onDisconnect.onData("");
                    break;
                case 1000:
                    System.exit(0);
                    break;
                case 6:
                    try {
                        // Any exception here, including an obj that is not a byte array, is caught
                        // and printed, so one bad packet does not stop later messages.
                        byte[] data = (byte[]) msg.obj;
                        String text = new String(data);
                        //数据解析处理
                        splitData(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public class DataBinder extends Binder{
        public DataService getService(){
            return DataService.this;
        }
    }

    /**
     * Each call creates a new SocketTCP that reports to this service's handler and replaces both
     * callbacks.
     */
    public void start(OnDataCallBack callBack , OnDataCallBack onDisconnect){
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        socketTCP = new SocketTCP("203.0.113.10:8900",handler);
    }

    /**
     * 将粘在一起的多个JSON对象拆开后逐个回调
     */
    private void splitData(String data) {
        if(callBack != null){
            if(!data.contains("}{")){
                callBack.onData(data);
            }else{
                String[] temp = data.split("\\}\\{");
                for(int i=0;i<temp.length;i++){
                    String tem = temp[i];
                    if(i==0){
                        tem += "}";
                    }else if(i ==temp.length-1){
                        tem = "{"+tem;
                    }else{
                        tem = "{"+tem+"}";
                    }
                    callBack.onData(tem);
                }
            }
        }
    }

    /**
     * 播放音视频，判断注册
     *
     * @param user    用户信息
     * @param vehicle 当前视频车辆信息
     * @param selectChannel  选择音视频通道
     * @param switchChannel  切换音视频通道
     */
    public void openVideo(User user, Vehicle vehicle, int selectChannel, String[] switchChannel) {
        // realMediaReq also calls register, which sends only while isRegist is false.
        if (!isRegist) {
            register(user);
        }
        // Any nonzero selectChannel becomes 4, so the request goes to channel 4 when selectChannel
        // is 0 and to channel 8 otherwise.
        if(selectChannel != 0){
            selectChannel = 4;
        }
        int channel = selectChannel + 4;
        realMediaReq(user, vehicle, channel, 1);
    }

    /**
     * 切换视频
     *
     * @param user    用户信息
     * @param vehicle 当前视频车辆信息
     * @param selectChannel  选择音视频通道
     * @param switchChannel  切换音视频通道，每个元素请求一个通道
     */
    public void switchVideo(User user, Vehicle vehicle, int selectChannel, String[] switchChannel) {
        // Same normalisation as openVideo, then one request for each array entry, with channels
        // taken from the index. With 4 entries, selectChannel 0 requests channels 1 to 4 and any
        // other value requests 5 to 8.
        if(selectChannel != 0){
            selectChannel = 4;
        }
        for (int i=0;i<switchChannel.length;i++){
            int channel = selectChannel+i+1;
            realMediaReq(user,vehicle,channel,1);
        }
    }

    //测试音视频
    public void test(User user, Vehicle vehicle, int channel, int dataType){
    }


    /**
     * Opens a live media stream. protocolType is 2 when vehicle.type equals the series literal and
     * 1 otherwise, the same test used by the other requests here. The command ends with ";".
     */
    public void realMediaReq(User user, Vehicle vehicle, int channel, int dataType) {
        register(user);
        int protocolType;
        if (TextUtils.equals("GA系列", vehicle.type)) {
            protocolType = 2;
        } else {
            protocolType = 1;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session, REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        String auth = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&datatype=" + dataType + "&codetype=1&clientType=2"
                + "&token=" + user.sid + "&session=" + session + "&username=" + user.name + "&protocolType=" + protocolType + ";";
        LogUtil.i("发送数据:" + auth);
        try {
            socketTCP.sendMsg(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the register command only while isRegist is false; token and userkey both carry
     * user.sid. It does not wait for a reply, so the request that follows is written right after
     * it.
     */
    public void register(User user) {
        if (!isRegist) {
            String session = UUID.randomUUID().toString();
            typeMap.put(session, REQUEST_TYPE_REGISTER);
            String auth = "/v3/register.do?token=" + user.sid + "&clientType=2" + "&session=" + session + "&username=" + user
                    .name + "&userkey=" +
                    user.sid + ";";
            try {
                socketTCP.sendMsg(auth.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The datatype field is always 0, and the dataType argument fills codetype instead. The
     * session is fresh and recorded as a control request. Unlike realMediaReq, this does not call
     * register.
     */
    public void realMediaCtrl(Vehicle vehicle , int ctrlCmd , String chanRes , User user,int dataType,int channel) {
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        int protocolType;
        if (TextUtils.equals("GA系列", vehicle.type)) {
            protocolType = 2;
        } else {
            protocolType = 1;
        }
        String auth = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&protocolType=" + protocolType + "&channel=" + channel+"&ctrlcmd=" + ctrlCmd + "&datatype="
                + 0 + "&codetype=" + dataType + "&clientType=2"
                + "&token=" + user.sid + "&session=" + session + "&username=" + user
                .name + ";";
        LogUtil.i("发送数据:" + auth);
        try {
            socketTCP.sendMsg(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void videoFileSearch(Search data, Vehicle mSelectedTerminal, User mUser) {
        register(mUser);
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_SEARCH);
        // The search window is the day string joined with the start and end times. It is parsed as
        // "yyyy-MM-dd HH:mm" in the device's default time zone and sent as epoch seconds.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>();
        params.put("device", mSelectedTerminal.terminalNo);
        params.put("channel", data.ChannelSelection);
        try {
            // If either parse throws, the exception is printed and neither begintime nor endtime
            // is added, because both puts follow both parses.
            long beginTime = sdf.parse(data.time + " " + data.startTime).getTime() / 1000;
            long endTime = sdf.parse(data.time + " " + data.endTime).getTime() / 1000;
            params.put("begintime", beginTime);
            params.put("endtime", endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        params.put("alarmSign", 0);
        params.put("datatype", 1);
        params.put("codetype", 1);
        params.put("storgetype", 0);
        params.put("clientType", 2);
        params.put("token", mUser.sid);
        params.put("session", session);
        if (TextUtils.equals("GA系列", mSelectedTerminal.type)) {
            params.put("protocolType", 2);
        } else {
            params.put("protocolType", 1);
        }
        params.put("username", mUser.name);
        // CommonUtil.getParams turns the map into the query string appended to the path; because
        // the map is a HashMap, parameter order is not fixed.
        String param = CommonUtil.getParams(params);
        String auth = "/v3/devRecordQuery.do" + param;
        LogUtil.i("发送数据:" + auth);
        try {
            socketTCP.sendMsg(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求音视频文件
     */
    public void videoFile(BackFile.ListFile listFile, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_OPEN);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", listFile.channel);
        // The list entry's begin and end times are divided by 1000 before sending.
        params.put("begintime", listFile.begintime / 1000);
        params.put("endtime", listFile.endtime / 1000);
        params.put("datatype", 4);
        params.put("codetype", 1);
        params.put("storgetype", 0);
        params.put("clientType", 2);
        params.put("token", user.sid);
        params.put("session", session);
        params.put("playspeed", 0);
        params.put("username", user.name);
        //协议类型：1-部标；2-GA
        if (TextUtils.equals("GA系列", vehicle.type)) {
            params.put("protocolType", 2);
            //设置开始位置（只GA协议有，为查询到的文件名称）
            params.put("startoff", listFile.fileName);
        } else {
            params.put("protocolType", 1);
        }

        String param = CommonUtil.getParams(params);
        String auth = "/v3/devRecReq.do" + param;
        LogUtil.i("发送数据:" + auth);
        try {
            socketTCP.sendMsg(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Controls playback of a file stream. seekpos is the file's begintime divided by 1000, and the
     * reply is requested as JSON. The session is a fresh UUID object that is not added to typeMap.
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user, int ctrlcmd) {
        register(user);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>();
        params.put("device", vehicle.terminalNo);
        params.put("channel", listFile.channel);
        params.put("seekpos", listFile.begintime / 1000);
        params.put("ctrlcmd", ctrlcmd);
        params.put("playspeed", 0);
        params.put("output", "json");
        params.put("token", user.sid);
        params.put("session", UUID.randomUUID());
        params.put("username", user.name);
        if (TextUtils.equals("GA系列", vehicle.type)) {
            params.put("protocolType", 2);
        } else {
            params.put("protocolType", 1);
        }
        String param = CommonUtil.getParams(params);
        String auth = "/v3/devRecCtrl.do" + param;
        LogUtil.i("发送数据:" + auth);
        try {
            socketTCP.sendMsg(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳
     *
     * @param channel 为空时不传
     */
    public void cmdReqHeart(User user, String channel) {
        // Heartbeats go out only once isRegist is true.
        if (isRegist) {
            String session = UUID.randomUUID().toString();
            typeMap.put(session,REQUEST_TYPE_HEARTBEAT);
            Map<String, Object> params = new HashMap<>();
            params.put("session", session);
            params.put("token", user.sid);
            // devChn is added only for a non-empty channel; TextUtils.isEmpty treats null as
            // empty.
            if (!TextUtils.isEmpty(channel)) {
                params.put("devChn", channel);
            }
            String param = CommonUtil.getParams(params);
            String auth = "/v3/cmdReqHeart.do" + param;
            LogUtil.i("发送数据:" + auth);
            try {
                socketTCP.sendMsg(auth.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 实时对讲
     *
     * @param vehicle 车辆信息
     */
    public void realTalkBack(User user, Vehicle vehicle,  int codetype) {
        // Vehicles of the series literal use channel 1 and protocol 2; all others use channel 36
        // and protocol 1. Unlike the other requests, the bytes are wrapped by
        // FormatUtil.generalPackage with "0" plus the terminal number and "01", and the command
        // has no trailing ";". It does not call register.
        int protocolType;
        int channel;
        //对讲
        if (TextUtils.equals("GA系列", vehicle.type)) {
            channel = 1;
            protocolType = 2;
        } else {
            channel = 36;
            protocolType = 1;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_TALK_BACK);
        String auth = "/v3/realMediaReq.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&datatype=" + codetype + "&codetype=1&clientType=2"
                + "&token=" + user.sid + "&session=" + session + "&username=" + user.name +
                "&protocolType=" + protocolType;
        LogUtil.i("发送对讲数据:" + auth);
        try {
            socketTCP.sendMsg(FormatUtil.generalPackage(auth.getBytes("utf-8"), "0" + vehicle.terminalNo, "01"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the caller's chanRes as the session instead of a new UUID, so nothing is recorded in
     * typeMap. Channel and protocol follow the same rule as realTalkBack.
     */
    public void realTalkBackCtrl(Vehicle vehicle, int ctrlCmd, String chanRes, User user, int dataType) {
        String auth = null;

        //对讲
        int channel;
        int protocolType;
        if (TextUtils.equals("GA系列", vehicle.type)) {
            channel = 1;
            protocolType = 2;
        } else {
            channel = 36;
            protocolType = 1;
        }
        auth = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo + "&channel=" + channel + "&protocolType=" + protocolType + "&ctrlcmd=" + ctrlCmd + "&datatype="
                + 0 + "&codetype=" + dataType + "&clientType=2"
                + "&token=" + user.sid + "&session=" + chanRes + "&username=" + user
                .name + ";";
        LogUtil.i("发送数据:" + auth);
        try {
            socketTCP.sendMsg(auth.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
