/*
 * Carries a config string and three image URLs, which Gson serializes under the snake_case keys in
 * the annotations.
 */
package ai.melrilor.sdk.models

import com.google.gson.annotations.SerializedName

data class LinkedIndividualPayload(
    @SerializedName("config")
    val config: String,
    
    @SerializedName("id_front_image_url")
    val idFrontImageUrl: String,
    
    @SerializedName("id_back_image_url")
    val idBackImageUrl: String,
    
    @SerializedName("selfie_image_url")
    val selfieImageUrl: String
)
