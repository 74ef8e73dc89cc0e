/*
 * Lists skills with a title, an icon to the left of the title and a percentage score, one row per
 * SkillsItem in the given list. Rows reuse a holder stored as the view's tag, and ids are derived
 * from position and reported as stable.
 */
package com.fennotra.news.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.view.fragment.SkillsMasterFragment;

import java.util.List;

public class SkillsMasterAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Must not be null, since getCount reads its size without a check.
     */
    List<SkillsMasterFragment.SkillsItem> mSkillsItem;

    public SkillsMasterAdapter(List<SkillsMasterFragment.SkillsItem> skills) {
        this.mSkillsItem = skills;
        this.mContext = AppController.Companion.get();
        mLayoutInflater = LayoutInflater.from(mContext);
    }


    @Override
    public int getCount() {
        return mSkillsItem.size();
    }

    @Override
    public Object getItem(int position) {
        return mSkillsItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position 3 gives id 3072; ids follow position, so they stay tied to the same skill only
        // while the list order does not change.
        return position * 1024;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SkillsMasterFragment.SkillsItem skillsItem = mSkillsItem.get(position);

        ParentViewHolder parentViewHolder;

        if (convertView == null) {

            convertView = mLayoutInflater.inflate(R.layout.adapter_skills_master_parent_item, parent, false);
            parentViewHolder = new ParentViewHolder();
            parentViewHolder.title = (TextView) convertView.findViewById(R.id.txt_skills_master_title);
            parentViewHolder.score = (TextView) convertView.findViewById(R.id.txt_skills_master_score);
            convertView.setTag(parentViewHolder);
        } else {
            parentViewHolder = (ParentViewHolder) convertView.getTag();
        }

        parentViewHolder.title.setText(skillsItem.mSkillTitle);
        // mSkillIcon is used as a drawable resource id and placed in the left slot, before the
        // title text.
        parentViewHolder.title.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(skillsItem.mSkillIcon), null, null, null);
        // A score of 75 shows as 75%.
        parentViewHolder.score.setText(skillsItem.mScore + "%");

        return convertView;
    }

    private class ParentViewHolder {
        TextView title;
        TextView score;
    }
}
