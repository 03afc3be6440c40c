/*
 * Shows one image in a GPU-filtered view, cycles it through three colour effects, lets a seek bar
 * fine-tune the current effect, and saves the filtered bitmap. The image comes either from a
 * "com.calletix.uri" string extra, set when the photo picker restarts the activity, or from an
 * ACTION_SEND image share; any other start throws. applyFilter advances the shared `effect` state
 * and installs a filter chain built around long-lived filter instances, which the seek bar
 * listener then mutates before asking for a re-render. Saving records `tempPath`; a later result
 * with request code 200 forwards everything to SaveImageActivity, while a cancelled result deletes
 * the temporary files.
 */
package com.calletix.android

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.SeekBar
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.IntentCompat
import androidx.core.content.res.ResourcesCompat
import com.calletix.android.databinding.ActivityGalleryImageBinding
import com.calletix.android.logging.AppLog
import com.calletix.android.util.ImageEffects.Effect
import com.calletix.android.util.ImageStore
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import java.text.SimpleDateFormat
import java.util.Locale

class GalleryImageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGalleryImageBinding

    /**
     * Kept as fields so the seek bar can change exposure on the same instances that the active
     * filter group holds.
     */
    private val blackWhiteFilter = GPUImageExposureFilter(0.0f)
    private val negativeFilter = GPUImageExposureFilter(0.0f)
    /**
     * These starting gains match the seek bar's midpoint: progress 100 gives an offset of 0, so
     * red stays 1.95 and blue stays 0.8.
     */
    private val colorNegativeFilterA = GPUImageRGBFilter().apply {
        setRed(1.95f)
        setGreen(1.15f)
        setBlue(0.8f)
    }
    private val colorNegativeFilterB = GPUImageRGBFilter().apply {
        setRed(1.95f)
        setGreen(1.15f)
        setBlue(0.8f)
    }
    /**
     * The seek bar moves red and blue around 1.0 for these, so progress 100 leaves the image
     * unchanged.
     */
    private val colorPositiveFilterA = GPUImageRGBFilter()
    private val colorPositiveFilterB = GPUImageRGBFilter()
    private var tempPath: String? = null // Uri of the temporary output image, deleted if saving is cancelled
    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires.
     */
    private val photoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            restartWithUri(this, uri)
        }

    /**
     * Opens the picked image by finishing this instance and starting a fresh one with the URI as a
     * string extra, which onCreate checks first; a null URI means the picker was dismissed, and
     * the current image stays.
     */
    private fun restartWithUri(activity: GalleryImageActivity, uri: Uri?) {
        if (uri != null) {
            AppLog.log("PhotoPicker Selected URI: $uri" )
            val intent  = Intent(activity.applicationContext, GalleryImageActivity::class.java)
            intent.putExtra("com.calletix.uri", uri.toString())
            activity.finish()
            activity.startActivity(intent)
        } else {
            AppLog.log("PhotoPicker", "No media selected")
        }
    }

    /**
     * Removes the container's aspect-ratio constraint so its size is no longer tied to a fixed
     * ratio.
     */
    private fun clearImageConstraint() {
        val layoutParams =
            binding.imageContainer.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = null

        binding.imageContainer.layoutParams = layoutParams
    }

    private fun setupSeekBar() {
        binding.adjustSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the filters of the current effect change; the others keep their last values
                // until their effect comes round again.
                when (effect) {
                    Effect.BW_NEGATIVE -> {
                        // Maps progress to exposure around 0: progress 100 gives 0.0, 150 gives
                        // 0.5, and 0 gives -1.0.
                        val exposure = (progress - 100) / 100.0f
                        blackWhiteFilter.setExposure(exposure)
                        negativeFilter.setExposure(exposure)
                    }
                    Effect.COLOR_NEGATIVE -> {
                        // Maps progress to an offset of -0.2 to +0.2 around 0 for the range 0 to
                        // 200: progress 100 gives 0.0, and 150 gives 150/200*0.4-0.2 = 0.1, so red
                        // becomes 2.05 and blue 0.7.
                        val value = (progress / 2.0f / 100.0f * 0.4f) - 0.2f

                        colorNegativeFilterA.setRed(1.95f + value)
                        colorNegativeFilterA.setBlue(0.8f - value)

                        colorNegativeFilterB.setRed(1.95f + value)
                        colorNegativeFilterB.setBlue(0.8f - value)
                    }
                    Effect.COLOR_POSITIVE -> {
                        val value = (progress / 2.0f / 100.0f * 0.4f) - 0.2f

                        colorPositiveFilterA.setRed(1.0f + value)
                        colorPositiveFilterA.setBlue(1.0f - value)

                        colorPositiveFilterB.setRed(1.0f + value)
                        colorPositiveFilterB.setBlue(1.0f - value)
                    }
                }

                // The filters are changed in place, so the view must be told to draw again to show
                // the new values.
                binding.gpuImageView.requestRender()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * Requires `binding` to be inflated already, because every step here reads views from it.
     */
    private fun applyThemeColors() {
        clearImageConstraint()
        binding.controlPanel.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.pictoRed, null))
        with (binding.adjustSeekBar) {
            progressTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.white, null))
            thumbTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.white, null))
            progressBackgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.primaryColor, null))
        }
        binding.saveButton.run {
            setBackgroundColor(ResourcesCompat.getColor(resources, R.color.pictoRed, null))
            imageTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.white, null))
        }
        binding.pickButton.run {
            setBackgroundColor(ResourcesCompat.getColor(resources, R.color.pictoRed, null))
            imageTintList = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.white, null))
        }
    }

    fun loadSharedImage(intent: Intent) {
        // Reads the shared stream URI; if the share carries none, the view is left without an
        // image.
        val imageUri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)

        if (imageUri != null) {
            binding.gpuImageView.run {
                setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
                setImage(imageUri)
            }
        }
    }

    /**
     * Renders the view's current image with the active filter into a bitmap and hands it to
     * ImageStore; a NullPointerException along the way yields null instead of crashing the click
     * handler.
     */
    fun createOutputUri(): Uri? {
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
        val date = sdf.format(System.currentTimeMillis())
        val fileName = "$date.jpg"
        AppLog.log("##### fileName: $fileName")

        var uri: Uri?
        try {
            val filteredImage: Bitmap? = binding.gpuImageView.getGPUImage()?.getBitmapWithFilterApplied()
            uri = ImageStore.createUri(filteredImage, this)
        } catch (e: NullPointerException) {
            uri = null
        }

        return uri
    }

    fun bindPickButton() {
        binding.pickButton.setOnClickListener {
            photoPickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    fun bindApplyButton() {
        binding.effectButton.setOnClickListener {
            applyFilter()
        }
    }

    /**
     * After a save starts, the URI stays in `tempPath` so that onActivityResult can pass it on or
     * delete it.
     */
    fun bindSaveButton() {
        binding.saveButton.setOnClickListener {
            val outputUri: Uri? = createOutputUri()

            // Save the path for later
            tempPath = outputUri.toString()

            if (outputUri != null)
                ImageStore.saveToGallery(outputUri, this)
            else {
                AppLog.log("uri is null")
            }

        }
    }

    private lateinit var effect: Effect
    /**
     * Reads the lateinit `effect` before assigning it, so `effect` must already be set; onCreate
     * does this. Each call advances one step in the cycle COLOR_POSITIVE → COLOR_NEGATIVE →
     * BW_NEGATIVE → COLOR_POSITIVE.
     */
    fun applyFilter() {
        effect = when (effect) {
            Effect.COLOR_POSITIVE -> {
                Effect.COLOR_NEGATIVE
            }
            Effect.COLOR_NEGATIVE -> {
                Effect.BW_NEGATIVE
            }
            Effect.BW_NEGATIVE -> {
                Effect.COLOR_POSITIVE
            }
        }

        // A new group is built on each call, but it wraps the shared tuned instances, so earlier
        // seek bar settings carry over.
        val gpuFilter = when (effect) {
            Effect.COLOR_POSITIVE -> colorPositiveFilterA
            Effect.BW_NEGATIVE -> GPUImageFilterGroup(listOf(
                GPUImageGrayscaleFilter(),
                GPUImageColorInvertFilter(),
                blackWhiteFilter,
            ))
            Effect.COLOR_NEGATIVE -> GPUImageFilterGroup(listOf(
                GPUImageColorInvertFilter(),
                colorNegativeFilterA,
            ))
        }

        binding.gpuImageView.setFilter(gpuFilter)
    }

    /**
     * Request code 200 with RESULT_OK must carry data, because `data` is force-unwrapped; any
     * other OK request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.log("onActivityResult: %d", resultCode)
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                val outputUri = data!!.data
                AppLog.log("outputUri: %s", outputUri.toString())

                // Passes the saved image, the temporary path, the effect name, the title and the
                // origin "gallery", then closes this screen.
                val intent = Intent(this, SaveImageActivity::class.java).apply {
                    putExtra("FilteredPath", outputUri.toString())

                    putExtra("TempPath", tempPath)
                    putExtra("com.calletix.EFFECT", effect.name)
                    putExtra("com.calletix.TITLE", this@GalleryImageActivity.title)
                    putExtra("com.calletix.ORIGIN", "gallery")
                }

                startActivity(intent)
                finish()
            }
        } else {
            // Only an explicit cancel cleans up; other non-OK codes leave the temporary files in
            // place.
            if (resultCode == RESULT_CANCELED) {
                // Saving was cancelled, so delete the temporary file
                AppLog.log("Cancelled DS. Let's delete the temp files.")
                ImageStore.deleteTempFiles(tempPath, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding has to exist before the helpers below run, because each of them touches
        // views through it.
        binding = ActivityGalleryImageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        applyThemeColors()
        setupSeekBar()
        bindSaveButton()
        bindApplyButton()
        bindPickButton()

        // A URI extra from the picker restart takes precedence over the intent's action.
        val photoUri = intent.getStringExtra("com.calletix.uri")
        if (photoUri != null) {
            binding.gpuImageView.run {
                setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
                setImage(Uri.parse(photoUri))
            }
        } else {
            when (intent?.action) {
                Intent.ACTION_SEND -> {
                    // A SEND intent with a non-image type is accepted but loads nothing.
                    if (intent.type?.startsWith("image/") == true) {
                        loadSharedImage(intent)
                    }
                }
                else -> throw IllegalStateException("Should only be started with an image")
            }
        }

        // Starts at COLOR_POSITIVE because applyFilter advances one step first, so the first
        // effect shown is COLOR_NEGATIVE.
        effect = Effect.COLOR_POSITIVE
        applyFilter()
    }
}
