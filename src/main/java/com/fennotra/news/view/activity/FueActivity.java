/*
 * Runs onboarding as a series of fragments swapped into one holder view, gathering level, goals
 * and interests into a single FueLevel that is handed to the summary fragment. The public steps
 * fueFirstNext, submitGoals and submitInterests advance the flow in that order. Each one stores
 * its answer and replaces the holder with the next fragment on the back stack. Level and goals are
 * also kept in plain fields so they can be saved in the instance bundle and copied back into
 * levelPost when the activity is recreated. Once the summary is showing, back presses are dropped.
 */
package com.fennotra.news.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.model.FueLevel;
import com.fennotra.news.view.fragment.OldUserDialogFragment;
import com.fennotra.news.view.fragment.SamsungGiftFragment;
import com.fennotra.news.view.fragment.fue.FueFirstFragment;
import com.fennotra.news.view.onboarding.OnboardingQuestionFragment;
import com.fennotra.news.view.onboarding.OnboardingSummaryFragment;

import java.util.ArrayList;

public class FueActivity extends ActionBarFragmentActivity {

    /**
     * Raw proficiency answer, kept alongside levelPost so it can be saved and passed to the
     * summary; it stays null when the flow begins at the question fragment instead of the level
     * screen.
     */
    private String level;
    /**
     * Accumulates the answers; interests and the questionnaire version are set only in
     * submitInterests and are not written to the saved bundle.
     */
    private FueLevel levelPost = new FueLevel();
    private ArrayList<String> goals;
    /**
     * Becomes true once the summary is shown, and is saved and restored so it still holds after
     * recreation.
     */
    private boolean ignoreBack = false;

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so analytics sees matching start and stop
        // calls.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        Tracker t = AppController.Companion.get().getTracker();
        t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, "Android").build());
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // While ignoreBack is true the press is swallowed completely: no back-stack pop and no
        // finish.
        if(!ignoreBack)
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ignoreBack", ignoreBack);
        // The answers collected so far are kept so the later steps can still post them.
        outState.putString("level", level);
        outState.putStringArrayList("goals", goals);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation levelPost is a fresh object, so proficiency and goals are copied back
        // into it here; interests are not restored.
        if(savedInstanceState!=null) {
            ignoreBack = savedInstanceState.getBoolean("ignoreBack");
            level = savedInstanceState.getString("level");
            if (level != null)
                levelPost.setProficiency(level);
            goals = savedInstanceState.getStringArrayList("goals");
            if (goals != null)
                levelPost.setGoals(goals);
        }


        setTitle(getString(R.string.yourLevel));
        setContentView(R.layout.fueblc);

        // The starting fragment is added only on first creation; after recreation the fragment
        // manager restores whichever step was showing.
        if (savedInstanceState == null) {

            // The Samsung flavor shows the gift fragment in place of either onboarding start
            // screen.
            if(((AppController)getApplication()).isSamsungFlavor()){

                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
                fragTrans.replace(R.id.fragmentHolder, new SamsungGiftFragment());
                fragTrans.commit();
            } else {
                FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();

                // When this preference is true the level screen is skipped, so level stays null
                // for the rest of the flow.
                if (appController().getPreferences().getProprietaryProficiency()) // no level
                    fragTrans.replace(R.id.fragmentHolder, new OnboardingQuestionFragment());
                else
                    fragTrans.replace(R.id.fragmentHolder, new FueFirstFragment());

                fragTrans.commit();
            }
        }


        // This check sits outside the first-creation branch, so the dialog is shown again on every
        // recreation while the extra is set.
        if (getIntent().getBooleanExtra("olduser", false)) {
            showOldUserPrompt();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false without calling super, so no option item, including home, is consumed
        // here.
        return false;
    }

    private void showOldUserPrompt() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        OldUserDialogFragment conversations = new OldUserDialogFragment();
        conversations.show(fragmentManager, "conversations_dialog");
    }


    /**
     * Records the level in both the field and levelPost, then slides in the question fragment
     * without calling setGoals, unlike showInterests.
     */
    public void fueFirstNext(String level) {

        this.level = level;
        levelPost.setProficiency(level);

        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
        fragTrans.replace(R.id.fragmentHolder, new OnboardingQuestionFragment());
        fragTrans.addToBackStack(null); // backstack to pop back to lvl scr
        fragTrans.commit();
    }

    /**
     * Stores the goals in both places and goes straight on to the interests step.
     */
    public void submitGoals(ArrayList<String> goals){
        this.goals = goals;
        levelPost.setGoals(goals);
        showInterests();
    }

    private void showInterests(){
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
        OnboardingQuestionFragment interestsFragment = new OnboardingQuestionFragment();
        // setGoals(false) is what makes this instance differ from the one fueFirstNext shows.
        interestsFragment.setGoals(false);
        fragTrans.replace(R.id.fragmentHolder, interestsFragment);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    public void submitInterests(ArrayList<String> interests) {
        // The version is read from the cached questionnaire at submit time, so the cache must
        // already hold it.
        levelPost.setVersion(AppController.Companion.get().cacheManager.getFue().getQuestionnaire().getVersion());
        levelPost.setInterests(interests);

        // The summary receives the filled levelPost plus the raw level, which may be null if the
        // level step was skipped.
        OnboardingSummaryFragment summFrag = OnboardingSummaryFragment.Companion.newInstance(levelPost, level);

        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
        fragTrans.replace(R.id.fragmentHolder, summFrag);
        fragTrans.addToBackStack(null);
        fragTrans.commit();

        // Set after the commit, so from the summary onward back is ignored for the rest of this
        // activity's life.
        ignoreBack= true;
    }

}
