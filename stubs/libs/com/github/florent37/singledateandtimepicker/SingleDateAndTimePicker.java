/*
 * Stand-in for florent37's SingleDateAndTimePicker (not served by the registry): a small working
 * replacement with only the members the app calls. Three wheels (day, hour, minute) pick a date;
 * each change is told to the listeners with the displayed text and the picked date.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {
    /**
     * Only 30 days are offered, starting at the min date's day, and setDefaultDate clamps any
     * other date onto the first or last of them; the library's day wheel spans far more days.
     */
    private static final int DAYS = 30;

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final NumberPicker day;
    private final NumberPicker hour;
    private final NumberPicker minute;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private int stepMinutes = 1;
    private Date minDate = new Date();
    private Calendar firstDay;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        day = new NumberPicker(context);
        hour = new NumberPicker(context);
        minute = new NumberPicker(context);
        hour.setMinValue(0);
        hour.setMaxValue(23);
        addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        addView(hour, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(minute, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        fillDays();
        fillMinutes();
        NumberPicker.OnValueChangeListener changed = (picker, oldValue, newValue) -> notifyChanged();
        day.setOnValueChangedListener(changed);
        hour.setOnValueChangedListener(changed);
        minute.setOnValueChangedListener(changed);
        setDefaultDate(minDate);
    }

    private void fillDays() {
        firstDay = Calendar.getInstance();
        firstDay.setTime(minDate);
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);
        String[] names = new String[DAYS];
        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM", Locale.getDefault());
        Calendar c = (Calendar) firstDay.clone();
        for (int i = 0; i < DAYS; i++) {
            names[i] = format.format(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        day.setDisplayedValues(null);
        day.setMinValue(0);
        day.setMaxValue(DAYS - 1);
        day.setDisplayedValues(names);
    }

    private void fillMinutes() {
        int count = 60 / stepMinutes;
        String[] names = new String[count];
        for (int i = 0; i < count; i++) names[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        minute.setDisplayedValues(null);
        minute.setMinValue(0);
        minute.setMaxValue(count - 1);
        minute.setDisplayedValues(names);
    }

    public Date getDate() {
        Calendar c = (Calendar) firstDay.clone();
        c.add(Calendar.DAY_OF_MONTH, day.getValue());
        c.set(Calendar.HOUR_OF_DAY, hour.getValue());
        c.set(Calendar.MINUTE, minute.getValue() * stepMinutes);
        return c.getTime();
    }

    private void notifyChanged() {
        Date date = getDate();
        String displayed = new SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault()).format(date);
        for (OnDateChangedListener l : listeners) l.onDateChanged(displayed, date);
    }

    public void setStepMinutes(int minutes) {
        stepMinutes = Math.max(1, minutes);
        fillMinutes();
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date date) {
        minDate = date;
        fillDays();
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    /** Shows the given date on the wheels (within the days offered) and tells the listeners. */
    public void setDefaultDate(Date date) {
        long days = (date.getTime() - firstDay.getTimeInMillis()) / 86_400_000L;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        day.setValue((int) Math.max(0, Math.min(DAYS - 1, days)));
        hour.setValue(c.get(Calendar.HOUR_OF_DAY));
        minute.setValue(c.get(Calendar.MINUTE) / stepMinutes);
        notifyChanged();
    }
}
