/*
 * Callback that hands one string of data to its listener.
 */
package com.galravio.bysk_weimai.interfas;

/** 
* @ClassName: OnDataCallBack 
*/
public interface OnDataCallBack{
	public void onData(String data);
}
