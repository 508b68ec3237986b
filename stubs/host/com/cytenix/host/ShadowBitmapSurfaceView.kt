// Stand-in for the display behind a SurfaceView, which Robolectric leaves empty (its holder's
// lockCanvas() always returns null): a holder backed by a bitmap of the view's size, so frames are
// drawn and can be looked at. Registered in src/test/resources/robolectric.properties.
package com.cytenix.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.locks.ReentrantLock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class ShadowBitmapSurfaceView : ShadowSurfaceView() {
    private val holder = BitmapHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    /**
     * A copy of what was last posted, or null before the first frame.
     */
    fun frame(): Bitmap? = holder.posted()

    inner class BitmapHolder : FakeSurfaceHolder() {
        private val lock = ReentrantLock()
        private var bitmap: Bitmap? = null

        /**
         * Null while the view has no size, as before a surface exists; otherwise the canvas is
         * held by one drawer at a time until unlockCanvasAndPost.
         */
        override fun lockCanvas(): Canvas? {
            val width = realView.width
            val height = realView.height
            if (width <= 0 || height <= 0) return null
            lock.lock()
            if (bitmap?.width != width || bitmap?.height != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }
            return Canvas(bitmap!!)
        }

        override fun lockCanvas(dirty: Rect?): Canvas? = lockCanvas()

        override fun unlockCanvasAndPost(canvas: Canvas) {
            if (lock.isHeldByCurrentThread) lock.unlock()
        }

        fun posted(): Bitmap? {
            lock.lock()
            try {
                return bitmap?.copy(Bitmap.Config.ARGB_8888, false)
            } finally {
                lock.unlock()
            }
        }
    }
}
