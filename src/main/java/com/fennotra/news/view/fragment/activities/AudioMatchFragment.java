/*
 * Runs an audio matching exercise. The article body is rendered into a WebView, with each test
 * string found in it wrapped in an anchor whose id is that string's position in the sorted list,
 * and the current string is highlighted through JavaScript. The user must pick which of up to five
 * sound buttons plays that string. Each question builds a distractor list plus the correct item,
 * creates one media player per item keyed by its text, and shuffles those texts onto the buttons
 * as tags; grading compares the selected button's tag with the current string's text. A correct
 * answer, or running out of strikes, records the string and advances through chained handler
 * delays until the question counter reaches the number of test strings.
 */
package com.fennotra.news.view.fragment.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.DistractorItem;
import com.fennotra.news.model.VoxyString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Questions run in the order of the test string list after generateBody sorts it. The question
 * counter is kept one past the current question's index, which is why grading and highlighting
 * read getCurrentQuestion() - 1.
 */
public class AudioMatchFragment extends VoxyActivityFragment implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public AudioMatchFragment() {
    }

    private List<DistractorItem> distractors;
    private WebView mWebView;
    /**
     * View id of the sound button touched last; gradeAudio grades this button, and it is saved
     * across recreation.
     */
    private int selectedId;
    private Button mBtnContinue;
    private ImageButton mSoundOne;
    private ImageButton mSoundTwo;
    private ImageButton mSoundThree;
    private ImageButton mSoundFour;
    private ImageButton mSoundFive;
    /**
     * Gates onTouch, so touches start playback and record a selection only while this is true.
     */
    private boolean shouldListen;
    /**
     * Returned unchanged by getWordIds; nothing shown here fills it, so it stays an empty array.
     */
    String[] stringIds = new String[0];
    private ResourceHelper resourceHelper;
    /**
     * Shared handler for the grading delays; showCorrectWord, showReviewWord and showNext are all
     * posted on it.
     */
    private Handler mHandler = new Handler();
    private Vars.EActivityType activityType = Vars.EActivityType.AUDIO_MATCH;
    /**
     * Keyed by distractor text, which is also the tag each sound button carries, so a touched
     * button finds its player with v.getTag().
     */
    private HashMap<String, VoxyMediaPlayer> mediaPlayers;
    private HashMap<String, String> mediaPlayerUrls = new HashMap<String, String>();

    /**
     * Sorts longest text first: "bank account" (12 characters) comes before "bank" (4). Longer
     * strings are therefore wrapped in the body before shorter ones.
     */
    public class CustomComparator implements Comparator<VoxyString> {
        @Override
        public int compare(VoxyString o1, VoxyString o2) {
            return Integer.compare(o2.getText().length(), o1.getText().length());
        }
    }

    /**
     * The resources JSON travels in the arguments bundle under "resId", and onCreate hands it to
     * ResourceHelper, so it survives fragment recreation.
     */
    public static AudioMatchFragment newInstance(String resourcesJson) {
        Bundle bundle = new Bundle();
        AudioMatchFragment fragment = new AudioMatchFragment();
        bundle.putString("resId", resourcesJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resourceHelper = new ResourceHelper(getArguments().getString("resId"));
    }

    @Override
    public View getActivityView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The continue button stays disabled until a sound button is touched, so grading always
        // has a selection. The five sound buttons get only a touch listener here.
        View view = inflater.inflate(R.layout.audio_match, container, false);
        mBtnContinue = (Button) view.findViewById(R.id.btn_continue);
        mBtnContinue.setOnClickListener(this);
        mBtnContinue.setEnabled(false);
        mSoundOne = (ImageButton) view.findViewById(R.id.ibtn_sound_one);
        mSoundOne.setOnTouchListener(this);
        mSoundTwo = (ImageButton) view.findViewById(R.id.ibtn_sound_two);
        mSoundTwo.setOnTouchListener(this);
        mSoundThree = (ImageButton) view.findViewById(R.id.ibtn_sound_three);
        mSoundThree.setOnTouchListener(this);
        mSoundFour = (ImageButton) view.findViewById(R.id.ibtn_sound_four);
        mSoundFour.setOnTouchListener(this);
        mSoundFive = (ImageButton) view.findViewById(R.id.ibtn_sound_five);
        mSoundFive.setOnTouchListener(this);
        mWebView = (WebView) view.findViewById(R.id.webview);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The "distractorKeys" entry is written only when distractors were non-null at save time,
        // so its presence marks a question in progress.
        if (savedInstanceState != null && savedInstanceState.containsKey("distractorKeys")) {
            shouldListen = savedInstanceState.getBoolean("shouldListen");

            selectedId = savedInstanceState.getInt("selectedId");
            try {
                // Refocusing the previously touched button restores its visible selection; a
                // missing view is ignored.
                getView().findViewById(selectedId).requestFocus();
            } catch (NullPointerException ex) {
            }

            ArrayList<String> keys = savedInstanceState.getStringArrayList("distractorKeys");
            Gson gson = new Gson();
            distractors = new ArrayList<>();
            for (String key : keys) {
                // Each distractor was stored as JSON under its own text, so duplicate texts
                // collapse to one saved entry.
                distractors.add(gson.fromJson(savedInstanceState.getString(key), DistractorItem.class));
            }
            // Button tags come back from the bundle rather than being reshuffled, so each button
            // keeps the sound it had before.
            createSoundButtonTags(savedInstanceState);

            Handler handler = new Handler();
            // The highlight is sent after one second, giving the page rebuilt below time to load
            // first.
            handler.postDelayed(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:highlightCurrent('" + (getCurrentQuestion() - 1) + "')");
                }
            }, 1000);

            // Media players are not saved, so fresh ones are created for the restored distractors.
            createMediaPlayers(distractors);
            shouldListen = true;
        }

        // On a fresh start, or when nothing was saved because distractors were still null, the
        // strings are reloaded and the page is built before the first question is set up.
        if (getTestStrings() == null || distractors == null) {
            setTestStrings(getStrings(false));
            createWebView();

            nextQuestion();
        } else {
            createWebView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson gson = new Gson();
        if (distractors != null) {
            ArrayList<String> keys = new ArrayList<>();
            for (DistractorItem item : distractors) {
                // Each distractor is stored as JSON under its own text; "distractorKeys" lists
                // those texts so onActivityCreated can read them back in order.
                outState.putString(item.getText(), gson.toJson(item, DistractorItem.class));
                keys.add(item.getText());
            }

            outState.putStringArrayList("distractorKeys", keys);
            outState.putString("soundTag1", mSoundOne.getTag().toString());
            outState.putString("soundTag2", mSoundTwo.getTag().toString());
            outState.putString("soundTag3", mSoundThree.getTag().toString());
            // Tags for buttons four and five are written only when that many distractors exist. On
            // restore their keys are missing, getString returns null, and setSoundButtonTag hides
            // those buttons.
            if (distractors.size() > 3) {
                outState.putString("soundTag4", mSoundFour.getTag().toString());
            }
            if (distractors.size() > 4) {
                outState.putString("soundTag5", mSoundFive.getTag().toString());
            }
            outState.putInt("selectedId", selectedId);
            outState.putBoolean("shouldListen", shouldListen);
        }

        super.onSaveInstanceState(outState);
    }

    private String generateBody(String body) {
        StringBuilder s = new StringBuilder(body);
        int index;
        String word;
        int i = 0;
        // The sort is done in place, so the order of the question list is set here. createWebView
        // runs this before nextQuestion, so anchor id i matches question index i.
        Collections.sort(getTestStrings(), new CustomComparator());
        for (VoxyString distractor : getTestStrings()) {
            index = Companion.getIndexForKeyword(s, distractor.getText());
            word = distractor.getText();
            if (index > -1) {
                // The closing tag is inserted before the opening one; inserting the opening tag
                // first would shift the text and leave index + word.length() pointing inside the
                // word.
                s.insert(index + word.length(), "</a>");
                s.insert(index, "<a class=\"activity_hidden\" id=\"" + i + "\">");
            }
            // The counter advances even when a string is not found, so ids stay aligned with list
            // positions and unmatched strings get no anchor.
            i++;
        }

        // "\r\n" is replaced before "\n\n", so "a\r\n\r\nb" becomes "a<br><br>b". A lone "\n" is
        // left as is.
        return s.toString().replace("\r\n", "<br>").replace("\n\n","<br><br>");
    }

    private void createWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);

        try {
            // Template lines are joined with "\n" restored, since readLine strips line endings.
            InputStream is = getResources().getAssets().open("story-template.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuffer buf = new StringBuffer();

            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
            in.close();

            String basehtml = buf.toString();

            // A color resource read as a string has the form "#AARRGGBB"; dropping the first three
            // characters removes the alpha pair, so "#ff3366cc" becomes "#3366cc" for CSS.
            String primaryColor = "#" + getString(R.color.primary).substring(3);
            String colorContent = "#" + getString(R.color.font_content_color_dark).substring(3);
            String colorCorrect = "#" + getString(R.color.btn_correct_default).substring(3);
            String colorIncorrect = "#" + getString(R.color.btn_incorrect_default).substring(3);
            String bgColor = "#" + getString(R.color.background).substring(3);
            basehtml = basehtml.replace("[primaryColor]", primaryColor);
            basehtml = basehtml.replace("[colorContent]", colorContent);
            basehtml = basehtml.replace("[colorCorrect]", colorCorrect);
            basehtml = basehtml.replace("[colorIncorrect]", colorIncorrect);
            basehtml = basehtml.replace("[backgroundColor]", bgColor);

            String body = generateBody(resourceHelper.getBody());
            basehtml = basehtml.replace("articlebody", body);
            basehtml = basehtml.replace("articlesource", "thesource");
            basehtml = basehtml.replace("articlecopyright", "");
            basehtml = basehtml.replace("titletext", resourceHelper.getTitle());

            // Using the asset folder as base URL lets the template's relative references resolve
            // to files in assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", basehtml, "text/html", "utf-8", null);

        } catch (IOException ex) {
        }
    }

    private void nextQuestion() {
        // nextQuestion also runs from delayed handler callbacks, which can fire after the fragment
        // is detached; getView and getActivity would then fail.
        if (!isAdded()) {
            Log.e("AudioMatchFragment", "nextQuestion skipped - not attached to Activity");
            return;
        }
        // Finishing is only checked here, so the last answer is reported after its feedback delay.
        if (activityIsDone()) {
            ((ActivityHandler) getActivity()).finishCurrentActivity(getCorrectKeys(), getIncorrectKeys(), activityType);
        } else {
            resetSoundButtonsUI();
            setStrikes(0);
            setCurrentStartTime(System.currentTimeMillis());

            // Progress uses the counter before it is advanced: 2 of 5 questions gives 40.
            setProgress((int) (((double) getCurrentQuestion() / (double) getTestStrings().size()) * 100));
            mBtnContinue.setEnabled(false);

            getView().findViewById(R.id.sound_btn_container).requestFocus();
            // highlightCurrentString also advances the counter, so the current string must be
            // fetched before distractors are built from it.
            setCurrentString(highlightCurrentString());
            distractors = getDistractors(getCurrentString(), getTestStrings(), resourceHelper);
            createMediaPlayers(distractors);
            populateSoundButtons(distractors);
            setEnabledSoundButtons(true);
            shouldListen = true;
        }
    }

    private boolean activityIsDone() {
        return (getCurrentQuestion() == getTestStrings().size());
    }

    @Override
    public List<DistractorItem> getDistractors(VoxyString currentString, ArrayList<VoxyString> testStrings, ResourceHelper resourceHelper) {
        // The correct item is appended after the base class's distractors; populateSoundButtons
        // shuffles them, so its final position is random.
        List<DistractorItem> distractors = super.getDistractors(currentString, testStrings, resourceHelper);
        DistractorItem item = new DistractorItem();
        item.setAudioUrl(resourceHelper.getAudioUrlForString(currentString));
        item.setText(currentString.getText());
        distractors.add(item);
        return distractors;
    }

    private VoxyString highlightCurrentString() {
        // The string is read before the counter moves, so it is the one at the current index.
        VoxyString string = getTestStrings().get(getCurrentQuestion());
        // On the first question the page may not have loaded yet, so the highlight is delayed by
        // one second; the counter is advanced at once.
        if (getCurrentQuestion() == 0) {
            Handler handler = new Handler();
            final int nextCurrentQuestion = getCurrentQuestion() + 1;
            setCurrentQuestion(nextCurrentQuestion);
            handler.postDelayed(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:highlightCurrent('" + (nextCurrentQuestion - 1) + "')");
                }
            }, 1000);
        }

        else {
            // Highlight index and counter go together: with the counter at 3,
            // highlightCurrent('3') is sent and the counter becomes 4.
            mWebView.loadUrl("javascript:highlightCurrent('" + getCurrentQuestion() + "')");

            setCurrentQuestion(getCurrentQuestion() + 1);
        }
        return string;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_continue) {
            onClickSubmitButton();
        } else {
            onClickSoundButton(v);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event != null) {
            // when the button is pushed in
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && shouldListen) {
                mBtnContinue.setEnabled(true);
                selectedId = v.getId();
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                // Marking the request first means a player still preparing starts in onPrepared; a
                // prepared idle player starts at once, and one already playing is left alone.
                mediaPlayers.get(v.getTag()).playRequested = true;
                if (mediaPlayers.get(v.getTag()).prepared && !mediaPlayers.get(v.getTag()).isPlaying()) {
                    mediaPlayers.get(v.getTag()).start();
                }
            }
        }
        return false;
    }

    private void onClickSubmitButton() {
        // Sound buttons are disabled during grading; markIncorrect enables them again if strikes
        // remain.
        mBtnContinue.setEnabled(false);
        setEnabledSoundButtons(false);
        gradeAudio();
    }

    private void onClickSoundButton(View v) {
        mBtnContinue.setEnabled(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        v.setOnClickListener(this);
        mediaPlayers.get(v.getTag()).setOnCompletionListener(this);
        mediaPlayers.get(v.getTag()).start();
    }

    private void gradeAudio() {
        // Grading goes by the last touched button, not by the button that fired the click.
        View view = getView().findViewById(selectedId);
        if (view != null && view.getTag() != null) {
            if (view.getTag().equals(getCurrentString().getText())) {
                markCorrect((ImageButton) view);
            } else {
                markIncorrect((ImageButton) view);
            }
        }
    }

    private void markIncorrect(ImageButton selectedButton) {
        // increment the number of tries
        setStrikes(getStrikes() + 1);
        // The icon is tinted with MULTIPLY against the alpha_50 color before being shown.
        Drawable x = getResources().getDrawable(R.drawable.ic_incorrect);
        x.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
        selectedButton.setImageDrawable(x);
        selectedButton.setBackgroundResource(R.drawable.btn_circle_incorrect);

        // if struck out
        if (getStrikes() >= getStrikeCount()) {
            mWebView.loadUrl("javascript:highlightIncorrect('" + (getCurrentQuestion() - 1) + "')");
            ((VoxyString) getTestStrings().get(getCurrentQuestion() - 1)).setTiming(getCurrentStartTime(), System.currentTimeMillis());
            getIncorrectKeys().add(getTestStrings().get(getCurrentQuestion() - 1));
            // Total pause before the next question is 700 ms plus the 1000 ms in showReviewWord.
            mHandler.postDelayed(showReviewWord, 700);
        } else {
            shouldListen = true;
            setEnabledSoundButtons(true);
        }
    }

    private void markCorrect(ImageButton selectedButton) {
        Drawable check = getResources().getDrawable(R.drawable.ic_correct);
        check.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
        selectedButton.setImageDrawable(check);
        selectedButton.setBackgroundResource(R.drawable.btn_circle_correct);

        mWebView.loadUrl("javascript:highlightCorrect('" + (getCurrentQuestion() - 1) + "')");
        ((VoxyString) getTestStrings().get(getCurrentQuestion() - 1)).setTiming(getCurrentStartTime(), System.currentTimeMillis());
        getCorrectKeys().add(getTestStrings().get(getCurrentQuestion() - 1));

        // Total pause before the next question is 1000 ms here plus 1000 ms in showCorrectWord.
        mHandler.postDelayed(showCorrectWord, 1000);
    }

    private Runnable showNext = new Runnable() {
        @Override
        public void run() {
            nextQuestion();
        }
    };

    private Runnable showCorrectWord = new Runnable() {
        @Override
        public void run() {
            // Pending advances are removed before posting, so at most one nextQuestion call is
            // queued on this handler.
            mHandler.removeCallbacks(showNext);
            mHandler.postDelayed(showNext, 1000);
        }
    };

    private Runnable showReviewWord = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(showNext);
            mHandler.postDelayed(showNext, 1000);
        }
    };

    private void createSoundButtonTags(Bundle savedInstanceState) {
        // Keys missing from the bundle give null, which hides that button.
        setSoundButtonTag(mSoundOne, savedInstanceState.getString("soundTag1"));
        setSoundButtonTag(mSoundTwo, savedInstanceState.getString("soundTag2"));
        setSoundButtonTag(mSoundThree, savedInstanceState.getString("soundTag3"));
        setSoundButtonTag(mSoundFour, savedInstanceState.getString("soundTag4"));
        setSoundButtonTag(mSoundFive, savedInstanceState.getString("soundTag5"));
    }

    private void populateSoundButtons(List<DistractorItem> distractors) {
        List<String> items = new ArrayList<>();
        for (DistractorItem item : distractors) {
            items.add(item.getText());
        }
        Collections.shuffle(items);
        // Padding to five lets every button be set; null entries hide the unused buttons. Only the
        // first five texts are placed.
        while (items.size() < 5) {
            items.add(null);
        }

        setSoundButtonTag(mSoundOne, items.get(0));
        setSoundButtonTag(mSoundTwo, items.get(1));
        setSoundButtonTag(mSoundThree, items.get(2));
        setSoundButtonTag(mSoundFour, items.get(3));
        setSoundButtonTag(mSoundFive, items.get(4));
    }

    private void setSoundButtonTag(ImageButton soundButton, String tag) {
        // A hidden button keeps its old tag; only visibility changes.
        if (tag != null) {
            soundButton.setTag(tag);
            soundButton.setVisibility(View.VISIBLE);
        } else {
            soundButton.setVisibility(View.GONE);
        }
    }

    private void setEnabledSoundButtons(boolean enabled) {
        mSoundOne.setEnabled(enabled);
        mSoundTwo.setEnabled(enabled);
        mSoundThree.setEnabled(enabled);
        mSoundFour.setEnabled(enabled);
        mSoundFive.setEnabled(enabled);
    }

    private void resetSoundButtonsUI() {
        // Clearing focusability undoes the focus marking set when a button was touched or clicked.
        mSoundOne.setFocusable(false);
        mSoundOne.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio));
        mSoundOne.setBackgroundResource(R.drawable.btn_audio);

        mSoundTwo.setFocusable(false);
        mSoundTwo.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio));
        mSoundTwo.setBackgroundResource(R.drawable.btn_audio);

        mSoundThree.setFocusable(false);
        mSoundThree.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio));
        mSoundThree.setBackgroundResource(R.drawable.btn_audio);

        mSoundFour.setFocusable(false);
        mSoundFour.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio));
        mSoundFour.setBackgroundResource(R.drawable.btn_audio);

        mSoundFive.setFocusable(false);
        mSoundFive.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio));
        mSoundFive.setBackgroundResource(R.drawable.btn_audio);
    }

    @Override
    public String getActivityDescription(Context context) {
        return context.getString(R.string.activity_audiomatch_description);
    }

    @Override
    public String[] getWordIds() {
        return stringIds;
    }

    @Override
    public Vars.EActivityType getActivityType() {
        return Vars.EActivityType.AUDIO_MATCH;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ((VoxyMediaPlayer) mp).prepared = true;
        // Plays now only if a touch came in while preparing; otherwise the player just waits,
        // prepared.
        if (((VoxyMediaPlayer) mp).playRequested) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ((VoxyMediaPlayer) mp).playRequested = false;
    }

    // MediaPlayer that remembers whether it is prepared and whether playback was requested
    class VoxyMediaPlayer extends MediaPlayer {
        /**
         * Both flags start false and are set only by onPrepared and onTouch or onCompletion.
         */
        public boolean prepared = false;
        public boolean playRequested = false;
    }

    private void createMediaPlayers(List<DistractorItem> distractors) {
        // The map object is reused between questions; old players are released and removed before
        // new ones are added under the new texts.
        if (mediaPlayers == null) {
            mediaPlayers = new HashMap<String, VoxyMediaPlayer>();
        } else {
            clearMediaPlayers();
        }
        for (DistractorItem item : distractors) {
            String urlFromAudio = resourceHelper.getAudioUrlForString(item);
            mediaPlayers.put(item.getText(), createMediaPlayer(urlFromAudio));
            mediaPlayerUrls.put(item.getText(), urlFromAudio);
        }
    }

    private void clearMediaPlayers() {
        Runnable clearAsync = new Runnable() {
            @Override
            public void run() {
                // Each release is wrapped separately, so one failure does not stop the rest from
                // being released.
                for (Map.Entry<String, VoxyMediaPlayer> mp : mediaPlayers.entrySet()) {
                    try {
                        mp.getValue().release();
                    } catch (Exception ex) {
                    }
                }
                mediaPlayers.clear();
            }
        };

        // run() is called directly, so clearing happens at once on the calling thread.
        clearAsync.run();
    }

    private VoxyMediaPlayer createMediaPlayer(String urlFromAudio) {
        VoxyMediaPlayer mp = new VoxyMediaPlayer();
        try {
            mp.setDataSource(urlFromAudio);
            // Preparation is asynchronous; the player is usable only after onPrepared sets its
            // prepared flag.
            mp.prepareAsync();
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);

        } catch (Exception ex) {
            // On failure the player is still returned. It never becomes prepared, so a touch only
            // sets playRequested.
            Crashlytics.logException(ex);
        }

        return mp;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Players exist only after the first question or a restore, so the map may still be null
        // here.
        if (mediaPlayers != null) {
            clearMediaPlayers();
        }
    }
}
