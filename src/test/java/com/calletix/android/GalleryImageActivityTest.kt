/*
 * Drives GalleryImageActivity under Robolectric as if a share or the photo picker had started it.
 * It then checks the loaded bitmap, the GPUImage filter chain, the colours of the controls and the
 * intents the screen starts. Top-level helpers start the screen from an ACTION_SEND intent and
 * read the filters and bitmap back. The save tests chain the two screens: the intent the gallery
 * starts is fed straight into SaveImageActivity.
 */
package com.calletix.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.constraintlayout.widget.ConstraintLayout
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File

/** Starts the screen as Android does on a share; GPUImage's loading task runs in place. */
fun startWithShare(uri: Uri?, type: String = "image/png"): GalleryImageActivity {
    // AsyncTask bodies now run on the calling thread, so the image loads during setup instead of
    // waiting on a paused background executor.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    val share = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
    // setup() runs create, start, postCreate, resume and visible in order.
    return buildActivity(GalleryImageActivity::class.java, share).setup().get()
}

val Activity.gpuImageView get() = findViewById<GPUImageView>(R.id.gpuImageView)!!

/**
 * Casts to GPUImageFilterGroup, so this throws ClassCastException when the current effect is a
 * lone filter, as with the RGB effect in the cycle tests.
 */
val Activity.filters get() = (gpuImageView.filter as GPUImageFilterGroup).filters

fun Activity.loadedImage(): Bitmap? {
    // Idles the main looper first so that work posted to the main thread finishes before the
    // bitmap is read; null means nothing was loaded.
    shadowOf(Looper.getMainLooper()).idle()
    return gpuImageView.gpuImage.bitmapWithFilterApplied
}

@RunWith(RobolectricTestRunner::class)
class GalleryImageActivityTest {
    /**
     * Each test gets a fresh folder for its photos and save documents.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private fun photo(width: Int = 40, height: Int = 30): Uri {
        val file = folder.newFile()
        // A blank bitmap whose size is all that matters: 40x30, landscape, by default.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun Activity.view(id: Int) = findViewById<View>(id)!!

    /**
     * Reads the RGB filter's private red, green and blue fields by reflection, in that order.
     */
    private fun gains(filter: Any) = listOf("red", "green", "blue").map { getField<Float>(filter, it) }

