/*
 * Shows the end-of-round summary for a word-pop game as a dialog. The answers travel as JSON in
 * the fragment arguments and are parsed back into a list in onCreateView. That list drives the
 * rows, the tap handling and the totals of words, seconds and points. Tapping a row plays that
 * word's audio through one MediaPlayer that is kept across taps and released in onStop, and a
 * shimmer runs on the tapped word until playback starts. Next and the Back key dismiss the dialog
 * and notify the listener from setPostDialogEventListener, but only once that listener is set.
 */
package com.fennotra.news.view.fragment.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fennotra.news.R;
import com.fennotra.news.model.WordPopAnswer;
import com.fennotra.news.view.fragment.VoxyDialogFragment;
import com.fennotra.news.view.shimmer.Shimmer;
import com.fennotra.news.view.shimmer.ShimmerTextView;

import java.util.List;

public class BubbleGamePostDialog extends VoxyDialogFragment
{
    /**
     * Parsed from the arguments in onCreateView and shared by the adapter and the click handler,
     * so a list position means the same answer in both.
     */
    private List<WordPopAnswer> mResults;
    private Shimmer mShimmerAnimation;
    private OnPostDialogEventListener postDialogEventListener;
    private MediaPlayer mPlayer;
    /**
     * Position whose audio URL is loaded in mPlayer; -1 means none, so the first tap after
     * creation or onStop always sets a new data source.
     */
    private int mLastPositionTapped = -1;
    /**
     * Set to true only by the prepared callback and cleared whenever a new source is loaded, so
     * stop() is called only after a prepare has completed.
     */
    private boolean mPlayerPrepared = false;

