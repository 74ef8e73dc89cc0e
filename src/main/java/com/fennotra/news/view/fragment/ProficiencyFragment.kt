/*
 * Shows a proficiency screen with seven level rows, the saved level marked as current, and a list
 * of completed assessment cards when the VPA preference is on. onCreateView wires touch handling
 * on the rows and fills in the saved level's text. onActivityCreated then either fetches
 * assessments from the client or rebuilds the cards from the list this retained fragment already
 * holds. A PerformanceOpenVPA event recorded in onCreate picks which card is scrolled to and
 * clicked once the cards are added.
 */
package com.fennotra.news.view.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.Util
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.Assessment
import com.fennotra.news.model.PerformanceOpenVPA

class ProficiencyFragment : VoxyFragment(), View.OnTouchListener {
    /**
     * Stays empty until a fetch succeeds while the fragment is visible. Once filled,
     * onActivityCreated reuses it instead of fetching again.
     */
    private var mAssessments: List<Assessment> = ArrayList()
    /**
     * Parses assessment.dateCompleted. The display format below then renders the parsed value.
     */
    private val dateFormatMonthDayYearMinSecs = Utility.getDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val dateFormatMonthDayYear = Utility.getDateFormat("MMMM d, yyyy")
    private lateinit var scrollView: ScrollView
    private lateinit var selectedLevel: TextView
    private lateinit var selectedLevelDescriotion: TextView
    /**
     * Holds the id from the latest PerformanceOpenVPA event. setupAssessmentViews compares it with
     * each assessment.id to choose the card to scroll to.
     */
    private var openedAssessmentId: String? = null

    /**
     * The level row that last took a touch and had its listener removed. Its listener is restored
     * when a different row is touched.
     */
    private var lastView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the instance across configuration changes, so mAssessments and openedAssessmentId
        // survive and the fetch is not repeated.
        retainInstance = true

        bus.subscribe(PerformanceOpenVPA::class) {
            openedAssessmentId = it.id
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_proficiency, container, false)


        // Set the current level to be selected.
        val prefs = AppController.get().preferences
        // With no saved level this falls back to 1, so the row tagged "level_1" is marked as
        // current.
        val proficiencyIntValue = prefs.proficiencyLevel ?: 1

        view.findViewById<View>(R.id.levelOne).setOnTouchListener(this)
        view.findViewById<View>(R.id.levelTwo).setOnTouchListener(this)
        view.findViewById<View>(R.id.levelThree).setOnTouchListener(this)
        view.findViewById<View>(R.id.levelFour).setOnTouchListener(this)
        view.findViewById<View>(R.id.levelFive).setOnTouchListener(this)
        view.findViewById<View>(R.id.levelSix).setOnTouchListener(this)
        view.findViewById<View>(R.id.levelSeven).setOnTouchListener(this)

        val txt_skill_prof_info_vpa_link = view.findViewById<View>(R.id.vpa_description)
        if (prefs.hasVpaEnabled) {
            txt_skill_prof_info_vpa_link.visibility = View.VISIBLE
        } else {
            txt_skill_prof_info_vpa_link.visibility = View.GONE
        }

        scrollView = view.findViewById(R.id.scroll_view)
        val levelWrap = view.findViewById<LinearLayout>(R.id.levelWrapper)
        // Rows carry tags of the form "level_N"; a saved level of 3 selects "level_3". Its first
        // child is disabled below to mark it as the current level.
        val current = levelWrap.findViewWithTag<LinearLayout>("level_" + proficiencyIntValue)
        val firstChild = current.getChildAt(0)
        firstChild.isEnabled = false

        current.requestFocus()

        selectedLevel = view.findViewById(R.id.txt_skill_prof_selected_level)
        selectedLevelDescriotion = view.findViewById(R.id.txt_skill_prof_selected_level_description)

        // Must run after selectedLevel and selectedLevelDescriotion are assigned, because it
        // writes into both lateinit fields.
        setupBasicLevelInfo(proficiencyIntValue, view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // An empty list means no earlier fetch succeeded, so one is started. Otherwise the views
        // were recreated and the cards are rebuilt from memory.
        if (mAssessments.isEmpty()) {
            getCompletedAssesments()
        } else {
            setupAssessmentViews(this.mAssessments)
        }
    }

