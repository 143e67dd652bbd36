/*
 * Login methods, each with a numeric code and a display label.
 */
package com.android.waling.ui.login

enum class LoginType(val code: Int, val desc: String) {
    PHONE_NO(0, "手机号"),
    QQ(1, "QQ"),
    WECHAT(2, "微信")
}
