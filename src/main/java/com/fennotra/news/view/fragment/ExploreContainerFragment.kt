/*
 * Shows the explore screen as a tab strip above a child container that holds one ExploreFragment
 * at a time, built from the current category and search text. Event-bus subscriptions made in
 * onCreate drive the flow: connectivity changes rebuild the tabs, and item or lesson events either
 * show an access dialog or load a practice resource and open ExploreSequenceActivity. Tab
 * selection and search submission both go through replaceFragment, which records the category in
 * lastTab so a later search can reload the same category. updateTabLayout needs tabLayout, which
 * is assigned in onCreateView.
 */
package com.fennotra.news.view.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.tabs.TabLayout
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.ExploreItemClicked
import com.fennotra.news.model.InternetStateChanged
import com.fennotra.news.view.activity.ExploreSequenceActivity

class ExploreContainerFragment : VoxyFragment() {
    private lateinit var tabLayout: TabLayout

    var tabs: List<String> = listOf()
    /**
     * Holds the category value passed to replaceFragment, not the tab label, so it can be handed
     * straight back to replaceFragment on search submit.
     */
    private var lastTab: String = ""
    /**
     * Passed to every new ExploreFragment, so the typed text stays in effect when the user
     * switches tabs.
     */
    var userTextSearch = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The subscriptions live from onCreate, while tabLayout is only assigned in onCreateView.
        bus.subscribe(InternetStateChanged::class) {
            updateTabLayout()
        }

        bus.subscribe(ExploreItemClicked::class) {
            onExploreItemClicked(it)
        }

        bus.subscribe(CatalogEvent.SwipeRealMedia::class) {
            onSwipeRealMedia(it)
        }

        bus.subscribe(CatalogEvent.OpenLesson::class) {
            onOpenLesson(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView: View? = inflater.inflate(R.layout.fragment_explore_container, container,  false)

        tabLayout = fragmentView!!.findViewById(R.id.tab_layout)
        updateTabLayout()

        return fragmentView
    }

    private fun updateTabLayout() {
        // Online shows every category from the string array; offline shows a single downloaded
        // tab, since only local content can be browsed.
        tabs = if(NetworkHelper.isOnline()) {
            resources.getStringArray(R.array.explore_categories).toMutableList()
        } else {
            mutableListOf(getString(R.string.resource_type_downloaded))
        }

        // Clearing first keeps repeated connectivity events from stacking duplicate tabs.
        tabLayout.removeAllTabs()

        tabs.forEach { tab ->
            tabLayout.addTab(tabLayout
                    .newTab()
                    .setText(tab)
                    .setIcon(getIconToTab(tab)))
        }

        tabLayout.setTabTextColors(Color.rgb(169,169,169), ContextCompat.getColor(activity!!, R.color.primary))
        // Runs on every rebuild, and each call registers a further listener on the same TabLayout.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // tabs holds display labels, so the selected label is turned into a category value
                // through getCategory before the child fragment is built.
                val category = getCategory(tabs[tab.position])
                replaceFragment(category)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
        // The child content is reset to a default category on every rebuild, whatever tab was
        // showing before.
        if(NetworkHelper.isOnline()){
            replaceFragment(EExploreCategory.ALL_LESSONS.stringValue)
        }else{
            replaceFragment(EExploreCategory.DOWNLOADED.stringValue)
        }
    }

    /**
     * Matches on localized labels, so this must stay in step with the strings in the categories
     * array; a label with no case, such as the popular one, gets the all-media icon.
     */
    private fun getIconToTab(tab: String): Int {
        return when (tab) {
            getString(R.string.resource_type_all) -> R.drawable.ic_media_all
            getString(R.string.resource_type_conversation) -> R.drawable.ic_media_conversation
            getString(R.string.resource_type_image) -> R.drawable.ic_media_image
            getString(R.string.resource_type_news) -> R.drawable.ic_media_article
            getString(R.string.resource_type_video) -> R.drawable.ic_media_video
            getString(R.string.resource_type_downloaded) -> R.drawable.ic_media_downloaded
            else -> R.drawable.ic_media_all
        }
    }

    private fun replaceFragment(tab: String) {
        val fragment = ExploreFragment.newInstance(tab, userTextSearch)
        // commitAllowingStateLoss lets this run even after the fragment's state has been saved,
        // for example when a bus event arrives in the background, at the cost of the transaction
        // possibly not being restored.
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss()

        lastTab = tab
    }

    /**
     * A label with no match falls back to all lessons, so a renamed string silently shows every
     * lesson instead of failing.
     */
    private fun getCategory(tab: String): String {
        return when (tab) {
            getString(R.string.resource_type_all) -> EExploreCategory.ALL_LESSONS.stringValue
            getString(R.string.resource_type_popular) -> EExploreCategory.POPULAR.stringValue
            getString(R.string.resource_type_news) -> EExploreCategory.READ.stringValue
            getString(R.string.resource_type_image) -> EExploreCategory.IMAGES.stringValue
            getString(R.string.resource_type_conversation) -> EExploreCategory.CONVERSE.stringValue
            getString(R.string.resource_type_downloaded) -> EExploreCategory.DOWNLOADED.stringValue
            getString(R.string.resource_type_video) -> EExploreCategory.VIDEOS.stringValue
            else -> EExploreCategory.ALL_LESSONS.stringValue
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_explore, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val searchItem = menu.findItem(R.id.explore_search)
        // The cast is nullable, so a menu item without a SearchView action view leaves search
        // unwired.
        val searchView = searchItem.actionView as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                hideKeyboard()

                // Submitting reloads the current category with the query; lastTab is set by the
                // replaceFragment call in updateTabLayout, which runs from onCreateView.
                userTextSearch = query
                replaceFragment(lastTab)

                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing only stores the text; nothing reloads until submit or a tab change.
                userTextSearch = newText

                return true
            }

            private fun hideKeyboard() {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        })
    }

