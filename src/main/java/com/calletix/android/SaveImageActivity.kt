/*
 * Completes a save in two steps. It first copies the JPEG bytes from the temp file URI in the
 * TempPath extra into the document URI in FilteredPath, then deletes the temp file. It takes its
 * title from the intent and shows the bytes, decoded, in a bare ImageView.
 */
package com.calletix.android

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.calletix.android.util.ImageStore

/** Writes the filtered temp image into the document that the user chose, and shows it. */
class SaveImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val document = Uri.parse(intent.getStringExtra("FilteredPath"))
        val tempPath = intent.getStringExtra("TempPath")

        // Recreated, the temp file is gone and the document already holds the image.
        val recreated = savedInstanceState != null
        // The bytes are read whole because they are both written out and decoded. Both stream
        // calls use !!, so a null stream from the resolver throws.
        val jpeg = contentResolver.openInputStream(if (recreated) document else Uri.parse(tempPath))!!.use { it.readBytes() }
        if (!recreated) {
            contentResolver.openOutputStream(document)!!.use { it.write(jpeg) }
            ImageStore.deleteTempFiles(tempPath, this)
        }

        title = intent.getCharSequenceExtra("com.calletix.TITLE")
        setContentView(ImageView(this).apply { setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)) })
    }
}
