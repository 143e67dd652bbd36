/*
 * Holds one role list entry's id, name and avatar URL, all nullable.
 */
package com.android.waling.ui.attach.data

class RoleListItem {
    val roleId: String? = null
    val roleName: String? = null
    val avatarUrl: String? = null
}
