package com.galravio.bysk_5gyunsp.interfas;

/**
 * Describe: 视频数据回调
 */

public interface OnVideoCallBack {
    /**
     * 视频数据
     *
     * @param videoBuffer 数据
     * @param type        视频类型
     * @param size        大小
     */
    void onVideo(byte[] videoBuffer, int type, int size);
}
