package restart

import android.content.DialogInterface
import io.github.selsalin.sponsorskipper.ui.SettingsActivity

/** Confirm button of the restart dialog: stops and relaunches the host through su, off the main thread. */
internal class RestartDialogListener(
        private val activity: SettingsActivity,
        private val host: InstalledHost,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val pkg = host.packageName
        // The command relaunches the host itself, so the launch target is given and the task
        // does not start it a second time.
        val command = "am force-stop $pkg && monkey -p $pkg -c android.intent.category.LAUNCHER 1"
        RestartHelper.executor.execute(
                RootCommandTask(command, pkg, activity.applicationContext, pkg, RestartCallback(activity, host))
        )
    }
}
