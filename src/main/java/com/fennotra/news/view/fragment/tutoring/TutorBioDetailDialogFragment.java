package com.fennotra.news.view.fragment.tutoring;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fennotra.news.R;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.view.fragment.VoxyDialogFragment;

/**
 * Dialog which displays the full bio of a tutor.
 */
public class TutorBioDetailDialogFragment extends VoxyDialogFragment {

    // constants
    public static final String KEY_TUTOR = "KEY_TUTOR";

    /**
     * The tutor shown in this dialog
     */
    private Tutor mTutor;

    /**
     * Empty constructor
     */
    public TutorBioDetailDialogFragment() {
    }

    /**
     * Called when the fragment is first created
     * @param savedInstanceState  Used to restore a saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Completely disables the popup's header.
     * @param savedInstanceState  Disregarded
     * @return Dialog  The built dialog menu without headers or actions.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Called when the fragment is being viewed in the UI
     * @param inflater  Inflater used to inflate layout
     * @param container  Parent container from which this view is inflated
     * @param savedInstanceState  Disregarded
     * @return View     The inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bind view and the data
        View v = inflater.inflate(R.layout.dialog_fragment_tutor_bio_detail, container, false);
        // A tutor must be passed under KEY_TUTOR; the tutor's fields are read below without a null
        // check.
        mTutor = (Tutor)getArguments().getSerializable(KEY_TUTOR);

        // set state of the view layout
        TextView name = (TextView)v.findViewById(R.id.txt_tutor_bio_name);
        name.setText(mTutor.getName());
        TextView otherLangs = (TextView)v.findViewById(R.id.txt_tutor_bio_other_langs);
        // setTextView uses the text already in the layout as the bold caption, so each TextView
        // must hold its label before it is passed in.
        setTextView(otherLangs, mTutor.getLanguages());
        TextView specialty = (TextView)v.findViewById(R.id.txt_tutor_bio_specialty);
        setTextView(specialty,mTutor.getSpecialty());
        TextView bioBlurb = (TextView)v.findViewById(R.id.txt_tutor_bio_blurb);
        setTextView(bioBlurb,mTutor.getPersonal());

        // Build up a comma separated list for various proficiencies
        StringBuffer proficiencies = new StringBuffer();
        // The proficiency scores are read without a null check, so a null array would throw here.
        int[] proficiencyScores = mTutor.getProficiency();
        for(int score:proficiencyScores) {
            proficiencies.append(v.getContext().getString(getStringForScore(score)));
            proficiencies.append(", ");
        }
        if (proficiencies.length() > 0) {
            // This removes the last ", " separator. For example, scores {7, 4} give "Advanced,
            // Intermediate", using whatever strings those resources hold. An empty array leaves
            // the buffer empty, so nothing is deleted.
            proficiencies.delete(proficiencies.length()-2, proficiencies.length());
        }

        TextView levels = (TextView)v.findViewById(R.id.txt_tutor_bio_levels);
        setTextView(levels,proficiencies.toString());
        TextView nationality = (TextView)v.findViewById(R.id.txt_tutor_bio_nationality);
        setTextView(nationality, mTutor.getNationality());
        TextView teachExperience = (TextView)v.findViewById(R.id.txt_tutor_bio_teach_exp);
        setTextView(teachExperience, mTutor.getTeaching());
        TextView education = (TextView)v.findViewById(R.id.txt_tutor_bio_education);
        setTextView(education, mTutor.getEducation());
        TextView certification = (TextView)v.findViewById(R.id.txt_tutor_bio_certification);
        setTextView(certification, mTutor.getCertification() ? v.getResources().getString(R.string.yestext) :
                v.getResources().getString(R.string.notext));
        ImageView profilePhoto = (ImageView)v.findViewById(R.id.image);
        Picasso.get().load(mTutor.getImageUrlMobile()).into(profilePhoto);

        // return the view
        return v;
    }

    /**
     * Helper method that fills in bolded prefix to a prefix:data style view.
     * @param view  The view to set the text target
     * @param text  The data payload
     */
    private void setTextView(TextView view, String text){
        String data;
        // A null field shows only the caption, not the text "null".
        if(text != null)
            data = text;
        else
            data = "";
        // The caption comes from the view's current text, so calling this twice on the same view
        // would make the whole previous output the caption.
        SpannableStringBuilder styledText = new SpannableStringBuilder(view.getText().toString());
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,styledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(R.color.font_content_color_dark)), 0, styledText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.append(" ");
        styledText.append(data);
        view.setText(styledText);
    }

    /**
     * Returns a string resource id for a proficiency score.
     * @param score
     *          the score to query in which to get a string for
     *
     * @return int
     *          a string resource id for a proficiency score
     */
    private int getStringForScore(int score){
        // Scores from 2 to 7 map to levels from highest beginner up to advanced. Anything else,
        // including 1, 0, negative values or values above 7, falls back to beginner.
        if(score == 7) { return R.string.profAdv; }
        if(score == 6) { return R.string.profLowAdv; }
        if(score == 5) { return R.string.profHiInt; }
        if(score == 4) { return R.string.profInt; }
        if(score == 3) { return R.string.profLowInt;}
        if(score == 2) { return R.string.profHiBeg; }
        return R.string.profBeg;
    }

    /**
     * This fragment's name
     * @return Fragment name
     */
    @Override
    public String getFragmentName() {
        return "Tutoring - Bio Detail";
    }
}
