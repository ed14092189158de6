// Stand-in for android.media.FaceDetector on this host (a Robolectric shadow): the real detector
// works in native code that Robolectric does not run. It reports the region of the frame that
// differs from its background (the colour of the frame's corners) as the one face: its centre,
// an eye distance of a third of its width, and a confidence from how much of it differs.
package com.quaretia.boop.stubs

import android.graphics.Bitmap
import android.media.FaceDetector
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FaceDetector::class)
class ShadowFaceDetector {
    @Implementation
    protected fun __constructor__(width: Int, height: Int, maxFaces: Int) {}

    @Implementation
    protected fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val bg = px[0]
        var minX = w; var minY = h; var maxX = -1; var maxY = -1; var count = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (differs(px[y * w + x], bg)) {
                count++
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
        val boxW = maxX - minX + 1
        val boxH = maxY - minY + 1
        if (count == 0 || boxW < 8 || boxH < 8 || faces.isEmpty()) return 0
        faces[0] = face((minX + maxX) / 2f, (minY + maxY) / 2f, boxW / 3f, count.toFloat() / (boxW * boxH))
        return 1
    }

    private fun differs(a: Int, b: Int): Boolean =
        abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) + abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) + abs((a and 0xFF) - (b and 0xFF)) > 60

    private fun face(x: Float, y: Float, eyes: Float, confidence: Float): FaceDetector.Face {
        val ctor = FaceDetector.Face::class.java.getDeclaredConstructor(FaceDetector::class.java)
        ctor.isAccessible = true
        val f = ctor.newInstance(null)
        mapOf("mMidPointX" to x, "mMidPointY" to y, "mEyesDist" to eyes, "mConfidence" to confidence).forEach { (name, v) ->
            FaceDetector.Face::class.java.getDeclaredField(name).apply { isAccessible = true }.setFloat(f, v)
        }
        return f
    }
}
