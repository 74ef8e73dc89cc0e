/*
 * Collects free-text topics for the appointment. On submit it posts two bus events in order: first
 * the topic event carrying the entered text, then a schedule-button event with the button's id and
 * scheduling set to true. The parent maps that id to the confirmation step.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

public class TutorScheduleAppointmentTopicFragment extends VoxyFragment {

    private Button mSubmitButton;
    private EditText mTopicsText;
    private TutorEvent.AppointmentTopic mTutorAppointmentTopicEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("TutorScheduleTopics", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        /* Inflate the layout for this fragment */
        View view = inflater.inflate(R.layout.fragment_tutor_schedule_topic, container, false);


        // A new event object is created with each view and reused on every click, so repeat
        // submits post the same instance with updated text.
        mTutorAppointmentTopicEvent = new TutorEvent.AppointmentTopic();

        mTopicsText = (EditText) view.findViewById(R.id.etxt_tutoring_topic);
        mSubmitButton = (Button) view.findViewById(R.id.btn_tutoring_topic_submit);

        mSubmitButton.setOnClickListener(new SubmitButtonListener());
        return view;
    }

    private class SubmitButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.e("TutorScheduleFocus", "SubmitButtonListener: " + mTopicsText.getText().toString());

            // The raw text is stored untrimmed, and an empty field is accepted.
            mTutorAppointmentTopicEvent.setAppointmentTopic(mTopicsText.getText().toString());

            // Queue the topic
            BusProvider.INSTANCE.post(mTutorAppointmentTopicEvent);
            // Queue the selected button
            BusProvider.INSTANCE.post(new TutorEvent.AppointmentScheduleButtonClickEvent(v.getId(),
                    true));
        }
    }

    /**
     * Screen label returned to the base fragment.
     */
    @Override
    public String getFragmentName() {
        return "Tutoring - Topics";
    }
}