    public static BubbleGamePostDialog newInstance(WordPopAnswer[] _results)
    {
        Bundle arguments = new Bundle();
        // The array is stored as a JSON string under "results"; onCreateView reads the same key
        // back as a List.
        arguments.putString("results", new Gson().toJson(_results));
        BubbleGamePostDialog _postActivityDialogContainerFragment = new BubbleGamePostDialog();
        _postActivityDialogContainerFragment.setArguments(arguments);
        return _postActivityDialogContainerFragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    public void onStop()
    {
        super.onStop();
        // The player exists only if a row was tapped; release frees it, and the fields are reset
        // so the next tap builds and loads a fresh player.
        if (mPlayer != null)
        {
            // Calling run() directly executes the block at once on the calling thread.
            new Runnable()
            {

                @Override
                public void run() {
                    mPlayer.release();
                    // a released player can't be reused, so a new one is created on the next tap
                    mPlayer = null;
                    mPlayerPrepared = false;
                    mLastPositionTapped = -1;
                }
            }.run();
        }
    }

    @Override
    public String getFragmentName()
    {
        return super.getFragmentName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View _view = inflater.inflate(R.layout.post_word_pop, container, false);
        mShimmerAnimation = new Shimmer();

        // The anonymous TypeToken subclass keeps the generic List<WordPopAnswer> type for Gson,
        // which a plain class literal would lose.
        mResults = new Gson().fromJson(getArguments().getString("results"), new TypeToken<List<WordPopAnswer>>()
        {}.getType());

        // The adapter receives mResults itself, so the rows and the click positions index one
        // list.
        ArrayAdapterItem arrayAdapter = new ArrayAdapterItem(getActivity(), R.layout.post_word_list_item, mResults);
        ListView mListView = (ListView) _view.findViewById(R.id.list);
        mListView.setAdapter(arrayAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                final WordPopAnswer _item = (WordPopAnswer) mResults.get(position);

                // Created lazily on the first tap, and again after onStop has released it; the
                // prepared listener is attached once per player.
                if (mPlayer == null)
                {
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            // Playback starts only here, after asynchronous preparation, and
                            // cancelling the shimmer at this point ends the loading effect when
                            // sound begins.
                            mPlayerPrepared = true;
                            if (mShimmerAnimation.isAnimating()) mShimmerAnimation.cancel();
                            mp.start();
                        }
                    });
                }

                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            }.run();

                            // For example, tapping row 2 twice: the first tap resets, sets row 2's
                            // URL and prepares; the second tap stops, skips the reload because the
                            // position matches, and prepares the same source again to replay it.
                            if (mPlayerPrepared) {
                                mPlayer.stop();
                            }

                            // A different row needs reset() first, because a data source can only
                            // be set on an idle player; the flag is cleared because the new source
                            // is not prepared yet.
                            if (mLastPositionTapped != position) {
                                mPlayerPrepared = false;

                                mPlayer.reset();
                                mPlayer.setDataSource(_item.getAudioURL());
                                mLastPositionTapped = position;
                            }

                            // Returns immediately; the sound starts in onPrepared, and until then
                            // the shimmer below shows the row as loading.
                            mPlayer.prepareAsync();
                            if (mShimmerAnimation.isAnimating()) mShimmerAnimation.cancel();
                            // The shimmer is bound to the tapped row's word view, so a previous
                            // row's animation is cancelled first.
                            mShimmerAnimation.start((ShimmerTextView)view.findViewById(R.id.string));
                        }
                        catch(Exception e) {
                            // On any failure the error is logged and the player is rebuilt from
                            // reset with this row's source; if that also throws, the tap silently
                            // does nothing.
                            try {
                                Crashlytics.logException(e);
                                mPlayer.reset();
                                mPlayer.setDataSource(_item.getAudioURL());
                                mLastPositionTapped = position;
                                mPlayer.prepareAsync();
                            } catch (Exception e2) {
                            }
                        }
                    }
                }.run();
            }
        });

        _view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Next has no effect until a listener is set; when one is set, the dialog is
                // dismissed before the listener is told.
                if(BubbleGamePostDialog.this.postDialogEventListener!=null)
                {
                    BubbleGamePostDialog.this.getDialog().dismiss();
                    BubbleGamePostDialog.this.postDialogEventListener.onNextClick();
                }
            }
        });

        // Durations are summed as whole numbers and divided by 1000 for display, e.g. 1500 and
        // 2300 give 3800, shown as 3.8.
        int _points = 0;
        int _time = 0;
        for(int i=0; i< mResults.size(); i++)
        {
            WordPopAnswer _item = mResults.get(i);
            _points += _item.getPoints();
            _time = (int) (_time + _item.getDuration());
        }

        ((TextView)_view.findViewById(R.id.learning)).setText(String.format(getResources().getString(R.string.post_pop_learned), mResults.size(), (float)_time/1000));
        ((TextView)_view.findViewById(R.id.points)).setText(String.format(getResources().getString(R.string.post_pop_points), _points));

        // Neither an outside touch nor ordinary cancel closes the dialog, so it leaves only
        // through Next or Back with a listener set.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back is consumed on both down and up so the default handling never runs; acting
                // only on ACTION_UP fires the listener once per press, and with no listener Back
                // does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if(BubbleGamePostDialog.this.postDialogEventListener!=null)
                        {
                            BubbleGamePostDialog.this.getDialog().dismiss();
                            BubbleGamePostDialog.this.postDialogEventListener.onBackTapped();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        return _view;
    }
    /**
     * Must be called for Next and Back to work.
     */
    public void setPostDialogEventListener(OnPostDialogEventListener postDialogEventListener)
    {
        this.postDialogEventListener = postDialogEventListener;
    }

    /**
     * Fills each row with the word, its definition, its duration in whole seconds and its points,
     * and sets an icon font on the clock and speaker views.
     */
    public class ArrayAdapterItem extends ArrayAdapter<WordPopAnswer> {

        Context mContext;
        int mLayoutResourceId;
        List<WordPopAnswer> mData = null;

        public ArrayAdapterItem(Context context, int layoutResourceId, List<WordPopAnswer> data) {
            super(context, layoutResourceId, data);

            this.mLayoutResourceId = layoutResourceId;
            this.mContext = context;
            this.mData = data;

            // The font asset is loaded once per adapter and reused for every row.
            font = Typeface.createFromAsset(mContext.getAssets(), "fonts/VoxyIcons-Regular.otf");
        }

        Typeface font;

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;

            // A recycled row is reused as it is; every field below is rewritten, so no stale text
            // from an earlier position remains.
            if(row == null)
            {
                // The context must be an Activity because of this cast.
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);
            }

            // The time label rounds up: 1200 gives ceil(1.2) = 2, shown as "2s", while an exact
            // 3000 shows "3s".
            WordPopAnswer item = mData.get(position);

            ((TextView)row.findViewById(R.id.clock)).setTypeface(font);
            ((TextView)row.findViewById(R.id.speaker)).setTypeface(font);
            ((TextView)row.findViewById(R.id.string)).setText(item.getWordString());
            ((TextView)row.findViewById(R.id.definition)).setText(item.getWordDefinition());
            ((TextView)row.findViewById(R.id.time)).setText(Math.round(Math.ceil((float)item.getDuration()/1000)) + "s");
            ((TextView)row.findViewById(R.id.points)).setText(String.format(getResources().getString(R.string.post_pop_points), item.getPoints()));

            return row;
        }
    }

    /**
     * Both callbacks fire after the dialog has already dismissed itself.
     */
    public interface OnPostDialogEventListener
    {
        public void onNextClick();
        public void onBackTapped();
    }
}
