package app.settings2

import app.audio.ProgressUpdate
import app.audio.SponsorScanner
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.sin

internal suspend fun SettingsActivity.runSelfTestInference() {
    val result = withContext(Dispatchers.Default) {
        runCatching {
            val sampleRate = 16000.0
            val seconds = 16.0
            // Synthetic test signal: a 220 Hz and a 660 Hz sine mixed together.
            val samples = FloatArray((sampleRate * seconds).toInt()) { i ->
                val t = i / sampleRate
                (sin(2.0 * PI * 220.0 * t) * 0.15 + sin(t * (2.0 * PI * 660.0)) * 0.08).toFloat()
            }
            SponsorScanner.current().scanSamples(
                this@runSelfTestInference,
                samples,
                seconds,
                settings
            ) { p -> SettingsValueInvoker(this@runSelfTestInference, 10).invoke(ProgressUpdate("inference", p, "正在用合成音频推理… $p%")) }
        }
    }
    selfTestRunning = false
    result.onSuccess {
        selfTestReport = it
        selfTestProgress = 100
        selfTestStatus = "端侧推理通过（${it.headArch} · ${it.backend}）"
        selfTestMetrics = "音频 ${SponsorStore.formatDuration(it.durationSec)} · 总耗时 ${it.totalMs}ms " +
            "（Fbank ${it.fbankMs}ms / Encoder ${it.encoderMs}ms / Head ${it.headMs}ms）"
        refreshSelfTestWidgets()
        bindSelfTestReport(it)
    }.onFailure {
        selfTestStatus = "推理失败：${it.message}"
        refreshSelfTestWidgets()
    }
}
