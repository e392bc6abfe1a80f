/*
 * Callback that receives a video frame as bytes with its width and height.
 */
package com.galravio.bysk_kgsk.interfas;

public interface OnVideoCallBack {

	public void onVideo(byte[] video, int width, int height);
}
