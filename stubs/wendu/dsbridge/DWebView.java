/*
 * 替身：代替外部库 wendu.dsbridge 的 DWebView（仓库里拿不到该库）。
 * 一个小而可用的 JS 桥：
 *  - 页面调原生：window._dsbridge.call(name, JSON.stringify({data: arg}))，
 *    name 为 "命名空间.方法" 或 "方法"，找到注册对象里带 @JavascriptInterface、只有一个 Object 参数的公有方法并调用，
 *    返回 {"code":0,"data":返回值}；找不到方法或方法抛异常时返回 {"code":-1}。
 *  - 原生调页面：callHandler 在主线程执行 window._handleMessageFromNative({"method","callbackId","data"})，
 *    页面通过 window._dsbridge.returnValue(JSON.stringify({id, data, complete})) 把结果交回，在主线程回调 OnReturnValue。
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {

    //页面里的桥对象名
    public static final String BRIDGE_NAME = "_dsbridge";

    //命名空间 -> 注册给页面调用的对象
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    //调用id -> 等待页面返回结果的回调
    private final Map<Integer, OnReturnValue> handlerMap = new HashMap<>();
    private int callId = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * 注册给页面调用的对象
     * @param object 对象，其带 @JavascriptInterface 的 method(Object) 可被页面调用
     * @param namespace 命名空间，null 表示无前缀
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        synchronized (javascriptObjects) {
            javascriptObjects.put(namespace, object);
        }
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    /**
     * 调用页面注册的处理函数 window._dsf[method]，结果通过 handler 返回
     */
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        final String js;
        try {
            JSONObject info = new JSONObject();
            int id;
            synchronized (handlerMap) {
                id = ++callId;
                if (handler != null) {
                    handlerMap.put(id, handler);
                }
            }
            info.put("method", method);
            info.put("callbackId", id);
            info.put("data", (args == null ? new JSONArray() : new JSONArray(args)).toString());
            js = "window._handleMessageFromNative(" + info.toString() + ")";
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * 以 "_dsbridge" 注入页面的桥对象（页面的 JS 线程调用）
     */
    public class Bridge {

        @JavascriptInterface
        public String call(String methodName, String argStr) {
            String namespace = "";
            String name = methodName;
            int dot = methodName.lastIndexOf('.');
            if (dot >= 0) {
                namespace = methodName.substring(0, dot);
                name = methodName.substring(dot + 1);
            }
            Object target;
            synchronized (javascriptObjects) {
                target = javascriptObjects.get(namespace);
            }
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", -1);
                if (target == null) {
                    return ret.toString();
                }
                Method method;
                try {
                    // Only a public method taking a single Object is looked up here, so the page
                    // gets code -1 for any handler written in the DSBridge library's asynchronous
                    // form, with a second CompletionHandler parameter, which the library itself
                    // finds and calls.
                    method = target.getClass().getMethod(name, Object.class);
                } catch (NoSuchMethodException e) {
                    return ret.toString();
                }
                if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                    return ret.toString();
                }
                Object arg = null;
                if (argStr != null && argStr.length() > 0) {
                    arg = new JSONObject(argStr).opt("data");
                    if (arg == JSONObject.NULL) {
                        arg = null;
                    }
                }
                Object result = method.invoke(target, arg);
                ret.put("code", 0);
                if (result != null) {
                    ret.put("data", JSONObject.wrap(result));
                }
            } catch (Exception e) {
                //方法内的异常：打印并按 code -1 回答
                e.printStackTrace();
                return "{\"code\":-1}";
            }
            return ret.toString();
        }

        @JavascriptInterface
        public void returnValue(String argStr) {
            final OnReturnValue handler;
            final Object data;
            try {
                JSONObject json = new JSONObject(argStr);
                int id = json.getInt("id");
                Object value = json.opt("data");
                data = value == JSONObject.NULL ? null : value;
                synchronized (handlerMap) {
                    if (json.optBoolean("complete", true)) {
                        handler = handlerMap.remove(id);
                    } else {
                        handler = handlerMap.get(id);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (handler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        handler.onValue(data);
                    }
                });
            }
        }
    }
}
