package com.Belvaren.Plugin;

import android.webkit.WebChromeClient;

/**
 * WebViewPlugin的页面浏览器客户端
 */
public class CustomChromeClient extends WebChromeClient {
}
