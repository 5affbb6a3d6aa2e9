/*
 * Shows a full-screen video from the "filePath" extra, parsed as a URI so it can be a local path
 * or a URL, with the platform MediaController for controls. Playback starts in onCreate and is
 * paused in onPause. On a playback error the screen shows a toast and closes.
 */
package com.garvavan.teamwork.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

/**
 * Plays a video from a local path or a URL ("filePath"). Videos of secret chats ("isSecret") cannot
 * be captured by screenshots.
 */
public class QDPlayVideoActivity extends QDBaseActivity {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isFullScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        if (getIntent().getBooleanExtra("isSecret", false)) {
            // FLAG_SECURE also blanks the window in the recent-apps preview, not only in
            // screenshots.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(context));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("filePath")));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                QDUtil.showToast(context, R.string.not_support);
                finish();
                // Returning true marks the error as handled, so VideoView does not also report
                // completion.
                return true;
            }
        });
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing restarts playback on resume; the user continues with the controller.
        videoView.pause();
    }
}
