/*
 * Backs saving. createUri compresses a bitmap into a JPEG temp file in the cache directory at
 * quality 95, saveToGallery asks the system for a new document named after that file, and
 * deleteTempFiles removes a file by the path of its URI.
 */
package com.calletix.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

object ImageStore {
    /** Writes the bitmap as a JPEG temp file; a null one throws NullPointerException. */
    fun createUri(bitmap: Bitmap?, context: Context): Uri? {
        val image = bitmap!!
        // createTempFile puts a random part between the prefix and the suffix, so repeated saves
        // get distinct names.
        val file = File.createTempFile("filtered", ".jpg", context.cacheDir)
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    /** Asks for the document to save to; onActivityResult gets the answer as request 200. */
    fun saveToGallery(uri: Uri, activity: Activity) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_TITLE, uri.lastPathSegment)
        activity.startActivityForResult(intent, 200)
    }

    fun deleteTempFiles(path: String?, context: Context) {
        Uri.parse(path ?: return).path?.let { File(it).delete() }
    }
}
