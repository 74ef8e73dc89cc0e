/*
 * Shows group classes in a RecyclerView fed page by page from the groupClasses request.
 * loadNextPage is called once on create and again by the scroll listener. The loading and
 * lastPageLoaded flags keep at most one request going and stop further requests after a short
 * page. While the activity is resumed, a Timer runs the adapter's timer task.
 */
package com.fennotra.news.view.groupclass

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.view.activity.ActionBarFragmentActivity
import java.util.Timer

/**
 * Lists the group classes open for reservation, a page at a time as the list is scrolled. Each
 * card (Holder) reserves, cancels or joins its class; reserved classes become joinable once their
 * joining window opens, which a timer checks while the screen is shown.
 */
class GroupClassActivity : ActionBarFragmentActivity() {

    private lateinit var adapter: GroupClassAdapter
    private lateinit var list: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var progress: ProgressBar

    private var timer: Timer? = null
    private var loading = false
    private var lastPageLoaded = false
    private var offset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing after super.onCreate, no views or adapter are set
        // up.
        if (isFinishing) return
        setContentView(R.layout.activity_group_class)
        title = getString(R.string.classes_group_classes_title)

        list = findViewById(R.id.group_class_list)
        emptyView = findViewById(R.id.group_class_empty)
        progress = findViewById(R.id.group_class_progress)

        adapter = GroupClassAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // With 20 items loaded and PRELOAD at 3, scrolling to position 17 or beyond asks for
            // the next page; repeated calls are stopped by the guard in loadNextPage.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for when the end of the list comes near.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - PRELOAD) loadNextPage()
            }
        })

        loadNextPage()
    }

    override fun onResume() {
        super.onResume()
        // A fresh Timer is made each time, since the one cancelled in onPause cannot be reused.
        // The task runs at once and then every JOIN_CHECK_MILLIS on the timer's own thread.
        timer = Timer().apply { schedule(adapter.createTimer(), 0, JOIN_CHECK_MILLIS) }
    }

    override fun onPause() {
        timer?.cancel()
        timer = null
        super.onPause()
    }

    private fun loadNextPage() {
        if (loading || lastPageLoaded) return
        loading = true
        progress.visibility = View.VISIBLE
        this.executeRequest(
                Interactors.client.groupClasses(PAGE_SIZE, offset),
                { page ->
                    loading = false
                    progress.visibility = View.GONE
                    val classes = page?.results ?: emptyList()
                    // offset counts the items received so far, so the next request starts after
                    // them.
                    offset += classes.size
                    // A full page of 20 means more may follow; a page of 13, an empty page or a
                    // missing page marks the end.
                    lastPageLoaded = classes.size < PAGE_SIZE
                    adapter.add(classes)
                    showEmpty()
                },
                { _ ->
                    loading = false
                    // Clearing the loading flag lets the next scroll try again.
                    progress.visibility = View.GONE
                    emptyView.setText(R.string.failedToConnect)
                    showEmpty()
                })
    }

    private fun showEmpty() {
        emptyView.visibility = if (adapter.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val PAGE_SIZE = 20
        private const val PRELOAD = 3
        private const val JOIN_CHECK_MILLIS = 30_000L
    }
}
