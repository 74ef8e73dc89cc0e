/*
 * Drives the first-use questionnaire in FueActivity end to end with Robolectric. Each test signs
 * in through FueFlow, answers level, goals and interests, then checks the POST body the backend
 * recorded and which screen the summary opens. Every test starts from FueFlow.reset and marks
 * first use as not done for the seed user, which is what routes sign-in to FueActivity. Steps are
 * chained by clicks followed by Host.idle or Host.settle, because fragment swaps and network
 * replies arrive on the main looper afterwards. help reads the help dialog and closes it so that
 * it does not cover the next step.
 */
package com.fennotra.news.fue

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.fue.FueFlow.EMAIL
import com.fennotra.news.view.activity.FueActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import android.content.DialogInterface
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FueTest {

    @Before
    fun setUp() = FueFlow.reset()

    /**
     * Sends only ACTION_DOWN at the view's corner; the level options are chosen by this down event
     * alone, with no ACTION_UP or click.
     */
    private fun touch(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    /** Taps the grid row named [name] on the goals or interests screen. */
    private fun pick(fue: FueActivity, name: String) = (FueFlow.text(fue, name).parent as View).performClick()

    /** The help dialog that the action bar's help item opens, its message read and then closed. */
    private fun help(fue: FueActivity): String {
        // clickMenuItem invokes the activity's menu-item handling directly, without opening the
        // menu.
        shadowOf(fue).clickMenuItem(R.id.menu_onboarding_help)
        Host.idle()
        // The dialog is found by its tag; the cast fails the test if no fragment holds that tag.
        val d = fue.supportFragmentManager.findFragmentByTag("voxy_dialog") as DialogFragment
        val message = d.view!!.findViewById<TextView>(R.id.message).text.toString()
        // The dialog is closed before returning so it does not cover the next step's views.
        d.view!!.findViewById<View>(R.id.button).performClick()
        Host.idle()
        return message
    }

    private fun signInToFue(): FueActivity {
        // With first use marked as not done, sign-in routes to FueActivity, as the next lines
        // assert.
        Backend.stub.setFirstUseDone(EMAIL, false)
        val intent = FueFlow.signIn()
        assertEquals(FueActivity::class.java.name, intent.component!!.className)
        return FueFlow.open(intent)
    }

    /** Level, goals and interests answered; returns the activity on the course summary once it has loaded. */
    private fun answer(fue: FueActivity): FueActivity {
        touch(fue.findViewById(R.id.levelFour))
        fue.findViewById<View>(R.id.next).performClick()
        Host.idle()
        // The title changes with each step, so it confirms that Next moved from level to goals.
        assertEquals(fue.getString(R.string.yourgoals), fue.title)
        assertEquals(fue.getString(R.string.onboarding_goals_description), help(fue))
        // These two picks are what the POST later carries as travel and work.
        pick(fue, "Travel"); pick(fue, "Succeed at work")
        fue.findViewById<View>(R.id.button).performClick()
        Host.idle()
        assertEquals(fue.getString(R.string.yourinterests), fue.title)
        assertEquals(fue.getString(R.string.onboarding_interests_description), help(fue))
        pick(fue, "Music")
        fue.findViewById<View>(R.id.button).performClick()
        // The summary loads its units over the network, so the wait ends when compareButton is
        // shown, with up to 8 seconds allowed.
        assertTrue("summary loaded", Host.settle(8000) { fue.findViewById<View>(R.id.compareButton)?.isShown == true })
        return fue
    }

    /** Sign-in -> level -> goals -> interests (help dialogs on the way) -> summary sends the answers -> premium -> units guide. */
    @Test
    fun firstUseFromSignInToUnitsGuide() {
        // Premium is what makes compareButton open the units guide rather than the upgrade screen,
        // as the next test shows.
        Backend.stub.givePremium(EMAIL, 30)
        val fue = signInToFue()
        assertEquals(fue.getString(R.string.onboarding_proficiency_description), help(fue))
        answer(fue)
        // single fails if the flow sent zero or several POSTs to a /fue path.
        val sent = JsonParser.parseString(FueFlow.requests("/fue").single { it.method == "POST" }.body).asJsonObject
        assertEquals("level_4", sent["proficiency"].asString)
        assertEquals(listOf("travel", "work"), sent["goals"].asJsonArray.map { it.asString })
        assertEquals(listOf("music"), sent["interests"].asJsonArray.map { it.asString })
        assertEquals(2, sent["version"].asInt)
        assertTrue(Backend.stub.userState(EMAIL)["fue_done"].asBoolean)
        // Keeps only the requests from the first /fue onward, which proves the prefs and
        // active-tracks fetches came after the answers were sent.
        val after = Backend.stub.requests().dropWhile { !it.path.endsWith("/fue") }.map { it.method + " " + it.path }
        assertTrue(after.toString(), after.any { it.startsWith("GET /prefs") } && after.any { it.contains("tracks?status=active") })
        // the summary shows the units the answers picked
        assertTrue(Host.screen(fue), fue.findViewById<TextView>(R.id.goalText1).text.isNotBlank())
        fue.findViewById<View>(R.id.compareButton).performClick()
        assertEquals(GuideActivity::class.java.name, shadowOf(fue).nextStartedActivity.component!!.className)
        // The FUE screen must finish as it starts the guide.
        assertTrue(fue.isFinishing)
    }

    /** Without premium the summary leads to the upgrade screen (the gate stays in force). */
    @Test
    fun withoutPremiumSummaryLeadsToUpgrade() {
        // No givePremium here, so the user has no premium.
        val fue = answer(signInToFue())
        fue.findViewById<View>(R.id.compareButton).performClick()
        val next = shadowOf(fue).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, next.component!!.className)
        // The upgrade intent must carry fromOnboarding as true; a missing extra reads as false and
        // fails.
        assertTrue(next.getBooleanExtra("fromOnboarding", false))
        assertTrue(fue.isFinishing)
    }

    /** Levels six and seven show the disclaimer and block Next; goals need a pick; back steps to the level screen. */
    @Test
    fun levelAndGoalRules() {
        val fue = signInToFue()
        val next = fue.findViewById<View>(R.id.next)
        // levelSeven shows the disclaimer and disables Next; choosing levelTwo afterwards must
        // enable Next again.
        touch(fue.findViewById(R.id.levelSeven))
        assertFalse(next.isEnabled)
        assertEquals(View.VISIBLE, fue.findViewById<View>(R.id.fueFirstAnswerThreeInfo).visibility)
        touch(fue.findViewById(R.id.levelTwo))
        assertTrue(next.isEnabled)
        next.performClick(); Host.idle()
        val goalsNext = fue.findViewById<View>(R.id.button)
        assertFalse(goalsNext.isEnabled)
        pick(fue, "Travel"); assertTrue(goalsNext.isEnabled)
        // A second tap on the same goal unselects it, leaving no goal, so the goals Next is
        // disabled again.
        pick(fue, "Travel"); assertFalse(goalsNext.isEnabled)
        // Back on the goals step returns to the level step rather than leaving the activity.
        fue.onBackPressed(); Host.idle()
        assertTrue(fue.findViewById<View>(R.id.levelTwo).isShown)
    }

    /** Once the summary is reached, back does nothing, and a recreated screen keeps the course without sending again. */
    @Test
    fun summaryHoldsAcrossBackAndRecreation() {
        Backend.stub.setFirstUseDone(EMAIL, false)
        // The controller is kept, rather than using FueFlow.open, because recreate needs it later.
        val controller = Robolectric.buildActivity(FueActivity::class.java, FueFlow.signIn()).setup()
        val fue = answer(controller.get())
        fue.onBackPressed(); Host.idle()
        assertTrue(fue.findViewById<View>(R.id.compareButton).isShown)
        val course = fue.findViewById<TextView>(R.id.goalText1).text.toString()
        // recreate destroys and rebuilds the activity as a configuration change would, so the
        // summary must come back from saved state.
        val again = controller.recreate().get()
        Host.settle(500)
        assertEquals(course, again.findViewById<TextView>(R.id.goalText1).text.toString())
        assertTrue(again.findViewById<View>(R.id.compareButton).isShown)
        // Still only one request to a /fue path, so the recreated screen did not send the answers
        // again.
        assertEquals(1, FueFlow.requests("/fue").size)
        again.onBackPressed(); Host.idle()
        // Back is ignored on the recreated summary too, so the activity keeps running.
        assertFalse(again.isFinishing)
    }

    /** A screen recreated on the interests step still sends the level and goals answered before it. */
    @Test
    fun recreatedOnInterestsStillSendsEarlierAnswers() {
        Backend.stub.setFirstUseDone(EMAIL, false)
        val controller = Robolectric.buildActivity(FueActivity::class.java, FueFlow.signIn()).setup()
        val fue = controller.get()
        touch(fue.findViewById(R.id.levelFour))
        fue.findViewById<View>(R.id.next).performClick(); Host.idle()
        pick(fue, "Travel")
        fue.findViewById<View>(R.id.button).performClick(); Host.idle()
        // The screen is recreated on the interests step; the level and goals answered earlier must
        // survive through saved state.
        val again = controller.recreate().get(); Host.idle()
        pick(again, "Music")
        again.findViewById<View>(R.id.button).performClick()
        // Waits for the POST, because the interests Next sends it only after the summary starts
        // loading.
        assertTrue(Host.settle(8000) { FueFlow.requests("/fue").any { it.method == "POST" } })
        val sent = JsonParser.parseString(FueFlow.requests("/fue").single { it.method == "POST" }.body).asJsonObject
        // The safe calls turn a missing field into a null mismatch in assertEquals rather than an
        // exception.
        assertEquals("level_4", sent["proficiency"]?.asString)
        assertEquals(listOf("travel"), sent["goals"]?.asJsonArray?.map { it.asString })
    }

    /** A returning user sent through the first-use flow is greeted by the old-user dialog. */
    @Test
    fun oldUserDialog() {
        Backend.stub.setFirstUseDone(EMAIL, false)
        // olduser is added to the intent that sign-in returned, before the activity is built from
        // it.
        val fue = FueFlow.open<FueActivity>(FueFlow.signIn().putExtra("olduser", true))
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(d.isShowing)
        assertEquals(fue.getString(R.string.old_user_dialog_message), shadowOf(d).message.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle()
        assertFalse(d.isShowing)
        // Once the dialog is dismissed the first level option is visible, so the flow starts at
        // the level step.
        assertTrue(fue.findViewById<View>(R.id.levelOne).isShown)
    }
}
