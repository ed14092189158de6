/*
 * Callbacks BoopJsBridge forwards to, after its trust check passes, plus that check.
 */
package com.quaretia.boop.bridge

interface BoopNativeHost {
    fun isCurrentUrlTrusted(): Boolean

    fun onBridgeStartNativeAgeCheck(challengeJson: String)

    fun onBridgeOpenQrScanner()

    fun onBridgeRequestNativeGps()

    fun onBridgeTriggerHaptic()

    fun onBridgeOpenServerSettings()
}
