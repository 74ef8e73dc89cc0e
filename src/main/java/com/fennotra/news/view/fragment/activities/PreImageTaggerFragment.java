package com.fennotra.news.view.fragment.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.view.fragment.VoxyFragment;

/**
 * Intro of the picture-tagging activity: shows the picture with what to do, and on start hands
 * over to the word chooser of the parent ImageTaggerFragment.
 */
public class PreImageTaggerFragment extends VoxyFragment
{
    private ResourceHelper resourceHelper;

    public static PreImageTaggerFragment newInstance(String id)
    {
        Bundle arguments = new Bundle();
        PreImageTaggerFragment fragment = new PreImageTaggerFragment();
        arguments.putString("resId", id);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getFragmentName()
    {
        return "Picture Perfect - Intro -" + ((ActivityHandler) getActivity()).getGAName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pre_image_tagger, container, false);

        resourceHelper = new ResourceHelper(getArguments().getString("resId"));

        ((TextView) view.findViewById(R.id.pre_image_tagger_title)).setText(resourceHelper.getTitle());
        ((TextView) view.findViewById(R.id.pre_image_tagger_description))
                .setText(getString(R.string.activity_imagetagger_description));
        resourceHelper.setPhotoUrl((ImageView) view.findViewById(R.id.pre_image_tagger_image));

        view.findViewById(R.id.pre_image_tagger_start).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The intro only lives inside an ImageTaggerFragment.
                ((ImageTaggerFragment) getParentFragment()).endPreActivity();
            }
        });
        return view;
    }
}
