/*
 * Stand-in for the verification backend: how it judges a process_idv request. Every image must be
 * a JPEG data URI that decodes. OCR, face match and liveness are not rebuilt; what they would find
 * is derived plainly from the pixels: an ID front without contrast is unreadable (no MRZ, no
 * fields), a selfie that decodes matches, and liveness confidence is the selfie's contrast.
 */
package ai.melrilor.sdk.stubs

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** [result] is the VerificationAPIResponse's result; [record] the VerificationResult kept under [id]. */
internal class Verdict(val result: Map<String, Any?>, val id: String? = null, val record: Map<String, Any?>? = null)

private class Picture(val mean: Double, val contrast: Double)

/** A JPEG data URI's luminance mean and standard deviation, or null when it is none that decodes. */
private fun picture(dataUri: String?): Picture? {
    val bytes = dataUri?.takeIf { it.startsWith("data:image/jpeg;base64,") }
        ?.let { runCatching { Base64.getMimeDecoder().decode(it.substringAfter(",")) }.getOrNull() }
        ?.takeIf { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() } ?: return null
    val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
    val step = maxOf(1, min(image.width, image.height) / 100)
    var n = 0
    var sum = 0.0
    var squares = 0.0
    for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
        val rgb = image.getRGB(x, y)
        val l = 0.299 * (rgb shr 16 and 0xFF) + 0.587 * (rgb shr 8 and 0xFF) + 0.114 * (rgb and 0xFF)
        n++; sum += l; squares += l * l
    }
    val mean = sum / n
    return Picture(mean, sqrt(maxOf(0.0, squares / n - mean * mean)))
}

private fun round2(value: Double) = (value * 100).roundToInt() / 100.0

private fun sha256(text: String) = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

private class Failure(message: String) : Exception(message)

private fun need(uri: String?, field: String): Picture =
    picture(uri) ?: throw Failure("$field is not a JPEG data URI that decodes")

/** What the checks find for one person: ID front and back, and the selfie when one is sent. */
private class Person(val documentType: String, val nationality: String?, frontUri: String, front: Picture, selfie: Picture?) {
    val readable = front.contrast >= MIN_CONTRAST
    val documentNumber = sha256(frontUri).take(9).uppercase()
    val match = selfie != null
    val photoComparison = mapOf("match" to match, "confidence" to selfie?.let { round2(1 - abs(it.mean - front.mean) / 255) })
    val livenessConfidence = selfie?.let { round2(min(1.0, it.contrast / 64)) }
    val liveness = livenessConfidence?.let {
        mapOf("liveness" to (it >= 0.5), "liveness_confidence" to it, "liveness_method" to "selfie_contrast")
    }
    val fields = if (readable) mapOf("document_type" to documentType, "document_number" to documentNumber, "nationality" to nationality) else null
    val mrz = if (readable) "I<$documentNumber<<${documentType.uppercase()}" else null

    fun extracted(id: String) = mapOf(
        "status" to "success", "idv_unique_id" to id, "document_type" to documentType, "combined" to fields,
        "mrz_raw" to mrz, "photo_comparison" to photoComparison, "liveness_detection" to liveness
    )
}

private const val MIN_CONTRAST = 8.0

private fun entry(workflow: JsonObject, documentType: String?, extracted: Map<String, Any?>, now: String) = mapOf(
    "units" to 1, "timestamp" to now, "work_flow_id" to workflow.str("work_flow_id"),
    "work_flow_name" to workflow.str("work_flow_name"), "document_type" to documentType, "extracted_data" to extracted
)

private fun failed(message: String) = Verdict(mapOf("status" to "failed", "message" to "Verification failed", "error" to message))

/** The VerificationResult that getVerificationStatus hands back: success only when every check passed. */
private fun record(id: String, people: List<Person>, now: String): Map<String, Any?> {
    val problems = people.flatMap {
        listOfNotNull("document unreadable".takeUnless { _ -> it.readable }, "face match failed".takeUnless { _ -> it.match })
    }.distinct()
    val first = people.first()
    return mapOf(
        "verification_id" to id, "status" to if (problems.isEmpty()) "success" else "failed",
        "extracted_data" to first.fields?.minus("document_type"), "photo_comparison" to first.photoComparison,
        "liveness" to first.livenessConfidence?.let { mapOf("is_live" to (it >= 0.5), "confidence" to it) },
        "created_at" to now, "error" to problems.takeIf { it.isNotEmpty() }?.joinToString("; ")
    )
}

