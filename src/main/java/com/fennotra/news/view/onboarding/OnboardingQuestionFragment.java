/*
 * Shows one onboarding questionnaire step as a grid of selectable cards, either goals or interests
 * depending on the goals flag, and hands the chosen ids to FueActivity. Each grid row toggles its
 * own tag and plays a flip animation on click, then calls onCheckedChanged, which keeps the shared
 * keys list in step and enables the next button only while that list is non-empty. Both adapters
 * redraw each row's check mark from keys, so keys is the single record of selection across view
 * recycling and, through the saved bundle, across recreation. setGoals must be called before
 * onCreateView, since the flag picks the adapter and header only there.
 */
package com.fennotra.news.view.onboarding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.model.FueGoalElement;
import com.fennotra.news.model.FueInterestElement;
import com.fennotra.news.view.activity.FueActivity;
import com.fennotra.news.view.custom.OnboardingFlip3dAnimation;
import com.fennotra.news.view.fragment.VoxyFragment;
import com.fennotra.news.view.fragment.fue.VoxyFueDialog;

import java.util.ArrayList;
import java.util.List;

public class OnboardingQuestionFragment extends VoxyFragment implements View.OnClickListener {

    /**
     * Selects goals mode (true) or interests mode (false); read by the view, title, analytics,
     * submit and help-dialog paths, and saved across recreation.
     */
    private boolean goals = true;
    private View nextButton;
    /**
     * Selected goal ids or interest keys in click order, with no duplicates; both adapters read it
     * and onClick sends it as-is to the activity.
     */
    ArrayList<String> keys = new ArrayList<>();

    public OnboardingQuestionFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public String getFragmentName() {
        return (goals ? "Onboarding Goals" : "Onboarding Interests");
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fue_third, container, false);
        GridView gridview = (GridView) rootView.findViewById(R.id.gridList);
        nextButton = rootView.findViewById(R.id.button);
        // Selections restored from the bundle enable the button at once; a fresh fragment starts
        // with it disabled.
        nextButton.setEnabled(keys.size() > 0);
        if (!goals) {
            // The header text is replaced only when this layout has a header view; the goals path
            // leaves it as inflated.
            if (rootView.findViewById(R.id.header) != null) {
                ((TextView) rootView.findViewById(R.id.header)).setText(rootView.getContext().getString(R.string.onboarding_interests_header));
            }
            gridview.setAdapter(new OnboardingInterestsAdapter(rootView.getContext(), 0, AppController.Companion.get().cacheManager.getFue().getQuestionnaire().getInterests()));
        } else {
            gridview.setAdapter(new OnboardingGoalsAdapter(rootView.getContext(), 0, AppController.Companion.get().cacheManager.getFue().getQuestionnaire().getGoals()));
        }
        rootView.findViewById(R.id.button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring here runs before onCreateView, so a recreated fragment rebuilds the same
            // mode and check marks.
            goals = savedInstanceState.getBoolean("goals");
            keys = savedInstanceState.getStringArrayList("keys");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("goals", goals);
        outState.putStringArrayList("keys", keys);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks the activity to rebuild its options menu so this fragment's menu_onboarding items
        // appear.
        getActivity().supportInvalidateOptionsMenu();
        if (goals) {
            // Outside portrait the full header string becomes the title; in portrait the shorter
            // yourgoals or yourinterests string is used.
            if(getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                getActivity().setTitle(getActivity().getString(R.string.onboarding_goals_header));
            else
                getActivity().setTitle(getActivity().getString(R.string.yourgoals));
        } else if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            getActivity().setTitle(getActivity().getString(R.string.onboarding_interests_header));
        else
            getActivity().setTitle(getActivity().getString(R.string.yourinterests));
    }

    @Override
    public void onClick(View v) {
        // The label lists the selection, e.g. keys [a, b] give "[a, b]"; an empty list gives
        // "Skip".
        AppController.Companion.get().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Onboarding")
                .setAction("Onboading " + (goals ? "Goals" : "Interests") + " Progression")
                .setLabel((keys.size() > 0) ? keys.toString() : "Skip")
                .setValue(0)
                .build());
        // The host must be a FueActivity, otherwise the cast throws ClassCastException; keys goes
        // to the matching submit method for the current mode.
        if (goals)
            ((FueActivity) getActivity()).submitGoals(keys);
        else
            ((FueActivity) getActivity()).submitInterests(keys);
    }

    public void onCheckedChanged(View view) {
        // The name view's tag holds the element's id or key set in getView, while the row's own
        // tag is the checked flag that the adapter click handler has just flipped.
        String tag = (String) view.findViewById(R.id.txt_goal_name).getTag();
        if (tag != null) {
            if (view.getTag() != null) {
                // The contains check keeps keys duplicate-free: selecting a, then b, then a again
                // after deselecting it gives [b, a].
                if (!keys.contains(tag))
                    keys.add(tag);
            } else {
                keys.remove(tag);
            }
        }
        // Runs after every toggle, so deselecting the last item disables the button again.
        nextButton.setEnabled(keys.size() > 0);
    }

