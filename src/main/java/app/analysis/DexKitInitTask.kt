/*
 * Scans the app package for symbols in the background, publishes the seek bar class names it finds
 * and then asks the host to install the matching hooks. runCatching logs any failure through the
 * host, including a null sourcePath.
 */
package app.analysis

import android.content.Context
import app.model.HookItemStatus
import app.scan.SymbolScanner
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.selsalin.sponsorskipper.xposed.XposedEntry

class DexKitInitTask(
    private val ctx: Context,
    private val loadParam: XC_LoadPackage.LoadPackageParam,
    private val sourcePath: String?,
    private val appClassLoader: ClassLoader,
    private val host: XposedEntry,
    private val ijk: HookItemStatus,
    private val seekBar: HookItemStatus,
) : Runnable {
    override fun run() {
        runCatching {
            val packageName = loadParam.packageName
            val (symbols, wasRescan) = SymbolScanner.scanPackage(ctx, packageName, sourcePath!!, appClassLoader)
            XposedEntry.discoveredSeekBarClassNames = symbols.seekBarClasses.toSet()
            // Cleared after the name set is replaced, so no entry from before the new set is left.
            XposedEntry.seekBarClassCache.clear()
            host.installDiscoveredHooks(ctx, appClassLoader, symbols, wasRescan, ijk, seekBar)
        }.onFailure { host.logW("DexKit init failed: ${it.message}") }
    }
}
