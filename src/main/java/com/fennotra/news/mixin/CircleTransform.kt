/*
 * Crops to the centred square, then draws that square through a BitmapShader as a circle on a new
 * bitmap.
 */
package com.fennotra.news.mixin

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Picasso transformation that crops the image to a centred circle. */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // For a 300x200 source, size is 200, x is 50 and y is 0, which cuts 50 px from each side.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val config = source.config ?: Bitmap.Config.ARGB_8888

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap may hand back source itself when the crop covers the whole image. Recycling
        // it then would free the bitmap that is still to be drawn.
        if (squared != source) {
            source.recycle()
        }

        val result = Bitmap.createBitmap(size, size, config)
        val canvas = Canvas(result)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squared.recycle()
        return result
    }

    /**
     * Picasso caches results by this key, and the key is the same for every instance.
     */
    override fun key(): String = "circle"
}