    @Test
    fun opensASharedImageUnderTheColourNegative() {
        val activity = startWithShare(photo())
        val image = activity.loadedImage()!!
        // The 40x30 photo keeps its 4:3 shape: 40*3 = 30*4 = 120.
        assertEquals(image.width * 3, image.height * 4)
        // A group applies its filters in list order, so the RGB gains act on colours that are
        // already inverted.
        assertEquals(listOf(GPUImageColorInvertFilter::class.java, GPUImageRGBFilter::class.java), activity.filters.map { it.javaClass })
        assertEquals(listOf(1.95f, 1.15f, 0.8f), gains(activity.filters[1]))

        for (id in listOf(R.id.controlPanel, R.id.saveButton, R.id.pickButton)) {
            assertEquals(activity.getColor(R.color.pictoRed), (activity.view(id).background as ColorDrawable).color)
        }
        val seekBar = activity.view(R.id.adjustSeekBar) as SeekBar
        assertEquals(Color.WHITE, seekBar.progressTintList!!.defaultColor)
        assertEquals(activity.getColor(R.color.primaryColor), seekBar.progressBackgroundTintList!!.defaultColor)
        // A null dimensionRatio means the image container is not locked to an aspect ratio.
        assertNull((activity.view(R.id.imageContainer).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
    }

    @Test
    fun loadsNothingFromABadShareAndRefusesAnyOtherStart() {
        // A share whose type is not an image, and a share with no stream, both start the screen
        // but load nothing.
        assertNull(startWithShare(photo(), "text/plain").loadedImage())
        assertNull(startWithShare(null).loadedImage())
        // A launcher-style ACTION_MAIN start throws from setup.
        val error = assertThrows(IllegalStateException::class.java) {
            buildActivity(GalleryImageActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        }
        assertEquals("Should only be started with an image", error.message)
    }

    @Test
    fun effectButtonCyclesTheEffectsAndKeepsTheirFilters() {
        val activity = startWithShare(photo())
        // Kept so the test can show that after a full cycle of three clicks the same filter object
        // returns, with its gains intact.
        val colourNegative = activity.filters[1]
        activity.view(R.id.effectButton).performClick()
        assertTrue(activity.filters[1] is GPUImageColorInvertFilter && activity.filters[2] is GPUImageExposureFilter)
        activity.view(R.id.effectButton).performClick()
        // The third effect is a lone RGB filter, not a group, so the filters helper cannot be used
        // here.
        assertTrue(activity.gpuImageView.filter is GPUImageRGBFilter)
        activity.view(R.id.effectButton).performClick()
        assertSame(colourNegative, activity.filters[1])
    }

    @Test
    fun seekBarTunesTheCurrentEffect() {
        val activity = startWithShare(photo())
        val seekBar = activity.view(R.id.adjustSeekBar) as SeekBar
        // Setting progress calls the change listener directly, so no drag is needed. At 150, red
        // goes from 1.95 to 2.05 and blue from 0.8 to 0.7, while green stays 1.15.
        seekBar.progress = 150
        assertEquals(listOf(2.05f, 1.15f, 0.7f), gains(activity.filters[1]))
        activity.view(R.id.effectButton).performClick()
        // Each effect maps the same bar onto its own parameter; for the exposure effect, 0 gives
        // -1.0.
        seekBar.progress = 0
        assertEquals(-1.0f, getField(activity.filters[2], "exposure"), 0f)
        activity.view(R.id.effectButton).performClick()
        seekBar.progress = 200
        assertEquals(listOf(1.2f, 1.0f, 0.8f), gains(activity.gpuImageView.filter))
    }

    @Test
    fun pickerRestartsTheScreenOnAChosenPhotoOnly() {
        val shared = photo()
        val activity = startWithShare(shared)
        activity.view(R.id.pickButton).performClick()
        // The picker intent is kept and reused below as the request being answered, since
        // receiveResult matches requests by their intent.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        assertEquals("image/*", picker.type)
        // A cancelled pick leaves the screen running and only logs under the PhotoPicker tag.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("PhotoPicker").any { it.msg == "No media selected" })

        activity.view(R.id.pickButton).performClick()
        // The chosen photo is 30x40, portrait, so it can be told apart from the 40x30 shared one.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo(30, 40)))
        assertTrue(activity.isFinishing)
        // The chosen portrait photo wins over the shared landscape one.
        val restart = shadowOf(activity).nextStartedActivity.setAction(Intent.ACTION_SEND).setType("image/png")
        val image = buildActivity(GalleryImageActivity::class.java, restart.putExtra(Intent.EXTRA_STREAM, shared)).setup().get().loadedImage()!!
        assertTrue(image.height > image.width)
    }

    /** Presses Save and answers the document request; returns the temp file. */
    private fun save(activity: Activity, resultCode: Int, document: File? = null): File {
        activity.view(R.id.saveButton).performClick()
        // Save must start a for-result request with code 200, the code that
        // ImageStore.saveToGallery uses.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(200, request.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // single() asserts that the press left exactly one file in the cache directory: the temp
        // JPEG.
        val temp = activity.cacheDir.listFiles()!!.single()
        // With no document, the result carries no data intent.
        shadowOf(activity).receiveResult(request.intent, resultCode, document?.let { Intent().setData(Uri.fromFile(it)) })
        return temp
    }

    @Test
    fun saveWritesATempJpegAndHandsTheChosenDocumentOn() {
        val activity = startWithShare(photo())
        val document = File(folder.root, "saved.jpg")
        val temp = save(activity, Activity.RESULT_OK, document)
        // The first two bytes, read as one big-endian number, must be 0xFFD8, the JPEG
        // start-of-image marker: (0xFF shl 8) or 0xD8.
        assertEquals(0xFFD8, temp.inputStream().use { it.read() shl 8 or it.read() })
        // An OK result starts SaveImageActivity, handing on both locations as URI strings.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SaveImageActivity::class.java.name, next.component!!.className)
        assertEquals(Uri.fromFile(document).toString(), next.getStringExtra("FilteredPath"))
        assertEquals(Uri.fromFile(temp).toString(), next.getStringExtra("TempPath"))
        assertEquals("COLOR_NEGATIVE", next.getStringExtra("com.calletix.EFFECT"))
        assertEquals(activity.title, next.getCharSequenceExtra("com.calletix.TITLE"))
        assertEquals("gallery", next.getStringExtra("com.calletix.ORIGIN"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveScreenWritesTheDocumentAndShowsIt() {
        val activity = startWithShare(photo())
        val document = File(folder.root, "saved.jpg")
        val temp = save(activity, Activity.RESULT_OK, document)
        val jpeg = temp.readBytes()
        // recreate() destroys the save screen and rebuilds it with saved state. The first pass
        // copies the temp file into the document and deletes the temp file; the second reads the
        // document back.
        val screen = buildActivity(SaveImageActivity::class.java, shadowOf(activity).nextStartedActivity).setup().recreate().get()
        // The document must match, byte for byte, the temp JPEG read before the save screen ran.
        assertArrayEquals(jpeg, document.readBytes())
        assertFalse(temp.exists())
        assertEquals(activity.title, screen.title)
        // The save screen's only content is an ImageView, the first child of android.R.id.content;
        // a non-null drawable shows the decode worked.
        assertNotNull((screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView).drawable)
    }

    @Test
    fun cancelledSaveDeletesTheTempFile() {
        // The returned temp file was made by the press, and a cancel must delete it.
        assertFalse(save(startWithShare(photo()), Activity.RESULT_CANCELED).exists())
    }

    @Test
    fun savesNothingWithoutAPhoto() {
        // With nothing loaded, Save must stop before createUri, which throws on a null bitmap, so
        // the cache stays empty.
        val activity = startWithShare(null)
        activity.view(R.id.saveButton).performClick()
        assertEquals(0, activity.cacheDir.listFiles()!!.size)
        assertTrue(ShadowLog.getLogs().any { it.msg == "uri is null" })
    }
}

/** The README's start command: shares the image file that -Dimage names and prints what the screen holds. */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        // -Dimage must name a file; if the property is unset, File(null) throws
        // NullPointerException.
        val activity = startWithShare(Uri.fromFile(File(System.getProperty("image"))), "image/*")
        val image = activity.loadedImage()
        val filters = activity.filters.map { it.javaClass.simpleName }
        // The sizes print as null when nothing loaded.
        println("image: ${image?.width}x${image?.height}, filters: $filters")
    }
}
