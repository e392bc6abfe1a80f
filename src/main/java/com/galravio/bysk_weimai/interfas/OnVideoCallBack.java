/*
 * Receives video bytes as a buffer slice from offset for length.
 */
package com.galravio.bysk_weimai.interfas;

/** 
* @ClassName: OnVideoCallBack 
*/
public interface OnVideoCallBack {
	public void onVideo(byte[] videodata, int offset, int length);
}
