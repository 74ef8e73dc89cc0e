/*
 * Lists the user's overall score and six skill scores, and works out per-skill progress sessions
 * from recent daily activity. onCreate builds one item per slug and requests scores. Fresh view
 * creation also requests progress. Both handlers write into the same item list that the adapter
 * wraps, then notify the adapter. The instance is retained, so the items and adapter data outlive
 * configuration changes.
 */
package com.fennotra.news.view.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.api.VoxyApiHelper;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.model.ProgressResponse;
import com.fennotra.news.model.Scores;
import com.fennotra.news.view.adapter.SkillsMasterAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.achartengine.model.TimeSeries;

/**
 * Fragment to display Master progress for the 6 skills and track progress
 */
public class SkillsMasterFragment extends VoxyFragment {

    /**
     * Parallel to slugs by index; position 0, total, uses a transparent icon.
     */
    private final int[]    mSkillIcons  = {R.drawable.transparent,
            R.drawable.ic_skill_reading_bg,
            R.drawable.ic_skill_writing_bg,
            R.drawable.ic_skill_listening_bg,
            R.drawable.ic_skill_speaking_bg,
            R.drawable.ic_skill_vocab_bg,
            R.drawable.ic_skill_grammar_bg};

    /**
     * Order must match the skill_titles arrays, and these slugs are the keys used in
     * updateProgresses to read each day's activity types.
     */
    private final String[] slugs        = {"total","reading", "writing", "listening", "speaking", "vocabulary", "grammar"};


    /**
     * One list row: name holds the slug, the two titles come from resources, and mScore is filled
     * when scores arrive.
     */
    public class SkillsItem   {
        public String name;
        public String mSkillTitle;
        public String mSkillEngTitle;
        public int    mSkillIcon;
        public long   mScore;

        SkillsItem( String name, String skillTitle, String skillEngTitle, int skillIcon ) {
            this.name =name;
            mSkillTitle = skillTitle;
            mSkillEngTitle = skillEngTitle;
            mSkillIcon = skillIcon;
        }
    }

    /**
     * The same list instance is given to the adapter, so filling it in place and then notifying
     * the adapter updates the rows.
     */
    private List<SkillsItem> mSkillsItem = new ArrayList<SkillsItem>();

    private ListView         listView;

    SkillsMasterAdapter adapter;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Resources res = getResources();
        String[] skills = res.getStringArray(R.array.skill_titles);
        String[] skillsEng = res.getStringArray(R.array.skill_titles_eng);
        // Guards against adding a second set of seven items; both string arrays must have at least
        // as many entries as slugs.
        if(mSkillsItem.isEmpty())
            for ( int i = 0; i < slugs.length; i++ ) {
                mSkillsItem.add(new SkillsItem(slugs[i],skills[i], skillsEng[i], mSkillIcons[i]));
            }

