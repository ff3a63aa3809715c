/*
 * Buffers streamed 16 kHz audio and feeds overlapping 30-second windows to
 * SponsorScanner.processChunk as soon as enough lookahead has arrived. The buffer, its absolute
 * start sample, its fill length and the current position all live in shared Ref holders, so they
 * persist across calls and the caller sees them. Each call appends the block, then loops: check
 * lookahead, copy the window with 2 seconds of context on each side, process it, advance
 * positionSec by 30 seconds, and trim samples no longer needed from the front.
 */
package app.audio

import app.audio2.CmvnStats
import kotlin.math.roundToLong

class ChunkProcessor(
    val sampleOffset: kotlin.jvm.internal.Ref.LongRef,
    val bufferStartSample: kotlin.jvm.internal.Ref.LongRef,
    val bufferLength: kotlin.jvm.internal.Ref.IntRef,
    val positionSec: kotlin.jvm.internal.Ref.DoubleRef,
    val audioBuffer: kotlin.jvm.internal.Ref.ObjectRef<FloatArray>,
    val active: java.util.concurrent.atomic.AtomicBoolean,
    val probBuffer: kotlin.jvm.internal.Ref.IntRef,
    val cmvnStats: CmvnStats,
    val chunkStart: kotlin.jvm.internal.Ref.LongRef,
    val progressBuffer: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val boundaryBuffer: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val offsetBuffer: kotlin.jvm.internal.Ref.IntRef,
    val ortEnvironment: ai.onnxruntime.OrtEnvironment,
    val ortSession: ai.onnxruntime.OrtSession,
    val videoBuffer: kotlin.jvm.internal.Ref.LongRef,
    val timeState: kotlin.jvm.internal.Ref.DoubleRef,
    val callbacks: app.audio2.FftTables,
    val reporter: Function3<*, *, *, *>,
    val segmentCount: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val segmentBuffer: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val settings: SponsorScanner,
    val headSession: ai.onnxruntime.OrtSession?,
    val frontend: app.model.ExtensionSettings,
    val decodeTimer: kotlin.jvm.internal.Ref.LongRef,
    val windowState: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val backend: String
) : (FloatArray, Int, Long) -> Unit {
    override fun invoke(
        block: FloatArray,
        count: Int,
        offset: Long
    ) {
        sampleOffset.element = offset
        val startIndex = bufferLength.element
        val endIndex = startIndex + count
        val currentBuffer = audioBuffer.element
        if (endIndex > currentBuffer.size) {
            // Grows to at least 1.5 times the old size, with 128000 samples of headroom; e.g. size
            // 100000 and endIndex 120000 give max(150000, 248000) = 248000.
            val newSize = maxOf(currentBuffer.size + (currentBuffer.size ushr 1), endIndex + 128000)
            audioBuffer.element = currentBuffer.copyOf(newSize)
        }
        System.arraycopy(block, 0, audioBuffer.element, bufferLength.element, count)
        bufferLength.element += count
        // Absolute index one past the last buffered sample; trimming below moves start and length
        // by the same amount, so this value stays valid for the whole loop.
        val bufferEnd = bufferStartSample.element + bufferLength.element
        // Advance in 30-second steps as long as the buffer holds the step plus its lookahead.
        while (true) {
            val chunkEndSec = positionSec.element + 30.0
            val sampleRate = 16000.0
            // The 6-second margin always exceeds the 2-second one, so a step runs only once 6
            // seconds past the chunk end are buffered; e.g. at position 0 that is 36 × 16000 =
            // 576000 samples.
            val requiredForEnd = ((chunkEndSec + 6.0) * sampleRate).roundToLong()
            val requiredForChunk = ((chunkEndSec + 2.0) * sampleRate).roundToLong()
            if (bufferEnd < maxOf(requiredForEnd, requiredForChunk)) {
                break
            }
            
            // The window starts 2 seconds before the current position, clamped to 0, and is
            // clamped again to the buffer start if that audio was already trimmed.
            val decodeStart = kotlin.math.max(0L, (kotlin.math.max(0.0, positionSec.element - 2.0) * sampleRate).roundToLong())
            val decodeStartOffset = (decodeStart - bufferStartSample.element).toInt().let { 
                if (it < 0) 0 else it 
            }
            
            // The window ends 2 seconds past the chunk end, capped at the buffered length; e.g. at
            // position 30 it spans samples 448000 to 992000.
            val decodeEndOffset = (requiredForChunk - bufferStartSample.element).toInt().let { 
                if (it > bufferLength.element) bufferLength.element else it 
            }
            
            val chunkSamples = decodeEndOffset - decodeStartOffset
            // Windows shorter than one 400-sample frame, the window length in
            // FrontendTablesFactory, are skipped, but the position still advances.
            if (chunkSamples >= 400) {
                val chunkAudio = audioBuffer.element.copyOfRange(decodeStartOffset, decodeEndOffset)
                // Real start time in seconds of the copied audio, which can be later than position
                // minus 2 when clamping applied.
                val actualSampleStart = (bufferStartSample.element + decodeStartOffset) / sampleRate
                SponsorScanner.processChunk(active, probBuffer, cmvnStats, chunkStart, progressBuffer, boundaryBuffer, offsetBuffer, ortEnvironment, ortSession, videoBuffer, timeState, callbacks, reporter, segmentCount, segmentBuffer, settings, headSession, frontend, decodeTimer, windowState, backend, chunkAudio, actualSampleStart, positionSec.element, chunkEndSec, true)
            }
            
            positionSec.element = chunkEndSec
            // Drop samples that lie before the context needed by the next step.
            val nextStartSec = chunkEndSec - 2.0
            // Keeps audio from 3 seconds before the chunk end, one second more than the next
            // window's start; e.g. chunk end 30 keeps from 27 s = sample 432000.
            val nextStartSample = maxOf(0L, ((nextStartSec - 1.0) * sampleRate).roundToLong())
            val currentStartSample = bufferStartSample.element
            val removeCount = (nextStartSample - currentStartSample).toInt()
            
            if (removeCount > 0) {
                // Everything buffered is older than the kept range, so the buffer is emptied and
                // its start jumps to the old end.
                if (removeCount >= bufferLength.element) {
                    bufferStartSample.element = bufferStartSample.element + bufferLength.element
                    bufferLength.element = 0
                } else {
                    val copyLen = bufferLength.element - removeCount
                    // Shifts the kept samples to the front in place; System.arraycopy handles the
                    // overlapping ranges.
                    System.arraycopy(audioBuffer.element, removeCount, audioBuffer.element, 0, copyLen)
                    bufferStartSample.element = bufferStartSample.element + removeCount.toLong()
                    bufferLength.element = bufferLength.element - removeCount
                }
            }
        }
    }
}
