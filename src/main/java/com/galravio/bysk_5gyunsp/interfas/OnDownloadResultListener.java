package com.galravio.bysk_5gyunsp.interfas;

/**
 * Describe: 视频下载结果回调接口。
 */

public interface OnDownloadResultListener {
    /**
     * 成功
     */
    void onSuccessResult();

    /**
     * 失败
     */
    void onErrorResult();
}
