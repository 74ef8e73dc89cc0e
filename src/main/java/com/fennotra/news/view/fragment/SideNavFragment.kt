/*
 * Builds the app's side navigation drawer. onCreateView inflates the menu, tints each entry's left
 * icon dark, shows the stored email on the profile entry, and offers an upgrade button only to
 * non-premium users. onActivityCreated then highlights the entry that belongs to the hosting
 * activity and picks cobranded or default branding for the current group. Visibility of the group
 * class, word bank and private tutoring entries follows a Features object. That object comes from
 * the cache on every resume and from each EnabledFeaturesLoaded event on the bus, and
 * onActivityCreated and later steps read the view that onCreateView returned.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.squareup.picasso.Picasso
import com.fennotra.news.AppController
import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.model.Features
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.MyAccountActivity
import com.fennotra.news.view.activity.PerformanceActivity
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.view.activity.UnitCatalogActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.groupclass.GroupClassActivity
import com.fennotra.news.view.wordbank.WordBankActivity

class SideNavFragment : VoxyFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.sidenavlayout, container, false)

        val units = view.findViewById<TextView>(R.id.sidenav_units)
        // compoundDrawables returns left, top, right and bottom drawables, so index 0 is the
        // entry's left icon; MULTIPLY tints it with the dark content colour, which is the
        // unselected look that onActivityCreated later overrides for one entry.
        val d0 = units.compoundDrawables[0]
        d0.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)

        val tutoring = view.findViewById<TextView>(R.id.sidenav_classes_private)
        val d1 = tutoring.compoundDrawables[0]
        d1.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)

        val groups = view.findViewById<TextView>(R.id.sidenav_classes_group)
        val d2 = groups.compoundDrawables[0]
        d2.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)

        val perf = view.findViewById<TextView>(R.id.sidenav_performance)
        val d4 = perf.compoundDrawables[0]
        d4.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)

        val cat = view.findViewById<TextView>(R.id.sidenav_catalog)
        val d5 = cat.compoundDrawables[0]
        d5.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)

        val profile = view.findViewById<TextView>(R.id.sidenav_profile)
        val d6 = profile.compoundDrawables[0]
        d6.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)
        // The profile entry shows the signed-in email from preferences instead of a fixed label.
        profile.text = AppController.get().preferences.email

        val wordBank = view.findViewById<TextView>(R.id.sidenav_wordbank)
        val d7 = wordBank.compoundDrawables[0]
        d7.setColorFilter(ContextCompat.getColor(activity!!, R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY)

        val specifications = view.findViewById<Button>(R.id.sidenav_voxybox)

        // The upgrade button appears only when both conditions hold: the user is not premium and
        // this build allows upgrades; in every other case it is removed with GONE, so it takes no
        // space.
        if (!AppController.get().isPremium && BuildConfig.allowUpgrade) {
            // The label is a format string filled with the days remaining.
            specifications.text = getString(R.string.sidenav_upgrade, AppController.get().daysRemaining)
            specifications.setOnClickListener {
                // compareBan decides which route the click takes: the paywall dialog when true,
                // otherwise the UpgradeActivity screen.
                if (AppController.get().compareBan) {
                    val dialog = VaguePaywallDialog()
                    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle)
                    // The dialog goes on the host activity's fragment manager in a new
                    // transaction, under the tag "dialog".
                    dialog.show(activity!!.supportFragmentManager.beginTransaction(), "dialog")
                } else {
                    startActivity(Intent(activity, UpgradeActivity::class.java))
                }
            }
        } else {
            specifications.visibility = View.GONE
        }

        // Each freshly loaded feature set is applied at once. onResume uses the cached copy, so
        // the menu is right both on return to the screen and when a new load finishes.
        bus.subscribe(NeedsAnalysisEvent.EnabledFeaturesLoaded::class) {
            updateFeaturesVisibility(it.features)
        }

        return view
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // Highlight the entry that belongs to the hosting screen
        var selectedItem: View? = null
        // Only the first matching activity type is chosen; if the host matches none of them,
        // selectedItem stays null and nothing is highlighted.
        if (activity is GuideActivity) {
            val units = view!!.findViewById<TextView>(R.id.sidenav_units)
            selectedItem = units
        } else if (activity is TutoringActivity) {
            val tutoring = view!!.findViewById<TextView>(R.id.sidenav_classes_private)
            selectedItem = tutoring
        } else if (activity is GroupClassActivity) {
            val groups = view!!.findViewById<TextView>(R.id.sidenav_classes_group)
            selectedItem = groups

        } else if (activity is PerformanceActivity) {
            val perf = view!!.findViewById<TextView>(R.id.sidenav_performance)
            selectedItem = perf

        } else if (activity is UnitCatalogActivity) {
            val cat = view!!.findViewById<TextView>(R.id.sidenav_catalog)
            selectedItem = cat

        } else if (activity is MyAccountActivity) {
            selectedItem = view!!.findViewById(R.id.sidenav_profile)

        } else if (activity is WordBankActivity) {
            selectedItem = view!!.findViewById(R.id.sidenav_wordbank)
        }

        if (selectedItem != null) {
            selectedItem.isSelected = true
            // The cast treats the chosen entry as a TextView, as the earlier branches look it up.
            val textView = selectedItem as TextView
            textView.setTextColor(ContextCompat.getColor(activity!!, R.color.primary))
            val drawable = textView.compoundDrawables[0]
            // The primary colour replaces the dark tint from onCreateView for this entry only,
            // because this method runs after the view is created.
            drawable.setColorFilter(ContextCompat.getColor(activity!!, R.color.primary), PorterDuff.Mode.MULTIPLY)
        }

        // Branding is set up after highlighting; the two steps touch different views.
        configureSideNavigation()
    }

    private fun configureSideNavigation() {
        val appController = AppController.get()
        val view = view!!
        val cobrandingContainer = view.findViewById<LinearLayout>(R.id.sidenav_cobranding_container)
        val brandingRelativeLayout = view.findViewById<RelativeLayout>(R.id.sidenav_branding)

        val group = appController.currentGroup

        // Cobranding needs both the controller flag and a cobranding object on the current group;
        // if either is missing, the default branding layout is shown.
        if (appController.isCobranded && group.cobranding != null) {
            var color = group.cobranding!!.color
            // The cobranding colour may come without the leading '#'
            if (color[0] != '#') {
                // For example, "1A2B3C" becomes "#1A2B3C", the form Color.parseColor accepts.
                color = "#$color"
            }

            // Picasso fetches the logo from imageUrl and fills the image view when the image is
            // ready.
            Picasso.get().load(group.cobranding!!.imageUrl)
                    .into(cobrandingContainer.findViewById<View>(R.id.sidenav_cobranding_logo) as ImageView)

            cobrandingContainer.findViewById<View>(R.id.sidenav_cobranding_bg)
                    .setBackgroundColor(Color.parseColor(color))

            // In both branches exactly one of the two branding areas is visible.
            cobrandingContainer.visibility = View.VISIBLE
            brandingRelativeLayout.visibility = View.GONE
        } else {
            cobrandingContainer.visibility = View.GONE
            brandingRelativeLayout.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies the cached features on every resume, so changes made while another screen was
        // open show up on return.
        updateFeaturesVisibility(AppController.get().cacheManager.features)
    }

    /**
     * Each of the three entries is visible only while its flag is true; GONE also frees its space
     * in the list.
     */
    private fun updateFeaturesVisibility(features: Features) {
        val view = view!!
        view.findViewById<View>(R.id.sidenav_classes_group).visibility = if (features.isGroupClassEnabled) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.sidenav_wordbank).visibility = if (features.isWordBankEnabledForAndroid) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.sidenav_classes_private).visibility = if (features.hasPrivateTutoringEnabled) View.VISIBLE else View.GONE
    }
}
