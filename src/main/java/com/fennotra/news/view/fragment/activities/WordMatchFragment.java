/*
 * Runs a fill-the-gap quiz. An article is rendered in a WebView with test words wrapped in hidden
 * anchors, and for each word the user picks it from four or five shuffled buttons. next() sets up
 * one question and advances the shared question counter, and onClick scores a pick against the
 * current string. The page is told what to highlight through javascript: URLs that call functions
 * in the story template. Question index, strikes, timings and the correct and incorrect lists live
 * behind base-class accessors, and button labels and wrong-pick marks survive recreation through
 * the saved state.
 */
package com.fennotra.news.view.fragment.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.DistractorItem;
import com.fennotra.news.model.VoxyString;
import com.fennotra.news.view.custom.LollipopFixedWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WordMatchFragment extends VoxyActivityFragment implements View.OnClickListener {
	
	private Button mBtnAnswer1;
	private Button mBtnAnswer2;
	private Button mBtnAnswer3;
	private Button mBtnAnswer4;
	private Button mBtnAnswer5;
	private LollipopFixedWebView mWebView;
	/**
	 * Gates onClick: it is cleared on every pick and set again only while the question is still
	 * open. Taps during the one-second wait before the next question are therefore ignored.
	 */
	private boolean enabled;
	private ResourceHelper resourceHelper;
	/**
	 * Posted one second after a question is settled. Keeping it in a field lets the correct path
	 * remove a pending copy before posting again.
	 */
	private Runnable nextRunnable = new Runnable() {
		@Override
		public void run() {
			next();
		}
	};
	/**
	 * Handler bound to the looper of the thread that creates the fragment, used only to post
	 * nextRunnable.
	 */
	Handler handler = new Handler();
	
	@Override
	public String getFragmentName() {
		return "Mind the Gap" + ((ActivityHandler) getActivity()).getGAName();
	}
	
	public static WordMatchFragment newInstance(String resId) {
		Bundle args = new Bundle();
		WordMatchFragment wordMatchFragment = new WordMatchFragment();
		args.putString("resId", resId);
		wordMatchFragment.setArguments(args);
		return wordMatchFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceHelper = new ResourceHelper(getArguments().getString("resId"));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mWebView != null) {
			mWebView.saveState(outState);
		}
		// A button's tag is Boolean true once it was picked wrongly, and false after next() resets
		// it. Only set tags are written, and restoreUi reads a missing key as false.
		outState.putString("answer1Text", mBtnAnswer1.getText().toString());
		outState.putString("answer2Text", mBtnAnswer2.getText().toString());
		outState.putString("answer3Text", mBtnAnswer3.getText().toString());
		outState.putString("answer4Text", mBtnAnswer4.getText().toString());
		outState.putString("answer5Text", mBtnAnswer5.getText().toString());
		if (mBtnAnswer1.getTag() != null) {
			outState.putBoolean("answer1Color", (Boolean) mBtnAnswer1.getTag());
		}
		if (mBtnAnswer2.getTag() != null) {
			outState.putBoolean("answer2Color", (Boolean) mBtnAnswer2.getTag());
		}
		if (mBtnAnswer3.getTag() != null) {
			outState.putBoolean("answer3Color", (Boolean) mBtnAnswer3.getTag());
		}
		if (mBtnAnswer4.getTag() != null) {
			outState.putBoolean("answer4Color", (Boolean) mBtnAnswer4.getTag());
		}
		if (mBtnAnswer5.getTag() != null) {
			outState.putBoolean("answer5Color", (Boolean) mBtnAnswer5.getTag());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Difficulty hard reveals the fifth button up front, though next() still hides it when a
		// question has only four choices.
		if (getDifficulty().equals("hard")) {
			getView().findViewById(R.id.btn_answer_5).setVisibility(View.VISIBLE);
		}
		// An empty test list means a fresh start, so the strings are fetched and the first
		// question is set up. Otherwise questions are already under way and the buttons are
		// restored from the saved bundle.
		if (getTestStrings() == null || getTestStrings().size() == 0) {
			setTestStrings(getStrings(false));
			next();
		} else {
			restoreUi(savedInstanceState);
		}
		// Built after the test strings are set, so that generateBody can wrap each of them in the
		// article.
		createWebView();
	}
	
	/**
	 * Labels come back as saved, and buttons whose saved key was true get the incorrect
	 * background. enabled is then set so the current question can be answered.
	 */
	private void restoreUi(Bundle savedInstanceState) {
		mWebView.restoreState(savedInstanceState);
		mBtnAnswer1.setText(savedInstanceState.getString("answer1Text"));
		mBtnAnswer2.setText(savedInstanceState.getString("answer2Text"));
		mBtnAnswer3.setText(savedInstanceState.getString("answer3Text"));
		mBtnAnswer4.setText(savedInstanceState.getString("answer4Text"));
		mBtnAnswer5.setText(savedInstanceState.getString("answer5Text"));
		if (savedInstanceState.getBoolean("answer1Color")) {
			mBtnAnswer1.setBackgroundResource(R.drawable.btn_incorrect);
		}
		if (savedInstanceState.getBoolean("answer2Color")) {
			mBtnAnswer2.setBackgroundResource(R.drawable.btn_incorrect);
		}
		if (savedInstanceState.getBoolean("answer3Color")) {
			mBtnAnswer3.setBackgroundResource(R.drawable.btn_incorrect);
		}
		if (savedInstanceState.getBoolean("answer4Color")) {
			mBtnAnswer4.setBackgroundResource(R.drawable.btn_incorrect);
		}
		if (savedInstanceState.getBoolean("answer5Color")) {
			mBtnAnswer5.setBackgroundResource(R.drawable.btn_incorrect);
		}
		enabled = true;
	}
	
	private void next() {
		// Does nothing while the fragment is not visible, which also covers nextRunnable firing
		// after the screen has gone.
		if (!isVisible()) return;
		// The counter is incremented at the end of each set-up, so it equals the list size once
		// the last question has been answered. At that point the results go to the host.
		if (getCurrentQuestion() >= getTestStrings().size()) {
			
			((ActivityHandler) getActivity()).finishCurrentActivity(getCorrectKeys(), getIncorrectKeys(), getActivityType());
		} else {
			// The percentage uses the count before this question. For example, index 3 of 8 gives
			// 3/8*100 = 37.5, which is cast to 37, and the first question shows 0.
			setProgress((int) ((double) getCurrentQuestion() / getTestStrings().size() * 100));
			
			// Each button is reset to the neutral look, with no icon and tag false, clearing the
			// marks from the last question.
			mBtnAnswer1.setTag(false);
			mBtnAnswer1.setTextColor(getResources().getColor(R.color.voxy_white));
			mBtnAnswer1.setBackgroundResource(R.drawable.btn_activity);
			mBtnAnswer1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			mBtnAnswer2.setTag(false);
			mBtnAnswer2.setTextColor(getResources().getColor(R.color.voxy_white));
			mBtnAnswer2.setBackgroundResource(R.drawable.btn_activity);
			mBtnAnswer2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			mBtnAnswer3.setTag(false);
			mBtnAnswer3.setTextColor(getResources().getColor(R.color.voxy_white));
			mBtnAnswer3.setBackgroundResource(R.drawable.btn_activity);
			mBtnAnswer3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			mBtnAnswer4.setTag(false);
			mBtnAnswer4.setTextColor(getResources().getColor(R.color.voxy_white));
			mBtnAnswer4.setBackgroundResource(R.drawable.btn_activity);
			mBtnAnswer4.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			mBtnAnswer5.setTag(false);
			mBtnAnswer5.setTextColor(getResources().getColor(R.color.voxy_white));
			mBtnAnswer5.setBackgroundResource(R.drawable.btn_activity);
			mBtnAnswer5.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			// Timing and strikes restart per question, and onClick records the time from here
			// until the question is settled.
			setCurrentStartTime(System.currentTimeMillis());
			setStrikes(0);
			
			setCurrentString(getTestStrings().get(getCurrentQuestion()));
			// The correct answer is appended to the distractors and the labels are shuffled.
			// Buttons one to four are always filled, so the list must hold at least four entries,
			// and the fifth is shown only when there are more than four.
			List<DistractorItem> distractorWords = getDistractors(getCurrentString(), getTestStrings(), resourceHelper);
			DistractorItem item = new DistractorItem();
			item.setText(getCurrentString().getText());
			distractorWords.add(item);
			List<String> strings = new ArrayList<>();
			for (DistractorItem dr : distractorWords) {
				strings.add(dr.getText());
			}
			Collections.shuffle(strings);
			mBtnAnswer1.setText(strings.get(0));
			mBtnAnswer2.setText(strings.get(1));
			mBtnAnswer3.setText(strings.get(2));
			mBtnAnswer4.setText(strings.get(3));
			if(strings.size() > 4) {
				mBtnAnswer5.setText(strings.get(4));
				mBtnAnswer5.setVisibility(View.VISIBLE);
			} else {
				mBtnAnswer5.setVisibility(View.GONE);
			}
			// The key is the anchor id that generateBody gave this word, which lets the page mark
			// it as the current gap.
			mWebView.loadUrl("javascript:highlightCurrent('" + getCurrentString().getKey() + "')");
			setCurrentQuestion(getCurrentQuestion() + 1);
			enabled = true;
		}
	}
	
	@Override
	public View getActivityView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.testarticle, container, false);
		mWebView = (LollipopFixedWebView) view.findViewById(R.id.lessonWebview);
		// JavaScript must be on for the highlight and scroll calls made through javascript: URLs.
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebViewClient mWebViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view,url);
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			// Returning true cancels each navigation the page attempts, so the article stays
			// loaded.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		};
		mWebView.setWebViewClient(mWebViewClient);
		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.e("VOXY WEBVIEW", consoleMessage.message() + " ON LINE: " + consoleMessage.lineNumber());
				return true;
			}
		};
		mWebView.setWebChromeClient(chromeClient);
		mBtnAnswer1 = (Button) view.findViewById(R.id.btn_answer_1);
		mBtnAnswer1.setOnClickListener(this);
		mBtnAnswer2 = (Button) view.findViewById(R.id.btn_answer_2);
		mBtnAnswer2.setOnClickListener(this);
		mBtnAnswer3 = (Button) view.findViewById(R.id.btn_answer_3);
		mBtnAnswer3.setOnClickListener(this);
		mBtnAnswer4 = (Button) view.findViewById(R.id.btn_answer_4);
		mBtnAnswer4.setOnClickListener(this);
		mBtnAnswer5 = (Button) view.findViewById(R.id.btn_answer_5);
		mBtnAnswer5.setOnClickListener(this);
		next();
		return view;
	}
	
	private void createWebView() {
		try {
			// Reads the template asset line by line, rejoining the lines with newlines before the
			// placeholders are filled.
			InputStream is = getActivity().getApplicationContext().getAssets().open("story-template.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				builder.append(line).append("\n");
				line = reader.readLine();
			}
			reader.close();
			String data = builder.toString();
			
			// substring(3) drops the first three characters of each color resource's string form,
			// so a value like #ff3f51b5 becomes #3f51b5 in the page. Each replace hits every
			// occurrence of its placeholder.
			data = data.replace("[primaryColor]", "#" + getString(R.color.primary).substring(3))
					.replace("[colorContent]", "#" + getString(R.color.font_content_color_dark).substring(3))
					.replace("[colorCorrect]", "#" + getString(R.color.btn_correct_default).substring(3))
					.replace("[colorIncorrect]", "#" + getString(R.color.btn_incorrect_default).substring(3))
					.replace("[backgroundColor]", "#" + getString(R.color.background).substring(3))
					.replace("articlebody", generateBody(resourceHelper.getBody()))
					.replace("articlesource", "thesource")
					.replace("articlecopyright", "")
					.replace("titletext", resourceHelper.getTitle());
			mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
		} catch (IOException e) {
		}
		// After 700 ms the loaded page is given the marks already earned: first the correct and
		// incorrect words, then the current one, which is also scrolled into view. This restores
		// the highlights each time the page is rebuilt partway through the quiz.
		mWebView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getCorrectKeys().size() > 0) {
					for (VoxyString string : getCorrectKeys()) {
						mWebView.loadUrl("javascript:highlightCorrect('" + string.getKey() + "')");
					}
				}
				if (getIncorrectKeys().size() > 0) {
					for (VoxyString string : getIncorrectKeys()) {
						mWebView.loadUrl("javascript:highlightIncorrect('" + string.getKey() + "')");
					}
				}
				if (getCurrentString() != null) {
					mWebView.loadUrl("javascript:highlightCurrent('" + getCurrentString().getKey() + "')");
					mWebView.loadUrl("javascript:scrollTo('" + getCurrentString().getKey() + "')");
				}
			}
		}, 700);
	}
	
	/**
	 * Wraps the match found by Companion.getIndexForKeyword for each test string in an anchor
	 * whose class is activity_hidden and whose id is the string's key. Strings that return -1 stay
	 * plain text. Because later strings are searched in the already-tagged text, a shorter word
	 * can land inside markup added earlier.
	 */
	private String generateBody(String originalBody) {
		StringBuilder builder = new StringBuilder(originalBody);
		// Sorting a copy of the test list puts containing phrases first, so a longer phrase is
		// wrapped before a shorter word inside it can claim the same text.
		List<VoxyString> sortedStrings = new ArrayList<>(getTestStrings());
		Collections.sort(sortedStrings, new CustomComparator());
		for (VoxyString string : sortedStrings) {
			int index = Companion.getIndexForKeyword(builder, string.getText());
			if (index > -1) {
				// The closing tag goes in first, at the end of the match, so the start index is
				// not shifted by the insertion. For example, a match at 10 of length 4 gets </a>
				// at 14 and then the opening tag at 10.
				builder.insert(index + string.getText().length(), "</a>");
				builder.insert(index, "<a class=\"activity_hidden\" id=\"" + string.getKey() + "\">");
				
			}
		}
		String body = builder.toString();
		// Windows line breaks become one <br> and blank-line pairs become two, while a lone \n is
		// left as it is.
		body = body.replace("\r\n", "<br>").replace("\n\n", "<br><br>");
		return body.replace("articlecopyright", "");
	}
	
	@Override
	public void onClick(View v) {
		// Each tap while enabled counts as a strike, including the correct one.
		if (enabled) {
			setStrikes(getStrikes() + 1);
			enabled = false;
			Button button = (Button) v;
			// A pick is right only when the button label equals the current string's text exactly.
			if (button.getText().toString().equals(getCurrentString().getText())) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_correct);
				drawable.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
				button.setBackgroundResource(R.drawable.btn_correct);
				button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				mWebView.loadUrl("javascript:highlightCorrect('" + getCurrentString().getKey() + "')");
				// Removing first keeps at most one queued advance from this path.
				handler.removeCallbacks(nextRunnable);
				handler.postDelayed(nextRunnable, 1000);
				getCurrentString().setTiming(getCurrentStartTime(), System.currentTimeMillis());
				getCorrectKeys().add(getCurrentString());
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_incorrect);
				drawable.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
				// Tag true marks this button as a wrong pick, so that onSaveInstanceState keeps
				// its incorrect background.
				button.setTag(true);
				button.setBackgroundResource(R.drawable.btn_incorrect);
				button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				// Once strikes reach the allowed count, the word is settled as incorrect. With a
				// count of 2, the first wrong pick re-enables the buttons and the second ends the
				// question.
				if (getStrikes() >= getStrikeCount()) {
					mWebView.loadUrl("javascript:highlightIncorrect('" + getCurrentString().getKey() + "')");
					handler.postDelayed(nextRunnable, 1000);
					getCurrentString().setTiming(getCurrentStartTime(), System.currentTimeMillis());
					getIncorrectKeys().add(getCurrentString());
				} else {
					enabled = true;
				}
			}
		}
	}
	
	@Override
	public String getActivityDescription(Context context) {
		return context.getString(R.string.activity_wordmatch_description);
	}
	
	@Override
	public Vars.EActivityType getActivityType() {
		return Vars.EActivityType.WORDMATCH;
	}
	
	@Override
	public String[] getWordIds() {
		return null;
	}
	
	// Strings that contain another string are ordered before it, so longer phrases get tagged first.
	public class CustomComparator implements Comparator<VoxyString> {
		@Override
		public int compare(VoxyString o1, VoxyString o2) {
			// The arguments are swapped so longer text sorts first: lengths 9, 4 and 12 order as
			// 12, 9, 4. Equal lengths compare as 0 and keep their order, since Collections.sort is
			// stable.
			return Integer.compare(o2.getText().length(), o1.getText().length());
		}
	}
}
