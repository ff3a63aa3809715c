package app.model

/** One found segment, in seconds; a position p is inside when start <= p < end. */
data class SponsorSegment(
    val id: String,
    @JvmField val category: SegmentCategory,
    val start: Double,
    val end: Double,
    val confidence: Double,
    val reason: String = "",
    val source: String = "local-onnx",
)
