package app.audio

import java.io.File

/** The model files a scan runs on. */
data class ModelBundle(
    val encoder: File,
    val sponsorHead: File,
    val cmvn: File,
    val headMeta: File?,
    val source: ModelSource,
    val meta: MetaSummary?,
)

/** What the head meta JSON says about the model. */
data class MetaSummary(
    val modelVersion: String,
    val arch: String,
    val hz: Double,
    val stepSec: Double,
    val recommendedThreshold: Double,
    val sponsorPrAuc: Double?,
    val encoderQuantization: String?,
)

/** Result of ModelLocator.resolveModel: ready with a bundle, or the sizes found so far. */
data class ProbeStatus(
    val ready: Boolean,
    val modelSource: ModelSource,
    val encoderSize: Long,
    val headSize: Long,
    val cmvnSize: Long,
    val meta: MetaSummary?,
    val searchPaths: List<String>,
    val bundle: ModelBundle?,
)
