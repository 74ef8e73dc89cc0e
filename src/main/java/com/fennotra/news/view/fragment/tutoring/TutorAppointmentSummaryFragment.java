package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.model.Appointment;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.model.TutorAppointmentDataModel;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment which displays the session details for a scheduled appointment
 * and allows users to edit or cancel that appointment
 */
public class TutorAppointmentSummaryFragment extends VoxyFragment {

    // constants
    public static final String TAG_FRAGMENT_TUTOR_BIO = "TAG_FRAGMENT_TUTOR_BIO";
    public static final String KEY_APPOINTMENT_DATA="KEY_APPOINTMENT_DATA";

    // fields
    private Appointment mAppointment;

    // views
    private TextView mStatus;
    private TextView mSessionText;
    private TextView mDateText;
    private TextView mTimeText;
    private TextView mFocusText;
    private TextView mTopicText;
    private EditText mEditTopicText;
    private Spinner mEditFocusSpinner;
    private TextView mEditAppointmentText;
    private Button mSaveChangesButton;
    private Button mDiscardChangesButton;
    private Button mCancelAppointmentButton;

    /**
     * Standard onCreate
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The appointment must be passed in the arguments under KEY_APPOINTMENT_DATA; every setup
        // method below dereferences mAppointment without a null check.
        mAppointment = (Appointment)getArguments().getSerializable(KEY_APPOINTMENT_DATA);
    }

    /**
     * Standard onCreateView
     * @param inflater Layout inflater
     * @param container Parent view
     * @param savedInstanceState saved instance state associated with this view
     * @return Parent view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutor_appointment_summary, container, false);
        mStatus = v.findViewById(R.id.txt_tutor_appointment_summary_status);
        mSessionText = v.findViewById(R.id.txt_tutor_appointment_summary_session);
        mDateText = v.findViewById(R.id.txt_tutor_appointment_summary_date);
        mTimeText = v.findViewById(R.id.txt_tutor_appointment_summary_time);
        mFocusText = v.findViewById(R.id.txt_tutor_appointment_summary_focus);
        mTopicText = v.findViewById(R.id.txt_tutor_appointment_summary_topics);
        mEditTopicText = v.findViewById(R.id.etxt_tutor_appointment_summary_edit_topics);
        mEditFocusSpinner = v.findViewById(R.id.spin_tutor_appointment_summary_edit_focus);
        mEditAppointmentText = v.findViewById(R.id.txt_tutor_appointment_summary_edit);
        mEditAppointmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDetails();
            }
        });
        mSaveChangesButton = v.findViewById(R.id.btn_tutor_appointment_summary_save);
        mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), getString(R.string.updating), Toast.LENGTH_SHORT).show();
                updateTutorAppoinmentDetails();
            }
        });
        mDiscardChangesButton = v.findViewById(R.id.btn_tutor_appointment_summary_discard);
        mDiscardChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreAppointmentDetails(false);
            }
        });
        mCancelAppointmentButton = v.findViewById(R.id.btn_tutor_appointment_summary_cancel);
        mCancelAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusProvider.INSTANCE.post(new TutorEvent.CancelTutorAppointmentEvent(mAppointment));
            }
        });
        // These run after all views are bound because each one writes to them.
        // setupEditSummaryButton only ever hides the edit link, so it relies on the link being
        // visible by default in the layout.
        setupAppointmentStatus();
        setupAppointmentDetails();
        setupEditSummaryButton();
        setupCancelAndRescheduleButtons();
        return v;
    }

    /**
     * Sets up the status box to show the correct color & text for the appointment status.
     */
    private void setupAppointmentStatus() {
        mStatus.setText(Utility.INSTANCE.getTextForAppointmentStatus(mAppointment.getStatus(), getActivity()));
        mStatus.setBackgroundColor(Utility.INSTANCE.getColorForAppointmentStatus(mAppointment.getStatus(), getActivity()));
        mStatus.setTextColor(getResources().getColor(R.color.font_content_color_light));
    }

