package com.quaretia.boop

import android.Manifest
import android.app.NotificationManager
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.quaretia.boop.age.HandoffApiClient
import com.quaretia.boop.notifications.BoopSyncWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncAndHandoffTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and data copy.
     */
    private val server = startServer()
    private val url = server.first.url

    @After
    fun stop() = server.first.close()

    /** Runs the worker through WorkManager; the notifications it posted. */
    private fun poll(): List<String> {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Clears earlier notifications so the returned list holds only this run's.
        notifications.cancelAll()
        val req = OneTimeWorkRequestBuilder<BoopSyncWorker>().build()
        // WorkManager's static instance may still hold an earlier test's app.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // With no delegate and no cached instance, getInstance initializes WorkManager again from
        // this test's application.
        WorkManagerImpl.setDelegate(null)
        val wm = WorkManager.getInstance(app)
        wm.enqueue(req)
        idleUntil { wm.getWorkInfoById(req.id).get().state.isFinished }
        return shadowOf(notifications).allNotifications.map { it.extras.getString(NotificationCompat.EXTRA_TEXT)!! }
    }

    @Test
    fun pollNotifiesOnlyWhenTheBadgeRises() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ServerConfig.setBaseUrl(app, url)
        assertEquals(emptyList<String>(), poll()) // no session cookie: skipped

        CookieManager.getInstance().setCookie(url, "boop_session=sess-ana-7f3c2e")
        assertEquals(listOf("Bia te mandou uma mensagem no Direct"), poll())
        // The same counts again post nothing: a notification is expected only when the badge
        // rises.
        assertEquals(emptyList<String>(), poll())

        val data = server.second
        // The server reads the data file again on each poll, so this raises unread DMs from 2 to 5
        // and empties the latest list. With no latest items, a count summary is expected instead
        // of a per-message text.
        data.writeText(data.readText().replace("\"unread_dms\": 2", "\"unread_dms\": 5").replace(Regex("\"latest\": \\[[^]]*]"), "\"latest\": []"))
        assertEquals(listOf("Você tem 5 mensagem(ns) não lida(s) no Direct!"), poll())
    }

    @Test
    fun handoffClaimCompleteAndInAppCheck() {
        // The lower-case, dashless code still matches, since the server keys codes of up to 7
        // characters by upper-casing them and removing dashes.
        val (claimCode, challenge) = HandoffApiClient.claimHandoff(url, "qrt482")
        assertEquals(200, claimCode)
        val actions = challenge.getJSONArray("actions").let { a -> (0 until a.length()).map { a.getString(it) } }
        val token = challenge.getString("challenge_token")
        // Dropping the first liveness action gives 400; the claim stays open, so the full retry
        // below can still succeed.
        assertEquals(400, HandoffApiClient.completeHandoffFace(url, "QRT-482", token, actions.drop(1), listOf(30.0), 900, 0.9).first)
        // Sorted samples 29, 31, 40 have an odd count, so the median is 31; 31 ≥ 18 gives
        // APPROVED_18.
        val (code, result) = HandoffApiClient.completeHandoffFace(url, "QRT-482", token, actions, listOf(29.0, 31.0, 40.0), 900, 0.9)
        assertEquals(200 to "APPROVED_18", code to result.getString("outcome"))
        // The approved handoff has ended, so a second claim gets 409, while an unknown code gets
        // 404.
        assertEquals(409, HandoffApiClient.claimHandoff(url, "QRT-482").first)
        assertEquals(404, HandoffApiClient.claimHandoff(url, "AAA-000").first)

        val cookie = "boop_session=sess-ana-7f3c2e"
        // The single sample 14 is the median, below 18. A wrong CSRF token gives 401, and no
        // samples give RETRY_OR_MANUAL.
        val minor = HandoffApiClient.submitInAppFace(url, cookie, "csrf-ana-91d0", "ch1", actions, listOf(14.0), 900, 0.9, "/clips")
        assertEquals("SAFE_MODE_MINOR", minor.second.getString("outcome"))
        assertEquals(401, HandoffApiClient.submitInAppFace(url, cookie, "wrong", "ch1", actions, listOf(14.0), 900, 0.9, "/").first)
        assertEquals("RETRY_OR_MANUAL", HandoffApiClient.submitInAppFace(url, cookie, "csrf-ana-91d0", "ch1", actions, emptyList(), 900, 0.9, "/").second.getString("outcome"))
    }

    @Test
    fun networkFailureGivesStatusZero() {
        // Port 1 on loopback is expected to refuse the connection; the client then reports status
        // 0 and an error text.
        val (code, json) = HandoffApiClient.claimHandoff("http://127.0.0.1:1", "QRT-482")
        assertEquals(0, code)
        assertTrue(json.getString("error").startsWith("Falha de rede: "))
    }
}
