/*
 * Holds the Authorization header name and the "Bearer " prefix put before a token.
 */
package com.android.waling.common

class AuthConstant {
    val TOKEN_PREFIX = "Bearer "

    val HEADER_KEY = "Authorization"
}
