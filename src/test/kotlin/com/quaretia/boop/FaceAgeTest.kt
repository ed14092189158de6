/*
 * Robolectric tests that run the face age check end to end: MainActivity is opened by a deep link
 * or through the BoopNative JavaScript bridge, the FaceAgeActivity it starts is driven to
 * completion by runStarted, and the outcome the page receives is read back from the WebView's last
 * evaluated script. Camera frames are image files listed in the boop.camera.frames property, and a
 * small ONNX model is installed as an app asset when a test needs the estimator. Each test gets
 * its own server from startServer, which stop closes along with clearing the frames property.
 */
package com.quaretia.boop

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.quaretia.boop.age.FaceAgeActivity
import com.quaretia.boop.age.OnDeviceAgeEstimator
import com.quaretia.boop.bridge.BoopJsBridge
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FaceAgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test starts its own server.
     */
    private val server = startServer().first

    @After
    fun stop() {
        server.close()
        // Clearing the property keeps one test's frames from reaching the next test.
        System.clearProperty("boop.camera.frames")
    }

    /** A tiny ONNX model, written as protobuf: input x [1,3,96,96], output y [1,3] = mean of each plane / 255. */
    private fun installModel() {
        // Protobuf base-128 varint: seven bits per byte, low bits first, with the high bit set
        // while more bytes follow, e.g. 300 becomes 0xAC 0x02.
        fun varint(v: Long): ByteArray = if (v < 0x80) byteArrayOf(v.toByte()) else byteArrayOf((v and 0x7F or 0x80).toByte()) + varint(v ushr 7)
        // The field tag is n shifted left by three; this overload uses wire type 0 for numbers,
        // and the byte overload adds 2 for length-prefixed data.
        fun f(n: Int, v: Long) = varint((n shl 3).toLong()) + varint(v)
        fun f(n: Int, b: ByteArray) = varint((n shl 3 or 2).toLong()) + varint(b.size.toLong()) + b
        fun f(n: Int, s: String) = f(n, s.toByteArray())
        fun value(name: String, vararg dims: Long) = f(1, name) + f(2, f(1, f(1, 1) + f(2, dims.map { f(1, f(1, it)) }.reduce(ByteArray::plus))))
        // The 1/255 factor as four float bytes, stored little-endian as ONNX raw tensor data is.
        val scale = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(1 / 255f).array()
        val graph = f(1, f(1, "x") + f(2, "m") + f(4, "ReduceMean") + f(5, f(1, "axes") + f(8, 2) + f(8, 3) + f(20, 7)) + f(5, f(1, "keepdims") + f(3, 0) + f(20, 2))) +
            f(1, f(1, "m") + f(1, "s") + f(2, "y") + f(4, "Mul")) + f(2, "g") + f(5, f(2, 1) + f(8, "s") + f(9, scale)) +
            f(11, value("x", 1, 3, 96, 96)) + f(12, value("y", 1, 3))
        // The model is zipped under assets/models and the zip is added as an asset path, so the
        // app's assets include models/age_estimator.onnx.
        val zip = File.createTempFile("model", ".zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/models/age_estimator.onnx"))
            it.write(f(1, 8) + f(7, graph) + f(8, f(2, 13)))
        }
        app.assets.addAssetPath(zip.path)
    }

    /**
     * A 320 x 240 gray picture plus whatever draw adds, written in the given format to a temp file
     * whose path is returned.
     */
    private fun frame(ext: String, draw: (java.awt.Graphics2D) -> Unit) = File.createTempFile("frame", ".$ext").also { file ->
        val img = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.GRAY; fillRect(0, 0, 320, 240); draw(this) }
        ImageIO.write(img, ext, file)
    }.path

    /** A face that looks ahead, left, ahead, right, ahead, then comes closer. */
    private fun useFaceFrames() = System.setProperty("boop.camera.frames", listOf(0 to 40, -60 to 40, 0 to 40, 60 to 40, 0 to 40, 0 to 64)
        .joinToString(File.pathSeparator) { (dx, half) -> frame("png") { it.color = Color(200, 154, 90); it.fillRect(160 + dx - half, 120 - half, 2 * half, 2 * half) } })

    private fun launchMain(link: String? = null): MainActivity {
        // Camera and notification permissions are granted up front so no permission prompt
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        ServerConfig.setBaseUrl(app, server.url)
        return Robolectric.buildActivity(MainActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup().get()
    }

    /** Runs the activity that [from] started for a result until it finishes, and hands the result back. */
    private fun <T : Activity> runStarted(from: Activity, type: Class<T>, use: (T) -> Unit = {}): T {
        // The started activity is built from the very intent that was requested, so it receives
        // the extras the caller sent.
        val request = shadowOf(from).nextStartedActivityForResult.intent
        val started = Robolectric.buildActivity(type, request).setup().get()
        use(started)
        idleUntil { started.isFinishing }
        // Delivering the result runs the caller's result handling, which for MainActivity is how
        // the outcome reaches the page.
        shadowOf(from).receiveResult(request, shadowOf(started).resultCode, shadowOf(started).resultIntent)
        return started
    }

    /**
     * The last JavaScript the WebView evaluated, where the tests look for the outcome.
     */
    private fun pageResult(main: MainActivity) = shadowOf(main.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript

    @Test
    fun handoffFaceCheckReachesThePage() {
        installModel()
        // Each pair is the horizontal offset and half side of a skin-coloured square centred at
        // (160 + dx, 120); an offset of 60 is 0.1875 of the 320 px width, beyond the 0.12 turn
        // shift, and the last square is 1.6 times as wide, beyond the 1.3 closer factor.
        useFaceFrames()
        // Opening the verify-age link is what starts FaceAgeActivity here; no bridge call is made.
        val main = launchMain("boop://verify-age?code=zk7-m2p")
        runStarted(main, FaceAgeActivity::class.java)
        assertTrue(pageResult(main).contains("APPROVED_18"))
    }

    @Test
    fun inAppFaceCheckSendsCookieAndCsrf() {
        installModel()
        useFaceFrames()
        val main = launchMain()
        // The cookie is stored for the server URL, the address whose cookies submit reads.
        CookieManager.getInstance().setCookie(server.url, "boop_session=sess-ana-7f3c2e")
        (shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("BoopNative") as BoopJsBridge)
            .startNativeAgeCheck("""{"challenge_token":"ch-7","actions":["move_closer","turn_left"],"csrf_token":"csrf-ana-91d0","next_url":"/clips"}""")
        runStarted(main, FaceAgeActivity::class.java)
        // Without the session cookie and its CSRF token the server would answer 401.
        assertTrue(pageResult(main).let { "APPROVED_18" in it && "clips" in it })
    }

    @Test
    fun documentCaptureFromTheFaceCheck() {
        useFaceFrames() // no model: the face check can't decide, the document can
        val main = launchMain("boop://verify-age?token=hf_4b8e1f0c9a2d47e6b3c5")
        runStarted(main, FaceAgeActivity::class.java) { face ->
            idleUntil { "Envie um documento" in face.findViewById<android.widget.TextView>(R.id.tvLivenessPrompt).text }
            // The frames are swapped to a picture with a date before the switch, so the document
            // capture's camera sees that text.
            System.setProperty("boop.camera.frames", frame("jpg") { it.color = Color.WHITE; it.font = Font(Font.SANS_SERIF, Font.BOLD, 30); it.drawString("NASC. 14/05/1990", 20, 120) })
            // The click unbinds the face camera and launches the document capture for a result.
            face.findViewById<Button>(R.id.btnSwitchDoc).performClick()
            runStarted(face, com.quaretia.boop.age.DocumentCaptureActivity::class.java) { doc ->
                doc.findViewById<Button>(R.id.btnCaptureDoc).performClick()
                // Waits for the confirmation dialog and accepts it, which lets the document
                // activity finish.
                idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        // The document result passes through FaceAgeActivity's docLauncher before it reaches the
        // page.
        assertTrue(pageResult(main).contains("APPROVED_18"))
    }

    @Test
    fun estimateAgeOnTheTinyModel() {
        // Before installModel the model asset is absent, so the estimator reports it is not ready.
        assertFalse(OnDeviceAgeEstimator(app).isReady())
        installModel()
        val estimator = OnDeviceAgeEstimator(app)
        // A face of red 200 and blue 255 on black: its 25% margin makes the crop 150 px, so blue averages 4/9.
        val px = IntArray(200 * 200) { i -> if (i % 200 in 50 until 150 && i / 200 in 50 until 150) 0xFFC800FF.toInt() else 0xFF000000.toInt() }
        // A 200 x 200 frame with the coloured square covering 50 to 149 on both axes.
        val frame = Bitmap.createBitmap(px, 200, 200, Bitmap.Config.ARGB_8888)
        // Only this first estimate allows a tolerance of one; the other boxes expect exact values
        // or no estimate at all.
        assertEquals(44.4f, estimator.estimateAge(frame, Rect(50, 50, 150, 150))!!, 1f)
        assertEquals(95f, estimator.estimateAge(frame, Rect(75, 75, 125, 125))!!)
        assertEquals(5f, estimator.estimateAge(frame, Rect(0, 0, 40, 40))!!)
        assertNull(estimator.estimateAge(frame, Rect(0, 0, 20, 20)))
    }
}
