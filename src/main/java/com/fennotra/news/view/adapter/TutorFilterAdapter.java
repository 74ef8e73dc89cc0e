/*
 * Lists tutors for filtering. Each row has a photo, the name, bulleted lines for languages and
 * specialty, and a session count. Rows reuse a holder stored in the view's tag, and a null tutor
 * list shows as an empty list.
 */
package com.fennotra.news.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.model.Tutor;

import java.util.List;

public class TutorFilterAdapter extends BaseAdapter {
    private List<Tutor> mTutors;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    static private class ViewHolder {
        public ImageView photo;
        public TextView name;
        public TextView languages;
        public TextView specialty;
        public TextView sessions;
    }

    public TutorFilterAdapter(List<Tutor> tutors) {
        this.mTutors = tutors;
        this.mContext = AppController.Companion.get();
        mLayoutInflater = LayoutInflater.from(mContext);

    }

    @Override
    public int getCount() {
        return mTutors==null ? 0 : mTutors.size();
    }

    @Override
    public Object getItem(int i) {
        return mTutors.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Tutor tutor = (Tutor) getItem(i);
        ViewHolder holder;

        if(view == null) {
            view = mLayoutInflater.inflate(R.layout.adapter_tutor_filter_item, null);
            holder = new ViewHolder();

            holder.photo = (ImageView)view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.txt_tutoring_filter_name);
            holder.languages = (TextView) view.findViewById(R.id.txt_tutoring_filter_languages);
            holder.specialty = (TextView) view.findViewById(R.id.txt_tutoring_filter_specialty);
            holder.sessions = (TextView) view.findViewById(R.id.txt_tutoring_filter_sessions);
            view.setTag(holder);

        } else
            holder = (ViewHolder) view.getTag();

        holder.name.setText(tutor.getName());
        // &#8226; is the HTML bullet entity, so Html.fromHtml puts a bullet before the text; any
        // markup inside the languages or specialty value is interpreted as well.
        holder.languages.setText(Html.fromHtml("&#8226; " +tutor.getLanguages()));
        holder.specialty.setText(Html.fromHtml("&#8226; " + tutor.getSpecialty()));
        // The count is the length of the tutor's times array followed by the sessions string, so
        // three entries read as 3 and then that word; a null array clears the text so a recycled
        // row does not show another tutor's count.
        if (tutor.getTimes() != null)
            holder.sessions.setText(tutor.getTimes().length + " " +mContext.getString(R.string.sessions));
        else
            holder.sessions.setText("");

        // Picasso loads the tutor's mobile image into the photo view.
        Picasso.get()
                .load(tutor.getImageUrlMobile())
                .into(holder.photo);
        return view;
    }
}
