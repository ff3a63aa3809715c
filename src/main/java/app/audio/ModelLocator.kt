/*
 * Finds, copies and checks the model files the audio code needs, and reports whether a full set is
 * present. resolveModel is the entry point. When the package name equals a fixed id, it asks
 * findModelFile for each file, which looks in the internal models folder, then external files
 * storage, then bundled assets copied into a cache. Otherwise it pulls each file from a content
 * provider and fills any gaps by unpacking the same asset paths out of APK files. Every copy is
 * written to a ".tmp" sibling and then renamed over the target, so an unfinished copy is not
 * written under the final name. Results come back as a ProbeStatus, which carries a ModelBundle
 * only when all three required files were found.
 */
package app.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

object ModelLocator {

    /**
     * These three files decide readiness: if any one is absent, resolveModel reports not ready and
     * leaves the bundle null.
     */
    val requiredFiles = listOf(
        "sensevoice_encoder.onnx",
        "sponsor_head.onnx",
        "sensevoice_cmvn.json"
    )

    /**
     * Every file resolveModel tries to fetch. The meta JSON is optional and only feeds
     * MetaSummary.
     */
    val modelFiles = requiredFiles + listOf("sponsor_head_meta.json")

    /**
     * The folder is created on each call, so callers can write into it without checking first.
     */
    fun getModelDir(context: Context): File {
        val dir = File(context.filesDir, "models")
        dir.mkdirs()
        return dir
    }

    /**
     * Imports a user-picked file into the internal models folder under name. findModelFile checks
     * that folder first, so an imported file takes priority over external and bundled copies.
     */
    fun copyFromUri(context: Context, sourceUri: Uri, name: String) {
        val targetDir = getModelDir(context)
        val target = File(targetDir, name)
        val tmp = File(targetDir, "$name.tmp")
        // If the resolver returns a null stream, the elvis turns it into an exception before
        // anything is written.
        context.contentResolver.openInputStream(sourceUri)?.use { input ->
            tmp.outputStream().use { output ->
                input.copyTo(output, 65536)
            }
        } ?: throw IllegalStateException("无法读取所选文件")
        // A zero-byte result is rejected and its temp file removed, so an empty pick never
        // replaces a working model.
        if (tmp.length() <= 0) {
            tmp.delete()
            throw IllegalStateException("所选文件为空")
        }
        // The existing target is deleted before the rename so the rename does not collide with it.
        if (target.exists()) target.delete()
        tmp.renameTo(target)
    }

