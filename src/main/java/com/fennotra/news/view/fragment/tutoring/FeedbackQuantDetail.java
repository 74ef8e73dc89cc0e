/*
 * Shows one tutor feedback record as five graded skills: grammar, vocabulary, speaking, listening
 * and fluency. Each skill gets a short grade label and a longer text chosen by the learner's
 * assessment level. The record comes from newInstance as a Serializable argument and is saved
 * across recreation as Gson JSON. getStringForFeedback turns each numeric grade into a label, and
 * the level stored in the application preferences picks one entry from each of five string arrays.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.model.TutorFeedback;
import com.fennotra.news.view.fragment.VoxyDialogFragment;

public class FeedbackQuantDetail extends VoxyDialogFragment {
	private TutorFeedback feedback = null;


	
	public FeedbackQuantDetail() {
	}
	
	public static FeedbackQuantDetail newInstance(TutorFeedback feedback) {
		final Bundle args = new Bundle();
		args.putSerializable("feedback", feedback);
		final FeedbackQuantDetail fragment = new FeedbackQuantDetail();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public String getFragmentName() {
		return "Tutoring - Feedback Quant. Detail";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored as JSON rather than in the Serializable argument form. onCreateView parses it
		// back with the same type when saved state exists.
		outState.putString("feedback", (new Gson()).toJson(feedback, TutorFeedback.class));
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.tutoring_feedbacksubdetail, container, false);
		
		if (savedInstanceState != null) {
			feedback = (new Gson()).fromJson(savedInstanceState.getString("feedback"), TutorFeedback.class);
		} else {
			feedback = (TutorFeedback) getArguments().getSerializable("feedback");
		}
		

		
		TextView grammarGradeText = (TextView) layout.findViewById(R.id.grammarGrade);
		grammarGradeText.setText(getStringForFeedback(feedback.getGrammar(), layout.getContext()));
		
		TextView vocabGradeText = (TextView) layout.findViewById(R.id.vocabGrade);
		vocabGradeText.setText(getStringForFeedback(feedback.getVocabulary(), layout.getContext()));
		
		TextView speakingGradeText = (TextView) layout.findViewById(R.id.speakingGrade);
		// The speaking row shows the getPronounciation grade.
		speakingGradeText.setText(getStringForFeedback(feedback.getPronounciation(), layout.getContext()));
		
		TextView listeningGradeText = (TextView) layout.findViewById(R.id.listeningGrade);
		listeningGradeText.setText(getStringForFeedback(feedback.getListening(), layout.getContext()));
		
		TextView fluencyGradeText = (TextView) layout.findViewById(R.id.fluencyGrade);
		fluencyGradeText.setText(getStringForFeedback(feedback.getFluency(), layout.getContext()));
		
		// Levels 1 to 7 map to array indexes 0 to 6; for example, level 4 gives index 3. A null,
		// zero, negative or above-7 level falls back to index 0, the level-one text. Each of the
		// five arrays therefore needs at least seven entries.
		Integer level = ((AppController) layout.getContext().getApplicationContext()).getPreferences().getAssessmentLevel();
		Integer index = 0;
		if (level != null && level > 0 && level <= 7) {
			index = level - 1;
		}
		
		TextView grammarLongText = (TextView) layout.findViewById(R.id.grammarLongText);
		grammarLongText.setText(layout.getContext().getResources().getStringArray(R.array.grammarStrings)[index]);
		
		TextView vocabLongText = (TextView) layout.findViewById(R.id.vocabLongText);
		vocabLongText.setText(layout.getContext().getResources().getStringArray(R.array.vocabStrings)[index]);
		
		TextView speakingLongText = (TextView) layout.findViewById(R.id.speakingLongText);
		speakingLongText.setText(layout.getContext().getResources().getStringArray(R.array.speakingStrings)[index]);
		
		TextView listeningLongText = (TextView) layout.findViewById(R.id.listeningLongText);
		listeningLongText.setText(layout.getContext().getResources().getStringArray(R.array.listeningStrings)[index]);
		
		TextView fluencyLongText = (TextView) layout.findViewById(R.id.fluencyLongText);
		fluencyLongText.setText(layout.getContext().getResources().getStringArray(R.array.fluencyStrings)[index]);
		
		
		return layout;
	}
	
	/**
	 * Grades 1, 2 and 3 get their own strings. The default label sits just before case 0 and falls
	 * through to it, so 0 and any other value, such as -1 or 4, give feedback0.
	 */
	private String getStringForFeedback(int value, Context context) {
		switch (value) {
			case 1:
				return context.getString(R.string.feedback1);
			case 2:
				return context.getString(R.string.feedback2);
			case 3:
				return context.getString(R.string.feedback3);
			default:
			case 0:
				return context.getString(R.string.feedback0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(getString(R.string.quantitativeFeedback));
	}

}
