/*
 * Shows the next-step and free-form text of one tutor feedback record in a dialog titled with the
 * qualitative feedback heading. The record arrives as a Serializable argument from newInstance but
 * is saved across recreation as Gson JSON. onCreateView parses that JSON back before it fills the
 * two text views.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fennotra.news.R;
import com.fennotra.news.model.TutorFeedback;
import com.fennotra.news.view.fragment.VoxyDialogFragment;

public class FeedbackQualDetail extends VoxyDialogFragment {
	private TutorFeedback feedback = null;


	public FeedbackQualDetail() {
	}
	
	public static FeedbackQualDetail newInstance(TutorFeedback feedback) {
		final Bundle args = new Bundle();
		args.putSerializable("feedback", feedback);
		final FeedbackQualDetail fragment = new FeedbackQualDetail();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public String getFragmentName() {
		return "Tutoring - Feedback Qual. Detail";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved as JSON instead of the Serializable form used for the arguments. onCreateView
		// reads it back with the same TutorFeedback type whenever saved state is present.
		outState.putString("feedback", (new Gson()).toJson(feedback, TutorFeedback.class));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.tutoring_feedbackqualdetail, container, false);
		
		if (savedInstanceState != null) {
			feedback = (new Gson()).fromJson(savedInstanceState.getString("feedback"), TutorFeedback.class);
		} else {
			feedback = (TutorFeedback) getArguments().getSerializable("feedback");
		}
		
		final TextView nextSteps = (TextView) layout.findViewById(R.id.nextSteps);
		// Missing next-step or free-form text is shown as an empty string rather than passed on as
		// null.
		nextSteps.setText(feedback.getNext() == null ? "" : feedback.getNext());
		
		final TextView targetedFeedback = (TextView) layout.findViewById(R.id.targetedFeedback);
		targetedFeedback.setText(feedback.getFreeform() != null ? feedback.getFreeform() : "");
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(getString(R.string.qualitativeFeedback));
	}

}
