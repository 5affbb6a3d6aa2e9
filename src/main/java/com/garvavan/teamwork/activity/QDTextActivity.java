/*
 * Shows the "content" extra full screen, with emoji codes turned into images by
 * EmojiHelper.parseEmoji, and closes when the text is tapped.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvavan.teamwork.R;

import unnamed.EmojiHelper;

/**
 * A text message shown alone, full screen; a tap closes it.
 */
public class QDTextActivity extends QDBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        // The title bar is hidden, so apart from the back key, tapping the text is the way to
        // leave.
        findViewById(R.id.view_title).setVisibility(View.GONE);
        TextView contentText = findViewById(R.id.tv_content);
        contentText.setText(EmojiHelper.getInstance().parseEmoji(getIntent().getStringExtra("content")));
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