    /**
     * Returns the first non-empty copy of name, searching internal, then external, then bundled,
     * together with its source. Returns null when no copy exists or the asset step throws.
     */
    fun findModelFile(context: Context, name: String): Pair<File, ModelSource>? {
        val modelDir = getModelDir(context)
        val internal = File(modelDir, name)
        if (internal.isFile && internal.length() > 0) {
            return Pair(internal, ModelSource.INTERNAL_IMPORT)
        }

        // getExternalFilesDir can return null when shared storage is unavailable, and then this
        // tier is skipped.
        val externalDir = context.getExternalFilesDir(null)
        val external = if (externalDir != null) {
            File(externalDir, "models").also { it.mkdirs() }
        } else null
        val externalFile = external?.let { File(it, name) }
        if (externalFile != null && externalFile.isFile && externalFile.length() > 0) {
            return Pair(externalFile, ModelSource.EXTERNAL_STORAGE)
        }

        // For name "a.onnx", assetDir is "models" and assetName is "a.onnx". Listing the folder
        // first avoids opening an asset that does not exist.
        val assetPath = "models/$name"
        val cacheDir = File(context.cacheDir, "ssx_models")
        cacheDir.mkdirs()
        val target = File(cacheDir, name)
        return try {
            val assetDir = assetPath.substringBeforeLast('/', "")
            val assetName = assetPath.substringAfterLast('/', assetPath)
            val assetEntries = context.assets.list(assetDir)
            if (assetEntries == null || !assetEntries.contains(assetName)) return null

            // openFd throws for compressed assets, so -1 marks the length as unknown.
            var assetLength = runCatching {
                context.assets.openFd(assetPath).use { it.length }
            }.getOrElse { -1L }
            // The APK entry's size and CRC stamp the copy; compressed assets, which have no usable
            // fd length, also take their length from it.
            var expectedStamp = ""
            val apkPath = context.applicationInfo?.sourceDir
            if (apkPath != null && !apkPath.isBlank()) {
                runCatching {
                    ZipFile(apkPath).use { zip ->
                        val entry = zip.getEntry("assets/$assetPath")
                        if (entry != null && entry.size > 0) {
                            assetLength = entry.size
                            expectedStamp = "${entry.size}:${entry.crc}"
                        }
                    }
                }
            }
            // The stamp file sits next to the cached copy, hidden by its leading dot. It holds
            // "size:crc" taken from the APK entry, for example "1048576:305419896".
            val stampFile = stampFileOf(target)
            // When no stamp is expected because the APK entry could not be read, only the size is
            // compared. Otherwise the stored stamp must match exactly, which catches an APK whose
            // asset keeps the same size but changes content.
            val stampOk = expectedStamp.isEmpty() || stampMatches(stampFile, expectedStamp)
            // Example: asset length 1000, cached file 1000 bytes and matching stamp means the copy
            // is reused; a cached file of 900 bytes is copied again. If the length is still
            // unknown, any non-empty file with an acceptable stamp counts as current.
            val upToDate = target.isFile && target.length() > 0 &&
                (assetLength <= 0 || target.length() == assetLength) && stampOk
            if (!upToDate) {
                target.parentFile?.mkdirs()
                val tmp = File(target.parentFile, "${target.name}.tmp")
                context.assets.open(assetPath).use { input ->
                    tmp.outputStream().use { output ->
                        input.copyTo(output, 65536)
                    }
                }
                if (target.exists()) target.delete()
                tmp.renameTo(target)
                // The stamp is written after the rename, so it never vouches for a copy that did
                // not finish.
                if (expectedStamp.isNotEmpty()) {
                    runCatching { stampFile.writeText(expectedStamp, Charsets.UTF_8) }
                }
            }
            Pair(target, ModelSource.BUNDLED_ASSETS)
        } catch (t: Throwable) {
            // Any failure in the asset tier, including IO errors during the copy, yields null
            // instead of an exception.
            null
        }
    }

    /** The stamp file of a cached copy: ".a.onnx.stamp" beside "a.onnx". */
    private fun stampFileOf(target: File) = File(target.parentFile, ".${target.name}.stamp")

    /** True when stampFile holds stamp; a missing or unreadable file does not match. */
    private fun stampMatches(stampFile: File, stamp: String): Boolean = stampFile.isFile &&
        runCatching { stampFile.readText(Charsets.UTF_8).trim() == stamp }.getOrDefault(false)

    /**
     * Unpacks one zip entry into target, reusing target when its length equals the entry size and
     * its stamp file holds the entry's "size:crc". Returns null for a missing or empty entry, or
     * for any failure.
     */
    fun extractEntry(zip: ZipFile, entryName: String, target: File): File? {
        return runCatching {
            val entry = zip.getEntry(entryName) ?: return@runCatching null
            if (entry.size <= 0) return@runCatching null
            val stampFile = stampFileOf(target)
            val expectedStamp = "${entry.size}:${entry.crc}"
            if (target.isFile && target.length() == entry.size && stampMatches(stampFile, expectedStamp)) {
                return@runCatching target
            }
            target.parentFile?.mkdirs()
            val tmp = File(target.parentFile, "${target.name}.tmp")
            zip.getInputStream(entry).use { input ->
                tmp.outputStream().use { output ->
                    input.copyTo(output, 65536)
                }
            }
            if (target.exists()) target.delete()
            tmp.renameTo(target)
            stampFile.writeText(expectedStamp, Charsets.UTF_8)
            target
        }.getOrNull()
    }

