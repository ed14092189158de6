package com.quaretia.boop

import android.os.Looper
import com.quaretia.boop.stubs.BoopServer
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The server replacement on a copy of its data file, so that a test can change the counts. */
fun startServer(): Pair<BoopServer, File> {
    val data = File.createTempFile("boop-data", ".json")
    File("stubs/server/boop-data.json").copyTo(data, overwrite = true)
    return BoopServer(data) to data
}

/** Runs the main looper until [done] holds, for work that other threads post back to it. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
