/*
 * Lets a learner cancel a booked tutoring appointment by choosing a reason and confirming. The
 * appointment comes in through the fragment arguments. The radio group and the free-text field
 * decide whether the cancel button is enabled, and the chosen option becomes the reason sent to
 * the server. Pressing cancel first checks whether the appointment is under a day away; if so, a
 * warning dialog must be confirmed, and confirming re-enters cancelSession with the check skipped.
 * The network result comes back through onCancelTutorAppointmentLoadedEvent, which closes the
 * progress dialog, refreshes preferences on success and posts a bus event to leave the screen.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.api.VoxyApiHelper;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.model.Appointment;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;
import com.fennotra.news.view.fragment.VoxyMessageDialogFragment;
import com.fennotra.news.view.fragment.VoxyProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TutorAppointmentCancelFragment extends VoxyFragment implements RadioGroup.OnCheckedChangeListener, TextWatcher {

    /**
     * Argument key under which the creator must store a Serializable Appointment; the schedule
     * parent fragment uses this constant when building the arguments.
     */
    public static final String KEY_APPOINTMENT_DATA = "KEY_APPOINTMENT_DATA";
    private VoxyProgressDialog mProgressDialog;
    private Appointment mAppointment;
    /**
     * Radio button last selected; it is set only in onCheckedChanged and read by
     * getCancellationReason when the request is built.
     */
    private View mOptionChecked;
    private Button mCancelButton;
    private EditText mOtherReasonEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, so getArguments() must be non-null and the fragment has to be
        // created with arguments already set.
        mAppointment = (Appointment) getArguments().getSerializable(KEY_APPOINTMENT_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_tutor_appointment_cancel, container, false);
        RadioGroup options = (RadioGroup) parentView.findViewById(R.id.radioGroup);
        // Each selection change recomputes whether cancelling is allowed and whether the
        // other-reason field accepts input.
        options.setOnCheckedChangeListener(this);

        Button nevermindBtn = (Button)parentView.findViewById(R.id.btn_tutor_appointment_cancel_nevermind);
        nevermindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        mCancelButton = (Button)parentView.findViewById(R.id.btn_tutor_appointment_cancel_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false keeps the 24-hour check in force; only the warning dialog's positive
                // answer passes true.
                cancelSession(false);
            }
        });

        mOtherReasonEditText = (EditText) parentView.findViewById(R.id.etxt_other_option);
        // Typing re-evaluates the cancel button, so an empty other-reason text keeps cancelling
        // disabled.
        mOtherReasonEditText.addTextChangedListener(this);
        return parentView;
    }

    /**
     * Receives the outcome of the cancel request from the Retrofit callback: true for a successful
     * response, false for an error response or a transport failure.
     */
    public void onCancelTutorAppointmentLoadedEvent(boolean success) {
        if(mProgressDialog != null) {
            // The dialog is dismissed before the isAdded check, so the spinner is removed even
            // when the fragment is no longer attached.
            mProgressDialog.dismiss();
        }
        // A screen that was left in the meantime shows nothing; a cancel still refreshes the
        // preferences.
        if (!isAdded()) {
            if (success) {
                VoxyApiHelper.INSTANCE.requestPreferences();
            }
            return;
        }

        if(success) {
            VoxyApiHelper.INSTANCE.requestPreferences();
            Toast.makeText(getActivity(), getString(R.string.appointmentCanceled), Toast.LENGTH_LONG).show();
            // Leaving the screen is requested over the bus with this fragment manager rather than
            // by popping here.
            BusProvider.INSTANCE.post(new TutorEvent.PopBackStackEvent(getFragmentManager()));
        } else {
            Toast.makeText(getActivity(), getString(R.string.failedToConnect), Toast.LENGTH_LONG).show();
        }
    }

    private void cancelSession(boolean override){
        // The request goes out when overridden or when at least a day remains; otherwise the
        // warning dialog decides what happens.
        if(override || !isLessThan24hrToAppointment()) {
            createGoogleAnalyticsEvent();
            // Analytics and the blocking progress dialog come before enqueue, so the spinner is
            // already showing when either callback dismisses it.
            displayProgressDialog();
            // The reason is read at send time from the current selection; the call runs
            // asynchronously and both callbacks report through
            // onCancelTutorAppointmentLoadedEvent.
            AppController.Companion.get()
                    .client
                    .cancelTutorAppointment(mAppointment.getId(), getCancellationReason())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            onCancelTutorAppointmentLoadedEvent(true);
                            // Posted after onCancelTutorAppointmentLoadedEvent has already posted
                            // the pop-back-stack event, so the two bus events go out in that
                            // order.
                            BusProvider.INSTANCE.post(new TutorEvent.BookTutoringAppointmentButtonClickEvent());
                        } else {
                            onCancelTutorAppointmentLoadedEvent(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        onCancelTutorAppointmentLoadedEvent(false);
                    }
                });
        }
        else{
            displayLessThan24hrDialog();
        }
    }

    private void displayProgressDialog() {
        Bundle args = new Bundle();
        args.putString("KEY_MESSAGE", getString(R.string.pleasewait));
        mProgressDialog = new VoxyProgressDialog();
        mProgressDialog.setArguments(args);
        mProgressDialog.show(getFragmentManager(), "voxy_progress_dialog");
        // Not cancelable, so the user cannot dismiss the spinner while the request is in flight;
        // only onCancelTutorAppointmentLoadedEvent closes it.
        mProgressDialog.setCancelable(false);
    }

    private String getCancellationReason() {
        // For the other option the typed text is the reason; for any other option the radio
        // button's own label is sent.
        if(mOptionChecked.getId() == R.id.radiobtn_other_option) {
            return mOtherReasonEditText.getText().toString();
        } else {
            return ((RadioButton)mOptionChecked).getText().toString();
        }
    }

    private void createGoogleAnalyticsEvent() {
        AppController.Companion.get().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("live_tutoring")
                .setAction("appointment")
                .setLabel("cancelled")
                .setValue(1)
                .build());
    }

    private void displayLessThan24hrDialog() {
        // Yes retries cancelSession with override true, which skips the time check; No pops the
        // back stack and leaves without cancelling.
        VoxyMessageDialogFragment.DialogFinishedListener listener = new VoxyMessageDialogFragment.DialogFinishedListener() {
            @Override
            public void onDialogPositive() {
                cancelSession(true);
            }

            @Override
            public void onDialogNegative() {
                getFragmentManager().popBackStack();
            }
        };
        VoxyMessageDialogFragment dialog = VoxyMessageDialogFragment.newInstance(
                getString(R.string.cancelSession), getString(R.string.tutoringTimeWarning), getString(R.string.yescta));
        dialog.setListener(listener);
        dialog.setNegativeCTA(getString(R.string.no));
        dialog.show(getFragmentManager(),"");
    }

    /**
     * Returns true when the appointment time is earlier than the calendar from getCalendar moved
     * forward one day. The appointment time is parsed as yyyy-MM-dd'T'HH:mm:ss in the zone Utility
     * sets. Despite the names, now holds the shifted calendar and nowPlus24hr holds the
     * appointment. Example: if the first calendar starts at 10:00 today it becomes 10:00 tomorrow;
     * an appointment at 09:00 tomorrow is before that, so the result is true and the warning
     * dialog appears.
     */
    private boolean isLessThan24hrToAppointment() {
        SimpleDateFormat format = Utility.INSTANCE.getDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Utility.INSTANCE.setTimeZone(format);
        Calendar now = Utility.INSTANCE.getCalendar();
        Calendar nowPlus24hr = Utility.INSTANCE.getCalendar();
        now.add(Calendar.DAY_OF_MONTH, 1);   // Adds 24hrs to current time.
        try {
            // When parsing fails, the exception is only printed and this calendar keeps the value
            // getCalendar gave it.
            nowPlus24hr.setTime(format.parse(mAppointment.getTime()));
        } catch (ParseException e){
            e.printStackTrace();
        }
         // compareTo at or below zero means the shifted time is not after the appointment, so at
         // least a day remains and the method returns false; an exact tie also counts as enough
         // time.
         return !(now.compareTo(nowPlus24hr) <= 0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // -1 is RadioGroup's value for a cleared selection, so any real choice enables the button
        // before the other-option rule narrows it.
        mCancelButton.setEnabled(checkedId != -1);
        if(checkedId == R.id.radiobtn_other_option) {
            mOtherReasonEditText.setEnabled(true);
            // The other option also needs non-empty text before cancelling is allowed.
            mCancelButton.setEnabled(mOtherReasonEditText.getText() != null && mOtherReasonEditText.getText().length() > 0);
        } else {
            mOtherReasonEditText.setEnabled(false);
        }
        mOptionChecked = group.findViewById(checkedId);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text enables cancelling and empty text disables it, mirroring the check in
        // onCheckedChanged.
        mCancelButton.setEnabled(s.toString().length() > 0);
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Cancel";
    }
}
