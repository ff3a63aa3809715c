/*
 * Holds one package's version identity, scan timing and found class names; SymbolScanner caches it
 * as JSON and reuses it while versions match.
 */
package app.scan

data class BiliHookSignatures(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val lastUpdateTime: Long,
    val scanElapsedMs: Long,
    val scannedAtMs: Long = System.currentTimeMillis(),
    val playerCoreClasses: List<String> = emptyList(),
    val seekBarClasses: List<String> = emptyList(),
    val helpFragmentClasses: List<String> = emptyList(),
)
