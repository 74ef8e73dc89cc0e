/*
 * Runs a quiz that reveals an article body piece by piece and, at each test string, asks the
 * learner which of up to four buttons continues the text. Test strings are deduplicated and sorted
 * by where they occur in the body. nextQuestion then shows the body up to the next string, cuts a
 * block of a few words starting there, and fills the buttons with the right string and
 * distractors, each followed by the same block tail. A right pick or a second wrong one records
 * timing and starts a delayed chain on mHandler: finishCurrent, showCorrectAnswer or
 * showIncorrectAnswer, next, then reset, which asks the next question. Question index, strikes,
 * timing and key lists live in superclass state reached through getters and setters, and button
 * text and tags are saved and restored across recreation.
 */
package com.fennotra.news.view.fragment.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.DistractorItem;
import com.fennotra.news.model.VoxyString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as the click listener for all four answer buttons, so onClick can cast the clicked view
 * straight to Button.
 */
public class SentenceMixFragment extends VoxyActivityFragment implements View.OnClickListener {

    /**
     * Holds the body revealed so far; every question appends to it, so its text is expected to
     * stay a prefix of the body.
     */
    private TextView mArticleText;
    private Button mBtnAnswer1;
    private Button mBtnAnswer2;
    private Button mBtnAnswer3;
    private Button mBtnAnswer4;
    /**
     * Created on the thread that builds the fragment, so the posted reveal and reset runnables run
     * on that thread's looper after their delays.
     */
    private Handler mHandler = new Handler();
    /**
     * Right string plus block tail, with any CR/LF kept so the appended article text keeps its
     * line breaks; every comparison with button text strips those characters first.
     */
    private String currentCorrect;
    /**
     * Built in onCreate from the "resId" argument; supplies the body text and the audio URLs for
     * random distractors.
     */
    private ResourceHelper resourceHelper;
    /**
     * True while a click is handled and its animations run; cleared only after a first wrong pick
     * or once nextQuestion has filled in the next question.
     */
    private boolean ignoreClicks;

    /**
     * Last step of the answer chain, posted by next two seconds after the answer is shown; strikes
     * are zeroed before resetUi and nextQuestion so each question starts with a clean count.
     */
    Runnable reset = new Runnable() {

        @Override
        public void run() {
            // When the fragment is no longer visible the chain stops here and the question index
            // does not advance.
            if (!isVisible())
                return;

            setStrikes(0);
            resetUi();
            nextQuestion();
        }

    };

    /**
     * Posted one second after finishCurrent(true) starts its fade; appends the right text without
     * styling, then hands over to next.
     */
    private Runnable showCorrectAnswer = new Runnable() {
        @Override
        public void run() {
            if (!isVisible())
                return;

            SpannableStringBuilder builder = new SpannableStringBuilder(mArticleText.getText());
            builder.append(currentCorrect);
            mArticleText.setText(builder);

            ValueAnimator articleVA = ObjectAnimator.ofFloat(
                    mArticleText, "alpha", 0.0f, 1.0f);
            articleVA.setDuration(1000);

            next();
        }
    };

