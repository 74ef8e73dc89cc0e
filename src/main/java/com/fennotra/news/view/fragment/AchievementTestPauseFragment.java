/*
 * Shows the pause screen for an achievement test and forwards its two buttons to the host
 * activity. The activity is taken as the listener when the view is created and gets onQuit or
 * onResumeTest, depending on the button.
 */
package com.fennotra.news.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennotra.news.R;

/**
 * Fragment to pause achievement tests
 */
public class AchievementTestPauseFragment extends VoxyFragment implements View.OnClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retval = inflater.inflate(R.layout.test_pause, container, false);

        retval.findViewById(R.id.quit).setOnClickListener(this);
        retval.findViewById(R.id.resume).setOnClickListener(this);


        // The host activity must implement OnResumeOrPauseListener or this cast throws; the
        // listener is only set here, so clicks depend on the view having been created.
        listener = (OnResumeOrPauseListener) getActivity();

        return retval;
    }

    //CALLBACKS FOR LISTENING TO THE TEST
    public interface OnResumeOrPauseListener extends DialogInterface.OnDismissListener {
        void onResumeTest();

        void onQuit();

    }

    private OnResumeOrPauseListener listener;

    @Override
    public void onClick(View v) {

        final int id = v.getId();
        // Any view other than quit, which in this layout means resume, continues the test.
        if (id == R.id.quit) {
            listener.onQuit();
        } else {
            listener.onResumeTest();
        }

    }


}
