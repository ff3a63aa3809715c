package app.audio

import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.media.MediaFormat
import android.net.Uri
import app.hooks.finder.MatcherRules
import app.model.ExtensionSettings
import app.model.SegmentCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SponsorScannerTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun importStandInModels() {
        for ((source, target) in listOf("sensevoice_encoder.onnx" to "sensevoice_encoder.onnx",
            "sponsor_head.onnx" to "sponsor_head.onnx", "sensevoice_cmvn.json" to "sensevoice_cmvn.json",
            "sponsor_head_meta.json" to "sponsor_head_meta.json")) {
            // Each stub is imported through a file Uri under the same name it has in the stubs
            // directory.
            ModelLocator.copyFromUri(context, Uri.fromFile(File("stubs/models/$source")), target)
        }
    }

    /** 40 s of quiet noise with a loud stretch from 15 s to 25 s, as 16-bit PCM at 16 kHz. */
    private fun pcm(): ByteArray {
        // A fixed seed gives the same noise on every run.
        val random = Random(7)
        // 40 s times 16 000 samples times 2 bytes is 1 280 000 bytes, little-endian as 16-bit PCM
        // expects.
        val buffer = ByteBuffer.allocate(40 * 16000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 40 * 16000) {
            // Samples 240 000 to 399 999 form the loud stretch.
            val amplitude = if (i in 15 * 16000 until 25 * 16000) 0.3 else 0.01
            // Noise in [-1, 1) is scaled by amplitude and 32767, so the loud stretch peaks near
            // ±9830 and the quiet part near ±328.
            buffer.putShort(((random.nextDouble() * 2 - 1) * amplitude * 32767).toInt().toShort())
        }
        return buffer.array()
    }

    @Test
    fun scanFindsTheLoudStretchInADecodedFile() {
        // The single byte only makes the file exist; the extractor's content comes from the track
        // registered under its path.
        val file = File(context.cacheDir, "clip.m4a").apply { writeBytes(byteArrayOf(0)) }
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.absolutePath), format, pcm())
        // The test's decoder hands the PCM through unchanged.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            output.put(input)
        })
        val report = SponsorScanner.getInstance().scan(context, file, ExtensionSettings())
        assertEquals(1, report.segments.size)
        val segment = report.segments[0]
        assertEquals(SegmentCategory.SPONSOR, segment.category)
        // Start and end may be off by up to 0.3 s.
        assertEquals(15.0, segment.start, 0.3)
        assertEquals(25.0, segment.end, 0.3)
        assertEquals(2, report.numChunks)
        assertEquals(ModelSource.INTERNAL_IMPORT, report.modelSource)
    }

    @Test
    fun selfTestSignalGivesAReport() {
        // 16 s of a 220 Hz sine at amplitude 0.15.
        val samples = FloatArray(16 * 16000) { i -> (Math.sin(2 * Math.PI * 220 * i / 16000.0) * 0.15).toFloat() }
        var last = -1
        val report = SponsorScanner.current().scanSamples(context, samples, 16.0, ExtensionSettings()) { last = it }
        assertEquals(16.0, report.durationSec, 0.0)
        assertEquals(1, report.numChunks)
        assertEquals("standin-linear", report.headArch)
        // last starts at -1, so any value of 0 or more shows the progress callback ran.
        assertTrue(last >= 0)
    }

    @Test
    fun corruptCmvnFailsWithItsMessage() {
        // Overwrites the CMVN imported in @Before with JSON the scanner should reject.
        File(ModelLocator.getModelDir(context), "sensevoice_cmvn.json").writeText("{\"means\": [1, 2]}")
        val error = runCatching {
            SponsorScanner.current().scanSamples(context, FloatArray(16000), 1.0, ExtensionSettings()) {}
        }.exceptionOrNull()
        assertEquals("Invalid CMVN JSON", error?.message)
    }

    /** An update ships a retrained head of the same size, stored uncompressed so openFd works. */
    @Test
    fun bundledModelIsCopiedAgainWhenAnUpdateChangesItsContent() {
        // Both contents are 4 bytes, so only the bytes differ between the two APKs, not the size.
        for (content in listOf("AAAA", "BBBB")) {
            val apk = File(context.cacheDir, "app-$content.apk")
            ZipOutputStream(apk.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("assets/models/bundled.onnx").apply {
                    // A STORED entry needs its size, compressed size and CRC set before its data
                    // is written.
                    method = ZipEntry.STORED; size = 4; compressedSize = 4
                    crc = CRC32().apply { update(content.toByteArray()) }.value
                })
                zip.write(content.toByteArray())
            }
            // A fresh AssetManager pointed at the test APK through reflection, handed out by the
            // wrapped context together with a matching sourceDir.
            val assets = AssetManager::class.java.getConstructor().newInstance()
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
            val updated = object : ContextWrapper(context) {
                override fun getAssets() = assets
                override fun getApplicationInfo() = ApplicationInfo(context.applicationInfo).apply { sourceDir = apk.path }
            }
            val (file, source) = ModelLocator.findModelFile(updated, "bundled.onnx")!!
            assertEquals(content, file.readText())
            assertEquals(ModelSource.BUNDLED_ASSETS, source)
            // The host's fallback unpacks the same entry out of the APK.
            val unpacked = ZipFile(apk).use { ModelLocator.extractEntry(it, "assets/models/bundled.onnx", File(context.cacheDir, "unpacked.onnx")) }
            assertEquals(content, unpacked?.readText())
        }
    }

    /** DexKit's native library can't load here, so the compiled classes stand in for the dex. */
    @Test
    fun selfCheckQuerySearchesThePackageThatReportsABadCmvn() {
        val packages = MatcherRules.selfCheckQuery.searchPackages!!
        // Each package maps to a directory under target/classes. ISO-8859-1 turns every byte into
        // one character, so the string constant can be found in the raw class bytes.
        val users = packages.flatMap { File("target/classes/" + it.replace('.', '/')).listFiles().orEmpty().toList() }
            .filter { it.name.endsWith(".class") && String(it.readBytes(), Charsets.ISO_8859_1).contains("Invalid CMVN JSON") }
        assertTrue(users.isNotEmpty())
    }
}
