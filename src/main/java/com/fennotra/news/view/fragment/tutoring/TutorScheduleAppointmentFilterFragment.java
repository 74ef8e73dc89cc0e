/*
 * Builds the screen where a user narrows tutoring appointments by length, date and start time,
 * plus a credits button and a submit button. While the view is being created, the credits logic
 * reads preferences and premium/trial state to choose the credits button's text and click
 * behavior. Every selector click and the submit click posts an AppointmentStepButtonClickEvent
 * with the clicked view's id and false on the shared bus, so the subscriber tells them apart by
 * id. When a TutorAppointmentDataModel is posted, the three selector buttons are redrawn, each one
 * independently of the others, from whether its field is set.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.fennotra.news.AppController;
import com.fennotra.news.BuildConfig;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.TutorAppointmentDataModel;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.activity.UpgradeActivity;
import com.fennotra.news.view.fragment.VaguePaywallDialog;
import com.fennotra.news.view.fragment.VoxyFragment;

public class TutorScheduleAppointmentFilterFragment extends VoxyFragment {

    //ui elements
    private Button mTutoringCreditsButton;
    private Button mSelectAppointmentLengthButton;
    private Button mSelectAppointmentStartTimeButton;
    private Button mSelectAppointmentDateButton;
    private Button mSubmitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_filter, container, false);

        //attach ui elements
        mTutoringCreditsButton = (Button)v.findViewById(R.id.btn_tutoring_credit_check);
        // Must run after mTutoringCreditsButton is assigned, because handleTutorCredits sets its
        // text, listener and visibility.
        handleTutorCredits();

        mSelectAppointmentLengthButton = (Button)v.findViewById(R.id.btn_tutoring_select_appointment_length);
        // Each selector gets its own listener instance, but they all behave the same; only
        // v.getId() in the posted event identifies the button.
        mSelectAppointmentLengthButton.setOnClickListener(new TutorSchedulingListener());
        // Index 0 of getCompoundDrawables is the left drawable, so the layout must give each
        // selector a left icon or this line throws a NullPointerException. The initial tint
        // matches the "nothing selected" look used in handleTutorFilterRequestData.
        mSelectAppointmentLengthButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color), PorterDuff.Mode.MULTIPLY);

        mSelectAppointmentDateButton = (Button)v.findViewById(R.id.btn_tutoring_select_appointment_date);
        mSelectAppointmentDateButton.setOnClickListener(new TutorSchedulingListener());
        mSelectAppointmentDateButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color), PorterDuff.Mode.MULTIPLY);

        mSelectAppointmentStartTimeButton = (Button)v.findViewById(R.id.btn_tutoring_select_appointment_start_time);
        mSelectAppointmentStartTimeButton.setOnClickListener(new TutorSchedulingListener());
        mSelectAppointmentStartTimeButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color), PorterDuff.Mode.MULTIPLY);

        mSubmitButton = (Button)v.findViewById(R.id.btn_tutoring_submit);
        // Submit posts the same event type as the selectors, so the receiver separates "submit"
        // from "open a selector" only by the view id.
        mSubmitButton.setOnClickListener(new SubmitButtonListener());

        return v;
    }

    //shows different view depending on if the user is free or paid
    private void handleTutorCredits() {

        //check for temp credits and revert them
        AppController.Companion.get().getPreferences().revertTempCredits();

        //check tutoring credits
        int tutoringCredits = AppController
                .Companion.get().getPreferences().getAvailableTutoringCredits();
        // Decision table: a premium user sees the credit count and can tap through to upgrade,
        // even with zero credits. A non-premium user with credits and an active trial sees a
        // non-clickable free-session message. Any other non-premium user sees the subscribe
        // prompt.
        boolean isPaidUser = AppController.Companion.get().isPremium();
        boolean userActiveTrial = AppController.Companion.get().isActiveTrial();

        if (isPaidUser) {
            mTutoringCreditsButton.setOnClickListener(new TutorCreditsListener());
            // getQuantityString picks the plural form from tutoringCredits and formats the same
            // number into it. For example, 1 selects the singular text and 3 the plural one.
            mTutoringCreditsButton.setText(getResources().getQuantityString(R.plurals.youhavexcredits,
                    (tutoringCredits), (tutoringCredits)));
        } else {
            // Both conditions are needed: a trial user with 0 credits, or a user with credits but
            // no active trial, falls through to the subscribe branch.
            if (tutoringCredits > 0 && userActiveTrial) {
                mTutoringCreditsButton.setText(getResources().getString(R.string.freeSessionWaiting));
                // No listener is attached in this branch, and turning off clickability stops taps
                // on the message from doing anything.
                mTutoringCreditsButton.setClickable(false);
            }
            else {
                mTutoringCreditsButton.setText(getResources().getString(R.string.subscribeToday));
                mTutoringCreditsButton.setOnClickListener(new TutorCreditsListener());
            }
        }

        //hide when upgrades are not allowed in this build
        if (!BuildConfig.allowUpgrade) {
            // Runs after every branch above, so the button is removed from layout (GONE, not just
            // invisible) whatever text or listener it was given.
            mTutoringCreditsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Otto subscriber; it touches the selector button fields, so it relies on onCreateView having
     * run before a model is delivered. A null field means "not chosen" and restores the
     * placeholder look.
     */
    @Subscribe
    public void handleTutorFilterRequestData(TutorAppointmentDataModel model) {

        // set length button text and icon color
        if (model.getLength() != null) {
            // The model builds the display text; a chosen value switches both text and icon to the
            // dark color.
            mSelectAppointmentLengthButton.setText(model.generateReadableLength());
            mSelectAppointmentLengthButton.setTextColor(getResources().getColor(R.color.font_content_color_dark));
            mSelectAppointmentLengthButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY);
        } else {
            // Resets to the same placeholder color applied in onCreateView, so clearing a value
            // returns the button to its starting look.
            mSelectAppointmentLengthButton.setText(getString(R.string.selectASessionLength));
            mSelectAppointmentLengthButton.setTextColor(getResources().getColor(R.color.font_content_color));
            mSelectAppointmentLengthButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color), PorterDuff.Mode.MULTIPLY);
        }

        // set date button text and icon color
        if (model.getDate() != null) {
            mSelectAppointmentDateButton.setText(model.generateReadableDates());
            mSelectAppointmentDateButton.setTextColor(getResources().getColor(R.color.font_content_color_dark));
            mSelectAppointmentDateButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY);
        } else {
            mSelectAppointmentDateButton.setText(getString(R.string.selectADate));
            mSelectAppointmentDateButton.setTextColor(getResources().getColor(R.color.font_content_color));
            mSelectAppointmentDateButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color), PorterDuff.Mode.MULTIPLY);
        }

        // set start time button text and icon color
        if (model.getStartTime() != null) {
            mSelectAppointmentStartTimeButton.setText(model.generateReadableStartTimes());
            mSelectAppointmentStartTimeButton.setTextColor(getResources().getColor(R.color.font_content_color_dark));
            mSelectAppointmentStartTimeButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color_dark), PorterDuff.Mode.MULTIPLY);
        } else {
            mSelectAppointmentStartTimeButton.setText(getString(R.string.selectATime));
            mSelectAppointmentStartTimeButton.setTextColor(getResources().getColor(R.color.font_content_color));
            mSelectAppointmentStartTimeButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.font_content_color), PorterDuff.Mode.MULTIPLY);
        }
    }

    private class SubmitButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            BusProvider.INSTANCE.post(new TutorEvent.AppointmentStepButtonClickEvent(v.getId(), false));
        }
    }

    private class TutorCreditsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            //redirect to upgrade screen if user is free
            //if compare ban, show alternate dialog instead
            if (AppController.Companion.get().getCompareBan()) {
                // When getCompareBan is true, the user gets the paywall dialog instead of being
                // sent to the upgrade screen.
                VaguePaywallDialog dialog = new VaguePaywallDialog();

                // A style value of 0 is DialogFragment.STYLE_NORMAL, so only the theme changes.
                dialog.setStyle(0, R.style.InstitutionalDialogFragmentStyle);

                // show(FragmentTransaction, tag) adds the dialog and commits the transaction
                // itself.
                dialog.show(getFragmentManager().beginTransaction(), "dialog");
            } else {
                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                // The key contains a space; the receiving activity must read exactly "previous
                // screen".
                intent.putExtra("previous screen", "tutoring");
                startActivity(intent);
            }
        }
    }

    private class TutorSchedulingListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            BusProvider.INSTANCE.post(new TutorEvent.AppointmentStepButtonClickEvent(v.getId(), false));
        }
    }

}
