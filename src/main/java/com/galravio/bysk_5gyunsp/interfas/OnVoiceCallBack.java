package com.galravio.bysk_5gyunsp.interfas;

/**
 * Describe: 音频数据回调
 */

public interface OnVoiceCallBack {
    /**
     * 音频数据
     *
     * @param audioBuffer 数据
     * @param type        音频类型
     * @param size        大小
     */
    void onVoice(byte[] audioBuffer, int type, int size);
}
