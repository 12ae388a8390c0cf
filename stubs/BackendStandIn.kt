/*
 * Stand-in for the verification backend, which can't be had here: a small HTTP server on loopback
 * that answers the SDK's POST /postdata calls by menu and method. It mints the HS256 tokens it
 * accepts, remembers the refresh tokens it issued, and computes its replies from the requests
 * (see Verdicts.kt). Workflows come from workflows.json on the class path.
 */
package ai.melrilor.sdk.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStandIn(private val port: Int = 0) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val data: JsonObject = BackendStandIn::class.java.getResourceAsStream("/workflows.json")!!
        .reader().use { JsonParser.parseReader(it).asJsonObject }
    private val workflows: Map<String, JsonObject> = data.getAsJsonArray("workflows")
        .map { it.asJsonObject }.associateBy { it.get("work_flow_id").asString }

    /** Refresh tokens it issued and not yet used, each with the claims its next access token gets. */
    private val refreshTokens = ConcurrentHashMap<String, Map<String, Any?>>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val verifications = ConcurrentHashMap<String, Map<String, Any?>>()
    private var server: HttpServer? = null

    /** Ids of the workflows in workflows.json. */
    val workflowIds: List<String> get() = workflows.keys.toList()
    val clientId: String = data.get("client_id").asString
    val organisationId: Int = data.get("organisation_id").asInt

    /** Base URL, the token's apiUrl: the SDK posts to "$url/postdata". */
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server!!.address.port}"

    fun start(): BackendStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/postdata", ::handle)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * An access token for [workflowId] as the host's backend would hand it to the app; a negative
     * [expiresInSeconds] gives one that has already expired. [branding] adds claims such as title,
     * tagline, logo, primaryColor.
     */
    fun mintToken(
        workflowId: String,
        clientId: String = this.clientId,
        organisationId: Int = this.organisationId,
        expiresInSeconds: Long = 3600,
        config: String? = null,
        branding: Map<String, String> = emptyMap()
    ): String {
        val claims = linkedMapOf<String, Any?>(
            "workflowId" to workflowId, "clientId" to clientId,
            "organisationId" to organisationId, "apiUrl" to url, "config" to config
        )
        return issue(claims + branding, expiresInSeconds).accessToken
    }

    /** From now on, [token] (access or refresh) is refused. */
    fun revoke(token: String) {
        revoked.add(token)
        refreshTokens.remove(token)
    }

    private class Issued(val accessToken: String, val refreshToken: String, val expiresAt: Long)

    private fun issue(claims: Map<String, Any?>, expiresInSeconds: Long): Issued {
        val refreshToken = "rt_" + hex(ByteArray(24).also { SecureRandom().nextBytes(it) })
        refreshTokens[refreshToken] = claims
        val now = Instant.now().epochSecond
        val exp = now + expiresInSeconds
        val token = sign(claims + mapOf("refresh_token" to refreshToken, "iat" to now, "exp" to exp))
        return Issued(token, refreshToken, exp)
    }

    private fun sign(payload: Any): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString(gson.toJson(mapOf("alg" to "HS256", "typ" to "JWT")).toByteArray()) +
            "." + b64.encodeToString(gson.toJson(payload).toByteArray())
        return head + "." + b64.encodeToString(hmac(head))
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    /** Why the bearer token of [exchange] is refused, or null when it is one of ours and still valid. */
    private fun refusal(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: return "Missing bearer token"
        val parts = token.split(".")
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull()
        if (parts.size != 3 || signature == null ||
            !MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) return "Token not issued here"
        if (token in revoked) return "Token revoked"
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        val exp = claims.get("exp")?.asLong ?: 0
        return if (exp <= Instant.now().epochSecond) "Token expired" else null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") return reply(exchange, 405, mapOf("error" to "POST only"))
            val body = runCatching {
                JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
            }.getOrNull() ?: return reply(exchange, 400, mapOf("error" to "Body is not a JSON object"))
            val route = "${body.str("menu")}/${body.str("method")}"
            if (route == REFRESH_ROUTE) return reply(exchange, 200, refresh(body))
            val answer: ((JsonObject) -> Any)? = when (route) {
                "flow/getVerificationWorkflowById" -> ::workflow
                "melrilor-ai/process_idv" -> ::processIdv
                "verification/getVerificationStatus" -> ::status
                else -> null
            }
            if (answer == null) return reply(exchange, 200, mapOf("error" to "Unknown menu/method: $route"))
            refusal(exchange)?.let { return reply(exchange, 401, mapOf("error" to it)) }
            reply(exchange, 200, answer(body))
        } catch (e: Exception) {
            reply(exchange, 500, mapOf("error" to "Stand-in failure: ${e.message}"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** {"result": JWT} whose payload is {"data": workflow}, or {"error": ...} when the id is unknown. */
    private fun workflow(body: JsonObject): Any {
        val id = body.str("work_flow_id")
        val workflow = workflows[id] ?: return mapOf("result" to sign(mapOf("error" to "Workflow not found: $id")))
        return mapOf("result" to sign(mapOf("data" to workflow)))
    }

    /** Rotation: a refresh token works once; the reply carries a new access and refresh token. */
    private fun refresh(body: JsonObject): Any {
        val old = body.str("refresh_token")
        val clientId = body.str("client_id")
        val claims = old?.let { refreshTokens[it] }?.takeIf { clientId == null || clientId == it["clientId"] }
            ?.let { refreshTokens.remove(old) }
            ?: return mapOf("result" to sign(mapOf("status" to "failed", "error" to "Refresh token not issued here or already used")))
        val issued = issue(claims, ACCESS_TOKEN_SECONDS)
        val data = mapOf(
            "access_token" to issued.accessToken, "refresh_token" to issued.refreshToken,
            "expires_at" to ISO.format(Instant.ofEpochSecond(issued.expiresAt)),
            "expires_in" to ACCESS_TOKEN_SECONDS, "token_type" to "Bearer"
        )
        return mapOf("result" to sign(mapOf("status" to "success", "data" to data)))
    }

    /** A VerificationAPIResponse; what it found is remembered under its id for getVerificationStatus. */
    private fun processIdv(body: JsonObject): Any {
        val workflow = workflows[body.str("work_flow_id")]
            ?: return mapOf("error" to "Workflow not found: ${body.str("work_flow_id")}")
        val verdict = if (body.str("workflow_type") == "KYB") kybVerdict(body, workflow) else kycVerdict(body, workflow)
        verdict.record?.let { verifications[verdict.id!!] = it }
        return mapOf("result" to verdict.result)
    }

    private fun status(body: JsonObject): Any {
        val id = body.str("verification_id")
        val record = id?.let { verifications[it] } ?: return mapOf("success" to false, "error" to "Unknown verification id: $id")
        return mapOf("success" to true, "data" to record)
    }

    companion object {
        /** menu/method of RefreshTokenRequest. */
        private const val REFRESH_ROUTE = "auth/refreshToken"
        private const val ACCESS_TOKEN_SECONDS = 3600L
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}

internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/** Starts the stand-in on the port given as argument (default: a free one) and prints a token per workflow. */
fun main(args: Array<String>) {
    val backend = BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start()
    println("Backend stand-in serving ${backend.url}/postdata")
    backend.workflowIds.forEach { println("$it token: ${backend.mintToken(it)}") }
}
