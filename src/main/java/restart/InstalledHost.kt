package restart

/** 已安装的哔哩哔哩宿主信息 (包名 / 版本名 / 版本号). */
internal data class InstalledHost(
        val packageName: String,
        val versionName: String,
        val versionCode: Long
)
