/*
 * Holds mutable business-verification state: documents, linked individuals, the individual in
 * progress, and an adding flag.
 */
package ai.melrilor.sdk.models

data class KYBData(
    var businessDocuments: MutableList<BusinessDocument> = mutableListOf(),
    var linkedIndividuals: MutableList<LinkedIndividual> = mutableListOf(),
    var currentIndividual: LinkedIndividual? = null,
    var isAddingIndividual: Boolean = false
)
