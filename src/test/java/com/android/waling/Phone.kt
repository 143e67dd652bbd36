package com.android.waling

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.waling.common.HttpConstants
import com.android.waling.utils.AuthUtils
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import waling.stub.WalingServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * The phone's side of a run: the stand-in server on 127.0.0.1, the settings that point the app at
 * it, and the main looper turned until a screen settles.
 */
object Phone {
    val server: WalingServer by lazy {
        WalingServer(0).also {
            val port = it.port().toString()
            System.setProperty("waling.scheme", "http")
            System.setProperty("waling.host", "127.0.0.1")
            System.setProperty("waling.port", port)
            System.setProperty("waling.chat.host", "127.0.0.1")
            System.setProperty("waling.chat.port", port)
            System.setProperty("wechat.api.scheme", "http")
            System.setProperty("wechat.api.host", "127.0.0.1:$port")
        }
    }

    /** Points the app at another port for the block, as a server that is down or replaced would. */
    fun serverAt(port: Int, block: () -> Unit) {
        val ports = listOf("PORT", "CHAT_PORT").map { HttpConstants::class.java.getDeclaredField(it).apply { isAccessible = true } }
        try {
            ports.forEach { it.set(null, port.toString()) }
            block()
        } finally {
            ports.forEach { it.set(null, server.port().toString()) }
        }
    }

    /** Runs the main looper until the condition holds, as the phone's main thread would. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Runs the main looper for a while, for work that has no single end to wait for. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Calls the stand-in server directly, as an earlier session of the app would have. */
    fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val conn = URL("http://127.0.0.1:${server.port()}/waling$path").openConnection() as HttpURLConnection
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /** A user who logged in before: the token is saved as LoginHelper saves it. */
    fun loggedInUser(openId: String = UUID.randomUUID().toString()): String {
        server
        val token = call("/auth/login", JSONObject().put("loginTypeCode", 1).put("openId", openId)
            .put("accessToken", "qq-token")).getJSONObject("data").getString("token")
        AuthUtils.updateAuthToken(token)
        return token
    }

    /** One exchange with the role, as the chat screen sends it; returns the event stream. */
    fun chat(token: String, roleId: String, text: String): String {
        val conn = URL("http://127.0.0.1:${server.port()}/waling/chat").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        val body = JSONObject().put("role_id", roleId).put("request_type", "SEND_MESSAGE")
            .put("message", JSONObject().put("content_type", "text").put("content", text))
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return conn.inputStream.bufferedReader().readText()
    }

    fun createRole(token: String, name: String, description: String = "描述", textureKey: String = ""): String =
        call("/role/create", JSONObject().put("roleName", name).put("roleDescription", description)
            .put("model", JSONObject().put("id", 1)).put("texture", JSONObject().put("url", textureKey)), token)
            .getJSONObject("data").get("roleId").toString()

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
