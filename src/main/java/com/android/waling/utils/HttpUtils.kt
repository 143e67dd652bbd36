/*
 * Wraps one shared OkHttp client in static helpers that send GET, JSON POST, multipart upload,
 * binary download and streaming event requests, each carrying the headers returned by
 * AuthUtils.addAuthHeader. The asynchronous helpers enqueue the call, turn the server's JSON
 * envelope or the raw bytes into a string, and hand it to an HttpCallback through a main-thread
 * Handler. The Sync variants do the same work on a new thread, deliver results on that thread, and
 * block the caller on a CountDownLatch until a callback has run or the wait is interrupted. sse
 * reads an event stream on a daemon pool thread and posts each event to the main thread. It
 * returns a Runnable that clears the flag its reading loop checks.
 */
package com.android.waling.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Only a holder for the companion; it has no instance state of its own.
 */
class HttpUtils {
    /**
     * All state lives in the companion, so one client, one main-thread handler and one event pool
     * are shared by every caller in the process.
     */
    companion object {
        /**
         * Result contract for the request helpers: onSuccess gets the envelope's data as text (or
         * Base64 text for downloads), and onError gets a readable message. The async helpers call
         * it on the main thread; the Sync helpers call it on their worker thread.
         */
        interface HttpCallback {
            fun onSuccess(data: String?)
            fun onError(errorMessage: String)
        }

        /**
         * Receives stream events from sse, always through the main-thread handler. onStart,
         * onMessage and onEnd match the start, message and end event types, and onError serves
         * both error events and connection failures.
         */
        interface SSECallback {
            fun onMessage(data: String)
            fun onError(errorMessage: String)
            fun onStart(data: String)
            fun onEnd(data: String)
        }

        /**
         * One client for every request, so connections and dispatcher threads are pooled. Each
         * timeout is TIMEOUT seconds, and the read timeout also limits how long an sse stream may
         * stay silent before a read fails. TIMEOUT is a const, so it is inlined and declaring it
         * further down does not matter. The interceptor runs on every call, on top of the headers
         * each helper adds.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(AuthUtils.Companion.AuthInterceptor())
            .build()

        /**
         * Bound to the main looper; posting through it is how results leave OkHttp and worker
         * threads, and the looper runs posts in the order they were made.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Unbounded pool for sse readers: each stream holds a thread for its whole life, and
         * daemon threads do not keep the process's JVM alive. The timestamp in the name is taken
         * when a thread is created, not per stream.
         */
        private val sseExecutor = Executors.newCachedThreadPool { r ->
            Thread(r, "SSE-Callback-${System.currentTimeMillis()}").apply {
                isDaemon = true
            }
        }
        /**
         * Content type for the postJson and sse request bodies.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Application Context
        private var appContext: Context? = null

        /**
         * Initialize HttpUtils with application context
         */
        fun init(context: Context) {
            // Keeps the application context rather than the one passed in, so an Activity given
            // here is not held beyond its own life.
            appContext = context.applicationContext
        }

        // Constants
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 5000L // 5 seconds
        /**
         * Seconds, as passed to the client builder with TimeUnit.SECONDS.
         */
        private const val TIMEOUT = 10L
        private const val TAG = "HttpUtils"

        /**
         * Send GET request
         * @param urlString Request URL
         * @param queryParams Query parameters for the request URL
         * @param headers Optional request headers
         * @param callback Request callback
         */
        fun get(
            urlString: String,
            queryParams: Map<String, String>? = null,
            headers: Map<String, String>? = null,
            callback: HttpCallback,
        ) {
            // Construct URL with query parameters
            val finalUrl = if (queryParams != null && queryParams.isNotEmpty()) {
                val urlBuilder = StringBuilder(urlString)
                urlBuilder.append("?")

                var firstParam = true
                for ((key, value) in queryParams) {
                    if (!firstParam) {
                        urlBuilder.append("&")
                    }
                    urlBuilder.append("$key=$value")
                    firstParam = false
                }

                val constructedUrl = urlBuilder.toString()
                Log.d(TAG, "Final URL with query params: $constructedUrl")
                constructedUrl
            } else {
                urlString
            }

            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse; here
            // that escapes to the caller before anything is enqueued, and no callback runs.
            val requestBuilder = Request.Builder().url(finalUrl)

            // Add authentication header and original headers
            val allHeaders = AuthUtils.addAuthHeader(headers)
            allHeaders.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            // OkHttp runs these methods on its own dispatcher thread, so results go through
            // notifyError or parseJsonResponse, which post to the main thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "GET request failed", e)
                    notifyError(callback, e.message ?: "Unknown error")
                }

                override fun onResponse(call: Call, response: Response) {

                    // isSuccessful covers HTTP statuses 200 to 299 only. The body's own code is
                    // checked afterwards by parseJsonResponse, so a 200 reply can still end in
                    // onError.
                    if (response.isSuccessful) {
                        val responseBody = try {
                            // string() reads and closes the whole body. A missing body becomes an
                            // empty string, which parseJsonResponse then reports as a parse
                            // failure.
                            response.body?.string() ?: ""
                        } catch (e: IOException) {
                            // A connection that drops while the body is read is reported as in
                            // onFailure, and the response is closed.
                            response.close()
                            notifyError(callback, e.message ?: "Unknown error")
                            return
                        }
                        // parseJsonResponse only posts the callback, so the close below runs at
                        // once, usually before the user callback.
                        parseJsonResponse(responseBody, callback)
                    } else {
                        val errorMessage = "HTTP error code: ${response.code}"
                        Log.e(TAG, errorMessage)
                        notifyError(callback, errorMessage)
                    }
                    // Closes the response on both branches; after string() the body is already
                    // closed, so this matters mainly for the error branch.
                    response.close()
                }
            })
        }

        /**
         * Send GET request synchronously
         * @param urlString Request URL
         * @param queryParams Query parameters for the request URL
         * @param headers Optional request headers
         * @param callback Request callback
         */
        fun getSync(
            urlString: String,
            queryParams: Map<String, String>? = null,
            headers: Map<String, String>? = null,
            callback: HttpCallback,
        ) {
            // Counted down once by wrappedCallback, so the calling thread can wait for the worker
            // thread started below.
            val latch = CountDownLatch(1)
            
            // Wrap the callback to make sure latch is decremented
            val wrappedCallback = object : HttpCallback {
                override fun onSuccess(data: String?) {
                    callback.onSuccess(data)
                    // countDown comes after the user callback, so the caller's await returns only
                    // once the callback has finished.
                    latch.countDown()
                }

                override fun onError(errorMessage: String) {
                    callback.onError(errorMessage)
                    latch.countDown()
                }
            }

            // The request and its callbacks run on this fresh thread, not the main thread. A
            // main-thread caller therefore is not left waiting on a post that could never run,
            // though its thread stays blocked for the whole request.
            Thread {
                try {
                    // Construct URL with query parameters
                    val finalUrl = if (queryParams != null && queryParams.isNotEmpty()) {
                        val urlBuilder = StringBuilder(urlString)
                        urlBuilder.append("?")

                        var firstParam = true
                        for ((key, value) in queryParams) {
                            if (!firstParam) {
                                urlBuilder.append("&")
                            }
                            urlBuilder.append("$key=$value")
                            firstParam = false
                        }

                        val constructedUrl = urlBuilder.toString()
                        Log.d(TAG, "Final URL with query params: $constructedUrl")
                        constructedUrl
                    } else {
                        urlString
                    }

                    val requestBuilder = Request.Builder().url(finalUrl)

                    // Add authentication header and original headers
                    val allHeaders = AuthUtils.addAuthHeader(headers)
                    allHeaders.forEach { (key, value) ->
                        requestBuilder.addHeader(key, value)
                    }

                    val request = requestBuilder.build()

                    // Execute synchronous request
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        val responseBody = response.body?.string() ?: ""
                        parseJsonResponseSync(responseBody, wrappedCallback)
                    } else {
                        val errorMessage = "HTTP error code: ${response.code}"
                        Log.e(TAG, errorMessage)
                        wrappedCallback.onError(errorMessage)
                    }
                    response.close()
                } catch (e: Exception) {
                    // Also a URL that the request builder rejects, which throws
                    // IllegalArgumentException.
                    Log.e(TAG, "Sync GET request failed", e)
                    wrappedCallback.onError(e.message ?: "Unknown error")
                }
            }.start()

            try {
                // Waits with no timeout of its own; only the client timeouts bound the wait.
                latch.await()
            } catch (e: InterruptedException) {
                Log.e(TAG, "Thread interrupted while waiting for response", e)
                // Reported on the calling thread; the worker thread is not stopped and carries on
                // with the request.
                callback.onError("Request interrupted: ${e.message}")
            }
        }

        /**
         * Parse JSON response and handle the result accordingly
         * @param responseBody JSON response string
         * @param callback Request callback
         */
        internal fun parseJsonResponse(responseBody: String, callback: HttpCallback): Boolean {
            // Expects an envelope object with an integer code, an optional message and optional
            // data. The result is posted to the main thread through notifySuccess or notifyError.
            // The returned Boolean, true on success, is ignored by the helpers here.
            return try {
                val jsonResponse = JSONObject(responseBody)

                // A missing or non-numeric code becomes -1 and falls into the error branch. For
                // example, {"code":500,"message":"busy"} reports "API error: code=500,
                // message=busy".
                val code = jsonResponse.optInt("code", -1)
                val message = jsonResponse.optString("message", "")

                when {
                    code in 200..299 -> {
                        // data is passed on as text. An object becomes its JSON text, so
                        // {"code":200,"data":{"id":1}} delivers {"id":1}. A string is passed
                        // unquoted, a JSON null becomes "null", and a missing data key delivers
                        // null.
                        val resultJson = if (jsonResponse.has("data")) jsonResponse.get("data").toString() else null
                        notifySuccess(callback, resultJson)
                        true
                    }

                    else -> {
                        val errorMessage = "API error: code=$code, message=$message"
                        Log.e(TAG, errorMessage)
                        notifyError(callback, errorMessage)
                        false
                    }
                }
            } catch (e: Exception) {
                // Reached for a body that is not a JSON object, the empty string included, and for
                // any exception while building the result.
                val errorMessage = "Failed to parse JSON response: ${e.message}"
                Log.e(TAG, errorMessage)
                notifyError(callback, errorMessage)
                false
            }
        }

        /**
         * Parse JSON response and handle the result accordingly (synchronous version)
         * @param responseBody JSON response string
         * @param callback Request callback
         * @return Boolean indicating success
         */
        private fun parseJsonResponseSync(responseBody: String, callback: HttpCallback): Boolean {
            // Same envelope rules as parseJsonResponse, but the callback runs on the calling
            // thread. getSync relies on this, since a post to the main thread could not release a
            // latch that the main thread itself is waiting on.
            return try {
                val jsonResponse = JSONObject(responseBody)

                val code = jsonResponse.optInt("code", -1)
                val message = jsonResponse.optString("message", "")

                when {
                    code in 200..299 -> {
                        val resultJson = if (jsonResponse.has("data")) jsonResponse.get("data").toString() else null
                        callback.onSuccess(resultJson)
                        true
                    }

                    else -> {
                        val errorMessage = "API error: code=$code, message=$message"
                        Log.e(TAG, errorMessage)
                        callback.onError(errorMessage)
                        false
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "Failed to parse JSON response: ${e.message}"
                Log.e(TAG, errorMessage)
                callback.onError(errorMessage)
                false
            }
        }

        /**
         * Send POST request with JSON data
         * @param urlString Request URL
         * @param jsonData JSON object to send in request body
         * @param headers Optional request headers
         * @param callback Request callback
         */
        fun postJson(
            urlString: String,
            jsonData: JSONObject,
            headers: Map<String, String>? = null,
            callback: HttpCallback,
        ) {
            // The whole JSONObject is serialized up front and sent as UTF-8 with the JSON content
            // type.
            val requestBody = jsonData.toString().toRequestBody(JSON)

            val requestBuilder = Request.Builder()
                .url(urlString)
                .post(requestBody)

            // Add authentication header and original headers
            val allHeaders = AuthUtils.addAuthHeader(headers)
            allHeaders.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            // Handled like get: transport failures and non-2xx statuses go to onError, and any
            // other body is parsed as the JSON envelope.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "POST JSON request failed", e)
                    notifyError(callback, e.message ?: "Unknown error")
                }

                override fun onResponse(call: Call, response: Response) {

                    if (response.isSuccessful) {
                        val responseBody = try {
                            response.body?.string() ?: ""
                        } catch (e: IOException) {
                            response.close()
                            notifyError(callback, e.message ?: "Unknown error")
                            return
                        }
                        parseJsonResponse(responseBody, callback)
                    } else {
                        val errorMessage = "HTTP error code: ${response.code}"
                        Log.e(TAG, errorMessage)
                        notifyError(callback, errorMessage)
                    }
                    response.close()
                }
            })
        }

        /**
         * Execute callback on main thread for success
         */
        internal fun notifySuccess(callback: HttpCallback, data: String?) {
            // Posting keeps user callbacks off OkHttp's threads, and callbacks posted from one
            // thread arrive in the order they were sent.
            handler.post {
                callback.onSuccess(data)
            }
        }

        /**
         * Execute callback on main thread for error
         */
        internal fun notifyError(callback: HttpCallback, errorMessage: String) {
            handler.post {
                callback.onError(errorMessage)
            }
        }

        /**
         * Upload a file using multipart form data
         * @param urlString Request URL
         * @param filePath Absolute file path
         * @param fileParam Form parameter name for file
         * @param headers Optional request headers
         * @param callback Request callback
         */
        fun uploadFile(
            urlString: String,
            filePath: String,
            fileParam: String = "file",
            headers: Map<String, String>? = null,
            callback: HttpCallback,
        ) {
            // Only existence is checked here. Errors reading the file surface later, when OkHttp
            // streams it during the call.
            val file = File(filePath)
            if (!file.exists()) {
                notifyError(callback, "File not found: $filePath")
                return
            }

            // One form part named fileParam. Its filename is always the literal "file" and its
            // type application/octet-stream, whatever the real file is called.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    fileParam,
                    "file",
                    file.asRequestBody("application/octet-stream".toMediaType())
                )
                .build()

            val requestBuilder = Request.Builder()
                .url(urlString)
                .post(requestBody)

            // Add authentication header and original headers
            val allHeaders = AuthUtils.addAuthHeader(headers)
            allHeaders.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            // Same response handling as postJson: the reply is read as the JSON envelope.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "File upload failed", e)
                    notifyError(callback, e.message ?: "Unknown error")
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val responseBody = try {
                            response.body?.string() ?: ""
                        } catch (e: IOException) {
                            response.close()
                            notifyError(callback, e.message ?: "Unknown error")
                            return
                        }
                        parseJsonResponse(responseBody, callback)
                    } else {
                        val errorMessage = "HTTP error code: ${response.code}"
                        Log.e(TAG, errorMessage)
                        notifyError(callback, errorMessage)
                    }
                    response.close()
                }
            })
        }

        /**
         * Download binary file
         * @param urlString Request URL
         * @param queryParams Optional query parameters
         * @param headers Optional request headers
         * @param callback Request callback
         */
        fun downloadBinaryFile(
            urlString: String,
            queryParams: Map<String, String>? = null,
            headers: Map<String, String>? = null,
            callback: HttpCallback,
        ) {

            // java.net.URL is used only to split the string into parts. A malformed string is
            // reported on the main thread, and nothing is sent.
            val url = try {
                URL(urlString)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing URL: $urlString", e)
                notifyError(callback, "Invalid URL: $urlString")
                return
            }

            val urlBuilder = HttpUrl.Builder()
                .scheme(url.protocol)
                .host(url.host)
                .port(if (url.port == -1) url.defaultPort else url.port)

            // Add path segments
            val path = url.path
            if (path.isNotEmpty()) {
                // "/a/b" becomes segments "a" and "b". URL.path is already percent-encoded, so it
                // is added as is. queryParams are percent-encoded by HttpUrl, unlike in get.
                urlBuilder.addEncodedPathSegments(path.removePrefix("/"))
            }

            // Add query parameters
            queryParams?.forEach { (key, value) ->
                urlBuilder.addQueryParameter(key, value)
            }

            val requestBuilder = Request.Builder().url(urlBuilder.build())

            // Add authentication header and original headers
            val allHeaders = AuthUtils.addAuthHeader(headers)
            allHeaders.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Binary file download failed", e)
                    notifyError(callback, e.message ?: "Unknown error")
                }

                override fun onResponse(call: Call, response: Response) {

                    if (response.isSuccessful) {
                        try {
                            // The whole body is read into memory and returned as Base64 text with
                            // the DEFAULT flags, which wrap lines at 76 characters and add line
                            // terminators. A missing body is treated as zero bytes.
                            val bytes = response.body?.bytes() ?: ByteArray(0)
                            val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
                            notifySuccess(callback, base64)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error processing binary response", e)
                            notifyError(callback, "Error processing response: ${e.message}")
                        }
                    } else {
                        val errorMessage = "HTTP error code: ${response.code}"
                        Log.e(TAG, errorMessage)
                        notifyError(callback, errorMessage)
                    }
                    response.close()
                }
            })
        }

        /**
         * Download binary file synchronously
         * @param urlString Request URL
         * @param queryParams Optional query parameters
         * @param headers Optional request headers
         * @param callback Request callback
         */
        fun downloadBinaryFileSync(
            urlString: String,
            queryParams: Map<String, String>? = null,
            headers: Map<String, String>? = null,
            callback: HttpCallback,
        ) {
            // Same latch pattern as getSync: the caller is released once a callback has run on the
            // worker thread.
            val latch = CountDownLatch(1)
            
            // Wrap the callback to make sure latch is decremented
            val wrappedCallback = object : HttpCallback {
                override fun onSuccess(data: String?) {
                    callback.onSuccess(data)
                    latch.countDown()
                }

                override fun onError(errorMessage: String) {
                    callback.onError(errorMessage)
                    latch.countDown()
                }
            }

            Thread {
                try {
                    val url = try {
                        URL(urlString)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing URL: $urlString", e)
                        wrappedCallback.onError("Invalid URL: $urlString")
                        // onError has already counted the latch down, so leaving the thread here
                        // does not strand the waiting caller.
                        return@Thread
                    }

                    // Mirrors downloadBinaryFile, except that scheme or host errors are caught
                    // below and reported through the callback instead of reaching the caller.
                    val urlBuilder = HttpUrl.Builder()
                        .scheme(url.protocol)
                        .host(url.host)
                        .port(if (url.port == -1) url.defaultPort else url.port)

                    // Add path segments
                    val path = url.path
                    if (path.isNotEmpty()) {
                        urlBuilder.addEncodedPathSegments(path.removePrefix("/"))
                    }

                    // Add query parameters
                    queryParams?.forEach { (key, value) ->
                        urlBuilder.addQueryParameter(key, value)
                    }

                    val requestBuilder = Request.Builder().url(urlBuilder.build())

                    // Add authentication header and original headers
                    val allHeaders = AuthUtils.addAuthHeader(headers)
                    allHeaders.forEach { (key, value) ->
                        requestBuilder.addHeader(key, value)
                    }

                    val request = requestBuilder.build()

                    // Execute synchronous request
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        try {
                            val bytes = response.body?.bytes() ?: ByteArray(0)
                            val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
                            wrappedCallback.onSuccess(base64)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error processing binary response", e)
                            wrappedCallback.onError("Error processing response: ${e.message}")
                        }
                    } else {
                        val errorMessage = "HTTP error code: ${response.code}"
                        Log.e(TAG, errorMessage)
                        wrappedCallback.onError(errorMessage)
                    }
                    response.close()
                } catch (e: Exception) {
                    // Also a scheme or host that HttpUrl rejects, which throws
                    // IllegalArgumentException.
                    Log.e(TAG, "Sync binary file download failed", e)
                    wrappedCallback.onError(e.message ?: "Unknown error")
                }
            }.start()

            // Blocks until the worker reports. An interrupt reports on the calling thread and
            // leaves the worker running.
            try {
                latch.await()
            } catch (e: InterruptedException) {
                Log.e(TAG, "Thread interrupted while waiting for response", e)
                callback.onError("Request interrupted: ${e.message}")
            }
        }

        /**
         * Send POST request with Server-Sent Events (SSE) support
         * @param urlString Request URL
         * @param params Parameters to be sent in the request body as JSON
         * @param headers Optional request headers
         * @param callback SSE callback handler
         * @return Runnable to cancel the SSE connection when needed
         */
        fun sse(
            urlString: String,
            params: Map<String, Any>? = null,
            headers: Map<String, String>? = null,
            callback: SSECallback,
        ): Runnable {
            // Create JSON body from params
            val jsonBody = JSONObject().apply {
                // Each value goes through JSONObject.put; a null params map sends the empty object
                // {}.
                params?.forEach { (key, value) ->
                    put(key, value)
                }
            }.toString()

            // Asks for an event stream that is not cached. The caller's headers are added
            // afterwards with addHeader, which appends, so they do not replace these.
            val requestBuilder = Request.Builder()
                .url(urlString) // URL without query parameters
                .post(jsonBody.toRequestBody(JSON)) // Use POST method with JSON body
                .addHeader("Accept", "text/event-stream")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Connection", "keep-alive")

            // Add authentication header and original headers
            val allHeaders = AuthUtils.addAuthHeader(headers)
            allHeaders.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            val request = requestBuilder.build()

            // Flag to control the reading loop. It is set on the main thread and read on the
            // reading thread.
            val isRunning = AtomicBoolean(true)

            // Read events on a background thread
            sseExecutor.execute {
                // Closed in the finally below, however the stream ends.
                var response: Response? = null
                try {
                    // execute blocks this pool thread until the response headers arrive, and the
                    // stream is then read line by line on the same thread.
                    response = client.newCall(request).execute()

                    // return@execute still runs the finally below, so the response is closed on
                    // every early exit.
                    if (!response.isSuccessful) {
                        val errorMessage = "SSE connection failed: ${response.code}"
                        Log.e(TAG, errorMessage)
                        handler.post {
                            callback.onError(errorMessage)
                        }
                        return@execute
                    }

                    val source = response.body?.source()
                    if (source == null) {
                        handler.post {
                            callback.onError("Failed to get response source")
                        }
                        return@execute
                    }

                    // The flag is checked only between events. A readUtf8Line that is waiting
                    // keeps waiting until a line arrives, the stream ends, or the TIMEOUT-second
                    // read timeout throws into the catch below.
                    while (isRunning.get()) {
                        // Read event type
                        val eventLine = source.readUtf8Line()
                        // Stream has ended
                        if (eventLine == null) break
                        // Blank lines separate events and are skipped. An event must be an event:
                        // line directly followed by a data: line; any other line, including a
                        // data: line with no event: line before it, is ignored.
                        if (eventLine.isEmpty()) continue

                        // Skip lines that are not an event field
                        if (!eventLine.startsWith("event:")) continue

                        // Extract event type
                        val eventType = eventLine.substring(6).trim() // Assuming format is "event: type"

                        // Read data field
                        val dataLine = source.readUtf8Line()
                        // If the next line is not data:, the event is dropped and that line is not
                        // looked at again as an event line. The data value keeps its leading
                        // space: "data: hi" gives " hi", while "event: waling.chat.message" is
                        // trimmed to "waling.chat.message". Only one data line is taken per event.
                        if (dataLine == null || !dataLine.startsWith("data:")) continue

                        // Extract data content
                        val eventData = dataLine.substring(5) // Assuming format is "data: content"

                        // Process event based on type
                        handler.post {
                            // Runs later on the main thread, while the reader may already be
                            // reading further lines. eventType and eventData are captured per
                            // event, so each post sees its own values.
                            when (eventType) {
                                "waling.chat.start" -> callback.onStart(eventData)
                                "waling.chat.message" -> callback.onMessage(eventData)
                                "waling.chat.error" -> {
                                    callback.onError(eventData)
                                    // Stopping is asynchronous: the reader sees the cleared flag
                                    // only after its current read returns, so events read in the
                                    // meantime are still posted.
                                    isRunning.set(false)
                                }

                                "waling.chat.end" -> {
                                    callback.onEnd(eventData)
                                    isRunning.set(false)
                                }

                                else -> {
                                    // Unknown event types are only logged
                                    Log.w(TAG, "Unknown event type: $eventType")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Covers read timeouts, dropped connections and failures inside execute, all
                    // reported on the main thread.
                    Log.e(TAG, "SSE connection error", e)
                    handler.post {
                        callback.onError("Connection error: ${e.message}")
                    }
                } finally {
                    // Closing the response ends the body and releases the connection; a null
                    // response means execute itself threw.
                    response?.close()
                }
            }

            // Return runnable that can be used to cancel the SSE connection
            return Runnable {
                // Only clears the flag and does not cancel the call, so the stream stays open
                // until the reader's next line, the end of the stream, or a read timeout.
                isRunning.set(false)
            }
        }
    }
}
