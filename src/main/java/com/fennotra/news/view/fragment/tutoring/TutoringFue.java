/*
 * Shows the first-time tutoring dialog: four step labels whose left icons are tinted with the
 * primary color, a title, and a button that dismisses the dialog.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennotra.news.R;
import com.fennotra.news.view.fragment.VoxyDialogFragment;

/**
 * Class to launch a Dialog Fragment for the Tutoring First Time Experience
 **/

public class TutoringFue extends VoxyDialogFragment implements
        View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each of the four labels below has its left drawable (index 0 of getCompoundDrawables)
        // multiplied by the primary color, so each label must define a left drawable.
        View view = inflater.inflate(R.layout.tutoring_tutoringfue, container, false);

        ((TextView)view.findViewById(R.id.txt_tutoring_fue_step_one)).getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
        ((TextView)view.findViewById(R.id.txt_tutoring_fue_step_two)).getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
        ((TextView)view.findViewById(R.id.txt_tutoring_fue_step_three)).getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
        ((TextView)view.findViewById(R.id.txt_tutoring_fue_step_four)).getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

        view.findViewById(R.id.button).setOnClickListener(this);
        // The title is set on the dialog from the tutorFue1 string resource.
        getDialog().setTitle(getString(R.string.tutorFue1));
        return view;
    }

    @Override
    public void onClick(View view) {
        // Any click routed here, which is only the layout's button, closes the dialog.
        dismiss();
    }

    @Override
    public String getFragmentName() {
        // Screen label returned to the base dialog fragment.
        return "Tutoring - Schedule Fue";
    }
}
