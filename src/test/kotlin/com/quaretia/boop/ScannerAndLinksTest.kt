/*
 * Robolectric tests of how scanned or typed QR content and VIEW intents steer MainActivity: it
 * loads a page, starts FaceAgeActivity with a token and server, or shows a toast. scan() presses
 * the top-bar QR button and builds QrScannerActivity from the intent MainActivity started for a
 * result. It lets the test drive the scanner, waits until it finishes, and hands its result code
 * and intent back to MainActivity, so results travel the same path as on a device. Camera frames
 * come from image files named by the boop.camera.frames property. The parsing rules of
 * ServerConfig.parseScannedPayload are also checked directly.
 */
package com.quaretia.boop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quaretia.boop.ScannedAction.AgeHandoff
import com.quaretia.boop.ScannedAction.OpenUrl
import com.quaretia.boop.ScannedAction.Unknown
import com.quaretia.boop.age.FaceAgeActivity
import com.quaretia.boop.scanner.QrScannerActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerAndLinksTest {
    private val server = "http://192.168.0.20:20001"

    /**
     * The server is stored before the activity is built, so the activity sees it during setup; the
     * optional intent is the launch intent.
     */
    private fun main(intent: Intent? = null): MainActivity {
        ServerConfig.setBaseUrl(RuntimeEnvironment.getApplication(), server)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Opens the scanner from the top bar, lets [use] drive it, and hands its result back to [main]. */
    private fun scan(main: MainActivity, use: (QrScannerActivity) -> Unit) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main.findViewById<TextView>(R.id.btnTopQr).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request).setup().get()
        use(scanner)
        // The scanner finishes from work posted back to the main looper, so the looper is idled
        // until isFinishing; after 20 s idleUntil fails with "timed out".
        idleUntil { scanner.isFinishing }
        // Passes the scanner's own result back under the same request intent that MainActivity
        // started it with.
        shadowOf(main).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /**
     * Takes the next started activity, checks that it is the face check, and returns its handoff
     * token and server extras as a pair.
     */
    private fun startedFaceCheck(main: MainActivity): Pair<String?, String?> =
        shadowOf(main).nextStartedActivity.let {
            assertEquals(FaceAgeActivity::class.java.name, it.component?.className)
            it.getStringExtra("extra_handoff_token") to it.getStringExtra("extra_server_url")
        }

    @Test
    fun qrFrameAndTypedCodeReachTheFaceCheck() {
        val matrix = QRCodeWriter().encode("boop://verify-age?token=hf_4b8e1f0c9a2d47e6b3c5", BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) img.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val frame = File.createTempFile("qrframe", ".png").also { ImageIO.write(img, "png", it) }
        System.setProperty("boop.camera.frames", frame.path)
        try {
            val main = main()
            // Nothing is driven by hand: the camera frame alone is expected to finish the scanner
            // with the handoff.
            scan(main) {}
            assertEquals("hf_4b8e1f0c9a2d47e6b3c5" to server, startedFaceCheck(main))
        } finally {
            System.clearProperty("boop.camera.frames")
        }

        val main = main()
        scan(main) { scanner ->
            scanner.findViewById<Button>(R.id.btnSubmitCode).performClick()
            assertFalse(scanner.isFinishing)
            assertEquals("Digite o código exibido no computador.", scanner.findViewById<TextView>(R.id.tvQrStatus).text.toString())
            scanner.findViewById<EditText>(R.id.etShortCode).setText("qrt 482")
            scanner.findViewById<Button>(R.id.btnSubmitCode).performClick()
        }
        // The typed "qrt 482" is expected to reach the face check as "QRT-482": upper case, with
        // the space turned into a dash.
        assertEquals("QRT-482" to server, startedFaceCheck(main))
    }

    @Test
    fun scannedUrlLoadsAndUnknownShowsToast() {
        val main = main()
        val webView = main.findViewById<WebView>(R.id.webView)
        scan(main) { it.findViewById<EditText>(R.id.etShortCode).setText("https://clips.social.example/c/42"); it.findViewById<Button>(R.id.btnSubmitCode).performClick() }
        assertEquals("https://clips.social.example/c/42", shadowOf(webView).lastLoadedUrl)
        // A link on another host is neither loaded nor passed on; a toast is expected instead.
        scan(main) { it.findViewById<EditText>(R.id.etShortCode).setText("https://evil.example/x"); it.findViewById<Button>(R.id.btnSubmitCode).performClick() }
        assertEquals("QR não reconhecido pelo Boop.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deepLinksAtLaunchInNewIntentAndInPages() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("boop://add/BOOP-77")))
        ServerConfig.setBaseUrl(RuntimeEnvironment.getApplication(), server)
        val main = controller.setup().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        assertEquals("$server/add/BOOP-77", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://social.example/p/9", shadowOf(main(Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/p/9"))).findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The host only starts with the trusted domain, so the link is expected to be ignored,
        // with the server's root loaded instead.
        assertEquals("$server/", shadowOf(main(Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example.evil.example/p"))).findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // The code arrives in a new intent to the running activity; without a server parameter,
        // the stored server goes to the face check.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("boop://verify-age?code=ZK7-M2P")))
        assertEquals("ZK7-M2P" to server, startedFaceCheck(main))
        val client = shadowOf(webView).webViewClient
        val link = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse("boop://verify-age?token=abc&server=https://app.social.example")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load the link itself. The server parameter is on the
        // trusted domain, so it is expected to be passed on.
        assertEquals(true, client.shouldOverrideUrlLoading(webView, link))
        assertEquals("abc" to "https://app.social.example", startedFaceCheck(main))
    }

    @Test
    fun parseScannedPayloadRules() {
        val base = "https://app.social.example"
        fun p(raw: String) = ServerConfig.parseScannedPayload(raw, base)
        // Expected rules: a token or code gives a handoff. An encoded server is decoded and kept
        // only on the trusted domain; a missing token and code give Unknown with the raw text. "
        // ab1 2cd " becomes "AB1-2CD" and "boop-friend42" becomes the base's /add/BOOP-FRIEND42.
        // Private-range http URLs open, while a public address and a host with an underscore do
        // not.
        assertEquals(AgeHandoff("t1", null), p("boop://verify-age?token=t1"))
        assertEquals(AgeHandoff("ABC-123", null), p("boop://verify-age?code=ABC-123"))
        assertEquals(AgeHandoff("t1", "https://x.social.example"), p("boop://verify-age?token=t1&server=https%3A%2F%2Fx.social.example"))
        assertEquals(AgeHandoff("t1", null), p("boop://verify-age?token=t1&server=https://evil.example"))
        assertEquals(Unknown("boop://verify-age?x=1"), p("boop://verify-age?x=1"))
        assertEquals(OpenUrl("$base/add/u9"), p("boop://add/u9"))
        assertEquals(AgeHandoff("AB1-2CD", null), p(" ab1 2cd "))
        assertEquals(OpenUrl("http://10.0.2.2:20001/feed"), p("http://10.0.2.2:20001/feed"))
        assertEquals(Unknown("http://203.0.113.9/"), p("http://203.0.113.9/"))
        assertEquals(Unknown("https://evil_host.example/"), p("https://evil_host.example/"))
        assertEquals(OpenUrl("$base/add/BOOP-FRIEND42"), p("boop-friend42"))
        assertEquals(Unknown("hello"), p("hello"))
    }
}
