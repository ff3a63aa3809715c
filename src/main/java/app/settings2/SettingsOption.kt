package app.settings2

/** One searchable setting: the row title, the page that holds it and words to match. */
data class SettingsOption(val title: String, val page: String, val summary: String)

/** The search dialog lists options under this name. */
typealias SearchEntry = SettingsOption
