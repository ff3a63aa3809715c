/*
 * Finds sponsor segments in audio: decodes to 16 kHz mono with MediaExtractor and MediaCodec,
 * streams the samples through ChunkProcessor in 30-second windows, and runs each window through
 * the log-mel fbank, LFR, CMVN, the encoder and the sponsor head. Head frame probabilities at the
 * meta's hz are kept for the whole file and turned into segments with the settings' thresholds.
 */
package app.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtProvider
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.audio2.CmvnStats
import app.audio2.FftTables
import app.audio2.FrontendTablesFactory
import app.audio2.LfrResult
import app.audio2.SenseVoiceFrontendWithFbankResult
import app.model.ExtensionSettings
import app.model.SegmentCategory
import app.model.SponsorSegment
import app.model.TimeRange
import org.json.JSONObject
import java.io.File
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * One shared instance, reached through getInstance or current, because the constructor is private.
 */
class SponsorScanner private constructor() {

    /**
     * The FFT tables (bit reversal, window, twiddles, mel filters) are built on first use and then
     * reused by every scan of the shared instance.
     */
    private val tables: FftTables by lazy(FrontendTablesFactory(0) as () -> FftTables)

    /** Decodes and scans an audio file; progress gets partial results, onProgress a percent. */
    fun scan(
        ctx: Context,
        file: File,
        settings: ExtensionSettings,
        durationSec: Double = 0.0,
        cancelled: AtomicBoolean = AtomicBoolean(false),
        progress: ((List<SponsorSegment>, List<TimeRange>, Double) -> Unit)? = null,
        onProgress: ((Int) -> Unit)? = null,
    ): InferenceReport = run(ctx, settings, cancelled, progress, onProgress) { feed, duration ->
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // Picks the first track whose MIME type starts with audio/ and ignores all other
            // tracks.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("No audio track in ${file.name}")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // Duration is taken from the caller's value when it is positive, else from the
            // container's KEY_DURATION converted from microseconds to seconds, else 0. A 0 is
            // later replaced in run by the decoded sample count.
            duration.element = if (durationSec > 0) durationSec
            else if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1e6
            else 0.0
            decode(extractor, format, cancelled, feed)
        } finally {
            // Released in finally so that a failed or cancelled decode still frees the extractor.
            extractor.release()
        }
    }

    /** Scans samples already at 16 kHz mono, as the self-test makes them. */
    fun scanSamples(
        ctx: Context,
        samples: FloatArray,
        seconds: Double,
        settings: ExtensionSettings,
        progress: (Int) -> Unit,
    ): InferenceReport = run(ctx, settings, AtomicBoolean(false), null, progress) { feed, duration ->
        duration.element = seconds
        // Feeds the samples in blocks of at most 16000 (one second at 16 kHz), each with the index
        // of its first sample; e.g. 40000 samples go as 16000, 16000 and 8000 at offsets 0, 16000
        // and 32000.
        var offset = 0
        while (offset < samples.size) {
            val count = min(16000, samples.size - offset)
            feed(samples.copyOfRange(offset, offset + count), count, offset.toLong())
            offset += count
        }
    }

    /**
     * Shared by both entry points: resolves the model, opens the encoder and head sessions, lets
     * source push samples into a ChunkProcessor, then scans the remaining tail itself and builds
     * the report. The Ref holders carry state that the processor and processChunk update in place,
     * so both see the same buffer, position, probabilities and timings.
     */
    private fun run(
        ctx: Context,
        settings: ExtensionSettings,
        cancelled: AtomicBoolean,
        progress: ((List<SponsorSegment>, List<TimeRange>, Double) -> Unit)?,
        onProgress: ((Int) -> Unit)?,
        source: (ChunkProcessor, Ref.DoubleRef) -> Unit,
    ): InferenceReport {
        val started = System.currentTimeMillis()
        // Throws before any session opens when the model files are not all present.
        val status = ModelLocator.resolveModel(ctx)
        val bundle = status.bundle ?: throw IllegalStateException("Model files are missing")
        val cmvn = loadCmvn(bundle.cmvn)
        val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        var backend = "CPU"
        // NNAPI is added only when the setting asks for it and the runtime lists the provider;
        // otherwise the sessions run on CPU. The backend string records which one for the report.
        if (settings.useNnapi && OrtEnvironment.getAvailableProviders().contains(OrtProvider.NNAPI)) {
            options.addNnapi()
            backend = "NNAPI"
        }
        // Meta already parsed into the bundle is used first, then the head meta file; with
        // neither, processChunk derives hz from each window.
        val meta = bundle.meta ?: bundle.headMeta?.let { ModelLocator.readModelMeta(it) }
        // Both sessions are closed when the scan returns or throws.
        env.createSession(bundle.encoder.absolutePath, options).use { encoder ->
            env.createSession(bundle.sponsorHead.absolutePath, options).use { head ->
                val sampleOffset = Ref.LongRef()
                val bufferStart = Ref.LongRef()
                val bufferLength = Ref.IntRef()
                val position = Ref.DoubleRef()
                val audio = Ref.ObjectRef<FloatArray>().apply { element = FloatArray(0) }
                val chunks = Ref.IntRef()
                val fbankMs = Ref.LongRef()
                val probs = Ref.ObjectRef<FloatArray>().apply { element = FloatArray(0) }
                val scanned = Ref.ObjectRef<List<TimeRange>>().apply { element = emptyList() }
                val frames = Ref.IntRef()
                val encoderMs = Ref.LongRef()
                val duration = Ref.DoubleRef()
                val metaRef = Ref.ObjectRef<MetaSummary?>().apply { element = meta }
                val segments = Ref.ObjectRef<List<SponsorSegment>>().apply { element = emptyList() }
                val headMs = Ref.LongRef()
                val channels = Ref.ObjectRef<Int>().apply { element = 0 }
                // Percent is the end of the last scanned range over the duration, capped at 99;
                // e.g. 45 s scanned of 90 s gives 50. No percent is sent while the duration is 0.
                val reporter: (List<SponsorSegment>, List<TimeRange>, Double) -> Unit = { s, m, d ->
                    progress?.invoke(s, m, d)
                    if (onProgress != null && d > 0) onProgress((m.lastOrNull()?.end ?: 0.0).div(d).times(100).toInt().coerceIn(0, 99))
                }
                val processor = ChunkProcessor(sampleOffset, bufferStart, bufferLength, position, audio, cancelled,
                    chunks, cmvn, fbankMs, probs, scanned, frames, env, encoder, encoderMs, duration, tables,
                    reporter, metaRef, segments, this, head, settings, headMs, channels, backend)
                val decodeStarted = System.currentTimeMillis()
                source(processor, duration)
                // Windows left once the input ends: the tail after the last full 30-second step.
                val totalSamples = bufferStart.element + bufferLength.element
                val totalSec = totalSamples / 16000.0
                if (duration.element <= 0) duration.element = totalSec
                // Each tail window covers [position, position + 30 s) plus 2 s of context on both
                // sides, clamped to the buffered audio and to the end. E.g. position 60 s and a 75
                // s total give chunkEnd 75 s and samples from 58 s to 75 s.
                while (position.element < totalSec) {
                    val chunkEnd = min(position.element + 30.0, totalSec)
                    val from = (max(0.0, position.element - 2.0) * 16000).toLong().coerceAtLeast(bufferStart.element)
                    val to = min(totalSamples, ((chunkEnd + 2.0) * 16000).toLong())
                    // 400 samples is one 25 ms fbank frame; shorter windows are skipped, but
                    // position still advances so the loop ends.
                    if (to - from >= 400) {
                        // Indices are taken relative to bufferStart, since audio holds only the
                        // samples from that index on.
                        val window = audio.element.copyOfRange((from - bufferStart.element).toInt(), (to - bufferStart.element).toInt())
                        processChunk(cancelled, chunks, cmvn, fbankMs, probs, scanned, frames, env, encoder, encoderMs,
                            duration, tables, reporter, metaRef, segments, this, head, settings, headMs, channels,
                            backend, window, from / 16000.0, position.element, chunkEnd, true)
                    }
                    position.element = chunkEnd
                }
                val totalMs = System.currentTimeMillis() - started
                // Decode time is the wall time since decoding began minus the time spent in fbank,
                // encoder and head, clamped to zero below.
                val decodeMs = System.currentTimeMillis() - decodeStarted - fbankMs.element - encoderMs.element - headMs.element
                return InferenceReport(segments.element, duration.element, chunks.element, max(0L, decodeMs),
                    fbankMs.element, encoderMs.element, headMs.element, totalMs, backend, meta?.arch ?: "unknown",
                    bundle.source)
            }
        }
    }

    /** Decodes the selected track to 16-bit PCM and feeds it, mixed to mono at 16 kHz. */
    private fun decode(extractor: MediaExtractor, format: MediaFormat, cancelled: AtomicBoolean, feed: ChunkProcessor) {
        // The track's own MIME type selects the decoder, configured with no surface so it yields
        // raw buffers.
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        // Rate and channel count start from the track format and are replaced when the decoder
        // reports a new output format.
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var produced = 0L
        var sourcePos = 0.0
        try {
            while (true) {
                // Checked once per loop pass, so a cancel takes effect after at most one input
                // wait and one output wait.
                if (cancelled.get()) throw CancellationException()
                if (!inputDone) {
                    // Waits up to 10 ms (the timeout is in microseconds) for an input buffer; a
                    // negative index just skips feeding on this pass.
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                        // A negative size means the extractor has no more samples; an empty
                        // end-of-stream buffer is queued once and input stops.
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Also waits up to 10 ms; negative codes other than the format change, such as
                // try-again-later, fall through and the loop repeats.
                val out = codec.dequeueOutputBuffer(info, 10_000)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val changed = codec.outputFormat
                    if (changed.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = changed.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (changed.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (out >= 0) {
                    val buffer = codec.getOutputBuffer(out)!!
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    // Output is read as little-endian 16-bit PCM with the channels interleaved.
                    val shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    // Trailing shorts that don't fill a whole frame are dropped.
                    val frameCount = shorts.remaining() / channelCount
                    val mono = FloatArray(frameCount) { i ->
                        var sum = 0f
                        for (c in 0 until channelCount) sum += shorts.get(i * channelCount + c)
                        // Channels are averaged and scaled to about -1..1; e.g. stereo samples
                        // 16384 and 0 give 0.25.
                        sum / channelCount / 32768f
                    }
                    // The buffer goes back to the codec once its samples have been copied into
                    // mono.
                    codec.releaseOutputBuffer(out, false)
                    // Linear resampling to 16 kHz; sourcePos carries the fractional position over.
                    val step = rate / 16000.0
                    val block = ArrayList<Float>()
                    while (sourcePos < frameCount) {
                        val i = sourcePos.toInt()
                        val frac = (sourcePos - i).toFloat()
                        // The last frame of a buffer has no following neighbour here, so its value
                        // is used unchanged.
                        val next = if (i + 1 < frameCount) mono[i + 1] else mono[i]
                        block.add(mono[i] + (next - mono[i]) * frac)
                        sourcePos += step
                    }
                    // Subtracting the buffer length leaves the overshoot as the starting position
                    // in the next buffer, which keeps the output rate steady across buffers.
                    sourcePos -= frameCount
                    if (block.isNotEmpty()) {
                        // produced is the index of this block's first 16 kHz sample, counted over
                        // the whole stream.
                        feed(block.toFloatArray(), block.size, produced)
                        produced += block.size
                    }
                    // Decoding stops only once an output buffer carries the end-of-stream flag.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            codec.stop()
            codec.release()
        }
    }

    /** Kaldi-style log-mel fbank (25 ms frames, 10 ms hop), LFR 7/6 stacking and CMVN. */
    fun computeFrontend(audio: FloatArray, cmvn: CmvnStats): SenseVoiceFrontendWithFbankResult {
        // At 16 kHz, 400 samples is 25 ms and 160 is 10 ms; e.g. one second (16000 samples) gives
        // 1 + 15600 / 160 = 98 frames, and fewer than 400 samples give none.
        val numFrames = if (audio.size < 400) 0 else 1 + (audio.size - 400) / 160
        val fbank = FloatArray(numFrames * 80)
        val re = DoubleArray(512)
        val im = DoubleArray(512)
        val frame = DoubleArray(400)
        for (f in 0 until numFrames) {
            var mean = 0.0
            for (i in 0 until 400) {
                // Samples are scaled to the 16-bit integer range before framing.
                frame[i] = audio[f * 160 + i] * 32768.0
                mean += frame[i]
            }
            // The frame's mean is removed before pre-emphasis.
            mean /= 400.0
            for (i in 0 until 400) frame[i] -= mean
            // Pre-emphasis runs from the end back so that each sample subtracts its predecessor's
            // value before that one is changed. The first sample uses itself and keeps 0.03 of its
            // value.
            for (i in 399 downTo 1) frame[i] -= 0.97 * frame[i - 1]
            frame[0] -= 0.97 * frame[0]
            re.fill(0.0)
            im.fill(0.0)
            // The windowed frame is zero-padded to 512 points and written in bit-reversed order,
            // so the butterflies below leave the spectrum in natural order.
            for (i in 0 until 512) re[tables.bitReverse[i]] = if (i < 400) frame[i] * tables.window[i] else 0.0
            var stage = 0
            var size = 2
            // Iterative radix-2 FFT: block sizes 2, 4, up to 512 make nine stages, and each stage
            // has its own twiddle row in stageCos and stageSin.
            while (size <= 512) {
                val half = size ushr 1
                for (start in 0 until 512 step size) {
                    for (k in 0 until half) {
                        val a = start + k
                        val b = a + half
                        val wr = tables.stageCos[stage][k]
                        val wi = tables.stageSin[stage][k]
                        // Complex product of the twiddle and the second element, then the
                        // butterfly updates both halves.
                        val tr = re[b] * wr - im[b] * wi
                        val ti = re[b] * wi + im[b] * wr
                        re[b] = re[a] - tr
                        im[b] = im[a] - ti
                        re[a] += tr
                        im[a] += ti
                    }
                }
                stage++
                size = size shl 1
            }
            for (mel in 0 until 80) {
                // A mel band without a filter is skipped and keeps 0 in fbank.
                val filter = tables.melFilters[mel] ?: continue
                var energy = 0.0
                for (j in filter.values.indices) {
                    val bin = filter.startBin + j
                    // Power spectrum, weighted by the filter across its bins.
                    energy += filter.values[j] * (re[bin] * re[bin] + im[bin] * im[bin])
                }
                // The floor keeps ln finite when a band has no energy.
                fbank[f * 80 + mel] = ln(max(energy, 1.1920929e-7)).toFloat()
            }
        }
        val lfr = stackLfr(fbank, numFrames)
        for (t in 0 until lfr.numFrames) {
            for (j in 0 until lfr.featDim) {
                val k = t * lfr.featDim + j
                // CMVN for each feature dimension: the stored means are added and the sum is
                // multiplied by vars.
                lfr.data[k] = (lfr.data[k] + cmvn.means[j]) * cmvn.vars[j]
            }
        }
        // Returns the normalized LFR features together with the raw fbank and its frame count.
        return SenseVoiceFrontendWithFbankResult(lfr.data, lfr.numFrames, lfr.featDim, fbank, numFrames)
    }

    /** Stacks 7 fbank frames every 6, padding with 3 copies of the first frame and the last. */
    private fun stackLfr(fbank: FloatArray, numFrames: Int): LfrResult {
        // With no frames the result is empty but keeps the 560-wide feature dimension.
        if (numFrames == 0) return LfrResult(FloatArray(0), 0, 560)
        // One output per 6 input frames, rounded up; e.g. 98 frames give 17.
        val outFrames = (numFrames + 5) / 6
        val data = FloatArray(outFrames * 560)
        for (t in 0 until outFrames) {
            for (k in 0 until 7) {
                // Each output is centred on input frame t*6, with 3 frames each side clamped to
                // the ends; for t = 0 the sources are 0, 0, 0, 0, 1, 2, 3.
                val source = (t * 6 + k - 3).coerceIn(0, numFrames - 1)
                System.arraycopy(fbank, source * 80, data, t * 560 + k * 80, 80)
            }
        }
        return LfrResult(data, outFrames, 560)
    }

    /** Runs the head on one window's encoder output, with the optional outputs when it has them. */
    private fun runHead(env: OrtEnvironment, head: OrtSession, encoded: Array<Array<FloatArray>>): HeadWindowOutputs {
        // The encoder output goes in under the head's first input name; the tensor and the results
        // are closed when done.
        OnnxTensor.createTensor(env, encoded).use { input ->
            head.run(mapOf(head.inputNames.first() to input)).use { result ->
                fun read(name: String): FloatArray? =
                    result.get(name).orElse(null)?.let { (it as OnnxTensor).floatBuffer.let(::toArray) }
                // frame_probs is read by name, else the first output is used; the boundary, offset
                // and video outputs are null when the head has none of that name.
                val frame = read("frame_probs") ?: toArray((result.get(0) as OnnxTensor).floatBuffer)
                return HeadWindowOutputs(frame, read("boundary_probs"), read("offset_preds"), read("video_probs"))
            }
        }
    }

    /**
     * Copies the floats that remain in the buffer into a new array.
     */
    private fun toArray(buffer: FloatBuffer): FloatArray = FloatArray(buffer.remaining()).also { buffer.get(it) }

    /** Runs of frames at or above their category's threshold become segments. */
    fun buildSegments(probs: FloatArray, frames: Int, channels: Int, hz: Double, settings: ExtensionSettings): List<SponsorSegment> {
        val found = ArrayList<SponsorSegment>()
        // Channel c maps to the c-th category, and channels beyond the known categories are
        // ignored.
        for (c in 0 until min(channels, SegmentCategory.all.size)) {
            val category = SegmentCategory.all[c]
            // Sponsor uses its own threshold, while every other category shares otherThreshold.
            val threshold = if (category == SegmentCategory.SPONSOR) settings.sponsorThreshold else settings.otherThreshold
            var start = -1
            var sum = 0.0
            // The extra pass at f == frames uses -1, which is below any threshold, so a run still
            // open at the last frame is closed.
            for (f in 0..frames) {
                val p = if (f < frames) probs[f * channels + c] else -1f
                if (p >= threshold) {
                    if (start < 0) { start = f; sum = 0.0 }
                    sum += p
                } else if (start >= 0) {
                    // Id is the category key plus the start frame; times are frame index over hz
                    // and confidence is the run's mean probability. E.g. at hz 4, a run over
                    // frames 8 to 11 closes at f = 12 and gives 2.0 s to 3.0 s.
                    found.add(SponsorSegment("${category.key}-$start", category, start / hz, f / hz, sum / (f - start)))
                    start = -1
                }
            }
        }
        // Segments from all categories are merged and ordered by start time.
        return found.sortedBy { it.start }
    }

    companion object {
        /**
         * Created on first request; getInstance and current both return this same instance.
         */
        private val shared by lazy { SponsorScanner() }

        @JvmStatic
        fun getInstance(): SponsorScanner = shared

        @JvmStatic
        fun current(): SponsorScanner = shared

        /** Reads means and vars from sensevoice_cmvn.json; anything else is rejected. */
        @JvmStatic
        fun loadCmvn(file: File): CmvnStats = try {
            val json = JSONObject(file.readText())
            val means = json.getJSONArray("means")
            val vars = json.getJSONArray("vars")
            // Both arrays need exactly 560 entries, one per LFR feature dimension; any other
            // length fails require, and the catch wraps it.
            require(means.length() == 560 && vars.length() == 560)
            CmvnStats(FloatArray(560) { means.getDouble(it).toFloat() }, FloatArray(560) { vars.getDouble(it).toFloat() })
        } catch (e: Exception) {
            // Any read, parse or length failure surfaces as one IllegalStateException with the
            // cause kept.
            throw IllegalStateException("Invalid CMVN JSON", e)
        }

        /**
         * Runs one window: frontend, encoder, head; stores the head's frame probabilities for
         * [positionSec, chunkEndSec) in the whole-file buffer and, when report is set, hands the
         * segments found so far and the scanned range to the reporter.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun processChunk(
            cancelled: java.util.concurrent.atomic.AtomicBoolean,
            chunkCount: Ref.IntRef,
            cmvn: CmvnStats,
            fbankMs: Ref.LongRef,
            probs: Ref.ObjectRef<*>,
            scanned: Ref.ObjectRef<*>,
            frameCount: Ref.IntRef,
            env: OrtEnvironment,
            encoder: OrtSession,
            encoderMs: Ref.LongRef,
            durationSec: Ref.DoubleRef,
            tables: FftTables,
            reporter: Function3<*, *, *, *>,
            meta: Ref.ObjectRef<*>,
            segments: Ref.ObjectRef<*>,
            scanner: SponsorScanner,
            head: OrtSession?,
            settings: ExtensionSettings,
            headMs: Ref.LongRef,
            channels: Ref.ObjectRef<*>,
            backend: String,
            chunkAudio: FloatArray,
            windowStartSec: Double,
            positionSec: Double,
            chunkEndSec: Double,
            report: Boolean,
        ) {
            if (cancelled.get()) throw CancellationException()
            var t = System.currentTimeMillis()
            val feats = scanner.computeFrontend(chunkAudio, cmvn)
            fbankMs.element += System.currentTimeMillis() - t
            // Returns before the chunk is counted when the window yields no frames or no head
            // session was passed.
            if (feats.numFrames == 0 || head == null) return
            t = System.currentTimeMillis()
            // A batch of one, with the flat features split into rows of featDim values.
            val input = Array(1) { Array(feats.numFrames) { f -> feats.feats.copyOfRange(f * feats.featDim, (f + 1) * feats.featDim) } }
            val encoded = OnnxTensor.createTensor(env, input).use { x ->
                encoder.run(mapOf(encoder.inputNames.first() to x)).use { (it.get(0).value as Array<Array<FloatArray>>) }
            }
            encoderMs.element += System.currentTimeMillis() - t
            t = System.currentTimeMillis()
            val outputs = scanner.runHead(env, head, encoded)
            headMs.element += System.currentTimeMillis() - t
            val headFrames = encoded[0].size
            // Channels per frame is the head output size over the encoder's frame count, at least
            // 1; e.g. 200 values over 100 frames gives 2.
            val perFrame = max(1, outputs.frameProbs.size / max(1, headFrames))
            (channels as Ref.ObjectRef<Int>).element = perFrame
            // Without meta, hz is derived from this window: encoder frames over the window's
            // length in seconds.
            val hz = (meta.element as MetaSummary?)?.hz ?: (headFrames / (chunkAudio.size / 16000.0))
            val store = probs as Ref.ObjectRef<FloatArray>
            for (f in 0 until outputs.frameProbs.size / perFrame) {
                // Centre of head frame f in file time. Frames outside [positionSec, chunkEndSec)
                // lie in the 2 s context margins and are dropped, so overlapping windows never
                // write the same slot twice.
                val time = windowStartSec + (f + 0.5) / hz
                if (time < positionSec || time >= chunkEndSec) continue
                // Global frame index; when it lies past the buffer's end, the buffer grows to at
                // least twice its size, and the new slots start at zero.
                val g = (time * hz).toInt()
                if ((g + 1) * perFrame > store.element.size) store.element = store.element.copyOf(max((g + 1) * perFrame, store.element.size * 2))
                System.arraycopy(outputs.frameProbs, f * perFrame, store.element, g * perFrame, perFrame)
                // frameCount tracks the highest frame written plus one, so any slot never written
                // counts as probability 0.
                frameCount.element = max(frameCount.element, g + 1)
            }
            chunkCount.element++
            val found = scanner.buildSegments(store.element, frameCount.element, perFrame, hz, settings)
            (segments as Ref.ObjectRef<List<SponsorSegment>>).element = found
            val ranges = listOf(TimeRange(chunkEndSec))
            (scanned as Ref.ObjectRef<List<TimeRange>>).element = ranges
            if (report) (reporter as (List<SponsorSegment>, List<TimeRange>, Double) -> Unit)(found, ranges, durationSec.element)
        }
    }
}
