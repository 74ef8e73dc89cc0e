/*
 * Shows one grid tile per distinct hotspot key of a resource, each marked by whether the parent
 * ImageTaggerFragment already holds that key's string as correct or incorrect. Only unanswered
 * tiles react to taps, and they pass the chosen string to the parent to open a question. When no
 * tile is left unanswered, the parent is asked to finish after two seconds, and that pending call
 * is removed when the view is destroyed. The parent fragment must be an ImageTaggerFragment, since
 * every use of it is cast.
 */
package com.fennotra.news.view.fragment.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.model.HotSpot;
import com.fennotra.news.model.VoxyString;
import com.fennotra.news.view.adapter.ImageTag;
import com.fennotra.news.view.adapter.ImageTaggerAdapter;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.util.ArrayList;

public class ImageTaggerChooserFragment extends VoxyFragment implements AdapterView.OnItemClickListener
{
    private ArrayAdapter simpleAdapter;
    private ResourceHelper resourceHelper;
    private Handler handler = new Handler();

    public static ImageTaggerChooserFragment newInstance(String id)
    {
        Bundle arguments = new Bundle();
        ImageTaggerChooserFragment fragment = new ImageTaggerChooserFragment();
        arguments.putString("resId", id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getFragmentName()
    {
        return "Picture Perfect - Picker -" +((ActivityHandler)getActivity()).getGAName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View _view = inflater.inflate(R.layout.image_tagger_chooser, container, false);

        resourceHelper = new ResourceHelper(getArguments().getString("resId"));

        setupAdapter(_view);

        return _view;
    }

    @Override
    public void onActivityCreated( final Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        // Drops a finish that is still pending, so it never calls the parent after this view is
        // gone.
        handler.removeCallbacks(finish);
        super.onDestroyView();
    }

    private void setupAdapter(View view)
    {
        ArrayList<ImageTag> imageTags = new ArrayList<ImageTag>();
        ArrayList<String> keys = new ArrayList<String>();
        // Precondition: this fragment is a child of ImageTaggerFragment, whose answer lists decide
        // each tile's state.
        ImageTaggerFragment fragment = (ImageTaggerFragment)getParentFragment();

        HotSpot[] hotspots = resourceHelper.getHotspots();
        // Stays true only if every tile is answered; with no hotspots at all it also stays true,
        // and finish is scheduled at once.
        Boolean allDone = true;
        for (HotSpot hotspot : hotspots)
        {
            // Several hotspots that share a key produce a single tile.
            if (!keys.contains(hotspot.getKey()))
            {
                keys.add(hotspot.getKey());

                // 0 marks an unanswered tile, 1 incorrect, 2 correct; correct is checked first, so
                // a string found in both lists shows as correct.
                int state = 0;

                ImageTag tag = new ImageTag();
                tag.string = findTextForKey(hotspot.getKey());

                if (fragment.getCorrectKeys().contains(tag.string))
                {
                    state = 2;
                }
                else if (fragment.getIncorrectKeys().contains(tag.string))
                {
                    state = 1;
                }
                else
                {
                    allDone = false;
                }

                tag.state = state;
                imageTags.add(tag);
            }
        }

        simpleAdapter = new ImageTaggerAdapter(view.getContext(), 0, imageTags);

        ((GridView)view.findViewById(android.R.id.list)).setAdapter(simpleAdapter);
        ((GridView)view.findViewById(android.R.id.list)).setOnItemClickListener(this);

        if (allDone)
        {
            // The fully answered grid stays on screen for 2000 ms before the parent finishes.
            handler.postDelayed(finish, 2000);
        }
    }

    private Runnable finish = new Runnable()
    {
        @Override
        public void run()
        {
            ((ImageTaggerFragment)getParentFragment()).finishActivity();
        }
    };

    /**
     * Linear scan returning the first string whose key matches, or null when none does.
     */
    private VoxyString findTextForKey(String key)
    {
        VoxyString _return = null;
        for(VoxyString _string: resourceHelper.getStrings())
        {
            if(_string.getKey().equals(key))
            {
                _return = _string;
                break;
            }
        }

        return _return;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
    {
        ImageTag tag = (ImageTag)parent.getItemAtPosition(position);
        // Taps on answered tiles are ignored, so each string can be asked at most once from this
        // grid.
        if (tag.state == 0)
            ((ImageTaggerFragment)getParentFragment()).startImageActivity(tag.string);
    }

}
