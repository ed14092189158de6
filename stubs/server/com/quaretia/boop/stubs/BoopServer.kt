// Stand-in for the Boop server: a small working replacement with only the endpoints the app calls
// (age handoff claim and completion, in-app face and document checks, notification poll). It
// listens on a loopback port; sessions and handoffs come from a JSON data file (boop-data.json),
// read again on each poll so that counts can change while it runs. Document photos are read by
// Debian's tesseract OCR.
package com.quaretia.boop.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each endpoint runs through route, which reads the whole body and turns any exception into a 400
 * JSON error. A handoff is first claimed, which issues a challenge token and the liveness actions
 * in shuffled order. It then finishes through completeHandoff, which needs that token and every
 * one of those actions, or it finishes directly through completeDocument. Either way end closes
 * the handoff for good unless the outcome is RETRY_OR_MANUAL. A face is judged by the median of
 * age_samples, so samples 17, 19 and 20 give 19 and APPROVED_18. A document is judged by the whole
 * years since its OCR birth date. Handoff codes are read once at construction, while sessions are
 * looked up in the file on every request.
 */
class BoopServer(private val dataFile: File, port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val handoffs: Set<String> = data().getJSONArray("handoffs").let { a -> (0 until a.length()).map { key(a.getString(it)) }.toSet() }

    /** Handoff key -> challenge given at its claim; removed once it ends with a decision. */
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val ended = ConcurrentHashMap.newKeySet<String>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private class Challenge(val token: String, val actions: List<String>)

    init {
        route("/api/age/handoff/claim") { _, body -> claim(JSONObject(body.decodeToString())) }
        route("/api/age/handoff/complete") { _, body -> completeHandoff(JSONObject(body.decodeToString())) }
        route("/api/age/verify-face") { ex, body ->
            val req = JSONObject(body.decodeToString())
            if (session(ex, true) == null) denied() else decideFace(req).also { it.second.put("next_url", req.optString("next_url")) }
        }
        route("/api/age/handoff/complete-document") { ex, body -> completeDocument(ex, body) }
        route("/api/age/verify-document") { ex, body -> session(ex, true)?.let { 200 to decideDocument(multipart(ex, body)["document_file"]) } ?: denied() }
        route("/api/mobile/notifications/poll") { ex, _ -> session(ex, false)?.let { 200 to poll(it) } ?: denied() }
        http.start()
    }

    private fun route(path: String, handler: (HttpExchange, ByteArray) -> Pair<Int, JSONObject>) {
        http.createContext(path) { ex ->
            val body = ex.requestBody.readBytes()
            val (code, json) = try {
                handler(ex, body)
            } catch (e: Exception) {
                400 to JSONObject().put("error", "Requisição inválida: ${e.message}")
            }
            val out = json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }

    private fun data() = JSONObject(dataFile.readText())

    /** Short codes are compared as ABC123, whatever their case and dash. */
    private fun key(tokenOrCode: String) = tokenOrCode.trim().let { if (it.length <= 7) it.uppercase().replace("-", "") else it }

    private fun error(code: Int, message: String) = code to JSONObject().put("error", message).put("message", message)

    private fun denied() = error(401, "Sessão inválida.")

    /** The session named by the boop_session cookie; with [csrf], its token must come in X-CSRF-Token. */
    private fun session(ex: HttpExchange, csrf: Boolean): JSONObject? {
        val cookie = ex.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("boop_session=") }?.substringAfter("=") ?: return null
        val sessions = data().getJSONArray("sessions")
        val s = (0 until sessions.length()).map { sessions.getJSONObject(it) }.firstOrNull { it.getString("cookie") == cookie } ?: return null
        return if (!csrf || ex.requestHeaders.getFirst("X-CSRF-Token") == s.getString("csrf_token")) s else null
    }

    private fun poll(s: JSONObject): JSONObject {
        val dms = s.optInt("unread_dms")
        val friends = s.optInt("pending_friends")
        return JSONObject().put("total_badge", dms + friends + s.optInt("unread_alerts"))
            .put("unread_dms", dms).put("pending_friends", friends).put("latest", s.optJSONArray("latest") ?: JSONArray())
    }

    private fun claim(req: JSONObject): Pair<Int, JSONObject> {
        val k = key(req.optString("handoff_token"))
        if (k !in handoffs) return error(404, "Código de verificação desconhecido.")
        if (k in ended || challenges.containsKey(k)) return error(409, "Este código já foi usado.")
        val c = Challenge(UUID.randomUUID().toString(), LIVENESS_ACTIONS.shuffled())
        challenges[k] = c
        return 200 to JSONObject().put("challenge_token", c.token).put("actions", JSONArray(c.actions))
    }

    private fun completeHandoff(req: JSONObject): Pair<Int, JSONObject> {
        val k = key(req.optString("handoff_token"))
        val c = challenges[k] ?: return error(404, "Verificação não iniciada ou já concluída.")
        if (req.optString("challenge_token") != c.token) return error(400, "Desafio inválido.")
        val done = req.optJSONArray("completed_actions")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        if (!done.containsAll(c.actions)) return error(400, "Prova de vida incompleta.")
        return end(k, decideFace(req))
    }

    private fun completeDocument(ex: HttpExchange, body: ByteArray): Pair<Int, JSONObject> {
        val parts = multipart(ex, body)
        val k = key(parts["handoff_token"]?.decodeToString().orEmpty())
        if (k !in handoffs || k in ended) return error(404, "Código de verificação desconhecido ou já usado.")
        return end(k, 200 to decideDocument(parts["document_file"]))
    }

    /** A decided handoff ends; RETRY_OR_MANUAL leaves it open for another try. */
    private fun end(k: String, result: Pair<Int, JSONObject>): Pair<Int, JSONObject> {
        if (result.second.optString("outcome") != "RETRY_OR_MANUAL") {
            challenges.remove(k)
            ended.add(k)
        }
        return result
    }

    private fun decideFace(req: JSONObject): Pair<Int, JSONObject> {
        if (req.optString("challenge_token").isBlank()) return error(400, "Desafio ausente.")
        val samples = req.optJSONArray("age_samples")?.let { a -> (0 until a.length()).map { a.getDouble(it) } }.orEmpty().sorted()
        if (samples.isEmpty() || req.optDouble("avg_detection_score", 0.0) < MIN_DETECTION_SCORE) {
            return 200 to outcome("RETRY_OR_MANUAL", "Não foi possível estimar sua idade pelo rosto. Envie um documento.")
        }
        val n = samples.size
        val median = if (n % 2 == 1) samples[n / 2] else (samples[n / 2 - 1] + samples[n / 2]) / 2
        return 200 to byAge(median.toInt())
    }

    private fun decideDocument(jpeg: ByteArray?): JSONObject {
        val birth = jpeg?.let { readBirthDate(it) }
            ?: return outcome("RETRY_OR_MANUAL", "Não foi possível ler a data de nascimento. Tente outra foto.")
        return byAge(Period.between(birth, LocalDate.now()).years)
    }

    private fun byAge(age: Int) = if (age >= 18) {
        outcome("APPROVED_18", "Sua maioridade foi confirmada.")
    } else {
        outcome("SAFE_MODE_MINOR", "Sua conta segue no modo seguro para menores de 18 anos.")
    }

    private fun outcome(outcome: String, message: String) = JSONObject().put("outcome", outcome).put("message", message)

    private fun multipart(ex: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        val out = mutableMapOf<String, ByteArray>()
        MultipartReader(body.inputStream().source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]+)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
                out[name] = part.body.readByteArray()
            }
        }
        return out
    }

    /** OCR of the photo, then the first date in it (dd/mm/yyyy, dd.mm.yyyy, dd-mm-yyyy or yyyy-mm-dd). */
    private fun readBirthDate(jpeg: ByteArray): LocalDate? {
        val img = File.createTempFile("doc", ".jpg")
        try {
            img.writeBytes(jpeg)
            val proc = ProcessBuilder("tesseract", img.path, "stdout").start()
            val text = proc.inputStream.bufferedReader().readText()
            proc.waitFor(30, TimeUnit.SECONDS)
            Regex("""(\d{2})[/.-](\d{2})[/.-](\d{4})""").find(text)?.destructured?.let { (d, m, y) ->
                return runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
            }
            Regex("""(\d{4})-(\d{2})-(\d{2})""").find(text)?.destructured?.let { (y, m, d) ->
                return runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
            }
            return null
        } catch (_: Exception) {
            return null
        } finally {
            img.delete()
        }
    }

    override fun close() = http.stop(0)

    companion object {
        val LIVENESS_ACTIONS = listOf("turn_left", "turn_right", "move_closer")
        private const val MIN_DETECTION_SCORE = 0.5
    }
}
