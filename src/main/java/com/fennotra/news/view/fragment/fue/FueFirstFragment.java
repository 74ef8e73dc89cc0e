/*
 * Lets the user pick one of seven proficiency levels during onboarding and passes the choice to
 * the hosting FueActivity. Touching a level row runs onTouch. It records the row id and a
 * "level_N" string, updates the header and description for that score, and marks the row by
 * disabling its first child. For levels six and seven it fades in a disclaimer and disables the
 * next button. Both values go into the saved state, and onCreateView replays onTouch on the saved
 * row, so the selection survives recreation.
 */
package com.fennotra.news.view.fragment.fue;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.api.VoxyApiHelper;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.view.activity.FueActivity;
import com.fennotra.news.view.fragment.VoxyFragment;

public class FueFirstFragment extends VoxyFragment implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Holds the choice as "level_" followed by one digit from 1 to 7. onTouch strips the prefix
	 * and parses the digit, so this format must stay fixed.
	 */
	String learningLevel = "level_1";
	/**
	 * Row currently marked as selected. onTouch re-enables this row's first child before it marks
	 * the new row.
	 */
	private View lastView;

	private ObjectAnimator descriptionAlpha;

	private ObjectAnimator disclaimerAlpha;

	private TextView levelHeader;
	private TextView levelDescription;
	private View nextButton;
	private View levelDisclaimer;

	private int lastId = -1;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("level", learningLevel);
		outState.putInt("lastId", lastId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fue_first, container, false);

		levelHeader = (TextView) layout.findViewById(R.id.fueFirstAnswerThree);
		levelDescription = (TextView) layout.findViewById(R.id.levelDescription);
		nextButton = layout.findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		layout.findViewById(R.id.levelOne).setOnTouchListener(this);
		layout.findViewById(R.id.levelTwo).setOnTouchListener(this);
		layout.findViewById(R.id.levelThree).setOnTouchListener(this);
		layout.findViewById(R.id.levelFour).setOnTouchListener(this);
		layout.findViewById(R.id.levelFive).setOnTouchListener(this);
		layout.findViewById(R.id.levelSix).setOnTouchListener(this);
		layout.findViewById(R.id.levelSeven).setOnTouchListener(this);

		levelDisclaimer = layout.findViewById(R.id.fueFirstAnswerThreeInfo);

        levelDescription.requestFocus();

		// Set the images for level 6 and 7
		ViewGroup levelSix = (ViewGroup) layout.findViewById(R.id.levelSix);
		((ImageButton)levelSix.getChildAt(2)).setImageResource(R.drawable.btn_prof_six_onboard);
		ViewGroup levelSeven = (ViewGroup) layout.findViewById(R.id.levelSeven);
		((ImageButton)levelSeven.getChildAt(2)).setImageResource(R.drawable.btn_prof_seven_onboard);

		if (savedInstanceState != null) {
			learningLevel = savedInstanceState.getString("level");
			lastId = savedInstanceState.getInt("lastId");
		}

		// The initial -1 fails this test, so a fresh view selects level one. onTouch gets a null
		// event here, which is fine because it never reads the event.
		if (lastId > 0) {
			onTouch(layout.findViewById(lastId), null);
		} else {
			onTouch(layout.findViewById(R.id.levelOne), null);
		}

		return layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_onboarding, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm =  getFragmentManager();
		// Any menu item opens the help dialog, titled with the activity title, and every item is
		// reported as handled.
		DialogFragment dialog = VoxyFueDialog.newInstance(getActivity().getTitle().toString(),
				getString(R.string.onboarding_proficiency_description));
		dialog.show(fm, "voxy_dialog");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any orientation other than portrait gets the longer header text as the title. The
		// options menu is then invalidated so it is rebuilt for this fragment.
		if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			getActivity().setTitle(getActivity().getString(R.string.onboarding_prof_header));
		} else {
			getActivity().setTitle(getActivity().getString(R.string.yourLevel));
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the start of onboarding for the stored user id each time the fragment starts, so
		// coming back to this screen reports it again.
		VoxyApiHelper.INSTANCE.fireFueStart(
				((AppController) getActivity().getApplicationContext()).getPreferences().getUserId());
	}

	@Override
	public String getFragmentName() {
		return "Onboarding Proficiency";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {

		// Only the next button uses this listener. The host activity must be a FueActivity, or the
		// cast below throws ClassCastException.
		AppController.Companion.get().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Onboarding")
				.setAction("Proficiency chosen")
				.setLabel(learningLevel)
				.setValue(0)
				.build());

		((FueActivity)this.getActivity()).fueFirstNext(learningLevel);
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		// Runs for each real touch event on a row and is also called from onCreateView with a null
		// event. Returning true consumes the touch.
		lastId = v.getId();

		// Both animators are built on first use and then reused. The description fades in again
		// only when the chosen row differs from the current one.
		if (descriptionAlpha == null) {
			descriptionAlpha = ObjectAnimator.ofFloat(levelDescription, "alpha", 0f, 1f);
			descriptionAlpha.setDuration(500L);
		}

		if (lastView == null || lastView.getId() != v.getId()) {
			descriptionAlpha.start();
		}

		if (disclaimerAlpha == null) {
			disclaimerAlpha = ObjectAnimator.ofFloat(levelDisclaimer, "alpha", 0f, 1f);
			disclaimerAlpha.setDuration(500L);
		}

		// The next button is enabled here first, then disabled again below for levels six and
		// seven, where the disclaimer fades in instead.
		nextButton.setEnabled(true);

		switch (v.getId()) {

			case R.id.levelOne:
				learningLevel = "level_1";
				levelDisclaimer.setVisibility(View.INVISIBLE);
				break;

			case R.id.levelTwo:
				learningLevel = "level_2";
				levelDisclaimer.setVisibility(View.INVISIBLE);
				break;

			case R.id.levelThree:
				learningLevel = "level_3";
				levelDisclaimer.setVisibility(View.INVISIBLE);
				break;

			case R.id.levelFour:
				learningLevel = "level_4";
				levelDisclaimer.setVisibility(View.INVISIBLE);
				break;

			case R.id.levelFive:
				learningLevel = "level_5";
				levelDisclaimer.setVisibility(View.INVISIBLE);
				break;

			case R.id.levelSix:
				learningLevel = "level_6";
				disclaimerAlpha.start();
				levelDisclaimer.setVisibility(View.VISIBLE);
				nextButton.setEnabled(false);
				break;

			case R.id.levelSeven:
				disclaimerAlpha.start();
				learningLevel = "level_7";
				levelDisclaimer.setVisibility(View.VISIBLE);
				nextButton.setEnabled(false);
				break;
		}

		// A row shows its selected state through its disabled first child. Re-enabling the
		// previous row first keeps exactly one row marked.
		if (lastView != null) {
			((ViewGroup)lastView).getChildAt(0).setEnabled(true);
		}

		lastView = v;

		((ViewGroup)lastView).getChildAt(0).setEnabled(false);

		v.requestFocus();

		// The digit is parsed back from learningLevel: for example, "level_3" becomes "3" and then
		// 3, which picks the description and header text for that score.
		levelDescription.setText(Utility.INSTANCE.getDescriptionForScore(Integer.parseInt(learningLevel.replace("level_", "")), true));
		levelHeader.setText(getString(Utility.INSTANCE.getStringForScore(Integer.parseInt(learningLevel.replace("level_", "")), true)));

		return true;
	}
}
