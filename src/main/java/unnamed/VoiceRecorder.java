/*
 * Records microphone audio to an AAC .m4a file under StoragePaths.recordDir while a dialog shows a
 * volume image and the elapsed time. startRecording configures the recorder, schedules
 * tickRunnable and shows the dialog. The tick keeps refreshing the image and time text, and at 60
 * seconds it stops and passes the file to QDChatActivity. stopRecording cancels the tick,
 * dismisses the dialog and releases the recorder.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDChatActivity;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {

    public MediaRecorder recorder;
    public String outputPath;
    public Dialog dialog;
    public ImageView volumeImage;
    public TextView timeText;
    public Context context;
    public Handler handler = new Handler(Looper.getMainLooper());
    public long startTime;
    public static VoiceRecorder instance;
    public boolean idle = true;

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                // Whole seconds since start; 9999 ms gives 9, so the display changes once per
                // second.
                int elapsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
                // The scaled amplitude picks a frame: 7500 gives 7 and im_record_animate_07, and
                // 12000 gives im_record_animate_12. Anything from 14000 uses frame 14, and
                // anything below 1000 uses frame 01.
                int amp = recorder.getMaxAmplitude() / 1000;

                int resId;
                if (amp >= 14) {
                    resId = ResourceUtil.getResId(context, "im_record_animate_14");
                } else if (amp < 1) {
                    resId = ResourceUtil.getResId(context, "im_record_animate_01");
                } else if (amp < 10) {
                    resId = ResourceUtil.getResId(context, "im_record_animate_0" + amp);
                } else {
                    resId = ResourceUtil.getResId(context, "im_record_animate_" + amp);
                }
                volumeImage.setImageResource(resId);

                // Pads single digits, so 5 seconds shows 00:05 and 42 shows 00:42; the 60-second
                // stop keeps the count within two digits.
                if (elapsed < 10) {
                    timeText.setText("00:0" + elapsed);
                } else {
                    timeText.setText("00:" + elapsed);
                }
                // Reposts itself with no delay, so it runs on every main-loop pass. It is posted
                // before the stop below, whose removeCallbacks then drops it.
                handler.post(this);

                // Recording is capped at 60 seconds
                if (elapsed >= 60) {
                    // The activity receives a fixed 60000 ms duration, and context must be a
                    // QDChatActivity or the cast throws.
                    stopRecording();
                    ((QDChatActivity) context).sendAudioMessage(outputPath, 60000L);
                }
            }
        }
    };

    public static VoiceRecorder getInstance() {
        synchronized (VoiceRecorder.class) {
            if (instance == null) {
                instance = new VoiceRecorder();
            }
        }
        return instance;
    }

    public void startRecording(Context context) {
        this.context = context;
        // idle becomes false here. If prepare or start throws below, the recorder is released,
        // idle is restored and neither the tick nor the dialog starts.
        idle = false;

        // After stopRecording the field is null, so each recording gets a fresh MediaRecorder. Its
        // setters must keep the source, format, encoder order used below.
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(192000);

            outputPath = StoragePaths.recordDir + System.currentTimeMillis() + ".m4a";
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            recorder.reset();
            recorder.release();
            recorder = null;
            idle = true;
            return;
        }

        handler.postDelayed(tickRunnable, 100L);
        showDialog();
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * The dialog and its two views are built once and reused until stopRecording clears dialog;
     * the time text resets to 00:00 on every show.
     */
    public final void showDialog() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.DialogStyle);
            dialog.setContentView(R.layout.dialog_record);
            volumeImage = dialog.findViewById(R.id.record_dialog_img);
            timeText = dialog.findViewById(R.id.record_dialog_txt);
            volumeImage.setImageResource(R.drawable.ic_voice_record);
        }
        timeText.setText("00:00");
        dialog.show();
    }

    public void stopRecording() {
        if (recorder == null) {
            idle = true;
            return;
        }

        handler.removeCallbacks(tickRunnable);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        try {
            recorder.setOnErrorListener(null);
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        idle = true;
    }

    public void updateCancelState(boolean cancel) {
        if (cancel) {
            volumeImage.setImageResource(R.mipmap.im_record_cancel);
            timeText.setVisibility(View.GONE);
        } else {
            volumeImage.setImageResource(R.drawable.ic_voice_record);
            timeText.setVisibility(View.VISIBLE);
        }
    }

    public void deleteRecording() {
        // Deletes only the most recent output file; outputPath is not cleared, so a later call
        // targets the same path.
        if (!TextUtils.isEmpty(outputPath)) {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
