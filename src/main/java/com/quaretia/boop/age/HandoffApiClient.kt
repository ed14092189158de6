/*
 * Builds requests to the server's age-assurance endpoints and runs them synchronously, returning
 * each reply as an HTTP status code paired with a JSON object. The face and claim flows send JSON
 * bodies, and document uploads send multipart forms. Every public method hands its request to
 * executeJson, which turns transport failures and non-JSON replies into an error field instead of
 * throwing. The calls block the calling thread, so callers run them off the main thread, as
 * DocumentCaptureActivity does on its executor.
 */
package com.quaretia.boop.age

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP para interagir com os endpoints de Age Assurance do servidor Boop.
 */
object HandoffApiClient {

    /**
     * One client shared by all calls; reads and writes may each wait up to 30 seconds, so a slow
     * upload can hold its thread that long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    // ----------------------------------------------------
    // MOBILE HANDOFF FLOWS
    // ----------------------------------------------------
    fun claimHandoff(baseUrl: String, tokenOrCode: String): Pair<Int, JSONObject> {
        // client_platform carries the same fixed label in all three JSON flows; the document
        // upload does not send it.
        val bodyJson = JSONObject().apply {
            put("handoff_token", tokenOrCode)
            put("client_platform", "android_mlkit_onnx")
        }
        val request = Request.Builder()
            .url("$baseUrl/api/age/handoff/claim")
            .post(bodyJson.toString().toRequestBody(JSON_MEDIA))
            .header("User-Agent", "BoopAndroid/1.0.0")
            .build()
        return executeJson(request)
    }

    fun completeHandoffFace(
        baseUrl: String,
        handoffTokenOrCode: String,
        challengeToken: String,
        completedActions: List<String>,
        ageSamples: List<Double>,
        elapsedMs: Long,
        avgScore: Double
    ): Pair<Int, JSONObject> {
        // Lists become JSON arrays: ageSamples of 17.5 and 19.2 are sent as age_samples
        // [17.5,19.2].
        val bodyJson = JSONObject().apply {
            put("handoff_token", handoffTokenOrCode)
            put("challenge_token", challengeToken)
            put("completed_actions", JSONArray(completedActions))
            put("age_samples", JSONArray(ageSamples))
            put("elapsed_ms", elapsedMs)
            put("avg_detection_score", avgScore)
            put("client_platform", "android_mlkit_onnx")
        }
        val request = Request.Builder()
            .url("$baseUrl/api/age/handoff/complete")
            .post(bodyJson.toString().toRequestBody(JSON_MEDIA))
            .header("User-Agent", "BoopAndroid/1.0.0")
            .build()
        return executeJson(request)
    }

    // ----------------------------------------------------
    // IN-APP FLOWS
    // ----------------------------------------------------
    fun submitInAppFace(
        baseUrl: String,
        cookies: String,
        csrfToken: String,
        challengeToken: String,
        completedActions: List<String>,
        ageSamples: List<Double>,
        elapsedMs: Long,
        avgScore: Double,
        nextUrl: String
    ): Pair<Int, JSONObject> {
        val bodyJson = JSONObject().apply {
            put("challenge_token", challengeToken)
            put("completed_actions", JSONArray(completedActions))
            put("age_samples", JSONArray(ageSamples))
            put("elapsed_ms", elapsedMs)
            put("avg_detection_score", avgScore)
            put("client_platform", "android_mlkit_onnx")
            put("next_url", nextUrl)
        }
        // The in-app flow authenticates with session cookies and a CSRF header instead of a
        // handoff token, and sends both as given, even when they are empty.
        val request = Request.Builder()
            .url("$baseUrl/api/age/verify-face")
            .post(bodyJson.toString().toRequestBody(JSON_MEDIA))
            .header("Cookie", cookies)
            .header("X-CSRF-Token", csrfToken)
            .header("User-Agent", "BoopAndroid/1.0.0")
            .build()
        return executeJson(request)
    }

    fun submitDocumentBytes(
        baseUrl: String,
        jpegBytes: ByteArray,
        handoffTokenOrCode: String? = null,
        cookies: String? = null,
        csrfToken: String? = null
    ): Pair<Int, JSONObject> {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("document_file", "document_ram.jpg", jpegBytes.toRequestBody("image/jpeg".toMediaType()))

        // A non-blank handoff token picks the handoff endpoint and is added as a form field; null
        // or blank, for example " ", sends the upload to verify-document.
        val url = if (!handoffTokenOrCode.isNullOrBlank()) {
            multipartBuilder.addFormDataPart("handoff_token", handoffTokenOrCode)
            "$baseUrl/api/age/handoff/complete-document"
        } else {
            "$baseUrl/api/age/verify-document"
        }

        val requestBuilder = Request.Builder()
            .url(url)
            .post(multipartBuilder.build())
            .header("User-Agent", "BoopAndroid/1.0.0")

        // Unlike submitInAppFace, these session headers are optional and are left out when null or
        // blank.
        if (!cookies.isNullOrBlank()) requestBuilder.header("Cookie", cookies)
        if (!csrfToken.isNullOrBlank()) requestBuilder.header("X-CSRF-Token", csrfToken)

        return executeJson(requestBuilder.build())
    }

    /**
     * Network problems never escape as exceptions: the first value is the HTTP code, or 0 when no
     * response arrived.
     */
    private fun executeJson(req: Request): Pair<Int, JSONObject> {
        return try {
            // use closes the response once the body has been read.
            client.newCall(req).execute().use { response ->
                val bodyStr = response.body?.string() ?: "{}"
                // A missing body parses as an empty object; a body that is not JSON, such as an
                // HTML error page, is wrapped as error with its first 200 characters.
                val json = try { JSONObject(bodyStr) } catch (e: Exception) { JSONObject().put("error", bodyStr.take(200)) }
                Pair(response.code, json)
            }
        } catch (e: Exception) {
            // Status 0 marks a transport failure and stays distinct from every real HTTP code.
            Pair(0, JSONObject().put("error", "Falha de rede: ${e.message ?: "sem conexão"}"))
        }
    }
}
