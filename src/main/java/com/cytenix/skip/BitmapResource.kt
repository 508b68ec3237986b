package com.cytenix.skip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat

class BitmapResource {
    var restart:Bitmap
    var switchCamera:Bitmap
    var settings:Bitmap
    /**
     * Each icon is rasterized into a fixed 128x128 ARGB_8888 bitmap, which takes 128*128*4 =
     * 65,536 bytes.
     */
    constructor(context: Context){
        var drawable= ContextCompat.getDrawable(context,R.drawable.ic_restart)
        restart=Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888)
        var canvas= Canvas(restart)
        // The bounds cover the whole canvas, so the drawable scales to fill the bitmap. The !!
        // throws if the resource cannot be loaded.
        drawable!!.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)

        drawable= ContextCompat.getDrawable(context, R.drawable.ic_switch_camera)
        switchCamera=Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888)
        canvas= Canvas(switchCamera)
        drawable!!.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)

        drawable= ContextCompat.getDrawable(context, R.drawable.ic_settings)
        settings=Bitmap.createBitmap(128,128, Bitmap.Config.ARGB_8888)
        canvas= Canvas(settings)
        drawable!!.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        drawable.draw(canvas)
    }
}
