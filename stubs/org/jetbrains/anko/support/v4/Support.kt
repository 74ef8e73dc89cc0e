// Stand-in for Anko's support helpers (org.jetbrains.anko.support.v4), which are not served here;
// written for the androidx Fragment and ViewPager the app passes.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import org.jetbrains.anko.browse

fun Fragment.browse(url: String, newTask: Boolean = false): Boolean = requireActivity().browse(url, newTask)

/** Builds a page change listener from the handlers set in [init] and adds it to the pager. */
fun ViewPager.onPageChangeListener(init: PageChangeListenerBuilder.() -> Unit) {
    addOnPageChangeListener(PageChangeListenerBuilder().apply(init))
}

/**
 * Unlike Anko's builder, only onPageSelected can take a handler; there are no setters for the
 * scroll callbacks.
 */
class PageChangeListenerBuilder : ViewPager.OnPageChangeListener {
    private var selected: ((Int) -> Unit)? = null

    fun onPageSelected(listener: (position: Int) -> Unit) { selected = listener }

    override fun onPageSelected(position: Int) { selected?.invoke(position) }
    // The app only listens for selected pages; scrolling is not handed on.
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
    override fun onPageScrollStateChanged(state: Int) = Unit
}