        onGetScoresEvent();
    }

    /**
     * Fetches scores off the main thread and writes them into the items on the main thread.
     */
    public void onGetScoresEvent() {
        AppController.Companion.get().client.getScores()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Scores>() {
                    @Override
                    public void onNext(Scores scores) {
                        final HashMap<String, Long> scoresMap = scores.getScoresMap();
                        // Runs once per map entry and pairs index i with the i-th item, so the map
                        // must not hold more entries than there are items, and each item's
                        // lowercased English title must be a key; for example, the title Reading
                        // reads "reading".
                        for ( int i = 0; i < scoresMap.entrySet().size(); i++ ) {
                            String key = mSkillsItem.get(i).mSkillEngTitle.toLowerCase();

                            mSkillsItem.get(i).mScore = scoresMap.get(key);
                        }
                        // Scores can arrive before onCreateView creates the adapter; then only the
                        // items change, and the adapter built later reads them.
                        if(adapter != null){
                            adapter.notifyDataSetInvalidated();
                        }



                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });

    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View retval = inflater.inflate(R.layout.fragment_skills_master, container, false);

        // Progress is requested only on a fresh creation, not when the view is rebuilt from saved
        // state.
        if ( savedInstanceState == null) {
            AppController.Companion.get().client.getProgress()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ProgressResponse>() {
                        @Override
                        public void onNext(ProgressResponse response) {
                            // A response that arrives while the fragment is not visible is
                            // dropped.
                            if (isVisible()) {
                                updateProgresses(response);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }
                    });

            VoxyApiHelper.INSTANCE.requestPreferences();
        }



        listView = (ListView) retval.findViewById(R.id.list);

        View empty = retval.findViewById(R.id.empty);
        listView.setEmptyView(empty);

        // The adapter is rebuilt with each view but always wraps the retained item list.
        adapter = new SkillsMasterAdapter(mSkillsItem);
        listView.setAdapter(adapter);

        return retval;
    }

    /**
     * Call when a response is received
     *
     * @param response fetched from server
     */
    void updateProgresses( ProgressResponse response ) {

        // Builds a slug-keyed types map on each day, so the skill loop below can read a day's
        // entry by skillsItem.name.
        for ( ProgressResponse.RecentActivities recentActivities : response.getDays().values() ) {
            recentActivities.setTypes(new HashMap<String, ProgressResponse.RecentActivityType>());
            recentActivities.getTypes().put("grammar", recentActivities.getGrammar());
            recentActivities.getTypes().put("reading", recentActivities.getReading());
            recentActivities.getTypes().put("listening", recentActivities.getListening());
            recentActivities.getTypes().put("vocabulary", recentActivities.getVocabulary());
            recentActivities.getTypes().put("total", recentActivities.getTotal());
            recentActivities.getTypes().put("speaking", recentActivities.getSpeaking());
            recentActivities.getTypes().put("writing", recentActivities.getWriting());
        }

        // Day dates are parsed in the yyyy-MM-dd pattern.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // for each day calculate answers, total
        for ( SkillsItem skillsItem : mSkillsItem ) {

            // For each skill, groups its days into series of consecutive dates, starting from one
            // empty series named "0". Each later series is named by its index in the list.
            ArrayList<TimeSeries> sessions = new ArrayList<TimeSeries>();
            sessions.add(new TimeSeries("0"));

            // last starts from the calendar Utility supplies, so a first day that differs from it
            // opens a new series.
            Calendar last = Utility.INSTANCE.getCalendar();
            for ( ProgressResponse.RecentActivities activity : response.getDays().values() ) {
                final ProgressResponse.RecentActivityType type = activity.getTypes().get(skillsItem.name);
                final int activities = type.getActivitiesCompleted();
                Date date = null;
                Calendar lesserDay = null;
                try {
                    // A parse failure leaves date and lesserDay null.
                    date = formatter.parse(type.getLastModified());
                    lesserDay = Utility.INSTANCE.getCalendar();
                    lesserDay.setTime(date);
                } catch ( Exception e ) {
                    // ignored, date stays null
                }
                // check totals
                if ( activities == 0 ) {
                    sessions.add(new TimeSeries(String.valueOf(sessions.size())));
                    continue;
                }

                // check new session if before
                if ( last != null && last.compareTo(lesserDay) != 0 ) {
                    sessions.add(new TimeSeries(String.valueOf(sessions.size())));
                }

                // move last to earlier date for session comparison
                last = lesserDay;
                last.add(Calendar.DATE, -1);
                // Percent of correct answers, rounded. For example, 7 correct of 9 gives 77.78,
                // which rounds to 78; any result above 100 or below 0 is set to 100.
                int correct = (int) Math.round((double) type.getCorrectAnswers() / (double) type.getTotalAnswers() * (double) 100);
                if ( correct > 100 || correct < 0 ) {
                    correct = 100;
                }

                // get last session and add values if date exists
                if ( date != null ) {
                    final TimeSeries curSession = sessions.get(sessions.size() - 1);
                    curSession.add(date, correct);
                }
            }
        }

        // Progress processing ends by notifying the adapter, which reads the shared item list
        // again.
        adapter.notifyDataSetChanged();
    }
}
