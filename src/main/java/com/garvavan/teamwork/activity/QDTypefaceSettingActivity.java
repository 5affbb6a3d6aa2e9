/*
 * Lets the user pick message text size and colour from radio buttons built at runtime, and shows a
 * sample in previewText. Each button's id is its index, so a checked-change listener maps
 * checkedId straight to SIZES or to an index in ChatItemViews.textColors and writes it to
 * QDSDKConfig's preferences. showPreview then reads both values back through QDSDKConfig, so the
 * preview reflects what was stored.
 */
package com.garvavan.teamwork.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eldanix.base.config.QDSDKConfig;
import com.garvavan.teamwork.R;

import unnamed.ChatItemViews;

/**
 * Size and colour of message text. They are stored under the keys that QDSDKConfig's
 * getMsgTextSize and getConfigTextColor read ("msgTextSize", "textColor"), which chat bubbles apply.
 */
public class QDTypefaceSettingActivity extends QDBaseActivity {
    /**
     * Sizes in sp, offered in order. R.array.typeface_sizes must have at least this many entries,
     * because sizeNames is indexed in step with this array.
     */
    public static final float[] SIZES = {14f, 16f, 18f, 20f};
    public TextView previewText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_typeface_setting);
        initTitleView();
        tvTitleBack.setText(R.string.typeface_setting);
        previewText = findViewById(R.id.tv_preview);
        String[] sizeNames = getResources().getStringArray(R.array.typeface_sizes);
        RadioGroup sizeGroup = findViewById(R.id.rg_size);
        for (int i = 0; i < SIZES.length; i++) {
            // The stored size is matched by exact float equality; for example, 16f checks the
            // second button. A stored size outside SIZES leaves no size checked.
            addButton(sizeGroup, i, sizeNames[i], Color.BLACK, SIZES[i] == QDSDKConfig.getInstance().getMsgTextSize());
        }
        RadioGroup colorGroup = findViewById(R.id.rg_color);
        for (int i = 0; i < ChatItemViews.textColors.length; i++) {
            // The colour is stored as an index into textColors, not as a colour value. Each "A"
            // label is drawn in the colour it selects.
            addButton(colorGroup, i, "A", Color.parseColor(ChatItemViews.textColors[i]), i == QDSDKConfig.getInstance().getConfigTextColor());
        }
        // The listeners are attached only after the buttons are added and checked, so the initial
        // setChecked calls do not write preferences or redraw the preview.
        sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                QDSDKConfig.getInstance().getPreferences().edit().putFloat("msgTextSize", SIZES[checkedId]).apply();
                showPreview();
            }
        });
        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                QDSDKConfig.getInstance().getPreferences().edit().putInt("textColor", checkedId).apply();
                showPreview();
            }
        });
        showPreview();
    }

    /**
     * The button's id is its index in the option list.
     */
    public final void addButton(RadioGroup group, int index, String text, int color, boolean checked) {
        RadioButton button = new RadioButton(context);
        button.setId(index);
        button.setText(text);
        button.setTextColor(color);
        // Width 0 with weight 1 spreads the buttons evenly across the group.
        group.addView(button, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
        // Checked after addView, so the RadioGroup sees the change on a child it already holds.
        button.setChecked(checked);
    }

    public final void showPreview() {
        previewText.setTextSize(QDSDKConfig.getInstance().getMsgTextSize());
        previewText.setTextColor(Color.parseColor(ChatItemViews.textColors[QDSDKConfig.getInstance().getConfigTextColor()]));
    }
}
