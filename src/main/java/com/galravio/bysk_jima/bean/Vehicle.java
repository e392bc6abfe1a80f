package com.galravio.bysk_jima.bean;

import java.io.Serializable;

/**
 * 车辆信息, H5页面选中车辆后传入
 */
public class Vehicle implements Serializable {
    public int vid;              //车辆id
    public String terminalNo;    //终端号
    public String type;          //设备类型, 如 "GA系列", "GF-1078", "GPRS-部标"
    public int state;            //在线状态, 1、2为在线
    public int ACC;              //ACC状态, 0为开
    public String cameraLine;    //视频通道, 如 "[1,2,3,4]"
}
