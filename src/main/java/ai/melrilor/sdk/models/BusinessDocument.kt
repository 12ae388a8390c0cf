/*
 * Holds a document's code, display name and image data, all as plain strings.
 */
package ai.melrilor.sdk.models

data class BusinessDocument(
    val documentCode: String,
    val documentName: String,
    val imageData: String
)
