/*
 * Points ServerConfig at the server from startServer, builds MainActivity under Robolectric with
 * native graphics, prints the WebView's loaded URL, user agent, overlay visibility and bottom
 * navigation titles, then draws the whole window into a PNG file.
 */
package com.quaretia.boop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in its host, Robolectric, against the server replacement, prints what
 * the main screen shows and saves it as target/boop-main.png. It asserts nothing.
 * Run: mvn -q test -Dtest=BoopStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoopStart {
    @Test
    fun start() {
        val (server, _) = startServer()
        // Set before the activity is built, since setup already loads the page.
        ServerConfig.setBaseUrl(RuntimeEnvironment.getApplication(), server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Boop server replacement: ${server.url}")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        listOf("splashOverlay" to R.id.splashOverlay, "offlineOverlay" to R.id.offlineOverlay).forEach { (name, id) ->
            println("$name: ${if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"}")
        }
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottomNav).menu
        println("Bottom nav: ${(0 until menu.size()).joinToString { menu.getItem(it).title.toString() }}")

        val root = activity.window.decorView
        // The decor view's size after setup decides the image size, and GraphicsMode NATIVE is
        // what lets draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream fails.
        File("target/boop-main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/boop-main.png")
        server.close()
    }
}
