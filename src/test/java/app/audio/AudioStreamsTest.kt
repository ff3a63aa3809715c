/*
 * Tests AudioStreams.downloadFirstWorking against a loopback HTTP server. One path always answers
 * 404; another serves a fixed 100 000-byte body and records the Referer header it received. The
 * tests check that a failing URL is passed over, that headers reach the request, that running out
 * of URLs throws IOException, and that a set cancel flag stops the download before any request.
 */
package app.audio

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class AudioStreamsTest {
    /**
     * Port 0 lets the system pick a free port, read back in url().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * A repeating pattern of 251 byte values, so a shifted or truncated copy fails the array
     * comparison.
     */
    private val body = ByteArray(100_000) { (it % 251).toByte() }
    private var referer: String? = null
    private val target = File.createTempFile("audio", ".m4s")

    init {
        server.createContext("/broken") { it.sendResponseHeaders(404, -1); it.close() }
        server.createContext("/v1/1234567/audio.m4s") { exchange ->
            referer = exchange.requestHeaders.getFirst("Referer")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() {
        server.stop(0)
        target.delete()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun skipsAFailingUrlAndSendsTheHeaders() {
        AudioStreams.downloadFirstWorking(listOf(url("/broken"), url("/v1/1234567/audio.m4s")), target,
            mapOf("Referer" to "https://www.bilibili.com"), AtomicBoolean(false))
        assertArrayEquals(body, target.readBytes())
        assertEquals("https://www.bilibili.com", referer)
    }

    @Test
    fun failsWhenNoUrlWorksAndStopsWhenCancelled() {
        val failure = runCatching {
            AudioStreams.downloadFirstWorking(listOf(url("/broken")), target, emptyMap(), AtomicBoolean(false))
        }.exceptionOrNull()
        assertTrue(failure is IOException)
        val cancelled = runCatching {
            AudioStreams.downloadFirstWorking(listOf(url("/v1/1234567/audio.m4s")), target, emptyMap(), AtomicBoolean(true))
        }.exceptionOrNull()
        assertTrue(cancelled is CancellationException)
        // Only the audio handler sets referer, so null shows the cancelled call never reached it.
        assertEquals(null, referer)
    }
}
