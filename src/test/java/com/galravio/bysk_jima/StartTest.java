/*
 * Checks the launch state: the web view loads the bundled index.html while the splash shows, and
 * the page's onWebFinishLoad call then hides the splash.
 */
package com.galravio.bysk_jima;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void mainActivityOpensWithSplashAndPageAndThePageHidesTheSplash() {
        MainActivity activity = startMain();
        DWebView webView = (DWebView) activity.findViewById(R.id.webview);
        View splash = activity.findViewById(R.id.splash);

        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, splash.getVisibility());

        // This is the call the page script makes once loading completes.
        page(webView, "onWebFinishLoad", "null");
        assertEquals(View.GONE, splash.getVisibility());
    }
}
