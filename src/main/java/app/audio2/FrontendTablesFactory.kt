/*
 * Builds the fixed tables for a log-mel frontend on 16 kHz audio when tableKind is 0: a 400-point
 * Hamming window, a 512-point FFT bit-reversal permutation, cosine and sine twiddles for each
 * radix-2 stage, and 80 triangular mel filters, all returned together as FftTables. Other kinds
 * return whatever the named SettingsActivity functions produce, so callers must cast the Any?
 * result to the type matching the kind they asked for.
 */
package app.audio2

import io.github.selsalin.sponsorskipper.ui.SettingsActivity
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin

class FrontendTablesFactory(
    val tableKind: Int
) : () -> Any? {
    override fun invoke(): Any? =
        when (tableKind) {
            0 -> {
                // Hamming window over a 400-sample frame
                val hammingWindow = DoubleArray(400) { index ->
                    0.54 - 0.46 * cos(2.0 * PI * index / 399.0)
                }
                // 9-bit bit-reversal permutation for a 512-point FFT
                val bitReversal = IntArray(512) { value ->
                    var reversed = 0
                    // Reverses the low 9 bits of the index; e.g. 1 becomes 256 and 3 becomes 384.
                    var remaining = value
                    repeat(9) {
                        reversed = (reversed shl 1) or (remaining and 1)
                        remaining = remaining ushr 1
                    }
                    reversed
                }
                // Twiddle factors for each radix-2 stage
                val stageCos = ArrayList<DoubleArray>(9)
                val stageSin = ArrayList<DoubleArray>(9)
                // One stage per size 2, 4, … 512, nine in all; stage tables hold half-size entries
                // at angles −2πk/size.
                var size = 2
                while (size <= 512) {
                    val half = size ushr 1
                    val cosTable = DoubleArray(half)
                    val sinTable = DoubleArray(half)
                    val angleStep = -2.0 * PI / size.toDouble()
                    for (offset in 0 until half) {
                        val angle = angleStep * offset.toDouble()
                        cosTable[offset] = cos(angle)
                        sinTable[offset] = sin(angle)
                    }
                    stageCos.add(cosTable)
                    stageSin.add(sinTable)
                    size = size shl 1
                }

                // 80 triangular mel filters between 20 Hz and the Nyquist frequency
                val nyquist = 16000.0 / 2.0
                // Mel value via 1127·ln(1 + f/700); the range is cut into 81 steps because 80
                // overlapping triangles need 82 edge points.
                val melFloor = 1127.0 * ln(1.0 + 20.0 / 700.0)
                val melCeil = 1127.0 * ln(1.0 + nyquist / 700.0)
                val melStep = (melCeil - melFloor) / 81.0
                // Bin k sits at k × 8000 / 256 Hz, 31.25 Hz apart, so only bins 0 to 255 are
                // covered and the Nyquist bin itself is left out.
                val binMelHz = DoubleArray(256) { bin ->
                    1127.0 * ln(bin.toDouble() * nyquist / 256.0 / 700.0 + 1.0)
                }
                val melFilters = arrayOfNulls<SampleBuffer>(80)
                for (mel in 0 until 80) {
                    val left = melFloor + mel.toDouble() * melStep
                    val center = melFloor + (mel + 1).toDouble() * melStep
                    val right = melFloor + (mel + 2).toDouble() * melStep
                    val lowerSlope = center - left
                    val upperSlope = right - center
                    val filter = DoubleArray(256)
                    var firstAudibleBin = 256
                    var afterLastAudibleBin = 0

                    for (bin in 0 until 256) {
                        val hz = binMelHz[bin]
                        // Triangle weight rises from 0 at left to 1 at center and falls back to 0
                        // at right; values outside the triangle are clipped to 0.
                        val weight = min((hz - left) / lowerSlope, (right - hz) / upperSlope)
                            .coerceAtLeast(0.0)
                        if (weight > 0.0) {
                            filter[bin] = weight
                            if (bin < firstAudibleBin) firstAudibleBin = bin
                            afterLastAudibleBin = bin + 1
                        }
                    }

                    // A filter touching no bin is stored empty with start 0; otherwise only its
                    // span of positive weights is kept, together with its first bin index.
                    melFilters[mel] = if (firstAudibleBin >= afterLastAudibleBin) {
                        SampleBuffer(0, DoubleArray(0))
                    } else {
                        SampleBuffer(
                            startBin = firstAudibleBin,
                            values = filter.copyOfRange(firstAudibleBin, afterLastAudibleBin)
                        )
                    }
                }

                FftTables(
                    window = hammingWindow,
                    bitReverse = bitReversal,
                    stageCos = stageCos.toTypedArray(),
                    stageSin = stageSin.toTypedArray(),
                    melFilters = melFilters,
                )
            }
            1 -> SettingsActivity.overlayPageAction()
            2 -> SettingsActivity.overlayPageAction2()
            else -> SettingsActivity.overlayPageSecondAction()
        }
}
