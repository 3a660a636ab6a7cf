/*
 * Routes taps on chat messages: images open in ImageViewActivity, PDFs first go through a storage
 * permission check handled by PermissionCallback, and all other files open in WebViewActivity with
 * path and type extras.
 */
package com.sylarel.livechat.activity

import android.Manifest
import android.content.Intent
import app.livechat.messages.MessageAdapter

class ChatLinkListener(private val activity: LiveChatActivity) : MessageAdapter.MessageActionListener {
    override fun onImageClick(path: String?) {
        val intent = Intent(activity, ImageViewActivity::class.java)
        intent.putExtra("imagePath", path)
        activity.startActivity(intent)
    }

    override fun onFileOpen(path: String?, type: String?) {
        // Only the exact type "pdf" takes the permission route; a null type falls through to the
        // web view.
        if (type == "pdf") {
            activity.checkPermissions(
                listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).toTypedArray(), PermissionCallback(activity, path)
            )
        } else {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("type", type)
            activity.startActivity(intent)
        }
    }
}
