/*
 * Document type and image that Gson serializes under the snake_case keys document_type and
 * document_image.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class BusinessDocumentPayload(
    @SerializedName("document_type")
    val documentType: String,

    @SerializedName("document_image")
    val documentImage: String
)
