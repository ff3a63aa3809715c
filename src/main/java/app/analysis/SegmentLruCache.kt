package app.analysis

/** In-memory analysis results by video key, dropping the least recently used past maxEntries. */
internal class SegmentLruCache(
        private val maxEntries: Int,
        loadFactor: Float,
        accessOrder: Boolean,
) : LinkedHashMap<String, CachedAnalysis>(maxEntries, loadFactor, accessOrder) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedAnalysis>?): Boolean =
            size > maxEntries
}
