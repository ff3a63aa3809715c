/*
 * Locates an installed host among a hint and a fixed candidate list, starts it through its
 * launcher intent, and asks for confirmation before a restart. findInstalledHost feeds both
 * launchHost and showRestartDialog. The dialog's confirm button hands the found host to
 * RestartDialogListener. mainHandler is the handler RootCommandTask uses to post its result back
 * to the main thread.
 */
package restart

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import io.github.selsalin.sponsorskipper.R
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import java.util.concurrent.Executors

/** 重启入口单例 (查找宿主 / 拉起宿主 / 弹出重启确认对话框). */
internal object RestartHelper {

    private val candidatePackages: List<String> =
            listOf("tv.danmaku.bili", "com.bilibili.app.blue", "com.bilibili.app.in")

    // 单线程执行器: 任务依次排队执行
    val executor = Executors.newSingleThreadExecutor()

    val mainHandler = Handler(Looper.getMainLooper())

    /** 先查提示包名, 再依次查候选包名, 返回第一个已安装的宿主; 均未安装时返回 null. */
    fun findInstalledHost(context: Context, hintPackage: String?): InstalledHost? {
        // The hint comes first, followed by each candidate not already in the list, so a hint
        // equal to a candidate is queried only once. For example, a hint matching the third
        // candidate yields it first, then the other two.
        val ordered = buildList(10) {
            if (hintPackage != null && hintPackage.isNotBlank()) add(hintPackage)
            for (c in candidatePackages) {
                if (!contains(c)) add(c)
            }
        }
        val pm = context.packageManager
        for (pkg in ordered) {
            // Lookup failures, such as a package that is not installed, are swallowed, and the
            // next name is tried.
            val info =
                    runCatching {
                                if (Build.VERSION.SDK_INT >= 33) {
                                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                                } else {
                                    pm.getPackageInfo(pkg, 0)
                                }
                            }
                            .getOrNull() ?: continue
            val code =
                    if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
                    else info.versionCode.toLong()
            // A blank or missing version name falls back to the numeric code. For example, code
            // 7000 with no name gives "7000".
            val name = info.versionName?.takeIf { it.isNotBlank() } ?: code.toString()
            return InstalledHost(pkg, name, code)
        }
        return null
    }

    fun launchHost(context: Context, packageName: String?): Boolean {
        // The argument is only a hint. When that package is absent, another installed candidate is
        // launched instead.
        val host = findInstalledHost(context, packageName) ?: return false
        val launch =
                context.packageManager.getLaunchIntentForPackage(host.packageName) ?: return false
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // Any exception from startActivity becomes false, which RestartCallback uses to choose its
        // message.
        return runCatching { context.startActivity(launch); true }.getOrDefault(false)
    }

    fun showRestartDialog(activity: SettingsActivity, hintPackage: String?) {
        val host = findInstalledHost(activity, hintPackage)
        if (host == null) {
            Toast.makeText(activity, R.string.restart_failed_pkg_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(activity)
                .setTitle(R.string.restart_dialog_title)
                .setMessage(activity.getString(R.string.restart_dialog_message, host.versionName))
                .setPositiveButton(
                        R.string.restart_dialog_confirm,
                        RestartDialogListener(activity, host)
                )
                .setNegativeButton(R.string.dialog_cancel, null)
                .show()
    }
}
