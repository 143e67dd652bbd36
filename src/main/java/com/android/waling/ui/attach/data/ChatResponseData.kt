/*
 * Turns a reply string into motion, expression and words. If the string cannot be parsed, it
 * returns an empty response.
 */
package com.android.waling.ui.attach.data

import org.json.JSONObject

/**
 * 聊天响应数据类
 */
data class ChatResponseData(
    val motion: String? = null,
    val expression: String? = null,
    val words: String = ""
) {
    companion object {
        fun parse(data: String): ChatResponseData {
            return try {
                val json = JSONObject(data)
                // Keys that are missing become empty strings, so motion and expression are never
                // null here. They stay null only in the catch branch.
                ChatResponseData(
                    motion = json.optString("motion", ""),
                    expression = json.optString("expression", ""),
                    words = json.optString("words", "")
                )
            } catch (e: Exception) {
                ChatResponseData()
            }
        }
    }
}
