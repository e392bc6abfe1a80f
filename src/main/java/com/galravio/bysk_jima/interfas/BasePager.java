/*
 * Abstract contract for a main page: data setup, init, view access and teardown.
 */
package com.galravio.bysk_jima.interfas;

import android.view.View;

/**
 * 主页面父类
 */

public abstract class BasePager {
	public abstract void initData();

	public abstract void init();

	public abstract View getView();

	public abstract void onDestroy();
}
