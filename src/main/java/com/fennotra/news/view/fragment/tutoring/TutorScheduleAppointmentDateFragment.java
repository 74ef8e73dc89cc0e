/*
 * Builds a column of day buttons and tracks which are chosen. onCreateView reads the mode and
 * tutor from the arguments. setupDateButtons then creates one button per day, tagged with the
 * day's epoch milliseconds as a string, and setupDateButtonState paints the buttons from
 * mSelectedDates. Taps and a restored TutorAppointmentDataModel from the bus both change that set
 * and repaint. Submitting posts the chosen days as an AppointmentDate event, then moves on to the
 * start time when scheduling or pops the back stack when filtering.
 */
package com.fennotra.news.view.fragment.tutoring;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.squareup.otto.Subscribe;
import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.mixin.Utility;
import com.fennotra.news.model.Tutor;
import com.fennotra.news.model.TutorAppointmentDataModel;
import com.fennotra.news.model.TutorEvent;
import com.fennotra.news.view.fragment.VoxyFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Lets the user choose the day of a session. Each day is the start of that day in the user's time
 * zone, held as epoch milliseconds in a string. Scheduling allows one day, among the days on which
 * the chosen tutor is free; filtering allows several of the next two weeks.
 */
public class TutorScheduleAppointmentDateFragment extends VoxyFragment {

    /**
     * This is the length of the plain list: today and the 13 days after it.
     */
    private static final int DAYS_SHOWN = 14;

    private LinearLayout mDatesContainer;
    private Button mSubmitButton;

    // the selected dates, identified by button tag
    private final SortedSet<String> mSelectedDates = new TreeSet<String>();

