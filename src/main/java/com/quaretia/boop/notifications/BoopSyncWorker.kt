/*
 * Runs as a WorkManager task that reuses the WebView's session cookies to poll the server's
 * notification endpoint. It compares the returned total badge count with the last stored one and
 * posts one system notification when the count rises. Missing cookies, non-2xx responses and empty
 * bodies end the run with success, so nothing is retried; exceptions return retry. The stored
 * total is overwritten on every parsed response, so a drop lowers the baseline and a later rise
 * notifies again.
 */
package com.quaretia.boop.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quaretia.boop.BoopApp
import com.quaretia.boop.MainActivity
import com.quaretia.boop.ServerConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Background worker that polls the Boop server for unread activity
 * (Direct messages, friend requests, etc.) and posts a local notification.
 */
class BoopSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Each worker instance builds its own client; the 10-second connect and read timeouts bound
     * each poll.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result {
        val baseUrl = ServerConfig.getBaseUrl(applicationContext)
        // Read session cookies from the WebView's CookieManager so we don't
        // need a separate login.
        val cookies: String? = try {
            CookieManager.getInstance().getCookie(baseUrl)
        } catch (_: Exception) { null }

        // No cookies means no logged-in WebView session, so the run ends as success without a
        // request.
        if (cookies.isNullOrBlank()) return Result.success()

        val req = Request.Builder()
            .url("$baseUrl/api/mobile/notifications/poll")
            .header("Cookie", cookies)
            .header("User-Agent", "BoopAndroid/1.0.0")
            .get()
            .build()

        return try {
            // The use block closes the response on every path, including the early returns inside
            // it.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return Result.success()
                val body = resp.body?.string() ?: return Result.success()
                val json = JSONObject(body)

                // A missing total_badge field counts as 0, which never triggers a notification.
                val total = json.optInt("total_badge", 0)
                val lastKnown = ServerConfig.getLastBadgeTotal(applicationContext)
                // Saved before the comparison, so the next run uses this value even when no
                // notification is posted. For example, stored 3 and total 5 notifies, and a later
                // total of 5 stays silent.
                ServerConfig.setLastBadgeTotal(applicationContext, total)

                // Only fire if count actually increased — avoids repeating the
                // notification when there are no new messages.
                if (total > lastKnown && total > 0) {
                    val dm      = json.optInt("unread_dms", 0)
                    val friends = json.optInt("pending_friends", 0)
                    // Takes the message of the first entry in "latest", or an empty string when
                    // the array is missing or empty.
                    val latest  = json.optJSONArray("latest")
                        ?.takeIf { it.length() > 0 }
                        ?.getJSONObject(0)
                        ?.optString("message", "") ?: ""

                    // Precedence: the server's own message, then unread DMs, then friend requests,
                    // then the generic total.
                    val message = when {
                        latest.isNotBlank()  -> latest
                        dm > 0               -> "Você tem $dm mensagem(ns) não lida(s) no Direct!"
                        friends > 0          -> "Você tem $friends pedido(s) de amizade aguardando!"
                        else                 -> "Você tem $total nova(s) atividade(s) no Boop!"
                    }
                    postNotification("🐾 Boop — Novidades", message)
                }
                Result.success()
            }
        } catch (_: Exception) {
            // Covers network failures and JSONException from a malformed body; WorkManager
            // reschedules the run.
            Result.retry()
        }
    }

    private fun postNotification(title: String, message: String) {
        // On Android 13+ check runtime permission before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            // Without permission the notification is dropped silently; the badge total has already
            // been saved.
            if (!granted) return
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward and removes activities above it,
            // instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT reuses any pending intent with the same request code and updates its
        // extras; FLAG_IMMUTABLE is required for pending intents on API 31 and above.
        val pi = PendingIntent.getActivity(
            applicationContext, 1001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(applicationContext, BoopApp.CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            // A fixed notification id means each new notification replaces the previous one
            // instead of stacking.
            NotificationManagerCompat.from(applicationContext).notify(2026, notif)
        } catch (_: SecurityException) { /* Permission revoked between check and notify */ }
    }
}
