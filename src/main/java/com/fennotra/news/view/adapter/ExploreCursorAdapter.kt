/*
 * Binds a list of ResourceHelper items into list rows showing a title, an optional m:ss duration,
 * an image and a save control. getView reuses each row through a ViewHolder kept in the row's tag.
 * It fills the row and calls updateSaveLayout once, then again on every emission of the resource's
 * subscribeOnLoading stream, so the save control follows loadingState. A row click posts
 * ExploreItemClicked with the resource id on the bus. disposeAll is the teardown step.
 */
package com.fennotra.news.view.adapter

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.ExploreItemClicked
import io.reactivex.disposables.Disposable

class ExploreCursorAdapter(private val mContext: Context, private val resources: ArrayList<ResourceHelper>?, private val fromCached: Boolean?) : BaseAdapter() {
    private val mLayoutInflater = LayoutInflater.from(mContext)
    private val disposables = HashMap<Int, Disposable>()

    override fun getCount(): Int {
        // A null list counts as empty, so no rows are requested.
        return resources?.size ?: 0
    }

    override fun getItem(position: Int): ResourceHelper {
        // Unlike getView, this has no guard: it throws when the list is null or the position is
        // out of range.
        val resourceHelper = resources!!.get(position)
        return resourceHelper
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, oldConvertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var convertView = oldConvertView
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.adapter_explore_content_item, parent, false)
            holder = ViewHolder()
            holder.image = convertView.findViewById(R.id.practice_resource_image)
            holder.title = convertView.findViewById(R.id.practice_resource_title)
            holder.duration = convertView.findViewById(R.id.practice_resource_duration)
            holder.saveLayout= convertView.findViewById(R.id.save_layout)
            holder.saveButton= convertView.findViewById(R.id.save_button)
            holder.saveProgress = convertView.findViewById(R.id.save_progress)
            convertView.tag = holder
        } else {
            // A recycled row carries the ViewHolder that was stored in its tag when it was
            // inflated.
            holder = oldConvertView!!.tag as ViewHolder
        }


        // A position past the current end of the list gets the row back without binding it.
        if(position >= resources!!.size){
            return convertView!!
        }

        val resource = resources!!.getOrNull(position)

        // A null entry triggers notifyDataSetChanged, and the row is returned as it was.
        if (resource == null) {
            notifyDataSetChanged()
            return convertView!!
        }
        holder.title.text = resource.title

        // A duration of exactly zero hides the label. Any other value is shown through
        // formatDuration.
        if (resource.duration == 0.0) {
            holder.duration.visibility = View.GONE
        } else {
            holder.duration.visibility = View.VISIBLE
            holder.duration.text = formatDuration(resource)
        }


        // Setting the gradient first clears the picture left by the row's previous item before
        // setPhotoUrl gets the view.
        holder.image.setImageResource(R.drawable.gradient)
        resource.setPhotoUrl(holder.image)

        updateSaveLayout(resource, holder)

        // Disposing the old subscription stops updates from the row's previous resource from
        // rewriting this recycled row.
        holder.disposable?.dispose()
        // The error handler is empty, so a failing stream leaves the save control in its last
        // state.
        holder.disposable = resource.subscribeOnLoading.subscribe({
            updateSaveLayout(resource, holder)
        }, {
        })


        // The listener is replaced on every bind, so a click always sends the id of the resource
        // currently shown.
        convertView!!.setOnClickListener {
            BusProvider.post(ExploreItemClicked(resource.id))
        }
        return convertView
    }

    /**
     * The views are set only when a row is inflated. disposable holds the row's current loading
     * subscription.
     */
    class ViewHolder {
        lateinit var image: ImageView
        lateinit var title: TextView
        lateinit var duration: TextView
        lateinit var saveLayout: View
        lateinit var saveButton: ImageButton
        lateinit var saveProgress: ProgressBar
        var disposable: Disposable? = null

    }

    /**
     * Every branch sets its own listener and both visibilities, so a recycled row never keeps the
     * previous item's button action or state.
     */
    private fun updateSaveLayout(resource: ResourceHelper, holder: ViewHolder) {

        // States 0 and 4 mean the resource is already saved, 1 means it is being saved
        if (resource.loadingState == 0 || resource.loadingState == 4) {
            holder.saveButton.setOnClickListener {
                resource.deleteIt()
            }
            holder.saveProgress.visibility = View.GONE
            holder.saveButton.visibility = View.VISIBLE
            holder.saveButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.saved))
        } else if (resource.loadingState == 1) {
            holder.saveButton.setOnClickListener { }
            holder.saveProgress.visibility = View.VISIBLE
            holder.saveButton.visibility = View.GONE
        } else {
            // Without write-storage permission the save button shows the save icon with no action,
            // and a toast is shown each time the row is bound.
            if (PermissionChecker.checkCallingOrSelfPermission(mContext,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
                holder.saveButton.setOnClickListener { }
                holder.saveProgress.visibility = View.GONE
                holder.saveButton.visibility = View.VISIBLE
                holder.saveButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.save))
                val toast = Toast.makeText(mContext,"You should grant write external storage permission to cache lessons",Toast.LENGTH_SHORT)
                toast.show()
                return
            }
                // In any other state, with permission granted, tapping the save icon calls
                // cacheIt.
                holder.saveButton.setOnClickListener {
                    resource.cacheIt()
                }
                holder.saveProgress.visibility = View.GONE
                holder.saveButton.visibility = View.VISIBLE
                holder.saveButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.save))
            }
    }

    private fun formatDuration(resource: ResourceHelper): String {
        // The duration is cut to whole seconds and minutes are not wrapped into hours. For
        // example, 125.7 becomes 125, which gives 2:05, and 3725 gives 62:05.
        val minutes = resource.duration.toInt() / 60
        val seconds = resource.duration.toInt() % 60
        // Seconds below 10 get a leading zero, so 5 becomes 05.
        val secondsString = if (seconds < 10) "0" + seconds else seconds.toString()
        return minutes.toString() + ":" + secondsString
    }

    /**
     * Calls unsubscribe on every resource, then disposes every entry in the disposables map that
     * is not already disposed.
     */
    fun disposeAll() {
        resources?.forEach { it.unsubscribe() }

        disposables.values.forEach {
            if (it.isDisposed.not()) {
                it.dispose()
            }
        }
    }
}
