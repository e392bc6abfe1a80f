/*
 * Bound service that keeps one TCP connection to the server on port 8900 and sends text requests
 * for live video, live talkback, device record search and playback, registration and heartbeat.
 * Callers bind, get the instance through DataBinder, and must call start first, because start
 * creates the socket that every request method writes to. Each request builds a query string with
 * the user's sid and name, and most store a fresh UUID session in typeMap against a REQUEST_TYPE
 * constant. Socket events come back as messages on the handler, which updates the connection flags
 * and passes each received JSON object to the data callback.
 */
package com.galravio.bysk_jima.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.bean.BackFile;
import com.galravio.bysk_jima.bean.Search;
import com.galravio.bysk_jima.bean.User;
import com.galravio.bysk_jima.bean.Vehicle;
import com.galravio.bysk_jima.interfas.OnDataCallBack;
import com.galravio.bysk_jima.socket.SocketTCP;
import com.galravio.bysk_jima.utils.CommonUtil;
import com.galravio.bysk_jima.utils.FormatUtil;
import com.galravio.bysk_jima.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 用于数据通信
 */

public class DataService extends Service {

    /**
     * 实时视频开启
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    /**
     * 实时视频控制，暂停，播放
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    /**
     * 注册
     */
    public static final int REQUEST_TYPE_REGISTER = 3;
    /**
     * 设备录像查询
     */
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    /**
     * 设备录像文件打开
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
     * Created only in start and null before it, so every request method needs start to have run.
     */
    private SocketTCP socketTCP;
    /**
     * Receives each JSON object split out of incoming data; when null, received data is dropped.
     */
    private OnDataCallBack callBack;
    public Binder iBinder = new DataBinder();
    /**
     * Guards register and cmdReqHeart: register sends only while this is false and the heartbeat
     * only while it is true; a dropped connection resets it to false.
     */
    public boolean isRegist = false;
    public boolean isConnect = false;
    /**
     * Maps each request's session id to the REQUEST_TYPE constant it was sent as; entries are
     * added here but never removed.
     */
    public Map<String , Integer> typeMap = new HashMap<>();
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the service; SocketTCP posts its connection and receive events here.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SocketTCP.CREATE_SUCCESS:
                    isConnect = true;
                    LogUtil. i("连接成功");
                    break;
                case SocketTCP.CREATE_FAIL:
                    LogUtil.i("连接失败");
                    // A failed connect and a dropped connection both notify onDisconnect with an
                    // empty string; only the drop also clears isRegist and isConnect.
                    onDisconnect.onData("");
                    break;
                case SocketTCP.RECEIVE_FAIL:
                    isRegist = false;
                    isConnect = false;
                    LogUtil.e("连接已断开!");
                    onDisconnect.onData("");
                    break;
                case SocketTCP.RECEIVE_DONE:
                    // 收到的数据可能是多个 JSON 粘在一起，需拆分
                    try {
                        // Bytes are decoded with the platform default charset, while requests are
                        // sent as UTF-8.
                        String data = new String((byte[]) msg.obj);
                        splitData(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Message code 1000 ends the whole process.
                case 1000:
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
     * Keeps both callbacks and creates a new SocketTCP on each call, pointed at SERVER_HOST on
     * port 8900 and reporting to this service's handler.
     */
    public void start(OnDataCallBack callBack,OnDataCallBack onDisconnect){
        DataService.this.callBack = callBack;
        DataService.this.onDisconnect = onDisconnect;
        socketTCP = new SocketTCP(IContants.SERVER_HOST + ":8900",handler);
    }

    /**
     * Several JSON objects can arrive back to back, e.g. "{a}{b}{c}": splitting on "}{" gives
     * "{a", "b" and "c}", and the braces the split cut off are put back, so the callback gets
     * "{a}", "{b}" and "{c}" in order. Data without "}{" is passed on whole.
     */
    private void splitData(String data){
        if (callBack != null){
            if (!data.contains("}{")){
                callBack.onData(data);
            }else {
                String [] temp = data.split("\\}\\{");
                for (int i = 0;i < temp.length;i ++){
                    String tem = temp[i];
                    if (i == 0){
                        tem = tem + "}";
                    }else if (i == temp.length - 1){
                        tem = "{" + tem;
                    }else {
                        tem = "{" + tem + "}";
                    }
                    callBack.onData(tem);
                }
            }
        }
    }


    /**
     * 播放实时视频
     */
    public void openVideo(User user, Vehicle vehicle, int chanel, String[] names){
        if (!isRegist){
            register(user);
        }
        // Any nonzero chanel becomes 4, so the channel sent is 4 for chanel 0 and 8 otherwise.
        if (chanel != 0){
            chanel = 4;
        }
        realMediaReq(user,vehicle,4 + chanel,1);
    }


    /**
     * 根据分屏切换播放实时视频
     */
    public void switchVideo(User user, Vehicle vehicle, int chanel, String[] names){
        // The offset is 0 or 4, and one request goes out per name, so four names give channels 1
        // to 4 for chanel 0 and 5 to 8 otherwise.
        if (chanel != 0){
            chanel = 4;
        }
        for (int i = 0;i < names.length;i ++){
            realMediaReq(user,vehicle,chanel + i + 1 ,1);
        }
    }

    public void test(User user, Vehicle vehicle, int chanel, int media_type){
    }

    /**
     * 实时视频
     */
    public void realMediaReq(User  user, Vehicle vehicle, int ChannelSelection, int StreamType){
        // register runs first, so on an unregistered connection the register request is sent
        // before the media request.
        register(user);
        int protxy = 1;
        // Vehicles of type "GA系列" use protocolType 2 and all others use 1; every request here that
        // sends a protocol type uses this same rule.
        if ("GA系列".equals(vehicle.type)){
            protxy = 2;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        // The request is a path plus a query ending in ";", written to the socket as UTF-8 bytes.
        String url = "/v3/realMediaReq.do" + "?" + "device=" + vehicle.terminalNo + "&channel=" + ChannelSelection
                + "&datatype=" + StreamType +"&codetype=1&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name + "&protocolType=" + protxy +";";
        LogUtil.i("发送数据:" + url);
        try {
            socketTCP.sendMsg(url.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void register(User user){
        if(!isRegist){
            String session = UUID.randomUUID().toString();
            typeMap.put(session,REQUEST_TYPE_REGISTER);
            // userkey carries the same sid as token.
            String url = "/v3/register.do" +  "?" + "token=" + user.sid +"&clientType=2&session=" + session + "&username=" + user.name+ "&userkey=" + user.sid + ";";
            try {
                socketTCP.sendMsg(url.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void realMediaCtrl(Vehicle vehicle,int ctrlcmd, String session,User user,int codetype, int Channel) {
        // The session sent is a newly generated UUID, recorded as
        // REQUEST_TYPE_REAL_TIME_VIDEO_CTRL.
        String newSession = UUID.randomUUID().toString();
        typeMap.put(newSession,REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        int protxy = 1;
        if ("GA系列".equals(vehicle.type)){
            protxy = 2;
        }
        // datatype is fixed at 0 here, while the media request sends the caller's stream type.
        String url = "/v3/realMediaCtrl.do?device=" +  vehicle.terminalNo + "&protocolType="+protxy+"&channel="+Channel+"&ctrlcmd=" + ctrlcmd +"&datatype=0&codetype=" + codetype
                +"&clientType=2&token=" + user.sid + "&session=" + newSession + "&username=" + user.name+";";
        LogUtil.i("发送数据:" + url);
        try {
            socketTCP.sendMsg(url.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void videoFileSearch(Search search, Vehicle vehicle, User user){
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_SEARCH);
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String ,Object> map = new HashMap<>();
        map.put("device",vehicle.terminalNo);
        map.put("channel",search.ChannelSelection);
        try {
            // search.time and the start or end time are joined with a space, parsed as "yyyy-MM-dd
            // HH:mm" in the default time zone, and the milliseconds are divided by 1000 to give
            // Unix seconds.
            long begintime = dateFormat.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endTime = dateFormat.parse(search.time + " " + search.endTime).getTime() / 1000;
            map.put("begintime",begintime);
            map.put("endtime",endTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        map.put("alarmSign",0);
        map.put("datatype",1);
        map.put("codetype",1);
        map.put("storgetype",0);
        map.put("clientType",2);
        map.put("token",user.sid);
        map.put("session",session);
        if ("GA系列".equals(vehicle.type)){
            map.put("protocolType",2);
        }else {
            map.put("protocolType",1);
        }
        map.put("username",user.name);
        // CommonUtil.getParams turns the map into the query part added after the path; a HashMap
        // gives no fixed parameter order.
        String url = "/v3/devRecordQuery.do" + CommonUtil.getParams(map);;
        LogUtil.i("发送数据:" + url);
        try {
            socketTCP.sendMsg(url.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备回放点播
     */
    public void videoFile(BackFile.ListFile listFile, final Vehicle vehicle, User user){
        register(user);
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_OPEN);
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String ,Object> map = new HashMap<>();
        map.put("device",vehicle.terminalNo);
        map.put("channel",listFile.channel);
        // The file's begin and end times are divided by 1000, so they are read as milliseconds and
        // sent as seconds.
        map.put("begintime",listFile.begintime / 1000);
        map.put("endtime",listFile.endtime / 1000);
        map.put("datatype",4);
        map.put("codetype",1);
        map.put("storgetype",0);
        map.put("clientType",2);
        map.put("token",user.sid);
        map.put("session",session);
        map.put("playspeed",0);
        map.put("username",user.name);
        if ("GA系列".equals(vehicle.type)){
            map.put("protocolType",2);
            // Only GA-type devices get startoff, set to the file's name.
            map.put("startoff",listFile.fileName);
        }else {
            map.put("protocolType",1);
        }
        String url = "/v3/devRecReq.do" + CommonUtil.getParams(map);;
        LogUtil.i("发送数据:" + url);
        try {
            socketTCP.sendMsg(url.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备回放控制指令
     * @param listFile
     * @param vehicle
     * @param user
     * @param ctrlcmd 控制命令
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user,int ctrlcmd){
        register(user);
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String ,Object> map = new HashMap<>();
        map.put("device",vehicle.terminalNo);
        map.put("channel",listFile.channel);
        // seekpos is the file's begin time converted from milliseconds to seconds.
        map.put("seekpos",listFile.begintime / 1000);
        map.put("ctrlcmd",ctrlcmd);
        map.put("playspeed",0);
        map.put("output","json");
        map.put("token",user.sid);
        // This request's session is a UUID object, not a string, and it is not recorded in
        // typeMap.
        map.put("session",UUID.randomUUID());
        map.put("username",user.name);
        if ("GA系列".equals(vehicle.type)){
            map.put("protocolType",2);
        }else {
            map.put("protocolType",1);
        }
        String url = "/v3/devRecCtrl.do" + CommonUtil.getParams(map);
        LogUtil.i("发送数据:" + url);
        try {
            socketTCP.sendMsg(url.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void cmdReqHeart(User user,String devChn){
        // Heartbeats go out only after registration, and devChn is added only when it is
        // non-empty.
        if (isRegist){
            String session = UUID.randomUUID().toString();
            typeMap.put(session,REQUEST_TYPE_HEARTBEAT);
            Map<String ,Object> map = new HashMap<>();
            map.put("session", session);
            map.put("token", user.sid);
            if (!TextUtils.isEmpty(devChn)) {
                map.put("devChn", devChn);
            }
            String url = "/v3/cmdReqHeart.do" + CommonUtil.getParams(map);
            LogUtil.i("发送数据:" + url);
            try {
                socketTCP.sendMsg(url.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启对讲
     */
    public void realTalkBack(User  user, Vehicle vehicle,int StreamType){
        // Talkback uses channel 36, or channel 1 with protocolType 2 on GA-type vehicles.
        int ChannelSelection = 36;
        int protxy = 1;
        if ("GA系列".equals(vehicle.type)){
            protxy = 2;
            ChannelSelection = 1;
        }
        String session = UUID.randomUUID().toString();
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_TALK_BACK);
        String url = "/v3/realMediaReq.do" + "?" + "device=" + vehicle.terminalNo + "&channel=" + ChannelSelection
                + "&datatype=" + StreamType + "&codetype=1&clientType=2&token=" + user.sid + "&session=" + session
                + "&username=" + user.name + "&protocolType=" + protxy ;
        LogUtil.i("发送对讲数据:" + url);
        try {
            // Unlike the other requests, this URL has no trailing ";", and its bytes are wrapped
            // by FormatUtil.generalPackage with "0" plus the terminal number and "01" before
            // sending.
            socketTCP.sendMsg(FormatUtil.generalPackage(url.getBytes("utf-8"),"0"+vehicle.terminalNo,"01"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     *   控制对讲
     */
    public void realTalkBackCtrl(Vehicle vehicle,int ctrlcmd, String session,User user,int codetype) {
        // The caller's session is sent as it is, and no new entry goes into typeMap.
        int ChannelSelection = 36;
        int protxy = 1;
        if ("GA系列".equals(vehicle.type)){
            protxy = 2;
            ChannelSelection = 1;
        }
        String url = "/v3/realMediaCtrl.do?device=" +  vehicle.terminalNo + "&channel="+ChannelSelection+"&protocolType="+protxy+"&ctrlcmd=" + ctrlcmd +"&datatype=0&codetype=" + codetype
                +"&clientType=2&token=" + user.sid + "&session=" + session + "&username=" + user.name+";";
        LogUtil.i("发送数据:" + url);
        try {
            socketTCP.sendMsg(url.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returned from onBind, so a bound client calls getService to reach this instance and its
     * request methods.
     */
    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }
}
