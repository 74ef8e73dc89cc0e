/*
 * Runs a timed word-listening game in which the learner hears a word and taps the floating bubble
 * whose text matches it. Each round goes through a chain of callbacks: the container's first
 * layout calls createNextQuestion(), which builds the bubble texts and prepares the word's audio;
 * onPrepared() calls generateBubbles(); and once every bubble is placed, a delayed message starts
 * the round timer and the progress bar. One Handler carries the round, dismiss, auto-answer, start
 * and end messages, and these share round state such as mRoundEnd, mRemainingTime and
 * mButtonTextList. A correct tap or the timeout leads to scoreRound(), which records a
 * WordPopAnswer and loops back to createNextQuestion() until all test strings are used and the
 * finished dialog appears. Pause, resume and saved instance state snapshot the timer and the bar
 * position so that a round can continue where it stopped.
 */
package com.fennotra.news.view.fragment.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.ActivityCompleteInfo;
import com.fennotra.news.model.DifficultyLevel;
import com.fennotra.news.model.DistractorItem;
import com.fennotra.news.model.VoxyString;
import com.fennotra.news.model.WordPopAnswer;
import com.fennotra.news.view.custom.CountingLabel;
import com.fennotra.news.view.custom.bubbles.BubbleContainerLayout;
import com.fennotra.news.view.custom.bubbles.BubbleToast;
import com.fennotra.news.view.custom.bubbles.BubbleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the audio button, receives bubble animation callbacks so
 * dismissed bubbles can be removed, and receives the finished dialog's events.
 */
