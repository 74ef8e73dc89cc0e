/*
 * Hosts the picture-tagging activity in one child container, which starts with
 * PreImageTaggerFragment. It then moves to the chooser grid, opens a question for each chosen
 * string and returns to the chooser after each answer. The lists from getCorrectKeys and
 * getIncorrectKeys record answered strings, and the chooser reads them to mark tiles. Progress is
 * the share of all strings answered, and finishActivity hands both lists to the hosting
 * ActivityHandler.
 */
package com.fennotra.news.view.fragment.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.mixin.Vars;
import com.fennotra.news.model.VoxyString;

public class ImageTaggerFragment extends VoxyActivityFragment
{
    private ResourceHelper resourceHelper;

    public static ImageTaggerFragment newInstance(String id)
    {
        Bundle arguments = new Bundle();
        ImageTaggerFragment fragment = new ImageTaggerFragment();
        arguments.putString("resId", id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getFragmentName()
    {
        return "Picture Perfect"+((ActivityHandler)getActivity()).getGAName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built in onCreate so the resource id is ready when onActivityCreated adds the first
        // child.
        resourceHelper = new ResourceHelper(getArguments().getString("resId"));

    }

    @Override
    public void onActivityCreated( final Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);

        // Only on first creation; after a restore the child manager brings back the current child,
        // which a new replace would discard.
        if(savedInstanceState == null)
        {
            // commitAllowingStateLoss lets the transaction run even after state is saved, at the
            // cost that it may not survive a restore.
            getChildFragmentManager().beginTransaction().replace(R.id.imagetagger_fragment_container, PreImageTaggerFragment.newInstance(resourceHelper.getId()), "pre_frag").commitAllowingStateLoss();
        }
    }

    @Override
    public View getActivityView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.image_tagger, container, false);
    }

    @Override
    public String getActivityDescription(Context context)
    {
        return context.getString(R.string.activity_imagetagger_description);
    }

    @Override
    public Vars.EActivityType getActivityType()
    {
        return Vars.EActivityType.IMAGETAGGER;
    }

    public void endPreActivity()
    {
        // Each chooser is a fresh instance, so its tiles are rebuilt from the current answer
        // lists.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.imagetagger_fragment_container, ImageTaggerChooserFragment.newInstance(resourceHelper.getId()), "chooser_fragment").commitAllowingStateLoss();
    }

    public void endWord(VoxyString string, boolean correct, long start, long end)
    {
        // The timing is stored on the string before it is filed, so both lists carry start and
        // end.
        string.setTiming(start, end);

        if (correct)
        {
            // The contains checks keep each string at most once per list, even if it is answered
            // again.
            if (!getCorrectKeys().contains(string))
                getCorrectKeys().add(string);
        }
        else
        {
            if (!getIncorrectKeys().contains(string))
                getIncorrectKeys().add(string);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        transaction.replace(R.id.imagetagger_fragment_container, ImageTaggerChooserFragment.newInstance(resourceHelper.getId()), "chooser_fragment");

        // Dividing by a double avoids integer division: 3 answered of 8 gives 0.375, so progress
        // 37, where int division would give 0.
        double total = getAllStrings().size();
        setProgress((int) (((getCorrectKeys().size() + getIncorrectKeys().size()) / total) * 100));

        // Committed after the progress update, so the new chooser and the progress value change
        // together.
        transaction.commitAllowingStateLoss();
    }

    public void startImageActivity(VoxyString tag)
    {
        // The question fragment receives the string, the current strike count and the resource id.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.imagetagger_fragment_container, ImageTaggerQuestionFragment.newInstance(tag, getStrikeCount(), resourceHelper.getId())).commitAllowingStateLoss();
    }

    public void finishActivity()
    {
        // A finish arriving while this fragment is not visible is ignored.
        if (isVisible())
        {
            ((ActivityHandler) getActivity()).finishCurrentActivity(getCorrectKeys(), getIncorrectKeys(), getActivityType());
        }
    }

    @Override
    public String[] getWordIds()
    {
        return null;
    }

}
