/*
 * Holds the window, bit-reversal, twiddle and mel tables from FrontendTablesFactory.
 */
package app.audio2

class FftTables(
    val window: DoubleArray,
    val bitReverse: IntArray,
    val stageCos: Array<DoubleArray>,
    val stageSin: Array<DoubleArray>,
    val melFilters: Array<SampleBuffer?>,
)
