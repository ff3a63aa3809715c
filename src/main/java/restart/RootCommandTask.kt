/*
 * Runs a root shell command off the main thread and hands the result back to the main thread,
 * using one Runnable class for both steps. The kind-0 instance runs su, wraps success or failure
 * in a Result, and posts a new kind-1 instance through RestartHelper.mainHandler. The kind-1
 * instance then launches the host if needed and invokes the RestartCallback. Because the primary
 * constructor is private, the two secondary constructors are the only way to build instances, and
 * they keep each field's meaning consistent with its kind.
 */
package restart

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * root 重启任务, 由 kind 区分两种: 0 执行 `su -c`, 结果 post 回主线程交给 1;
 * 1 成功时 (未给 launchTarget 则先拉起宿主) 回调 ok=true, 失败时回调 ok=false 与错误信息.
 *
 * 字段按 kind 复用: kind 0 中 command 为 su 命令, packageName 为 launchTarget, payload 为宿主包名;
 * kind 1 中 command 为 launchTarget, packageName 为宿主包名, payload 为执行结果.
 */
internal class RootCommandTask
private constructor(
        private val kind: Int,
        private val command: String?,
        private val context: Context,
        private val packageName: String?,
        private val payload: Any?,
        private val callback: RestartCallback,
) : Runnable {

    constructor(
            command: String,
            launchTarget: String?,
            context: Context,
            hostPackage: String,
            callback: RestartCallback,
    ) : this(0, command, context, launchTarget, hostPackage, callback)

    constructor(
        result: Result<Unit>,
        launchTarget: String?,
        context: Context,
        hostPackage: String,
        callback: RestartCallback,
    ) : this(1, launchTarget, context, hostPackage, result, callback)

    override fun run() {
        when (kind) {
            0 -> {
                val result: Result<Unit> = runCatching {
                    val log = File(context.cacheDir, "su.log")
                    val process =
                            ProcessBuilder("su", "-c", command)
                                    .redirectErrorStream(true)
                                    .redirectOutput(log)
                                    .start()
                    // Stderr is merged into the log file, which is read only after waitFor, so the
                    // 20-second timeout holds even when su or a child keeps the output open.
                    if (!process.waitFor(20, TimeUnit.SECONDS)) {
                        error("su timeout")
                    }
                    val out = log.readText()
                    if (process.exitValue() != 0 || "Error:" in out) {
                        // The failure message is the last 300 characters of the trimmed output. If
                        // that output is blank, the message becomes, for example, "su exit=1".
                        error(out.trim().takeLast(300).ifBlank { "su exit=" + process.exitValue() })
                    }
                }
                RestartHelper.mainHandler.post(
                        RootCommandTask(
                                result,
                                packageName,
                                context,
                                payload as String,
                                callback
                        )
                )
            }
            else -> {
                val result = payload as Result<Unit>
                if (result.isSuccess) {
                    // In kind 1, command holds launchTarget. Null means no explicit target was
                    // given, so the host is started here before success is reported.
                    if (command == null) {
                        RestartHelper.launchHost(context, packageName)
                    }
                    callback(true, null)
                } else {
                    val message = result.exceptionOrNull()?.message
                    callback(false, message)
                }
            }
        }
    }
}
