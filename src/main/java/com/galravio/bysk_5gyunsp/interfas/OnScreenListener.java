/*
 * Reports a player screen change as a shrink flag plus an item position.
 */
package com.galravio.bysk_5gyunsp.interfas;

/**
 * Describe: 切换播放器的状态
 */

public interface OnScreenListener {
    void onScreen(boolean isShrink, int position);
}
