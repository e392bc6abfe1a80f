/*
 * Abstract contract for subclasses to initialize, load data, supply a View and clean up.
 */
package com.galravio.bysk_yueshan.interfas;

import android.view.View;

public abstract class BasePager {

	public abstract void init();

	public abstract void initData();

	public abstract View getView();

	public abstract void onDestroy();

}