    private fun onExploreItemClicked(e: ExploreItemClicked) {
        // Without lesson access, compareBan chooses the dialog: true shows the paywall dialog,
        // false the trial-expired dialog. The lesson is then never loaded.
        if (!AppController.get().canAccessLessons) {
            if(AppController.get().compareBan) {
                val dialog = VaguePaywallDialog()
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle)
                dialog.show(fragmentManager!!.beginTransaction(), "dialog")
            } else {
                val dialog = TrialExpiredDialog.newInstance(getString(R.string.app_name), resources.getString(R.string.trialEnded), resources.getString(R.string.trialEndedCTA))
                dialog.show(fragmentManager!!, "push_dialog")
            }
        } else {
            // The resource is fetched by the clicked id, and the activity is started with the
            // fetched resource's id at offset 0 in explore mode.
            AppController.get().dataHelper.getPracticeResource(e.resId)
                .subscribe({
                    val intent = Intent(activity, ExploreSequenceActivity::class.java)
                    intent.putExtra("goal", "Explore")
                    intent.putExtra("lesson", it!!.id)
                    intent.putExtra("lessonOffset", 0)
                    intent.putExtra("explore", true)
                    startActivity(intent)
                }, {

                })
        }
    }

    private fun onSwipeRealMedia(event: CatalogEvent.SwipeRealMedia?) {
        // Offline there is only the downloaded tab, so there is nothing to scroll to.
        if(!NetworkHelper.isOnline()){
            return
        }
        // Maps the media slug to its tab position; unknown slugs go to the first tab
        val position = when(event!!.slug){
            "video" -> 1
            "conversation" -> 2
            "image" -> 3
            "article" -> 4
            else -> 0
        }
        tabLayout.setScrollPosition(position,0f,true)
    }

    private fun onOpenLesson(event: CatalogEvent.OpenLesson?) {
        // Unlike onExploreItemClicked, no access check is made before opening the lesson.
        AppController.get().dataHelper.getPracticeResource(event!!.id)
                .subscribe({
                    val intent = Intent(activity, ExploreSequenceActivity::class.java)
                    intent.putExtra("goal", "Explore")
                    intent.putExtra("lesson", it!!.id)
                    intent.putExtra("lessonOffset", 0)
                    intent.putExtra("explore", true)
                    startActivity(intent)
                }, {

                })
    }

    companion object {
        fun newInstance(): ExploreContainerFragment {
            return ExploreContainerFragment()
        }
    }
}
