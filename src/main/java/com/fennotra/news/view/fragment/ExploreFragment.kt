/*
 * Shows a grid of practice resources for one explore tab and loads them page by page as the user
 * scrolls. Loaded items live in a companion-level map keyed by tab title, so fragments with the
 * same title share one list. newInstance creates that list, onResume binds an adapter to it and
 * requests page one when it is empty, and onPause disposes requests and empties it.
 * getPracticeResources starts a load, from local storage for the "cached" tab or from the server
 * otherwise. consumeApiData appends the result, hides the loading view and clears the in-flight
 * flag.
 */
package com.fennotra.news.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.view.adapter.ExploreCursorAdapter
import io.reactivex.disposables.Disposable

class ExploreFragment : VoxyFragment() {
    private var mTabTitle: CharSequence? = null
    private var category = ""
    private var mQueryString = ""
    private lateinit var mGridView: GridView
    private var mLoadingContainer: RelativeLayout? = null
    private var mIsDownloadInProgress: Boolean = false
    private lateinit var mNoResultContainer: TextView
    /**
     * Set false once a page comes back empty, which stops scroll-driven loads until onResume
     * resets it.
     */
    private var mIsMoreLessonsAvailable = true
    private var pageRequest: Disposable? = null
    /**
     * Next server page to ask for. It is raised when a request starts and set back to the
     * requested page when that request fails or arrives while hidden, so the page is asked for
     * again.
     */
    private var mPageToRequest: Int = 1
    private var mExploreCursorAdapter: ExploreCursorAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments!!.run {
            category = getString(CATEGORY)!!
            mTabTitle = getCharSequence(KEY_TITLE)
            mQueryString = getString(KEY_QUERY)!!
            mPageToRequest = 1
        }
    }

    override val fragmentName: String get() {
        return "Explore $category"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_explore_content, container, false)

        mLoadingContainer = view.findViewById(R.id.practice_loading_container) as RelativeLayout
        mNoResultContainer = view.findViewById(R.id.explore_empty_view) as TextView
        mNoResultContainer.visibility = View.GONE
        mGridView = view.findViewById(R.id.grid_explore_grid) as GridView

        mGridView.emptyView = mNoResultContainer

        mGridView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mResourcesHashMap[mTabTitle]?.run {
                    // Paging only starts once the list holds at least PAGINATION_SIZE (10) items,
                    // so a list shorter than one full page never triggers further requests.
                    if (size >= PAGINATION_SIZE) {
                        handleOnScroll(firstVisibleItem, visibleItemCount, totalItemCount)
                    }
                }
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        // The adapter is given the shared list itself, so items that consumeApiData appends show
        // up after notifyDataSetChanged. The last argument is true only for the "cached" tab.
        mExploreCursorAdapter = ExploreCursorAdapter(AppController.get() as Context, mResourcesHashMap[mTabTitle], mTabTitle == "cached")
        mGridView.adapter = mExploreCursorAdapter

        mResourcesHashMap[mTabTitle]?.run {
            // An empty list is loaded again from the first page.
            if (isEmpty()) {
                mPageToRequest = 1
                mIsMoreLessonsAvailable = true
                getPracticeResources(mPageToRequest)
            }
        }
    }

    override fun onPause() {
        mExploreCursorAdapter?.disposeAll()
        // Each pause unsubscribes, drops the page request in flight and empties the shared list,
        // so onResume finds it empty and loads again.
        pageRequest?.dispose()
        mIsDownloadInProgress = false
        mResourcesHashMap[mTabTitle]?.let { clearData(it) }

        super.onPause()
    }

    override fun onDestroy() {
        // onPause has already disposed and emptied this title's list; disposing it again here would
        // unsubscribe the items a newer fragment of the same title has loaded into the shared list
        // meanwhile (this fragment's removal waits for its slide-out animation).
        super.onDestroy()
    }

    private fun getPracticeResources(page: Int) {
        // Scroll events arrive many times per second; this flag keeps a single request in flight
        // and is reset in consumeApiData or when a pause drops the request.
        if (!mIsDownloadInProgress) {
            mIsDownloadInProgress = true
            mLoadingContainer!!.visibility = View.VISIBLE
            mLoadingContainer!!.animation = AnimationUtils.loadAnimation(activity, R.anim.fadeinslow)

            // The cached tab is read from local storage in one go; other tabs are paged from the server.
            if (mTabTitle == "cached") {
                AppController.get().dataHelper.getPracticeResources(mQueryString)
                        .subscribe({ result ->
                            mResourcesHashMap[mTabTitle!!]?.let { clearData(it) }
                            consumeApiData(result.map { ResourceHelper(it.id) })
                        }, { })
            } else {
                // Example: onResume calls with page 1, and mPageToRequest becomes 2 before the
                // response arrives, so the next scroll asks for page 2.
                mPageToRequest++
                pageRequest = Interactors.client.getPracticeResources(category, page, PAGINATION_SIZE, mQueryString)
                        .scheduleIOUI()
                        .subscribe({ response ->
                            if (!isVisible) {
                                // A response arriving while the fragment is not visible is dropped
                                // and its page rewound.
                                mPageToRequest = page
                                consumeApiData(null)
                                return@subscribe
                            }
                            consumeApiData(response?.explore?.map { ResourceHelper(it.resource!!) })
                        }, {
                            mPageToRequest = page
                            consumeApiData(null)
                        })
            }
        }
    }

    private fun consumeApiData(resources: List<ResourceHelper>?) {
        mLoadingContainer!!.visibility = View.GONE
        mNoResultContainer.visibility = View.GONE
        // Only an empty non-null result ends paging and shows the empty view. Null, from an error
        // or a hidden fragment, leaves mIsMoreLessonsAvailable as it was.
        if (resources?.isEmpty() == true) {
            mIsMoreLessonsAvailable = false
            mNoResultContainer.visibility = View.VISIBLE
        }
        if (resources != null) {
            mResourcesHashMap[mTabTitle]?.addAll(resources)
            mExploreCursorAdapter!!.notifyDataSetChanged()
        }
        mIsDownloadInProgress = false
    }

    // Loads the next page once the user scrolls close to the end of the grid.
    private fun handleOnScroll(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Example: with 20 items and 8 visible from index 8, 20 - 16 = 4, which is at most 5, so
        // the next page is requested.
        if (totalItemCount > 0 && totalItemCount - (visibleItemCount + firstVisibleItem) <= RUNNING_LOW_ON_DATA_THRESHOLD) {
            // The cached tab is never paged, and an empty list is left to the first-page load in
            // onResume.
            if (mIsMoreLessonsAvailable && mResourcesHashMap[mTabTitle]!!.size > 0 && mTabTitle != "cached") {
                getPracticeResources(mPageToRequest)
            }
        }
    }

    private fun clearData(list: ArrayList<ResourceHelper>) {
        // Items are unsubscribed before the list is emptied. The same list object stays in the
        // map, so the adapter and later instances keep referring to it.
        list.forEach { it.unsubscribe() }
        list.clear()
    }

    companion object {
        private const val KEY_QUERY = "query"
        private const val KEY_TITLE = "title"
        private const val CATEGORY = "category"
        private const val PAGINATION_SIZE = 10
        private const val RUNNING_LOW_ON_DATA_THRESHOLD = 5

        /**
         * Shared by every instance for as long as the process lives. Its key is the tab title,
         * which newInstance sets equal to the category.
         */
        var mResourcesHashMap = HashMap<CharSequence, ArrayList<ResourceHelper>>()

        fun newInstance(category: String, query: String) = ExploreFragment().apply {
            arguments = Bundle().apply {
                putString(CATEGORY, category)
                putCharSequence(KEY_TITLE, category)
                putCharSequence(KEY_QUERY, query)
            }
            // The list is created only once per category, so a newer instance reuses the list an
            // older one may still hold.
            if (!mResourcesHashMap.containsKey(category)) {
                mResourcesHashMap[category] = ArrayList()
            }
        }
    }
}
