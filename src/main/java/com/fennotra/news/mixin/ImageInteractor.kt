package com.fennotra.news.mixin

import android.widget.ImageView
import com.squareup.picasso.Picasso

object ImageInteractor {
    fun setImage(url: String?, into: ImageView, centerCrop: Boolean = false, rounded: Boolean = false, fit: Boolean = false) {
        // A null or empty url leaves the view unchanged, and no request is made.
        if (!url.isNullOrEmpty()) {
            var crafter = Picasso.get().load(url)
            // centerCrop needs a target size, so fit() is applied with it.
            if (centerCrop) {
                crafter = crafter.fit().centerCrop()
            }
            if (rounded) {
                crafter = crafter.transform(CircleTransform())
            }
            if (fit) {
                crafter = crafter.fit()
            }
            crafter.into(into)
        }
    }

}
