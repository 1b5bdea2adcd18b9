package com.cyvonor.view;

import android.webkit.WebChromeClient;

/**
 * 网页的WebChromeClient：各页面按需覆写（进度、标题）
 */
public class MyWebChromeClient extends WebChromeClient {
}
