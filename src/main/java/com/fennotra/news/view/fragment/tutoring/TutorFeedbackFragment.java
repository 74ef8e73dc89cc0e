/*
 * Lists the learner's tutoring appointments that have tutor feedback and passes taps on to other
 * screens through the event bus. The first view posts GetTutoringFeedbackEvent and shows a
 * progress bar as the list's empty view. TutoringFeedbackLoadedEvent then either fills the list
 * through a TutorFeedbackAdapter or switches to the no-results text and a schedule button. The
 * loaded list, and a flag set when a load fails or comes back empty, are saved with the instance
 * state. A recreated fragment redraws from that state without asking again. Tapping a row posts
 * TutorFeedbackItemClickEvent with that row's appointment.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.Appointment;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.adapter.TutorFeedbackAdapter;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment containing the user's list of live tutoring appointments with feedback provided by a tutor.
 */
public class TutorFeedbackFragment extends VoxyFragment {

    private static final String KEY_APPOINTMENT_DATA = "KEY_APPOINTMENT_DATA";
    private static final String KEY_IS_APPOINTMENT_DATA_AVAILABLE = "KEY_IS_APPOINTMENT_DATA_AVAILABLE";

    private TextView mNoFeedbackResultsText;
    private ProgressBar mProgressBar;
    private ListView mAppointmentListView;

    private Button mScheduleAppointmentButton;
    private List<Appointment> mAppointments;
    /**
     * Starts true so the first view asks for data. It turns false after a failed or empty load,
     * which stops later views from asking again.
     */
    private boolean isAppointmentFeedbackAvailable = true;


    @Override
    public void onSaveInstanceState(final Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // The cast needs the list to be Serializable. The value is null if nothing was loaded.
        outstate.putSerializable(KEY_APPOINTMENT_DATA, (Serializable) mAppointments);
        outstate.putBoolean(KEY_IS_APPOINTMENT_DATA_AVAILABLE, isAppointmentFeedbackAvailable);
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (savedInstance != null) {
            mAppointments = (List<Appointment>) savedInstance.getSerializable(KEY_APPOINTMENT_DATA);
            isAppointmentFeedbackAvailable = savedInstance.getBoolean(KEY_IS_APPOINTMENT_DATA_AVAILABLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {
        final View root = inflater.inflate(R.layout.fragment_tutor_feedback, container, false);

        mNoFeedbackResultsText = (TextView) root.findViewById(R.id.txt_no_feedback_results);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress);
        mAppointmentListView = (ListView) root.findViewById(R.id.list);

        // The progress bar shows while the adapter is unset or empty.
        mAppointmentListView.setEmptyView(root.findViewById(R.id.progress));
        mAppointmentListView.setOnItemClickListener(new TutorAppointmentItemClickListener());

        mScheduleAppointmentButton = (Button) root.findViewById(R.id.btn_tutoring_schedule_appointment);
        mScheduleAppointmentButton.setOnClickListener(new ScheduleAppointmentClickListener());

        // There are three cases: a saved non-empty list is shown at once, a known-empty result
        // shows the no-results UI, and anything else posts a request.
        if (mAppointments != null && !mAppointments.isEmpty()) {
            mAppointmentListView.setAdapter(new TutorFeedbackAdapter(mAppointments));
        } else {
            if (!isAppointmentFeedbackAvailable) {
                showNoAppointmentsUI();
            } else {
                BusProvider.INSTANCE.post(new TutorEvent.GetTutoringFeedbackEvent());
            }
        }

        return root;
    }

    @Subscribe
    public void onTutoringFeedbackLoaded(final TutorEvent.TutoringFeedbackLoadedEvent event) {
        // Failure, a null list and an empty list are all treated as having no feedback.
        if (!event.isSuccess() || event.getAppointments() == null || event.getAppointments().isEmpty()) {
            isAppointmentFeedbackAvailable = false;
            showNoAppointmentsUI();
        } else {
            mAppointments = event.getAppointments();
            mAppointmentListView.setAdapter(new TutorFeedbackAdapter(mAppointments));
        }
    }


    private void showNoAppointmentsUI() {
        // The progress bar is hidden explicitly because it is no longer the empty view and would
        // otherwise stay visible.
        mAppointmentListView.setEmptyView(mNoFeedbackResultsText);
        mProgressBar.setVisibility(View.GONE);
        mScheduleAppointmentButton.setVisibility(View.VISIBLE);
    }


    private class TutorAppointmentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mAppointments, the same list given to the adapter.
            BusProvider.INSTANCE.post(new TutorEvent.TutorFeedbackItemClickEvent(mAppointments.get(position)));
        }
    }

    private class ScheduleAppointmentClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            BusProvider.INSTANCE.post(new TutorEvent.StartOverTutoringAppointmentButtonClickEvent());
        }
    }


    @Override
    public String getFragmentName() {
        return "Tutoring - Feedback List";
    }
}
