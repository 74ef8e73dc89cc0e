/*
 * Lets the user pick one session focus from the buttons inside the focus container and submit it.
 * Each click first resets every button to unselected with a white checkmark, then marks the
 * clicked one, so at most one focus is highlighted at a time. A selection stores the button's
 * visible text and its tag (the slug), shows the description matched on the slug, and enables
 * submit. Submit copies both values into the AppointmentFocus event created with the view and
 * posts it, followed by an AppointmentScheduleButtonClickEvent carrying true.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

public class TutorScheduleAppointmentFocusFragment extends VoxyFragment {

    //ui elements
    private LinearLayout mFocusContainer;
    private TextView mDescriptionText;
    private Button mSubmitButton;

    //tutor request object
    private TutorEvent.AppointmentFocus mTutorAppointmentFocusEvent;
    private String mSelectedFocus;
    private String mSelectedSlug;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_focus, container, false);

        //create event
        mTutorAppointmentFocusEvent = new TutorEvent.AppointmentFocus();

        //fetch ui elements
        mFocusContainer = (LinearLayout)v.findViewById(R.id.focus_container);
        mDescriptionText = (TextView)v.findViewById(R.id.txt_tutor_focus_description);

        mSubmitButton = (Button)v.findViewById(R.id.btn_tutoring_focus_submit);
        mSubmitButton.setOnClickListener(new SubmitButtonListener());
        // Submit starts disabled because mSelectedFocus and mSelectedSlug are null until a focus
        // button is clicked.
        mSubmitButton.setEnabled(false);

        setupFocusButtons();

        return v;
    }

    //setup the buttons with click listeners
    private void setupFocusButtons() {
        // Every child of the focus container is cast to Button, so any other view type placed
        // there throws a ClassCastException.
        for (int i = 0; i < mFocusContainer.getChildCount(); i++) {
            Button focusButton = (Button)mFocusContainer.getChildAt(i);
            focusButton.setOnClickListener(new FocusButtonListener());

            //update colors
            focusButton.setTextColor(getResources().getColor(R.color.font_content_color));
            // The white checkmark is the unselected look; the selected look uses the primary
            // color.
            setCheckmarkDrawable(focusButton, getResources().getColor(android.R.color.white));
            focusButton.setSelected(false);
        }
    }

    //fetch the description text depending on the focus chosen
    private String getFocusDescription(String slug){

        // match on the slug, not the translated text
        if(slug.equalsIgnoreCase("grammar")){
            return getString(R.string.grammarDescription);
        }
        else if (slug.equalsIgnoreCase("conversation")){
            return getString(R.string.conversationDescription);
        }
        else if (slug.equalsIgnoreCase("oral")){
            return getString(R.string.oralDescription);
        }
        else if (slug.equalsIgnoreCase("role_play")){
            return getString(R.string.roleplayDescription);
        }
        else if (slug.equalsIgnoreCase("writing")){
            return getString(R.string.writingDescription);
        }
        else {
            // An unknown slug returns an empty string, which clears the description text instead
            // of keeping the old one.
            return "";
        }
    }

    private void setCheckmarkDrawable(Button button, int color) {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_correct);
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // ic_correct drawables loaded from the same resource.
        drawable.mutate();
        drawable.clearColorFilter();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // The checkmark goes in the right-hand slot; the left, top and bottom stay empty.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private class SubmitButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mTutorAppointmentFocusEvent.setAppointmentFocus(mSelectedFocus);
            mTutorAppointmentFocusEvent.setAppointmentSlug(mSelectedSlug);
            // Otto delivers posts synchronously on the posting thread, so subscribers receive the
            // focus data before the schedule-button event is posted.
            BusProvider.INSTANCE.post(mTutorAppointmentFocusEvent);
            BusProvider.INSTANCE.post(new TutorEvent.AppointmentScheduleButtonClickEvent(v.getId(), true));
        }
    }

    private class FocusButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            setupFocusButtons();
            // setupFocusButtons has just cleared the selected flag on every child, including v, so
            // this call leaves v selected.
            v.setSelected(!v.isSelected());

            //update buttons and description based on button selection
            if (v.isSelected()) {
                //update filter data with selections
                mSelectedFocus = ((Button)v).getText().toString();
                // The tag must be set on every focus button; toString() on a null tag throws. The
                // slug, not the translated label, drives getFocusDescription.
                mSelectedSlug=  v.getTag().toString();

                ((Button) v).setTextColor(getResources().getColor(R.color.primary));
                setCheckmarkDrawable((Button) v, getResources().getColor(R.color.primary));

                mDescriptionText.setText(getFocusDescription(mSelectedSlug));
                mSubmitButton.setEnabled(true);

            } else {
                mSelectedFocus = "";
                mSelectedSlug = "";

                ((Button)v).setTextColor(getResources().getColor(R.color.font_content_color));
                setCheckmarkDrawable((Button)v, getResources().getColor(android.R.color.white));
            }
        }
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Session Focus";
    }

}
