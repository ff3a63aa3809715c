package app.scan

/** The host classes SymbolScanner looks for, each with the MatcherRules query kind that finds it. */
enum class PlayerClass(val queryKind: Int) {
    /** Classes implementing the player core service interface. */
    CORE_NAME(10),
    /** Classes with setMediaResource, getCurrentPosition, getDuration and seekTo. */
    PLAYER_NAME(11),
    /** Seek bars extending AppCompatSeekBar. */
    SEEK_BAR_NAME(12),
    /** Preference fragments using the join-us key. */
    PREF_NAME(13),
}
