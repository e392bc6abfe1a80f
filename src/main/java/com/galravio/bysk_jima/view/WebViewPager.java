/*
 * Wraps a DSBridge web view as a pager page that exposes the given JsApi object to page scripts
 * and loads a bundled web page. The object is registered in the constructor, so it exists before
 * initData loads the page.
 */
package com.galravio.bysk_jima.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk_jima.dsbridge.JsApi;
import com.galravio.bysk_jima.interfas.BasePager;

import wendu.dsbridge.DWebView;

public class WebViewPager extends BasePager {

    private DWebView mWebView;

    public WebViewPager(Context context, JsApi jsApi) {
        mWebView = new DWebView(context);
        mWebView.addJavascriptObject(jsApi, null);
    }

    @Override
    public void init() {
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        mWebView.setLayoutParams(layoutParams);
    }

    @Override
    public void initData() {
        // Loads index.html from the app assets with the fileTime hash route.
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
