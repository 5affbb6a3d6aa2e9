/*
 * Plays one audio file from the "filePath" extra, starting at once, with a button that toggles
 * pause and a seek bar that both shows and sets the position. The MediaPlayer is prepared
 * synchronously in onCreate; if that throws, the screen closes before any listener or the progress
 * loop is set up. A Handler reruns progressTask every 500 ms to update the bar and the elapsed and
 * total time. onDestroy stops that loop before releasing the player.
 */
package com.garvavan.teamwork.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.io.File;

import unnamed.AppUtil;

/**
 * Plays an audio file ("filePath") with pause and seeking.
 */
public class QDPlayMusicActivity extends QDBaseActivity {
    public MediaPlayer player;
    public SeekBar seekBar;
    public TextView timeText;
    public Button playButton;
    public Handler progressHandler = new Handler();

    /**
     * Reposts itself every 500 ms for as long as the screen lives; only the removeCallbacks in
     * onDestroy stops it.
     */
    public Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(player.getCurrentPosition());
            timeText.setText(AppUtil.formatDuration(player.getCurrentPosition()) + " / " + AppUtil.formatDuration(player.getDuration()));
            progressHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_music);
        initTitleView();
        String filePath = getIntent().getStringExtra("filePath");
        // The file's name without its directory serves as both the title and the label.
        tvTitleBack.setText(new File(filePath).getName());
        ((TextView) findViewById(R.id.tv_name)).setText(new File(filePath).getName());
        seekBar = findViewById(R.id.seek_bar);
        timeText = findViewById(R.id.tv_time);
        playButton = findViewById(R.id.btn_play);
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
        } catch (Exception e) {
            QDUtil.showToast(context, R.string.not_support);
            finish();
            return;
        }
        // The bar's maximum is the duration in milliseconds, so a progress value can be passed to
        // seekTo unchanged.
        seekBar.setMax(player.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; the progress task's own setProgress calls arrive with
                // fromUser false, so they do not seek.
                if (fromUser) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the label is reset here; the next press calls start, which plays the
                // finished track again.
                playButton.setText(R.string.str_play);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setText(R.string.str_play);
                } else {
                    player.start();
                    playButton.setText(R.string.str_pause);
                }
            }
        });
        player.start();
        progressHandler.post(progressTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the task before release stops it from reading the position of a released
        // player.
        progressHandler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
        }
    }
}
