/*
 * Shows a back-camera preview, takes one JPEG into memory when the capture button is pressed,
 * uploads it through HandoffApiClient.submitDocumentBytes and returns the server's JSON to the
 * caller. onCreate reads the server URL and tokens from the intent, then opens the camera directly
 * or after the permission request. startBackCamera binds the preview and imageCapture to this
 * activity. captureInRamAndSubmit takes the picture on the single-thread executor, copies the
 * bytes, sends a blocking request on that thread and posts the result to the main thread. The
 * caller gets RESULT_OK with extra_result_json after the success dialog, or RESULT_CANCELED on
 * cancel.
 */
package com.quaretia.boop.age

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.quaretia.boop.R
import com.quaretia.boop.ServerConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// =========================================================================
// ACTIVITY DE LEITURA DE DOCUMENTOS MOBILE (captura apenas em RAM)
// =========================================================================
class DocumentCaptureActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var tvStatus: TextView
    private lateinit var btnCapture: Button

    /**
     * Server URL and tokens come from the caller; empty tokens are turned into null at upload time
     * so the client leaves them out.
     */
    private var baseUrl: String = ""
    private var handoffToken: String = ""
    private var csrfToken: String = ""

    /**
     * Stays null until startBackCamera's listener builds it, so a capture press before the camera
     * is ready returns without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Single background thread that receives capture callbacks; the blocking upload also runs on
     * it, keeping network work off the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; a denial finishes without setting a result, which the caller receives as
     * RESULT_CANCELED.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startBackCamera()
        } else {
            Toast.makeText(this, "Permissão de câmera necessária.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_capture)

        previewView = findViewById(R.id.docPreviewView)
        tvStatus = findViewById(R.id.tvDocStatus)
        btnCapture = findViewById(R.id.btnCaptureDoc)

        // A missing or blank extra falls back to the configured server URL: for example, ""
        // becomes null and then ServerConfig.getBaseUrl(this).
        baseUrl = intent.getStringExtra("extra_server_url")?.ifBlank { null }
            ?: ServerConfig.getBaseUrl(this)
        handoffToken = intent.getStringExtra("extra_handoff_token") ?: ""
        csrfToken = intent.getStringExtra("extra_csrf_token") ?: ""

        findViewById<Button>(R.id.btnCancelDoc).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        btnCapture.setOnClickListener {
            captureInRamAndSubmit()
        }

        // With permission already granted the camera opens at once; otherwise the camPerm callback
        // either opens it or closes the screen.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startBackCamera()
        } else {
            camPerm.launch(android.Manifest.permission.CAMERA)
        }
    }

    private fun startBackCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor because binding use cases and setting the surface
        // provider touch views and the lifecycle.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }

                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setJpegQuality(88)
                    .build()

                // Unbinding first means a repeated call does not bind the use cases twice; binding
                // to this activity lets CameraX stop the camera with its lifecycle.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA,
                    preview, imageCapture
                )
            } catch (ex: Exception) {
                // Errors only reach the status line; if one occurs before imageCapture is
                // assigned, it stays null and the capture button does nothing.
                tvStatus.text = "Erro ao abrir câmera traseira: ${ex.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun captureInRamAndSubmit() {
        val currentImageCapture = imageCapture ?: return
        // Disabled until a callback finishes, so captures and uploads cannot overlap; both
        // callbacks below turn it back on.
        btnCapture.isEnabled = false
        tvStatus.text = "Capturando em RAM e lendo data de nascimento..."

        currentImageCapture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // For a JPEG capture the first plane holds the compressed file; copying it out
                // lets the proxy be closed at once and its buffer returned to CameraX.
                val buffer = image.planes[0].buffer
                val jpegBytes = ByteArray(buffer.remaining())
                buffer.get(jpegBytes)
                image.close()

                // WebView cookies for the server are forwarded; if reading them fails, the upload
                // goes without cookies.
                val cookies = try { CookieManager.getInstance().getCookie(baseUrl) } catch (e: Exception) { null }
                // Runs synchronously on the executor thread; network failures come back as status
                // 0 with an error field rather than as exceptions.
                val (statusCode, resJson) = HandoffApiClient.submitDocumentBytes(
                    baseUrl, jpegBytes,
                    handoffToken.ifBlank { null },
                    cookies,
                    csrfToken.ifBlank { null }
                )

                // Wipe the image bytes from RAM after submission
                jpegBytes.fill(0)

                // Views may only be touched on the main thread, so result handling is posted
                // there.
                runOnUiThread {
                    btnCapture.isEnabled = true
                    val outcome = resJson.optString("outcome")
                    // Prefers the server's message, then its error text, then a default, so
                    // executeJson's network error text is what the user sees.
                    val message = resJson.optString("message", resJson.optString("error", "Leitura concluída."))

                    // For example, status 200 with outcome RETRY_OR_MANUAL, or status 0 from a
                    // network failure, both count as failure and leave the screen open for another
                    // try.
                    val success = (statusCode in 200..299) && outcome != "RETRY_OR_MANUAL"

                    if (success) {
                        // Any other successful outcome gets the safe-mode title.
                        val title = if (outcome == "APPROVED_18") "✅ Maioridade +18 Confirmada!" else "🛡️ Modo Seguro Ativado"
                        // The dialog cannot be dismissed, so its only exit is Concluir, which
                        // returns the full server JSON with RESULT_OK.
                        AlertDialog.Builder(this@DocumentCaptureActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Concluir") { _, _ ->
                                setResult(Activity.RESULT_OK, Intent().putExtra("extra_result_json", resJson.toString()))
                                finish()
                            }
                            .show()
                    } else {
                        // On failure the activity stays open with the button re-enabled.
                        tvStatus.text = message
                        Toast.makeText(this@DocumentCaptureActivity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // A capture error sends nothing to the server; only the status line and button are
            // restored.
            override fun onError(exception: ImageCaptureException) {
                runOnUiThread {
                    btnCapture.isEnabled = true
                    tvStatus.text = "Falha na captura: ${exception.message}"
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera, and shutdown stops new executor tasks while letting an upload
        // already running finish.
        cameraProvider?.unbindAll()
        executor.shutdown()
    }
}
