/*
 * Holds the role list array and compares two responses by the array contents. The hash code is
 * derived from the contents too, so equal responses hash alike.
 */
package com.android.waling.ui.attach

import com.android.waling.ui.attach.data.RoleListItem

data class RoleListResponse(
    val roles: Array<RoleListItem>
) {
    // 按数组内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RoleListResponse
        return roles.contentEquals(other.roles)
    }

    override fun hashCode(): Int = roles.contentHashCode()
}
