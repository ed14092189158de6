/*
 * Takes a code either from frames of the back camera, decoded with ZXing's QRCodeReader on a
 * single background thread, or from the text typed into the short-code field. Both paths end in
 * returnRaw on the main thread, which unbinds the camera and finishes with the text as RESULT_OK,
 * while the close button finishes with RESULT_CANCELED. If camera permission is refused, typing
 * the code is the only way left.
 */
package com.quaretia.boop.scanner

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quaretia.boop.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Lê o QR do Boop pela câmera ou o código curto digitado; devolve extra_scanned_raw.
class QrScannerActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var tvStatus: TextView
    private lateinit var etShortCode: EditText

    /**
     * Single worker thread for decoding frames; onDestroy shuts it down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * A refusal keeps the screen open so the code can still be typed.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startCamera()
        } else {
            tvStatus.text = "Permissão de câmera negada. Digite o código."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)

        previewView = findViewById(R.id.qrPreviewView)
        tvStatus = findViewById(R.id.tvQrStatus)
        etShortCode = findViewById(R.id.etShortCode)

        findViewById<Button>(R.id.btnCloseQr).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<Button>(R.id.btnSubmitCode).setOnClickListener {
            // Surrounding spaces are trimmed; an empty field stays on this screen with a hint
            // instead of returning.
            val code = etShortCode.text.toString().trim()
            if (code.isEmpty()) {
                tvStatus.text = "Digite o código exibido no computador."
            } else {
                returnRaw(code)
            }
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            camPerm.launch(android.Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // Frames without a readable code give null and are dropped; the image is closed in
                // finally so CameraX keeps delivering new frames.
                analysis.setAnalyzer(executor) { image ->
                    val raw = try { decodeQr(image.toBitmap()) } finally { image.close() }
                    // The result is posted to the main thread because returnRaw finishes the
                    // activity and unbinds the camera.
                    if (raw != null) runOnUiThread { returnRaw(raw) }
                }
                // Unbinding first avoids binding the same use cases twice if the camera is started
                // again.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (ex: Exception) {
                tvStatus.text = "Erro ao abrir câmera: ${ex.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun decodeQr(frame: Bitmap): String? {
        // One ARGB int per pixel, e.g. a 640 x 480 frame needs 307,200 entries.
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        // HybridBinarizer turns the luminance of those pixels into the black-and-white matrix the
        // reader decodes.
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
        // ReaderException covers no code found as well as bad checksums and malformed codes; each
        // one simply means the next frame is tried.
        return try {
            QRCodeReader().decode(bitmap).text
        } catch (_: ReaderException) {
            null
        }
    }

    private fun returnRaw(raw: String) {
        // Several frames can decode the same code before finish takes effect, so only the first
        // result is kept.
        if (isFinishing) return
        cameraProvider?.unbindAll()
        setResult(Activity.RESULT_OK, Intent().putExtra("extra_scanned_raw", raw))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
        executor.shutdown()
    }
}
