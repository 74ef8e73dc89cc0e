/*
 * Lets the user choose session lengths of 15, 30, 45 or 60 minutes, limited by available tutoring
 * credits, and submit them. The KEY_USER_IS_SCHEDULING_APPT argument switches modes. In scheduling
 * mode, exactly one length is kept and submit is disabled while none is chosen. In filter mode,
 * any subset may be chosen and submitting pops the back stack. The length buttons get their
 * listeners and colors only inside restoreTutorFilterRequestData, which runs when a
 * TutorAppointmentDataModel is posted while the fragment is visible to the user. Submit posts an
 * AppointmentLength event carrying mSelectedLengths.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.TutorAppointmentDataModel;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.util.SortedSet;
import java.util.TreeSet;

public class TutorScheduleAppointmentLengthFragment extends VoxyFragment {

    private LinearLayout mLengthContainer;
    private Button mLengthFifteenButton;
    private Button mLengthThirtyButton;
    private Button mLengthFortyFiveButton;
    private Button mLengthSixtyButton;
    private Button mSubmitButton;
    private TutorEvent.AppointmentLength mTutorAppointmentLengthEvent;

    //selected lengths
    private SortedSet<Integer> mSelectedLengths = new TreeSet<Integer>();

    private boolean isUserSchedulingAppointment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_length, container, false);

        // whether the user is scheduling an appointment or filtering
        isUserSchedulingAppointment = getArguments().getBoolean("KEY_USER_IS_SCHEDULING_APPT", false);

        //create event
        mTutorAppointmentLengthEvent = new TutorEvent.AppointmentLength();

        //fetch ui elements
        mLengthContainer = (LinearLayout)v.findViewById(R.id.length_container);
        // All four length buttons and the submit button are looked up inside the length container,
        // so they must be its descendants in the layout.
        mLengthFifteenButton = (Button)mLengthContainer.findViewById(R.id.btn_tutoring_length_15);
        mLengthThirtyButton = (Button)mLengthContainer.findViewById(R.id.btn_tutoring_length_30);
        mLengthFortyFiveButton = (Button)mLengthContainer.findViewById(R.id.btn_tutoring_length_45);
        mLengthSixtyButton = (Button)mLengthContainer.findViewById(R.id.btn_tutoring_length_60);

        mSubmitButton = (Button) mLengthContainer.findViewById(R.id.btn_tutoring_length_submit);
        mSubmitButton.setOnClickListener(new SubmitButtonListener());

        return v;
    }

    @Subscribe
    public void restoreTutorFilterRequestData(TutorAppointmentDataModel model) {
        // When the fragment is not visible to the user, the model is ignored entirely, leaving
        // button listeners and colors unset.
        if (getUserVisibleHint()) {
            // restore length only if one was selected
            if (model.getLength() != null) {
                // when scheduling, keep only the longest selected length
                if (isUserSchedulingAppointment) {
                    // Clears the set first, so only the restored length stays selected.
                    mSelectedLengths.clear();
                    // Example: a model length of {15, 45} becomes {45} when scheduling.
                    mSelectedLengths.add(model.getLength().last());
                }
                else {
                    // From here on, clicks add to and remove from the set object that
                    // model.getLength() returned.
                    mSelectedLengths = model.getLength();
                }
            }
            // Listeners must be set before the state is drawn, because setupLengthButtonState
            // reads isClickable() to choose between normal and gray colors.
            setupLengthButtonListeners();
            setupLengthButtonState();
        }
    }

    private void setupLengthButtonListeners() {
        // Each button needs more credits than the one before it. Example: with 2 credits, 15 and
        // 30 get listeners, which also makes them clickable, while 45 and 60 are made
        // non-clickable and are later drawn gray.
        int availableTutoringCredits = AppController.Companion.get().getPreferences().getAvailableTutoringCredits();
        if (availableTutoringCredits > 0) {
            mLengthFifteenButton.setOnClickListener(new LengthButtonListener());
        }
        else {
            mLengthFifteenButton.setClickable(false);
        }

        if (availableTutoringCredits > 1) {
            mLengthThirtyButton.setOnClickListener(new LengthButtonListener());
        }
        else {
            mLengthThirtyButton.setClickable(false);
        }
        if (availableTutoringCredits > 2) {
            mLengthFortyFiveButton.setOnClickListener(new LengthButtonListener());
        }
        else {
            mLengthFortyFiveButton.setClickable(false);
        }
        if (availableTutoringCredits > 3) {
            mLengthSixtyButton.setOnClickListener(new LengthButtonListener());
        }
        else {
            mLengthSixtyButton.setClickable(false);
        }
    }

    /**
     * Each button's color depends only on set membership and clickability. A length in
     * mSelectedLengths is drawn primary even if the button is not clickable; otherwise a clickable
     * button is drawn in the normal content color and a non-clickable one in light gray.
     */
    private void setupLengthButtonState() {
        // 15
        if (mSelectedLengths.contains(15)) {
            mLengthFifteenButton.setTextColor(getResources().getColor(R.color.primary));
            setClockDrawable(mLengthFifteenButton, getResources().getColor(R.color.primary));
        }
        else {
            if (mLengthFifteenButton.isClickable()) {
                mLengthFifteenButton.setTextColor(getResources().getColor(R.color.font_content_color));
                setClockDrawable(mLengthFifteenButton, getResources().getColor(R.color.font_content_color));
            }
            else {
                mLengthFifteenButton.setTextColor(getResources().getColor(R.color.gray_light));
                setClockDrawable(mLengthFifteenButton, getResources().getColor(R.color.gray_light));
            }
        }
        // 30
        if (mSelectedLengths.contains(30)) {
            mLengthThirtyButton.setTextColor(getResources().getColor(R.color.primary));
            setClockDrawable(mLengthThirtyButton, getResources().getColor(R.color.primary));
        }
        else {
            if (mLengthThirtyButton.isClickable()) {
                mLengthThirtyButton.setTextColor(getResources().getColor(R.color.font_content_color));
                setClockDrawable(mLengthThirtyButton, getResources().getColor(R.color.font_content_color));
            }
            else {
                mLengthThirtyButton.setTextColor(getResources().getColor(R.color.gray_light));
                setClockDrawable(mLengthThirtyButton, getResources().getColor(R.color.gray_light));
            }
        }
        // 45
        if (mSelectedLengths.contains(45)) {
            mLengthFortyFiveButton.setTextColor(getResources().getColor(R.color.primary));
            setClockDrawable(mLengthFortyFiveButton, getResources().getColor(R.color.primary));
        }
        else {
            if (mLengthFortyFiveButton.isClickable()) {
                mLengthFortyFiveButton.setTextColor(getResources().getColor(R.color.font_content_color));
                setClockDrawable(mLengthFortyFiveButton, getResources().getColor(R.color.font_content_color));
            }
            else {
                mLengthFortyFiveButton.setTextColor(getResources().getColor(R.color.gray_light));
                setClockDrawable(mLengthFortyFiveButton, getResources().getColor(R.color.gray_light));
            }
        }
        // 60
        if (mSelectedLengths.contains(60)) {
            mLengthSixtyButton.setTextColor(getResources().getColor(R.color.primary));
            setClockDrawable(mLengthSixtyButton, getResources().getColor(R.color.primary));
        }
        else {
            if (mLengthSixtyButton.isClickable()) {
                mLengthSixtyButton.setTextColor(getResources().getColor(R.color.font_content_color));
                setClockDrawable(mLengthSixtyButton, getResources().getColor(R.color.font_content_color));
            }
            else {
                mLengthSixtyButton.setTextColor(getResources().getColor(R.color.gray_light));
                setClockDrawable(mLengthSixtyButton, getResources().getColor(R.color.gray_light));
            }
        }

        // An empty set blocks submit only when scheduling; in filter mode an empty selection can
        // still be submitted.
        if (mSelectedLengths.isEmpty() && isUserSchedulingAppointment) {
            mSubmitButton.setEnabled(false);
        }
        else {
            mSubmitButton.setEnabled(true);
        }
    }

    private void setClockDrawable(Button button, int color) {
        // Same approach as the focus checkmark: the drawable is mutated before tinting so other
        // ic_clock_node drawables keep their color, then placed in the left slot.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_clock_node);
        drawable.mutate();
        drawable.clearColorFilter();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }


    @Override
    public String getFragmentName() {
        return "Tutoring - Length";
    }


    private class SubmitButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.e("TutorScheduleLength", "SubmitButtonListener");
            // The same event instance is reused for every submit, and it receives the set itself.
            mTutorAppointmentLengthEvent.setAppointmentLength(mSelectedLengths);
            BusProvider.INSTANCE.post(mTutorAppointmentLengthEvent);

            // when scheduling, announce the next step; otherwise go back
            if (isUserSchedulingAppointment) {
                // This branch runs only when isUserSchedulingAppointment is true, so the event
                // always carries true.
                BusProvider.INSTANCE.post(new TutorEvent.AppointmentScheduleButtonClickEvent(v.getId(), isUserSchedulingAppointment));
            }
            else {
                // In filter mode, submit returns to the previous fragment instead of announcing a
                // next step.
                getFragmentManager().popBackStack();
            }
        }

    }

    private class LengthButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // update toggle state
            v.setSelected(!v.isSelected());

            if (v.isSelected()) {
                // Each length button's tag must parse as an integer, for example "30", or parseInt
                // throws a NumberFormatException.
                mSelectedLengths.add(Integer.parseInt(v.getTag().toString()));
                ((Button)v).setTextColor(getResources().getColor(R.color.primary));
                setClockDrawable(((Button) v), getResources().getColor(R.color.primary));
            } else {
                mSelectedLengths.remove(Integer.parseInt(v.getTag().toString()));
                ((Button)v).setTextColor(getResources().getColor(R.color.font_content_color));
                setClockDrawable(((Button)v), getResources().getColor(R.color.font_content_color));
            }

            // In scheduling mode, the toggle result above is overridden: the set is reset to just
            // the clicked length, and every button is redrawn. Example: with {15} selected,
            // clicking 45 leaves {45} and draws 15 unselected.
            if (isUserSchedulingAppointment) {
                mSelectedLengths.clear();
                mSelectedLengths.add(Integer.parseInt(v.getTag().toString()));
                setupLengthButtonState();
            }
        }
    }
}
