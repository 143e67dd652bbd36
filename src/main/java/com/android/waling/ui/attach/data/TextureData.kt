package com.android.waling.ui.attach.data

/**
 * Stays null when the role's "texture" object has no "url".
 */
class TextureData {
    var url: String? = null
}
