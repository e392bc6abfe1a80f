/*
 * Opens MainActivity under Robolectric with the local platform server and prints what the screen
 * shows. First it prints the URL loaded into the web view, and then the visible view tree after
 * the page reports that it has loaded. Last, it prints the content of the popup window opened by
 * the update server's answer.
 */
package com.galravio.bysk_jima;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import wendu.dsbridge.DWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动程序(README 的启动命令): 本机平台替身 + Robolectric 中打开 MainActivity, 打印屏幕上显示的内容。
 * 不属于测试集(名字不以 Test 结尾), 用 mvn -q test -Dtest=RunApp 运行。
 */
public class RunApp extends AppTest {

    @Test
    public void run() {
        MainActivity activity = startMain();
        DWebView webView = (DWebView) activity.findViewById(R.id.webview);
        System.out.println("页面: " + shadowOf(webView).getLastLoadedUrl());
        page(webView, "onWebFinishLoad", "null");    //页面加载完成时页面脚本的调用
        print(activity.getWindow().getDecorView(), "");
        waitFor(new java.util.concurrent.Callable<Boolean>() {    //更新服务器的回答
            @Override
            public Boolean call() {
                return shadowOf(app).getLatestPopupWindow() != null;
            }
        });
        System.out.println("弹窗:");
        print(shadowOf(app).getLatestPopupWindow().getContentView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's 0x7f resource package are looked up, so framework ids and ids
        // generated at runtime print no name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Indentation grows only when a line is printed, so unnamed containers add no depth.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
