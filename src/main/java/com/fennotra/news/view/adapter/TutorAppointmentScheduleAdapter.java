/*
 * Lists appointments with the tutor's name and photo, a status label colored by status, the
 * appointment time reformatted for display and the session length. Each row parses the stored time
 * with one pattern and prints it with another; both formats come from Utility and are created once
 * per adapter. Rows are recycled through a holder, so every field that differs between
 * appointments is set again on every call.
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
import java.util.Calendar;
import java.util.List;

public class TutorAppointmentScheduleAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<Appointment> mAppointment;
    /**
     * Parses stored times written as a date, a literal T, then 24-hour time to the second.
     */
    private final SimpleDateFormat mSimpleDate =
            Utility.INSTANCE.getDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Display form: weekday, month, day, an at sign, then 12-hour time followed by the AM or PM
     * marker.
     */
    private final SimpleDateFormat mFormattedDate =
            Utility.INSTANCE.getDateFormat("EEE MMM dd @ h:mmaa");


    static private class ViewHolder {
        public TextView appointmentStatus;
        public View divider;
        public ImageView photo;
        public TextView name;
        public TextView date;
        public TextView duration;
    }

    public TutorAppointmentScheduleAdapter(List<Appointment> appointments) {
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
        // Every row reports id 0, so ids do not tell appointments apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Appointment aAppointment = (Appointment) getItem(i);

        ViewHolder holder;

        if(view == null) {
            // Inflated without a parent view.
            view = mLayoutInflater.inflate(R.layout.adapter_tutor_appointment_schedule_item, null);
            holder = new ViewHolder();

            holder.appointmentStatus = (TextView) view.findViewById(R.id.appointmentStatus);
            holder.divider = view.findViewById(R.id.divider);
            holder.photo = (ImageView)view.findViewById(R.id.image);
            holder.name = (TextView) view.findViewById(R.id.text1);
            holder.date = (TextView) view.findViewById(R.id.text2);
            holder.duration = (TextView) view.findViewById(R.id.text3);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }


        holder.name.setText(aAppointment.getTutor().getName());

        // Label text and background color are both looked up from the same status value, which
        // keeps them in step.
        holder.appointmentStatus.setText(Utility.INSTANCE.getTextForAppointmentStatus(aAppointment.getStatus(), mContext));
        holder.appointmentStatus.setBackgroundColor(Utility.INSTANCE.getColorForAppointmentStatus(aAppointment.getStatus(), mContext));
        // The divider shows for confirmed appointments only, so a recycled row does not keep it.
        holder.divider.setVisibility(aAppointment.getStatus().contains("confirmed") ? View.VISIBLE : View.GONE);

        // On a parse failure the trace is printed and the calendar keeps the time it held when it
        // was obtained, and that time is what the row shows.
        Calendar time = Utility.INSTANCE.getCalendar();
        try {
            time.setTime(mSimpleDate.parse(aAppointment.getTime()));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        holder.date.setText(mFormattedDate.format(time.getTime()));
        // The duration is the format argument of the minuteSession string resource.
        holder.duration.setText(String.format(mContext.getString(R.string.minuteSession), aAppointment.getDuration()));
        // Picasso loads the tutor's mobile image into the photo view asynchronously.
        Picasso.get()
                .load(aAppointment.getTutor().getImageUrlMobile())
                .into(holder.photo);
        return view;
    }
}
