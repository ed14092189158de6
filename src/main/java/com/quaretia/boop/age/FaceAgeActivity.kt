/*
 * Runs an age check with the front camera: each analysed frame goes through Android's FaceDetector
 * and, when a model is loaded, through OnDeviceAgeEstimator, and the detected face moves the user
 * through a list of head-movement actions taken from a challenge. The challenge comes either from
 * the intent as JSON or from claiming a handoff token with HandoffApiClient on the background
 * executor. Frame analysis and network calls share that one executor, while all liveness state is
 * touched only on the main thread through runOnUiThread. Once every action is done, submit sends
 * the collected data and returns the server's JSON as the activity result, or shows the failure
 * and starts the same challenge again.
 */
package com.quaretia.boop.age

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.media.FaceDetector
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.quaretia.boop.R
import com.quaretia.boop.ServerConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

// =========================================================================
// VERIFICAÇÃO DE IDADE POR ROSTO: prova de vida + estimativa no aparelho
// =========================================================================
class FaceAgeActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var tvPrompt: TextView
    private lateinit var tvHint: TextView
    private lateinit var progress: ProgressBar

    /**
     * baseUrl and handoffToken come from the intent in onCreate; the other four come from
     * startChallenge, where csrfToken and nextUrl keep their current value if the challenge omits
     * them.
     */
    private var baseUrl: String = ""
    private var handoffToken: String = ""
    private var csrfToken: String = ""
    private var challengeToken: String = ""
    private var nextUrl: String = "/"
    private var actions: List<String> = emptyList()

    // Estado da prova de vida (só na thread principal)
    private var step = 0
    /**
     * Actions finished so far, in order, and every age estimate collected; submit copies both
     * before the worker thread sees them, and restart empties them.
     */
    private val completedActions = mutableListOf<String>()
    private val ageSamples = mutableListOf<Double>()
    /**
     * scoreSum divided by scoreCount gives the mean detector confidence sent with the result, e.g.
     * confidences 0.4 and 0.6 give 0.5.
     */
    private var scoreSum = 0.0
    private var scoreCount = 0
    /**
     * Zero means no face seen yet; it is set on the first face, so elapsedMs in submit counts from
     * that face and not from launch.
     */
    private var firstFrameMs = 0L
    private var neutral: PointF? = null // primeiro rosto visto: posição de referência
    /**
     * True from submit until restart; onFace drops every frame while it is set, so only one
     * request is in flight at a time.
     */
    private var submitting = false

    private lateinit var estimator: OnDeviceAgeEstimator
    /**
     * One thread runs claimHandoff, frame analysis and submit, so a network call waits behind a
     * frame being analysed and the other way round.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * A refusal finishes without setResult, so the caller gets the default RESULT_CANCELED.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startFrontCamera()
        } else {
            Toast.makeText(this, "Permissão de câmera necessária.", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Only a successful document result is passed on as this activity's own result; any other
     * result code leaves this screen open.
     */
    private val docLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, res.data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_age)

        previewView = findViewById(R.id.facePreviewView)
        tvPrompt = findViewById(R.id.tvLivenessPrompt)
        tvHint = findViewById(R.id.tvLivenessHint)
        progress = findViewById(R.id.faceProgress)

        // A missing or blank server extra falls back to the configured base URL.
        baseUrl = intent.getStringExtra("extra_server_url")?.ifBlank { null }
            ?: ServerConfig.getBaseUrl(this)
        handoffToken = intent.getStringExtra("extra_handoff_token") ?: ""
        estimator = OnDeviceAgeEstimator(this)

        findViewById<Button>(R.id.btnCancelFace).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<Button>(R.id.btnSwitchDoc).setOnClickListener {
            cameraProvider?.unbindAll()
            docLauncher.launch(Intent(this, DocumentCaptureActivity::class.java).apply {
                putExtra("extra_server_url", baseUrl)
                putExtra("extra_handoff_token", handoffToken)
                putExtra("extra_csrf_token", csrfToken)
            })
        }

        // With a handoff token the challenge must first be claimed over the network; otherwise it
        // is read from extra_challenge_json, defaulting to an empty object.
        if (handoffToken.isNotBlank()) {
            tvPrompt.text = "Conectando ao Boop..."
            executor.execute {
                val (statusCode, resJson) = HandoffApiClient.claimHandoff(baseUrl, handoffToken)
                runOnUiThread {
                    if (statusCode in 200..299) {
                        startChallenge(resJson)
                    } else {
                        // The message prefers the server's message field, then its error field,
                        // then the fixed fallback text; the failure branch in submit uses the same
                        // order.
                        showFailure(resJson.optString("message", resJson.optString("error", "Código inválido ou expirado.")))
                    }
                }
            }
        } else {
            startChallenge(JSONObject(intent.getStringExtra("extra_challenge_json") ?: "{}"))
        }
    }

    private fun startChallenge(challenge: JSONObject) {
        challengeToken = challenge.optString("challenge_token")
        csrfToken = challenge.optString("csrf_token", csrfToken)
        nextUrl = challenge.optString("next_url", nextUrl)
        val arr = challenge.optJSONArray("actions")
        // The arr!! is only reached when arr is non-null, because a null array gives the empty
        // range 0 until 0.
        actions = (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }
        // The bar counts completed steps, e.g. two actions give max 2, and showStep starts it at
        // 0.
        progress.max = actions.size
        showStep()

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startFrontCamera()
        } else {
            camPerm.launch(android.Manifest.permission.CAMERA)
        }
    }

    private fun startFrontCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so cameraProvider and the views are touched on
        // the main thread.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed; the
                // image is closed in finally even when toBitmap throws, because ImageAnalysis
                // holds back further frames until it is closed.
                analysis.setAnalyzer(executor) { image ->
                    val frame = try { image.toBitmap() } finally { image.close() }
                    analyzeFrame(frame)
                }
                // Unbinding first lets restart call this again without binding the use cases
                // twice.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
            } catch (ex: Exception) {
                // A camera failure only shows its message in the hint; the screen stays open so
                // the document button can still be used.
                tvHint.text = "Erro ao abrir câmera frontal: ${ex.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Roda no executor: detecta o rosto e estima a idade; o resto segue na thread principal. */
    private fun analyzeFrame(frame: Bitmap) {
        // O FaceDetector do Android só aceita RGB_565 com largura par.
        val even = if (frame.width % 2 == 0) frame else Bitmap.createBitmap(frame, 0, 0, frame.width - 1, frame.height)
        // The RGB_565 copy feeds the detector, while the original frame goes to the estimator;
        // dropping only the last column keeps face coordinates valid for both.
        val rgb = even.copy(Bitmap.Config.RGB_565, false)
        // The detector is asked for at most one face, and only that first slot is read.
        val faces = arrayOfNulls<FaceDetector.Face>(1)
        val found = FaceDetector(rgb.width, rgb.height, 1).findFaces(rgb, faces)
        val face = faces[0]
        if (found < 1 || face == null) return
        val mid = PointF()
        face.getMidPoint(mid)
        val eyes = face.eyesDistance()
        // The box reaches one eye distance left, right and above the midpoint and 1.4 eye
        // distances below it, e.g. mid (160, 120) with eyes 40 gives Rect(120, 80, 200, 176).
        val box = Rect((mid.x - eyes).toInt(), (mid.y - eyes).toInt(), (mid.x + eyes).toInt(), (mid.y + eyes * 1.4f).toInt())
        // When the estimator is not ready no age is recorded, but the movement check below still
        // runs on this face.
        val age = if (estimator.isReady()) estimator.estimateAge(frame, box) else null
        // Both values are divided by the frame width so they compare across frame sizes, e.g.
        // mid.x 160 and eyes 40 on a 320-wide frame give (0.5, 0.125).
        val seen = PointF(mid.x / frame.width, eyes / frame.width)
        runOnUiThread { onFace(seen, face.confidence(), age) }
    }

    /** [seen]: x = centro do rosto, y = distância entre os olhos, ambos em frações da largura. */
    private fun onFace(seen: PointF, confidence: Float, age: Float?) {
        // Frames still queued after submit, or arriving once all steps are done, are ignored.
        if (submitting || step >= actions.size) return
        if (firstFrameMs == 0L) firstFrameMs = SystemClock.elapsedRealtime()
        scoreSum += confidence
        scoreCount++
        if (age != null) ageSamples.add(age.toDouble())

        // The first face seen is the reference for every action, so each move is measured from
        // that face and not from the previous step.
        val start = neutral ?: seen.also { neutral = it }
        // Each call can finish at most one action; an action name not listed below counts as done
        // on the next face.
        val action = actions[step]
        // With a reference x of 0.5, turn_left needs x below 0.38 and turn_right above 0.62; with
        // a reference eye distance of 0.125, move_closer needs more than 0.1625.
        val done = when (action) {
            "turn_left" -> seen.x - start.x < -TURN_SHIFT
            "turn_right" -> seen.x - start.x > TURN_SHIFT
            "move_closer" -> seen.y > start.y * CLOSER_SCALE
            else -> true
        }
        if (!done) return
        completedActions.add(action)
        step++
        showStep()
        // submit starts only after the last action, by which time showStep has already switched
        // the prompt to the verifying text.
        if (step >= actions.size) submit()
    }

    /**
     * Progress is set before the early return, so the bar is full once all steps are done.
     */
    private fun showStep() {
        progress.progress = step
        if (step >= actions.size) {
            tvPrompt.text = "Verificando..."
            tvHint.text = ""
            return
        }
        tvPrompt.text = when (actions[step]) {
            "turn_left" -> "Vire o rosto para a esquerda"
            "turn_right" -> "Vire o rosto para a direita"
            "move_closer" -> "Aproxime o rosto da câmera"
            else -> "Olhe para a câmera"
        }
        // Steps are shown counting from one, e.g. step 0 of 3 reads as Passo 1 de 3.
        tvHint.text = "Passo ${step + 1} de ${actions.size}"
    }

    private fun submit() {
        // Set first so frames still coming from the executor are dropped by onFace.
        submitting = true
        // Unbinding stops new frames during the request; restart binds the camera again.
        cameraProvider?.unbindAll()
        val elapsedMs = SystemClock.elapsedRealtime() - firstFrameMs
        val avgScore = if (scoreCount > 0) scoreSum / scoreCount else 0.0
        // Copies are taken on the main thread, so the worker never reads lists that restart may
        // clear.
        val actionsDone = completedActions.toList()
        val samples = ageSamples.toList()
        executor.execute {
            // The handoff path identifies itself with the handoff token; the in-app path sends the
            // WebView's cookies for baseUrl together with the CSRF token and the next URL.
            val (statusCode, resJson) = if (handoffToken.isNotBlank()) {
                HandoffApiClient.completeHandoffFace(baseUrl, handoffToken, challengeToken, actionsDone, samples, elapsedMs, avgScore)
            } else {
                // If CookieManager throws or has no cookies, an empty cookie string is sent.
                val cookies = try { CookieManager.getInstance().getCookie(baseUrl) } catch (e: Exception) { null }
                HandoffApiClient.submitInAppFace(baseUrl, cookies ?: "", csrfToken, challengeToken, actionsDone, samples, elapsedMs, avgScore, nextUrl)
            }
            runOnUiThread {
                // A 2xx reply still counts as a failure when its outcome is RETRY_OR_MANUAL.
                if (statusCode in 200..299 && resJson.optString("outcome") != "RETRY_OR_MANUAL") {
                    setResult(Activity.RESULT_OK, Intent().putExtra("extra_result_json", resJson.toString()))
                    finish()
                } else {
                    showFailure(resJson.optString("message", resJson.optString("error", "Não foi possível verificar.")))
                    restart()
                }
            }
        }
    }

    private fun showFailure(message: String) {
        tvPrompt.text = message
        tvHint.text = "Tente de novo ou use um documento."
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Nova tentativa com o mesmo desafio. */
    private fun restart() {
        // Every field that onFace and submit use is cleared, including the reference face, so the
        // next attempt measures movement afresh.
        step = 0
        completedActions.clear()
        ageSamples.clear()
        scoreSum = 0.0
        scoreCount = 0
        firstFrameMs = 0L
        neutral = null
        submitting = false
        // progress.max stays as startChallenge set it.
        progress.progress = 0
        // Needed because submit unbound the camera.
        startFrontCamera()
    }

    /**
     * The executor's shutdown lets tasks already queued run but accepts no new ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
        executor.shutdown()
        estimator.close()
    }

    companion object {
        /**
         * Fraction of the frame width the face centre must move from the reference for a turn,
         * e.g. 0.12 of 320 px is about 38 px.
         */
        private const val TURN_SHIFT = 0.12f
        /**
         * Factor by which the eye distance must grow over the reference for move_closer.
         */
        private const val CLOSER_SCALE = 1.3f
    }
}