    private Runnable showIncorrectAnswer = new Runnable() {
        @Override
        public void run() {
            if (!isVisible())
                return;

            SpannableStringBuilder builder = new SpannableStringBuilder(mArticleText.getText());
            builder.append(currentCorrect);
            // Both spans start at length minus currentCorrect.length() after the append, so they
            // cover only the new answer: for "cat sat" appended to 40 characters of text they span
            // 40 to 47.
            builder.setSpan(
                    new BackgroundColorSpan(getResources().getColor(R.color.btn_incorrect_default)),
                    builder.length() - currentCorrect.length(), builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.font_content_color_light)),
                    builder.length() - currentCorrect.length(), builder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mArticleText.setText(builder);

            ValueAnimator articleVA = ObjectAnimator.ofFloat(
                    mArticleText, "alpha", 0.0f, 1.0f);
            articleVA.setDuration(1000);

            next();
        }
    };

    /**
     * onCreate reads the id back under "resId", so the fragment needs these arguments set before
     * it is created.
     */
    public static SentenceMixFragment newInstance(String resourceId) {
        Bundle arguments = new Bundle();
        SentenceMixFragment fragment = new SentenceMixFragment();
        arguments.putString("resId", resourceId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getFragmentName() {
        // The host activity must implement ActivityHandler or this cast fails.
        return "Fragmenstein" + ((ActivityHandler) getActivity()).getGAName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resourceHelper = new ResourceHelper(getArguments().getString("resId"));
    }

    @Override
    public View getActivityView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each button's tag starts as "unset" so onSaveInstanceState can call getTag().toString()
        // before any answer is given, and restoreUi can tell unmarked buttons apart.
        View rootView = inflater.inflate(R.layout.sentence_mix, container, false);

        mArticleText = (TextView) rootView.findViewById(R.id.questionContext);

        mBtnAnswer1 = (Button) rootView.findViewById(R.id.btn_answer_1);
        mBtnAnswer1.setOnClickListener(this);
        mBtnAnswer1.setTag("unset");

        mBtnAnswer2 = (Button) rootView.findViewById(R.id.btn_answer_2);
        mBtnAnswer2.setOnClickListener(this);
        mBtnAnswer2.setTag("unset");

        mBtnAnswer3 = (Button) rootView.findViewById(R.id.btn_answer_3);
        mBtnAnswer3.setOnClickListener(this);
        mBtnAnswer3.setTag("unset");

        mBtnAnswer4 = (Button) rootView.findViewById(R.id.btn_answer_4);
        mBtnAnswer4.setOnClickListener(this);
        mBtnAnswer4.setTag("unset");

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The flag is set before the check, so a quick second tap is ignored until markIncorrect
        // or nextQuestion clears it.
        if (!ignoreClicks) {
            ignoreClicks = true;
            Button targetButton = (Button) v;
            // Button texts were built with CR/LF stripped from the tail, so the right answer is
            // stripped the same way before the exact comparison.
            if (targetButton.getText().toString().equals(currentCorrect.replaceAll("(\\r|\\n)", ""))) {
                markCorrect(targetButton);
            } else {
                markIncorrect(targetButton);
            }
        }
    }

    /**
     * A first wrong pick only disables that button and lets the learner try again; the second one
     * (strikes above 1) ends the question as incorrect.
     */
    private void markIncorrect(Button targetButton) {
        setStrikes(getStrikes() + 1);

        markViewCorrectIncorrect(targetButton, false);

        if (getStrikes() > 1) {
            struckOut();
        } else {
            ignoreClicks = false;
        }
    }

    /**
     * Records time since nextQuestion set the start time, files the current string as incorrect
     * and starts the closing chain, which shows the right answer highlighted.
     */
    private void struckOut() {
        getCurrentString().setTiming(getCurrentStartTime(), System.currentTimeMillis());
        getIncorrectKeys().add(getCurrentString());
        finishCurrent(false);
    }

    /**
     * Disables the button so it cannot be picked again and stores the outcome in its tag for
     * saving; restoreUi calls this too, to rebuild the look after recreation.
     */
    private void markViewCorrectIncorrect(Button targetButton, boolean correct) {
        targetButton.setEnabled(false);

        if (correct) {
            targetButton.setTag("correct");
            Drawable d = getResources().getDrawable(R.drawable.ic_correct);
            d.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
            targetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            targetButton.setBackgroundResource(R.drawable.btn_correct);
        } else {
            targetButton.setTag("incorrect");
            Drawable d = getResources().getDrawable(R.drawable.ic_incorrect);
            d.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
            targetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            targetButton.setBackgroundResource(R.drawable.btn_incorrect);
        }
    }

    /**
     * A right pick ends the question at once, even after one wrong pick; the strike count is
     * cleared later by the reset runnable.
     */
    private void markCorrect(Button targetButton) {
        markViewCorrectIncorrect(targetButton, true);
        getCurrentString().setTiming(getCurrentStartTime(), System.currentTimeMillis());
        getCorrectKeys().add(getCurrentString());
        finishCurrent(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // An empty test list means a fresh start: load strings, dedupe, sort by body position and
        // ask the first question. A filled list means the state survived, so only the views are
        // refilled.
        super.onActivityCreated(savedInstanceState);

        // initial run
        if (getTestStrings().size() == 0) {
            setTestStrings(getStringsForPos());

            // The TreeSet drops strings that compare equal under VoxyString's natural ordering;
            // its order is then replaced by the body-position sort below.
            Set<VoxyString> compressedSet = new TreeSet<VoxyString>();
            for (VoxyString s : getTestStrings()) {
                compressedSet.add(s);
            }
            getTestStrings().clear();
            for (VoxyString s : compressedSet) {
                getTestStrings().add(s);
            }
            // Sorting by position keeps the questions in body order, which nextQuestion needs
            // because it only appends body text forward.
            Collections.sort(getTestStrings(), new CustomComparator());

            nextQuestion();
        }
        else
            restoreUi(savedInstanceState);
    }

    /**
     * Builds distractors with one attempt per criteria entry: "random" takes the first string in a
     * shuffled copy of all strings that is outside currentSet and is not the right string, and any
     * other entry takes the first item of that type from the right string's own distractors. An
     * attempt that finds nothing adds nothing, so the result can be shorter than the criteria
     * array.
     */
    public List<DistractorItem> getSentenceMixDistractors(final String[] distractors, final VoxyString correct, ArrayList<VoxyString> currentSet) {

        List<DistractorItem> result = new ArrayList<>();

        if (distractors != null) {
            for (String distractor : distractors) {
                if (distractor.equals("random")) {
                    List<VoxyString> temp = getAllStrings();
                    VoxyString.Companion.shuffle(temp);
                    for (int j = 0; j < temp.size(); j++) {
                        VoxyString item = temp.get(j);
                        if (!currentSet.contains(item)
                                && !result.contains(item)
                                && !correct.equals(item)) {
                            DistractorItem di = new DistractorItem();
                            di.setAudioUrl(resourceHelper.getAudioUrlForString(item));
                            di.setText(item.getText());
                            result.add(di);
                            break;
                        }
                    }
                    continue;
                }

                List<DistractorItem> items = correct.getDistractors().getByType(distractor);
                if (!items.isEmpty()) {
                    for (int i = 0; i < items.size(); i++) {
                        if (!result.contains(items.get(i))) {
                            result.add(items.get(i));
                            break;
                        }
                    }
                }
            }
        }

        // A null criteria array skips the fallback passes. Each fallback pass adds at most one
        // item: first a random string whose part of speech is allowed by the difficulty level,
        // then any random string.
        if (distractors != null && result.size() < distractors.length) {

            List<String> allowedPos = Arrays.asList(getDifficultyLevel().getStringPOSCriteria());

            List<VoxyString> temp = getAllStrings();
            VoxyString.Companion.shuffle(temp);
            for (int j = 0; j < temp.size(); j++) {
                VoxyString item = temp.get(j);
                if (!currentSet.contains(item)
                        && !result.contains(item)
                        && !correct.equals(item) && allowedPos.contains(item.getPos())) {
                    DistractorItem di = new DistractorItem();
                    di.setAudioUrl(resourceHelper.getAudioUrlForString(item));
                    di.setText(item.getText());
                    result.add(di);
                    break;
                }
            }
        }

        if (distractors != null && result.size() < distractors.length) {

            List<VoxyString> temp = getAllStrings();
            VoxyString.Companion.shuffle(temp);
            for (int j = 0; j < temp.size(); j++) {
                VoxyString item = temp.get(j);
                if (!currentSet.contains(item)
                        && !result.contains(item)
                        && !correct.equals(item)) {
                    DistractorItem di = new DistractorItem();
                    di.setAudioUrl(resourceHelper.getAudioUrlForString(item));
                    di.setText(item.getText());
                    result.add(di);
                    break;
                }
            }
        }

        return result;
    }


    private void restoreUi(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentCorrect = savedInstanceState.getString("currentCorrect");
            mBtnAnswer1.setText(savedInstanceState.getString("answer1Text"));
            mBtnAnswer2.setText(savedInstanceState.getString("answer2Text"));
            if ( savedInstanceState.getString("answer3Text").length() > 0 )
            {
                mBtnAnswer3.setText(savedInstanceState.getString("answer3Text"));
            }
            else {
                mBtnAnswer3.setVisibility(View.GONE);
            }
            // An empty saved third or fourth answer means that button was hidden when the state was saved.
            // A missing key would make length() throw.
            if ( savedInstanceState.getString("answer4Text").length() > 0 )
            {
                mBtnAnswer4.setText(savedInstanceState.getString("answer4Text"));
            }
            else {
                mBtnAnswer4.setVisibility(View.GONE);
            }
            mArticleText.setText(savedInstanceState.getCharSequence("currentContext"));

            // Tags other than "unset" re-apply the correct or incorrect look. Tags start as "unset"
            // when the view is created and are then set by resetUi and markViewCorrectIncorrect.
            if (!savedInstanceState.getString("answer1Tag").equals("unset"))
                markViewCorrectIncorrect(mBtnAnswer1, savedInstanceState.getString("answer1Tag").toString().equals("correct"));
            if (!savedInstanceState.getString("answer2Tag").equals("unset"))
                markViewCorrectIncorrect(mBtnAnswer2, savedInstanceState.getString("answer2Tag").toString().equals("correct"));
            if (!savedInstanceState.getString("answer3Tag").equals("unset"))
                markViewCorrectIncorrect(mBtnAnswer3, savedInstanceState.getString("answer3Tag").toString().equals("correct"));
            if (!savedInstanceState.getString("answer4Tag").equals("unset"))
                markViewCorrectIncorrect(mBtnAnswer4, savedInstanceState.getString("answer4Tag").toString().equals("correct"));

            mArticleText.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putCharSequence("currentContext", mArticleText.getText());
        savedInstanceState.putString("currentCorrect", currentCorrect);
        savedInstanceState.putString("answer1Text", mBtnAnswer1.getText().toString());
        savedInstanceState.putString("answer2Text", mBtnAnswer2.getText().toString());
        savedInstanceState.putString("answer3Text", mBtnAnswer3.getText().toString());
        savedInstanceState.putString("answer4Text", mBtnAnswer4.getText().toString());
        savedInstanceState.putString("answer1Tag", mBtnAnswer1.getTag().toString());
        savedInstanceState.putString("answer2Tag", mBtnAnswer2.getTag().toString());
        savedInstanceState.putString("answer3Tag", mBtnAnswer3.getTag().toString());
        savedInstanceState.putString("answer4Tag", mBtnAnswer4.getTag().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets up one question or, once every test string has been asked, hands the correct and
     * incorrect keys to the host activity. The question index counts questions already set up and
     * is raised at the end.
     */
    private void nextQuestion() {
        setCurrentStartTime(System.currentTimeMillis());

        // normal flow, user hasn't fulfilled quotas yet
        if (getCurrentQuestion() < getTestStrings().size()) {
            // Progress is the share already asked, taken before the increment: index 2 of 8
            // strings gives 2 / 8 * 100 = 25.
            setProgress((int) ((double) getCurrentQuestion() / (double) getTestStrings().size() * 100));
            String articleText = resourceHelper.getBody();
            setCurrentString(getTestStrings().get(getCurrentQuestion()));

            // Searches the whole body each time, so positions are absolute and can be compared
            // with the length of the text already shown.
            int targetWordStartIndex = Companion.getIndexForKeyword(new StringBuilder(articleText),
                    getCurrentString().getText());

            if (getCurrentQuestion() > 0) {
                // append new text to current context
                SpannableStringBuilder builder = new SpannableStringBuilder(mArticleText.getText());
                // This appends only the body text between what is already shown and the new
                // keyword. It assumes the shown text is a prefix of the body. A keyword that is
                // not found (-1), or one that falls before the shown text, appends nothing.
                if (targetWordStartIndex >= builder.length())
                    builder.append(articleText.substring(builder.length(), targetWordStartIndex));
                mArticleText.setText(builder);
            } else {
                // set text until the word
                if (targetWordStartIndex > -1)
                    mArticleText.setText(
                            new SpannableStringBuilder(articleText.substring(0, targetWordStartIndex)));
            }

            // find the end of the scrambled section: skip up to the configured number of words,
            // falling back to the next period when the text runs out of spaces
            int endOfSection = Companion.getIndexForKeyword(new StringBuilder(articleText),
                    getCurrentString().getText());
            // Worked example: body "The cat sat on the mat.", string "cat" at 4, wordCount 2.
            // Spaces are found at 7 and 11, so endOfSection is 11, the block is "cat sat" and the
            // postfix is " sat". With wordCount 0 the block is empty and the buttons show only the
            // strings.
            int wordCount = getWordCount();
            int wordCounter = 0;

            int wordIndex = endOfSection;
            // Ends on wordCount spaces, on a period after the last space found when spaces run
            // out, or on that last space when no period follows. Searching from wordIndex + 1
            // skips the space just found, and a space at index 0 is not counted because of the > 0
            // check.
            while (true) {
                if (wordCounter < wordCount) {
                    int nextSpace = articleText.indexOf(" ", wordIndex + 1);
                    if (nextSpace > 0) {
                        wordCounter++;
                        wordIndex = nextSpace;
                        continue;
                    }
                    int period = articleText.indexOf(".", wordIndex);
                    if (period > 0) {
                        endOfSection = period;
                        break;
                    }
                }
                endOfSection = wordIndex;
                break;
            }

            // don't run into the next keyword
            if (getCurrentQuestion() < getTestStrings().size() - 1) {
                // If this search gives -1, endOfSection becomes -1 and the block check below
                // leaves the block empty.
                int targetBlockEnd = Companion.getIndexForKeyword(new StringBuilder(articleText),
                        getTestStrings().get(getCurrentQuestion() + 1).getText());
                if (targetBlockEnd < endOfSection)
                    endOfSection = targetBlockEnd;
            }

            // Keeps the substring end inside the body by pulling an end at or past the last index
            // back to length - 1.
            if (endOfSection >= articleText.length())
                endOfSection = articleText.length() - 1;

            if (targetWordStartIndex < 0)
                targetWordStartIndex = 0;

            // The block stays empty unless its start lies inside the body and before its end,
            // which also covers a string that was not found and was moved to 0.
            String scrambleBlock = "";
            if ((targetWordStartIndex < articleText.length()) && (targetWordStartIndex < endOfSection))
                scrambleBlock = articleText.substring(targetWordStartIndex, endOfSection);

            // the text following the keyword in the block
            String postfix = "";
            // The postfix is the part of the block after the keyword. Every button gets the same
            // postfix, so the choices differ only in their leading word. The check at click time
            // therefore compares the whole button text with the correct answer.
            if (getCurrentString().getText().length() < scrambleBlock.length()) {
                postfix = scrambleBlock.substring(getCurrentString().getText().length());
            }

            // The whole test list is the exclusion set, so random distractors never use a string
            // that is itself asked in this activity.
            List<DistractorItem> distractors = getSentenceMixDistractors(getDistractorDescription(),
                    getCurrentString(), getTestStrings());

            // Keeps at most three distractors by dropping the earliest added, so the right answer
            // plus three fill all four buttons.
            while (distractors.size() > 3) {
                distractors.remove(0);
            }
            List<DistractorItem> answers = new ArrayList<>();
            // The right answer is a plain item carrying only its text.
            DistractorItem item = new DistractorItem();
            item.setText(getCurrentString().getText());
            answers.add(item);

            currentCorrect = getCurrentString().getText() + postfix;

            answers.addAll(distractors);

            // Shuffling places the right answer on a random button; buttons 1 and 2 are then
            // filled from the first two entries.
            Collections.shuffle(answers);
            mBtnAnswer1.setText(answers.get(0).getText() + postfix.replaceAll("(\\r|\\n)", ""));
            mBtnAnswer2.setText(answers.get(1).getText() + postfix.replaceAll("(\\r|\\n)", ""));
            // With fewer than three or four answers, the spare buttons are hidden and their text
            // cleared; they are shown again when a later question has enough answers.
            if (answers.size() < 3) {
                mBtnAnswer3.setText("");
                mBtnAnswer3.setVisibility(View.GONE);
            } else {
                mBtnAnswer3.setVisibility(View.VISIBLE);
                mBtnAnswer3.setText(answers.get(2).getText() + postfix.replaceAll("(\\r|\\n)", ""));
            }

            if (answers.size() < 4) {
                mBtnAnswer4.setText("");
                mBtnAnswer4.setVisibility(View.GONE);
            } else {
                mBtnAnswer4.setVisibility(View.VISIBLE);
                mBtnAnswer4.setText(answers.get(3).getText()+ postfix.replaceAll("(\\r|\\n)", ""));
            }

            // finish
            setCurrentQuestion(getCurrentQuestion() + 1);
            // Clicks are accepted again only once the buttons hold the new question.
            ignoreClicks = false;
        } else {
            // activity is just finished
            ((ActivityHandler) getActivity()).finishCurrentActivity(getCorrectKeys(),
                    getIncorrectKeys(), Vars.EActivityType.SENTENCE_MIX);
        }

        mArticleText.requestFocus();
    }

    /**
     * Undoes markViewCorrectIncorrect and the dimming from finishCurrent: the buttons fade from 0
     * to full opacity over 500 ms while their tags go back to "unset", so a save during the next
     * question records no outcome. Runs just before nextQuestion, which sets text and visibility.
     */
    private void resetUi() {
        // fade the buttons back in
        ValueAnimator buttonVA = ObjectAnimator.ofFloat(mBtnAnswer1, "alpha",
                0.0f, 1.0f);
        buttonVA.setDuration(500);
        ValueAnimator button2VA = ObjectAnimator.ofFloat(mBtnAnswer2, "alpha",
                0.0f, 1.0f);
        button2VA.setDuration(500);
        ValueAnimator button3VA = ObjectAnimator.ofFloat(mBtnAnswer3, "alpha",
                0.0f, 1.0f);
        button3VA.setDuration(500);
        ValueAnimator button4VA = ObjectAnimator.ofFloat(mBtnAnswer4, "alpha",
                0.0f, 1.0f);
        button4VA.setDuration(500);


        AnimatorSet as = new AnimatorSet();
        as.playTogether(buttonVA, button2VA, button3VA, button4VA);
        as.start();

        // set buttons back up to activity state
        mBtnAnswer1.setTag("unset");
        mBtnAnswer1.setEnabled(true);
        mBtnAnswer1.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer1.setTextColor(getResources().getColor(R.color.font_content_color_light));
        mBtnAnswer1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        mBtnAnswer2.setTag("unset");
        mBtnAnswer2.setEnabled(true);
        mBtnAnswer2.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer2.setTextColor(getResources().getColor(R.color.font_content_color_light));
        mBtnAnswer2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        mBtnAnswer3.setTag("unset");
        mBtnAnswer3.setEnabled(true);
        mBtnAnswer3.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer3.setTextColor(getResources().getColor(R.color.font_content_color_light));
        mBtnAnswer3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        mBtnAnswer4.setTag("unset");
        mBtnAnswer4.setEnabled(true);
        mBtnAnswer4.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer4.setTextColor(getResources().getColor(R.color.font_content_color_light));
        mBtnAnswer4.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * The button showing the right answer ends fully opaque and every other one dims to 0.3, which
     * points the learner to the answer.
     */
    private float getAlphaValue(View target) {
        if (((Button) target).getText().toString().equals(currentCorrect.replaceAll("(\\r|\\n)", ""))) {
            return 1.0f;
        } else {
            return 0.3f;
        }
    }

    /**
     * Fades the article out and the buttons to their getAlphaValue level over one second, then
     * posts the matching reveal runnable for when that fade ends. With next and reset this gives
     * the timeline: 0 s fade, 1 s answer appended and text fading back, 3 s next question.
     */
    private void finishCurrent(boolean correct) {
        ValueAnimator se = ObjectAnimator.ofFloat(mArticleText, "alpha", 1,
                0.0f);
        se.setDuration(1 * 1000);

        Button target = mBtnAnswer1;
        ValueAnimator button1 = ObjectAnimator.ofFloat(target, "alpha", 1,
                getAlphaValue(target));
        button1.setDuration(1 * 1000);

        target = mBtnAnswer2;
        ValueAnimator button2 = ObjectAnimator.ofFloat(target, "alpha", 1,
                getAlphaValue(target));
        button2.setDuration(1 * 1000);

        target = mBtnAnswer3;
        ValueAnimator button3 = ObjectAnimator.ofFloat(target, "alpha", 1,
                getAlphaValue(target));
        button3.setDuration(1 * 1000);

        target = mBtnAnswer4;
        ValueAnimator button4 = ObjectAnimator.ofFloat(target, "alpha", 1,
                getAlphaValue(target));
        button4.setDuration(1 * 1000);

        AnimatorSet as = new AnimatorSet();
        as.playTogether(se, button1, button2, button3, button4);
        as.start();

        if (correct)
            mHandler.postDelayed(showCorrectAnswer, 1000);
        else
            mHandler.postDelayed(showIncorrectAnswer, 1000);
    }

    @Override
    public String[] getWordIds() {
        return null;
    }

    /**
     * Each entry is either "random" or a type name looked up in the right string's own distractors
     * by getSentenceMixDistractors.
     */
    private String[] getDistractorDescription() {
        return getDifficultyLevel().getDistractorCriteria();
    }

    /**
     * Orders strings by where they first appear in the body. As an inner class it reads
     * resourceHelper when built, so onCreate must have run; the body goes into one StringBuilder
     * per comparator.
     */
    public class CustomComparator implements Comparator<VoxyString> {

        StringBuilder bodyBuilder = new StringBuilder(resourceHelper.getBody());

        @Override
        public int compare(VoxyString lhs, VoxyString rhs) {
            // An index of -1 is searched for and the result is stored on the string itself, so
            // later comparisons skip the search.
            if (lhs.getIndex() == -1)
                lhs.setIndex(VoxyActivityFragment.Companion.getIndexForKeyword(bodyBuilder, lhs.getText()));

            if (rhs.getIndex() == -1)
                rhs.setIndex(VoxyActivityFragment.Companion.getIndexForKeyword(bodyBuilder, rhs.getText()));

            // Equal positions compare as 0; otherwise the lower index sorts first, so a string at
            // 12 comes before one at 40.
            return (lhs.getIndex() == rhs.getIndex()) ? 0 : lhs.getIndex() > rhs.getIndex() ? 1 : -1;
        }
    }

    /**
     * Fades the article, now ending with the answer, back in over one second and posts reset two
     * seconds later, leaving a second to read once the fade ends.
     */
    protected void next() {
        ValueAnimator articleVA = ObjectAnimator.ofFloat(mArticleText,
                "alpha", 0.0f, 1.0f);
        articleVA.setDuration(1000);
        AnimatorSet as = new AnimatorSet();
        as.play(articleVA);
        as.start();
        mHandler.postDelayed(reset, 2 * 1000);
    }

    /**
     * Number of spaces nextQuestion skips after the string's start to find the end of the block.
     */
    private int getWordCount() {
        return getDifficultyLevel().getAnswerWordLength();
    }

    @Override
    public String getActivityDescription(Context context) {
        return context.getString(R.string.activity_sentencemix_description);
    }

    @Override
    public Vars.EActivityType getActivityType() {
        // Matches the type nextQuestion passes to finishCurrentActivity when the activity ends.
        return Vars.EActivityType.SENTENCE_MIX;
    }
}
