package app.settings2

import android.os.SystemClock
import app.audio.NativeLibraryLoader
import app.hooks.finder.MatcherRules
import app.scan.SelfDiagnosticResult
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.luckypray.dexkit.DexKitBridge

// Runs the DexKit class lookup off the main thread and refreshes the cache page.

internal suspend fun SettingsActivity.runDexDiagnostics() {
    val result = withContext(Dispatchers.IO) {
        val start = SystemClock.elapsedRealtime()
        if (!NativeLibraryLoader.loadLibrary(this@runDexDiagnostics, "dexkit")) {
            return@withContext SelfDiagnosticResult(
                false,
                SystemClock.elapsedRealtime() - start,
                emptyList(),
                "无法加载 libdexkit.so"
            )
        }
        runCatching {
            DexKitBridge.create(applicationInfo.sourceDir).use { bridge ->
                bridge.findClass(MatcherRules.selfCheckQuery).map { it.name }
            }
        }.fold(
            onSuccess = {
                SelfDiagnosticResult(
                    true,
                    SystemClock.elapsedRealtime() - start,
                    it.toList(),
                    null
                )
            },
            onFailure = {
                SelfDiagnosticResult(
                    false,
                    SystemClock.elapsedRealtime() - start,
                    emptyList(),
                    it.message
                )
            }
        )
    }
    dexDiagResult = result
    if (currentPage == "cache") renderPage("cache")
}
