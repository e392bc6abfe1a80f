package com.galravio.bysk_jima.bean;

/**
 * 录像文件查询条件
 */
public class Search {
    public int ChannelSelection;   //通道
    public String time;            //日期 yyyy-MM-dd
    public String startTime;       //开始时间 HH:mm
    public String endTime;         //结束时间 HH:mm
}
