/*
 * Possible outcomes of parsing scanned text: open a URL, hand off an age code, or unrecognised.
 */
package com.quaretia.boop

sealed class ScannedAction {
    data class OpenUrl(val url: String) : ScannedAction()
    data class AgeHandoff(val tokenOrCode: String, val serverOverride: String? = null) : ScannedAction()
    data class Unknown(val raw: String) : ScannedAction()
}
