/*
 * Outcome of a diagnostic scan: library status, duration, matched classes, error.
 */
package app.scan

data class SelfDiagnosticResult(
    val nativeLibraryOk: Boolean,
    val scanMs: Long,
    val matchedClasses: List<String>,
    val error: String?,
)
