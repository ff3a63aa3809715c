/*
 * Downloads audio by trying candidate URLs in order until one answers with a 2xx status and its
 * whole body is copied into the target file. A shared cancel flag is checked before each URL and
 * between reads. Cancellation propagates at once, while any other failure moves on to the next
 * URL.
 */
package app.audio

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** Fetches the host's audio stream. */
object AudioStreams {
    /** Writes the first URL that answers with 2xx to [target]; fails when none does. */
    fun downloadFirstWorking(urls: List<String>, target: File, headers: Map<String, String>, cancelled: AtomicBoolean) {
        var last: Throwable? = null
        for (url in urls) {
            // Checked before opening a connection, so a cancel stops the loop without trying
            // further URLs.
            if (cancelled.get()) throw CancellationException("download cancelled")
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                // Reading responseCode sends the request; a non-2xx answer lands in the generic
                // catch and the next URL is tried.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} for $url")
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            if (cancelled.get()) throw CancellationException("download cancelled")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                        }
                    }
                }
                return
            } catch (e: CancellationException) {
                // Rethrown ahead of the generic catch so that cancellation never counts as a
                // failed URL.
                throw e
            } catch (t: Throwable) {
                last = t
            } finally {
                conn.disconnect()
            }
        }
        // Reached when every URL failed, with the last error as the cause; an empty list gives a
        // null cause.
        throw IOException("No audio URL worked", last)
    }
}
