/*
 * Runs a multi-step appointment-scheduling flow inside one child container, swapping in a new
 * child fragment whenever an Otto bus event arrives. A fresh parent starts on the filter step, and
 * a recreated parent re-shows whatever child is registered under the shared tag. Step-button
 * events open one filter sub-step (length, date, start time) or the results list. Schedule-button
 * events walk the fixed sequence length, date, start time, focus, topics, confirmation. A tutor
 * event stores the tutor and opens the bio, which later schedule steps receive in their arguments.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Subscribe;
import com.fennotra.news.R;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;
import com.fennotra.news.view.fragment.WebViewFragment;

/**
 * Parent wrapper fragment for scheduling an appointment.
 */
public class TutorScheduleAppointmentParentFragment extends VoxyFragment {

    /**
     * Argument key under which schedule-step fragments receive the tutor stored by
     * onTutorClickEvent.
     */
    public static final String KEY_USER_SELECTED_TUTOR = "KEY_USER_SELECTED_TUTOR";
    /**
     * Argument key for the boolean copied from the event's isScheduling(), passed to every step
     * fragment this class builds from a button event.
     */
    public static final String KEY_USER_IS_SCHEDULING_APPT = "KEY_USER_IS_SCHEDULING_APPT";
    /**
     * One tag is shared by every child transaction, so findFragmentByTag always returns the most
     * recently committed step.
     */
    private static final String TAG_APPOINTMENT_FRAGMENT_CURRENT = "TAG_APPOINTMENT_FRAGMENT_CURRENT";
    /**
     * Set only by onTutorClickEvent and not written to saved state here, so it is null until a
     * tutor event arrives after this instance is created.
     */
    private Tutor mSelectedTutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("SchedApptParent", "onCreate");
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("SchedApptParent", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_parent, container,
                false);
        Fragment fragment;

