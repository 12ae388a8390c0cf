package ai.melrilor.sdk.models

/** Represents a supported ID document type. */
data class DocumentType(
    val id: String,
    val name: String,
    val code: String,
    val country: String,
    val countryCode: String,
    val description: String? = null,
    val requiresBackCapture: Boolean = true,
    val requiresSelfie: Boolean = true
)
