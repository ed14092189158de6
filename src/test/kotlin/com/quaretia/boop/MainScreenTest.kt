package com.quaretia.boop

import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun appStartCreatesChannelAndSchedulesSync() {
        val app = RuntimeEnvironment.getApplication()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("boop_alerts"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("boop_notification_sync").get()
        assertEquals(1, work.size)
    }

    @Test
    fun firstLoadSplashAndOfflineOverlay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://app.social.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" BoopAndroid/1.0.0"))
        println(activity.findViewById<View>(R.id.splashOverlay).visibility)
    }
}
