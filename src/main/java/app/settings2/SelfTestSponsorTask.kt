package app.settings2

import app.audio.ProgressUpdate
import app.audio.SponsorScanner
import app.settings.SponsorStore
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun SettingsActivity.runSelfTestSponsor(file: File) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            SponsorScanner.current().scan(
                this@runSelfTestSponsor,
                file,
                settings,
                onProgress = { progress -> SettingsValueInvoker(this@runSelfTestSponsor, 10).invoke(ProgressUpdate("sponsor", progress, "正在分析音频… $progress%")) }
            )
        }
    }
    selfTestRunning = false
    result.onSuccess {
        selfTestReport = it
        selfTestProgress = 100
        selfTestStatus = "分析完成 · 检出 ${it.segments.size} 个片段（${it.backend}）"
        selfTestMetrics = "时长 ${SponsorStore.formatDuration(it.durationSec)} · 总耗时 ${it.totalMs}ms " +
            "（解码 ${it.decodeMs}ms / 编码 ${it.encoderMs}ms / 分类 ${it.headMs}ms）"
        refreshSelfTestWidgets()
        bindSelfTestReport(it)
    }.onFailure {
        selfTestStatus = "分析失败：${it.message}"
        refreshSelfTestWidgets()
    }
}
