package com.sylarel.webapp

import android.util.Log
import android.webkit.PermissionRequest

/**
 * The answer to WebViewAppBuilderActivity.askCompactPermissions.
 */
interface PermissionResult {
    fun permissionGranted()

    fun permissionDenied() {
        Log.d("PermissionResult", "permissionDenied")
    }

    fun permissionForeverDenied() {
        Log.d("PermissionResult", "permissionForeverDenied")
    }
}

/**
 * Opens the picker for the page's file chooser once storage may be read: the gallery for images,
 * the document picker otherwise, for one file or several. A denial answers the page with no file.
 */
class SelectFromStoragePermissionResult(
    private val selectMultipleFiles: Boolean?,
    private val acceptableFile: String,
    private val activity: WebViewAppBuilderActivity
) : PermissionResult {

    override fun permissionGranted() {
        val mimeType = when {
            acceptableFile.equals("Image", true) -> "image/*"
            acceptableFile.equals("Video", true) -> "video/*"
            else -> "*/*"
        }
        when {
            selectMultipleFiles == true -> activity.actionOpenMultipleGalleryFile.launch(arrayOf(mimeType))
            mimeType == "image/*" -> activity.actionOpenGalleryImage.launch(mimeType)
            else -> activity.actionOpenGalleryFile.launch(arrayOf(mimeType))
        }
    }

    override fun permissionDenied() {
        super.permissionDenied()
        activity.mFilePathCallback?.onReceiveValue(emptyArray())
        activity.mFilePathCallback = null
    }
}

/**
 * Grants the page's permission request (the microphone) once Android has granted it; a denial
 * denies it.
 */
class OnPermissionRequestResult(
    private val activity: WebViewAppBuilderActivity,
    private val request: PermissionRequest
) : PermissionResult {

    override fun permissionGranted() {
        try {
            activity.runOnUiThread { request.grant(request.resources) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun permissionDenied() {
        super.permissionDenied()
        activity.runOnUiThread { request.deny() }
    }
}
