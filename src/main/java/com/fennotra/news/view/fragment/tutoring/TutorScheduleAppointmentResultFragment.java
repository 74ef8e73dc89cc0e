/*
 * Lists the tutors who match the appointment filter criteria. When a TutorAppointmentDataModel is
 * received from the bus while this fragment is visible, it writes a readable summary of the
 * criteria and starts an asynchronous Retrofit availability request. The callback either fills the
 * list or swaps its empty view from the progress indicator to a no-results message. The loaded
 * list is kept in saved state, so a recreated fragment shows it again without a new request.
 * Tapping a row posts that Tutor on the bus, and the change button pops back to the previous step.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.model.FilterResponse;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.model.TutorAppointmentDataModel;
import com.fennotra.news.view.adapter.TutorFilterAdapter;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TutorScheduleAppointmentResultFragment extends VoxyFragment {
    /**
     * Null until a request succeeds or saved state restores it; list positions index straight into
     * it.
     */
    private List<Tutor> mTutors;
    private ListView mTutorListView;
    private TextView mTutorFilterDesc;
    private TextView mNoTutorResultsText;
    private View progress;
    private static final String KEY_TUTORS = "KEY_TUTORS";


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored as-is: a null list saves null, and a list from Arrays.asList is itself
        // Serializable.
        savedInstanceState.putSerializable(KEY_TUTORS, (Serializable)mTutors);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("TutorScheduleResult","onCreate");
        super.onCreate(savedInstanceState);
        // Restored in onCreate so the list exists before onCreateView checks it.
        if(savedInstanceState != null){
            Log.e("TutorScheduleResult","onCreate: restore mTutors");
            mTutors =  (List<Tutor> ) savedInstanceState.getSerializable(KEY_TUTORS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("TutorScheduleResult","onCreateView");
        /* Inflate the layout for this fragment */
        View view = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_result, container, false);

        mTutorFilterDesc = (TextView) view.findViewById(R.id.txt_tutor_filter_desc);
        mNoTutorResultsText = (TextView) view.findViewById(R.id.txt_no_tutoring_results);
        mTutorListView = (ListView) view
                .findViewById(R.id.list);
        mTutorListView
                .setOnItemClickListener(new TutorSelectedListener());
        progress = view.findViewById(R.id.progress);
        // While no adapter is set, the list shows the progress view in its place.
        mTutorListView.setEmptyView(progress);

        /** If we have saved state and therefore our data models were populated */
        if(mTutors != null){
            mTutorListView.setAdapter(new TutorFilterAdapter(mTutors));
        }


        // Set up listener for button to view/edit current filter criteria
        Button mTutorFilterChangeButton = (Button) view.findViewById(R.id.btn_tutor_filter_change);
        mTutorFilterChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the container's back stack that holds this fragment, returning to the step
                // that opened the results.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    class TutorSelectedListener implements AdapterView.OnItemClickListener {
        /**
         * The position matches mTutors because the adapter is always built from that same list.
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            // Get the tutor that was clicked
            Tutor tutor = (Tutor)TutorScheduleAppointmentResultFragment.this.mTutors.get(position);

            // Queue the tutor click
            BusProvider.INSTANCE.post(tutor);
        }
    }

    /**
     * Subscribe for the filter request data model and use that to update the display of the filter
     * and retrieve a list for the tutors that match the filter.
     *
     * @param tutorAppointmentDataModel {@link TutorAppointmentDataModel}
     */
    @Subscribe
    public void handleTutorFilterRequestData(TutorAppointmentDataModel tutorAppointmentDataModel) {

        // Models received while the fragment is not visible are ignored, and no request is sent.
        if (isVisible()) {
            // Builds one line per set criterion; with length and date set, this gives two lines,
            // and the trailing newline is removed by trim().
            String filterDescription = "";
            if (tutorAppointmentDataModel.getLength() != null) {
                filterDescription += tutorAppointmentDataModel.generateReadableLength() + "\n";
            }
            if (tutorAppointmentDataModel.getDate() != null) {
                filterDescription += tutorAppointmentDataModel.generateReadableDates() + "\n";
            }
            if (tutorAppointmentDataModel.getStartTime() != null) {
                filterDescription += tutorAppointmentDataModel.generateReadableStartTimes() + "\n";
            }
            if (filterDescription.isEmpty()) {
                mTutorFilterDesc.setText(getString(R.string.nofilter));
            } else {
                mTutorFilterDesc.setText(filterDescription.trim());
            }

            // The request is sent even when no criteria are set and the nofilter text is shown.
            requestTutoringAvailability(tutorAppointmentDataModel);
        }
    }

    /**
     * Called when the tutor availability request finishes and updates the {@link ListView}.
     *
     * @param result whether the request succeeded
     * @param tutors the tutors that match the filter
     */
    public void onTutorAvailabilityLoadedEvent(boolean result, List<Tutor> tutors) {
        // An empty list, a failed call and a null list all take the no-results branch.
        if ( result == true && tutors != null && !tutors.isEmpty()) {
            mTutors = tutors;
            mTutorListView.setAdapter(new TutorFilterAdapter(mTutors));

        } else {
            // If there are no tutors show no results text so user knows to
            // update filter
            mTutorListView.setEmptyView(mNoTutorResultsText);
            // Hides the progress view so the no-results text is the only empty-state view.
            progress.setVisibility(View.GONE);
        }
    }

    private void requestTutoringAvailability(final TutorAppointmentDataModel
                                                     tutorAppointmentDataModel) {

        int tzOffsetInMinutes = Utility.INSTANCE.getMyTimezone().getRawOffset() / 60000;
        // The device time zone ID is sent with the request.
        String myTzId = Utility.INSTANCE.getMyTimezone().getID();
        // Each criterion is turned into its request form by the data model.
        final String length = tutorAppointmentDataModel.generateRequestLength();
        final String dates = tutorAppointmentDataModel.generateRequestDates();
        final String startTime = tutorAppointmentDataModel.generateRequestStartTimes();

        Call<FilterResponse> call = AppController.Companion.get().client.getTutoringAvailability(
                myTzId, length, dates, startTime);
        // The request runs asynchronously, and both callbacks end in
        // onTutorAvailabilityLoadedEvent.
        call.enqueue(new Callback<FilterResponse>() {
            @Override
            public void onResponse(final Call<FilterResponse> call, final Response<FilterResponse>
                    response) {
                if (response.isSuccessful()) {
                    // The body's tutor array is wrapped as a fixed-size list.
                    List<Tutor> tutors = Arrays.asList(response.body().getTutors());
                    onTutorAvailabilityLoadedEvent(true, tutors);
                } else {
                    // A non-2xx response is reported the same way as a network failure.
                    onTutorAvailabilityLoadedEvent(false, null);
                }
            }

            @Override
            public void onFailure(final Call<FilterResponse> call, final Throwable t) {
                onTutorAvailabilityLoadedEvent(false, null);
            }
        });
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Filter results";
    }
}
