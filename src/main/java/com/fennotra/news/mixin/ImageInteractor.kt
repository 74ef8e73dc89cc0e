/*
 * Loads an image url into an ImageView with Picasso, skipping null or empty urls and chaining
 * optional crop, circle and fit options.
 */
package com.fennotra.news.mixin

import android.widget.ImageView
import com.squareup.picasso.Picasso

object ImageInteractor {
    fun setImage(url: String?, into: ImageView, centerCrop: Boolean = false, rounded: Boolean = false, fit: Boolean = false) {
        if (!url.isNullOrEmpty()) {
            var request = Picasso.get().load(url)
            if (centerCrop) {
                // Picasso's centerCrop needs a target size, so fit is applied with it.
                request = request.fit().centerCrop()
            }
            if (rounded) {
                request = request.transform(CircleTransform())
            }
            if (fit) {
                request = request.fit()
            }
            request.into(into)
        }
    }

}
