/*
 * Runs a memory quiz in which a batch of four words (six when there are more than eight test
 * strings) is shown on answer buttons during a countdown. The words are then blanked, and each
 * word's definition is shown in turn for the player to tap the button that held it. A background
 * countdown thread posts updatePreview each second and finally mRevealer to the UI thread;
 * mRevealer calls nextQuestion, and each tap goes through onClick to finishCurrent, whose delayed
 * handleNext either starts the next preview batch or asks the next question. getCurrentQuestion()
 * is shared state: showRevealer reads it as the batch start and nextQuestion advances it after
 * each question. Correct and missed words are collected with their timings and handed to the host
 * activity once the list is exhausted.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotra.news.R;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.VoxyString;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//implementation of the memory game activity
public class MemoryGameFragment extends VoxyActivityFragment implements View.OnClickListener {

    /**
     * Time at which the current definition became answerable; it is passed as the start to
     * setTiming when the word is resolved.
     */
    protected long currentStart;
    private Button mBtnAnswer1;
    private Button mBtnAnswer2;
    private Button mBtnAnswer3;
    private Button mBtnAnswer4;
    private Button mBtnAnswer5;
    private Button mBtnAnswer6;
    /**
     * Both handlers are bound to the looper of the thread that builds the fragment, so the
     * countdown thread can post text and view changes to them instead of touching views itself.
     */
    private final Handler mHandlerUpdatePreview = new Handler();
    private final Handler revealer = new Handler();
    private TextView previewTimer;
    /**
     * Seconds left in the preview; the countdown thread decrements it, nextQuestion resets it to
     * previewDuration, and it is written to saved state.
     */
    private int pTime;
    private int previewDuration;
    /**
     * Wrong taps on the current word so far; reset to zero in nextQuestion and compared against
     * strikeCount in onClick.
     */
    private int strikes;
    private int strikeCount;
    /**
     * Set while a tap is being processed, so taps during the reveal delay are ignored; cleared
     * after a non-final wrong answer or at the end of handleNext.
     */
    private boolean handlingClick;

    @Override
    public String getFragmentName() {
        // The cast requires the host activity to be an ActivityHandler, whose name is appended to
        // the fixed game name.
        return "Deja Vu" + ((ActivityHandler) getActivity()).getGAName();
    }

    public static MemoryGameFragment newInstance() {
        Bundle args = new Bundle();
        MemoryGameFragment fragment = new MemoryGameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View getActivityView(LayoutInflater inflater, ViewGroup parent, Bundle savedState){
        // All six buttons route taps to onClick; which of them are shown and what they hold is
        // decided later in showRevealer.
        View view = inflater.inflate(R.layout.memory_game, parent, false);
        previewTimer = (TextView)view.findViewById(R.id.previewTimer);
        mBtnAnswer1 = (Button)view.findViewById(R.id.btn_answer_1);
        mBtnAnswer1.setOnClickListener(this);
        mBtnAnswer2 = (Button) view.findViewById(R.id.btn_answer_2);
        mBtnAnswer2.setOnClickListener(this);
        mBtnAnswer3 = (Button) view.findViewById(R.id.btn_answer_3);
        mBtnAnswer3.setOnClickListener(this);
        mBtnAnswer4 = (Button) view.findViewById(R.id.btn_answer_4);
        mBtnAnswer4.setOnClickListener(this);
        mBtnAnswer5 = (Button) view.findViewById(R.id.btn_answer_5);
        mBtnAnswer5.setOnClickListener(this);
        mBtnAnswer6 = (Button) view.findViewById(R.id.btn_answer_6);
        mBtnAnswer6.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // pTime is stored before the tags, so it is kept even if saving the tags fails below.
        outState.putInt("pTime", pTime);
        // A button without a word has a null tag, so toString throws; the empty catch then drops
        // that key and every key after it, and restoring reads those back as null.
        try {
            outState.putString("buttonOne", mBtnAnswer1.getTag().toString());
            outState.putString("buttonTwo", mBtnAnswer2.getTag().toString());
            outState.putString("buttonThree", mBtnAnswer3.getTag().toString());
            outState.putString("buttonFour", mBtnAnswer4.getTag().toString());
            outState.putString("buttonFive", mBtnAnswer5.getTag().toString());
            outState.putString("buttonSix", mBtnAnswer6.getTag().toString());
        }catch(Exception e){

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Strings are loaded only when none were supplied, and the list is shuffled in place so
        // the words are asked in a new order each run.
        if (getTestStrings().size() == 0) {
            setTestStrings(getStrings(true));
        }
        Collections.shuffle(getTestStrings());

        // showRevealer below sets each button's visibility again from the batch it fills.
        if(getTestStrings().size() > 4){
            mBtnAnswer5.setVisibility(View.VISIBLE);
            mBtnAnswer6.setVisibility(View.VISIBLE);
        }
        previewDuration = getPreviewDuration();

        if(savedInstanceState != null){
            pTime = savedInstanceState.getInt("pTime");
        }

        // The label starts as the plain number; updatePreview strips any colon before parsing, so
        // both this form and its own ':09' form parse.
        previewTimer.setText(Integer.toString(previewDuration));
        strikeCount = getStrikeCount();
        // showRevealer relies on previewDuration and the buttons prepared above, so it is called
        // last.
        showRevealer(savedInstanceState);
    }

    private int getPreviewDuration(){
        return getDifficultyLevel().getPreviewDuration();
    }

    private Thread previewTimerThread;
    private void startPreviewTimer(){
        // The thread performs previewDuration ticks: it posts one update at once, then one per
        // second, and after the last sleep it posts mRevealer. For a duration of 10, the label
        // reads :09 at once and :00 after nine seconds, and the words are hidden one second later.
        previewTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pTime = previewDuration;
                while (pTime > 0 ) {
                    mHandlerUpdatePreview.post(updatePreview);
                    pTime--;
                    try{
                        //Thread will sleep for 1s
                        Thread.sleep(1000);
                    }catch (Exception e) {

                    }
                }
                revealer.post(mRevealer);
            }
        });
        previewTimerThread.start();
    }

    private final Runnable updatePreview = new Runnable() {
        @Override
        public void run() {
            //Updates the string to the new current timer and sets it to the TextView in the xml
            int intTime = Integer.parseInt(previewTimer.getText().toString().replace(":", ""));
            // Each tick subtracts one from the number currently shown, not from pTime, so the
            // label depends on the text that was set before the thread started.
            intTime -= 1;
            String stringTime = Integer.toString(intTime);
            // Single digits get a leading zero: 9 becomes ':09' and 12 becomes ':12'.
            if (intTime < 10) {
                stringTime = ":0" + stringTime;
            }else{
                stringTime = ":" + stringTime;
            }
            previewTimer.setText(stringTime);
        }
    };

    /**
     * Buttons answered correctly within the current preview batch; resetUi keeps their words
     * visible and disabled, and showRevealer empties the list when a new batch begins.
     */
    private ArrayList<View> correctViews = new ArrayList<>();
    private void showRevealer(Bundle savedInstanceState){
        correctViews.clear();
        getView().findViewById(R.id.instructions).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.definitionWrapper).setVisibility(View.GONE);

        // Every button stays disabled while the words are on show, so no answer can be given
        // during the preview.
        mBtnAnswer1.setEnabled(false);
        mBtnAnswer2.setEnabled(false);
        mBtnAnswer3.setEnabled(false);
        mBtnAnswer4.setEnabled(false);
        mBtnAnswer5.setEnabled(false);
        mBtnAnswer6.setEnabled(false);
        // The countdown's first label update is posted to the handler, so it runs only after this
        // method has finished filling the buttons.
        startPreviewTimer();

        List<VoxyString> copy;
        if(savedInstanceState == null){
            // With more than eight strings, six words are taken starting at the current question,
            // otherwise four, never more than remain. The copy keeps getTestStrings() in its own
            // order while the chosen words are shuffled across the buttons; buttons left without a
            // word have no tag and are hidden.
            copy = ((AbstractList<VoxyString>) getTestStrings().clone()).subList(getCurrentQuestion(),
                    Math.min(getCurrentQuestion() + previewSize(), getTestStrings().size()));
            Collections.shuffle(copy);

            Button[] buttons = {mBtnAnswer1, mBtnAnswer2, mBtnAnswer3, mBtnAnswer4, mBtnAnswer5, mBtnAnswer6};
            for (int i = 0; i < buttons.length; i++) {
                // Example: ten strings at question 6 give subList(6, min(12, 10)), so four words
                // fill the first four buttons and the last two get a null tag, blank text and
                // GONE.
                buttons[i].setTag(i < copy.size() ? copy.get(i).getText() : null);
                buttons[i].setText(i < copy.size() ? copy.get(i).getText() : "");
                buttons[i].setVisibility(i < copy.size() ? View.VISIBLE : View.GONE);
            }
        }else{
            // Restoring reads back the words saved in onSaveInstanceState; the fifth and sixth are
            // used only when the batch size is six, that is, with more than eight strings.
            mBtnAnswer1.setTag(savedInstanceState.getString("buttonOne"));
            mBtnAnswer2.setTag(savedInstanceState.getString("buttonTwo"));
            mBtnAnswer3.setTag(savedInstanceState.getString("buttonThree"));
            mBtnAnswer4.setTag(savedInstanceState.getString("buttonFour"));

            if(getTestStrings().size() > 8) {
                mBtnAnswer5.setTag(savedInstanceState.getString("buttonFive"));
                mBtnAnswer6.setTag(savedInstanceState.getString("buttonSix"));
            }else{
                mBtnAnswer5.setVisibility(View.GONE);
                mBtnAnswer6.setVisibility(View.GONE);
            }
            mBtnAnswer1.setText(savedInstanceState.getString("buttonOne"));
            mBtnAnswer2.setText(savedInstanceState.getString("buttonTwo"));
            mBtnAnswer3.setText(savedInstanceState.getString("buttonThree"));
            mBtnAnswer4.setText(savedInstanceState.getString("buttonFour"));
            try{
                mBtnAnswer5.setText(savedInstanceState.getString("buttonFive"));
                mBtnAnswer6.setText(savedInstanceState.getString("buttonSix"));
            }catch(Exception e){

            }

        }
    }

    private int previewSize() {
        // Size of each preview batch: more than eight strings give six words, otherwise four.
        // handleNext also uses it to detect the end of a batch.
        return getTestStrings().size() > 8 ? 6 : 4;
    }

    private final Runnable mRevealer = new Runnable() {
        public void run() {
            // If the fragment is not visible when the countdown ends, nothing is revealed and no
            // question starts.
            if(!isVisible()) return;
            previewTimer.setText(Integer.toString(previewDuration));
            getView().findViewById(R.id.instructions).setVisibility(View.GONE);
            getView().findViewById(R.id.definitionWrapper).setVisibility(View.VISIBLE);
            // Answer timing starts here, when the definition is first shown, not when the preview
            // began.
            currentStart = System.currentTimeMillis();

            mBtnAnswer1.setEnabled(true);
            // Blanking the text hides the words, but the tags still hold them, and onClick
            // compares against the tags.
            mBtnAnswer1.setText("");
            mBtnAnswer2.setEnabled(true);
            mBtnAnswer2.setText("");
            mBtnAnswer3.setEnabled(true);
            mBtnAnswer3.setText("");
            mBtnAnswer4.setEnabled(true);
            mBtnAnswer4.setText("");
            mBtnAnswer5.setEnabled(true);
            mBtnAnswer5.setText("");
            mBtnAnswer6.setEnabled(true);
            mBtnAnswer6.setText("");
            // nextQuestion shows the first definition of this batch.
            nextQuestion();
        }
    };

    private void nextQuestion() {
        pTime = previewDuration;

        // Progress is the share of questions already asked, computed before advancing: question 3
        // of 12 gives 25, and the call made after the last question gives 100.
        setProgress((int) (((double) getCurrentQuestion() / getTestStrings().size()) * 100));
        strikes = 0;
        // At the end of the list the host activity receives the correct and incorrect words; the
        // index is still incremented below.
        if (getCurrentQuestion() >= getTestStrings().size()) {
            ((ActivityHandler) getActivity()).finishCurrentActivity(getCorrectKeys(), getIncorrectKeys(), getActivityType());
        } else {
            resetUi();
            // getCurrentString() is what onClick compares tags with and what timing is recorded
            // on.
            setCurrentString(getTestStrings().get(getCurrentQuestion()));
            TextView definition = (TextView) getView().findViewById(R.id.definition);
            definition.setText(getCurrentString().getDefinition());
        }
        // Because the index advances after use, between questions getCurrentQuestion() points at
        // the next unasked word, and both showRevealer and handleNext depend on that.
        setCurrentQuestion(getCurrentQuestion() + 1);
    }

    private void resetUi() {
        // Each button is returned to the plain style, blank and enabled; the loop below then
        // restores the solved ones of this batch.
        mBtnAnswer1.setText("");
        mBtnAnswer1.setEnabled(true);
        mBtnAnswer1.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mBtnAnswer2.setText("");
        mBtnAnswer2.setEnabled(true);
        mBtnAnswer2.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mBtnAnswer3.setText("");
        mBtnAnswer3.setEnabled(true);
        mBtnAnswer3.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mBtnAnswer4.setText("");
        mBtnAnswer4.setEnabled(true);
        mBtnAnswer4.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer4.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mBtnAnswer5.setText("");
        mBtnAnswer5.setEnabled(true);
        mBtnAnswer5.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer5.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mBtnAnswer6.setText("");
        mBtnAnswer6.setEnabled(true);
        mBtnAnswer6.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer6.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Solved buttons show their word again with the correct style and stay disabled, so they
        // cannot be tapped for later definitions.
        for (View view : correctViews) {
            Drawable correctIcon = getResources().getDrawable(R.drawable.ic_correct);
            correctIcon.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
            Button btn = (Button) view;
            btn.setText(view.getTag().toString());
            btn.setBackgroundResource(R.drawable.btn_correct);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, correctIcon, null);
            btn.setEnabled(false);
        }
    }

    /**
     * Runs handleNext after a word is resolved.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onClick(View v) {
        Button bBtn = (Button) v;
        Drawable icon;

        // Buttons without a word ignore taps, and handlingClick stops a second tap while one is
        // still being processed.
        if(bBtn.getTag() == null) return;

        if(handlingClick) return;
        handlingClick = true;
        // The tapped button is disabled at once, so a wrong button cannot be tapped twice for the
        // same word.
        v.setEnabled(false);

        // A tap is correct when the button's tag equals the text of the current word.
        if (bBtn.getTag().toString().equals(getCurrentString().getText())) {
            icon = getResources().getDrawable(R.drawable.ic_correct);
            icon.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
            bBtn.setBackgroundResource(R.drawable.btn_correct);
            bBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

            getCurrentString().setTiming(currentStart, System.currentTimeMillis());
            getCorrectKeys().add(getCurrentString());

            finishCurrent();
            // handleNext runs later than this line, so resetUi in the next question already sees
            // this button among the solved ones.
            correctViews.add(v);
        } else {
            // Incorrect answer - increment the strike counter
            icon = getResources().getDrawable(R.drawable.ic_incorrect);
            icon.setColorFilter(getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
            bBtn.setBackgroundResource(R.drawable.btn_incorrect);
            bBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            // This is the last strike; record the word as incorrect and move on
            if(strikes >= strikeCount) {
                getCurrentString().setTiming(currentStart, System.currentTimeMillis());
                getIncorrectKeys().add(getCurrentString());
                // handlingClick stays set here until handleNext clears it.
                finishCurrent();
                return;
            }
            // With strikeCount 2, the first and second wrong taps raise strikes to 1 and 2, and
            // the third records the word as missed, so strikeCount + 1 wrong taps end a word. Only
            // this path clears handlingClick at once, which lets the player try again.
            strikes++;
            handlingClick = false;
        }
    }

    /**
     * Shows every word again so the player sees where each one was. Buttons without a word of
     * this preview have no tag and stay blank.
     */
    private void finishCurrent() {
        for (Button button : new Button[]{mBtnAnswer1, mBtnAnswer2, mBtnAnswer3, mBtnAnswer4, mBtnAnswer5, mBtnAnswer6}) {
            if (button.getTag() != null) button.setText(button.getTag().toString());
        }

        // Each animator targets the button's parent layout and moves its alpha from 1 to
        // getAlphaValue, which is 1 in both of its branches.
        ValueAnimator ans1FadeOut = ObjectAnimator.ofFloat(mBtnAnswer1.getParent(), "alpha", 1f, getAlphaValue(mBtnAnswer1));
        ans1FadeOut.setDuration(700);
        ValueAnimator ans2FadeOut = ObjectAnimator.ofFloat(mBtnAnswer2.getParent(), "alpha", 1f, getAlphaValue(mBtnAnswer2));
        ans2FadeOut.setDuration(700);
        ValueAnimator ans3FadeOut = ObjectAnimator.ofFloat(mBtnAnswer3.getParent(), "alpha", 1f, getAlphaValue(mBtnAnswer3));
        ans3FadeOut.setDuration(700);
        ValueAnimator ans4FadeOut = ObjectAnimator.ofFloat(mBtnAnswer4.getParent(), "alpha", 1f, getAlphaValue(mBtnAnswer4));
        ans4FadeOut.setDuration(700);
        ValueAnimator ans5FadeOut = ObjectAnimator.ofFloat(mBtnAnswer5.getParent(), "alpha", 1f, getAlphaValue(mBtnAnswer5));
        ans5FadeOut.setDuration(700);
        ValueAnimator ans6FadeOut = ObjectAnimator.ofFloat(mBtnAnswer6.getParent(), "alpha", 1f, getAlphaValue(mBtnAnswer6));
        ans6FadeOut.setDuration(700);
        AnimatorSet answersFadeOut = new AnimatorSet();
        answersFadeOut.playTogether(ans1FadeOut, ans2FadeOut, ans3FadeOut, ans4FadeOut, ans5FadeOut, ans6FadeOut);
        answersFadeOut.start();

        // handleNext runs after 1.2 s, which is past the end of the 0.7 s animation.
        mHandler.postDelayed(handleNext, 1200);
    }

    private Runnable handleNext = new Runnable() {
        @Override
        public void run() {
            // When the fragment is not visible, neither the next question nor a new preview is
            // started.
            if(!isVisible()) return;

            // Sets every parent layout back to full alpha almost at once.
            ValueAnimator ans1FadeIn = ObjectAnimator.ofFloat(mBtnAnswer1.getParent(), "alpha", 0f, 1f);
            ans1FadeIn.setDuration(1);
            ValueAnimator ans2FadeIn = ObjectAnimator.ofFloat(mBtnAnswer2.getParent(), "alpha", 0f, 1f);
            ans2FadeIn.setDuration(1);
            ValueAnimator ans3FadeIn = ObjectAnimator.ofFloat(mBtnAnswer3.getParent(), "alpha", 0f, 1f);
            ans3FadeIn.setDuration(1);
            ValueAnimator ans4FadeIn = ObjectAnimator.ofFloat(mBtnAnswer4.getParent(), "alpha", 0f, 1f);
            ans4FadeIn.setDuration(1);
            ValueAnimator ans5FadeIn = ObjectAnimator.ofFloat(mBtnAnswer5.getParent(), "alpha", 0f, 1f);
            ans5FadeIn.setDuration(1);
            ValueAnimator ans6FadeIn = ObjectAnimator.ofFloat(mBtnAnswer6.getParent(), "alpha", 0f, 1f);
            ans6FadeIn.setDuration(1);
            AnimatorSet answersFadeIn = new AnimatorSet();
            answersFadeIn.playTogether(ans1FadeIn, ans2FadeIn, ans3FadeIn, ans4FadeIn, ans5FadeIn, ans6FadeIn);
            answersFadeIn.start();

            // Once every previewed word has been asked, the next words get their own preview.
            if (getCurrentQuestion() < getTestStrings().size() && getCurrentQuestion() % previewSize() == 0) {
                // Example with four-word batches and twelve strings: after the fourth word
                // currentQuestion is 4, so a preview of words 4 to 7 starts; after the twelfth it
                // is 12, which is not below the size, so nextQuestion ends the activity.
                showRevealer(null);
            } else {
                nextQuestion();
            }
            // Clearing this flag after the next step is set up re-enables taps.
            handlingClick = false;
        }
    };
    /**
     * Disables the parent layout of a button that has no word or holds the current word; the
     * returned alpha is 1 either way.
     */
    private float getAlphaValue(View button){
        if(button.getTag() == null || button.getTag().toString().equals(getCurrentString().getText())){
            ((LinearLayout)button.getParent()).setEnabled(false);
            return 1f;
        }else{
            return 1f;
        }
    }

    @Override
    public String getActivityDescription(Context context) {
        return context.getString(R.string.activity_memorygame_description);
    }

    @Override
    public Vars.EActivityType getActivityType() {
        return Vars.EActivityType.MEMORYGAME;
    }

    @Override
    public String[] getWordIds() {
        // This activity supplies no word ids and returns null.
        return null;
    }
}
