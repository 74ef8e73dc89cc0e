/*
 * Plays a video in segments that each stop at a quiz question's end timestamp, then shows a
 * multiple-choice question and moves on to the next segment once it is answered. onCreate reads
 * the arguments and any saved state, getActivityView inflates and wires the views, and
 * onActivityCreated loads the sorted questions and transcript and starts preparing the video. Once
 * the player is prepared, setupNextSegment sets the first segment and the saved position, answers
 * and play state are reapplied. While playing, a 100 ms handler loop keeps the caption, time
 * label, seek bar and watched time in step and triggers the quiz at segment end. Each answer is
 * reported after a short delay with tap counts and durations, and the host is told the activity is
 * done when no questions remain and the video has ended.
 */
package com.fennotra.news.view.fragment.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fennotra.news.R;
import com.fennotra.news.api.VoxyApiHelper;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.ActivityCompleteInfo;
import com.fennotra.news.model.CUnit;
import com.fennotra.news.model.Quiz;
import com.fennotra.news.model.UserEventVideoSegment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * One onClick serves the video area, the play and loop buttons and all four answer buttons, and
 * the seek bar callbacks drive scrubbing.
 */
public class VideoFragment extends VoxyActivityFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Views
    private TextView timeLabel;
    private SeekBar seekBar;
    private ImageView playButton, loopButton, avatarImageView;
    private RelativeLayout videoLayout;
    private LinearLayout quizContainer;
    private TextView captionTextView, questionText;
    private View controlView, captionView;
    private VideoView videoView;

    // Vars
    private String mSection, mStartTime, resId;
    /**
     * Sorted ascending by time in onActivityCreated; updateCaption depends on this order to find
     * the current line.
     */
    private List<CUnit> orderedTranscript;
    /**
     * Distinct speaker names in natural order; avatarImage uses a name's rank in this set to pick
     * its tint.
     */
    private SortedSet<String> nameSet;
    /**
     * Questions still to be asked, ordered by end timestamp; the head is the current question and
     * nextSegment removes it.
     */
    private List<Quiz> sortedQuiz;
    private Quiz currentQuizQuestion;
    /**
     * Schedules the automatic hiding of the playback controls, separate from mHandler.
     */
    private Handler mControlHandler = new Handler();
    /**
     * Message code cleared from mControlHandler when a drag on the seek bar starts.
     */
    private final static int FADE_OUT = 1;
    /**
     * Milliseconds the controls stay up after showControl() before the hide callback runs.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Each button's tag holds a Boolean that is true once it was marked as a wrong answer; it is
     * saved as buttonNRed.
     */
    private Button mBtnAnswer1, mBtnAnswer2, mBtnAnswer3, mBtnAnswer4;
    /**
     * Segment bounds are in milliseconds and stay 0 until setupNextSegment; a caption index of -1
     * means no line shown yet.
     */
    private int mCurrentSegmentStart = 0, mCurrentSegmentEnd = 0,
            mcurrentCaptionIndex = -1;
    /**
     * correct is set only when the right answer is picked on the first strike; mVideoFinished is
     * set when playback completes while questions remain.
     */
    private boolean correct, mVideoFinished = false;
    /**
     * Read in onCreate and applied only in onPrepared, once the player can seek.
     */
    private int mRestoreTimestamp = 0;
    private Boolean mRestorePlaying = false, mRestoreShowInstructions = false;
    private int correctCount = 0, incorrectCount = 0;
    /**
     * mDragging suppresses the polling update and completion handling during a seek bar drag;
     * mLoading is true until the video is prepared.
     */
    private boolean mDragging = false, mLoopIndefinitely = false,
            mLoading = false;
    private ResourceHelper resourceHelper;

    /**
     * Until the user first plays, pauses or drags, a tap on the video area starts playback and
     * setupNextSegment does not autoplay.
     */
    private boolean mFirstPlay = true;
    /**
     * Interaction counters sent with every segment event and with the final completion info.
     */
    private int mPlayTaps = 0, mPauseTaps = 0, mRepeatTaps = 0, mLoopTaps = 0,
            mScrubberTaps = 0;
    /**
     * All in seconds: mDuration is the current segment's end time, mWatchedDuration sums only
     * forward progress, mScrubberDuration sums drag distances.
     */
    private double mDuration = 0, mWatchedDuration = 0, mScrubberDuration = 0;
    /**
     * mQuestionNumber counts finished questions and, after recreation, tells onActivityCreated how
     * many to drop; mPreviousTimestamp is the last polled position in ms.
     */
    private int mQuestionNumber = 0, mPreviousTimestamp = 0,
            mPreviousScrubberValue = 0;
    /**
     * A question's start is set when its quiz first shows and its end when it is graded.
     */
    private Date mQuestionStartDate, mQuestionEndDate;
    /**
     * Used both to save the question start time as a string and to format event times; Z appends a
     * numeric zone offset such as +0000.
     */
    final static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    /**
     * True during the 500 ms pause between grading and endQuestion, so a save can finish the
     * question early.
     */
    private boolean mQuestionDelaying = false;

    /**
     * Chooses between the normal and advanced activity type reported to the host.
     */
    private boolean mAdvanced = false;

    /**
     * The arguments put here are read back in onCreate, so the keys must match there.
     */
    public static VideoFragment newInstance(String section, String startTime,
            boolean advanced, String resId) {
        Bundle args = new Bundle();
        args.putString("section", section);
        args.putString("startTime", startTime);
        args.putString("resId", resId);
        args.putBoolean("advanced", advanced);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getActivityDescription(Context context) {
        return context.getString(R.string.activity_vocabquiz_description);
    }

    /**
     * Answer buttons get their click listener in setupQuiz, not here, so they stay inert until a
     * question is set up.
     */
    @Override
    public View getActivityView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // init view
        View view = inflater.inflate(R.layout.video, container, false);

        // find views
        mBtnAnswer1 = (Button) view.findViewById(R.id.btn_answer_1);
        // false marks the button as not yet shown as a wrong answer.
        mBtnAnswer1.setTag(false);
        mBtnAnswer2 = (Button) view.findViewById(R.id.btn_answer_2);
        mBtnAnswer2.setTag(false);
        mBtnAnswer3 = (Button) view.findViewById(R.id.btn_answer_3);
        mBtnAnswer3.setTag(false);
        mBtnAnswer4 = (Button) view.findViewById(R.id.btn_answer_4);
        mBtnAnswer4.setTag(false);

        quizContainer = (LinearLayout) view.findViewById(R.id.quizLayout);
        // Hidden until the first segment ends.
        quizContainer.setVisibility(View.GONE);
        questionText = (TextView) view.findViewById(R.id.questionText);
        captionView = view.findViewById(R.id.captionBackground);
        captionTextView = (TextView) captionView.findViewById(R.id.text_caption);
        avatarImageView = (ImageView) captionView.findViewById(R.id.image);
        controlView = view.findViewById(R.id.controls);
        videoView = (VideoView) view.findViewById(R.id.videoPlayer);

        videoLayout = (RelativeLayout) view.findViewById(R.id.videoLayout);
        playButton = (ImageView) videoLayout.findViewById(R.id.play);
        seekBar = (SeekBar) videoLayout.findViewById(R.id.seek);
        loopButton = (ImageView) videoLayout.findViewById(R.id.loop);
        timeLabel = (TextView) videoLayout.findViewById(R.id.text_time);

        // The video area tap either starts the first playback or toggles the controls.
        videoLayout.setOnClickListener(this);
        playButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drops the questions already finished before recreation, e.g. a restored mQuestionNumber
        // of 2 removes the first two; this relies on the same end-time order as before.
        sortedQuiz = resourceHelper.getTimestampQuiz();
        Collections.sort(sortedQuiz, new QuizComparator());
        for (int i = 0; i < mQuestionNumber; i++) {
            sortedQuiz.remove(0);
        }

        // The TreeSet keeps each speaker name once even when it occurs on many transcript lines.
        nameSet = new TreeSet<String>(new NameComparator());
        orderedTranscript = resourceHelper.getConversationTranscript();
        Collections.sort(orderedTranscript, new CUnitComparator());
        for (CUnit s : orderedTranscript) {
            nameSet.add(s.getName());
        }

        // Restores the tinted loop icon when looping was on before recreation.
        if (mLoopIndefinitely) {
            Drawable loop = getResources().getDrawable(R.drawable.video_loop);
            loop.setColorFilter(getResources().getColor(R.color.primary),
                    PorterDuff.Mode.MULTIPLY);
            loopButton.setImageDrawable(loop);
        }

        // Blocks control toggling from taps on the video area until onPrepared clears it.
        mLoading = true;
        videoView.setVideoURI(resourceHelper.getVideoUri());
        videoView.requestFocus();

        videoView
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer aMp) {
                        mLoading = false;
                        View v = getView();
                        if (v != null) {
                            v.findViewById(R.id.progress)
                                    .setVisibility(View.GONE);
                        }
                        // Timeout 0 keeps the controls up with no automatic hide.
                        showControl(0);
                        // Seek bar units are milliseconds, matching the player positions and
                        // segment bounds.
                        seekBar.setMax(videoView.getDuration());

                        // On a first run mCurrentSegmentEnd is 0, so this seeks to the start
                        // before the head question's bounds are set.
                        setupNextSegment();

                        if (savedInstanceState != null) {

                            // Saved texts replace the freshly shuffled ones so the buttons match
                            // what the user saw; an empty saved text means no answers were shown.
                            if (savedInstanceState.getString("text1") != null
                                    && savedInstanceState.getString("text1").length() > 0) {
                                mBtnAnswer1.setText(savedInstanceState
                                        .getString("text1"));
                                mBtnAnswer2.setText(savedInstanceState
                                        .getString("text2"));
                                mBtnAnswer3.setText(savedInstanceState
                                        .getString("text3"));
                                mBtnAnswer4.setText(savedInstanceState
                                        .getString("text4"));

                                if (savedInstanceState
                                        .getBoolean("button1Red")) {
                                    mBtnAnswer1
                                            .setBackgroundResource(R.drawable.btn_incorrect);
                                }
                                if (savedInstanceState
                                        .getBoolean("button2Red")) {
                                    mBtnAnswer2
                                            .setBackgroundResource(R.drawable.btn_incorrect);
                                }
                                if (savedInstanceState
                                        .getBoolean("button3Red")) {
                                    mBtnAnswer3
                                            .setBackgroundResource(R.drawable.btn_incorrect);
                                }
                                if (savedInstanceState
                                        .getBoolean("button4Red")) {
                                    mBtnAnswer4
                                            .setBackgroundResource(R.drawable.btn_incorrect);
                                }
                            }

                            // forcedUpdateProgress syncs caption, time and seek bar to the
                            // restored spot and shows the quiz if that spot is at the segment end.
                            videoView.seekTo(mRestoreTimestamp);
                            forcedUpdateProgress();
                            if (mRestorePlaying) {
                                playVideo();
                            } else {
                                pauseVideo();
                            }

                            if (mRestoreShowInstructions) {
                                showInstructions();
                            }
                        }
                    }
                });

        videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer aMp) {
                        videoFinished();
                    }
                });
    }

    /**
     * Runs before teardown, so a question waiting on its delay is completed here rather than lost.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Cancelling the delay and calling endQuestion now sends the event and advances
        // mQuestionNumber before it is saved.
        if (mQuestionDelaying) {
            mHandler.removeCallbacks(mPostQuizDelay);
            endQuestion();
        }

        // The live position and play state are saved, not the values restored earlier.
        savedInstanceState.putInt("mRestoreTimestamp",
                videoView.getCurrentPosition());
        savedInstanceState.putBoolean("mLoopIndefinitely", mLoopIndefinitely);
        savedInstanceState.putBoolean("mRestorePlaying", videoView.isPlaying());
        savedInstanceState.putBoolean("mRestoreShowInstructions",
                mRestoreShowInstructions);

        savedInstanceState.putInt("correct", correctCount);
        savedInstanceState.putInt("incorrect", incorrectCount);

        savedInstanceState.putInt("mPlayTaps", mPlayTaps);
        savedInstanceState.putInt("mPauseTaps", mPauseTaps);
        savedInstanceState.putInt("mRepeatTaps", mRepeatTaps);
        savedInstanceState.putInt("mLoopTaps", mLoopTaps);
        savedInstanceState.putInt("mScrubberTaps", mScrubberTaps);

        savedInstanceState.putDouble("mDuration", mDuration);
        savedInstanceState.putDouble("mWatchedDuration", mWatchedDuration);
        savedInstanceState.putDouble("mScrubberDuration", mScrubberDuration);

        savedInstanceState.putInt("mPreviousScrubberValue",
                mPreviousScrubberValue);
        savedInstanceState.putInt("mPreviousTimestamp", mPreviousTimestamp);

        savedInstanceState.putBoolean("mFirstPlay", mFirstPlay);
        savedInstanceState.putInt("mQuestionNumber", mQuestionNumber);

        // A Date cannot go into the Bundle directly, so it is stored as text and parsed back in
        // onCreate.
        if (mQuestionStartDate != null) {
            savedInstanceState.putString("mQuestionStartDate",
                    sdf.format(mQuestionStartDate));
        }

        savedInstanceState.putString("text1", mBtnAnswer1.getText().toString());
        savedInstanceState.putString("text2", mBtnAnswer2.getText().toString());
        savedInstanceState.putString("text3", mBtnAnswer3.getText().toString());
        savedInstanceState.putString("text4", mBtnAnswer4.getText().toString());
        // Boolean.TRUE.equals also yields false when a tag is null.
        savedInstanceState.putBoolean("button1Red",
                Boolean.TRUE.equals(mBtnAnswer1.getTag()));
        savedInstanceState.putBoolean("button2Red",
                Boolean.TRUE.equals(mBtnAnswer2.getTag()));
        savedInstanceState.putBoolean("button3Red",
                Boolean.TRUE.equals(mBtnAnswer3.getTag()));
        savedInstanceState.putBoolean("button4Red",
                Boolean.TRUE.equals(mBtnAnswer4.getTag()));
    }

    /**
     * mUpdateTimeTask reposts itself, so it must be removed here or it keeps running after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    /**
     * Runs before onActivityCreated, so the restored mQuestionNumber is ready when the question
     * list is trimmed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mRestoreTimestamp = savedInstanceState.getInt("mRestoreTimestamp");
            mLoopIndefinitely = savedInstanceState
                    .getBoolean("mLoopIndefinitely");
            mRestorePlaying = savedInstanceState.getBoolean("mRestorePlaying");
            mRestoreShowInstructions = savedInstanceState
                    .getBoolean("mRestoreShowInstructions");

            correctCount = savedInstanceState.getInt("correct");
            incorrectCount = savedInstanceState.getInt("incorrect");

            mPlayTaps = savedInstanceState.getInt("mPlayTaps");
            mPauseTaps = savedInstanceState.getInt("mPauseTaps");
            mRepeatTaps = savedInstanceState.getInt("mRepeatTaps");
            mLoopTaps = savedInstanceState.getInt("mLoopTaps");
            mScrubberTaps = savedInstanceState.getInt("mScrubberTaps");

            mDuration = savedInstanceState.getDouble("mDuration");
            mWatchedDuration = savedInstanceState.getDouble("mWatchedDuration");
            mScrubberDuration = savedInstanceState
                    .getDouble("mScrubberDuration");

            mPreviousScrubberValue = savedInstanceState
                    .getInt("mPreviousScrubberValue");
            mPreviousTimestamp = savedInstanceState.getInt("mPreviousTimestamp");

            mFirstPlay = savedInstanceState.getBoolean("mFirstPlay");
            mQuestionNumber = savedInstanceState.getInt("mQuestionNumber");

            String qsd = savedInstanceState.getString("mQuestionStartDate");
            if (qsd != null) {
                try {
                    mQuestionStartDate = sdf.parse(qsd);
                } catch (ParseException e) {
                    // An unparseable saved time falls back to now.
                    mQuestionStartDate = new Date();
                }
            }
        }

        mSection = getArguments().getString("section");
        mStartTime = getArguments().getString("startTime");
        resId = getArguments().getString("resId");
        mAdvanced = getArguments().getBoolean("advanced");

        resourceHelper = new ResourceHelper(resId);
    }

    @Override
    public Vars.EActivityType getActivityType() {
        if (mAdvanced) {
            return Vars.EActivityType.TIMESTAMPQUIZ_ADVANCED;
        }
        return Vars.EActivityType.TIMESTAMPQUIZ;
    }

    @Override
    public String[] getWordIds() {
        return new String[] { };
    }

    /**
     * Any toggle ends the first-play state for good.
     */
    public void toggleMovie() {
        mFirstPlay = false;
        if (videoView.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    /**
     * At or past the segment end this rewinds to the segment start, which is how repeat and loop
     * work; e.g. start 12000, end 30000, position 30000 seeks to 12000.
     */
    public void playVideo() {
        if (videoView.getCurrentPosition() >= mCurrentSegmentEnd) {
            videoView.seekTo(mCurrentSegmentStart);
        }
        videoView.start();
        playButton.setImageResource(R.drawable.video_pause_large);
        try {
            // Starts the 100 ms polling loop that drives captions, time and the segment-end check.
            mHandler.postDelayed(mUpdateTimeTask, 100);
        } catch (Exception e) {

        }
    }

    /**
     * The icon becomes repeat when paused at or past the segment end, otherwise play.
     */
    public void pauseVideo() {
        videoView.pause();
        if (videoView.getCurrentPosition() < mCurrentSegmentEnd) {
            playButton.setImageResource(R.drawable.video_play_large);
        } else {
            playButton.setImageResource(R.drawable.video_repeat_large);
        }
        try {
            // Stops the polling loop while paused.
            mHandler.removeCallbacks(mUpdateTimeTask);
        } catch (Exception e) {

        }
    }

    /**
     * Runs the polling loop and the post-answer delay; mControlHandler is kept separate for hiding
     * controls.
     */
    private Handler mHandler = new Handler();

    /**
     * Called by the polling loop while playing and directly after a restore or when the video
     * completes.
     */
    public void forcedUpdateProgress() {
        updateCaption();
        updateTimestamp();
        seekBar.setProgress(videoView.getCurrentPosition());

        // Only forward motion counts: previous 5000 ms and current 5300 ms adds 0.3 s, while a
        // backward seek adds 0.
        mWatchedDuration += Math.max(0.0,
                (videoView.getCurrentPosition() - ((double) mPreviousTimestamp))
                / 1000);
        mPreviousTimestamp = videoView.getCurrentPosition();

        // The stop at segment end applies only while a question is pending, so the last stretch
        // plays on to the end.
        if (sortedQuiz.size() != 0 && currentQuizQuestion != null) {
            if (videoView.getCurrentPosition() >= mCurrentSegmentEnd
                    || videoView.getCurrentPosition() == videoView.getDuration()) {
                segmentEndUIUpdates();
            }
        }
    }

    /**
     * The quiz is shown once; looping replays the segment from its start, otherwise playback
     * pauses with the controls held up.
     */
    public void segmentEndUIUpdates() {
        if (quizContainer.getVisibility() != View.VISIBLE) {
            showQuiz();
        }
        if (mLoopIndefinitely) {
            playVideo();
        } else {
            pauseVideo();
            showControl(0);
        }
    }

    /**
     * Reschedules itself every 100 ms until removed by pauseVideo or onDestroy; an exception in an
     * update does not break the loop.
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        public void run() {

            try {
                updateProgress();
            } catch (Exception e) {

            }
            if (mHandler != null) {
                mHandler.postDelayed(this, 100);
            }
        }

    };

    /**
     * Posted 500 ms after grading so the highlighted answer stays visible before the next segment.
     */
    private Runnable mPostQuizDelay = new Runnable() {

        @Override
        public void run() {
            endQuestion();
        }
    };

    /**
     * Skipped while paused or dragging, since onProgressChanged updates caption and time during a
     * drag.
     */
    public void updateProgress() {
        if (videoView.isPlaying() && !mDragging) {
            forcedUpdateProgress();
        }
    }

    /**
     * Finds the last transcript line whose time is not after the current whole second; e.g. lines
     * at 0, 4 and 9 s with position 9500 ms gives time 9 and index 2.
     */
    public void updateCaption() {
        int time = videoView.getCurrentPosition() / 1000;
        int index = -1;
        for (CUnit unit : orderedTranscript) {
            if (unit.getTime() > time) {
                break;
            }
            index++;
        }
        // Redraws only on a change of line; before the first line's time the index stays -1 and
        // the caption is left as it is.
        if (index != mcurrentCaptionIndex && index != -1) {
            CUnit unit = orderedTranscript.get(index);
            avatarImageView.setImageDrawable(avatarImage(unit.getName()));
            avatarImageView.setVisibility(View.VISIBLE);
            captionTextView.setText(unit.getText());
            mcurrentCaptionIndex = index;
        }
    }

    /**
     * Captions may show in every transcript mode except "no-subtitles".
     */
    private Boolean canCaptionVisible() {
        String transcriptMode = getActivityConfig().getDifficultyLevels()
                .getDefaults().getTranscriptDisplayMode();
        return !transcriptMode.equals("no-subtitles");
    }

    public void updateTimestamp() {
        int seconds = (videoView.getCurrentPosition() / 1000);
        updateTimestamp(seconds);
    }

    /**
     * Formats as minutes and zero-padded seconds, e.g. 125 becomes "2:05".
     */
    public void updateTimestamp(int seconds) {
        int mins = seconds / 60;
        seconds = seconds % 60;
        timeLabel.setText(String.format("%d:%02d", mins, seconds));
    }

    public void setupNextSegment() {

        // Continues from where the last segment stopped, the previous end in ms.
        videoView.seekTo(mCurrentSegmentEnd);

        // Timestamps are in seconds and become ms here, e.g. 12.5 gives 12500; setupQuiz runs
        // first so the buttons are ready before the segment plays.
        if (!(sortedQuiz.size() == 0)) {
            currentQuizQuestion = sortedQuiz.get(0);
            setupQuiz();
            mCurrentSegmentStart = (int) (currentQuizQuestion
                    .getStartTimestamp() * 1000);
            mCurrentSegmentEnd = (int) (currentQuizQuestion.getEndTimestamp() * 1000);

            mDuration = currentQuizQuestion.getEndTimestamp();
        } else {

            // The last stretch runs from the final question's end to the video's end; with no
            // questions at all currentQuizQuestion is null and the start is left unchanged.
            try {
                mCurrentSegmentStart = (int) (currentQuizQuestion
                        .getEndTimestamp() * 1000);
            } catch (NullPointerException e) {

            }
            mCurrentSegmentEnd = videoView.getDuration();

            // The whole video length in seconds, e.g. 95000 ms becomes 95.0.
            mDuration = ((double) mCurrentSegmentEnd) / 1000;
            hideQuiz();
        }
        // Keeps a question end past the video length from exceeding the real duration.
        mCurrentSegmentEnd = Math.min(mCurrentSegmentEnd,
                videoView.getDuration());
        // Resets the baseline so the seek above is not counted as watched time.
        mPreviousTimestamp = videoView.getCurrentPosition();
        // The secondary bar marks where the current segment will stop.
        seekBar.setSecondaryProgress(mCurrentSegmentEnd);

        // After the first play each new segment starts by itself.
        if (!mFirstPlay) {
            playVideo();
        }
    }

    /**
     * Resets grading state and rebinds the listeners that a wrong answer removed.
     */
    private void setupQuiz() {
        correct = false;
        setStrikes(0);
        mQuestionStartDate = null;

        mBtnAnswer1.setOnClickListener(this);
        mBtnAnswer1.setTag(false);
        mBtnAnswer2.setOnClickListener(this);
        mBtnAnswer2.setTag(false);
        mBtnAnswer3.setOnClickListener(this);
        mBtnAnswer3.setTag(false);
        mBtnAnswer4.setOnClickListener(this);
        mBtnAnswer4.setTag(false);

        questionText.setText(currentQuizQuestion.getQuestion());

        // The correct answer plus the incorrect ones, shuffled; buttons 1 to 3 are always filled,
        // so a question needs at least three answers or get(2) throws.
        ArrayList<String> answerList = new ArrayList<String>();
        answerList.add(currentQuizQuestion.getCorrect());
        Collections.addAll(answerList, currentQuizQuestion.getIncorrect());
        Collections.shuffle(answerList);

        mBtnAnswer1.setText(answerList.get(0));
        // Clears the correct or incorrect styling and icon left from the previous question.
        mBtnAnswer1.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer1.setTextColor(getResources().getColor(R.color.voxy_white));
        mBtnAnswer1.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                null);

        mBtnAnswer2.setText(answerList.get(1));
        mBtnAnswer2.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer2.setTextColor(getResources().getColor(R.color.voxy_white));
        mBtnAnswer2.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                null);

        mBtnAnswer3.setText(answerList.get(2));
        mBtnAnswer3.setBackgroundResource(R.drawable.btn_activity);
        mBtnAnswer3.setTextColor(getResources().getColor(R.color.voxy_white));
        mBtnAnswer3.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                null);

        // With only three answers, button 4 is hidden.
        if (answerList.size() > 3) {
            mBtnAnswer4.setVisibility(View.VISIBLE);
            mBtnAnswer4.setText(answerList.get(3));
            mBtnAnswer4.setBackgroundResource(R.drawable.btn_activity);
            mBtnAnswer4.setTextColor(getResources()
                    .getColor(R.color.voxy_white));
            mBtnAnswer4.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
        } else {
            mBtnAnswer4.setVisibility(View.GONE);
        }
        // The question stays hidden until its segment reaches the end.
        hideQuiz();
    }

    /**
     * Removing from an empty list throws, which is ignored, so this is harmless after the last
     * question.
     */
    public void nextSegment() {
        mQuestionNumber++;
        try {
            sortedQuiz.remove(0);
        } catch (Exception e) {

        }

        setupNextSegment();

        // If the video already completed and this was the last question, the activity ends here.
        if (sortedQuiz.isEmpty() && mVideoFinished) {
            endActivity();
        }
    }

    /**
     * Completion during a drag is ignored; onStopTrackingTouch handles the end case instead.
     */
    public void videoFinished() {
        if (mDragging) {
            return;
        }
        pauseVideo();
        // With questions left, seeking to the segment end and updating makes forcedUpdateProgress
        // show the pending quiz.
        if (sortedQuiz.size() > 0) {
            videoView.seekTo(mCurrentSegmentEnd);
            mVideoFinished = true;
            forcedUpdateProgress();
        } else {
            endActivity();
        }
    }

    /**
     * Any view other than the video area, play or loop button is treated as an answer button.
     */
    @Override
    public void onClick(View v) {

        if (v == videoLayout) {
            // During first play a tap starts playback and counts as a play tap; otherwise taps are
            // ignored while loading.
            if (mLoading || mFirstPlay) {
                if (mFirstPlay) {
                    mPlayTaps++;
                    toggleMovie();
                    showControl();
                }
                return;
            }
            toggleControlShown();
        } else if (v == playButton) {
            // A tap counts as pause when playing, repeat when paused at the segment end, and play
            // otherwise.
            if (videoView.isPlaying()) {
                mPauseTaps++;
            } else {
                if (videoView.getCurrentPosition() >= mCurrentSegmentEnd) {
                    mRepeatTaps++;
                } else {
                    mPlayTaps++;
                }
            }
            toggleMovie();
            showControl();
        } else if (v == loopButton) {
            // The tint marks looping as on; the plain icon marks it as off.
            mLoopIndefinitely = !mLoopIndefinitely;
            mLoopTaps++;
            if (!mLoopIndefinitely) {
                loopButton.setImageResource(R.drawable.video_loop);
            } else {
                Drawable loop = getResources().getDrawable(R.drawable.video_loop);
                loop.setColorFilter(getResources().getColor(R.color.primary),
                        PorterDuff.Mode.MULTIPLY);
                loopButton.setImageDrawable(loop);
            }
            showControl();
        } else {
            gradeQuiz(v);
        }
    }

    /**
     * The pressed button is disabled while it is graded and enabled again at the end.
     */
    public void gradeQuiz(View pressedButton) {

        Button btn = (Button) pressedButton;
        btn.setEnabled(false);

        // Once a first-try correct answer sets correct, further taps are not graded.
        if (correct == false) {
            setStrikes(getStrikes() + 1);

            if (btn.getText().toString().equals(currentQuizQuestion.getCorrect())) {
                // Only a right answer on the first strike counts as correct.
                if (getStrikes() <= 1) {
                    correctCount++;
                    correct = true;
                }

                highlightCorrectAnswer();

                mQuestionEndDate = new Date();
                mQuestionDelaying = true;
                // endQuestion runs after 500 ms and advances to the next segment.
                mHandler.postDelayed(mPostQuizDelay, 500);
            } else {
                Drawable crossDrawable = getResources().getDrawable(
                        R.drawable.ic_incorrect);
                crossDrawable.setColorFilter(
                        getResources().getColor(R.color.alpha_50),
                        PorterDuff.Mode.MULTIPLY);
                btn.setBackgroundResource(R.drawable.btn_incorrect);
                btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        crossDrawable, null);
                btn.setTag(true);
                incorrectCount++;

                // When the strike count is above zero, all answer buttons are unbound and the
                // right answer is shown before moving on.
                if (getStrikes() > 0) {
                    mBtnAnswer1.setOnClickListener(null);
                    mBtnAnswer2.setOnClickListener(null);
                    mBtnAnswer3.setOnClickListener(null);
                    mBtnAnswer4.setOnClickListener(null);

                    highlightCorrectAnswer();

                    mQuestionEndDate = new Date();
                    mQuestionDelaying = true;
                    mHandler.postDelayed(mPostQuizDelay, 500);
                }
            }
        }

        btn.setEnabled(true);
    }

    /**
     * Missing dates fall back to now so the event always has both times.
     */
    private void endQuestion() {
        mQuestionDelaying = false;
        if (mQuestionStartDate == null) {
            mQuestionStartDate = new Date();
        }
        if (mQuestionEndDate == null) {
            mQuestionEndDate = new Date();
        }
        // isAdded ensures getActivity is available for the event; nextSegment runs either way.
        if(this.isAdded()){
            VoxyApiHelper.INSTANCE.fireVideoSegmentEvent(new UserEventVideoSegment(
                mWatchedDuration, mScrubberDuration, mDuration, mPlayTaps,
                mPauseTaps, mRepeatTaps, mLoopTaps, mScrubberTaps, sdf
                .format(mQuestionStartDate), sdf
                .format(mQuestionEndDate), (int) ((mQuestionEndDate
                .getTime() - mQuestionStartDate.getTime()) / 1000),
                mQuestionNumber, correct, mStartTime,
                resourceHelper.getId(), resourceHelper.getType(),
                mSection, getActivity()));
        }

        nextSegment();
    }

    /**
     * Ensures the host is told of completion only once.
     */
    private boolean isActivityFinished = false;

    /**
     * Several paths can reach this: nextSegment, videoFinished and the end of a drag.
     */
    private void endActivity() {
        if (isActivityFinished) {
            return;
        }

        try {
            ActivityCompleteInfo info = new ActivityCompleteInfo(
                    mWatchedDuration, mScrubberDuration, mDuration,
                    mRepeatTaps, mLoopTaps, mPlayTaps, mPauseTaps,
                    mScrubberTaps);
            ((ActivityHandler) getActivity()).finishCurrentActivity(correctCount,
                    incorrectCount, getActivityType(), info);
            isActivityFinished = true;
        } catch (NullPointerException e) {

        }
    }

    /**
     * The instruction text takes the caption area only in portrait, where it sits under the video.
     */
    public void showInstructions() {
        try {
            Configuration config = getActivity().getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                captionTextView.setText(R.string.video_question_instructions);
                avatarImageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * While paused the controls stay up; while playing they hide after the default timeout.
     */
    public void toggleControlShown() {
        if (controlView.getVisibility() == View.INVISIBLE) {
            if (videoView.isPlaying()) {
                showControl();
            } else {
                showControl(0);
            }
        } else {
            hideControl();
        }
    }

    public void showControl() {
        showControl(sDefaultTimeout);
    }

    /**
     * With 0 nothing is scheduled here, and any hide already pending is left in place.
     */
    public void showControl(int timeout) {
        controlView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        if (timeout != 0) {
            // Removing first restarts the countdown instead of stacking hides.
            mControlHandler.removeCallbacks(callback);
            mControlHandler.postDelayed(callback, timeout);
        }
    }

    private Runnable callback = new Runnable() {

        @Override
        public void run() {
            hideControl();
        }
    };

    public void hideControl() {
        controlView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.GONE);
    }

    /**
     * No-op with no questions; the start time is set only once per question since setupQuiz clears
     * it.
     */
    public void showQuiz() {
        if (sortedQuiz.isEmpty()) {
            return;
        }
        if (mQuestionStartDate == null) {
            mQuestionStartDate = new Date();
        }
        quizContainer.setVisibility(View.VISIBLE);
        Configuration config = getActivity().getResources().getConfiguration();
        // In portrait the quiz takes the space of the caption.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            captionView.setVisibility(View.GONE);
        }
    }

    public void hideQuiz() {
        quizContainer.setVisibility(View.GONE);
        Configuration config = getActivity().getResources().getConfiguration();
        // Captions return only in portrait and only if the transcript mode allows them.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT
                && canCaptionVisible()) {
            captionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the right answer by its text; if more than one button matches, the last wins, and with
     * no match nothing changes.
     */
    private void highlightCorrectAnswer() {
        Button correctButton = null;

        if (mBtnAnswer1.getText().toString()
                .equals(currentQuizQuestion.getCorrect())) {
            correctButton = mBtnAnswer1;
        }
        if (mBtnAnswer2.getText().toString()
                .equals(currentQuizQuestion.getCorrect())) {
            correctButton = mBtnAnswer2;
        }
        if (mBtnAnswer3.getText().toString()
                .equals(currentQuizQuestion.getCorrect())) {
            correctButton = mBtnAnswer3;
        }
        if (mBtnAnswer4.getText().toString()
                .equals(currentQuizQuestion.getCorrect())) {
            correctButton = mBtnAnswer4;
        }
        if (correctButton == null) {
            return;
        }

        Drawable checkDrawable = getResources().getDrawable(
                R.drawable.ic_correct);
        checkDrawable.setColorFilter(getResources().getColor(R.color.alpha_50),
                PorterDuff.Mode.MULTIPLY);
        correctButton.setBackgroundResource(R.drawable.btn_correct);
        correctButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                checkDrawable, null);
    }

    /**
     * Orders questions by end time, which is the order segments play in.
     */
    private class QuizComparator implements Comparator<Quiz> {

        @Override
        public int compare(Quiz lhs, Quiz rhs) {
            return Double.compare(lhs.getEndTimestamp(), rhs.getEndTimestamp());
        }
    }

    /**
     * Orders transcript lines by start time for updateCaption's scan.
     */
    private class CUnitComparator implements Comparator<CUnit> {

        @Override
        public int compare(CUnit lhs, CUnit rhs) {
            return Double.compare(lhs.getTime(), rhs.getTime());
        }
    }

    private class NameComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * The name's rank is the number of names sorting before it; ranks 0 and 2 get primary, 1 and 3
     * secondary, and 4 or more primary, e.g. {Ana, Ben, Cy} gives Ben rank 1.
     */
    private Drawable avatarImage(String name) {
        Drawable avatar;
        int count = nameSet.headSet(name).size();
        avatar = getResources().getDrawable(R.drawable.ic_convo_person);
        switch (count) {
            case 0:
                avatar.setColorFilter(
                        getResources().getColor(R.color.primary),
                        PorterDuff.Mode.MULTIPLY);
                break;
            case 1:
                avatar.setColorFilter(getResources()
                        .getColor(R.color.secondary), PorterDuff.Mode.MULTIPLY);
                break;
            case 2:
                avatar.setColorFilter(
                        getResources().getColor(R.color.primary),
                        PorterDuff.Mode.MULTIPLY);
                break;
            case 3:
                avatar.setColorFilter(getResources()
                        .getColor(R.color.secondary), PorterDuff.Mode.MULTIPLY);
                break;
            default:
                avatar.setColorFilter(
                        getResources().getColor(R.color.primary),
                        PorterDuff.Mode.MULTIPLY);
        }
        return avatar;
    }

    /**
     * Programmatic updates from the polling loop are ignored; only drags seek here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        if (!fromUser) {
            return;
        }

        // A drag cannot pass the segment end, e.g. end 30000 and drag to 41000 clamps to 30000 and
        // shows the quiz.
        if (progress >= mCurrentSegmentEnd) {
            seekBar.setProgress(mCurrentSegmentEnd);
            progress = mCurrentSegmentEnd;
            playButton.setImageResource(R.drawable.video_repeat_large);
            showQuiz();
        } else {
            if (videoView.isPlaying()) {
                playButton.setImageResource(R.drawable.video_pause_large);
            } else {
                playButton.setImageResource(R.drawable.video_play_large);
            }
        }
        videoView.seekTo(progress);

        updateCaption();
        updateTimestamp();
    }

    /**
     * Records the drag's start value for the scrubber distance and ends the first-play state.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mDragging = true;
        mFirstPlay = false;
        mScrubberTaps++;
        mPreviousScrubberValue = seekBar.getProgress();
        mControlHandler.removeMessages(FADE_OUT);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mDragging = false;
        // Adds the drag distance in seconds either way, e.g. 20000 to 8000 adds 12.0.
        mScrubberDuration += Math.abs((((double) seekBar.getProgress()) - ((double) mPreviousScrubberValue)) / 1000);
        // Resets the baseline so the jump is not counted as watched time.
        mPreviousTimestamp = seekBar.getProgress();
        // Released at the segment end, playback stays paused with the controls up; the activity
        // ends only when the video is over and no questions remain.
        if (seekBar.getProgress() >= mCurrentSegmentEnd) {
            pauseVideo();
            showControl(0);
            if (mVideoFinished
                    || videoView.getCurrentPosition() >= videoView
                    .getDuration()) {
                if (sortedQuiz.size() == 0) {
                    endActivity();
                }
            }
        } else {
            showControl();
        }
    }
}