    /**
     * searchPaths only records the places looked in, for reporting. It plays no part in the lookup
     * itself.
     */
    fun resolveModel(context: Context): ProbeStatus {
        val searchPaths = mutableListOf<String>()
        val appId = context.packageName
        val isDebugBuild = appId == "io.github.selsalin.sponsorskipper"

        // This branch returns in both outcomes, so the bridge and APK code below runs only when
        // the package name differs.
        if (isDebugBuild) {
        val modelDir = getModelDir(context)
        searchPaths.add(modelDir.absolutePath)
        val externalDir = context.getExternalFilesDir(null)
        val external = if (externalDir != null) {
            File(externalDir, "models").also { it.mkdirs() }
        } else null
        if (external != null) searchPaths.add(external.absolutePath)
        searchPaths.add("assets/models/")

        val hostEncoder = findModelFile(context, "sensevoice_encoder.onnx")
        val hostHead = findModelFile(context, "sponsor_head.onnx")
        val hostCmvn = findModelFile(context, "sensevoice_cmvn.json")
        val hostMeta = findModelFile(context, "sponsor_head_meta.json")

        // The meta file is optional, and readModelMeta returning null simply leaves meta null.
        // modelSource reports where the encoder came from, even if the other files came from other
        // tiers.
        if (hostEncoder != null && hostHead != null && hostCmvn != null) {
            val meta = hostMeta?.let { readModelMeta(it.first) }
            return ProbeStatus(
                ready = true,
                modelSource = hostEncoder.second,
                encoderSize = hostEncoder.first.length(),
                headSize = hostHead.first.length(),
                cmvnSize = hostCmvn.first.length(),
                meta = meta,
                searchPaths = searchPaths,
                bundle = ModelBundle(
                    encoder = hostEncoder.first,
                    sponsorHead = hostHead.first,
                    cmvn = hostCmvn.first,
                    headMeta = hostMeta?.first,
                    source = hostEncoder.second,
                    meta = meta
                )
            )
        }

        // Partial results still report the sizes that were found, with 0 for each missing file, so
        // a caller can tell which file is absent.
        return ProbeStatus(
            ready = false,
            modelSource = ModelSource.MISSING,
            encoderSize = hostEncoder?.first?.length() ?: 0,
            headSize = hostHead?.first?.length() ?: 0,
            cmvnSize = hostCmvn?.first?.length() ?: 0,
            meta = hostMeta?.first?.let { readModelMeta(it) },
            searchPaths = searchPaths,
            bundle = null
        )
        }

        // Inside another process: fetch models over the bridge provider, then fall back to installed APKs.
        val modelCache = File(context.cacheDir, "ssx_models")
        modelCache.mkdirs()
        // APK paths that are not readable files are skipped in the fallback loop below.
        val apkPaths = NativeLibraryLoader.collectApkPaths(context)
        searchPaths.add("content://io.github.selsalin.sponsorskipper.bridge/model/*")
        apkPaths.forEach { apkPath -> searchPaths.add("apk:$apkPath!/assets/models/") }

        val extracted = mutableMapOf<String, File>()
        var resolvedSource = ModelSource.MISSING

        // Each file, the optional meta included, is requested from the provider. A null descriptor
        // or any exception leaves that file absent, to be tried from the APKs.
        for (fileName in modelFiles) {
            val target = File(modelCache, fileName)
            val viaIpc = runCatching {
                val uri = Uri.parse("content://io.github.selsalin.sponsorskipper.bridge/model/$fileName")
                val descriptor = context.contentResolver.openFileDescriptor(uri, "r")
                descriptor?.use { pfd ->
                    val ipcSize = pfd.statSize
                    // The stamp holds the served file's size and change time, so a replacement of
                    // the same size is copied again.
                    val ipcStamp = Os.fstat(pfd.fileDescriptor).let { "${it.st_size}:${it.st_mtime}" }
                    val stampFile = stampFileOf(target)
                    // statSize can be negative when the size is unknown, as with a pipe. In that
                    // case cacheUpToDate is false and the file is copied again every time.
                    val cacheUpToDate = target.isFile && target.length() > 0 &&
                        ipcSize > 0 && target.length() == ipcSize && stampMatches(stampFile, ipcStamp)
                    if (!cacheUpToDate) {
                        target.parentFile?.mkdirs()
                        val tmp = File(target.parentFile, "${target.name}.tmp")
                        ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
                            tmp.outputStream().use { output ->
                                input.copyTo(output, 65536)
                            }
                        }
                        if (tmp.length() > 0) {
                            if (target.exists()) target.delete()
                            tmp.renameTo(target)
                            stampFile.writeText(ipcStamp, Charsets.UTF_8)
                        } else {
                            tmp.delete()
                            // An empty transfer returns null from use, so the file counts as
                            // missing rather than as an empty model.
                            return@use null
                        }
                    }
                    target
                }
            }.getOrNull()
            if (viaIpc != null) {
                extracted[fileName] = viaIpc
                // The source becomes IPC_BRIDGE as soon as any one file arrives over the bridge,
                // even if the others come from APKs later.
                resolvedSource = ModelSource.IPC_BRIDGE
            }
        }

