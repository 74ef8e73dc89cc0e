/*
 * Shows a gift landing page with the action bar hidden inside the first-use activity. Tapping the
 * call-to-action replaces the page with FueFirstFragment and shows the action bar again. The host
 * must be a FueActivity for both action bar calls.
 */
package com.fennotra.news.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.fennotra.news.R;
import com.fennotra.news.view.activity.FueActivity;
import com.fennotra.news.view.fragment.fue.FueFirstFragment;

/**
 * Samsung gift first-screen page asking to click on CTA
 *
 */
public class SamsungGiftFragment extends VoxyFragment {


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View retval = inflater.inflate(R.layout.samsung_gift, container, false);

        ( (FueActivity) getActivity() ).getSupportActionBar().hide();

        Button cta = (Button) retval.findViewById(R.id.cta);

        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // The transaction is never added to the back stack, so Back does not return to
                // this page.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentHolder, new FueFirstFragment());

                // The action bar is shown again after the commit, because this page hid it when
                // its view was created.
                transaction.commit();

                ( (FueActivity) getActivity() ).getSupportActionBar().show();
            }
        });


        return retval;
    }

}
