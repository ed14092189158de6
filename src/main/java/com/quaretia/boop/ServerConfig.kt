/*
 * Keeps the server address and the last badge total in private shared preferences, and turns
 * scanned text into a ScannedAction. Every address read or written passes through
 * normalizeBaseUrl. parseScannedPayload tries the known formats in a fixed order, and the first
 * match wins; embedded servers and links are accepted only for allowed hosts.
 */
package com.quaretia.boop

import android.content.Context
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object ServerConfig {
    private const val PREFS = "boop_mobile_prefs"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_LAST_BADGE = "last_badge_total"
    const val DEFAULT_PROD_URL = "https://app.social.example"
    const val EMULATOR_LOCAL_URL = "http://10.0.2.2:20001"

    fun getBaseUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key gives the production default, and the stored value is normalized again on
        // read.
        val stored = prefs.getString(KEY_BASE_URL, DEFAULT_PROD_URL) ?: DEFAULT_PROD_URL
        return normalizeBaseUrl(stored)
    }

    fun setBaseUrl(context: Context, url: String): String {
        val clean = normalizeBaseUrl(url)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, clean)
            .apply()
        return clean
    }

    fun getLastBadgeTotal(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_BADGE, 0)
    }

    fun setLastBadgeTotal(context: Context, total: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_BADGE, total)
            .apply()
    }

    fun normalizeBaseUrl(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return DEFAULT_PROD_URL
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = if (s.startsWith("10.") || s.startsWith("192.168.") || s.startsWith("172.") || s.startsWith("localhost")) {
                "http://$s"
            } else {
                "https://$s"
            }
        }
        // Input that already has a scheme comes back trimmed but otherwise unchanged, path and
        // trailing slash included.
        return s
    }

    private fun parseQueryParams(query: String?): Map<String, String> {
        if (query.isNullOrBlank()) return emptyMap()
        val out = mutableMapOf<String, String>()
        query.split("&").forEach { pair ->
            val idx = pair.indexOf('=')
            // Pairs without '=' or with an empty key are dropped, and a repeated key keeps its
            // last value.
            if (idx > 0) {
                val k = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                val v = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                out[k] = v
            }
        }
        return out
    }

    /**
     * Aceita apenas URLs http/https cujo host seja o do servidor configurado,
     * o domínio oficial ou um subdomínio dele.
     */
    fun isTrustedOrigin(pageUrl: String?, configuredBaseUrl: String): Boolean {
        if (pageUrl.isNullOrBlank()) return false
        return try {
            val p = URI(pageUrl)
            val c = URI(configuredBaseUrl)
            val pHost = p.host?.lowercase() ?: return false
            val cHost = c.host?.lowercase() ?: return false
            if (p.scheme !in listOf("http", "https")) return false
            // The page passes if its host equals the configured server's host or is the fixed
            // official domain or one of its subdomains; a host-less URI or a parse error yields
            // false.
            pHost == cHost ||
                pHost == "app.social.example" ||
                pHost.endsWith(".social.example")
        } catch (_: Exception) {
            false
        }
    }

    fun parseScannedPayload(rawInput: String, currentBaseUrl: String): ScannedAction {
        val raw = rawInput.trim()

        // Age deep links carry the code as token or code and may name a server, which is kept only
        // when it is an absolute http(s) URL passing isTrustedOrigin.
        if (raw.startsWith("boop://verify-age", ignoreCase = true)) {
            return try {
                val uri = URI(raw)
                val q = parseQueryParams(uri.rawQuery)
                val token = (q["token"] ?: q["code"]).orEmpty()
                val server = q["server"]?.takeIf {
                    (it.startsWith("http://") || it.startsWith("https://")) &&
                        isTrustedOrigin(it, currentBaseUrl)
                }
                // Without a non-blank token the link is reported as unknown instead of falling
                // through to the later formats.
                if (token.isNotBlank()) {
                    ScannedAction.AgeHandoff(tokenOrCode = token, serverOverride = server)
                } else ScannedAction.Unknown(raw)
            } catch (_: Exception) {
                ScannedAction.Unknown(raw)
            }
        }

        if (raw.startsWith("boop://add/", ignoreCase = true)) {
            val code = raw.substring("boop://add/".length).trim()
            if (code.isNotBlank()) {
                return ScannedAction.OpenUrl("$currentBaseUrl/add/$code")
            }
        }

        // Six letters or digits left after removing dashes and spaces form a short age code, e.g.
        // "abc 123" becomes "ABC123" and is returned as "ABC-123".
        val token = raw.uppercase().replace("-", "").replace(" ", "")
        if (token.length == 6 && token.all { it in 'A'..'Z' || it in '0'..'9' }) {
            val display = token.substring(0, 3) + "-" + token.substring(3, 6)
            return ScannedAction.AgeHandoff(tokenOrCode = display, serverOverride = null)
        }

        if (raw.startsWith("https://") || raw.startsWith("http://")) {
            return try {
                val u = URI(raw)
                val host = u.host?.lowercase().orEmpty()
                val baseHost = URI(currentBaseUrl).host?.lowercase()
                // Plain links open only for the configured host, the fixed domain and its
                // subdomains, or the emulator host address.
                val allowedHost = host == baseHost ||
                    host == "social.example" ||
                    host.endsWith(".social.example") ||
                    host == "10.0.2.2"
                if (allowedHost) ScannedAction.OpenUrl(raw) else ScannedAction.Unknown(raw)
            } catch (_: Exception) {
                ScannedAction.Unknown(raw)
            }
        }

        // Any case of this prefix is opened uppercased under /add/, e.g. "boop-x1" becomes the
        // base URL plus "/add/BOOP-X1".
        if (raw.uppercase().startsWith("BOOP-")) {
            return ScannedAction.OpenUrl("$currentBaseUrl/add/${raw.uppercase()}")
        }

        return ScannedAction.Unknown(raw)
    }
}
