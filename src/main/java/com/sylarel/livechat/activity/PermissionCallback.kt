/*
 * Once permissions are checked, hands the path to setSelectedOption and then openDocument, null
 * becoming empty there.
 */
package com.sylarel.livechat.activity

import app.base.PermissionResultListener

class PermissionCallback(
    private val activity: LiveChatActivity,
    private val path: String?
) : PermissionResultListener {
    override fun onPermissionsChecked() {
        activity.setSelectedOption(path)
        activity.openDocument(path ?: "")
    }
}
