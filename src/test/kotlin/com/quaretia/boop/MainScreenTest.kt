/*
 * Robolectric tests of MainActivity against a fixed local address: requests are checked through
 * the WebView's shadow, and page events and errors are sent straight to its WebViewClient. They
 * cover the notification channel and sync work created at app start, the splash and offline
 * overlays with retry, the paths of bottom navigation, opening the QR scanner, and back handling
 * through the page history.
 */
package com.quaretia.boop

import android.app.NotificationManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quaretia.boop.scanner.QrScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Only used as text in URLs; no assertion depends on a server answering there.
     */
    private val server = "http://127.0.0.1:20001"

    private fun launch(): MainActivity {
        ServerConfig.setBaseUrl(RuntimeEnvironment.getApplication(), server)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun appStartCreatesChannelAndSchedulesSync() {
        // Checked without building an activity, so the channel and the unique work come from app
        // start alone.
        val app = RuntimeEnvironment.getApplication()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("boop_alerts"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("boop_notification_sync").get().size)
    }

    @Test
    fun firstLoadSplashOfflineOverlayAndRetry() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        assertEquals("$server/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" BoopAndroid/1.0.0"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashOverlay).visibility)

        // The client's callbacks are called directly to play the page finishing and then a
        // main-frame error.
        client.onPageFinished(webView, "$server/")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)

        client.onReceivedError(webView, mainFrameRequest(), null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
        assertEquals("Servidor atual: $server", activity.findViewById<TextView>(R.id.tvOfflineUrl).text.toString())

        // Loading another URL first means the assertion below shows that retry reloads the server
        // root rather than keeping the last URL.
        webView.loadUrl("about:blank")
        activity.findViewById<Button>(R.id.btnRetryOffline).performClick()
        assertEquals("$server/", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
    }

    @Test
    fun bottomNavQrAndBack() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Each item loads its path on the server, with the feed item going back to the root.
        mapOf(R.id.nav_clips to "/clips", R.id.nav_radar to "/radar", R.id.nav_direct to "/messages", R.id.nav_feed to "/")
            .forEach { (item, path) ->
                nav.selectedItemId = item
                assertEquals("$server$path", shadowOf(webView).lastLoadedUrl)
            }
        // The QR item starts QrScannerActivity instead of loading a page.
        nav.selectedItemId = R.id.nav_qr
        assertEquals(QrScannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // The page history as a real WebView keeps it: back goes back in it, then closes.
        listOf("/", "/clips").forEach { shadowOf(webView).pushEntryToHistory("$server$it") }
        // goBackInvocations counts the WebView's goBack calls, so 1 shows the first press went to
        // the page history.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * A main-frame request, as the offline overlay check needs, with fixed values for the other
     * members.
     */
    private fun mainFrameRequest() = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse("$server/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
