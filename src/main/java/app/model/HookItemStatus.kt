package app.model

/** One hook's result in the health report. */
data class HookItemStatus(
    val name: String,
    val detail: String,
    val matched: Boolean,
)