    /**
     * Configures the view to display the details of mAppointment. A temporary
     * TutorAppointmentDataModel is built from the appointment so its formatting methods
     * can be reused for the date and start time.
     */
    private void setupAppointmentDetails() {
        // create datamodel to hold data so we can use it's methods for formatting consistency
        java.util.SortedSet<String> startdates = new java.util.TreeSet<String>();
        // Both sets hold the one raw appointment time, so the date and the start time are
        // formatted from the same string. The length set holds the single duration.
        startdates.add(mAppointment.getTime());
        java.util.SortedSet<Integer> lengths = new java.util.TreeSet<Integer>();
        lengths.add(mAppointment.getDuration());
        TutorAppointmentDataModel dataModel = new TutorAppointmentDataModel();
        dataModel.setLength(lengths);
        dataModel.setDate(startdates);
        dataModel.setStartTime(startdates);
        // now fill in session, date and time
        setTextView(mSessionText,getString(R.string.session), formatSessionLength(String.valueOf(mAppointment.getDuration())));
        try { // Attempt to generate the summary date, if it fails, just display the mAppointment values
            setTextView(mDateText,getString(R.string.date), dataModel.generateSummaryDate());
        } catch (ParseException p) {setTextView(mDateText,getString(R.string.date), mAppointment.getTime());}
        try { // attempt to generate the start time, if it fails, we'll grab the raw full time str and post it
            setTextView(mTimeText,getString(R.string.time), dataModel.generateConfirmationStartTime());
        } catch (ParseException p) {setTextView(mTimeText,getString(R.string.time), dataModel.getStartTime().first()); }
        displayAppointmentFocus();
        // Displays text notice if no topic specified
        String topics = ((mAppointment.getTopics() != null)&&!mAppointment.getTopics().isEmpty()) ? mAppointment.getTopics() : getResources().getString(R.string.nonespecified);
        setTextView(mTopicText,getString(R.string.specificTopics), topics);
        mEditTopicText.setText(((mAppointment.getTopics() != null)&&!mAppointment.getTopics().isEmpty()) ? mAppointment.getTopics() : "");
        // This runs again on each discard, and replace swaps out any bio fragment already in the
        // container, so only one copy is ever shown.
        showTutorBioFragment(mAppointment.getTutor());
    }

