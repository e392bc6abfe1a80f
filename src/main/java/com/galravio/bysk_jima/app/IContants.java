package com.galravio.bysk_jima.app;

import android.os.Environment;

/**
 * 常量
 */
public class IContants {
    /**
     * 视频平台服务器地址(数据 8900, 音视频 8901, 更新 8278), 可用系统属性 server.host 另指
     */
    public static String SERVER_HOST = System.getProperty("server.host", "203.0.113.10");

    /**
     * 文件存放目录(安装包、下载的页面)
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/bysk_jima";
}
