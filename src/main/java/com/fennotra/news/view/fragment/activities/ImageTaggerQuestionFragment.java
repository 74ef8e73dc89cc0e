/*
 * Runs one image-tagging question: it shows a word with its definition and audio, lays tappable
 * hotspot regions over a picture once the picture has been measured, and judges the first press on
 * the picture. Arguments or saved state supply the word, the strike limit and the resource id.
 * onCreateView binds the text and starts preparing the audio in the background, and
 * onActivityCreated waits for layout before placing the hotspots. onTouch decides the outcome,
 * then the hide and finish runnables, posted on a handler, reveal the bottom word panel and report
 * the result to the parent ImageTaggerFragment. The finishing flag, start time and strike limit
 * are saved, so a question recreated after it has been decided goes straight to reporting.
 */
package com.fennotra.news.view.fragment.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.model.HotSpot;
import com.fennotra.news.model.VoxyString;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to its own audio buttons for clicks, to the picture and hotspot views for touches, and
 * to the media player for preparation.
 */
public class ImageTaggerQuestionFragment extends VoxyFragment implements
        View.OnClickListener, View.OnTouchListener, MediaPlayer.OnPreparedListener {

    private View wordWrapper, wordWrapperBottom, imageWrapper, check;
    private RelativeLayout image = null;
    /**
     * Maps a hotspot key to every view inflated for it, since one key can have several regions on
     * the picture.
     */
    private HashMap<String, ArrayList<View>> spots = new HashMap<String, ArrayList<View>>();
    private Handler mHandler = new Handler();
    /**
     * Starts at 1 but is always overwritten in onCreate, from the arguments or from saved state.
     */
    private int strikesAllowed = 1;
    /**
     * Not saved with the instance state, so the count of misses restarts at zero when the fragment
     * is recreated.
     */
    private int strikes;
    private VoxyString testString;
    private ResourceHelper resourceHelper;
    private ImageButton audioButton;
    private MediaPlayer mediaPlayer;
    private boolean isAudioPrepared;
    private boolean isCorrect = false;
    /**
     * Set once the answer is decided and saved, so a recreated fragment skips the question and
     * only reports.
     */
    private boolean isFinishing;
    protected long endTime;
    private long startTime = 0L;
    /**
     * Lets only one press be judged at a time: every counted ACTION_DOWN clears it, and only a
     * miss below the strike limit sets it again.
     */
    private boolean enabled;

    /**
     * Passes the word, the result and both timestamps to the parent; any exception thrown while
     * doing so is caught and dropped.
     */
    private Runnable finish = new Runnable() {

        @Override
        public void run() {
            try {
                ((ImageTaggerFragment) getParentFragment()).endWord(testString,
                        isCorrect, startTime, endTime);
            } catch (Exception e) {

            }
        }
    };
    /**
     * Hides the top word panel, fades the bottom one from alpha 0 to 1 over 1000 ms, and schedules
     * finish 2000 ms later.
     */
    private Runnable hide = new Runnable() {

        @Override
        public void run() {
            wordWrapper.setVisibility(View.GONE);
            ValueAnimator anim1 = ObjectAnimator.ofFloat(wordWrapperBottom,
                    "alpha", new float[] { 0, 1 });
            anim1.setDuration(1000);
            // Reuses the animator set after cancelling anything it is still running, and creates
            // it only the first time.
            if (set != null) {
                set.cancel();
            } else {
                set = new AnimatorSet();
            }
            set.playTogether(anim1);
            set.start();
            wordWrapperBottom.setVisibility(View.VISIBLE);
            isFinishing = true;
            mHandler.postDelayed(finish, 2000);
        }
    };
    protected AnimatorSet set;

    /**
     * The argument keys written here are the ones onCreate reads back, and the resource id is read
     * only from here.
     */
    public static ImageTaggerQuestionFragment newInstance(VoxyString string,
            int strikes, String res) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("string", string);
        bundle.putInt("strikes", strikes);
        bundle.putString("resId", res);
        ImageTaggerQuestionFragment frag = new ImageTaggerQuestionFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public String getFragmentName() {
        // Needs an attached host activity that is an ActivityHandler.
        return "Picture Perfect - Tagger -"
                + ((ActivityHandler) getActivity()).getGAName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("strikes", strikesAllowed);
        // Saves the word as Gson JSON, which onCreate parses back with the same class.
        outState.putString("testString",
                new Gson().toJson(testString, VoxyString.class));
        outState.putLong("startTime", startTime);
        outState.putBoolean("isFinishing", isFinishing);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, but the resource helper is always built
        // from the argument resId because it is not saved.
        if (savedInstanceState != null) {
            strikesAllowed = savedInstanceState.getInt("strikes");
            testString = new Gson().fromJson(
                    savedInstanceState.getString("testString"),
                    VoxyString.class);
            startTime = savedInstanceState.getLong("startTime");
            isFinishing = savedInstanceState.getBoolean("isFinishing");
        } else {
            strikesAllowed = getArguments().getInt("strikes");
            testString = (VoxyString) getArguments().getSerializable("string");
        }
        resourceHelper = new ResourceHelper(getArguments().getString("resId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater
                .inflate(R.layout.image_tagger_question, container, false);
        wordWrapper = root.findViewById(R.id.wordWrapper);
        imageWrapper = root.findViewById(R.id.imageWrapper);

        wordWrapperBottom = root.findViewById(R.id.wordWrapperBottom);
        check = root.findViewById(R.id.check);
        ImageView iv = (ImageView) root.findViewById(R.id.image);
        resourceHelper.setImgPreview(iv);
        ((TextView) root.findViewById(R.id.keyword)).setText(testString.getText());
        ((TextView) root.findViewById(R.id.keywordBottom)).setText(testString
                .getText());
        ((TextView) root.findViewById(R.id.definition)).setText(testString
                .getDefinition());

        audioButton = (ImageButton) root.findViewById(R.id.audioButton);
        ImageButton button2 = (ImageButton) root
                .findViewById(R.id.audioButtonBottom);

        button2.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        // The top audio button stays disabled until onPrepared runs; the bottom button is enabled,
        // but onClick ignores it until preparation finishes.
        isAudioPrepared = false;
        audioButton.setEnabled(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        // If setting the source or preparing throws, the error is ignored and the top audio button
        // stays disabled.
        try {
            mediaPlayer.setDataSource(resourceHelper
                    .getAudioUrlForString(testString));
            mediaPlayer.prepareAsync(); // prepare async to not block main
                                        // thread
        } catch (Exception e) {

        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A question that was already decided before recreation shows nothing new and reports
        // after 1000 ms.
        if (isFinishing) {
            getView().postDelayed(finish, 1000);
        } else {
            // Keeps a restored start time, so the measured duration covers the whole time across
            // recreations.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            image = (RelativeLayout) imageWrapper;
            image.setOnTouchListener(this);
            // Hotspot sizes depend on the measured picture size, so placement waits for a layout
            // pass with a nonzero height, and the listener then removes itself so the hotspots are
            // added only once.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (image.getMeasuredHeight() > 0) {
                        addHotSpots();
                        ViewTreeObserver obs = image.getViewTreeObserver();

                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            };
            image.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            enabled = true;
        }
    }

    /**
     * Only hotspots whose key equals the tested word's key are placed on the picture.
     */
    protected void addHotSpots() {
        for (HotSpot hotSpot : resourceHelper.getHotspots()) {
            if (hotSpot.getKey().equals(testString.getKey())) {
                addHotSpotToImage(hotSpot);
            }
        }
    }

    /**
     * Corners are fractions of the picture size. For example, with ul (0.2, 0.1), lr (0.5, 0.4)
     * and a 400x300 picture, the region is 120x90 at left 80, top 30.
     */
    private void addHotSpotToImage(HotSpot hotSpot) {
        int h = image.getMeasuredHeight();
        int w = image.getMeasuredWidth();

        View otherHotspot;

        double heightPercent = hotSpot.getLr().getY()
                - hotSpot.getUl().getY();
        double widthPercent = hotSpot.getLr().getX()
                - hotSpot.getUl().getX();
        double leftOffset = hotSpot.getUl().getX() * w;
        double topOffset = hotSpot.getUl().getY() * h;
        LayoutInflater usableInflater = (LayoutInflater) image.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        otherHotspot = usableInflater.inflate(
                R.layout.question_hotspot, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w * widthPercent),
                (int) (h * heightPercent));
        otherHotspot.setTag(hotSpot.getKey());
        otherHotspot.setFocusable(true);
        otherHotspot.setClickable(true);
        otherHotspot.setFocusableInTouchMode(true);
        otherHotspot.setOnTouchListener(this);
        // Creates the key's list on first use, so a key with several hotspots collects all of
        // them.
        if (spots.get(hotSpot.getKey()) == null) {
            spots.put(hotSpot.getKey(), new ArrayList<View>());
        }
        spots.get(hotSpot.getKey()).add(otherHotspot);
        lp.topMargin = (int) topOffset;
        lp.leftMargin = (int) leftOffset;
        image.addView(otherHotspot, lp);
    }

    /**
     * Both audio buttons replay the word once it is prepared; errors from start are ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (isAudioPrepared) {
                mediaPlayer.start();
            }
        } catch (Exception e) {

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only a press while enabled is judged, and clearing enabled at once blocks other presses
        // until this one is resolved.
        if (event.getAction() == MotionEvent.ACTION_DOWN && enabled) {
            enabled = false;
            // A press on the picture itself counts as a miss and draws an incorrect mark there.
            if (v.getId() == R.id.imageWrapper) {
                float offsetX = event.getX();
                float offsetY = event.getY();

                ImageView striker = new ImageView(getActivity());
                striker.setImageResource(R.drawable.ic_incorrect);
                striker.setColorFilter(
                        getResources().getColor(R.color.btn_incorrect_pressed),
                        PorterDuff.Mode.MULTIPLY);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                // Touch coordinates are relative to the pressed view, which is the picture here,
                // so the mark's top-left corner sits at the press point.
                lp.leftMargin = (int) offsetX;
                lp.topMargin = (int) offsetY;
                image.addView(striker, lp);
                strikes++;
                // With a limit of 2, the first miss re-enables touches and the second fails the
                // question; with a limit of 0 or 1, the first miss fails it.
                if (strikes >= strikesAllowed) {
                    wordWrapper.setBackgroundColor(getResources().getColor(
                            R.color.btn_incorrect_default));
                    isFinishing = true;
                    // On failure, hide runs after 2000 ms, so the result is reported about 4000 ms
                    // after the final miss.
                    mHandler.postDelayed(hide, 2000);
                    endTime = System.currentTimeMillis();
                    // After a failure, every region for the correct word is highlighted so the
                    // right answer is shown.
                    for (View v2 : spots.get(testString.getKey())) {
                        v2.setBackgroundResource(R.drawable.hotspot_focused);
                    }
                } else {
                    enabled = true;
                }
            } else {
                // A hotspot press is compared by the view tag set in addHotSpotToImage.
                if (v.getTag().equals(testString.getKey())) {
                    endTime = System.currentTimeMillis();
                    for (View v2 : spots.get(testString.getKey())) {
                        v2.setBackgroundResource(R.drawable.hotspot_focused);
                    }
                    isCorrect = true;
                    isFinishing = true;
                    check.setVisibility(View.VISIBLE);
                    // A correct press hides the panel almost at once, so finish runs about 2001 ms
                    // later.
                    mHandler.postDelayed(hide, 1);
                }
            }
        }
        // Returns false, so the view's normal touch handling still runs after this listener.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isAudioPrepared = true;
        audioButton.setEnabled(true);
    }

    /**
     * Releases the player with the view; clearing the flag stops onClick from starting it again.
     */
    @Override
    public void onDestroyView() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isAudioPrepared = false;
        super.onDestroyView();
    }
}
