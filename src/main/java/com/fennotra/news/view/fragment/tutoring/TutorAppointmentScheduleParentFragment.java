/*
 * Hosts the learner's tutoring schedule in one child container, starting with
 * MyTutoringScheduleFragment. Bus events switch the container's content: an appointment click
 * opens TutorAppointmentSummaryFragment, and a cancel request opens
 * TutorAppointmentCancelFragment. Each of these screens receives the appointment in its arguments.
 * Every child carries TAG_SCHEDULE_FRAGMENT_CURRENT, so onCreateView can re-attach the existing
 * child. Event-driven screens go on the back stack, so back steps through them in reverse.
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

public class TutorAppointmentScheduleParentFragment extends VoxyFragment {

    /**
     * Tag given to whichever child currently fills the container; both the lookup and every
     * transaction use it.
     */
    private static final String TAG_SCHEDULE_FRAGMENT_CURRENT = "TAG_SCHEDULE_FRAGMENT_CURRENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_tutor_appointment_schedule_parent, container, false);

        // A non-null result means a child is already registered under the tag, so it is
        // re-attached instead of building a fresh schedule list.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag(TAG_SCHEDULE_FRAGMENT_CURRENT);
        if(currentFragment != null){
            restoreFragment(currentFragment);
        }
        else {
            Fragment startingFragment = new MyTutoringScheduleFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_learner_appointment_schedule_container, startingFragment, TAG_SCHEDULE_FRAGMENT_CURRENT)
                    .commit();
        }

        return parentView;
    }

    @Subscribe
    public void onLearnerAppointmentClickEvent(TutorEvent.LearnerAppointmentClickEvent event) {
        Bundle args = new Bundle();
        // The summary screen receives the clicked appointment under the KEY_APPOINTMENT_DATA key.
        args.putSerializable("KEY_APPOINTMENT_DATA", event.getAppointment());
        Fragment learnerAppointmentSummaryFragment = new TutorAppointmentSummaryFragment();
        learnerAppointmentSummaryFragment.setArguments(args);
        showFragment(learnerAppointmentSummaryFragment);
    }

    @Subscribe
    public void onCancelTutorAppointmentEvent(TutorEvent.CancelTutorAppointmentEvent event) {

        Bundle args = new Bundle();
        // Uses the cancel fragment's own key constant so its onCreate finds the appointment.
        args.putSerializable(TutorAppointmentCancelFragment.KEY_APPOINTMENT_DATA, event.getAppointment());
        Fragment cancelTutorAppointmentFragment = new TutorAppointmentCancelFragment();
        cancelTutorAppointmentFragment.setArguments(args);

        showFragment(cancelTutorAppointmentFragment);
    }

    private void showFragment(Fragment f) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.remove(f);
        transaction.replace(R.id.fragment_learner_appointment_schedule_container, f, TAG_SCHEDULE_FRAGMENT_CURRENT);
        // Back-stack entries are added only for event-driven screens, so back returns from summary
        // or cancel to the previous child; popping from the cancel screen lands here too.
        transaction.addToBackStack(TAG_SCHEDULE_FRAGMENT_CURRENT);
        transaction.commit();
    }

    private void restoreFragment(Fragment currentFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Puts the found fragment back into the container without a back-stack entry.
        transaction.replace(R.id.fragment_learner_appointment_schedule_container, currentFragment, TAG_SCHEDULE_FRAGMENT_CURRENT);
        transaction.commit();
    }
}
