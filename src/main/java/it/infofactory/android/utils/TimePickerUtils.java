/*
 * Narrows a TimePicker's hour and minute wheels. It finds their internal NumberPicker children
 * through ids read by reflection, then sets each wheel's range and its zero-padded labels. Any
 * exception is printed and swallowed, so a failure partway through can leave the minute wheel
 * changed and the hour wheel not.
 */
package it.infofactory.android.utils;

import android.annotation.SuppressLint;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TimePickerUtils {

    @SuppressLint("NewApi")
    public static void setTimePickerInterval(TimePicker timePicker, int minuteInterval, int hourMin, int hourMax, int minuteMin, int minuteMax) {
        try {
            Class<?> classForid = Class.forName("com.android.internal.R$id");

            Field minuteField = classForid.getField("minute");

            // getInt(null) reads the static id field.
            final NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteField.getInt(null));
            minutePicker.setMinValue(minuteMin);
            // One value per label, so above an interval of one the value counts steps from
            // minuteMin.
            minutePicker.setMaxValue(minuteMin + (minuteMax - minuteMin) / minuteInterval);

            List<String> displayedValues = new ArrayList<String>();
            // Labels match the value range. With minutes 0 to 59 every 15, the max value is 0 + 59
            // / 15 = 3 and the labels are 00, 15, 30, 45, so value 2 shows 30 and callers must map
            // values back themselves. An interval of zero throws ArithmeticException at the
            // division above, and the catch below handles it.
            for (int i =minuteMin; i <= minuteMax; i += minuteInterval) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            minutePicker.setWrapSelectorWheel(true);

            Field hourField = classForid.getField("hour");

            final NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(hourField.getInt(null));
            hourPicker.setMinValue(hourMin);
            hourPicker.setMaxValue(hourMax);

            List<String> displayedHourValues = new ArrayList<String>();
            for (int i =hourMin; i <= hourMax; i++) {
                displayedHourValues.add(String.format("%02d", i));
            }
            hourPicker.setDisplayedValues(displayedHourValues.toArray(new String[0]));
            hourPicker.setWrapSelectorWheel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