        // Re-show the current step if one exists, otherwise start with the filter
        fragment = getChildFragmentManager().findFragmentByTag(TAG_APPOINTMENT_FRAGMENT_CURRENT);
        // A recreated child is re-committed without a back-stack entry, so restoring does not add
        // an extra Back step.
        if (fragment != null) {
            restoreFragment(fragment);
        } else {
            // The first step is committed without addToBackStack, so pressing Back from the filter
            // does not pop an empty container.
            fragment = new TutorScheduleAppointmentFilterFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_tutor_schedule_appointment_container, fragment, TAG_APPOINTMENT_FRAGMENT_CURRENT)
                    .commit();
        }


        return view;
    }

    @Subscribe
    public void onAppointmentStepButtonClickEvent(
            TutorEvent.AppointmentStepButtonClickEvent event) {
        Log.e("SchedApptParent", "onAppointmentStepButtonClickEvent");
        // Set extras bundle
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_USER_IS_SCHEDULING_APPT, event.isScheduling());

        Fragment fragment;

        // Maps the clicked button id to its sub-step; for example,
        // btn_tutoring_select_appointment_date opens the date picker.
        switch (event.getButton()) {
            case R.id.btn_tutoring_select_appointment_length:
                Log.e("SchedApptParent", "Step: length");
                fragment = new TutorScheduleAppointmentLengthFragment();
                break;
            case R.id.btn_tutoring_select_appointment_date:
                Log.e("SchedApptParent", "Step: date");
                fragment = new TutorScheduleAppointmentDateFragment();
                break;
            case R.id.btn_tutoring_select_appointment_start_time:
                Log.e("SchedApptParent", "Step: time");
                fragment = new FSchedStartTime();
                break;
            case R.id.btn_tutoring_submit:
                Log.e("SchedApptParent", "Step: filter");
                fragment = new TutorScheduleAppointmentResultFragment();
                break;
            // An unrecognised id still shows the length step, unlike the schedule handler below,
            // which ignores unknown ids.
            default:
                fragment = new TutorScheduleAppointmentLengthFragment();
                break;
        }

        // Arguments are attached before showFragment commits, while the new fragment is not yet
        // added.
        fragment.setArguments(extras);
        showFragment(fragment);
    }

    @Subscribe
    public void onAppointmentSchedulingButtonClickEvent(
            TutorEvent.AppointmentScheduleButtonClickEvent event) {
        Log.e("SchedApptParent", "onAppointmentSchedulingButtonClickEvent");

        // Set extras bundle
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_USER_IS_SCHEDULING_APPT, event.isScheduling());
        // The tutor extra is null when no tutor event has been received since this parent was
        // created.
        extras.putSerializable(KEY_USER_SELECTED_TUTOR, mSelectedTutor);

        Fragment fragment;

        // Each submit button advances one step, so topic submit leads to the confirmation screen.
        switch (event.getButton()) {
            case R.id.btn_tutoring_length_submit:
                Log.e("SchedApptParent", "Step: length finished, pick date");
                fragment = new TutorScheduleAppointmentDateFragment();
                break;
            case R.id.btn_tutoring_date_submit:
                Log.e("SchedApptParent", "Step: date finished, pick start time");
                fragment = new FSchedStartTime();
                break;
            case R.id.btn_tutoring_start_time_submit:
                Log.e("SchedApptParent", "Step: time finished, pick focus");
                fragment = new TutorScheduleAppointmentFocusFragment();
                break;
            case R.id.btn_tutoring_focus_submit:
                Log.e("SchedApptParent", "Step: focus finished, pick topics");
                fragment = new TutorScheduleAppointmentTopicFragment();
                break;
            case R.id.btn_tutoring_topic_submit:
                Log.e("SchedApptParent", "Step: topics finished, review appointment");
                fragment = new TutorScheduleAppointmentConfirmationFragment();
                break;
            default:
                fragment = null;
                Log.e("SchedApptParent", "Unknown Button Clicked: " + event.getButton());
                break;
        }

        // For an unknown id nothing is committed and the current step stays on screen.
        if (fragment == null) {
            return;
        }
        fragment.setArguments(extras);
        showFragment(fragment);
    }

    /**
     * Receives the Tutor posted by the results list's item click.
     */
    @Subscribe
    public void onTutorClickEvent(Tutor tutor) {
        Log.e("SchedApptParent", "onTutorClickEvent");
        // Set the selected tutor so we can use it later when scheduling
        mSelectedTutor = tutor;

        Bundle extras = new Bundle();
        // The bio fragment reads the tutor under the literal key "KEY_TUTOR", not
        // KEY_USER_SELECTED_TUTOR.
        extras.putSerializable("KEY_TUTOR", tutor);

        Fragment fragment = new TutorBioFragment();
        fragment.setArguments(extras);
        showFragment(fragment);
    }

    @Subscribe
    public void onTutorTermsClickEvent(
            TutorEvent.TutorChangesAndCancellationPolicyClickEvent event) {
        Bundle extras = new Bundle();
        // The terms_of_use string resource is handed to the web view as the URL to load.
        extras.putSerializable("KEY_URL_TO_LOAD", getResources().getString(R.string
                .terms_of_use));

        Fragment fragment = new WebViewFragment();
        fragment.setArguments(extras);
        showFragment(fragment);
    }

    /**
     * Every step shown here is added to the back stack, so Back or a popBackStack from a child
     * returns to the previous step.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_tutor_schedule_appointment_container, fragment, TAG_APPOINTMENT_FRAGMENT_CURRENT);
        transaction.addToBackStack(TAG_APPOINTMENT_FRAGMENT_CURRENT);
        transaction.commit();
    }

    /**
     * Same replace as showFragment but without a back-stack entry; used only when re-showing an
     * existing child.
     */
    private void restoreFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_tutor_schedule_appointment_container, fragment, TAG_APPOINTMENT_FRAGMENT_CURRENT);
        transaction.commit();
    }

    @Override
    public String getFragmentName() {
        // Screen label returned to the base fragment.
        return "Tutoring - Filter";
    }
}
