package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VaguePaywallDialog;
import com.fennotra.news.view.fragment.VoxyFragment;

/**
 * Fragment which displays a bio for a particular instructor and links out to a schedule page
 * for booking a tutor.
 */
public class TutorBioFragment extends VoxyFragment {

    // constants
    public static final String KEY_TUTOR = "KEY_TUTOR";
    public static final String KEY_HIDE_BUTTONS = "KEY_HIDE_BUTTONS";
    public static final String TAG_DIALOG = "TAG_DIALOG";

    /**
     * The tutor shown on this screen
     */
    private Tutor mTutor;

    /**
     * Empty constructor
     */
    public TutorBioFragment() {
    }

    /**
     * Called when the fragment is first created
     * @param savedInstanceState  Used to restore a saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called when the fragment is being viewed in the UI
     * @param inflater  Inflater used to inflate layout
     * @param container  Parent container from which this view is inflated
     * @param savedInstanceState  Disregarded
     * @return View     The inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bind view and the data
        View v = inflater.inflate(R.layout.fragment_tutor_bio, container, false);
        // Like the dialog, this requires a tutor under KEY_TUTOR in the arguments.
        // KEY_HIDE_BUTTONS defaults to false, so the buttons show unless they are hidden on
        // purpose.
        mTutor = (Tutor)getArguments().getSerializable(KEY_TUTOR);
        boolean hideButtons = getArguments().getBoolean(KEY_HIDE_BUTTONS, false);

        // set state of the view layout
        TextView name = (TextView)v.findViewById(R.id.txt_tutoring_filter_name);
        name.setText(mTutor.getName());
        //added bullet point for treatment of highlights
        TextView languages = (TextView)v.findViewById(R.id.txt_tutoring_filter_languages);
        // The string is parsed as HTML with a bullet entity in front. Any markup or entities in
        // the tutor's languages or specialty are therefore rendered, and a null value shows as
        // "null".
        languages.setText(Html.fromHtml("&#8226; "+mTutor.getLanguages()));
        TextView specialty = (TextView)v.findViewById(R.id.txt_tutoring_filter_specialty);
        specialty.setText(Html.fromHtml("&#8226; "+mTutor.getSpecialty()));
        if(mTutor.getTimes() != null) {
            TextView sessions = (TextView) v.findViewById(R.id.txt_tutoring_filter_sessions);
            // This shows the number of available times, not a count of sessions already held.
            sessions.setText(mTutor.getTimes().length+" "+v.getContext().getString(R.string.sessions));
        }
        else{
            ((TextView)v.findViewById(R.id.txt_tutoring_filter_sessions)).setText("");
        }
        SpannableStringBuilder personalBlurb = new SpannableStringBuilder(v.getResources().getString(R.string.personalBlurb));
        personalBlurb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0 , personalBlurb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        personalBlurb.setSpan(new ForegroundColorSpan(v.getResources().getColor(R.color.font_content_color_dark)), 0, personalBlurb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        personalBlurb.append(" ");
        // Unlike the dialog's helper, this does not guard against null, so a null personal blurb
        // is appended as the text "null".
        personalBlurb.append(String.valueOf(mTutor.getPersonal()));
        ((TextView)v.findViewById(R.id.txt_tutoring_filter_blurb)).setText(personalBlurb);
        ImageView profilePhoto = (ImageView)v.findViewById(R.id.image);
        Picasso.get().load(mTutor.getImageUrlMobile()).into(profilePhoto);
        v.findViewById(R.id.tutor_bio_details).setOnClickListener(new TutorBioDetailListener());

        // if this is for a short bio
        Button scheduleAppointmentButton = (Button)v.findViewById(R.id.btn_tutoring_schedule_appointment);
        scheduleAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusProvider.INSTANCE.post(new TutorEvent.ScheduleAppointmentWithTutorEvent());
            }
        });
        scheduleAppointmentButton.setVisibility(hideButtons ? View.GONE : View.VISIBLE);

        // if this is for a short bio
        final Button creditsInfoButton = (Button)v.findViewById(R.id.btn_tutoring_credit_check);
        creditsInfoButton.setVisibility(hideButtons ? View.GONE : View.VISIBLE);
        // This runs even when the button is hidden, so it keeps its text and listener set up.
        handleTutoringCredits(creditsInfoButton);

        // return the view
        return v;
    }

    /**
     * Configures the credits button. Premium users see their available tutoring credits; other
     * users without credits are offered a subscription, and the button is hidden for other users
     * who still have credits.
     *
     * @param v
     *          The button used to allow the user to check how services they have available
     */
    private void handleTutoringCredits(Button v){
        // get currently available credits
        final int currentUserBalance = AppController.Companion.get().getPreferences().getAvailableTutoringCredits();
        // check if suer is premium
        if(AppController.Companion.get().isPremium())
        {
            // if the user is premium let them view their tutoring credits
            v.setOnClickListener(new TutorCreditsListener());
            // and let the user know what they have
            v.setText(getResources().getQuantityString(R.plurals.youhavexcredits, currentUserBalance, currentUserBalance));
        }
        else {
            // if there's no credits, let them know how to get them, on click bring up a dialog
            if(currentUserBalance>0) {
                // A non-premium user who still has credits gets no button. That includes a hidden
                // bio, where the button was already gone.
                v.setVisibility(View.GONE);
            }
            else {
                v.setText(getResources().getString(R.string.subscribeToday));
                v.setOnClickListener(new TutorCreditsListener());
            }
        }
    }

    /**
     * This fragment's name
     * @return Fragment name
     */
    @Override
    public String getFragmentName() {
        return "Tutoring - Bio";
    }

    /**
     * Shows the paywall dialog when the credits button is clicked and the compare ban is set.
     */
    private class TutorCreditsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The listener only acts when the compare ban is set; otherwise a click does nothing.
            if(AppController.Companion.get().getCompareBan()){
                VaguePaywallDialog creditsInfoFragment = new VaguePaywallDialog();
                creditsInfoFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle);
                // This uses the parent fragment manager, so when this bio is a child of the
                // appointment summary, the dialog belongs to that summary's manager.
                creditsInfoFragment.show(getFragmentManager().beginTransaction(), "dialog");
            }
        }
    }

    /**
     * This opens the full bio dialog for the same tutor object. The tutor is passed through the
     * arguments so the dialog can read it again.
     */
    private class TutorBioDetailListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putSerializable(TutorBioDetailDialogFragment.KEY_TUTOR, mTutor);
            DialogFragment newFragment = new TutorBioDetailDialogFragment();
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), TAG_DIALOG);
        }
    }
}
