/*
 * Shows the summary of a tutoring booking and sends it. The tutor comes from the fragment
 * arguments or, failing that, from the TutorAppointmentDataModel delivered on the bus. That model
 * also fills the text lines and enables booking once isComplete holds. bookAppointment sends the
 * request through the app client. On success it stores the returned preferences and posts bus
 * events that close the booking steps; on failure it turns the button back on for another try.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.ScheduleResponse;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.model.TutorAppointmentDataModel;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of booking: sums up the chosen tutor, session length, day, time, focus and topic, and
 * books the session. The policy link opens the changes and cancellation policy.
 */
public class TutorScheduleAppointmentConfirmationFragment extends VoxyFragment {

    /**
     * The bio child fragment is placed under this tag, so a second showTutorBioFragment replaces
     * it rather than stacking another.
     */
    private static final String TAG_FRAGMENT_TUTOR_BIO = "TAG_FRAGMENT_TUTOR_BIO";

    private TextView mSessionText;
    private TextView mDateText;
    private TextView mTimeText;
    private TextView mFocusText;
    private TextView mTopicText;
    private Button mBookButton;

    private Tutor mTutor;
    private TutorAppointmentDataModel mModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_confirmation, container, false);

        if (getArguments() != null) {
            mTutor = (Tutor) getArguments().getSerializable(TutorScheduleAppointmentParentFragment.KEY_USER_SELECTED_TUTOR);
        }

        mSessionText = (TextView) v.findViewById(R.id.txt_tutoring_confirmation_session);
        mDateText = (TextView) v.findViewById(R.id.txt_tutoring_confirmation_date);
        mTimeText = (TextView) v.findViewById(R.id.txt_tutoring_confirmation_time);
        mFocusText = (TextView) v.findViewById(R.id.txt_tutoring_confirmation_focus);
        mTopicText = (TextView) v.findViewById(R.id.txt_tutoring_confirmation_topic);

        mBookButton = (Button) v.findViewById(R.id.btn_tutoring_book_appointment);
        // The button starts off until a model arrives and isComplete holds.
        mBookButton.setEnabled(false);
        mBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bookAppointment();
            }
        });

        v.findViewById(R.id.txt_tutoring_confirmation_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing the policy is left to whoever listens for this event on the bus.
                BusProvider.INSTANCE.post(new TutorEvent.TutorChangesAndCancellationPolicyClickEvent());
            }
        });

        if (mTutor != null) {
            showTutorBioFragment(mTutor);
        }
        return v;
    }

    /**
     * Receives the choices made in the earlier steps.
     */
    @Subscribe
    public void restoreTutorFilterRequestData(TutorAppointmentDataModel model) {
        // A model can arrive before the text views exist; it is ignored then and not kept.
        if (getView() == null) {
            return;
        }
        mModel = model;
        // A tutor from the arguments wins; the model's tutor is used, and its bio shown, only when
        // none came in.
        if (mTutor == null && model.getTutor() != null) {
            mTutor = model.getTutor();
            showTutorBioFragment(mTutor);
        }

        setTextView(mSessionText, getString(R.string.session), model.generateReadableLength());
        String date;
        String time;
        try {
            date = model.generateConfirmationDate();
        } catch (Exception e) {
            // no day chosen yet
            date = "";
        }
        try {
            time = model.generateConfirmationStartTime();
        } catch (Exception e) {
            // no start time chosen yet, or one the formatter cannot read
            time = model.getStartTime() != null ? model.getStartTime().first() : "";
        }
        setTextView(mDateText, getString(R.string.date), date);
        // The time is lower-cased for display only; the request in bookAppointment sends the raw
        // first start time.
        setTextView(mTimeText, getString(R.string.time), time.toLowerCase());
        // The display uses the focus name, while bookAppointment sends the slug.
        setTextView(mFocusText, getString(R.string.focus), model.getFocus() != null ? model.getFocus() : getString(R.string.nonespecified));
        String topic = model.getTopic();
        setTextView(mTopicText, getString(R.string.specificTopics),
                topic == null || topic.isEmpty() ? getString(R.string.nonespecified) : topic);

        // Each model refresh re-evaluates the button, so it turns off again if a later model lacks
        // a length or start time.
        mBookButton.setEnabled(isComplete());
    }

    private boolean isComplete() {
        // Only the tutor, length and start time are required; focus and topic may be missing and
        // are then sent as empty strings.
        return mModel != null && mTutor != null
                && mModel.getLength() != null && mModel.getStartTime() != null;
    }

    private void bookAppointment() {
        if (!isComplete()) {
            return;
        }
        // The button stays off while the call is in flight so a second tap cannot send a second
        // booking; both failure paths turn it back on.
        mBookButton.setEnabled(false);
        String topic = mModel.getTopic() != null ? mModel.getTopic() : "";
        String focus = mModel.getSlug() != null ? mModel.getSlug() : "";

        // Only the first element of the length and of the start time is sent, with the length
        // turned into its string form.
        Call<ScheduleResponse> call = AppController.Companion.get().client.bookTutoringAppointment(
                mTutor.getTutorId(),
                String.valueOf(mModel.getLength().first()),
                mModel.getStartTime().first(),
                focus,
                topic);
        call.enqueue(new Callback<ScheduleResponse>() {
            @Override
            public void onResponse(Call<ScheduleResponse> call, Response<ScheduleResponse> response) {
                if (response.isSuccessful()) {
                    ScheduleResponse body = response.body();
                    // The answer carries the preferences with the credits left.
                    if (body != null && body.getPrefs() != null) {
                        AppController.Companion.get().setPreferences(body.getPrefs());
                    }
                    // Toasts go through AppController rather than the fragment, so they do not
                    // need the fragment to still be attached when the answer arrives.
                    Toast.makeText(AppController.Companion.get(), R.string.classes_tutoring_booked, Toast.LENGTH_LONG).show();
                    // With no fragment manager, the back-stack pop is skipped, but the booked
                    // event still goes out.
                    if (getFragmentManager() != null) {
                        // back to the start of the booking steps
                        BusProvider.INSTANCE.post(new TutorEvent.PopBackStackEvent(getFragmentManager()));
                    }
                    BusProvider.INSTANCE.post(new TutorEvent.BookTutoringAppointmentButtonClickEvent());
                } else {
                    Toast.makeText(AppController.Companion.get(), R.string.classes_tutoring_booking_failed, Toast.LENGTH_LONG).show();
                    mBookButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<ScheduleResponse> call, Throwable t) {
                Toast.makeText(AppController.Companion.get(), R.string.failedToConnect, Toast.LENGTH_LONG).show();
                mBookButton.setEnabled(true);
            }
        });
    }

    /**
     * Shows the tutor's bio, without its buttons, above the summary.
     */
    private void showTutorBioFragment(Tutor tutor) {
        Bundle args = new Bundle();
        args.putSerializable(TutorBioFragment.KEY_TUTOR, tutor);
        args.putBoolean(TutorBioFragment.KEY_HIDE_BUTTONS, true);
        Fragment fragment = new TutorBioFragment();
        fragment.setArguments(args);
        // commitAllowingStateLoss lets this run from a bus event that arrives after state has been
        // saved, at the cost of the change not being kept in that saved state.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_tutor_bio_container, fragment, TAG_FRAGMENT_TUTOR_BIO)
                .commitAllowingStateLoss();
    }

    /**
     * Bold caption followed by its value.
     */
    private void setTextView(TextView target, String caption, String value) {
        SpannableStringBuilder detail = new SpannableStringBuilder(caption);
        // The bold span is set before anything is appended and is exclusive at both ends. So for
        // the caption Date and the value Monday, only Date is bold.
        detail.setSpan(new StyleSpan(Typeface.BOLD), 0, detail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detail.append(" ");
        detail.append(value);
        target.setText(detail);
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Confirmation";
    }
}
