/*
 * Lists past appointments with their feedback: tutor name and photo, date, session length, topics
 * and a no-show marker. The stored time is parsed with a date-only pattern and shown again as
 * weekday, month, day and year. Rows are recycled through a holder kept in the view's tag, so the
 * marker is reset each time a row is bound.
 */
package com.fennotra.news.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.model.Appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TutorFeedbackAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<Appointment> mAppointment;
    /**
     * Display pattern: abbreviated weekday and month, day, a comma, then the four-digit year.
     */
    private final SimpleDateFormat niceDateFactory =
            Utility.INSTANCE.getDateFormat("EEE MMM dd, yyyy");
    /**
     * Date-only pattern; parse(String) reads only the leading text it needs, so a stored value
     * that continues with a time after the date still parses, to midnight of that day.
     */
    private final SimpleDateFormat dateFactory =
            Utility.INSTANCE.getDateFormat("yyyy-MM-dd");


    static private class ViewHolder {
        public ImageView photo;
        public TextView name;
        public TextView date;
        public TextView duration;
        public TextView topics;
        public TextView noShow;
    }

    public TutorFeedbackAdapter(List<Appointment> appointments) {
        this.mAppointment = appointments;

        this.mContext = AppController.Companion.get();
        mLayoutInflater = LayoutInflater.from(mContext);

    }

    @Override
    public int getCount() {
        return mAppointment==null ? 0 : mAppointment.size();
    }

    @Override
    public Object getItem(int i) {
        return mAppointment.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Appointment aAppointment = (Appointment) getItem(i);
        ViewHolder holder;

        if(view == null) {
            view = mLayoutInflater.inflate(R.layout.adapter_tutor_feedback_item, null);
            holder = new ViewHolder();
            holder.photo = (ImageView)view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.txt_tutoring_feedback_name);
            holder.date = (TextView) view.findViewById(R.id.txt_tutoring_feedback_date);
            holder.duration = (TextView) view.findViewById(R.id.txt_tutoring_feedback_duration);
            holder.topics = (TextView) view.findViewById(R.id.txt_tutoring_feedback_topics);
            holder.noShow = (TextView) view.findViewById(R.id.txt_tutoring_feedback_no_show);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        holder.name.setText(aAppointment.getTutor().getName());

        // When parsing fails the trace is printed and setText is skipped, so the date view keeps
        // its current text.
        Date date = null;
        try {
            date = dateFactory.parse(aAppointment.getTime());
            holder.date.setText(niceDateFactory.format(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        // The duration is the format argument of the minuteSession string resource.
        holder.duration.setText(String.format(mContext.getString(R.string.minuteSession), aAppointment.getDuration()));
        holder.topics.setText(aAppointment.getTopics());

        // Feedback may be absent; only a present feedback with no-show set reveals the marker, and
        // otherwise it is hidden so a reused row does not keep it.
        holder.noShow.setVisibility(View.GONE);
        // Null feedback and feedback with no-show false both leave the marker hidden.
        if (aAppointment.getTutorFeedback() != null) {
            if (aAppointment.getTutorFeedback().getNoShow()) {
                holder.noShow.setVisibility(View.VISIBLE);
            }
        }

        Picasso.get()
                .load(aAppointment.getTutor().getImageUrlMobile())
                .into(holder.photo);
        return view;
    }
}