internal fun kycVerdict(body: JsonObject, workflow: JsonObject): Verdict = try {
    val config = body.str("config") ?: throw Failure("config is missing")
    val front = need(body.str("id_front_image_url"), "id_front_image_url")
    need(body.str("id_back_image_url"), "id_back_image_url")
    val selfie = body.str("selfie_image_url")?.let { need(it, "selfie_image_url") }
    val person = Person(config, body.str("country"), body.str("id_front_image_url")!!, front, selfie)
    val id = "idv_" + sha256(listOf("KYC", body.str("work_flow_id"), body.str("client_id"), config,
        body.str("id_front_image_url"), body.str("id_back_image_url"), body.str("selfie_image_url")).joinToString("|")).take(24)
    val now = Instant.now().toString()
    val result = mapOf(
        "status" to "success", "message" to "Verification processed", "idv_unique_id" to id,
        "data" to listOf(entry(workflow, config, person.extracted(id), now))
    )
    Verdict(result, id, record(id, listOf(person), now))
} catch (e: Failure) {
    failed(e.message!!)
}

/**
 * Business documents must be of the workflow's types, linked individuals at most its
 * max_linked_individuals. Entries list each individual, then each business document; the top level
 * sums up the individuals (all must match and be readable for the MRZ to be there).
 */
internal fun kybVerdict(body: JsonObject, workflow: JsonObject): Verdict = try {
    val types = workflow.getAsJsonArray("document_type_object").map { it.asJsonObject.str("document_code") }
    val max = workflow.get("max_linked_individuals")?.asInt ?: 5
    val documents = body.getAsJsonArray("business_documents")?.map { it.asJsonObject }.orEmpty()
    val individuals = body.getAsJsonArray("linked_individuals")?.map { it.asJsonObject }.orEmpty()
    if (documents.isEmpty()) throw Failure("No business documents")
    if (individuals.isEmpty()) throw Failure("No linked individuals")
    if (individuals.size > max) throw Failure("At most $max linked individuals")
    documents.forEachIndexed { i, doc ->
        if (doc.str("document_type") !in types) throw Failure("Unsupported business document type: ${doc.str("document_type")}")
        need(doc.str("document_image"), "business_documents[$i].document_image")
    }
    val people = individuals.mapIndexed { i, p ->
        val front = need(p.str("id_front_image_url"), "linked_individuals[$i].id_front_image_url")
        need(p.str("id_back_image_url"), "linked_individuals[$i].id_back_image_url")
        val selfie = need(p.str("selfie_image_url"), "linked_individuals[$i].selfie_image_url")
        Person(p.str("config") ?: throw Failure("linked_individuals[$i].config is missing"), null, p.str("id_front_image_url")!!, front, selfie)
    }
    val id = "idv_" + sha256("KYB|${body.str("work_flow_id")}|${body.str("client_id")}|${body.get("business_documents")}|${body.get("linked_individuals")}").take(24)
    val now = Instant.now().toString()
    val entries = people.map { entry(workflow, it.documentType, it.extracted(id), now) } + documents.map {
        entry(workflow, it.str("document_type"), mapOf("status" to "success", "idv_unique_id" to id, "document_type" to it.str("document_type")), now)
    }
    val weakest = people.minBy { it.livenessConfidence ?: 0.0 }
    val result = mapOf(
        "status" to "success", "message" to "KYB verification processed", "idv_unique_id" to id, "data" to entries,
        "photo_comparison" to mapOf("match" to people.all { it.match }),
        "liveness_detection" to weakest.liveness,
        "mrz_raw" to if (people.all { it.readable }) people.joinToString("\n") { it.mrz!! } else ""
    )
    Verdict(result, id, record(id, people, now))
} catch (e: Failure) {
    failed(e.message!!)
}
