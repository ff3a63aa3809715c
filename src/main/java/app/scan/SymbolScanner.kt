/*
 * Finds host classes to hook for a package, using a JSON cache in shared preferences keyed by
 * package name. scanPackage first tries the cache and returns early on a match. Otherwise it loads
 * the dexkit native library, opens a DexKit bridge and collects player-core, seek-bar and
 * preference-fragment names into ordered sets. The result is cached and returned with a flag that
 * is true only for cache hits.
 */
package app.scan

import android.content.Context
import android.os.Build
import android.os.SystemClock
import app.audio.NativeLibraryLoader
import app.hooks.finder.MatcherRules
import app.settings.SponsorStore
import org.json.JSONArray
import org.json.JSONObject
import org.luckypray.dexkit.DexKitBridge
import java.lang.reflect.Modifier

object  SymbolScanner {
    /**
     * Written into every entry and compared on read; an entry with any other value is ignored and
     * overwritten by the next scan.
     */
    private const val CACHE_SCHEMA_VERSION = 3


    fun scanPackage(
        context: Context,
        packageName: String,
        apkPath: String,
        hostClassLoader: ClassLoader,
    ): Pair<BiliHookSignatures, Boolean> {
        val pm = context.packageManager
        val pi = runCatching { pm.getPackageInfo(packageName, 0) }.getOrNull()
        // A missing package yields version code 0 and update time 0; longVersionCode is read only
        // from Android P on.
        val versionCode = if (pi == null) 0L else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
        val versionName = pi?.versionName ?: ""
        val lastUpdateTime = pi?.lastUpdateTime ?: 0L

        run {
            val threshold = SponsorStore.getRescanTimestamp(context)
            val prefs = context.getSharedPreferences("ssx_dexkit_symbol_cache", Context.MODE_PRIVATE)
            val raw = prefs.getString(packageName, null)
            // Any parse error is swallowed by the runCatching below, so a corrupt entry just leads
            // to a fresh scan.
            if (!raw.isNullOrBlank()) {
                runCatching {
                    val o = JSONObject(raw)
                    if (o.optInt("schema", -1) == CACHE_SCHEMA_VERSION) {
                        val cached = BiliHookSignatures(
                            packageName = o.optString("packageName", ""),
                            versionName = o.optString("versionName", ""),
                            versionCode = o.optLong("versionCode", 0L),
                            lastUpdateTime = o.optLong("lastUpdateTime", 0L),
                            scanElapsedMs = o.optLong("scanElapsedMs", 0L),
                            scannedAtMs = o.optLong("scannedAtMs", 0L),
                            playerCoreClasses = SponsorStore.optStringList(o, "playerCoreClasses"),
                            seekBarClasses = SponsorStore.optStringList(o, "seekBarClasses"),
                            helpFragmentClasses = SponsorStore.optStringList(o, "helpFragmentClasses"),
                        )
                        // Example: threshold 5000 with scannedAtMs 4000 forces a rescan; threshold
                        // 0 never forces one.
                        val force = threshold > 0L && cached.scannedAtMs < threshold
                        // An app update changes the version code or update time, so either
                        // mismatch triggers a rescan.
                        if (cached.versionCode == versionCode
                            && cached.lastUpdateTime == lastUpdateTime
                            && !force
                        ) {
                            // This return leaves scanPackage directly from inside run, with true
                            // marking a cache hit.
                            return Pair(cached, true)
                        }
                    }
                }.onFailure { /* corrupt */ }
            }
        }

        val start = SystemClock.elapsedRealtime()
        // Without the native library no search can run, so empty lists are returned with false and
        // nothing is cached.
        if (!NativeLibraryLoader.loadLibrary(context, "dexkit")) {
        
            val elapsed = SystemClock.elapsedRealtime() - start
            return Pair(
                BiliHookSignatures(
                    packageName = packageName,
                    versionName = versionName,
                    versionCode = versionCode,
                    lastUpdateTime = lastUpdateTime,
                    scanElapsedMs = elapsed,
                ),
                false
            )
        }

    
        // Linked sets drop duplicate names while keeping the order in which searches found them.
        val candidateClasses = LinkedHashSet<String>()
        val seekBarClasses = LinkedHashSet<String>()
        val preferenceFragments = LinkedHashSet<String>()
        // Errors outside the inner runCatching blocks, such as bridge creation, end the scan and
        // are logged below; the sets keep what was already added.
        val scanResult = runCatching {
        
        val isSplitApk = runCatching {
            val ai = context.applicationInfo
            !ai?.splitSourceDirs.isNullOrEmpty()
        }.getOrElse { false }

            // Split installs are scanned through the host class loader, otherwise the APK file is opened directly
            val bridge = if (isSplitApk) {
                DexKitBridge.create(hostClassLoader, true)
            } else {
                DexKitBridge.create(apkPath)
            }
            // use closes the bridge after the searches, even when one throws.
            bridge.use { b ->
                runCatching {
                    val hits = b.findClass(MatcherRules.hostClassQuery(PlayerClass.CORE_NAME))
                    hits.filter {
                        !Modifier.isInterface(it.modifiers) && !Modifier.isAbstract(it.modifiers)
                    }.sortedWith(app.scan.ClassDataComparator()).forEach { candidateClasses.add(it.name) }
                }
        
                // The player-name search runs only when the core search found no concrete class or
                // threw.
                if (candidateClasses.isEmpty()) {
                    runCatching {
                        b.findClass(MatcherRules.hostClassQuery(PlayerClass.PLAYER_NAME)).filter {
                            !Modifier.isInterface(it.modifiers) && !Modifier.isAbstract(it.modifiers)
                        }.forEach { candidateClasses.add(it.name) }
                    }
                }

        
        // Each search has its own runCatching, so a failure here leaves player-core and preference
        // results intact.
        runCatching {
            val seekHits = b.findClass(MatcherRules.hostClassQuery(PlayerClass.SEEK_BAR_NAME))
            val topSeekCollector = java.util.LinkedHashSet<String>()
            seekHits.forEach { d ->
                val n = d.name
                if (isCandidateClass(n)) seekBarClasses.add(n)
                // The top set collects names with no package or under the two listed prefixes,
                // whether or not isCandidateClass accepted them.
                val isTop = n.indexOf('.') < 0 || n.startsWith("com.bilibili.") || n.startsWith("tv.danmaku.")
                if (isTop) {
                    topSeekCollector.add(n)
                }
            }
            // At most the first 12 top names, in hit order, seed a search by superclass; a throw
            // skips the remaining seeds but not the preference search.
            topSeekCollector.take(12).forEach { topName ->
                val seeds = b.findClass { DexQuery(1, topName).invoke(this) }
                seeds.forEach { d ->
                    if (isCandidateClass(d.name)) {
                        seekBarClasses.add(d.name)
                    }
                }
            }
        }

        runCatching {
            // Preference hits are kept without the isCandidateClass filter.
            for (d in b.findClass(MatcherRules.hostClassQuery(PlayerClass.PREF_NAME))) {
                preferenceFragments.add(d.name)
            }
        }

            }
        }
        scanResult.exceptionOrNull()?.let {
            android.util.Log.e("SponsorSkipperX", "DexKit scan error on $packageName: ${it.message}", it)
        }
       
        // Added after the scan, so the help-fragment list is never empty; an entry is cached only
        // after a scan that did not fail, so a failed one is tried again on the next start.
        preferenceFragments.add("com.bilibili.app.preferences.fragment.HelpFragment")
        preferenceFragments.add("com.bilibili.app.preferences.fragment.WideHelpFragment")

        val elapsed = SystemClock.elapsedRealtime() - start
        val signatures = BiliHookSignatures(
            packageName = packageName,
            versionName = versionName,
            versionCode = versionCode,
            lastUpdateTime = lastUpdateTime,
            scanElapsedMs = elapsed,
            playerCoreClasses = candidateClasses.toList(),
            seekBarClasses = seekBarClasses.toList(),
            helpFragmentClasses = preferenceFragments.toList(),
        )

        val playerCore = signatures.playerCoreClasses
        val helpFrag = signatures.helpFragmentClasses
        val seekBars = signatures.seekBarClasses
        if (scanResult.isSuccess && (playerCore.isNotEmpty() || seekBars.isNotEmpty() || helpFrag.isNotEmpty())) {
            val prefs = context.getSharedPreferences("ssx_dexkit_symbol_cache", Context.MODE_PRIVATE)
            // Keys must match those read in the cache block above, or stored values come back as
            // defaults.
            val entry = JSONObject().apply {
                put("schema", CACHE_SCHEMA_VERSION)
                put("packageName", signatures.packageName)
                put("versionName", signatures.versionName)
                put("versionCode", signatures.versionCode)
                put("lastUpdateTime", signatures.lastUpdateTime)
                put("scanElapsedMs", signatures.scanElapsedMs)
                put("scannedAtMs", signatures.scannedAtMs)
                put("playerCoreClasses", JSONArray(playerCore))
                put("seekBarClasses", JSONArray(seekBars))
                put("helpFragmentClasses", JSONArray(helpFrag))
            }
            // apply writes asynchronously, so the entry may not be on disk when this returns.
            prefs.edit().putString(packageName, entry.toString()).apply()
        }
        return Pair(signatures, false)
    }

    /**
     * Exclusions win: "VideoPlayerSeekBar" passes through "player", while "PlayerVolumeBar" fails
     * on "volume"; a name also needs player, seek, story or bangumi.
     */
    fun isCandidateClass(className: String): Boolean {
        val lowerCaseName = className.lowercase()
    return !lowerCaseName.contains("volume") &&
        !lowerCaseName.contains("brightness") &&
        !lowerCaseName.contains("studio") &&
        !lowerCaseName.contains("editor") &&
        !lowerCaseName.contains("preference") &&
        (lowerCaseName.contains("player") || lowerCaseName.contains("seek") ||
            lowerCaseName.contains("story") || lowerCaseName.contains("bangumi"))
    }
}
