// Stand-in for Android-PickerView's PickerOptions (com.contrarywind:Android-PickerView is not on Maven Central):
// the settings a builder collects for its picker.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnOptionsSelectListener optionsSelectListener;
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public String[] labels = {"", "", "", "", "", ""};
    public boolean[] cyclic = {false, false, false};
    public String textContentCancel = "Cancel", textContentConfirm = "OK";
    public int textColorConfirm, textSizeContent = 18, textColorOut, textColorCenter;
    public float lineSpacingMultiplier = 1.6f;
    public boolean cancelable = true;
}
