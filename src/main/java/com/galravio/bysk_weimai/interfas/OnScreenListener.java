/*
 * Reports a show-or-hide flag together with an integer position.
 */
package com.galravio.bysk_weimai.interfas;

/** 
* @ClassName: OnScreenListener 
*/
public interface OnScreenListener {

	public void onScreen(boolean isShow, int position);
}