        // APKs are opened only while a required file is still missing. While open, they also
        // supply the meta file if it is absent.
        if (requiredFiles.any { it !in extracted }) {
            for (apkPath in apkPaths) {
                val apk = File(apkPath)
                if (!apk.isFile || !apk.canRead()) continue
                // A failing APK is logged and the loop moves on to the next one.
                runCatching {
                    ZipFile(apk).use { zip ->
                        for (fileName in modelFiles) {
                            // Files already obtained are not replaced by an APK copy, so a bridge
                            // copy wins.
                            if (fileName in extracted) continue
                            val dest = File(modelCache, fileName)
                            val extractedFile = extractEntry(zip, "assets/models/$fileName", dest)
                            if (extractedFile != null) {
                                extracted[fileName] = extractedFile
                                // BUNDLED_ASSETS is set only if nothing came through the bridge.
                                if (resolvedSource == ModelSource.MISSING) {
                                    resolvedSource = ModelSource.BUNDLED_ASSETS
                                }
                            }
                        }
                    }
                }.onFailure { t ->
                    Log.w("SponsorSkipperX", "Zip extraction failed ($apkPath): ${t.message}")
                }
                // The loop stops at the first APK after which all required files are present; the
                // meta file may still be missing at that point.
                if (requiredFiles.all { it in extracted }) break
            }
        }

        val encoder = extracted["sensevoice_encoder.onnx"]
        val head = extracted["sponsor_head.onnx"]
        val cmvn = extracted["sensevoice_cmvn.json"]
        val meta = extracted["sponsor_head_meta.json"]?.let { readModelMeta(it) }

        // The same readiness rule applies here: encoder, head and cmvn must be present, and meta
        // is optional.
        if (encoder != null && head != null && cmvn != null) {
            return ProbeStatus(
                ready = true,
                modelSource = resolvedSource,
                encoderSize = encoder.length(),
                headSize = head.length(),
                cmvnSize = cmvn.length(),
                meta = meta,
                searchPaths = searchPaths,
                bundle = ModelBundle(
                    encoder = encoder,
                    sponsorHead = head,
                    cmvn = cmvn,
                    headMeta = extracted["sponsor_head_meta.json"],
                    source = resolvedSource,
                    meta = meta
                )
            )
        }

        return ProbeStatus(
            ready = false,
            modelSource = ModelSource.MISSING,
            encoderSize = encoder?.length() ?: 0,
            headSize = head?.length() ?: 0,
            cmvnSize = cmvn?.length() ?: 0,
            meta = meta,
            searchPaths = searchPaths,
            bundle = null
        )
    }

    /**
     * Parses the meta JSON into a MetaSummary, using fixed defaults for absent keys. A file that
     * cannot be read or holds invalid JSON gives null.
     */
    fun readModelMeta(file: File): MetaSummary? {
        return runCatching {
            val text = file.readText(Charsets.UTF_8)
            val json = JSONObject(text)
            // "best_report" is used when present; otherwise "val_metrics" is used.
            val valMetrics = json.optJSONObject("best_report")
                ?: json.optJSONObject("val_metrics")
            // has() is checked first because optDouble gives NaN for a missing key, and any NaN or
            // infinite value becomes null. An empty or missing quantization string also becomes
            // null rather than "".
            MetaSummary(
                modelVersion = json.optString("model_version", "v1.1"),
                arch = json.optString("arch", "v2"),
                hz = json.optDouble("hz", 4.0),
                stepSec = json.optDouble("step_sec", 0.25),
                recommendedThreshold = json.optDouble("recommended_threshold", 0.85),
                sponsorPrAuc = valMetrics?.takeIf { it.has("sponsor_pr_auc") }
                    ?.optDouble("sponsor_pr_auc")
                    ?.takeIf { !it.isNaN() && !it.isInfinite() },
                encoderQuantization = json.optString("encoder_quantization", "")
                    .takeIf { it.isNotEmpty() }
            )
        }.getOrNull()
    }
}
