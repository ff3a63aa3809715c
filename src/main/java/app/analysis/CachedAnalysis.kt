package app.analysis

import app.model.SponsorSegment

/** 缓存的分析结果: 片段列表与视频时长 (秒). */
internal data class CachedAnalysis(
        val segments: List<SponsorSegment>,
        val durationSec: Double,
)
