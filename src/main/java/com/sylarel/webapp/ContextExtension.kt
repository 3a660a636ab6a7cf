/*
 * Context extensions that copy the content behind a Uri into a temp file in the app's private
 * files directory, and turn files back into content Uris through the app's FileProvider. The copy
 * resolves the Uri's MIME type to an extension and picks a VID_, IMG_ or FILE_ name prefix by that
 * extension. It then streams the bytes across. Both Uri builders use the authority
 * "<package>.provider", so a provider with that authority must be declared.
 */
package com.sylarel.webapp

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

import kotlin.io.copyTo

/**
 * createTempFile inserts a random part, giving names like IMG_<millis>_<random>.png.
 */
fun Context.createImageMediaFile(extension: String) =
    File.createTempFile(
        "IMG_" + System.currentTimeMillis() + "_",
        ".$extension",
        filesDir
    )

fun Context.provideFileFromUri(uri: Uri?): File? {
    uri ?: return null
    // If the type is unknown, the extension is empty and the file name ends with a bare dot.
    val mime = getExtension(uri) ?: ""

    return try {
        // A resolver that cannot open the Uri gives null, not an exception.
        val inputStream = contentResolver.openInputStream(uri) ?: return null
        val file = when {
            mime.isVideoFile() -> createVideoMediaFile(mime)
            mime.isImageFile() -> createImageMediaFile(mime)
            else -> createFile(mime)
        } ?: return null
        // Both streams are closed by use, even if the copy throws.
        inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        file
    } catch (_: Exception) {
        // Any failure while opening, creating or copying is reported only as a null result.
        null
    }
}

/**
 * FileProvider throws if the file lies outside the provider's configured paths.
 */
fun Context.provideUriFromFile(file: File): Uri? = FileProvider.getUriForFile(
    this,
    applicationContext?.packageName + ".provider",
    file
)

@Throws(IOException::class)
fun Context.createFile(extension: String) = File.createTempFile(
    "FILE_" + System.currentTimeMillis() + "_",
    ".$extension",
    filesDir
)

fun Context.getExtension(uri: Uri) =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))

fun String.isVideoFile() =
    listOf("mp4", "mkv", "avi", "flv", "wmv", "mov").filter { it.equals(this, true) }.isNotEmpty()

fun String.isImageFile() =
    listOf("jpg", "jpeg", "png").filter { it.equals(this, true) }.isNotEmpty()

fun Context.createVideoMediaFile(extension: String) =
    File.createTempFile(
        "VID_" + System.currentTimeMillis() + "_",
        ".$extension",
        filesDir
    )

fun Context?.getFileProviderUri(file: File?): Uri? {
    return try {
        val target = this?.applicationContext
        // A null receiver or file gives null, and errors from FileProvider are caught below.
        if (target != null && file != null)
            FileProvider.getUriForFile(
                target,
                target.packageName + ".provider",
                file
            )
        else null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
