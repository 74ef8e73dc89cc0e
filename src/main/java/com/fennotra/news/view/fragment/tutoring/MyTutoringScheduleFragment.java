/*
 * Lists the learner's tutoring appointments and, when there are none, offers a button to schedule
 * one. It talks to the rest of the app through the Otto bus. It posts a request when it has no
 * cached data and receives the result in onTutoringAppointmentLoadedEvent. It also posts events
 * for row taps and the schedule button. The saved state keeps the loaded list and a flag marking
 * an empty or failed load, so recreation redraws without asking again.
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
import com.fennotra.news.view.adapter.TutorAppointmentScheduleAdapter;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.io.Serializable;
import java.util.List;

public class MyTutoringScheduleFragment extends VoxyFragment {

    private static final String KEY_IS_APPOINTMENT_DATA_AVAILABLE = "KEY_IS_APPOINTMENT_DATA_AVAILABLE";
    private static final String KEY_APPOINTMENT_DATA = "KEY_APPOINTMENT_DATA";

    private List<Appointment> mAppointments;
    /**
     * Starts true and is set to false once a load fails or returns nothing. Later view creation
     * then shows the empty state instead of posting another request.
     */
    private boolean isAppoinmentScheduleAvailable = true;

    private ProgressBar mProgressBar;
    private ListView mAppointmentListView;
    private TextView mNoAppointmentkResultsText;

    private Button mScheduleAppointmentButton;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is cast to Serializable, so the list delivered by the load event must be
        // serializable. If nothing has loaded yet, null is stored.
        outState.putSerializable(KEY_APPOINTMENT_DATA, (Serializable) mAppointments);
        outState.putBoolean(KEY_IS_APPOINTMENT_DATA_AVAILABLE, isAppoinmentScheduleAvailable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mAppointments = (List<Appointment>) savedInstanceState.getSerializable(KEY_APPOINTMENT_DATA);
            isAppoinmentScheduleAvailable = savedInstanceState.getBoolean(KEY_IS_APPOINTMENT_DATA_AVAILABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_my_tutoring_schedule, container, false);

        mNoAppointmentkResultsText = (TextView) contentView.findViewById(R.id.txt_no_appointment_results);

        mProgressBar = (ProgressBar) contentView.findViewById(R.id.progress);

        mAppointmentListView = (ListView) contentView.findViewById(R.id.list);
        // The progress bar doubles as the list's empty view, so it shows while the request is
        // pending. showNoAppointmentsUI later swaps it out.
        mAppointmentListView.setEmptyView(contentView.findViewById(R.id.progress));
        mAppointmentListView.setOnItemClickListener(new TutorAppointmentItemClickListener());

        mScheduleAppointmentButton = (Button) contentView.findViewById(R.id.btn_tutoring_schedule_appointment);
        mScheduleAppointmentButton.setOnClickListener(new ScheduleAppointmentClickListener());

        // There are three cases. A cached non-empty list is shown directly, and a known empty
        // result shows the no-appointments state. Otherwise a load is requested and the result
        // arrives through the bus.
        if (mAppointments != null && !mAppointments.isEmpty()) {
            mAppointmentListView.setAdapter(new TutorAppointmentScheduleAdapter(mAppointments));
        } else if (!isAppoinmentScheduleAvailable) {
            showNoAppointmentsUI();
        } else {
            BusProvider.INSTANCE.post(new TutorEvent.GetTutoringAppointmentEvent());
        }

        return contentView;
    }

    @Subscribe
    public void onTutoringAppointmentLoadedEvent(TutorEvent.TutoringAppointmentLoadedEvent event) {

        // A failed load, a null list and an empty list are all treated alike: the flag is cleared
        // and the no-appointments state is shown.
        if (event.isSuccess() && event.getAppointments() != null && !event.getAppointments().isEmpty()) {
            mAppointments = event.getAppointments();
            mAppointmentListView.setAdapter(new TutorAppointmentScheduleAdapter(mAppointments));
        } else {
            isAppoinmentScheduleAvailable = false;
            showNoAppointmentsUI();
        }
    }

    private void showNoAppointmentsUI() {
        // Clearing the adapter leaves the list empty, so the new empty view, the no-results text,
        // is displayed. The progress bar is hidden outright because it is no longer the empty
        // view.
        mAppointmentListView.setAdapter(null);
        mAppointmentListView.setEmptyView(mNoAppointmentkResultsText);
        mProgressBar.setVisibility(View.GONE);
        mScheduleAppointmentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Schedule";
    }

    private class ScheduleAppointmentClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            BusProvider.INSTANCE.post(new TutorEvent.StartOverTutoringAppointmentButtonClickEvent());
        }
    }

    private class TutorAppointmentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mAppointments, the same list passed to the adapter, so each row
            // matches its appointment.
            BusProvider.INSTANCE.post(new TutorEvent.LearnerAppointmentClickEvent(mAppointments.get(position)));
        }
    }
}
