package com.galravio.bysk_jima.net;

import android.content.Context;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * 网络请求(基于xUtils), 结果在主线程回调
 */
public class TrackingRequest {

    public interface SuccessResponseListener {
        void onResponse(String response);
    }

    public interface ErrorResponseListener {
        void onErrorResponse(String errorResponse);
    }

    /**
     * GET 请求
     *
     * @param context 上下文
     * @param url     地址
     * @param path    追加在地址后的路径
     * @param params  请求参数, 可为null
     */
    public static Callback.Cancelable sendRecordRequest(Context context, String url, String path, Map<String, String> params,
                                                        final SuccessResponseListener successListener, final ErrorResponseListener errorListener) {
        RequestParams requestParams = new RequestParams(url + path);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        return x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                successListener.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                errorListener.onErrorResponse(String.valueOf(ex));
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