public class BubbleGameFragment extends VoxyActivityFragment implements OnClickListener,
        BubbleView.OnAnimationFinishedListener, BubbleGamePostDialog.OnPostDialogEventListener {

    /**
     * Holds the BubbleView children; its measured height also sets the travel distance of the
     * progress bar.
     */
    private BubbleContainerLayout mFloatingContainer;
    private CountingLabel mCountingLabel;
    private MediaPlayer mMediaPlayer;
    private ProgressBar mProgressSpinner;

    /**
     * Set once the correct bubble has been handled in the current round, so later taps in that
     * round do nothing; createNextQuestion() clears it when a new round begins.
     */
    private boolean mCorrect = false;
    /**
     * Set to true only in setupMediaPlayer's onPrepared callback and reset whenever a new player
     * is created.
     */
    private boolean mAudioPrepared = false;
    private boolean mFinishedDialogShown = false;
    /**
     * Milliseconds left in the round when it was paused. The value -1 means no round is waiting to
     * continue, which the round start and resume code check for.
     */
    private long mRemainingTime = -1;
    private int mCurrentScore = 0;
    /**
     * Set in onActivityCreated so the onResume that directly follows creation does not call
     * resumeActivity(); the layout listener then starts the round instead.
     */
    private boolean mDoNotResume = false;
    /**
     * Records at pause time whether a round start was still queued, so resumeActivity() can send
     * it again rather than restoring a timer that never ran.
     */
    private boolean mRoundStartPending = false;


    private ResourceHelper resourceHelper;

    /**
     * Plays the short pop, incorrect and correct effects, whose loaded sound IDs are stored in
     * mSoundMap under the three keys below.
     */
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundMap;

    /**
     * These are keys into mSoundMap, not SoundPool sound IDs.
     */
    private static final int DISMISS_SOUND = 1;
    private static final int INCORRECT_SOUND = 2;
    private static final int CORRECT_SOUND = 3;

    /**
     * mLastProgressMargin and mLastProgressBackgroundColor follow the latest animator values,
     * while the mRestart fields are a snapshot taken in pauseActivity() and read when the round
     * resumes.
     */
    private View mProgressBar;
    private Integer mLastProgressMargin;
    /**
     * The margin is kept as a fraction of the container height, so 600 px of a 1200 px container
     * is stored as 0.5.
     */
    private float mRestartProgressMarginPercentage;
    private Integer mRestartBackgroundColor;
    private Integer mLastProgressBackgroundColor;

    /**
     * Rectangles of bubbles already placed this round; layoutBubble() checks them for overlap, and
     * their count shows when all bubbles are laid out.
     */
    private ArrayList<Rect> mUsedRects = new ArrayList<>();
    private Random mRand = new Random();
    private String mCurrentAudioURLString;

    private BubbleToast mBubbleToast;
    private Animator mProgressAnimation;

    /**
     * One answer per scored round; the finished dialog and onNextClick() read these.
     */
    private ArrayList<WordPopAnswer> mAnswers;
    /**
     * Texts of the wrong bubbles tapped in the current round; each one lowers the round's score.
     */
    private ArrayList<String> mChosenDistractors;
    /**
     * Texts of the bubbles still in play this round. Null means the next createNextQuestion() call
     * must build a new round instead of restoring one.
     */
    private ArrayList<String> mButtonTextList;

    private SimpleDateFormat mDateFormat;
    /**
     * Wall-clock milliseconds when the round timer started and when it is due to end; both are
     * compared with new Date().getTime().
     */
    private long mRoundStart;
    private long mRoundEnd;
    /**
     * Index of the bubble colour for the round, from 0 to 3; -1 means a new colour is drawn in
     * createNextQuestion().
     */
    private int mRoundColor = -1;

    /**
     * Message codes for mTimerHandler; haltAllTimers() removes all five.
     */
    private static final int ROUND_OVER = 1;
    private static final int DISMISS_WRONG_ANSWER = 2;
    private static final int SELECT_CORRECT_ANSWER = 3;
    private static final int DELAYED_ROUND_START = 4;
    private static final int DELAYED_ROUND_END = 5;

    /**
     * Runs on the thread that creates the fragment, so every timer callback works on the views
     * directly.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ROUND_OVER:
                    roundTimerFired();
                    break;
                case DISMISS_WRONG_ANSWER:
                    dismissTimerFired();
                    break;
                case SELECT_CORRECT_ANSWER:
                    extraDurationTimerFired();
                    break;
                case DELAYED_ROUND_START:

                    // A round that starts fresh has mRemainingTime of -1, and a resumed round
                    // whose time had already run out has 0; both start a full-length timer and
                    // bar. Otherwise the round continues with the saved time and colour.
                    if (mRemainingTime <= 0) {
                        mRoundStart = new Date().getTime();
                        startRoundTimer();
                        startProgress();
                    } else {
                        restartRoundTimer(mRemainingTime);
                        // The colour fade is kept for the last tenth only when the saved colour is
                        // still the starting progress colour; otherwise the colour moves toward
                        // the incorrect colour over the whole remaining time.
                        startProgress(mRemainingTime, mRestartBackgroundColor, mRestartBackgroundColor == getResources().getColor(R.color.bubble_progress_start));
                    }

                    break;
                case DELAYED_ROUND_END:
                    // Clearing the colour makes the next question draw a new bubble colour.
                    mRoundColor = -1;
                    createNextQuestion();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Stores the resource ID in the arguments, where onCreate reads it back to build the
     * ResourceHelper.
     */
    public static BubbleGameFragment newInstance(String resourceID) {
        Bundle bundle = new Bundle();

        BubbleGameFragment fragment = new BubbleGameFragment();
        bundle.putString("resId", resourceID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getActivityDescription(Context context) {
        return context.getString(R.string.activity_wordpop_description);
    }

    @Override
    public String getFragmentName() {
        return "Word Pop" + ((ActivityHandler) getActivity()).getGAName();
    }

    /**
     * Runs after getActivityView, so mCountingLabel already exists when the restored score is
     * shown on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            // A first creation loads the test strings and starts an empty answer list; after
            // recreation, the round and progress state saved in onSaveInstanceState are read back.
            setTestStrings(getStrings(true));
            mAnswers = new ArrayList<>();
        } else {
            mCurrentScore = savedInstanceState.getInt("mCurrentScore");
            mAnswers = (ArrayList<WordPopAnswer>) savedInstanceState.getSerializable("mAnswers");
            mFinishedDialogShown = savedInstanceState.getBoolean("mFinishedDialogShown");
            mRoundColor = savedInstanceState.getInt("mRoundColor");
            mRoundStart = savedInstanceState.getLong("mRoundStart");
            mRoundEnd = savedInstanceState.getLong("mRoundEnd");
            mRemainingTime = savedInstanceState.getLong("mRemainingTime");
            mCorrect = savedInstanceState.getBoolean("mCorrect");
            mLastProgressBackgroundColor = savedInstanceState.getInt("mLastProgressBackgroundColor");
            mLastProgressMargin = savedInstanceState.getInt("mLastProgressMargin");
            mRestartBackgroundColor = savedInstanceState.getInt("mRestartBackgroundColor");
            mRestartProgressMarginPercentage = savedInstanceState.getFloat("mRestartProgressMarginPercentage");
            mChosenDistractors = (ArrayList<String>) savedInstanceState.getSerializable("mChosenDistractors");
            mButtonTextList = (ArrayList<String>) savedInstanceState.getSerializable("mButtonTextList");
        }
        mDateFormat = Utility.INSTANCE.getDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // The round is started through the layout listener after creation, so the resume that
        // follows must not restart timers as well.
        mDoNotResume = true;
        mCountingLabel.setCount(mCurrentScore);

        setupSoundPool();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resourceHelper = new ResourceHelper(getArguments().getString("resId"));

        // The dialog's listener is not kept across recreation, so an existing dialog found under
        // the "dialog" tag is pointed back at this fragment.
        if (null != savedInstanceState) {
            BubbleGamePostDialog dialog = (BubbleGamePostDialog)getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (null != dialog) {
                dialog.setPostDialogEventListener(this);
            }
        }
    }

    /**
     * The nullable Integer and list fields are written only when set, since a Bundle cannot hold a
     * null boxed int.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("mCurrentScore", mCurrentScore);
        savedInstanceState.putLong("mRoundStart", mRoundStart);
        savedInstanceState.putLong("mRoundEnd", mRoundEnd);
        savedInstanceState.putLong("mRemainingTime", mRemainingTime);
        savedInstanceState.putBoolean("mCorrect", mCorrect);
        savedInstanceState.putBoolean("mFinishedDialogShown", mFinishedDialogShown);
        if (null != mLastProgressMargin) {
            savedInstanceState.putInt("mLastProgressMargin", mLastProgressMargin);
        }
        if (null != mLastProgressBackgroundColor) {
            savedInstanceState.putInt("mLastProgressBackgroundColor", mLastProgressBackgroundColor);
        }
        savedInstanceState.putFloat("mRestartProgressMarginPercentage",mRestartProgressMarginPercentage);
        if (null != mRestartBackgroundColor) {
            savedInstanceState.putInt("mRestartBackgroundColor", mRestartBackgroundColor);
        }
        savedInstanceState.putInt("mRoundColor", mRoundColor);
        if (null != mChosenDistractors) {
            savedInstanceState.putSerializable("mChosenDistractors", mChosenDistractors);
        }
        if (null != mButtonTextList) {
            savedInstanceState.putSerializable("mButtonTextList", mButtonTextList);
        }
        if (null != mAnswers) {
            savedInstanceState.putSerializable("mAnswers", mAnswers);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseActivity();
    }

    /**
     * Every pause snapshots and halts the round, but the first resume after creation is skipped
     * through mDoNotResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mDoNotResume) {
            resumeActivity();
        }
        mDoNotResume = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopActivity();
    }

    @Override
    public View getActivityView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bubble_game, container, false);

        mFloatingContainer = (BubbleContainerLayout) v.findViewById(R.id.floatingContainer);
        mCountingLabel = (CountingLabel) v.findViewById(R.id.countingLabel);
        mProgressSpinner = (ProgressBar) v.findViewById(R.id.progressSpinner);
        mProgressBar = v.findViewById(R.id.progress);
        mBubbleToast = (BubbleToast) v.findViewById(R.id.bubbleToast);

        // After recreation, the bar stays hidden until createNextQuestion() or startProgress()
        // places it again, so it does not flash at its layout position first.
        if (null != savedInstanceState) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        ImageButton audioButton = (ImageButton) v.findViewById(R.id.audioButton);
        audioButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playString();
            }
        });

        // The first question needs the container's real size to place bubbles and size the bar.
        // The listener waits for a non-zero height, starts the game once and then removes itself.
        ViewTreeObserver vto = mFloatingContainer.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (mFloatingContainer.getMeasuredHeight() > 0) {
                        createNextQuestion();
                        mFloatingContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        return v;
    }

    @Override
    public Vars.EActivityType getActivityType() {
        return Vars.EActivityType.BUBBLEGAME;
    }

    /**
     * The bubbles to remove are collected first and dismissed afterwards, so the child list is not
     * changed while it is being indexed.
     */
    private void removeAllIncorrectBubbles() {
        ArrayList<BubbleView> toRemove = new ArrayList<BubbleView>();
        int bubbleCount = mFloatingContainer.getChildCount();
        for (int i = 0; i < bubbleCount; i++) {
            BubbleView bv = (BubbleView) mFloatingContainer.getChildAt(i);
            if (!bv.isCorrect()) {
                toRemove.add(bv);
            }
        }
        for (BubbleView bv : toRemove) {
            dismissBubble(bv);
        }

    }

    /**
     * Removes at most one bubble per call: the first wrong bubble whose isDismissable() is true,
     * and it plays the pop sound.
     */
    private void removeIncorrectBubble() {
        int bubbleCount = mFloatingContainer.getChildCount();
        for (int i = 0; i < bubbleCount; i++) {
            BubbleView bv = (BubbleView) mFloatingContainer.getChildAt(i);
            if (!bv.isCorrect() && bv.isDismissable()) {
                playDismiss();
                dismissBubble(bv);
                break;
            }
        }
    }

    /**
     * Taking the text out of mButtonTextList first lets the dismiss timer see how many bubbles
     * remain; the view is removed from the container later, in onDismissAnimationFinished.
     */
    private void dismissBubble(BubbleView bv) {
        removeTextFromBubbleList(bv.getText().toString());
        bv.dismiss();
    }

    private void removeTextFromBubbleList(String bubbleText) {
        if (null != mButtonTextList) {
            mButtonTextList.remove(bubbleText);
        }
    }

    /**
     * Used when the round times out. Clicking the correct bubble sends the auto-answer through the
     * same click listener, and so through the same scoring, as a real tap.
     */
    private void fakeCorrectClick() {
        int bubbleCount = mFloatingContainer.getChildCount();
        for (int i = 0; i < bubbleCount; i++) {
            BubbleView bv = (BubbleView) mFloatingContainer.getChildAt(i);
            if (bv.isCorrect()) {
                bv.performClick();
                break;
            }
        }
    }

    /**
     * Rebuilds every bubble from mButtonTextList for the current round. Each bubble is positioned
     * only after it has been measured, and the round start is queued once the last one is placed.
     */
    public void generateBubbles(final boolean loadProgress) {
        mFloatingContainer.removeAllViews();
        mUsedRects.clear();

        Drawable backgroundDrawable;
        // The colour index comes from mRand.nextInt(4) in createNextQuestion(), so 3 and any other
        // value both fall to the turquoise background.
        switch (mRoundColor) {
            case 0:
                backgroundDrawable = getResources().getDrawable(R.drawable.bubble_blue);
                break;
            case 1:
                backgroundDrawable = getResources().getDrawable(R.drawable.bubble_green);
                break;
            case 2:
                backgroundDrawable = getResources().getDrawable(R.drawable.bubble_redpink);
                break;
            default:
                backgroundDrawable = getResources().getDrawable(R.drawable.bubble_turquoise);
                break;
        }

        if (null != mButtonTextList) {
            for (String ellipsizeString : mButtonTextList) {

                final BubbleView bubbleView = new BubbleView(getActivity());
                bubbleView.setText(ellipsizeString);
                bubbleView.setBackground(backgroundDrawable);

                bubbleView.mParentHeight = mFloatingContainer.getHeight();
                bubbleView.mParentWidth = mFloatingContainer.getWidth();
                // A bubble is correct only when its text exactly equals the current string's text.
                bubbleView.setCorrect(ellipsizeString.compareTo(getCurrentString().getText()) == 0);
                bubbleView.setOnAnimationFinishedListener(this);

                // Ten density-independent pixels converted to pixels; on a screen with density 2
                // this gives 20 px of padding on each side.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                        getResources().getDisplayMetrics());
                bubbleView.setPadding(padding, padding, padding, padding);

                bubbleView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bubbleView.stopWander();
                        // After the correct answer, further taps only stop the bubble's wandering.
                        // Before that, each tap is handled as right or wrong and adds one strike.
                        if (!mCorrect) {
                            if (bubbleView.isCorrect()) {
                                handleCorrectBubbleClick(bubbleView);
                            } else {
                                handleWrongBubbleClick(bubbleView);
                            }
                            setStrikes(getStrikes() + 1);
                        }
                    }
                });

                ViewTreeObserver vto = bubbleView.getViewTreeObserver();
                if (vto != null) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // A bubble can be placed only after it has been measured. Once the
                            // number of placed rectangles reaches the number of texts, the round
                            // start is queued 500 ms later.
                            if (bubbleView.getMeasuredWidth() > 0) {
                                layoutBubble(bubbleView);

                                if (mUsedRects.size() >= mButtonTextList.size()) {
                                    mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(DELAYED_ROUND_START), 500);
                                }

                                bubbleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
                mFloatingContainer.addView(bubbleView);
            }
        }

        // Only a fresh round plays the bar's fill-up animation; a restored round has already had
        // its bar positioned in createNextQuestion().
        if (loadProgress) {
            loadProgress();
        }
    }

    /**
     * A wrong tap takes one interval off the round. With 3 distractors and 20 seconds, the share
     * is 1/4, so 5000 ms is cut from the time left, floored at 0; the timer and the bar then jump
     * ahead by that share.
     */
    private void handleWrongBubbleClick(BubbleView bubbleView) {
        DifficultyLevel level = getDifficultyLevel();
        float skipLengthPercentage = 1.0f / (level.getDistractorCount() + 1F);
        long desiredProgressDuration = TimeUnit.SECONDS.toMillis(level.getSecondsPerRound());
        presentAnswer(bubbleView.getText().toString(), false);
        // The tapped text is removed from the bubble list, so the dismiss timer counts one bubble
        // fewer, but the view itself is left in the container.
        mChosenDistractors.add(bubbleView.getText().toString());
        removeTextFromBubbleList(bubbleView.getText().toString());
        long roundDurationLeft = Math.max(0, (long) (mRoundEnd - new Date().getTime() - skipLengthPercentage * desiredProgressDuration));
        restartRoundTimer(roundDurationLeft);
        skipProgress(skipLengthPercentage, roundDurationLeft);
        playIncorrect();
    }

    /**
     * Records the current string as correct, with its timing and the wrong texts chosen for it,
     * before scoreRound() moves the question index on.
     */
    private void handleCorrectBubbleClick(BubbleView bubbleView) {
        if (null == getCorrectKeys()) {
            setCorrectKeys(new ArrayList<VoxyString>());
        }
        getCurrentString().setTiming(getCurrentStartTime(), System.currentTimeMillis());
        getCurrentString().setChosenDistractors(mChosenDistractors);
        getCorrectKeys().add(getCurrentString());
        setStrikes(1);

        // Must be set before anything else can click a bubble in this round, so the click listener
        // ignores later taps, including the timeout's fake click.
        mCorrect = true;
        scoreRound();
        presentAnswer(bubbleView.getText().toString(), true);
        removeAllIncorrectBubbles();
        fastProgressFinish(true);
        playCorrect();
    }

    /**
     * Picks a random top-left corner for a square the width of the bubble and stores it as the
     * left and top margins. The spot is retried while it overlaps an earlier bubble, and the
     * chosen square is recorded for the next bubbles.
     */
    private void layoutBubble(BubbleView bubble) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubble.getLayoutParams();

        int bubbleWidth = bubble.getWidth();
        int actualWidth = mFloatingContainer.getWidth();
        int floatingHeight = mFloatingContainer.getHeight();
        int actualHeight = floatingHeight;

        boolean bubblePlaced = false;
        int safetyNet = 0;
        int marginRight = 0;
        int marginBottom = 0;

        // Pick random positions until one doesn't overlap a placed bubble; after 1000 tries accept any.
        while (!bubblePlaced) {

            // The height range also uses the bubble width, because each bubble is treated as a
            // square.
            int xRange = actualWidth - bubbleWidth;
            int yRange = actualHeight - bubbleWidth;

            // Math.abs keeps the bound positive when the bubble is larger than the container in
            // that direction, and the floor of 1 covers a bubble exactly as large.
            int xPos = mRand.nextInt(Math.max(1, Math.abs(xRange)));
            int yPos = mRand.nextInt(Math.max(1, Math.abs(yRange)));

            Rect newRect = new Rect();
            newRect.set(xPos, yPos, xPos + bubbleWidth, yPos + bubbleWidth);

            boolean overlapsUsedRect = false;
            for (Rect usedRec : mUsedRects) {
                if (Rect.intersects(newRect, usedRec)) {
                    overlapsUsedRect = true;
                    break;
                }
            }

            // After more than 1000 failed tries, the next spot is taken even if it overlaps
            // another bubble.
            if (!overlapsUsedRect || safetyNet > 1000) {
                marginRight = newRect.left;
                marginBottom = newRect.top;
                params.setMargins(marginRight, marginBottom, 0, 0);
                bubble.setLayoutParams(params);

                bubble.presentView();

                mUsedRects.add(newRect);
                bubblePlaced = true;
            }

            safetyNet++;
        }
    }

    /**
     * The startProgress overloads fill in defaults one at a time: the round length, a light grey
     * start colour, the incorrect colour as the end colour, and fading at the end.
     */
    private void startProgress() {
        startProgress(TimeUnit.SECONDS.toMillis(getDifficultyLevel().getSecondsPerRound()));
    }

    private void startProgress(long duration) {
        startProgress(duration, getResources().getColor(R.color.gray_light));
    }

    private void startProgress(long duration, Integer startBackgroundColor) {
        startProgress(duration, startBackgroundColor, getResources().getColor(R.color.btn_incorrect_default));
    }

    private void startProgress(long duration, Integer startBackgroundColor, Integer endBackgroundColor) {
        startProgress(duration, startBackgroundColor, endBackgroundColor, true);
    }

    private void startProgress(final long duration, final Integer startBackgroundColor, boolean fadeToIncorrect) {
        startProgress(duration, startBackgroundColor, getResources().getColor(R.color.btn_incorrect_default), fadeToIncorrect);
    }

    /**
     * Moves the bar's top margin in a straight line from where it is now down to the container
     * height over the given duration, while changing its colour between the two given colours.
     */
    private void startProgress(final long duration, final Integer startBackgroundColor, final Integer endBackgroundColor, boolean fadeToIncorrect) {

        // Calling end() jumps an animator to its final values, so a running bar is finished here
        // before its current margin is read as the new start.
        if (null != mProgressAnimation && mProgressAnimation.isRunning()) {
            mProgressAnimation.end();
            mProgressAnimation = null;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();

        final int startProgressMargin = layoutParams.topMargin;
        final int endProgressMargin = mFloatingContainer.getHeight();
        ValueAnimator marginAnimator = ValueAnimator.ofInt(startProgressMargin, endProgressMargin);
        marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLastProgressMargin = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
                layoutParams.topMargin = mLastProgressMargin;
                mProgressBar.setLayoutParams(layoutParams);
            }
        });
        marginAnimator.setDuration(duration);
        marginAnimator.setInterpolator(new LinearInterpolator());

        final int colorStart;
        final int colorEnd;
        colorStart = startBackgroundColor;
        colorEnd = endBackgroundColor;
        ValueAnimator colorAnimator;
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLastProgressBackgroundColor = (Integer) animation.getAnimatedValue();
                mProgressBar.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        // With fading at the end, the colour holds for 90% of the time and changes during the last
        // 10%; for 20000 ms that means an 18000 ms delay, then a 2000 ms fade.
        if (fadeToIncorrect) {
            colorAnimator.setDuration((long) (duration * 0.1));
            colorAnimator.setStartDelay((long) (duration * 0.9));
        } else {
            colorAnimator.setDuration(duration);
        }

        mProgressBar.setBackgroundColor(startBackgroundColor);

        if (null != mProgressAnimation) {
            mProgressAnimation.end();
            mProgressAnimation = null;
        }

        // These are seeded with the start values so that a stop or pause before the first
        // animation frame still sees a valid position and colour.
        mLastProgressMargin = startProgressMargin;
        mLastProgressBackgroundColor = startBackgroundColor;

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(marginAnimator).with(colorAnimator);
        mProgressAnimation = animSet;
        mProgressAnimation.start();
    }

    /**
     * Freezes the bar where it is. end() would push the update listeners to the end values, so the
     * last margin and colour are copied first and put back after end() runs.
     */
    private void stopProgress() {
        if (null == mProgressAnimation) {
            return;
        }

        Integer lastProgressMargin = mLastProgressMargin;
        Integer lastProgressBackgroundColor = mLastProgressBackgroundColor;

        mProgressAnimation.end();

        if (null != lastProgressMargin) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
            layoutParams.topMargin = lastProgressMargin;
            mProgressBar.setLayoutParams(layoutParams);
        }

        if (null != lastProgressBackgroundColor) {
            mProgressBar.setBackgroundColor(lastProgressBackgroundColor);
        }
    }

    /**
     * Moves the bar forward by a share of the container height and continues from there. With a
     * 1000 px container, a 0.25 share and a margin of 300 px, the bar jumps to 550 px and then
     * animates to the bottom over the given duration.
     */
    private void skipProgress(float percentage, long duration) {
        // The values are read before stopProgress(), since that call ends the animator and could
        // change them through the listeners.
        final int colorStart = null != mLastProgressBackgroundColor ? mLastProgressBackgroundColor : 0;

        int start = null != mLastProgressMargin ? mLastProgressMargin : 0;

        stopProgress();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
        layoutParams.topMargin = start + (int) (mFloatingContainer.getHeight() * percentage);
        mProgressBar.setLayoutParams(layoutParams);

        startProgress(duration, colorStart, colorStart == getResources().getColor(R.color.bubble_progress_start));
    }

    /**
     * Sends the bar to the bottom in 300 ms. The correct case stays in the correct colour; the
     * other case fades from the incorrect colour to the correct colour.
     */
    private void fastProgressFinish(boolean correct) {
        stopProgress();
        if (correct) {
            startProgress(300, getResources().getColor(R.color.btn_correct_default), getResources().getColor(R.color.btn_correct_default));
        } else {
            startProgress(300, getResources().getColor(R.color.btn_incorrect_default), getResources().getColor(R.color.btn_correct_default));
        }
    }

    /**
     * Plays the 500 ms fill-up at the start of a fresh round, moving the top margin from the
     * container height to 0 so the bar covers the whole height before it starts to drain.
     */
    private void loadProgress() {

        if (null != mProgressAnimation && mProgressAnimation.isRunning()) {
            mProgressAnimation.end();
            mProgressAnimation = null;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setBackgroundColor(getResources().getColor(R.color.bubble_progress_start));

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();

        final int startProgressMargin = mFloatingContainer.getHeight();
        final int endProgressMargin = 0;

        ValueAnimator animation = ValueAnimator.ofInt(startProgressMargin, endProgressMargin);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLastProgressMargin = (Integer) animation.getAnimatedValue();
                params.topMargin = mLastProgressMargin;
                mProgressBar.setLayoutParams(params);
            }
        });
        animation.setDuration(500);
        animation.start();

        mProgressAnimation = animation;
    }

    /**
     * Starts the next round, or shows the finished dialog when the question index has passed the
     * last test string. A null mButtonTextList marks a fresh round and a non-null one a restored
     * round; either way, the bubbles are only built after the word's audio is prepared.
     */
    private void createNextQuestion() {
        if (getCurrentQuestion() >= getTestStrings().size()) {
            presentFinishedDialog();
        } else {
            setCurrentString(getTestStrings().get(getCurrentQuestion()));
            if (mRoundColor == -1) {
                mRoundColor = mRand.nextInt(4);
            }

            boolean loadProgress = false;

            // A fresh round resets the per-round state and builds the bubble texts from the
            // distractors plus the correct word.
            if (null == mButtonTextList) {
                loadProgress = true;
                setCurrentStartTime(System.currentTimeMillis());
                mRemainingTime = -1;
                setStrikes(0);
                mCorrect = false;
                mChosenDistractors = new ArrayList<>();

                mButtonTextList = new ArrayList<>();
                List<DistractorItem> distractors = getDistractors(getCurrentString(), getTestStrings(), resourceHelper);
                for (DistractorItem distractor : distractors) {
                    mButtonTextList.add(distractor.getText());
                }
            } else {
                // A restored round puts the bar back at its saved fraction of the new height and
                // in its saved colour, instead of playing the fill-up.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
                layoutParams.topMargin = (int) (mFloatingContainer.getHeight() * mRestartProgressMarginPercentage);
                mProgressBar.setLayoutParams(layoutParams);
                mProgressBar.setBackgroundColor(mRestartBackgroundColor);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            final boolean loadProgressFinal = loadProgress;
            String audioURL = resourceHelper.getAudioUrlForString(getCurrentString());
            setupMediaPlayer(audioURL, loadProgressFinal);
        }
    }

    /**
     * The correct word is appended after the distractors chosen by the superclass, so the bubble
     * list always includes the right answer; its on-screen position is random anyway.
     */
    @Override
    public List<DistractorItem> getDistractors(VoxyString currentString, ArrayList<VoxyString> testStrings, ResourceHelper resourceHelper) {
        List<DistractorItem> distractors = super.getDistractors(currentString, testStrings, resourceHelper);
        DistractorItem correctItem = new DistractorItem();
        correctItem.setAudioUrl(resourceHelper.getAudioUrlForString(currentString));
        correctItem.setText(currentString.getText());
        distractors.add(correctItem);
        return distractors;
    }

    private void presentFinishedDialog() {
        // The flag is saved and restored, so a recreated fragment that reaches the end again does
        // not open a second dialog.
        if (mFinishedDialogShown) {
            return;
        }

        BubbleGamePostDialog finishedDialog = BubbleGamePostDialog.newInstance(mAnswers.toArray(new WordPopAnswer[mAnswers.size()]));
        finishedDialog.setStyle(0, R.style.InstitutionalDialogFragmentStyle);
        finishedDialog.setPostDialogEventListener(this);
        finishedDialog.show(getFragmentManager().beginTransaction(), "dialog");

        mFinishedDialogShown = true;
    }

    /**
     * Replaces any previous player and prepares the given audio asynchronously, with the audio
     * button disabled until preparation ends. generateBubbles() is called only from onPrepared, so
     * the round does not begin unless the audio loads.
     */
    private void setupMediaPlayer(final String audioURLString, final boolean loadProgress) {
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            mCurrentAudioURLString = audioURLString;

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mAudioPrepared = false;

            getView().findViewById(R.id.audioButton)
                    .setEnabled(false);

            OnPreparedListener prepared = new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The prepare callback can arrive after the fragment has been detached; in
                    // that case it does nothing and touches no views.
                    if (!isAdded()) {
                        return;
                    }
                    mProgressSpinner.setVisibility(View.GONE);
                    mAudioPrepared = true;
                    mMediaPlayer.start();
                    generateBubbles(loadProgress);

                    getView().findViewById(R.id.audioButton).setEnabled(true);
                }
            };

            OnCompletionListener completion = new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released after one play; playString() builds a new one to
                    // replay the word.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            };

            OnErrorListener error = new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int whatError, int extra) {
                    if (!isAdded()) {
                        return false;
                    }
                    mProgressSpinner.setVisibility(View.GONE);
                    audioErrorToast();
                    return false;
                }
            };

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            resourceHelper.setDataSource(mMediaPlayer, audioURLString);
            mMediaPlayer.setOnPreparedListener(prepared);
            mMediaPlayer.setOnErrorListener(error);
            mMediaPlayer.setOnCompletionListener(completion);
            mMediaPlayer.prepareAsync();

            mProgressSpinner.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            audioErrorToast();
        }
    }

    /**
     * Replays the current word's audio through a new player. A tap while the word is still playing
     * is ignored.
     */
    private void playString() {
        if (null == mMediaPlayer || !mMediaPlayer.isPlaying()) {
            if (null != mMediaPlayer) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mAudioPrepared = false;

            OnPreparedListener prepared = new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            };

            OnErrorListener error = new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int whatError, int extra) {
                    audioErrorToast();
                    return false;
                }
            };

            OnCompletionListener completion = new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                    }.run();
                }
            };

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                resourceHelper.setDataSource(mMediaPlayer, mCurrentAudioURLString);
                mMediaPlayer.setOnPreparedListener(prepared);
                mMediaPlayer.setOnErrorListener(error);
                mMediaPlayer.setOnCompletionListener(completion);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                audioErrorToast();
            }
        }
    }

    private void audioErrorToast() {
        Toast toast = Toast.makeText(getActivity(), "Failed to load audioUrl", Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        playString();
    }

    /**
     * Dismissed bubbles are removed from the container only after their dismiss animation has
     * finished.
     */
    @Override
    public void onDismissAnimationFinished(BubbleView view) {
        mFloatingContainer.removeView(view);
    }

    @Override
    public void onPresentAnimationFinished(BubbleView view) {

    }


    public void presentAnswer(String answer, boolean isCorrect) {
        mBubbleToast.showBubbleToast(answer, isCorrect);
    }

    /**
     * Schedules ROUND_OVER for the full round length and starts the cycle that dismisses wrong
     * bubbles.
     */
    public void startRoundTimer() {
        long desiredProgressDuration = TimeUnit.SECONDS.toMillis(getDifficultyLevel().getSecondsPerRound());
        restartRoundTimer(desiredProgressDuration);
        startDismissTimer();
    }


    /**
     * Replaces any pending ROUND_OVER and moves mRoundEnd to now plus the given time, which is
     * where pauses and wrong taps measure the time left from.
     */
    public void restartRoundTimer(long desiredProgressDuration) {
        stopRoundTimer();
        mRoundEnd = new Date().getTime() + desiredProgressDuration;
        mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(ROUND_OVER), desiredProgressDuration);
        startDismissTimer();
    }

    public void stopRoundTimer() {
        mTimerHandler.removeMessages(ROUND_OVER);
    }

    /**
     * Any pending dismiss message is removed first, so only one is ever queued. The interval is
     * the round length split into one more part than there are distractors; 20 seconds with 3
     * distractors gives 5000 ms. Nothing is scheduled once one bubble or fewer remain in the list.
     */
    public void startDismissTimer() {
        stopDismissTimer();

        if (null == mButtonTextList) {
            Log.e("BubbleGameFragment", "startDismissTimer called with null mButtonTextList");
            return;
        }

        if (mButtonTextList.size() > 1) {
            DifficultyLevel difficultyLevel = getDifficultyLevel();
            long desiredProgressDuration = TimeUnit.SECONDS.toMillis(difficultyLevel.getSecondsPerRound());
            long interval = (long) (desiredProgressDuration / (difficultyLevel.getDistractorCount() + 1));
            mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(DISMISS_WRONG_ANSWER), interval);
        }
    }

    public void stopDismissTimer() {
        mTimerHandler.removeMessages(DISMISS_WRONG_ANSWER);
    }

    public void haltAllTimers() {
        mTimerHandler.removeMessages(ROUND_OVER);
        mTimerHandler.removeMessages(DISMISS_WRONG_ANSWER);
        mTimerHandler.removeMessages(SELECT_CORRECT_ANSWER);
        mTimerHandler.removeMessages(DELAYED_ROUND_START);
        mTimerHandler.removeMessages(DELAYED_ROUND_END);
    }

    /**
     * At timeout, every wrong bubble is cleared and the correct one is clicked automatically 3
     * seconds later.
     */
    public void roundTimerFired() {
        mTimerHandler.removeMessages(DISMISS_WRONG_ANSWER);
        removeAllIncorrectBubbles();
        mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(SELECT_CORRECT_ANSWER), 3000);
    }

    /**
     * Each dismiss message queues the next one, which gives a steady chain until the list is down
     * to one text or the timers are halted.
     */
    public void dismissTimerFired() {
        removeIncorrectBubble();
        startDismissTimer();
    }

    public void extraDurationTimerFired() {
        fakeCorrectClick();
    }

    /**
     * Turns the time left and the wrong taps into points. For example, take a 20 s round answered
     * after 8 s (0.6 left), 10 to 100 points (a range of 90) and 3 distractors: 0.6 × 90 = 54,
     * minus 22.5 for one wrong tap is 31.5, cut to 31. Adding 5 gives 36, rounding down to a
     * factor of 5 gives 35, and the minimum check leaves 35.
     */
    private void scoreRound() {
        // Timers are halted first, so no dismiss or timeout message acts on the round while it is
        // being scored.
        haltAllTimers();
        DifficultyLevel wordPopLevel = getDifficultyLevel();
        Date finished = new Date();
        long desiredProgressDuration = TimeUnit.SECONDS.toMillis(wordPopLevel.getSecondsPerRound());
        long roundDuration = finished.getTime() - mRoundStart;
        long millisRemainingOfRound = desiredProgressDuration - roundDuration;
        // A round answered automatically after the timeout ends after its nominal length, so this
        // share can be negative and the points fall to the minimum.
        double percentageRemaining = (double) millisRemainingOfRound / desiredProgressDuration;

        int pointRange = wordPopLevel.getMaxPointsPerRound() - wordPopLevel.getMinPointsPerRound();

        int pointsBeforeWrongAnswers = (int) (percentageRemaining * pointRange);
        double pointReductionPerWrongAnswer = 1.0 / (float) (wordPopLevel.getDistractorCount() + 1) * pointRange;
        double pointDeduction = mChosenDistractors.size() * pointReductionPerWrongAnswer;
        double pointsRaw = pointsBeforeWrongAnswers - pointDeduction;
        int points = (int) pointsRaw;

        points += 5; // FUDGE
        points = points / wordPopLevel.getScoringRoundFactor() * wordPopLevel.getScoringRoundFactor();

        points = Math.max(points, wordPopLevel.getMinPointsPerRound());

        mCountingLabel.countText(mCurrentScore, mCurrentScore + points, 2000);

        mCurrentScore += points;
        // The index moves on here, but getCurrentString() still returns the scored word until
        // createNextQuestion() sets the next one, so the answer below records the right word.
        setCurrentQuestion(getCurrentQuestion() + 1);

        mRemainingTime = -1;
        // These reset values mark that no round is in progress, so createNextQuestion() builds a
        // fresh one and resume does nothing.
        mButtonTextList = null;

        WordPopAnswer answer = new WordPopAnswer();
        answer.setPoints(points);
        answer.setStringID(getCurrentString().getId());
        answer.setWordString(getCurrentString().getText());
        answer.setStringKey(getCurrentString().getKey());
        answer.setWordDefinition(getCurrentString().getDefinition());
        answer.setAudioURL(resourceHelper.getAudioUrlForString(getCurrentString()));
        answer.setChosenDistractors(mChosenDistractors);
        answer.setStart(mDateFormat.format(new Date(mRoundStart)));
        answer.setEnd(mDateFormat.format(finished));
        answer.setDuration(finished.getTime() - mRoundStart);
        mAnswers.add(answer);

        // DELAYED_ROUND_END is sent without delay, so the next question starts as soon as the
        // handler runs.
        mTimerHandler.sendMessage(mTimerHandler.obtainMessage(DELAYED_ROUND_END));
    }

    /**
     * Any earlier pool is released before a new one loads the three effects, and each returned
     * sound ID is stored under its local key.
     */
    public void setupSoundPool() {

        if (null != mSoundPool) {
            mSoundPool.release();
            mSoundPool = null;
            mSoundMap = null;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();

        mSoundMap = new HashMap<>();
        mSoundMap.put(DISMISS_SOUND, mSoundPool.load(getActivity(), R.raw.bubblespop, 1));
        mSoundMap.put(INCORRECT_SOUND, mSoundPool.load(getActivity(), R.raw.bubblesincorrect, 1));
        mSoundMap.put(CORRECT_SOUND, mSoundPool.load(getActivity(), R.raw.bubblescorrect, 1));
    }

    public void playIncorrect() {
        playSound(INCORRECT_SOUND);
    }

    public void playCorrect() {
        playSound(CORRECT_SOUND);
    }

    public void playDismiss() {
        playSound(DISMISS_SOUND);
    }

    /**
     * Plays at the music stream's current share of its maximum; a level of 7 out of 15 gives about
     * 0.47 on both channels, at priority 1, with no looping and normal speed.
     */
    public void playSound(int index) {
        AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;
        mSoundPool.play(mSoundMap.get(index), volume, volume, 1, 0, 1.0f);
    }

    public void pauseActivity() {
        mRoundStartPending = mTimerHandler.hasMessages(DELAYED_ROUND_START);
        haltAllTimers();
        // The remaining time is clamped at 0. The margin is stored as a fraction of the height so
        // a recreated layout of another size restores the same position. A round that has not
        // started yet keeps its remaining time for the round start that resume sends again.
        if (!mRoundStartPending) {
            mRemainingTime = Math.max(0, mRoundEnd - new Date().getTime());
        }
        // These snapshots are what the restart paths in createNextQuestion() and the round start
        // message read later.
        mRestartBackgroundColor = mLastProgressBackgroundColor;
        if (null != mLastProgressMargin) {
            // The margin is divided by the current height, so this needs a laid-out container
            // whose height is not zero.
            mRestartProgressMarginPercentage = (float)mLastProgressMargin / (float)mFloatingContainer.getHeight();
        } else {
            mRestartProgressMarginPercentage = 0;
        }

        // The bar is frozen after the snapshot, so the values saved are where the bar stood when
        // the pause happened.
        stopProgress();
        int bubbleCount = mFloatingContainer.getChildCount();
        for (int i = 0; i < bubbleCount; i++) {
            try {
                BubbleView bv = (BubbleView) mFloatingContainer.getChildAt(i);
                bv.pauseAnimations();
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void resumeActivity() {
        // A round start that the pause cancelled is sent again. Otherwise -1 means no round is
        // running, because scoreRound() or a new question set it, so there is then no timer or
        // progress to restart.
        if (mRoundStartPending) {
            mTimerHandler.sendMessage(mTimerHandler.obtainMessage(DELAYED_ROUND_START));
        } else if (mRemainingTime == -1) {
            return;
        } else {
            // A round that was running continues with the saved time, and its bar drains from
            // where it was.
            restartRoundTimer(mRemainingTime);
            startProgress(mRemainingTime);
        }
        int bubbleCount = mFloatingContainer.getChildCount();
        for (int i = 0; i < bubbleCount; i++) {
            BubbleView bv = (BubbleView) mFloatingContainer.getChildAt(i);
            bv.resumeAnimations();
        }
    }


    /**
     * Only the pending messages are removed here; the progress and bubble animations are handled
     * by the pause that comes before the stop.
     */
    public void stopActivity() {
        haltAllTimers();
    }

    @Override
    public String[] getWordIds() {
        return new String[0];
    }

    /**
     * Sums the points of all answers and sets them against the highest score possible, the
     * per-round maximum times the number of rounds; 5 rounds with a maximum of 100 gives a total
     * out of 500.
     */
    @Override
    public void onNextClick() {
        int score = 0;
        for (int i = 0; i < mAnswers.size(); i++) {
            score += mAnswers.get(i).getPoints();
        }
        ActivityCompleteInfo info = new ActivityCompleteInfo(score, getDifficultyLevel().getMaxPointsPerRound() * mAnswers.size());
        ((ActivityHandler) getActivity()).finishCurrentActivity(getCorrectKeys(), getIncorrectKeys(), getActivityType(), info);
    }

    @Override
    public void onBackTapped() {
        getActivity().finish();
    }
}
