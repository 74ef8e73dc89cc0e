/*
 * Shows a congratulation dialog after a purchase, with tutor-specific text when tutorConversion is
 * set. The flag survives recreation through saved state. Each call-to-action button opens another
 * screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the host activity.
 */
package com.fennotra.news.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.view.activity.GuideActivity;
import com.fennotra.news.view.activity.TutoringActivity;

/**
 * Dialog displayed after a conversion to paid event
 */
public class PostConversionDialogFragment extends VoxyDialogFragment implements View.OnClickListener {

    /**
     * The caller sets this before showing the dialog; it is written to saved state so the tutor
     * text survives recreation.
     */
    public Boolean tutorConversion = false;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        outState.putBoolean("tutorConversion", tutorConversion);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // The restore is done in onCreateView rather than onCreate, so the flag is already set
        // before the branch below reads it.
        if ( savedInstanceState != null ) {
            tutorConversion = savedInstanceState.getBoolean("tutorConversion", false);
        }

        View retval = inflater.inflate(R.layout.post_conversion_dialog, container, false);

        retval.findViewById(R.id.mainCTA).setOnClickListener(this);
        retval.findViewById(R.id.altCTA).setOnClickListener(this);

        //hide the dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final String firstName = AppController.Companion.get().getPreferences().getFirstName();

        TextView congratTV = (TextView) retval.findViewById(R.id.congratulations);

        // Both branches build the greeting as the localized congratulation, then ", ", the first
        // name and "!". Only the tutor branch replaces the first bullet's title and text.
        if ( tutorConversion ) {
            TextView bulletTitleTV = (TextView) retval.findViewById(R.id.bulletTitle);
            TextView bulletTextTV = (TextView) retval.findViewById(R.id.bulletText);


            congratTV.setText(getString(R.string.paymentTutorConfirmationCongratulations) + ", " + firstName + "!");

            bulletTitleTV.setText(getString(R.string.paymentTutorConfirmationBullet1Title));
            bulletTextTV.setText(getString(R.string.paymentTutorConfirmationBullet1Text));

        } else {
            congratTV.setText(getString(R.string.paymentConfirmationCongratulations) + ", " + firstName + "!");
        }

        return retval;
    }

    @Override
    public void onClick( View v ) {

        final int viewId = v.getId();

        // Both buttons clear activities above their target if it is already in the task, then
        // finish the host. Any other view id does nothing.
        if ( viewId == R.id.mainCTA ) {
            //main button will take to tutoring
            Intent intent = new Intent(getActivity().getApplicationContext(), TutoringActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        } else if ( viewId == R.id.altCTA ) {
            //alternate button will take to the guide
            Intent intent = new Intent(getActivity().getApplicationContext(), GuideActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }

    }

    @Override
    public String getFragmentName() {
        // A fixed name that identifies this screen for the base class.
        return "PostConversion";
    }
}
