/*
 * Shows the result screen after an achievement test. It reads the test, the goal name and an
 * optional auto-assigned next unit from its arguments, and derives a percentage score, a pass flag
 * and a unit name into fields. It then fills the layout from those fields, so every setter must
 * run before any view updater. The single button returns to the guide when a next unit was
 * auto-assigned, and otherwise opens the unit catalog. Instances are built through createInstance
 * so that the argument keys match.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.AchievementTest
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.view.activity.UnitCatalogActivity

class AchievementTestCompleteFragment : VoxyFragment(), View.OnClickListener {

    /**
     * Whole percentage, truncated rather than rounded; set by setScore.
     */
    private var score: Int = 0
    private var passed: Boolean = false
    private var unitName: String? = null
    /**
     * True only when an auto-assigned unit exists and its goal_id equals the test's goalId; stays
     * false when no unit was assigned.
     */
    private var repeatSameUnit: Boolean = false
    private var nextUnitWasAutoAssigned: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.test_complete, container, false)

        val goal = arguments!!.getString(GOAL)!!
        val test = arguments!!.getSerializable(TEST) as AchievementTest
        @Suppress("UNCHECKED_CAST")
        val autoAssignedUnit = arguments!!.getSerializable(NEXT_AUTO_ASSIGNED_UNIT) as HashMap<String, *>?

        setNextUnitWasAutoAssigned(autoAssignedUnit)
        // setRepeatSameUnit must run before setUnitName, because setUnitName reads repeatSameUnit
        // to choose between the goal and the new unit's name.
        setRepeatSameUnit(test, autoAssignedUnit)
        setUnitName(goal, autoAssignedUnit)
        setScore(test)

        updateScoreInView(view)
        updateButtonInView(view)
        updateCompleteMessageInView(view)
        updateCompleteHeaderInView(view)
        updateBadgeInView(view)

        view.findViewById<TextView>(R.id.testCompleteUnitName).text =
            unitName

        view.findViewById<View>(R.id.testCompleteButton).setOnClickListener(this)

        return view
    }

    override fun onClick(v: View) {
        // With an auto-assigned unit, this posts a track summary reload and finishes the host
        // activity; otherwise it opens the unit catalog on top of the host without finishing it.
        if (nextUnitWasAutoAssigned) {
            goBackToGuide()
        } else {
            goToUnitCatalog()
        }
    }

    private fun setNextUnitWasAutoAssigned(nextAutoAssignedUnit: HashMap<*, *>?) {
        nextUnitWasAutoAssigned = nextAutoAssignedUnit != null
    }

    private fun setRepeatSameUnit(test: AchievementTest, nextAutoAssignedUnit: HashMap<*, *>?) {
        if (nextAutoAssignedUnit != null) {
            repeatSameUnit = nextAutoAssignedUnit["goal_id"] == test.goalId
        }
    }

    private fun setUnitName(goal: String, nextAutoAssignedUnit: HashMap<*, *>?) {
        if (nextAutoAssignedUnit == null) {
            unitName = goal
        } else if (repeatSameUnit) {
            unitName = goal
        } else {
            // The name comes from the map's "name" entry, and is null if that key is missing.
            unitName = nextAutoAssignedUnit["name"] as String?
        }

    }

    private fun setScore(test: AchievementTest) {
        val answers = test.answers as Map<String, Boolean>
        var correct = 0
        for ((_, value) in answers) {
            if (value) {
                correct += 1
            }
        }
        // Counts the true answers and truncates the ratio: 7 of 9 correct gives 77.7…, which
        // becomes 77 and fails against REQUIRED_SCORE of 80, while 4 of 5 gives 80 and passes.
        // With no answers, 0/0 is NaN, which toInt turns into 0.
        score = (correct.toDouble() / answers.size.toDouble() * 100.0).toInt()
        passed = score >= REQUIRED_SCORE
    }

    private fun updateCompleteHeaderInView(v: View) {
        val headerText = if (passed) {
            getString(R.string.achievement_test_pass_header)
        } else {
            getString(R.string.achievement_test_fail_header)
        }
        v.findViewById<TextView>(R.id.testCompleteHeader).text = headerText
    }

    private fun updateCompleteMessageInView(v: View) {
        // A passed test only checks for auto-assignment. A failed test with an auto-assigned unit
        // of the same goal gets the retake message, one with a different goal gets the
        // auto-assigned fail message, and one with no unit gets the plain fail message.
        val messageText: String = when {
            passed -> when {
                nextUnitWasAutoAssigned -> getString(R.string.achievement_test_pass_with_auto_assigned_unit_message)
                else -> getString(R.string.achievement_test_pass_message)
            }
            nextUnitWasAutoAssigned -> when {
                repeatSameUnit -> getString(R.string.achievement_test_fail_with_retake_unit_message)
                else -> getString(R.string.achievement_test_fail_with_auto_assigned_unit_message)
            }
            else -> getString(R.string.achievement_test_fail_message)
        }
        v.findViewById<TextView>(R.id.testCompleteMessage).text = messageText
    }

    private fun updateButtonInView(v: View) {
        // Auto-assignment outranks the pass result, so a passed test with an assigned unit still
        // shows the guide label, matching the branch that onClick takes.
        val buttonText: String = when {
            nextUnitWasAutoAssigned -> getString(R.string.achievement_test_continue_to_guide)
            passed -> getString(R.string.achievement_test_continue_to_catalog_pass)
            else -> getString(R.string.achievement_test_continue_to_catalog_fail)
        }
        v.findViewById<TextView>(R.id.testCompleteButton).text = buttonText
    }

    private fun updateScoreInView(v: View) {
        v.findViewById<TextView>(R.id.testCompleteScoreLabel).text =
            getString(R.string.achievement_test_score_label)
        v.findViewById<TextView>(R.id.testCompleteScore).text = score.toString() + "%"
    }

    private fun goToUnitCatalog() {
        val unitCatalogIntent = Intent(activity, UnitCatalogActivity::class.java)
        startActivity(unitCatalogIntent)
    }

    private fun goBackToGuide() {
        BusProvider.post(TrackEvent.ReloadTrackSummaryEvent())
        activity!!.finish()
    }

    private fun updateBadgeInView(v: View) {

    }

    companion object {

        private const val REQUIRED_SCORE = 80
        private const val TEST = "test"
        private const val GOAL = "goal"
        private const val NEXT_AUTO_ASSIGNED_UNIT = "nextAutoAssignedUnit"

        /**
         * nextAutoAssignedUnit may be null; it is stored as given, and a null read back in
         * onCreateView sends the screen down the catalog path.
         */
        fun createInstance(test: AchievementTest, goal: String, nextAutoAssignedUnit: HashMap<*, *>?): AchievementTestCompleteFragment {

            val fragment = AchievementTestCompleteFragment()
            val args = Bundle()
            args.putSerializable(TEST, test)
            args.putString(GOAL, goal)
            args.putSerializable(NEXT_AUTO_ASSIGNED_UNIT, nextAutoAssignedUnit)
            fragment.arguments = args

            return fragment
        }
    }


}
