package app.settings2

import android.net.Uri
import android.widget.Toast
import app.audio.ModelLocator
import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies picked files whose names look like model files, storing each under its expected file name.

internal suspend fun SettingsActivity.importModels(data: List<Uri>) {
    var count = 0
    withContext(Dispatchers.IO) {
        for (uri in data) {
            val name = queryDisplayName(uri) ?: continue
            val target = when {
                name.startsWith("encoder", true) && name.endsWith(".onnx", true) -> "sensevoice_encoder.onnx"
                name.startsWith("head", true) && name.endsWith(".onnx", true) -> "sponsor_head.onnx"
                name.startsWith("cmvn", true) && name.endsWith(".json", true) -> "sensevoice_cmvn.json"
                name.startsWith("meta", true) && name.endsWith(".json", true) -> "sponsor_head_meta.json"
                else -> null
            } ?: continue
            // A file that fails to copy is skipped and not counted.
            runCatching { ModelLocator.copyFromUri(this@importModels, uri, target); count++ }
        }
    }
    Toast.makeText(
        this@importModels,
        if (count > 0) "已导入 $count 个模型文件" else "未识别到有效的模型文件名",
        Toast.LENGTH_SHORT
    ).show()
    if (currentPage == "model") renderPage("model")
}
