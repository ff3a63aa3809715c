package app.analysis

import android.view.View
import app.analysis.SkipController.liveSessions

/** Publishes changed segments, markers and duration by redrawing every live player seek bar. */
internal class StateTask : Runnable {
    override fun run() {
        val bars = synchronized(liveSessions) { liveSessions.toList() }
        bars.forEach { (it as? View)?.invalidate() }
    }
}
