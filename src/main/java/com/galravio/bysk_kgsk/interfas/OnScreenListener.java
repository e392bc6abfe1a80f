package com.galravio.bysk_kgsk.interfas;

/**是否全屏回调监听接口*/
public interface OnScreenListener {
	
	/**
	 * 全屏监听
	 * @param screenState 是否需要全屏(true-全屏；false-窗口化)
	 * @param windowType 窗口类型(0(GONE)-隐藏；1(VISIBLE)-显示))
	 */
	public void onScreen(boolean screenState,int windowType);

}
