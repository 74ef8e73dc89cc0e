/*
 * Shows the result of a needs analysis by reading a module progress item and an overview from the
 * launching intent's extras and filling a fixed layout with them. onCreate binds every view in
 * createView before it reads the extras and calls updateUI, so all lateinit view fields exist
 * before anything is written to them. updateUI styles the level section, adds one row per assigned
 * or recommended unit, and hides each optional card whose unit list is empty or whose tutoring
 * flag is off. The start button reports progress over the network, then opens either the stored
 * deep link or the guide and finishes. newInstance builds the intent this screen expects.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.Module
import com.fennotra.news.model.ModuleProgressesItem
import com.fennotra.news.model.ModuleRequest
import com.fennotra.news.model.Overview
import com.fennotra.news.view.activity.ActionBarFragmentActivity
import com.fennotra.news.view.activity.GuideActivity

import java.io.IOException
import java.io.Serializable

import kotlinx.coroutines.withContext

import org.jetbrains.anko.browse
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.toast

class NeedsAnalysisOverviewActivity : ActionBarFragmentActivity() {
    /**
     * Both are set from the intent extras in onCreate, and reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progress: ModuleProgressesItem
    private lateinit var overview: Overview

    /**
     * View references are bound once in createView. Each optional section has a title, a colour
     * strip and a card, so updateUI can style the header or hide the whole card.
     */
    lateinit var vTabImage: ImageView
    lateinit var vTitle: TextView
    lateinit var vText: TextView
    lateinit var vLevelImage: ImageView
    lateinit var vLevelText: TextView
    lateinit var vLevelHint: TextView
    lateinit var vLevelTitle: TextView
    lateinit var vLevelColor: View
    lateinit var vAssignedContainer: LinearLayout
    lateinit var vAssignedTitle: TextView
    lateinit var vAssignedColor: View
    lateinit var vAssignedCard: CardView
    lateinit var vRecommendationsContainer: LinearLayout
    lateinit var vRecommendationsTitle: TextView
    lateinit var vRecommendationsColor: View
    lateinit var vRecommendationsCard: CardView
    lateinit var vHoursImage: ImageView
    lateinit var vHoursText: TextView
    lateinit var vHoursCard: CardView
    lateinit var vHoursTitle: TextView
    lateinit var vHoursColor: View
    lateinit var vLimitImage: ImageView
    lateinit var vLimitText: TextView
    lateinit var vLimitCard: CardView
    lateinit var vLimitTitle: TextView
    lateinit var vLimitColor: View
    lateinit var vStart: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.needs_analysis_overview_activity)
        // This must run before updateUI, which writes to every bound view.
        createView()

        // The !! and the casts throw if the intent has no extras or holds another type under these
        // keys. newInstance adds only "overview", so "progress" has to come from the bundle handed
        // to it.
        progress = intent.extras!!.getSerializable("progress") as ModuleProgressesItem
        overview = intent.extras!!.getSerializable("overview") as Overview

        updateUI()
    }

    private fun updateUI() {
        // toUpperCase uses the device's default locale.
        vTitle.text = overview.title.toUpperCase()

        ImageInteractor.setImage(progress.module.imageUrl, vTabImage, true)

        // The description carries a "%s" placeholder for the user's first name
        vText.text = progress.module.description?.replace("%s", AppController.get().preferences.firstName)

        ImageInteractor.setImage(overview.level.imageUrl, vLevelImage)
        vLevelText.text = overview.level.name
        vLevelHint.text = overview.level.message
        vLevelTitle.text = overview.level.title

        // Each colour strip is the same shaped drawable tinted with a colour string from the
        // overview. Color.parseColor throws IllegalArgumentException on a string it cannot parse,
        // which would crash the screen during onCreate.
        val levelDrawable = getDrawable(R.drawable.btn_secondary_shaped)!!
        levelDrawable.setTint(Color.parseColor(overview.level.color))
        vLevelColor.background = levelDrawable

        // isNullOrEmpty treats a null list and an empty list alike, and either one hides the card
        // rather than showing a header with no units.
        if (!overview.autoAssignedUnits.units.isNullOrEmpty()) {
            vAssignedTitle.text = overview.autoAssignedUnits.title

            val assignedDrawable = getDrawable(R.drawable.btn_secondary_shaped)!!
            assignedDrawable.setTint(Color.parseColor(overview.autoAssignedUnits.color))
            vAssignedColor.background = assignedDrawable

            // Rows are added in list order, so three units give three horizontally centred rows.
            for (unit in overview.autoAssignedUnits.units.withIndex()) {
                // The row is inflated without a parent, so its layout params come from lp, set
                // just below.
                val v: View = layoutInflater.inflate(R.layout.needs_analysis_overview_unit, null, false)
                ImageInteractor.setImage(unit.value.unitImageUrl, v.findViewById<ImageView>(R.id.image))
                v.findViewById<TextView>(R.id.text).text = unit.value.unitName

                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER_HORIZONTAL
                vAssignedContainer.addView(v, lp)
            }
        } else
            vAssignedCard.visibility = View.GONE


        // This section follows the same rules as the assigned units: a null or empty list hides
        // the card, and otherwise there is one centred row per recommended unit.
        if (!overview.recommendedUnits.units.isNullOrEmpty()) {
            vRecommendationsTitle.text = overview.recommendedUnits.title

            val recommendationsDrawable = getDrawable(R.drawable.btn_secondary_shaped)!!
            recommendationsDrawable.setTint(Color.parseColor(overview.recommendedUnits.color))
            vRecommendationsColor.background = recommendationsDrawable

            for (unit in overview.recommendedUnits.units.withIndex()) {
                val v: View = layoutInflater.inflate(R.layout.needs_analysis_overview_unit, null, false)
                ImageInteractor.setImage(unit.value.unitImageUrl, v.findViewById<ImageView>(R.id.image))
                v.findViewById<TextView>(R.id.text).text = unit.value.unitName

                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.gravity = Gravity.CENTER_HORIZONTAL
                vRecommendationsContainer.addView(v, lp)
            }
        } else
            vRecommendationsCard.visibility = View.GONE

        // This card is shown only when private tutoring is enabled. The hours value is shown
        // through its plain toString, so 5 appears as "5".
        if (overview.privateClasses.hasPrivateTutoringEnabled) {
            vHoursTitle.text = overview.privateClasses.title

            val hoursDrawable = getDrawable(R.drawable.btn_secondary_shaped)!!
            hoursDrawable.setTint(Color.parseColor(overview.privateClasses.color))
            vHoursColor.background = hoursDrawable

            ImageInteractor.setImage(overview.privateClasses.imageUrl, vHoursImage)

            vHoursText.text = overview.privateClasses.hours.toString()
        } else
            vHoursCard.visibility = View.GONE

        // This card is shown only when group tutoring is enabled, and it displays the session
        // limit as plain text in the same way as the hours card.
        if (overview.groupClasses.hasGroupTutoringEnabled) {
            vLimitTitle.text = overview.groupClasses.title

            val limitDrawable = getDrawable(R.drawable.btn_secondary_shaped)!!
            limitDrawable.setTint(Color.parseColor(overview.groupClasses.color))
            vLimitColor.background = limitDrawable

            ImageInteractor.setImage(overview.groupClasses.imageUrl, vLimitImage)

            vLimitText.text = overview.groupClasses.groupSessionsLimit.toString()
        } else
            vLimitCard.visibility = View.GONE

        // Report the module progress, then continue to the pending deep link or the guide
        vStart.onClick {
            // Anko's onClick runs this handler as a coroutine on the main thread. withContext
            // moves the blocking execute() onto another dispatcher and resumes here once it
            // returns.
            try {
                withContext(Interactors.iCoroutine.default) {
                    // Only an IOException stops the flow here, because the response returned by
                    // execute() is not inspected.
                    Interactors.client
                            .updateModuleProgress(ModuleRequest(Module(id = progress.module.id)), progress.id)
                            .execute()
                }
            } catch (e: IOException) {
                this@NeedsAnalysisOverviewActivity.toast(R.string.failedToConnect)
                // Returning keeps the activity open, so the user can tap start again after a
                // connection failure.
                return@onClick
            }

            // The cached analysis id is cleared and the first-use flow is marked finished only
            // after the progress call completes without an IOException.
            AppController.get().cacheManager.needsAnalysisId = null
            AppController.get().cacheManager.setFinishedFue()

            AppController.get().deepLink

            // The deep link is used once: it is opened in the browser and then set to null, so a
            // later pass through this screen falls back to the guide.
            if (AppController.get().deepLink != null) {
                this@NeedsAnalysisOverviewActivity.browse(AppController.get().deepLink!!)
                AppController.get().deepLink = null
            } else {
                startActivity(Intent(this@NeedsAnalysisOverviewActivity, GuideActivity::class.java))
            }

            // finish runs in both branches, so this screen is removed from the back stack
            // whichever destination was opened.
            finish()

        }
    }

    /**
     * Each lookup must match an id in needs_analysis_overview_activity. A missing id leaves the
     * field null, which fails when the non-null lateinit field is assigned.
     */
    private fun createView() {
        vTabImage = findViewById(R.id.needs_analysis_tab_image)
        vTitle = findViewById(R.id.overview_title)
        vText = findViewById(R.id.text)
        vLevelImage = findViewById(R.id.level_image)
        vLevelText = findViewById(R.id.level_text)
        vLevelHint = findViewById(R.id.level_hint)
        vLevelTitle = findViewById(R.id.level_title)
        vLevelColor = findViewById(R.id.level_color)
        vAssignedContainer = findViewById(R.id.assigned_container)
        vAssignedTitle = findViewById(R.id.assigned_title)
        vAssignedColor = findViewById(R.id.assigned_color)
        vAssignedCard = findViewById(R.id.assigned_card)
        vRecommendationsContainer = findViewById(R.id.recommendations_container)
        vRecommendationsTitle = findViewById(R.id.recommendations_title)
        vRecommendationsColor = findViewById(R.id.recommendations_color)
        vRecommendationsCard = findViewById(R.id.recommendations_card)
        vHoursImage = findViewById(R.id.hours_image)
        vHoursText = findViewById(R.id.hours_text)
        vHoursCard = findViewById(R.id.hours_card)
        vHoursTitle = findViewById(R.id.hours_title)
        vHoursColor = findViewById(R.id.hours_color)
        vLimitImage = findViewById(R.id.limit_image)
        vLimitText = findViewById(R.id.limit_text)
        vLimitCard = findViewById(R.id.limit_card)
        vLimitTitle = findViewById(R.id.limit_title)
        vLimitColor = findViewById(R.id.limit_color)
        vStart = findViewById<Button>(R.id.start)
    }

    companion object {
        /**
         * Copies every extra from bundle into a new intent for this activity, then puts overview
         * under "overview", replacing any entry with that key from the bundle. The cast to
         * Serializable picks the Serializable overload of putExtra.
         */
        @JvmStatic
        fun newInstance(context: Context, bundle: Bundle, overview: Overview): Intent {
            val intent = Intent(context, NeedsAnalysisOverviewActivity::class.java)
            intent.putExtras(bundle)
            intent.putExtra("overview", overview as Serializable)
            return intent
        }
    }
}