    /**
     * Only shows the cancel button if the appointment isn't cancelled/declined
     */
    private void setupCancelAndRescheduleButtons(){
        // A plain substring check, so any status containing "cancel" (for example "cancelled")
        // hides the button. Unlike setupEditSummaryButton, a null status is not checked here and
        // would throw.
        if(mAppointment.getStatus().contains("cancel")
                || mAppointment.getStatus().contains("declined")){
            mCancelAppointmentButton.setVisibility(View.GONE);
        }
        else {
            mCancelAppointmentButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the editing button for cancelled/declined appointments and for appointments
     * starting within the next two days
     */
    private void setupEditSummaryButton(){
        SimpleDateFormat backendFormat = Utility.INSTANCE.getDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar now = Utility.INSTANCE.getCalendar();
        Calendar appointmenttime = Utility.INSTANCE.getCalendar();
        // Adding two days makes the check below true for any appointment that starts less than two
        // days from now. For example, an appointment 47 hours away gets its edit link hidden.
        now.add(Calendar.DAY_OF_MONTH, 2); // add two days to now
        try{
            appointmenttime.setTime(backendFormat.parse(mAppointment.getTime()));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        if(mAppointment.getStatus() == null
                ||mAppointment.getStatus().contains("cancel")
                || mAppointment.getStatus().contains("declined")
                || now.compareTo(appointmenttime) > 0){
            mEditAppointmentText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a string relative to the set length.
     * Example:
     * 30 minutes (1 credit)
     * 60 minutes (2 credits)
     *
     * @param sessionLength
     *          string length that represents the amount of time for the session in minutes.
     *
     * @return String
     *          a formatted string indicating how long the session will be and the number of
     *          credits it requires.
     */
    private String formatSessionLength(String sessionLength){
        // The credits count picks the plural form and is also the number shown. For example, "30"
        // renders as "30 minutes (1 credit)" when the conversion gives 1.
        int credits = Utility.INSTANCE.convertTutorLengthToCredits(sessionLength);
        String creditsString = getResources().getQuantityString(R.plurals.credits, credits, credits);
        return sessionLength+" "+ getString(R.string.minutes) + " ("+creditsString+")";
    }

    /**
     * Shows the tutor's bio, without its buttons, in the child fragment container.
     *
     * @param tutoringFilter
     *          The tutor whose bio is shown
     */
    private void showTutorBioFragment(Tutor tutoringFilter) {
        Bundle args = new Bundle();
        args.putSerializable(TutorBioFragment.KEY_TUTOR, tutoringFilter);
        args.putBoolean(TutorBioFragment.KEY_HIDE_BUTTONS, true);
        Fragment newFragment = new TutorBioFragment();
        newFragment.setArguments(args);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // newFragment has just been created and is not attached, so this remove has nothing to
        // take out; the replace is what swaps the fragment.
        ft.remove(newFragment);
        ft.replace(R.id.fragment_tutor_bio_container, newFragment, TAG_FRAGMENT_TUTOR_BIO);
        ft.commit();
    }

    /**
     * Sets the appropriate spinner row for the display focus
     */
    private void displayAppointmentFocus(){
        String[] summaryMessages = getResources().getStringArray(R.array.tutoringFocus);
        ArrayAdapter<String> adapter =new ArrayAdapter<String>(getActivity(),
                R.layout.adapter_spinner_item, summaryMessages );
        mEditFocusSpinner.setAdapter(adapter);
        // An unknown or null focus slug falls back to row 0, so the first focus option is shown
        // rather than failing.
        int focusrow = getSpinnerRowForSlug(mAppointment.getFocus());
        mEditFocusSpinner.setSelection(focusrow);
        // Display labels (tutoringFocus) and slugs (tutoringFocusSlugs) are matched by index, so
        // both arrays must keep the same order and length.
        setTextView(mFocusText,getString(R.string.focus),getResources().getStringArray(R.array.tutoringFocus)[focusrow]);
    }


    /**
     * Returns the corresponding spinner row, in one of mEditFocusSpinner, relative to the given
     * slug string.
     *
     * @param slugToFind
     *              The slug to find in the list.
     *
     * @return int
     *              A number indicating the row number of the given slug in mEditFocusSpinner
     */
    private int getSpinnerRowForSlug(String slugToFind){
        String[] spinnerOptionSlugs = getResources().getStringArray(R.array.tutoringFocusSlugs);
        // This returns the first matching row. A slug that appears more than once always maps to
        // its earliest row.
        for(int row = 0; row < spinnerOptionSlugs.length; row++) {
            String slug = spinnerOptionSlugs[row];
            if(slug.equals(slugToFind)){
                return row;
            }
        }
        return 0;
    }

    /**
     * Helper method that bolds and colorizes the caption of a formatted TextView.
     * @param target The target TextView
     * @param caption The caption/prefix text
     * @param value The data payload
     */
    private void setTextView(TextView target, String caption, String value) {
        SpannableStringBuilder detail = new SpannableStringBuilder(caption);
        // The spans cover only the caption, which is measured before the value is appended, so
        // the value stays unstyled.
        detail.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, detail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detail.setSpan(new ForegroundColorSpan(target.getContext().getResources().getColor(R.color.font_content_color_dark)), 0, detail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detail.append(" ");
        detail.append(value);
        target.setText(detail);
    }

    /**
     * Swaps the edit/summary buttons and prompts the user to modify the sessions details.
     */
    private void editDetails(){
        mFocusText.setVisibility(View.GONE);
        mTopicText.setVisibility(View.GONE);
        // The cancel button is hidden while editing, so the only ways out of edit mode are save
        // and discard.
        mEditAppointmentText.setVisibility(View.GONE);
        mCancelAppointmentButton.setVisibility(View.GONE);
        mEditFocusSpinner.setVisibility(View.VISIBLE);
        mEditTopicText.setVisibility(View.VISIBLE);
        mSaveChangesButton.setVisibility(View.VISIBLE);
        mDiscardChangesButton.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the edit/summary buttons and updates the UI with the appointment details.
     * @param keepInput Whether the input in the form is kept or discarded.
     */
    private void restoreAppointmentDetails(boolean keepInput){
        if(keepInput) {
            int position = mEditFocusSpinner.getSelectedItemPosition();
            // The views are looked up again from getView(), which assumes the fragment still has a
            // view. A response that arrives after the view is destroyed would make this throw.
            mFocusText = getView().findViewById(R.id.txt_tutor_appointment_summary_focus);
            setTextView(mFocusText, getString(R.string.focus), getResources().getStringArray(R.array.tutoringFocus)[position]);
            String topic = mEditTopicText.getText().toString();
            mTopicText = getView().findViewById(R.id.txt_tutor_appointment_summary_topics);
            setTextView(mTopicText, getString(R.string.specificTopics), topic.isEmpty() ? getString(R.string.nonespecified) : topic);
        }
        else {
            // Discarding rebuilds everything from mAppointment. That object is never updated after
            // a save, so a discard after a successful save shows the old values again.
            setupAppointmentDetails();
        }
        mFocusText.setVisibility(View.VISIBLE);
        mTopicText.setVisibility(View.VISIBLE);
        mEditAppointmentText.setVisibility(View.VISIBLE);
        // The cancel button is made visible here whatever the status is;
        // setupCancelAndRescheduleButtons is not run again.
        mCancelAppointmentButton.setVisibility(View.VISIBLE);
        mEditFocusSpinner.setVisibility(View.GONE);
        mEditTopicText.setVisibility(View.GONE);
        mSaveChangesButton.setVisibility(View.GONE);
        mDiscardChangesButton.setVisibility(View.GONE);
    }

    /**
     * Sends the edited focus and topics to the backend and updates the UI with the result.
     */
    private void updateTutorAppoinmentDetails() {
        int position = mEditFocusSpinner.getSelectedItemPosition();
        String id = mAppointment.getId();
        // This uses the same index pairing as displayAppointmentFocus: the spinner position picks
        // the matching slug.
        String focusslug = getResources().getStringArray(R.array.tutoringFocusSlugs)[position];
        String specifictopics = mEditTopicText.getText().toString();
        Call<ResponseBody> updateAppointment = AppController.Companion.get().client.updateTutorAppointment(id, focusslug, specifictopics);

        updateAppointment.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getView() == null) {
                    if (response.isSuccessful()) {
                        BusProvider.INSTANCE.post(new TutorEvent.GetTutoringAppointmentEvent());
                    }
                    return;
                }
                if (response.isSuccessful()) {
                    Toast.makeText(getActivity(), getString(R.string.appointmentUpdated), Toast.LENGTH_LONG).show();
                    // On success the form input is kept on screen instead of reloading
                    // mAppointment, and the event asks for the appointment list to be fetched
                    // again.
                    restoreAppointmentDetails(true);
                    BusProvider.INSTANCE.post(new TutorEvent.GetTutoringAppointmentEvent());
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.failedToConnect), Toast.LENGTH_LONG).show();
                    restoreAppointmentDetails(false);
                }
            }

            // When the network call fails, the form stays in edit mode and the user sees nothing
            // beyond the "updating" toast.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * This fragment's name
     * @return Fragment name
     */
    @Override
    public String getFragmentName() {
        return "Tutoring - Appointment Summary";
    }
}
