/*
 * Wraps a DSBridge web view that exposes the given JsApi object to page scripts, and loads a
 * bundled asset page at its fileTime route when initData runs.
 */
package com.galravio.bysk_5gyunsp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk_5gyunsp.dsbridge.JsApi;
import com.galravio.bysk_5gyunsp.interfas.BasePager;

import wendu.dsbridge.DWebView;

public class WebViewPager extends BasePager {
    private DWebView mWebView;

    public WebViewPager(Context context,JsApi mJSApi) {
        mWebView = new DWebView(context);
        // Registers the object under a null namespace, before initData loads any page.
        mWebView.addJavascriptObject(mJSApi,null);
    }

    @Override
    public void init() {
        // The default ViewPager layout params, which fill the pager page in both directions.
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        mWebView.setLayoutParams(layoutParams);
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
