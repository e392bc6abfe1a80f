/*
 * Callback interface that reports completion with a single int argument.
 */
package com.galravio.bysk_yueshan.navi;

public interface ICallBack {
	void onCompleted(int arg);
}
