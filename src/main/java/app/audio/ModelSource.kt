package app.audio

/** Where a model file was found. */
enum class ModelSource {
    INTERNAL_IMPORT,
    EXTERNAL_STORAGE,
    BUNDLED_ASSETS,
    IPC_BRIDGE,
    MISSING,
}
