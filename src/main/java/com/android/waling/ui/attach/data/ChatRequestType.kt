package com.android.waling.ui.attach.data

/**
 *  example:
 *  发送对话+指令
 *
 *  {
 *      "role_id": "role_1",  // 角色 id
 *      "message": {          // 消息
 *          "content_type": "text",
 *          "content": "",
 *      },
 *      "debug": false,        // 是否开发调试模式
 *      "request_type": "SEND_MESSAGE" // 请求类型
 *  }
 */
enum class ChatRequestType {
    /**
     * These names are sent verbatim as request_type, so renaming one changes the payload.
     */
    CONNECT, SEND_MESSAGE
}
