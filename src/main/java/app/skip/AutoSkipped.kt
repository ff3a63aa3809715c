package app.skip

/** The automatic skip as the notice sees it: the same directive as app.audio2.AutoSkip. */
typealias AutoSkipped = app.audio2.AutoSkip
