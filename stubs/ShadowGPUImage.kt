/*
 * Stand-in for the GPU, which Robolectric lacks: reports OpenGL ES 2 and hands back the loaded
 * image unrendered where a device would render it through the filters.
 */
package stubs

import android.content.Context
import android.graphics.Bitmap
import jp.co.cyberagent.android.gpuimage.GPUImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(GPUImage::class)
class ShadowGPUImage {
    @RealObject
    private lateinit var realImage: GPUImage

    /**
     * Real GPUImage throws on construction without OpenGL ES 2; here always true.
     */
    @Implementation
    fun supportsOpenGLES2(context: Context) = true

    @Implementation
    fun getBitmapWithFilterApplied(): Bitmap? = ReflectionHelpers.getField(realImage, "currentBitmap")
}