    /**
     * Takes the listener off the touched row, so later touches on it go to default handling. It
     * puts the listener back on the previously touched row if that row is a different one. The
     * level number comes from the tag; "level_5" gives 5, which selects the name and description
     * shown. Returning true consumes the touch.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        lastView?.let {
            if (it.id != view.id) {
                it.setOnTouchListener(this)
            }
        }
        lastView = view
        view.setOnTouchListener(null)
        lastView = view
        view.requestFocus()
        val score = view.tag.toString().replace("level_", "").toInt()
        selectedLevel.setText(view.resources.getString(Utility.getStringForScore(score, false)))
        selectedLevelDescriotion.text = getLevelDescriptionForScoreBasedOnVpaEnabled(score)
        return true
    }

    /**
     * Adds cards only when VPA is enabled; otherwise the list is ignored and nothing is scrolled.
     */
    private fun setupAssessmentViews(assessments: List<Assessment>) {
        val hasVpaEnabled = AppController.get().preferences.hasVpaEnabled

        var viewToScrollTo: View? = null

        if (hasVpaEnabled) {
            for (assessment in assessments) {

                // Inflate the assessment results cell, and fill in the data.
                val cell = LayoutInflater.from(activity).inflate(R.layout.layout_assessment_summary, null)

                val txt_skill_prof_total_score = cell.findViewById<TextView>(R.id.txt_skill_prof_total_score)
                val txt_skill_prof_read_score = cell.findViewById<TextView>(R.id.txt_skill_prof_reading_score)
                val txt_skill_prof_listen_score = cell.findViewById<TextView>(R.id.txt_skill_prof_listening_score)
                val txt_skill_prof_grammar_score = cell.findViewById<TextView>(R.id.txt_skill_prof_grammar_score)

                val calendar = Utility.getCalendar()

                var description = resources.getString(R.string.vpa_display)

                // An assessment with startingLevel above 0 shows its four scores. Any other
                // assessment is labelled with the starting_level string and its score lines are
                // hidden.
                if (assessment.startingLevel > 0) {

                    // Pull all of the scores out, and display them.
                    val total = Util.intToString(assessment.scores!!.scores!!["total"], 0)
                    // The span is set on the bare number before the label is inserted. An
                    // exclusive span does not grow over text inserted at its start, so "label: 85"
                    // shows only 85 in bold.
                    var s = SpannableStringBuilder(total)
                    s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.insert(0, getString(R.string.totalScore) + ": ")
                    txt_skill_prof_total_score.setText(s)

                    val read = Util.intToString(assessment.scores!!.scores!!["reading"], 0)
                    s = SpannableStringBuilder(read)
                    s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.insert(0, getString(R.string.reading) + ": ")
                    txt_skill_prof_read_score.setText(s)

                    val listening = Util.intToString(assessment.scores!!.scores!!["listening"], 0)
                    s = SpannableStringBuilder(listening)
                    s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.insert(0, getString(R.string.listening) + ": ")
                    txt_skill_prof_listen_score.setText(s)

                    val grammar = Util.intToString(assessment.scores!!.scores!!["grammar"], 0)
                    s = SpannableStringBuilder(grammar)
                    s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.insert(0, getString(R.string.grammar) + ": ")
                    txt_skill_prof_grammar_score.setText(s)
                } else {
                    description = resources.getString(R.string.starting_level)

                    txt_skill_prof_total_score.visibility = View.GONE
                    txt_skill_prof_read_score.visibility = View.GONE
                    txt_skill_prof_listen_score.visibility = View.GONE
                    txt_skill_prof_grammar_score.visibility = View.GONE
                }

                // If parsing fails, the error is logged and calendar keeps whatever time
                // Utility.getCalendar() gave it, which is then shown as the date.
                try {
                    val date = dateFormatMonthDayYearMinSecs.parse(assessment.dateCompleted)
                    calendar.time = date
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }

                cell.findViewById<TextView>(R.id.txt_skill_prof_description).setText(description)

                cell.findViewById<TextView>(R.id.txt_skill_prof_date).setText(dateFormatMonthDayYear.format(calendar.time))
                cell.findViewById<TextView>(R.id.txt_skill_prof_level_description).setText(this@ProficiencyFragment.getString(Utility.getStringForScore(assessment.newLevel, false)))

                cell.findViewById<ImageView>(R.id.img_skill_prof_level_icon).setImageResource(Utility.getIconForScore(assessment.newLevel))

                // The assessment object is stored on the card view.
                cell.tag = assessment

                val parent = view!!.findViewById<ViewGroup>(R.id.skill_prof_container)
                // Each card goes in just before the container's last child, so that child stays at
                // the end and the cards follow the list order.
                parent.addView(cell, parent.childCount - 1)

                // If several assessments share the id, the last one added wins.
                if (assessment.id == openedAssessmentId) viewToScrollTo = cell

            }
        }

        viewToScrollTo?.let {
            // Posting defers the scroll until after layout, so the card's bottom has a measured
            // value. The card is then clicked.
            scrollView.post({
                scrollView.scrollTo(0, it.bottom)
                it.performClick()
            })
        }

    }

    /**
     * This method simply sets up the selected level's information.
     */
    private fun setupBasicLevelInfo(new_level: Int, container: View) {
        // Fills in the selected-level name and description and the current-level text, all from
        // the same level number.
        selectedLevel.text = container.resources.getString(Utility.getStringForScore(new_level, false))
        selectedLevelDescriotion.text = getLevelDescriptionForScoreBasedOnVpaEnabled(new_level)
        val currentLevelDescription = container.findViewById<TextView>(R.id.txt_skill_prof_current_level)

        currentLevelDescription.text = container.resources.getString(Utility.getStringForScore(new_level, false))

    }

    private fun getCompletedAssesments() {
        AppController.get().client.getCompletedAssessment()
                .scheduleIOUI()
                .subscribe({
                    // Results that arrive while the fragment is not visible are dropped, and
                    // mAssessments stays empty, so the next onActivityCreated fetches again.
                    if (isVisible) {
                        // Sorts by the raw dateCompleted string. For strings in the
                        // yyyy-MM-dd'T'HH:mm:ss form, this text order matches time order, oldest
                        // first.
                        mAssessments = it.assessments!!.sortedBy { it.dateCompleted }
                        setupAssessmentViews(mAssessments)
                    }
                },
                        {
                            if (isVisible)
                                Toast.makeText(activity, this@ProficiencyFragment.getString(R.string.error_something_wrong), Toast.LENGTH_LONG).show()
                        })
    }

    private fun getLevelDescriptionForScoreBasedOnVpaEnabled(score: Int): String {
        var description = resources.getString(Utility.getDescriptionForScore(score, false))
        if (!AppController.get().preferences.hasVpaEnabled) {
            // Without VPA, the text is cut just after its last period, so "Reads well. Try VPA"
            // becomes "Reads well.". Text with no period becomes empty, because lastIndexOf
            // returns -1.
            description = description.substring(0, description.lastIndexOf(".") + 1)
        }
        return description
    }

}
