/*
 * Callback that reports a screen state flag together with a screen id.
 */
package com.galravio.bysk_jima.interfas;

public interface OnScreenListener {
    void onScreen(boolean isScreen, int screenId);
}
