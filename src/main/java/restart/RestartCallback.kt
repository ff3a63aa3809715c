/*
 * Reports the outcome of a root restart in a toast. On success it shows a short confirmation;
 * otherwise it tries once to start the host itself and shows a long toast explaining the result.
 */
package restart

import android.widget.Toast
import io.github.selsalin.sponsorskipper.R
import io.github.selsalin.sponsorskipper.ui.SettingsActivity

/** 重启结果回调: 成功时提示; 失败时兜底拉起宿主并提示结果. */
internal class RestartCallback(
        private val activity: SettingsActivity,
        private val host: InstalledHost,
) : (Boolean, String?) -> Unit {

    override fun invoke(ok: Boolean, msg: String?) {
        if (ok) {
            Toast.makeText(
                            activity.applicationContext,
                            R.string.restart_success,
                            Toast.LENGTH_SHORT
                    )
                    .show()
            return
        }
        // root 失败: 兜底拉起一次
        val reason =
                if (RestartHelper.launchHost(activity.applicationContext, host.packageName)) {
                    activity.getString(R.string.restart_fallback_launched)
                } else {
                    msg
                            ?: activity.getString(R.string.restart_failed_root_required)
                }
        Toast.makeText(activity.applicationContext, reason, Toast.LENGTH_LONG).show()
    }
}
