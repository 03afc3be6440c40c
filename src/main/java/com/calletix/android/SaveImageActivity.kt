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

        contentResolver.openOutputStream(document)!!.use { output ->
            contentResolver.openInputStream(Uri.parse(tempPath))!!.use { it.copyTo(output) }
        }
        ImageStore.deleteTempFiles(tempPath, this)

        title = intent.getCharSequenceExtra("com.calletix.TITLE")
        val saved = contentResolver.openInputStream(document)!!.use { BitmapFactory.decodeStream(it) }
        setContentView(ImageView(this).apply { setImageBitmap(saved) })
    }
}
