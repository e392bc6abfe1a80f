package com.galravio.bysk_5gyunsp.interfas;

import android.view.View;

/**
 * Describe: 用作TabView的基类
 */
public abstract class BasePager {
    /**
     * 初始化操作
     */
    public abstract void init();

    /**
     * 获取当前的View
     */
    public abstract View getView();

    /**
     * 初始化数据
     */
    public abstract void initData();

    /**
     * 执行onDestory方法时执行
     */
    public abstract void onDestroy();
}
