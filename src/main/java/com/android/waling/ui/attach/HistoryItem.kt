package com.android.waling.ui.attach

// 历史记录项数据类
data class HistoryItem(
    val id: Int,
    val userId: Int,
    val roleId: Int,
    val chatId: Int,
    val messageType: Int,  // 0: 角色消息, 1: 用户消息
    val contentType: String,
    val content: String,
    val roleName: String = ""  // 角色名字
)
