// Stand-in for WebViewJavascriptBridge (WVJBWebView): a WebView keeping the app's registered handlers in a map.
// callNativeHandler runs one as the page would; callHandler (app to page) is recorded in getPageCalls(), since
// the stand-in carries no bridge script.
package com.wendu.webviewjavascriptbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WVJBWebView extends WebView {
    public interface WVJBResponseCallback {
        void onResult(Object data);
    }

    public interface WVJBHandler {
        void handler(Object data, WVJBResponseCallback callback);
    }

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final List<Object[]> pageCalls = new ArrayList<>();

    public WVJBWebView(Context context) {
        super(context);
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerHandler(String name, WVJBHandler handler) {
        handlers.put(name, handler);
    }

    public void callHandler(String name, Object data) {
        pageCalls.add(new Object[]{name, data});
    }

    /** Runs the handler registered under name; false when there is none. */
    public boolean callNativeHandler(String name, Object data, WVJBResponseCallback callback) {
        WVJBHandler handler = handlers.get(name);
        if (handler == null) {
            return false;
        }
        handler.handler(data, callback != null ? callback : result -> { });
        return true;
    }

    /** Each call the app made to the page, as {name, data}. */
    public List<Object[]> getPageCalls() {
        return pageCalls;
    }
}
