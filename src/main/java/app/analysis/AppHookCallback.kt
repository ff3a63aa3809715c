/*
 * Acts as a hook that runs once after the hooked method, using its first argument as the Context.
 * It stores the context and loaded settings, registers the sync receiver and installs the
 * synchronous hooks. Symbol scanning is then handed to the background executor together with the
 * seek bar and IJK hook statuses.
 */
package app.analysis

import app.analysis.SkipController.contextRef
import app.analysis.SkipController.logInfo
import app.analysis.SkipController.settings
import android.content.Context
import app.settings.SponsorStore
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.selsalin.sponsorskipper.xposed.XposedEntry
import java.lang.ref.WeakReference

class AppHookCallback(
    private val loadParam: XC_LoadPackage.LoadPackageParam,
    private val host: XposedEntry,
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        // compareAndSet lets only the first call continue, so later calls of the hooked method do
        // nothing.
        if (!XposedEntry.initialized.compareAndSet(false, true)) return
        val ctx = param.args[0] as? Context ?: return
        // The load parameter's source path is preferred, with the context's application info as a
        // fallback.
        val sourceDir = loadParam.appInfo?.sourceDir ?: ctx.applicationInfo.sourceDir
        val cl = ctx.classLoader ?: loadParam.classLoader
        contextRef = WeakReference(ctx.applicationContext ?: ctx)
        settings = SponsorStore.loadSettings(ctx)
        logInfo("Initialized (enabled=${settings.enabled}, autoAnalyze=${settings.autoAnalyzeOnOpen})")
        host.registerHostSyncReceiver(ctx)
        host.installOnnxRuntimeLoaderHook(ctx)
        host.installActivityTrackerHook()
        val seekBar = host.installSeekBarDrawHook()
        val ijk = host.installIjkPlayerHooks(cl!!)
        XposedEntry.bgExecutor.execute(DexKitInitTask(ctx, loadParam, sourceDir, cl, host, ijk, seekBar))
    }
}
