/*
 * Lists the user's active goal tracks in an expandable list, each with a per-lesson score series.
 * onCreate starts an asynchronous fetch of active tracks. When the response arrives on the main
 * thread, the tracks are stored, the score series are rebuilt from them, and a new adapter
 * replaces the list's current one. Until then, the adapter is built from whatever track and graph
 * data the fields hold.
 */
package com.fennotra.news.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.model.Activity;
import com.fennotra.news.model.Lesson;
import com.fennotra.news.model.Track;
import com.fennotra.news.model.TrackListResponse;
import com.fennotra.news.view.adapter.ActiveGoalsAdapter;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.achartengine.model.XYSeries;

/**
 * Goal fragment for GoalsActivity
 */
public class GoalsFragment extends VoxyFragment {

    /**
     * Score series keyed by track id, built by getGraphData from mTrackData.
     */
    private HashMap<String, XYSeries> mGraphData;
    private Track[] mTrackData;
    private ExpandableListView mExpandableListView;

    /**
     * The fetch starts once here; because the instance is retained, a rotation rebuilds the view
     * but does not call onCreate again.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        getTrackData();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        final View retval = inflater.inflate(R.layout.fragment_goals, container, false);

        mExpandableListView = (ExpandableListView) retval.findViewById(R.id.list);

        View empty = retval.findViewById(R.id.empty);
        mExpandableListView.setEmptyView(empty);
        // This first adapter may see null track and graph data; getTrackData swaps in a fresh
        // adapter once the data arrives.
        mExpandableListView.setAdapter(getAdapterForView());

        return retval;
    }


    /**
     * The request runs on the io scheduler and delivers on the main thread, so onNext can touch
     * the list view directly.
     */
    public void getTrackData() {
        AppController.Companion.get().client.getActiveTracks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TrackListResponse>() {
                    @Override
                    public void onNext(TrackListResponse response) {
                        GoalsFragment.this.mTrackData = response.getTracks();
                        GoalsFragment.this.mGraphData = getGraphData();
                        mExpandableListView.setAdapter(getAdapterForView());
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


    /**
     * For each track, builds a series whose x is the 1-based index among lessons that have
     * activities and whose y is the percent of correct answers. For example, activities with 8/10
     * and 2/10 give 10/20, which is 50.0 at that x.
     */
    public HashMap<String, XYSeries> getGraphData() {
        HashMap<String, XYSeries> graphData = new HashMap<String, XYSeries>();
        for (Track track : mTrackData) {
            XYSeries series = new XYSeries("scores");
            int count = 0;
            // add graph info
            for (Lesson lesson : track.getLessons()) {
                // dont count and skip if not activities
                if (lesson.getActivities() == null || lesson.getActivities().size() <= 0)
                    continue;
                double total = 0, correct = 0;
                // get progress for lesson
                for (Activity act : lesson.getActivities()) {
                    total += act.getTotalAnswers();
                    correct += act.getCorrectAnswers();
                }
                count++;
                // Both operands are doubles, so a lesson whose total is zero yields NaN, or
                // Infinity if any answers are correct, rather than throwing.
                double performance = correct / total * 100;
                // add performance for graph
                series.add(count, performance);
            }
            // A track id that appears twice keeps only the series from the later track.
            graphData.put(track.getId(), series);
        }
        return graphData;
    }

    public BaseExpandableListAdapter getAdapterForView() {
        return new ActiveGoalsAdapter(getActivity(), mGraphData, mTrackData);
    }
}
