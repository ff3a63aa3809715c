package io.github.selsalin.sponsorskipper.ipc

import app.audio.ModelLocator
import app.settings.SponsorStore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor

import java.io.FileNotFoundException

class SponsorBridgeProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null
        return when (method) {
            METHOD_GET_VIDEO_CACHE -> {
                val videoId = arg ?: return null
                val prefs = ctx.getSharedPreferences("sponsorskipper_video_cache", Context.MODE_PRIVATE)
                Bundle().apply { putString(EXTRA_JSON, prefs.getString(videoId, null)) }
            }
            METHOD_PUT_VIDEO_CACHE -> {
                val videoId = arg ?: return null
                val json = extras?.getString(EXTRA_JSON) ?: return null
                val prefs = ctx.getSharedPreferences("sponsorskipper_video_cache", Context.MODE_PRIVATE)
                prefs.edit().putString(videoId, json).apply()
                Bundle().apply { putBoolean("ok", true) }
            }
            METHOD_GET_RESCAN_TS -> {
                Bundle().apply { putLong("ts", SponsorStore.getRescanTimestamp(ctx)) }
            }
            METHOD_SYNC_HOST_SNAPSHOT -> {
                SponsorStore.applyHostReport(ctx, extras)
                runCatching {
                    ctx.sendBroadcast(
                        Intent("io.github.selsalin.sponsorskipper.ACTION_HOST_STATE_SYNCED").setPackage(ctx.packageName),
                    )
                }
                Bundle().apply { putBoolean("ok", true) }
            }
            METHOD_GET_SETTINGS -> {
                val settings = SponsorStore.loadSettings(ctx)
                Bundle().apply { putString(EXTRA_JSON, settings.toJson().toString()) }
            }
            METHOD_RECORD_STATS -> {
                if (extras != null) {
                    SponsorStore.recordScanStats(
                        ctx,
                        extras.getDouble("audioSec", 0.0),
                        extras.getLong("elapsedMs", 0L),
                        extras.getInt("segmentsFound", 0),
                        extras.getDouble("timeSavedSec", 0.0),
                    )
                }
                Bundle().apply { putBoolean("ok", true) }
            }
            METHOD_ADD_SKIPPED -> {
                val skippedSec = extras?.getDouble("skippedSec", 0.0) ?: 0.0
                SponsorStore.addTimeSaved(ctx, skippedSec)
                Bundle().apply { putBoolean("ok", true) }
            }
            METHOD_REPORT_HOOK_HEALTH -> {
                val report = SponsorStore.parseHookHealth(extras?.getString(EXTRA_JSON))
                if (report != null) SponsorStore.saveHookHealth(ctx, report)
                Bundle().apply { putBoolean("ok", true) }
            }
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val ctx = context ?: throw FileNotFoundException("Context unavailable")
        if (mode != "r") throw SecurityException("Read-only provider")
        val segments = uri.pathSegments
        if (segments.size != 2 || segments[0] != "model") throw FileNotFoundException("Unsupported URI: $uri")
        val fileName = segments[1]
        if (fileName !in ModelLocator.modelFiles) throw SecurityException("Disallowed model request: $fileName")
        val resolved = ModelLocator.findModelFile(ctx, fileName)
            ?: throw FileNotFoundException("Model file not found: $fileName")
        return ParcelFileDescriptor.open(resolved.first, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        const val AUTHORITY = "io.github.selsalin.sponsorskipper.bridge"
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY")
        const val METHOD_GET_VIDEO_CACHE = "get_video_cache"
        const val METHOD_PUT_VIDEO_CACHE = "put_video_cache"
        const val METHOD_GET_RESCAN_TS = "get_rescan_ts"
        const val METHOD_SYNC_HOST_SNAPSHOT = "sync_host_snapshot"
        const val METHOD_GET_SETTINGS = "get_settings"
        const val METHOD_RECORD_STATS = "record_stats"
        const val METHOD_ADD_SKIPPED = "add_skipped"
        const val METHOD_REPORT_HOOK_HEALTH = "report_hook_health"
        const val EXTRA_JSON = "json"
    }
}
