/*
 * Hosts a DWebView page inside the pager and exposes a JsApi object to its scripts. The
 * constructor registers jsApi with null as the namespace, init gives the view ViewPager layout
 * params, and initData loads the bundled index.html at the #/fileTime fragment.
 */
package com.galravio.bysk_kgsk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk_kgsk.dsbridge.JsApi;
import com.galravio.bysk_kgsk.interfas.BasePager;

import wendu.dsbridge.DWebView;

/**
 * @Package：com.galravio.bysk_kgsk.view
 * @ClassName: WebViewPager
 */

public class WebViewPager extends BasePager {

    private DWebView mWebView;

    public WebViewPager(Context context, JsApi jsApi) {
        mWebView = new DWebView(context);
        mWebView.addJavascriptObject(jsApi,null);
    }

    @Override
    public void init() {
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        mWebView.setLayoutParams(params);
    }

    @Override
    public void initData() {
        mWebView.loadUrl("file:///android_asset/index.html#/fileTime");
    }

    @Override
    public View getView() {
        return mWebView;
    }

    @Override
    public void onDestroy() {

    }
}
