package app.analysis

import app.audio2.AutoSkip

/** 缓存的分析结果: 片段列表与视频时长 (秒). */
internal data class CachedAnalysis(
        val segments: List<AutoSkip>,
        val durationSec: Double,
)
