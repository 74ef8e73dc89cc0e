/*
 * Shows a list of features as cards, each with an image, a background tinted with the feature's
 * color, a title and a description that starts hidden. Tapping a card toggles its description, and
 * the adapter remembers the last expanded description view so that opening one card closes the one
 * opened before.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.model.VoxyFeature

import org.jetbrains.anko.sdk27.coroutines.onClick

class OrientationAdapter(val context: Context, val features: List<VoxyFeature>) :
    RecyclerView.Adapter<OrientationAdapter.Holder>() {

    override fun getItemCount() = features.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.needs_analysis_orientation_card, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val feature = features[position]

        ImageInteractor.setImage(feature.imageUrl, holder.image, true)

        // Throws if getDrawable returns null, and Color.parseColor throws IllegalArgumentException
        // when feature.color is not a color string it accepts, such as "#RRGGBB" or a color name.
        val drawable = context.getDrawable(R.drawable.btn_secondary_shaped)!!
        drawable.setTint(Color.parseColor(feature.color))
        holder.background.background = drawable

        holder.title.text = feature.name

        holder.description.text = feature.description
        // Collapsed on each bind so that a recycled holder starts closed rather than keeping a
        // description left open for an earlier item.
        holder.description.visibility = View.GONE

        // The listener is set again on each bind and captures this holder, so it toggles whatever
        // item the holder shows when the click happens.
        holder.background.onClick {
            onHolderClick(holder)
        }
    }

    // Expands the clicked description and collapses the one opened before
    private fun onHolderClick(holder: Holder) {
        // For example, opening card B while card A is open hides A's description, shows B's and
        // stores B's view.
        if (holder.description.visibility == View.GONE) {
            openedHolder?.visibility = View.GONE
            holder.description.visibility = View.VISIBLE
            openedHolder = holder.description
        } else {
            holder.description.visibility = View.GONE
        }
    }

    /**
     * Holds the last expanded description view, not a holder. It is null until the first expansion
     * and still points to that view after the view is collapsed, where hiding it again changes
     * nothing.
     */
    var openedHolder: View? = null

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.image)
        val background: FrameLayout = v.findViewById(R.id.item_background)
        val title: TextView = v.findViewById(R.id.title)
        val description: TextView = v.findViewById(R.id.description)
    }
}
