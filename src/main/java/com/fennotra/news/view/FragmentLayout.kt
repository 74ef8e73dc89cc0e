/*
 * A FrameLayout that, once attached to a window, fills itself with a new SideNavFragment through
 * the host activity's fragment manager, so a layout file alone can place the side navigation.
 */
package com.fennotra.news.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.fennotra.news.view.fragment.SideNavFragment

class FragmentLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val containerId = id
        // commitNow runs at once. Any exception, such as a context that is not an
        // AppCompatActivity, is swallowed and leaves the frame empty.
        try {
        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
            .replace(containerId, SideNavFragment())
            .commitNow()
        } catch (exc: Exception) {
        }
    }
}
