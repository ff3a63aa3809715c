package app.model

import org.json.JSONArray
import org.json.JSONObject

/** The host side's hook results; SponsorStore.parseHookHealth reads what toJson writes. */
data class HookHealthReport(
    val targetPackage: String,
    val targetVersionName: String,
    val targetVersionCode: Long,
    val dexKitVersion: String,
    val dexKitScanMs: Long,
    val fromCache: Boolean,
    val xposedVersion: Int,
    val updatedAtMs: Long,
    val hooks: List<HookItemStatus>,
) {
    fun matchedCount(): Int = hooks.count { it.matched }

    fun toJson(): JSONObject = JSONObject()
        .put("targetPackage", targetPackage)
        .put("targetVersionName", targetVersionName)
        .put("targetVersionCode", targetVersionCode)
        .put("dexKitVersion", dexKitVersion)
        .put("dexKitScanMs", dexKitScanMs)
        .put("fromCache", fromCache)
        .put("xposedVersion", xposedVersion)
        .put("updatedAtMs", updatedAtMs)
        .put("hooks", JSONArray().apply {
            hooks.forEach { put(JSONObject().put("name", it.name).put("detail", it.detail).put("matched", it.matched)) }
        })
}
