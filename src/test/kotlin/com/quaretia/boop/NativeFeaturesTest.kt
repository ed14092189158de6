/*
 * Robolectric tests that drive MainActivity through its WebView, the JavaScript bridge it
 * registers as BoopNative, its server-settings dialog and its WebChromeClient. Every test first
 * calls open, which stores the server, grants notification permission, sets up the activity, takes
 * the bridge instance from the shadow WebView and loads the named page. Results are then read back
 * from the shadow WebView's last evaluated script or last loaded URL. Because only the latest
 * value is kept, each assertion has to follow directly the call it checks.
 */
package com.quaretia.boop

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.quaretia.boop.bridge.BoopJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class NativeFeaturesTest {
    /**
     * The stored server, and also the prefix that the pages treated as the app's own share; the
     * trusted-page checks below compare against it.
     */
    private val server = "http://192.168.0.20:20001"
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: BoopJsBridge

    /**
     * The base URL is stored and the permission granted before setup, so both are in place while
     * the activity is created. The page is loaded last, so its URL is the WebView's current one
     * when the bridge is called.
     */
    private fun open(page: String) {
        ServerConfig.setBaseUrl(app, server)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        webView = main.findViewById(R.id.webView)
        // The test takes the instance that the activity registered instead of building one, so its
        // calls go through the same object the page would use.
        bridge = shadowOf(webView).getJavascriptInterface("BoopNative") as BoopJsBridge
        webView.loadUrl(page)
    }

    /**
     * Only the most recent script is kept; null means nothing has been evaluated since open.
     */
    private fun js() = shadowOf(webView).lastEvaluatedJavascript

    @Test
    fun bridgeActsOnlyOnTrustedPagesAndGivesGps() {
        // On a page outside the server, the three bridge calls must start no activity, while
        // getAppVersion still answers.
        open("https://evil.example/")
        bridge.openQrScanner(); bridge.requestNativeGps(); bridge.startNativeAgeCheck("{}")
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("1.0.0", bridge.getAppVersion())

        webView.loadUrl("$server/radar")
        bridge.requestNativeGps() // no permission yet: asked, then refused
        val asked = shadowOf(main).lastRequestedPermission
        // Both requested entries are answered with a denial; the page's callback is then expected
        // to get null for both coordinates.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals("window.onBoopNativeLocation && window.onBoopNativeLocation(null, null);", js())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.requestNativeGps()
        // The fix is simulated after the request so that a listener is already registered. It is
        // delivered back through the main looper, so idleUntil keeps idling until the script
        // carries the latitude.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5; longitude = -46.625; time = System.currentTimeMillis()
        })
        idleUntil { js().contains("-23.5") }
        assertEquals("window.onBoopNativeLocation && window.onBoopNativeLocation(-23.5, -46.625);", js())

        bridge.openQrScanner()
        // Only the class name of the started activity is checked, not its extras.
        assertEquals("com.quaretia.boop.scanner.QrScannerActivity", shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun shakeReactsOnRadarOnly() {
        // The test starts away from the radar page, so the first strong shake must have no effect.
        open("$server/messages")
        val sm = main.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        controller.pause().resume() // registers with the accelerometer now there
        // g is in multiples of gravity on the x axis, so shake(4f) sends 39.24 m/s² and shake(1f)
        // sends 9.81 m/s², the reading of a phone at rest.
        fun shake(g: Float) = shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(1).setValues(floatArrayOf(g * 9.81f, 0f, 0f)).build())
        shake(4f)
        assertNull(js())
        webView.loadUrl("$server/radar")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) // past the quiet time
        shake(1f)
        assertNull(js())
        shake(4f)
        assertEquals("window.onBoopNativeShake && window.onBoopNativeShake();", js())
        // A shake on the radar page is expected to vibrate for exactly 85 ms.
        assertEquals(85L, (shadowOf(main.getSystemService(android.os.Vibrator::class.java)) as ShadowVibrator).milliseconds)
    }

    @Test
    fun serverSettingsDialogAndNormalizing() {
        open("$server/")
        // Opens the dialog with the server button, types into its first EditText when text is
        // given, and presses the button. It then idles the main looper so that a posted page load
        // has happened, and returns the URL the WebView last loaded.
        fun choose(button: Int, typed: String? = null): String? {
            main.findViewById<View>(R.id.btnServerMode).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            if (typed != null) findEdit(dialog.window!!.decorView)!!.setText(typed)
            dialog.getButton(button).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return shadowOf(webView).lastLoadedUrl
        }
        // The typed host has surrounding spaces; it is expected to be trimmed, given the http
        // scheme and loaded with a trailing slash.
        assertEquals("http://192.168.1.5:20001/", choose(DialogInterface.BUTTON_POSITIVE, " 192.168.1.5:20001 "))
        assertEquals("https://social.example/", choose(DialogInterface.BUTTON_NEUTRAL))
        assertEquals("http://10.0.2.2:20001/", choose(DialogInterface.BUTTON_NEGATIVE))
        // An empty field on the positive button is expected to fall back to a fixed https server
        // rather than keep the previous choice.
        assertEquals("https://app.social.example/", choose(DialogInterface.BUTTON_POSITIVE, ""))

        // Expected normalizing: a bare domain gets https, while private addresses, localhost and
        // host:port forms get http. A scheme that is given is kept, and the saved form has no
        // trailing slash.
        mapOf("app.social.example" to "https://app.social.example", "10.1.2.3" to "http://10.1.2.3",
            "172.16.0.9:20001" to "http://172.16.0.9:20001", "localhost:8080" to "http://localhost:8080",
            "http://boop.local" to "http://boop.local", "https://social.example" to "https://social.example")
            .forEach { (typed, saved) -> assertEquals(saved, ServerConfig.normalizeBaseUrl(typed)) }
    }

    /**
     * Depth-first search of the view tree for the first EditText, or null if there is none. The
     * dialog's field is found this way from the decor view, without an id.
     */
    private fun findEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    @Test
    fun pageServicesTrustOnlyTheServer() {
        open("$server/")
        val chrome = shadowOf(webView).webChromeClient!!
        val allowed = mutableListOf<Boolean>()
        // The callback's second argument is the decision: the server's origin is expected to be
        // allowed and any other refused.
        listOf(server, "https://evil.example").forEach { chrome.onGeolocationPermissionsShowPrompt(it) { _, allow, _ -> allowed.add(allow) } }
        assertEquals(listOf(true, false), allowed)

        val answers = mutableListOf<String>()
        // The origin is read from webView.url at call time, so the same request object is answered
        // for whichever page is current when it is raised.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(webView.url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answers.add("grant") }
            override fun deny() { answers.add("deny") }
        }
        chrome.onPermissionRequest(request)
        webView.loadUrl("https://evil.example/")
        chrome.onPermissionRequest(request)
        assertEquals(listOf("grant", "deny"), answers)

        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        repeat(2) { chrome.onShowFileChooser(webView, callback, null) } // a second chooser answers the first with null
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/photo/7")))
        chrome.onShowFileChooser(webView, callback, null)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The arrays are mapped to lists because assertEquals compares arrays by identity.
        // Expected are null for the replaced chooser, the picked Uri, then null for the cancelled
        // one.
        assertEquals(listOf(null, listOf(Uri.parse("content://media/photo/7")), null), picked.map { it?.toList() })
    }
}
