/*
 * Covers the needs-analysis questionnaire that sign-in opens when it is enabled for the seed user.
 * The flow runs from the orientation screen through the three question modules in
 * NeedsAnalysisTabActivity, then personalizing, the overview and the units guide. The companion
 * holds the helpers the tests share. page finds the current module's fragment view, row walks up
 * from a label to its row in the recycler, search drives the searchable dropdown's dialog, and
 * next taps Next and waits for a condition. Answers are checked through answersOf in the backend's
 * stored user state, so each check reads what the app actually sent when a module was submitted.
 */
package com.fennotra.news.fue

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.fue.FueFlow.EMAIL
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOrientationActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOverviewActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisTabActivity
import com.fennotra.news.view.needsAnalysis.PersonalizingActivity
import com.google.android.material.chip.Chip
import gr.escsoft.michaelprimez.searchablespinner.SearchableSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NeedsAnalysisTest {

    @Before
    fun setUp() = FueFlow.reset()

    companion object {
        /** The page of the module now shown. */
        fun page(tabs: NeedsAnalysisTabActivity): View = tabs.tabAdapter.getItem(tabs.vTabs.currentItem).view!!

        /** The question row (or button) on [page] that holds the text [s]. */
        fun row(page: View, s: String): View {
            // Labels of required questions end in " *", and removing it lets callers pass the
            // plain question text.
            val label = Host.find(page) { it is TextView && it.text.toString().trim().removeSuffix(" *") == s }
                ?: throw AssertionError("no \"$s\"")
            var v: View = label
            // Climbs parents until the next one is the recycler, so the view returned is the whole
            // row item rather than the label.
            while ((v.parent as View).id != R.id.recycler) v = v.parent as View
            return v
        }

        // Finds the first compound button on the page, whether radio, checkbox or chip, whose
        // trimmed text equals s.
        fun button(page: View, s: String) = Host.find(page) { it is CompoundButton && it.text.toString().trim() == s } as CompoundButton

        /** Opens the question's searchable list, types [query] and picks [option] from what is left. */
        fun search(spinner: SearchableSpinner, query: String, option: String): Int {
            // The click opens the spinner's list in a dialog, which is found as the latest dialog
            // shown.
            spinner.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            val list = Host.find(dialog.window!!.decorView) { it is ListView } as ListView
            (Host.find(dialog.window!!.decorView) { it is EditText } as EditText).setText(query)
            // Gives the list's filter time to apply the typed query.
            Host.settle(300)
            // Builds each row view from the adapter to read its text; the position clicked below
            // is an index into this filtered list.
            val texts = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }.map { it.text.toString() }
            list.performItemClick(null, texts.indexOf(option), 0)
            Host.idle()
            // Returns the filtered count, so callers can check how far the query narrowed the
            // list.
            return texts.size
        }

        fun next(tabs: NeedsAnalysisTabActivity, settled: () -> Boolean) {
            tabs.vNext.performClick()
            // Waits until Next is visible again and settled() holds, meaning the call started by
            // Next has finished; on timeout the failure message shows the screen.
            assertTrue(Host.screen(tabs), Host.settle(5000) { tabs.vNext.visibility == View.VISIBLE && settled() })
        }

        // Reads the stored answers for question qid as ints, or null when the question has no
        // entry.
        fun answersOf(qid: Int) = Backend.stub.userState(EMAIL)["needs_analysis_answers"].asJsonObject[qid.toString()]?.asJsonArray?.map { it.asInt }

        /** Signs in with the needs analysis on and starts the questionnaire from the orientation ([recreated]: then turns the screen). */
        fun startQuestionnaire(recreated: Boolean = false): NeedsAnalysisTabActivity {
            Backend.stub.setNeedsAnalysisEnabled(EMAIL, true)
            val orientation = FueFlow.open<NeedsAnalysisOrientationActivity>(FueFlow.signIn())
            // The orientation's feature list arrives over the network, and the adapter is set only
            // once it has loaded.
            assertTrue(Host.settle(3000) { orientation.vRecycler.adapter != null })
            orientation.vStart.performClick()
            // The tab activity is built through a controller so that recreate is available.
            val controller = Robolectric.buildActivity(NeedsAnalysisTabActivity::class.java, FueFlow.next(orientation)!!).setup()
            Host.settle(400)
            // Recreates only when asked, to check that the questionnaire survives a rebuild.
            if (recreated) controller.recreate().also { Host.settle(400) }
            return controller.get()
        }

        /** Answers module 2 (icon radio and searchable dropdown) and goes on to module 3. */
        fun answerBackground(tabs: NeedsAnalysisTabActivity) {
            button(page(tabs), "I can discuss most topics").performClick(); Host.idle()
            // the search narrows the list to the one language it matches
            assertEquals(1, search(row(page(tabs), "What is your native language?").findViewById(R.id.spinner), "port", "Portuguese"))
            next(tabs) { tabs.vTitle.text == "Your goals" }
        }
    }

    /** Sign-in -> orientation -> the three question modules -> personalizing -> overview -> units guide. */
    @Test
    fun needsAnalysisFromSignInToUnitsGuide() {
        Backend.stub.setNeedsAnalysisEnabled(EMAIL, true)
        val intent = FueFlow.signIn()
        assertEquals(NeedsAnalysisOrientationActivity::class.java.name, intent.component!!.className)
        val orientation = FueFlow.open<NeedsAnalysisOrientationActivity>(intent)
        assertTrue(Host.settle(3000) { orientation.vRecycler.adapter != null })
        assertEquals("Welcome, Alex!", orientation.vWelcomeTitle.text.toString())
        // The orientation list holds four feature cards.
        assertEquals(4, orientation.vRecycler.adapter!!.itemCount)
        // a feature card opens its description; opening another closes the first
        val cards = (0 until 2).map { orientation.vRecycler.getChildAt(it) }
        cards[0].findViewById<View>(R.id.item_background).performClick(); Host.idle()
        cards[1].findViewById<View>(R.id.item_background).performClick(); Host.idle()
        // The first card's description closed when the second opened, so only one is open at a
        // time.
        assertEquals(listOf(View.GONE, View.VISIBLE), cards.map { it.findViewById<View>(R.id.description).visibility })
        orientation.vStart.performClick()
        val tabs = FueFlow.open<NeedsAnalysisTabActivity>(FueFlow.next(orientation)!!)
        Host.settle(400)
        assertEquals("About you", tabs.vTitle.text.toString())
        // Once the tab screen opens, the stored done list holds exactly 1.
        assertEquals(listOf(1), Backend.stub.userState(EMAIL)["needs_analysis_done"].asJsonArray.map { it.asInt })

        answerBackground(tabs)
        // Both answers of the background module are stored once Next has submitted it.
        assertEquals(listOf(213), answersOf(21))
        assertEquals(listOf(222), answersOf(22))

        // goals: checkbox with chip submenu, checkbox with checkbox submenu
        val work = row(page(tabs), "At work")
        work.findViewById<CheckBox>(R.id.checker).performClick()
        Host.settle(100)
        // Checking the row reveals its chip submenu after a short wait, and Meetings is then
        // chosen from it.
        Host.find(work) { it is Chip && it.text == "Meetings" }!!.performClick()
        val travel = row(page(tabs), "Travelling")
        travel.findViewById<CheckBox>(R.id.checker).performClick()
        Host.settle(100)
        button(travel, "Hotels").performClick()
        next(tabs) { tabs.vTitle.text == "Your interests" }
        assertEquals(listOf(311), answersOf(31))
        assertEquals(listOf(322), answersOf(32))

        // interests: multi-select chips
        val topics = row(page(tabs), "Pick at least one topic").findViewById<SearchableSpinner>(R.id.spinner)
        // An empty query leaves the whole list, while the second search types tech to narrow it;
        // both picks stay selected, as the two stored ids show.
        search(topics, "", "Music")
        search(topics, "tech", "Technology")
        // This Next ends the last module, so it starts PersonalizingActivity instead of showing
        // another page.
        tabs.vNext.performClick()
        val personalizing = FueFlow.open<PersonalizingActivity>(FueFlow.next(tabs)!!)
        assertEquals(listOf(412, 415), answersOf(41))
        // The personalizing screen moves on by itself, and up to 6 seconds are allowed for it.
        val overview = FueFlow.open<NeedsAnalysisOverviewActivity>(FueFlow.next(personalizing, 6000)!!)
        assertEquals("the level that the answers gave", "High Intermediate", overview.findViewById<TextView>(R.id.level_text).text.toString())
        overview.findViewById<View>(R.id.start).performClick()
        assertEquals(GuideActivity::class.java.name, FueFlow.next(overview)!!.component!!.className)
        assertTrue(Backend.stub.requests().any { it.method == "PUT" && it.path.contains("/9015") })
    }

    /** A required question left empty: the server's message is shown and that question is marked; answering clears it. */
    @Test
    fun serverErrorsShownOnTheirQuestions() {
        // Started with recreated = true, so error handling is checked on a rebuilt screen.
        val tabs = startQuestionnaire(recreated = true)
        button(page(tabs), "I am almost fluent").performClick(); Host.idle()
        // Only the level question is answered, so the server refuses the module and Next waits for
        // the error text instead of a new title.
        next(tabs) { tabs.vError.isShown }
        assertEquals("This question is required.", tabs.vError.text.toString())
        assertEquals("About you", tabs.vTitle.text.toString())
        val language = row(page(tabs), "What is your native language?")
        val box = language.findViewById<View>(R.id.error_container)
        // The unanswered question's container is painted red.
        assertEquals(android.graphics.Color.RED, (box.background as android.graphics.drawable.ColorDrawable).color)
        search(language.findViewById(R.id.spinner), "", "Japanese")
        assertTrue((box.background as android.graphics.drawable.ColorDrawable).color != android.graphics.Color.RED)
        next(tabs) { tabs.vTitle.text == "Your goals" }
        assertEquals(listOf(214), answersOf(21))
    }

    /** The submenus' first option ("All") follows the others; unchecking a question clears and hides its submenu; Next needs an answer. */
    @Test
    fun submenusAndTheirAllOption() {
        val tabs = startQuestionnaire()
        // An alpha of one half shows Next as dimmed before any answer is given.
        assertEquals(0.5f, tabs.vNext.alpha)
        answerBackground(tabs)
        val work = row(page(tabs), "At work")
        work.findViewById<CheckBox>(R.id.checker).performClick(); Host.settle(100)
        val chips = Host.all(work) { it is Chip }.map { it as Chip }
        // Checking every option except All, which is at index 0, turns All on by itself.
        chips.drop(1).forEach { it.performClick() }
        Host.idle()
        assertTrue("All follows the others", chips[0].isChecked)
        chips[1].performClick(); Host.idle()
        // Unchecking option 1 turns All off as well, leaving only options 2 and 3 checked of the
        // four chips.
        assertEquals(listOf(false, false, true, true), chips.map { it.isChecked })
        // "All" tapped, then one option taken off: the options still checked are the answer
        chips[0].performClick(); Host.idle()
        chips[2].performClick(); Host.idle()
        // Tapping All and then unchecking option 2 leaves options 1 and 3 checked and All off;
        // these are the two answers stored below.
        assertEquals(listOf(false, true, false, true), chips.map { it.isChecked })

        val travel = row(page(tabs), "Travelling")
        travel.findViewById<CheckBox>(R.id.checker).performClick(); Host.settle(100)
        button(travel, "All").performClick(); Host.idle()
        assertTrue(Host.all(travel) { it.id == R.id.subchecker }.all { (it as CheckBox).isChecked })
        // Unchecking Travelling collapses its submenu and clears the subcheckboxes that All had
        // set.
        travel.findViewById<CheckBox>(R.id.checker).performClick(); Host.settle(100)
        assertEquals(View.GONE, travel.findViewById<View>(R.id.subcheckers).visibility)
        assertTrue(Host.all(travel) { it.id == R.id.subchecker }.none { (it as CheckBox).isChecked })

        next(tabs) { tabs.vTitle.text == "Your interests" }
        assertEquals(listOf(311, 313), answersOf(31)?.sorted())
        // Travelling ends unchecked, so its question is stored with an empty list.
        assertEquals(emptyList<Int>(), answersOf(32))
        // The interests module has no answer, so Next stays dimmed and tapping it sends nothing.
        assertEquals(0.5f, tabs.vNext.alpha)
        tabs.vNext.performClick(); Host.settle(300)
        assertEquals("an empty module is not sent", 0, Backend.stub.requests().count { it.path.contains("/9014") })
    }

    private fun tapStep(tabs: NeedsAnalysisTabActivity, step: Int) {
        val s = tabs.vStepper
        // Step centres are spread evenly between the paddings, inset by a radius r of 14 dp. For
        // example, with width 300, no padding and density 1, r is 14 and step 1 falls at x = 14 +
        // 272 * 1 / 2 = 150.
        val r = 14 * s.resources.displayMetrics.density
        val x = s.paddingLeft + r + (s.width - s.paddingLeft - s.paddingRight - 2 * r) * step / 2
        val t = android.os.SystemClock.uptimeMillis()
        // Only ACTION_UP is sent, at the step's point on the stepper's vertical middle.
        s.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, s.height / 2f, 0))
        Host.idle()
    }

    /** Going back by the stepper: without changes it jumps, with unsaved changes it asks first; steps not reached yet stay closed. */
    @Test
    fun stepperAndUnsavedChangesPrompt() {
        val tabs = startQuestionnaire()
        answerBackground(tabs)
        // Step 2 has not been reached yet, so the tap is ignored.
        tapStep(tabs, 2)
        assertEquals("a step not reached stays closed", "Your goals", tabs.vTitle.text.toString())
        tapStep(tabs, 0)
        assertEquals("About you", tabs.vTitle.text.toString())
        next(tabs) { tabs.vTitle.text == "Your goals" }

        val work = row(page(tabs), "At work")
        work.findViewById<CheckBox>(R.id.checker).performClick(); Host.settle(100)
        Host.find(work) { it is Chip && it.text == "Meetings" }!!.performClick(); Host.idle()
        tapStep(tabs, 0)
        val prompt = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(tabs.getString(R.string.needs_analysis_unsaved_progress_alert_text), org.robolectric.Shadows.shadowOf(prompt).message.toString())
        // The positive button keeps the user on the goals step with the changes in place.
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals("Your goals", tabs.vTitle.text.toString())
        // The prompt is raised again, and this time its negative button discards the changes and
        // moves to the first step.
        tapStep(tabs, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); Host.idle()
        assertEquals("About you", tabs.vTitle.text.toString())
    }

    /** Signing in again half-way opens the questionnaire (not the orientation) with the saved answers in place. */
    @Test
    fun resumingFromSignInRestoresAnswers() {
        answerBackground(startQuestionnaire())
        // Signing in again part-way through opens the tab screen directly instead of the
        // orientation.
        val tabs = FueFlow.open<NeedsAnalysisTabActivity>(FueFlow.signIn())
        Host.settle(400)
        assertTrue(button(page(tabs), "I can discuss most topics").isChecked)
        val spinner = row(page(tabs), "What is your native language?").findViewById<SearchableSpinner>(R.id.spinner)
        // selectedPosition 1 shows that the stored language answer was put back into the dropdown.
        assertEquals(1, spinner.selectedPosition)
        next(tabs) { tabs.vTitle.text == "Your goals" }
    }
}