    public void setGoals(boolean goals) {
        this.goals = goals;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_onboarding, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item leads here and opens the same help dialog, titled with the current
        // activity title; true marks the selection as handled.
        FragmentManager fm = getFragmentManager();
        VoxyFueDialog voxyDialog;
        if (goals)
            voxyDialog = VoxyFueDialog.newInstance(getActivity().getTitle().toString(), getString(R.string.onboarding_goals_description));
        else
            voxyDialog = VoxyFueDialog.newInstance(getActivity().getTitle().toString(), getString(R.string.onboarding_interests_description));
        voxyDialog.show(fm, "voxy_dialog");
        return true;
    }

    private class OnboardingGoalsAdapter extends ArrayAdapter<FueGoalElement> implements View.OnClickListener {

        public OnboardingGoalsAdapter(Context context, int textViewResourceId, List<FueGoalElement> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Only freshly inflated rows get the click listener; recycled rows already carry it.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.onboarding_goal_row, null);
                row.setClickable(true);
                row.setTag(null);
                row.setOnClickListener(this);
            }
            FueGoalElement element = getItem(position);
            // This tag is overwritten below with true or null, so once getView returns the row tag
            // only means checked or unchecked.
            row.setTag(element);
            ((TextView) row.findViewById(R.id.txt_goal_name)).setText(element.getText());

            ((TextView)row.findViewById(R.id.txt_goal_name)).setTag(element.get_id());
            // Follows the nested image URL chain to the two-colour PNG and loads it asynchronously
            // with Picasso.
            Picasso.get().load(element.getImageUrls().getImageUrl().getPng().getTwoColor()).into(((ImageView) row.findViewById(R.id.img_goal_image)));
            // State is rebuilt from keys because a recycled row still carries the previous item's
            // tag and check mark.
            if (keys.contains(element.get_id())) {
                row.setTag(true);
                row.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
            } else {
                row.setTag(null);
                row.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
            }

            return row;
        }

        @Override
        public void onClick(final View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.checkImage);
            // Tints the check drawable with the primary colour in MULTIPLY mode before it is
            // flipped in or out.
            imageView.getDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

            // A non-null tag means checked: clearing it plays the flip with false, setting it
            // plays the flip with true.
            if (view.getTag() != null) {
                OnboardingFlip3dAnimation anim = new OnboardingFlip3dAnimation(imageView, false);
                view.findViewById(R.id.imageWrapper).startAnimation(anim);
                view.setTag(null);
            } else {
                view.setTag(true);
                OnboardingFlip3dAnimation anim = new OnboardingFlip3dAnimation(imageView, true);
                view.findViewById(R.id.imageWrapper).startAnimation(anim);
            }
            // Called after the tag flip, so onCheckedChanged reads the new state and adds or
            // removes this row's id.
            onCheckedChanged(view);
        }

    }

    /**
     * Works like the goals adapter, but interests are identified by getKey and load their image
     * from a single URL.
     */
    private class OnboardingInterestsAdapter extends ArrayAdapter<FueInterestElement> implements View.OnClickListener {

        public OnboardingInterestsAdapter(Context context, int textViewResourceId, List<FueInterestElement> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.onboarding_goal_row, null);
                row.setClickable(true);
                row.setTag(null);
                row.setOnClickListener(this);
            }
            FueInterestElement element = getItem(position);
            // Loads the interest image straight from its URL with Picasso, before the name text
            // and key tag are set.
            Picasso.get().load(element.getImageUrl()).into((ImageView) row.findViewById(R.id.img_goal_image));
            ((TextView) row.findViewById(R.id.txt_goal_name)).setText(element.getText());

            ((TextView)row.findViewById(R.id.txt_goal_name)).setTag(element.getKey());
            // As with goals, the check mark and row tag are rebuilt from keys on each bind, so
            // recycled rows show the right state.
            if (keys.contains(element.getKey())) {
                row.setTag(true);
                row.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
            } else {
                row.setTag(null);
                row.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
            }

            return row;
        }

        @Override
        public void onClick(final View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.checkImage);
            imageView.getDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

            // Same toggle as goals: the tag flips and the animation runs before onCheckedChanged
            // updates keys.
            if (view.getTag() != null) {
                OnboardingFlip3dAnimation anim = new OnboardingFlip3dAnimation(imageView, false);
                view.findViewById(R.id.imageWrapper).startAnimation(anim);
                view.setTag(null);
            } else {
                view.setTag(true);
                OnboardingFlip3dAnimation anim = new OnboardingFlip3dAnimation(imageView, true);
                view.findViewById(R.id.imageWrapper).startAnimation(anim);
            }
            onCheckedChanged(view);
        }

    }

}