    private boolean isUserSchedulingAppointment;
    private Tutor mSelectedTutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_date, container, false);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        isUserSchedulingAppointment = args.getBoolean(TutorScheduleAppointmentParentFragment.KEY_USER_IS_SCHEDULING_APPT, false);
        mSelectedTutor = (Tutor) args.getSerializable(TutorScheduleAppointmentParentFragment.KEY_USER_SELECTED_TUTOR);

        mDatesContainer = (LinearLayout) v.findViewById(R.id.container_dates);
        mSubmitButton = (Button) v.findViewById(R.id.btn_tutoring_date_submit);
        mSubmitButton.setOnClickListener(new SubmitButtonListener());

        // The set is a final field and outlives a destroyed view, so old picks are dropped before
        // new buttons are made.
        mSelectedDates.clear();
        setupDateButtons();
        setupDateButtonState();
        return v;
    }

    /**
     * Restores the dates chosen earlier from the shared filter model; when scheduling only one of
     * them, and only if that day can still be picked.
     */
    @Subscribe
    public void restoreTutorFilterRequestData(TutorAppointmentDataModel model) {
        // Ignored while this page is not visible or before its view exists.
        if (!getUserVisibleHint() || mDatesContainer == null) {
            return;
        }
        SortedSet<String> dates = model.getDate();
        if (dates != null) {
            mSelectedDates.clear();
            for (String date : dates) {
                if (isUserSchedulingAppointment) {
                    // Only days that have a button are kept. When scheduling, the first such day
                    // in the set's order wins and the rest are skipped.
                    if (mDatesContainer.findViewWithTag(date) != null) {
                        mSelectedDates.add(date);
                        break;
                    }
                } else if (mDatesContainer.findViewWithTag(date) != null) {
                    mSelectedDates.add(date);
                }
            }
        }
        // Runs even when the model holds no dates, so the buttons always reflect the current set.
        setupDateButtonState();
    }

    /**
     * One button per day: the tutor's free days when scheduling with a tutor, else the next two
     * weeks starting today.
     */
    private void setupDateButtons() {
        mDatesContainer.removeAllViews();
        SimpleDateFormat label = Utility.INSTANCE.getDateFormat("EEEE, MMMM d");
        // Today at 00:00. Tutor days before this are dropped, and the plain list starts here.
        Calendar today = startOfDay(Utility.INSTANCE.getCalendar());

        // A sorted set, so several free times on one day give a single button and the days come
        // out in order.
        SortedSet<Long> days = new TreeSet<Long>();
        if (isUserSchedulingAppointment && mSelectedTutor != null && mSelectedTutor.getTimes() != null) {
            // Tutor times are UTC; each is moved to the start of its day in the user's time zone.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (String time : mSelectedTutor.getTimes()) {
                try {
                    Calendar day = Utility.INSTANCE.getCalendar();
                    day.setTime(utc.parse(time));
                    // Moving to midnight happens after the UTC parse, so the day used is the one
                    // in the zone of the calendar from Utility. For example, in a zone five hours
                    // behind UTC, a time of 02:00 UTC falls on the previous day.
                    startOfDay(day);
                    if (!day.before(today)) {
                        days.add(day.getTimeInMillis());
                    }
                } catch (ParseException e) {
                    // A time that cannot be parsed is skipped; the other times still give their
                    // days.
                    e.printStackTrace();
                }
            }
        } else {
            Calendar day = (Calendar) today.clone();
            for (int i = 0; i < DAYS_SHOWN; i++) {
                days.add(day.getTimeInMillis());
                // Adding a calendar day rather than fixed millis rolls over month ends and keeps
                // each entry at the start of its day.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // One calendar is reused only to turn each day back into a label.
        Calendar day = Utility.INSTANCE.getCalendar();
        for (Long millis : days) {
            day.setTimeInMillis(millis);
            Button b = new Button(getActivity());
            b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The tag is the key matched against mSelectedDates and against the model's dates.
            b.setTag(String.valueOf(millis));
            b.setText(label.format(day.getTime()));
            b.setOnClickListener(new DateButtonListener());
            mDatesContainer.addView(b);
        }
    }

    private static Calendar startOfDay(Calendar calendar) {
        // Changes the given calendar in place and returns it, so callers can both chain the call
        // and keep using the same object.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Selected days use the primary colour and a check mark; the others the content colour.
     */
    private void setupDateButtonState() {
        for (int i = 0; i < mDatesContainer.getChildCount(); i++) {
            Button b = (Button) mDatesContainer.getChildAt(i);
            boolean selected = mSelectedDates.contains(b.getTag().toString());
            b.setSelected(selected);
            int color = ContextCompat.getColor(b.getContext(), selected ? R.color.primary : R.color.font_content_color);
            b.setTextColor(color);
            // Unselected buttons still carry the check mark, tinted white.
            setCheckmarkDrawable(b, selected ? color : ContextCompat.getColor(b.getContext(), android.R.color.white));
        }
        // Scheduling needs a day; a filter without days means any day.
        mSubmitButton.setEnabled(!mSelectedDates.isEmpty() || !isUserSchedulingAppointment);
    }

    private void setCheckmarkDrawable(Button button, int color) {
        // mutate gives this button its own drawable state, so the tint does not reach other users
        // of the same resource.
        Drawable drawable = ContextCompat.getDrawable(button.getContext(), R.drawable.ic_correct).mutate();
        drawable.clearColorFilter();
        // MULTIPLY scales the icon's colours by the tint.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public String getFragmentName() {
        return "Tutoring - Date";
    }

    private class DateButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String date = v.getTag().toString();
            if (isUserSchedulingAppointment) {
                // only one day at a time
                mSelectedDates.clear();
                mSelectedDates.add(date);
            } else if (!mSelectedDates.remove(date)) {
                mSelectedDates.add(date);
            }
            setupDateButtonState();
        }
    }

    private class SubmitButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This guard matches the disabled state of the button.
            if (isUserSchedulingAppointment && mSelectedDates.isEmpty()) {
                return;
            }
            TutorEvent.AppointmentDate event = new TutorEvent.AppointmentDate();
            // A copy is posted, so later taps here do not change what listeners received.
            event.setAppointmentDate(new TreeSet<String>(mSelectedDates));
            BusProvider.INSTANCE.post(event);

            if (isUserSchedulingAppointment) {
                // on to the start time
                BusProvider.INSTANCE.post(new TutorEvent.AppointmentScheduleButtonClickEvent(v.getId(), true));
            } else {
                // back to the filter
                getFragmentManager().popBackStack();
            }
        }
    }
}
