/*
 * Abstract page base: subclasses set up their content in init, expose their root View through
 * getView, load data in initData and release resources in onDestroy.
 */
package com.galravio.bysk_kgsk.interfas;

import android.view.View;

public abstract class BasePager {

	/**
	 * 使其具体显示内容的初始化
	 */
	public abstract void init();

	/**
	 * 获取界面对象
	 * @return
	 */
	public abstract View getView();

	/**
	 * 加载界面数据
	 */
	public abstract void initData();

	/**
	 * 销毁方法
	 */
	public abstract void onDestroy();

}
