/*
 * Abstract page exposing its view, plus init, data-load and destroy hooks.
 */
package com.galravio.bysk_weimai.interfas;

import android.view.View;

public abstract class BasePager {
	
	public abstract View getView();
	
	public abstract void init();
	
	public abstract void initData();
	
	public abstract void onDestroy();
}
