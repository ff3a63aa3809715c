package app.model

/** Segment categories the head model reports; key is stored in caches and settings_json. */
enum class SegmentCategory(
    val key: String,
    @JvmField val label: String,
    @JvmField val color: Int,
    val defaultMode: SkipMode,
) {
    SPONSOR("sponsor", "赞助广告", 0xFF00D400.toInt(), SkipMode.AUTO),
    SELF_PROMO("selfpromo", "自我推广", 0xFFFFFF00.toInt(), SkipMode.MANUAL),
    INTERACTION("interaction", "三连提醒", 0xFFCC00FF.toInt(), SkipMode.MANUAL),
    ;

    val rawValue: String get() = key

    companion object {
        val all: List<SegmentCategory> get() = entries
    }
}
