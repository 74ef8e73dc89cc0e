/*
 * Hosts a stepped questionnaire in which each ViewPager tab edits one module of a
 * NeedsAnalysisProgress passed in through the intent. onCreate builds the adapter from a clone of
 * that progress, and event-bus messages keep the tab height and the Next button in step with user
 * edits. Each stepper jump or submit changes currentItem and then calls updateForCurrentItem to
 * redraw the header, tab, stepper and button. onNextClick sends the edited module, reloads the
 * whole progress, and then either advances, returns to the current module, or opens
 * PersonalizingActivity after the last module.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.Module
import com.fennotra.news.model.ModuleErrors
import com.fennotra.news.model.ModuleRequest
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.model.NeedsAnalysisProgress
import com.fennotra.news.view.activity.ActionBarFragmentActivity
import com.fennotra.news.view.custom.StepperIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk27.coroutines.onClick
import retrofit2.Response

class NeedsAnalysisTabActivity : ActionBarFragmentActivity() {

    // tab position + 2; the matching module is at currentItem - 1
    internal var currentItem = 2
    /**
     * A pending scroll offset: setTabsHeight applies it once after resizing and then clears it.
     */
    private var scrollY: Int? = null
    /**
     * For example, tab 0 gives currentItem 2, which reads moduleProgresses[1].
     */
    private val currentModule: Module get() = progress.moduleProgresses!![currentItem - 1].module

    private lateinit var progress: NeedsAnalysisProgress

    lateinit var vStepper: StepperIndicator
    lateinit var vImage: ImageView
    lateinit var vTitle: TextView
    lateinit var vTabs: ViewPager
    lateinit var vNext: Button
    lateinit var vError: TextView
    lateinit var vProgress: ProgressBar
    lateinit var vScroll: ScrollView
    lateinit var vHeader: LinearLayout

    lateinit var tabAdapter: NeedsAnalysisTabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.needs_analysis_tab_activty)
        vStepper = findViewById(R.id.stepper)
        vImage = findViewById(R.id.needs_analysis_tab_image)
        vTitle = findViewById(R.id.needs_analysis_tab_title)
        vTabs = findViewById(R.id.tabs)
        vError = findViewById(R.id.error_text)
        vNext = findViewById(R.id.start)
        vProgress = findViewById(R.id.progress)
        vScroll = findViewById(R.id.scroll_view)
        vHeader = findViewById(R.id.header)

        // The key must match the one newInstance writes. A missing extra throws here.
        progress = intent.extras!!.getSerializable("progress") as NeedsAnalysisProgress
        updateUI()

        // re-measure the tabs once the layout has settled
        launch {
            delay(300L)
            withContext(Dispatchers.Main) {
                setTabsHeight()
            }
        }
        bus.subscribe(NeedsAnalysisEvent.ContentSizeChanged::class) {
            setTabsHeight()
        }
        bus.subscribe(NeedsAnalysisEvent.UserChangeSth::class) {
            val moduleData = tabAdapter.collectData()
            // If the adapter has no data, the button stays enabled. updateForCurrentItem uses
            // false in the same case.
            updateButton(moduleData?.question?.any { it.questionProgresses.isNotEmpty() } ?: true)
        }
    }

    /**
     * Compares the adapter's edited questions with the stored module to detect unsaved edits. A
     * jump is only allowed to steps at or below finishedSteps.
     */
    private fun onStepperClicked(index: Int) {
        val moduleData = tabAdapter.collectData()
        // user has no changes
        if (moduleData?.question == currentModule.question) {
            if (index <= finishedSteps) {
                currentItem = index + 2
                updateForCurrentItem()
            }
        } else alert(R.string.needs_analysis_unsaved_progress_alert_text) {
            positiveButton(android.R.string.ok) {}
            negativeButton(R.string.needs_analysis_unsaved_progress_alert_no) {
                if (index <= finishedSteps) {
                    currentItem = index + 2
                    updateForCurrentItem()
                }
            }
            ctx.setTheme(R.style.AlertDialogTheme)
        }.show()
    }

    internal fun setTabsHeight() {
        if (this is AppCompatActivity) {
            val layoutParams = vTabs.layoutParams
            val point = Point()
            windowManager.defaultDisplay.getSize(point)
            // Uses the adapter's measured content height when it has one. Otherwise it uses the
            // display height minus the header height plus the stepper height.
            layoutParams.height = tabAdapter.getContentHeight() ?:
                    (point.y - vHeader.height + vStepper.height)
            vTabs.layoutParams = layoutParams
            scrollY?.let { vScroll.scrollTo(0,it) }
            scrollY = null
        }
    }

    /**
     * Zero-based index of the last finished step. With three complete modules it is 2, and with
     * none it is -1.
     */
    internal val finishedSteps: Int get() = progress.moduleProgresses!!.count { it.isComplete } - 1

    private fun updateUI() {
        // The adapter gets a clone, so edits in the tabs don't change progress until the server
        // reply replaces it.
        tabAdapter = NeedsAnalysisTabAdapter(vTabs, progress.clone(), supportFragmentManager)
        vTabs.adapter = tabAdapter
        vTabs.offscreenPageLimit = 4
        vStepper.setViewPager(vTabs)
        vStepper.addOnStepClickListener { onStepperClicked(it) }
        updateForCurrentItem()
    }


    /**
     * Order matters: the pager is moved before collectData so the button state reflects the newly
     * shown module.
     */
    internal fun updateForCurrentItem() {
        ImageInteractor.setImage(currentModule.imageUrl, vImage)
        vTitle.text = currentModule.name
        vTabs.currentItem = currentItem - 2
        vError.visibility = View.GONE
        vScroll.smoothScrollTo(0,0)
        tabAdapter.scrollToTop()
        vStepper.setFinishedSteps(finishedSteps)
        val moduleData = tabAdapter.collectData()
        updateButton(moduleData?.question?.any { it.questionProgresses.isNotEmpty() } ?: false)
        setTabsHeight()
    }

    /**
     * A disabled button keeps a no-op click handler and is dimmed to half alpha instead of being
     * made unclickable.
     */
    private fun updateButton(clickable: Boolean) {
        if (clickable) {
            vNext.alpha = 1f
            vNext.onClick {
                onNextClick()
            }
        } else {
            vNext.alpha = 0.5f
            vNext.onClick {}
        }
    }

    /**
     * Suspends while the network calls run on a background dispatcher. The spinner replaces the
     * button for the whole call and is swapped back at the end on every path.
     */
    internal suspend fun onNextClick() {
        vProgress.visibility = View.VISIBLE
        vNext.visibility = View.GONE
        var response: Response<*>? = null

        val moduleData = tabAdapter.collectData()
        moduleData?.question?.forEach {
            // Server-side error flags from an earlier attempt are cleared before resubmitting.
            it.isWrong = null
        }

        kotlin.runCatching {
            withContext(Interactors.iCoroutine.default) {
                // Posts to the module shown in the pager (tab + 1), which can be an earlier module
                // than currentItem.
                response = Interactors.client.updateModuleProgress(ModuleRequest(moduleData), progress.moduleProgresses!![vTabs.currentItem + 1].id).execute()
                // A null body throws, so runCatching reports it as a failure while response still
                // holds the reply for error parsing.
                response!!.body()!!
                // The whole progress is refetched so that completion counts and finishedSteps
                // reflect the server.
                progress = Interactors.client.getNeedsAnalysisProgress().execute().body()!!
            }
        }.also {

            if (it.isSuccess) {
                vError.visibility = View.GONE
                // user is on an earlier module: return to the current one
                if (vTabs.currentItem < currentItem - 2) {
                    updateForCurrentItem()
                } else {
                    val moduleProgresses = progress.moduleProgresses!!
                    // For example, with 5 modules, currentItem moves from 3 to 4 and the last
                    // submit opens PersonalizingActivity instead.
                    if (currentItem < moduleProgresses.size - 1) {
                        currentItem++
                        updateForCurrentItem()
                    }
                    // current module is last one, show personalizing UI
                    else {
                        startActivity(PersonalizingActivity.newInstance(baseContext, moduleProgresses.last()))
                    }
                }
            }

            if (it.isFailure) {
                // A missing error body (for example an exception before any reply) falls back to a
                // generic toast.
                if (response?.errorBody() == null) {
                    Toast.makeText(this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show()
                } else {
                    val errors = kotlin.runCatching { Gson().fromJson(response!!.errorBody()!!.string(), ModuleErrors::class.java) }.getOrNull()
                        ?: return@also Toast.makeText(this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show()
                    vError.visibility = View.VISIBLE
                    // Shows the first field message, else the first non-field message, else blank
                    // text.
                    vError.text = errors.errors?.firstOrNull()?.message ?: errors.nonFieldErrors?.firstOrNull() ?: ""
                    errors.errors?.let {
                        tabAdapter.showError(it)
                    }

                }
            }
        }

        vProgress.visibility = View.GONE
        vNext.visibility = View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context, progress: NeedsAnalysisProgress): Intent {
            return android.content.Intent(context, NeedsAnalysisTabActivity::class.java).apply {
                putExtra("progress", progress)
            }
        }
    }
}
