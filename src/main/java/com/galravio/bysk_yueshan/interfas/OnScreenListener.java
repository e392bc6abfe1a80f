package com.galravio.bysk_yueshan.interfas;

/**
 * 横竖屏切换回调接口
 *
 */
public interface OnScreenListener {
    /**
     * @param isFullscreen     横竖屏状态<br/>
     *                         true:横屏&nbsp;&nbsp;false:竖屏
     * @param screenOrientation <br/>
     *                         Configuration.ORIENTATION_LANDSCAPE = 2;<br/>
     *                         Configuration.ORIENTATION_PORTRAIT = 1;<br/>
     *                         Configuration.ORIENTATION_SQUARE = 3;<br/>
     *                         Configuration.ORIENTATION_UNDEFINED = 0;<br/>
     */
    void onScreen(boolean isFullscreen, int screenOrientation);
}
