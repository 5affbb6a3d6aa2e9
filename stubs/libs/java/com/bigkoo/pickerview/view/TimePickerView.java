// Stand-in for Android-PickerView's TimePickerView (com.contrarywind:Android-PickerView is not on Maven Central):
// wheels for the year (1900-2100), month, day, hour, minute and second columns that setType turns on.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[] FIRST = {1900, 1, 1, 0, 0, 0};
    private static final int[] COUNT = {201, 12, 31, 24, 60, 60};
    private final NumberPicker[] pickers = new NumberPicker[6];
    private Calendar date;

    public TimePickerView(PickerOptions options) {
        super(options);
        for (int i = 0; i < 6; i++) {
            if (!options.type[i]) {
                continue;
            }
            // The day column always holds 1 to 31, whereas the library fits it to the chosen
            // month. Here returnData instead cuts a day past the month's end, so 31 with February
            // 2023 gives 28 February.
            String[] values = new String[COUNT[i]];
            for (int j = 0; j < values.length; j++) {
                values[j] = String.valueOf(FIRST[i] + j);
            }
            pickers[i] = addWheel(values, options.labels[i], false);
        }
        setDate(options.date != null ? options.date : Calendar.getInstance());
    }

    public void setDate(Calendar date) {
        this.date = (Calendar) date.clone();
        for (int i = 0; i < 6; i++) {
            int value = date.get(FIELDS[i]) + (i == 1 ? 1 : 0) - FIRST[i];
            if (pickers[i] != null) {
                pickers[i].setValue(Math.max(0, Math.min(COUNT[i] - 1, value)));
            }
        }
    }

    @Override
    protected void returnData(View v) {
        Calendar calendar = (Calendar) date.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            int value = pickers[i] == null ? date.get(FIELDS[i]) : FIRST[i] + pickers[i].getValue() - (i == 1 ? 1 : 0);
            if (i == 2) {
                value = Math.min(value, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            calendar.set(FIELDS[i], value);
        }
        if (mPickerOptions.timeSelectListener != null) {
            mPickerOptions.timeSelectListener.onTimeSelect(calendar.getTime(), v);
        }
    }
}
