package com.tencent.smtt.export.external.extension.proxy;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;

/**
 * Stand-in for Tencent X5's ProxyWebViewClientExtension, the class apps extend to take the touch
 * and scroll calls of IX5WebViewClientExtension. Without the X5 core there is no default extension
 * to pass calls on to, so a subclass handles each call itself.
 */
public abstract class ProxyWebViewClientExtension implements IX5WebViewClientExtension {
}
