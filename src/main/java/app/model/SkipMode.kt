package app.model

/** What the skip engine does with a segment category; key is the value stored in settings_json. */
enum class SkipMode(val key: String) {
    AUTO("auto"),
    MANUAL("manual"),
    DISABLED("disabled"),
}
