/*
 * Builds an outgoing chat request. Each factory wraps the text in a message JSON object and picks
 * the request type. toMap then turns the request into a map with snake_case keys, sending the type
 * by its enum name.
 */
package com.android.waling.ui.attach.data

import org.json.JSONObject

/**
 * 聊天请求数据类
 */
data class ChatRequestData(
    val roleId: String,
    val message: JSONObject,
    val debug: Boolean = false,
    val requestType: ChatRequestType = ChatRequestType.SEND_MESSAGE
) {
    /**
     * 转换为发送的数据格式
     */
    fun toMap(): Map<String, Any> {
        // debug stays false unless the constructor sets it, because neither factory passes it.
        return mapOf(
            "role_id" to roleId,
            "message" to message,
            "debug" to debug,
            "request_type" to requestType.name
        )
    }

    companion object {
        /**
         * 创建普通聊天消息
         */
        fun createChatMessage(roleId: String, content: String): ChatRequestData {
            val message = JSONObject().apply {
                put("content_type", "text")
                put("content", content)
            }
            return ChatRequestData(
                roleId = roleId,
                message = message,
                requestType = ChatRequestType.SEND_MESSAGE
            )
        }

        /**
         * 创建连接请求消息
         */
        fun createConnectMessage(roleId: String): ChatRequestData {
            // A connect request still carries a text message. Its content is an empty string.
            val message = JSONObject().apply {
                put("content_type", "text")
                put("content", "")
            }
            return ChatRequestData(
                roleId = roleId,
                message = message,
                requestType = ChatRequestType.CONNECT
            )
        }
    }
}
