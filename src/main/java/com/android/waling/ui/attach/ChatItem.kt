/*
 * One chat list row: id, title, optional preview text and avatar URL.
 */
package com.android.waling.ui.attach

data class ChatItem(
    val id: String,
    val title: String,
    val previewText: String? = null,
    val avatarUrl: String? = null,
)
