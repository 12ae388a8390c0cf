/*
 * Holds a document type and three captured images; id defaults to a random UUID and timestamp to
 * creation time.
 */
package ai.melrilor.sdk.models

import java.util.UUID

data class LinkedIndividual(
    val id: String = UUID.randomUUID().toString(),
    val documentType: String,
    val idFrontImage: String,
    val idBackImage: String,
    val selfieImage: String,
    val timestamp: Long = System.currentTimeMillis()
)
