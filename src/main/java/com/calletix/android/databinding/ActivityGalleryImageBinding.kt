/*
 * Inflates the gallery layout with no parent and looks up each view once, when the binding is
 * built, so the properties hold fixed references from then on. The private constructor leaves
 * inflate as the only way to get a binding.
 */
package com.calletix.android.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.calletix.android.R
import jp.co.cyberagent.android.gpuimage.GPUImageView

/** The view binding of activity_gallery_image.xml, as Android's view-binding generator would make it. */
class ActivityGalleryImageBinding private constructor(val root: ConstraintLayout) {
    /**
     * Each lookup uses !!, so a layout that lacks any of these ids fails with NullPointerException
     * at inflate time rather than on first use.
     */
    val imageContainer = root.findViewById<FrameLayout>(R.id.imageContainer)!!
    val gpuImageView = root.findViewById<GPUImageView>(R.id.gpuImageView)!!
    val controlPanel = root.findViewById<LinearLayout>(R.id.controlPanel)!!
    val adjustSeekBar = root.findViewById<SeekBar>(R.id.adjustSeekBar)!!
    val effectButton = root.findViewById<Button>(R.id.effectButton)!!
    val pickButton = root.findViewById<ImageButton>(R.id.pickButton)!!
    val saveButton = root.findViewById<ImageButton>(R.id.saveButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityGalleryImageBinding(
            inflater.inflate(R.layout.activity_gallery_image, null, false) as ConstraintLayout)
    }
}
