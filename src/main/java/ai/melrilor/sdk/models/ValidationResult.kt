/*
 * Holds a validation outcome and finds failures by their code.
 */
package ai.melrilor.sdk.models

/**
 * Result of validation
 */
data class ValidationResult(
    val passed: Boolean,
    val failures: List<ValidationFailure> = emptyList()
) {
    /**
     * Exact, case-sensitive match on any failure; false when the list is empty.
     */
    fun hasFailure(code: String): Boolean {
        return failures.any { it.code == code }
    }
}
