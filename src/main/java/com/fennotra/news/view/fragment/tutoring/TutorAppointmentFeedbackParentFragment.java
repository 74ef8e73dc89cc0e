/*
 * Hosts the tutor feedback flow in a single child container. It starts with TutorFeedbackFragment
 * and switches to TutorFeedbackDetailFragment when a TutorFeedbackItemClickEvent arrives over the
 * bus. Each child placed here carries TAG_FEEDBACK_FRAGMENT_CURRENT, which lets onCreateView find
 * and re-attach an existing child instead of starting over. Detail screens go on the back stack,
 * so back returns to the earlier child.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Subscribe;
import com.fennotra.news.R;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class TutorAppointmentFeedbackParentFragment extends VoxyFragment {

    /**
     * Shared by every child placed in the container; the lookup in onCreateView depends on all of
     * them using it.
     */
    private static final String TAG_FEEDBACK_FRAGMENT_CURRENT = "TAG_FEEDBACK_FRAGMENT_CURRENT";
    public TutorAppointmentFeedbackParentFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_tutor_appointment_feedback_parent, container, false);

        // A non-null result means a child is already registered under the tag, so it is put back
        // rather than replaced with a new starting list.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag(TAG_FEEDBACK_FRAGMENT_CURRENT);
        if(currentFragment != null){
            restoreFragment(currentFragment);
        }
        else {
            Fragment startingFragment = new TutorFeedbackFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_tutor_appointment_feedback_container, startingFragment, TAG_FEEDBACK_FRAGMENT_CURRENT)
                    .commit();
        }

        return parentView;
    }

    @Subscribe
    public void onTutorFeedbackItemClickEvent(TutorEvent.TutorFeedbackItemClickEvent event) {
        // The clicked appointment travels to the detail screen in its arguments bundle.
        Bundle args = new Bundle();
        args.putSerializable(" KEY_APPOINTMENT_DATA", event.getAppointment());
        Fragment feedbackDetailfragment = new TutorFeedbackDetailFragment();
        feedbackDetailfragment.setArguments(args);
        showFragment(feedbackDetailfragment);
    }

    private void showFragment(Fragment f) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.remove(f);
        transaction.replace(R.id.fragment_tutor_appointment_feedback_container, f, TAG_FEEDBACK_FRAGMENT_CURRENT);
        // Back-stack entries are added only here, so back undoes the detail screen; the starting
        // and restored placements stay as the base.
        transaction.addToBackStack(TAG_FEEDBACK_FRAGMENT_CURRENT);
        transaction.commit();
    }

    private void restoreFragment(Fragment currentFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Puts the found fragment back into the container without a back-stack entry.
        transaction.replace(R.id.fragment_tutor_appointment_feedback_container, currentFragment, TAG_FEEDBACK_FRAGMENT_CURRENT);
        transaction.commit();
    }

}
