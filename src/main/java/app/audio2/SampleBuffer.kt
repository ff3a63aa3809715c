package app.audio2

/** One mel filter: its weights for the FFT bins from startBin on. */
class SampleBuffer(val startBin: Int, val values: DoubleArray)
