/*
 * Exposes six JavaScript-callable methods to a WebView. All but getAppVersion first ask the host
 * whether the current page is trusted, return silently if not, and otherwise forward to the
 * matching host callback. WebView calls these methods on its own background thread, so host
 * callbacks run off the main thread.
 */
package com.quaretia.boop.bridge

import android.webkit.JavascriptInterface

/**
 * Ponte WebView ↔ nativo. Métodos anotados com [JavascriptInterface] só atuam
 * quando a página atual é confiável (ver [BoopNativeHost.isCurrentUrlTrusted]).
 */
class BoopJsBridge(private val host: BoopNativeHost) {

    @JavascriptInterface
    fun getAppVersion(): String = "1.0.0"

    @JavascriptInterface
    fun startNativeAgeCheck(challengeJson: String) {
        if (!host.isCurrentUrlTrusted()) return
        host.onBridgeStartNativeAgeCheck(challengeJson)
    }

    @JavascriptInterface
    fun openQrScanner() {
        if (!host.isCurrentUrlTrusted()) return
        host.onBridgeOpenQrScanner()
    }

    @JavascriptInterface
    fun requestNativeGps() {
        if (!host.isCurrentUrlTrusted()) return
        host.onBridgeRequestNativeGps()
    }

    @JavascriptInterface
    fun triggerHaptic() {
        if (!host.isCurrentUrlTrusted()) return
        host.onBridgeTriggerHaptic()
    }

    @JavascriptInterface
    fun openServerSettings() {
        if (!host.isCurrentUrlTrusted()) return
        host.onBridgeOpenServerSettings()
    }
}
