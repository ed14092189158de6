/*
 * Loads an ONNX model from app assets once at construction and, on each call, estimates an age
 * from one face in a camera frame. The face box is widened by a quarter of its size on each side,
 * clamped to the frame and scaled to 96×96. Its raw 0–255 RGB values go into a 1×3×96×96 planar
 * tensor, and the third output value, multiplied by 100, becomes the age. If the asset cannot be
 * read, the session stays null and estimateAge returns null without doing any work; close releases
 * only that session.
 */
package com.quaretia.boop.age

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Estimativa de idade via ONNX Runtime.
 * Preprocess no Kotlin: crop da face com margem de 25% e resize para 96×96.
 *
 * Modelo: assets/models/age_estimator.onnx — se ausente, [isReady] devolve false.
 */
class OnDeviceAgeEstimator(context: Context) : AutoCloseable {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Null means no model was loaded; isReady and estimateAge both depend on this.
     */
    private val session: OrtSession?
    private val inputName: String

    init {
        // Any failure to open or read the asset becomes null, which selects the no-model branch
        // instead of throwing from the constructor.
        val bytes = try {
            context.assets.open("models/age_estimator.onnx").use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
        if (bytes != null) {
            val opts = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
            }
            session = env.createSession(bytes, opts)
            // Uses the model's first declared input name, falling back to "data" when it declares
            // none.
            inputName = session.inputNames.firstOrNull() ?: "data"
        } else {
            session = null
            inputName = "data"
        }
    }

    fun isReady(): Boolean = session != null

    /**
     * @param frameBitmap Quadro completo da preview
     * @param faceBounds Caixa da face em coordenadas de [frameBitmap]
     * @return Idade estimada (saída do modelo ×100, limitada a 5–95) ou null se não houver modelo / falha
     */
    fun estimateAge(frameBitmap: Bitmap, faceBounds: Rect): Float? {
        val sess = session ?: return null
        val w = frameBitmap.width
        val h = frameBitmap.height
        // For example, a 200×160 face box gives mx=50 and my=40, so a left edge at 30 becomes -20
        // and is then clamped to 0.
        val mx = (faceBounds.width() * 0.25f).toInt()
        val my = (faceBounds.height() * 0.25f).toInt()
        // Clamping to the frame keeps the crop rectangle inside the bitmap, so createBitmap gets
        // valid bounds.
        val l = max(0, faceBounds.left - mx)
        val t = max(0, faceBounds.top - my)
        val r = min(w, faceBounds.right + mx)
        val b = min(h, faceBounds.bottom + my)
        val cw = r - l
        val ch = b - t
        // Rejects regions under 32 px on either side after clamping, which can happen for faces
        // near an edge.
        if (cw < 32 || ch < 32) return null
        // Both bitmaps are held in nullable vars so the finally block recycles whichever ones were
        // created, including on early returns.
        var crop: Bitmap? = null
        var resized: Bitmap? = null
        try {
            crop = Bitmap.createBitmap(frameBitmap, l, t, cw, ch)
            val target = 96
            resized = Bitmap.createScaledBitmap(crop, target, target, true)

            // Planar CHW layout: all red values first, then green, then blue, each plane holding
            // 96×96 = 9216 floats.
            val chw = FloatArray(3 * target * target)
            val pixels = IntArray(target * target)
            resized.getPixels(pixels, 0, target, 0, 0, target, target)
            val plane = target * target
            for (i in pixels.indices) {
                val p = pixels[i]
                // Unpacks the ARGB int, drops alpha, and keeps channel values unscaled in 0–255.
                val rf = (p shr 16) and 0xFF
                val gf = (p shr 8) and 0xFF
                val bf = p and 0xFF
                chw[i] = rf.toFloat()
                chw[plane + i] = gf.toFloat()
                chw[2 * plane + i] = bf.toFloat()
            }

            val shape = longArrayOf(1, 3, target.toLong(), target.toLong())
            val buffer = FloatBuffer.wrap(chw)
            OnnxTensor.createTensor(env, buffer, shape).use { tensor ->
                sess.run(mapOf(inputName to tensor)).use { result ->
                    val out = result[0].value
                    // Accepts either a batched 2D result, taking its first row, or a flat array;
                    // any other type leaves row null.
                    val row: FloatArray? = when (out) {
                        is Array<*> -> out.firstOrNull() as? FloatArray
                        is FloatArray -> out
                        else -> null
                    }
                    // Only index 2 is read; a raw value of 0.3 gives 30 years, 1.2 gives 120 and
                    // is clamped to 95, and NaN or infinity gives null.
                    if (row != null && row.size >= 3) {
                        val raw = row[2]
                        val ageYears = raw * 100f
                        return if (ageYears.isFinite()) ageYears.coerceIn(5f, 95f) else null
                    }
                }
            }
            // Reached when the output has an unexpected type or fewer than three values.
            return null
        } catch (_: Exception) {
            // Any failure in cropping, scaling or inference is reported as null, like a missing
            // model.
            return null
        } finally {
            resized?.recycle()
            crop?.recycle()
        }
    }

    override fun close() {
        try {
            // Errors during close are swallowed, so closing never throws.
            session?.close()
        } catch (_: Exception) {
        }
    }
}
