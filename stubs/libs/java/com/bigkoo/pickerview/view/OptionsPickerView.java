// Stand-in for Android-PickerView's OptionsPickerView (com.contrarywind:Android-PickerView is not on Maven Central):
// up to three independent wheels (setNPicker) showing each item's toString().
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final NumberPicker[] pickers = new NumberPicker[3];

    public OptionsPickerView(PickerOptions options) {
        super(options);
    }

    public void setNPicker(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        wheels.removeAllViews();
        List<?>[] columns = {options1Items, options2Items, options3Items};
        for (int i = 0; i < 3; i++) {
            pickers[i] = null;
            if (columns[i] == null) {
                continue;
            }
            String[] values = new String[columns[i].size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = String.valueOf(columns[i].get(j));
            }
            pickers[i] = addWheel(values, mPickerOptions.labels[i], mPickerOptions.cyclic[i]);
        }
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        int[] values = {option1, option2, option3};
        for (int i = 0; i < 3; i++) {
            if (pickers[i] != null) {
                pickers[i].setValue(values[i]);
            }
        }
    }

    @Override
    protected void returnData(View v) {
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            values[i] = pickers[i] == null ? 0 : pickers[i].getValue();
        }
        if (mPickerOptions.optionsSelectListener != null) {
            mPickerOptions.optionsSelectListener.onOptionsSelect(values[0], values[1], values[2], v);
        }
    }
}
