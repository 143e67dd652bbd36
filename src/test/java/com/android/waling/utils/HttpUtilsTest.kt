package com.android.waling.utils

import android.util.Base64
import com.android.waling.Phone
import com.android.waling.common.HttpConstants
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HttpUtilsTest {
    private class Result : HttpUtils.Companion.HttpCallback {
        var done = false
        var data: String? = null
        var error: String? = null
        override fun onSuccess(data: String?) { this.data = data; done = true }
        override fun onError(errorMessage: String) { error = errorMessage; done = true }
    }

    private fun envelope(body: String) = Result().also {
        HttpUtils.parseJsonResponse(body, it)
        Phone.waitFor("the callback") { it.done }
    }

    @Test
    fun envelopeCodeRangeDataAndParseErrors() {
        // Code 200 hands the data object, as text, to onSuccess.
        assertEquals("{\"a\":1}", envelope("{\"code\":200,\"data\":{\"a\":1}}").data)
        // Code 299 with no data still reaches onSuccess, with null.
        envelope("{\"code\":299}").let { assertNull(it.data); assertNull(it.error) }
        // Code 300 goes to onError with its code and message.
        assertEquals("API error: code=300, message=no", envelope("{\"code\":300,\"message\":\"no\"}").error)
        // A missing code reads as -1 with an empty message, and text that is not JSON reports a
        // parse failure.
        assertEquals("API error: code=-1, message=", envelope("{\"data\":1}").error)
        assertTrue(envelope("<html>").error!!.startsWith("Failed to parse JSON response"))
    }

    @Test
    fun uploadThenDownloadGivesTheSameBytesAndAMissingFileIsAnHttpError() {
        Phone.loggedInUser()
        // The bytes include 0, -1 and a CR LF pair, so any text conversion of the body would show
        // as a mismatch.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "blob.bin").apply { writeBytes(byteArrayOf(0, 1, 2, -1, 13, 10)) }
        val upload = Result()
        HttpUtils.uploadFile(HttpConstants.WALING.FILE.uploadPath, file.absolutePath, "file", null, upload)
        Phone.waitFor("the upload") { upload.done }
        val key = org.json.JSONObject(upload.data!!).getString("key")

        val download = Result()
        // downloadBinaryFileSync hands the body to onSuccess as Base64 before it returns, so no
        // wait is needed.
        HttpUtils.downloadBinaryFileSync(HttpConstants.WALING.FILE.downloadPath, mapOf("key" to key), null, download)
        assertArrayEquals(file.readBytes(), Base64.decode(download.data, Base64.DEFAULT))

        val missing = Result()
        // An unknown key gets a 404 from the server, reported as "HTTP error code: 404".
        HttpUtils.downloadBinaryFile(HttpConstants.WALING.FILE.downloadPath, mapOf("key" to "nope"), null, missing)
        Phone.waitFor("the 404") { missing.done }
        assertEquals("HTTP error code: 404", missing.error)
    }

    @Test
    fun syncCallsReportARejectedUrlAndDownloadsKeepAnEncodedPath() {
        // Both sync calls get an ftp URL. Each runs on its own thread, joined for up to 5000 ms,
        // and the test only requires that onError was called.
        val rejected = listOf<(Result) -> Unit>(
            { HttpUtils.getSync("ftp://127.0.0.1/a", null, null, it) },
            { HttpUtils.downloadBinaryFileSync("ftp://127.0.0.1/a", null, null, it) })
        for (call in rejected) {
            val result = Result()
            Thread { call(result) }.apply { start(); join(5000) }
            assertTrue(result.error != null)
        }

        // The server echoes the raw request path, so the assertion sees whether %20 arrived still
        // encoded.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.rawPath.toByteArray()
                ex.sendResponseHeaders(200, path.size.toLong())
                ex.responseBody.use { it.write(path) }
            }
            start()
        }
        val download = Result()
        HttpUtils.downloadBinaryFileSync("http://127.0.0.1:${server.address.port}/files/a%20b.png", null, null, download)
        server.stop(0)
        assertEquals("/files/a%20b.png", String(Base64.decode(download.data, Base64.DEFAULT)))
    }

    @Test
    fun headerOnlyWithAToken() {
        AuthUtils.init(RuntimeEnvironment.getApplication())
        // With no token stored and null headers, the result is an empty map. After
        // updateAuthToken, Authorization: Bearer t1 is added beside the given header.
        assertEquals(emptyMap<String, String>(), AuthUtils.addAuthHeader(null))
        AuthUtils.updateAuthToken("t1")
        assertEquals(mapOf("X" to "1", "Authorization" to "Bearer t1"), AuthUtils.addAuthHeader(mapOf("X" to "1")))
    }

    @Test
    fun sseDeliversKnownEventsInOrderStopsAtAnErrorAndClosesTheStream() {
        var closedAfter = false
        // The stream holds start, a comment, an unknown event type, a message, a message without a
        // data line, then an error. Only start, m1 and the error must arrive, in that order, each
        // keeping the space after "data:". Comments, unknown types and data-less events are
        // skipped, and onEnd is not called.
        val stream = "event: waling.chat.start\ndata: s\n\n" +
            ": a comment line\nevent: waling.chat.other\ndata: o\n\n" +
            "event: waling.chat.message\ndata: m1\n\n" +
            "event: waling.chat.message\nnot data\n\n" +
            "event: waling.chat.error\ndata: boom\n\n"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sse") { ex ->
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use {
                    it.write(stream.toByteArray())
                    try {
                        // Comments keep the stream open until the app closes it.
                        repeat(100) { _ ->
                            it.write(": ping\n\n".toByteArray())
                            it.flush()
                            Thread.sleep(50)
                        }
                    } catch (e: IOException) {
                        // A failed write means the client closed the connection. The final wait
                        // requires that after the error event, with a limit of 3000.
                        closedAfter = true
                    }
                }
            }
            start()
        }
        val seen = mutableListOf<String>()
        // Callbacks fill seen, and the test thread reads it only after waitFor sees the error
        // entry.
        HttpUtils.sse("http://127.0.0.1:${server.address.port}/sse", mapOf("k" to "v"), null,
            object : HttpUtils.Companion.SSECallback {
                override fun onStart(data: String) { seen += "start:$data" }
                override fun onMessage(data: String) { seen += "message:$data" }
                override fun onError(errorMessage: String) { seen += "error:$errorMessage" }
                override fun onEnd(data: String) { seen += "end:$data" }
            })
        Phone.waitFor("the error event") { seen.any { it.startsWith("error") } }
        assertEquals(listOf("start: s", "message: m1", "error: boom"), seen)
        Phone.waitFor("the stream closed", 3000) { closedAfter }
        server.stop(0)
    }
}
