/*
 * Shows one tutoring appointment's tutor feedback and lets the learner rate that feedback as
 * helpful or not, with optional comments. onCreate reads the Appointment from the arguments and,
 * if the tutor feedback is unread, logs an analytics event and asks the API helper to mark it
 * read. onCreateView fills the tutor bio, score and written-feedback panels, each of which opens a
 * dialog when tapped. If the learner rated the feedback earlier, it shows that rating read-only;
 * otherwise it wires the radio group and submit button. Submitting posts a PostTutorFeedbackEvent
 * on the bus and shows a progress dialog; the TutorFeedbackLoadedEvent that comes back dismisses
 * the dialog and either locks the form or lets the learner retry.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.api.VoxyApiHelper;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.Appointment;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;
import com.fennotra.news.view.fragment.VoxyProgressDialog;

public class TutorFeedbackDetailFragment extends VoxyFragment implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG_FEEDBACK_DIALOG = " TAG_FEEDBACK_DIALOG";
    public static final String KEY_APPOINTMENT_DATA = " KEY_APPOINTMENT_DATA";
    public static final String TAG_PROGRESS_DIALOG = " TAG_PROGRESS_DIALOG";

    /**
     * Deserialized in onCreate and read by every setup and display method, so onCreate must run
     * before onCreateView.
     */
    private Appointment mAppointment;

    private RadioGroup mRateFeedbackRadioGroup;
    /**
     * Written only by onCheckedChanged and false until a radio button is checked; submission sends
     * it as the string "true" or "false".
     */
    private boolean isTutorFeedbackHelpful;
    private EditText mLearnerFeedbackCommentsEditText;
    private Button mSubmitFeedbackButton;
    /**
     * Kept so onTutorFeedbackLoadedEvent can dismiss it; null until the first submit from this
     * instance.
     */
    private VoxyProgressDialog mProgressDialog;

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The caller must put a Serializable Appointment under KEY_APPOINTMENT_DATA; the cast
        // assumes that type.
        mAppointment = (Appointment) getArguments().getSerializable(KEY_APPOINTMENT_DATA);

        // Mark the tutor's feedback for this appointment read by the learner if it hasn't been read already
        if (!mAppointment.getTutorFeedback().getRead()) {
            createGoogleAnalyticsEvent("student_feedback_read");
            VoxyApiHelper.INSTANCE.setFeedbackRead(mAppointment.getId());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {
        final View root = inflater.inflate(R.layout.fragment_tutor_feedback_detail, container, false);

        LinearLayout tutorBioContainer = (LinearLayout) root.findViewById(R.id.tutor_bio_details_container);
        tutorBioContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTutorBioDialog();
            }
        });
        setupTutorBioDetails(tutorBioContainer);


        LinearLayout tutorQuantFeedbackContainer = (LinearLayout) root.findViewById(R.id.tutor_quant_feedback_container);
        tutorQuantFeedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayQuantFeedbackDialog();
            }
        });
        setupQuantFeedbackDetails(tutorQuantFeedbackContainer);


        LinearLayout tutorQualFeedbackContainer = (LinearLayout) root.findViewById(R.id.tutor_qual_feedback_container);
        tutorQualFeedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayQualFeedbackDialog();
            }
        });
        setupQualFeedbackDetails(tutorQualFeedbackContainer);


        LinearLayout tutorLearnerFeedbackContainer = (LinearLayout) root.findViewById(R.id.tutor_learner_feedback_container);


        // A no-show hides the score, written-feedback and learner-rating panels and shows the
        // no-show message instead; the bio panel stays visible. The hidden panels were already
        // filled above.
        if (mAppointment.getTutorFeedback() != null && mAppointment.getTutorFeedback().getNoShow()) {
            root.findViewById(R.id.txt_learner_appointment_no_show).setVisibility(View.VISIBLE);
            tutorQualFeedbackContainer.setVisibility(View.GONE);
            tutorQuantFeedbackContainer.setVisibility(View.GONE);
            tutorLearnerFeedbackContainer.setVisibility(View.GONE);
        }

        // Feedback submission controls
        mSubmitFeedbackButton = (Button) root.findViewById(R.id.btn_submit_student_feedback);
        mSubmitFeedbackButton.setOnClickListener(new SubmitFeedbackClickListener());
        mLearnerFeedbackCommentsEditText = (EditText) root.findViewById(R.id.commentsEditText);
        mRateFeedbackRadioGroup = (RadioGroup) root.findViewById(R.id.radioGroup);
        // The listener is attached before the saved rating is applied below, so check() there also
        // fires onCheckedChanged.
        mRateFeedbackRadioGroup.setOnCheckedChangeListener(this);

        // Display learner feedback for the appointment if there is any
        if (mAppointment.getUserFeedback() != null && mAppointment.getUserFeedback().getHelpful() != null) {
            // Boolean.parseBoolean is true only for "true" (any case), so "true" selects helpful
            // and "false" or any other string selects notHelpful.
            int mHelpfulRadioButtonId = R.id.helpful;
            if (!Boolean.parseBoolean(mAppointment.getUserFeedback().getHelpful())) {
                mHelpfulRadioButtonId = R.id.notHelpful;
            }


            if (mAppointment.getUserFeedback().getComments() != null) {
                mLearnerFeedbackCommentsEditText.setText(mAppointment.getUserFeedback().getComments());
            } else {
                mLearnerFeedbackCommentsEditText.setText(" ");
            }


            // check() runs onCheckedChanged, which enables the submit button; hiding the button on
            // the next line keeps the earlier rating from being sent again.
            mRateFeedbackRadioGroup.check(mHelpfulRadioButtonId);
            mSubmitFeedbackButton.setVisibility(View.GONE);
            mLearnerFeedbackCommentsEditText.setEnabled(false);
            // Each child radio button is disabled separately, so the learner cannot change the
            // earlier choice.
            for (int i = 0; i < mRateFeedbackRadioGroup.getChildCount(); i++) {
                mRateFeedbackRadioGroup.getChildAt(i).setEnabled(false);
            }
        }

        return root;
    }

    /**
     * Otto calls this for each TutorFeedbackLoadedEvent posted while this fragment is registered
     * with the bus.
     */
    @Subscribe
    public void onTutorFeedbackLoadedEvent(final TutorEvent.TutorFeedbackLoadedEvent event) {
        // The dialog is null if nothing was submitted from this instance.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (event.isSuccess()) {
            // On success the form is locked the same way onCreateView locks an earlier rating.
            mSubmitFeedbackButton.setVisibility(View.GONE);
            mLearnerFeedbackCommentsEditText.setEnabled(false);

            for (int i = 0; i < mRateFeedbackRadioGroup.getChildCount(); i++) {
                mRateFeedbackRadioGroup.getChildAt(i).setEnabled(false);
            }

            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.feedbackSubmitted), Toast.LENGTH_LONG).show();
        } else {
            // On failure the button that onClick disabled is enabled again. The selection and
            // comment text are kept, so the learner can resubmit.
            mSubmitFeedbackButton.setEnabled(true);
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failedToConnect), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the freeform and next-steps text straight into their views.
     */
    private void setupQualFeedbackDetails(LinearLayout tutorQualFeedbackContainer) {
        TextView tutorFeedbackTargetedTextView = (TextView) tutorQualFeedbackContainer.findViewById(R.id.txt_tutor_qual_feedback_targeted);
        tutorFeedbackTargetedTextView.setText(mAppointment.getTutorFeedback().getFreeform());

        TextView tutorFeedbackNextStepsTextView = (TextView) tutorQualFeedbackContainer.findViewById(R.id.txt_tutor_qual_feedback_next_steps);
        tutorFeedbackNextStepsTextView.setText(mAppointment.getTutorFeedback().getNext());
    }

    /**
     * Each of the five scores goes through getStringForFeedback, using the container's context to
     * look up the string.
     */
    private void setupQuantFeedbackDetails(LinearLayout tutorQuantFeedbackContainer) {
        TextView tutorQuantFeedbackGrammarTextView = (TextView) tutorQuantFeedbackContainer.findViewById(R.id.txt_tutor_quant_feedback_grammar);
        tutorQuantFeedbackGrammarTextView.setText(getStringForFeedback(mAppointment.getTutorFeedback().getGrammar(), tutorQuantFeedbackContainer.getContext()));

        TextView tutorQuantFeedbackVocabaularyTextView = (TextView) tutorQuantFeedbackContainer.findViewById(R.id.txt_tutor_quant_feedback_vocab);
        tutorQuantFeedbackVocabaularyTextView.setText(getStringForFeedback(mAppointment.getTutorFeedback().getVocabulary(), tutorQuantFeedbackContainer.getContext()));

        TextView tutorQuantFeedbackSpeakingTextView = (TextView) tutorQuantFeedbackContainer.findViewById(R.id.txt_tutor_quant_feedback_speaking);
        tutorQuantFeedbackSpeakingTextView.setText(getStringForFeedback(mAppointment.getTutorFeedback().getPronounciation(), tutorQuantFeedbackContainer.getContext()));

        TextView tutorQuantFeedbackListeningTextView = (TextView) tutorQuantFeedbackContainer.findViewById(R.id.txt_tutor_quant_feedback_listening);
        tutorQuantFeedbackListeningTextView.setText(getStringForFeedback(mAppointment.getTutorFeedback().getListening(), tutorQuantFeedbackContainer.getContext()));

        TextView tutorQuantFeedbackFluencyTextView = (TextView) tutorQuantFeedbackContainer.findViewById(R.id.txt_tutor_quant_feedback_fluency);
        tutorQuantFeedbackFluencyTextView.setText(getStringForFeedback(mAppointment.getTutorFeedback().getFluency(), tutorQuantFeedbackContainer.getContext()));
    }

    private void setupTutorBioDetails(final LinearLayout tutorBioContainer) {
        ImageView tutorImageView = (ImageView) tutorBioContainer.findViewById(R.id.img_tutor);

        // Picasso loads the mobile image URL into the ImageView asynchronously.
        Picasso.get().load(mAppointment.getTutor().getImageUrlMobile()).into(tutorImageView);

        TextView tutorNameTextView = (TextView) tutorBioContainer.findViewById(R.id.txt_tutor_name);
        tutorNameTextView.setText(mAppointment.getTutor().getName());

        TextView tutorAppointmentLengthTextView = (TextView) tutorBioContainer.findViewById(R.id.txt_tutor_apptointment_length);
        // Fills the minuteSession format string with the appointment duration.
        tutorAppointmentLengthTextView.setText(String.format(getString(R.string.minuteSession), mAppointment.getDuration()));
    }

    /**
     * The tutor is passed under "KEY_TUTOR". All three dialogs use TAG_FEEDBACK_DIALOG as their
     * tag.
     */
    private void displayTutorBioDialog() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_TUTOR", mAppointment.getTutor());
        final TutorBioDetailDialogFragment dialog = new TutorBioDetailDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), TAG_FEEDBACK_DIALOG);
        createGoogleAnalyticsEvent("view_tutor_bio_dialog");
    }

    private void displayQuantFeedbackDialog() {
        final FeedbackQuantDetail feedbackQuantDetail = FeedbackQuantDetail.newInstance(mAppointment.getTutorFeedback());
        feedbackQuantDetail.show(getFragmentManager(), TAG_FEEDBACK_DIALOG);
        createGoogleAnalyticsEvent("view_quant_feedback_dialog");
    }

    private void displayQualFeedbackDialog() {
        final FeedbackQualDetail feedbackQualDetail = FeedbackQualDetail.newInstance(mAppointment.getTutorFeedback());
        feedbackQualDetail.show(getFragmentManager(), TAG_FEEDBACK_DIALOG);
        createGoogleAnalyticsEvent("view_qual_feedback_dialog");
    }


    /**
     * Used for all five scores, not only fluency. Scores 0 to 3 map to feedback0 to feedback3, and
     * any other value falls back to feedback0; for example, a grammar score of 2 shows feedback2,
     * and 7 or -1 shows feedback0.
     */
    private String getStringForFeedback(final int fluency, final Context context) {
        int stringId;

        switch (fluency) {
            case 0:
                stringId = R.string.feedback0;
                break;
            case 1:
                stringId = R.string.feedback1;
                break;
            case 2:
                stringId = R.string.feedback2;
                break;
            case 3:
                stringId = R.string.feedback3;
                break;
            default:
                stringId = R.string.feedback0;
        }

        return context.getString(stringId);

    }

    /**
     * Each call creates a new dialog and overwrites mProgressDialog, so only the latest one can be
     * dismissed by the result handler.
     */
    private void showProgressDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_MESSAGE", getString(R.string.pleasewait));
        mProgressDialog = new VoxyProgressDialog();
        mProgressDialog.setArguments(bundle);
        mProgressDialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
    }

    /**
     * Any checked button other than R.id.helpful sets the flag false. Every change enables submit.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        isTutorFeedbackHelpful = checkedId == R.id.helpful;
        mSubmitFeedbackButton.setEnabled(true);
    }

    /**
     * Sends the learner's rating and comments for mAppointment through the bus.
     */
    private class SubmitFeedbackClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            createGoogleAnalyticsEvent("tutor_feedback_given");
            // The button is disabled before the event is posted so a second tap can't send a
            // duplicate while the first is pending. It is enabled again only if the result reports
            // failure.
            view.setEnabled(false);
            showProgressDialog();
            // The event carries the appointment id, "true" or "false" from isTutorFeedbackHelpful,
            // and the current comment text.
            BusProvider.INSTANCE.post(new TutorEvent.PostTutorFeedbackEvent(mAppointment.getId(), String.valueOf(isTutorFeedbackHelpful), mLearnerFeedbackCommentsEditText
                    .getText().toString()));
        }

    }

    /**
     * All events go to category "live_tutoring", action "feedback" and value 1; only the label
     * differs.
     */
    private void createGoogleAnalyticsEvent(final String label) {
        AppController.Companion.get().getTracker()
                .send(new HitBuilders.EventBuilder().setCategory("live_tutoring").setAction("feedback").setLabel(label).setValue(1L).build());
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Feedback Detail";
    }
}
