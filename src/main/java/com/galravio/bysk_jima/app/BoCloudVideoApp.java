package com.galravio.bysk_jima.app;

import android.app.Application;

import org.xutils.x;

public class BoCloudVideoApp extends Application {

    public static BoCloudVideoApp instance;

    public static BoCloudVideoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
    }
}
