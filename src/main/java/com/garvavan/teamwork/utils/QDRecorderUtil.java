/*
 * Records voice clips of up to 60 seconds and plays clips back, routing playback between speaker
 * and earpiece with the proximity sensor. Recording runs on an instance: startRecording starts the
 * MediaRecorder and posts updateRunnable every 100 ms on the main looper. That tick updates
 * timeText and animateImage, so both must be set first, and it stops and sends the clip at 60
 * seconds. Playback, the listener, the sensor, the wake lock and the system services are static,
 * so all instances share one player at a time. playAudio registers the sensor once the player is
 * prepared. Proximity events then switch the route, and completion or stopPlayback tears
 * everything down.
 */
package com.garvavan.teamwork.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.util.QDLog;
import com.garvavan.teamwork.activity.QDChatActivity;

import java.io.IOException;
import java.util.concurrent.Executors;

import unnamed.ResourceUtil;
import unnamed.StoragePaths;

public class QDRecorderUtil {
    public Context context;
    /**
     * Dismissed and cleared by stopRecording; it is not created here.
     */
    public Dialog recordingDialog;
    public String outputPath;
    public long startTime;

    public MediaRecorder mediaRecorder;
    public TextView timeText;
    public ImageView animateImage;
    public static MediaPlayer mediaPlayer;
    public static SensorManager sensorManager;
    public static PowerManager.WakeLock wakeLock;
    public Handler handler = new Handler(Looper.getMainLooper());

    public interface OnCompleteListener {
        void onComplete();
    }

    public Runnable updateRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            QDRecorderUtil.tickRecording(QDRecorderUtil.this);
        }
    };
    public static OnCompleteListener completeListener = null;
    public static Sensor proximitySensor = null;
    public static AudioManager audioManager = null;
    public static PowerManager powerManager = null;
    /**
     * A reading at or above the sensor's maximum range means nothing is near, so playback goes to
     * the speaker; anything closer switches to the earpiece. With a wired headset plugged in, the
     * route is left unchanged.
     */
    public static SensorEventListener proximityListener = new SensorEventListener() {
        @Override // android.hardware.SensorEventListener
        public void onSensorChanged(SensorEvent event) {
            if (QDRecorderUtil.getAudioManager() == null) {
                return;
            }
            if (QDRecorderUtil.isHeadsetPluggedIn()) {
                return;
            }
            if (QDRecorderUtil.getMediaPlayer() == null) {
                QDRecorderUtil.switchToSpeaker();
            } else if (event.values[0] >= QDRecorderUtil.getProximitySensor().getMaximumRange()) {
                QDRecorderUtil.switchToSpeaker();
            } else {
                QDRecorderUtil.switchToEarpiece(false);
                if (QDSDKConfig.getInstance().isHaveHook()) {
                    return;
                }
                // restart playback from the beginning through the earpiece
                QDRecorderUtil.getMediaPlayer().pause();
                QDRecorderUtil.getMediaPlayer().seekTo(0);
                // new Handler() binds to the looper of the thread delivering the sensor event. The
                // 500 ms pause gives the route change time before playback restarts. The null
                // check covers playback that was stopped during that wait.
                new Handler().postDelayed(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        if (QDRecorderUtil.getMediaPlayer() != null) {
                            QDRecorderUtil.getMediaPlayer().start();
                        }
                    }
                }, 500L);
            }
        }

        @Override // android.hardware.SensorEventListener
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public QDRecorderUtil(Context context) {
        new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                QDRecorderUtil.this.startRecording();
            }
        };
        Executors.newSingleThreadExecutor();
        this.context = context;
    }

    public static void initialize(Context context) {
        registerSensor(context);
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public static MediaPlayer setMediaPlayer(MediaPlayer mediaPlayer2) {
        mediaPlayer = mediaPlayer2;
        return mediaPlayer2;
    }

    public static OnCompleteListener setCompleteListener(OnCompleteListener l) {
        completeListener = l;
        return l;
    }

    public static void tickRecording(QDRecorderUtil util) {
        util.updateRecording();
    }

    /**
     * The proximity wake lock turns the screen off while the phone is held to the ear.
     * Speakerphone off plus MODE_IN_COMMUNICATION sends output to the earpiece.
     */
    public static void switchToEarpiece(boolean speakerOn) {
        acquireWakeLock();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public static PowerManager.WakeLock setWakeLock(PowerManager.WakeLock wakeLock2) {
        wakeLock = wakeLock2;
        return wakeLock2;
    }

    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public static SensorManager getSensorManager() {
        return sensorManager;
    }

    public static SensorEventListener getProximityListener() {
        return proximityListener;
    }

    public static AudioManager getAudioManager() {
        return audioManager;
    }

    public static boolean isHeadsetPluggedIn() {
        return isHeadsetOn();
    }

    public static Sensor getProximitySensor() {
        return proximitySensor;
    }

    public static void switchToSpeaker() {
        releaseWakeLock();
        // When isHaveHook is set, the wake lock is still released but the audio mode and speaker
        // are left as they are.
        if (audioManager != null && !QDSDKConfig.getInstance().isHaveHook()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    public static SensorManager setSensorManager(SensorManager sensorManager2) {
        sensorManager = sensorManager2;
        return sensorManager2;
    }

    @SuppressLint({"InvalidWakeLockTag"})
    public static void acquireWakeLock() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "QDRecordUtil");
            }
            wakeLock.acquire(600000L);
        }
    }

    public static boolean isHeadsetOn() {
        if (audioManager == null) {
            return false;
        }
        // On API 23 and above, only wired headphones or headsets count, so a Bluetooth device does
        // not block switching. Older versions use isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] adis = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo adi : adis) {
                if (adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || adi.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
            return false;
        }
        return audioManager.isWiredHeadsetOn();
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            // Turning reference counting off lets one release free every stacked acquire. Clearing
            // the field makes the next acquire build a new lock.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void stopPlayback() {
        try {
            // The listener is notified before the player is torn down, then cleared so it cannot
            // fire a second time from onCompletion.
            if (completeListener != null) {
                completeListener.onComplete();
                completeListener = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (sensorManager != null) {
                sensorManager.unregisterListener(proximityListener);
                // Clearing the manager means the next playAudio fetches it again and registers the
                // listener anew.
                sensorManager = null;
            }
            releaseWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecording() {
        // Any earlier recorder is stopped first, so only one recorder is ever open.
        if (this.mediaRecorder != null) {
            stopRecording();
        }
        this.mediaRecorder = new MediaRecorder();
        try {
            this.outputPath = StoragePaths.voiceDir + System.currentTimeMillis() + ".m4a";
            // MediaRecorder requires this order: source, then output format, then encoder and
            // output file, all before prepare. The result is AAC at 44.1 kHz and 96 kbps in an
            // MPEG-4 (.m4a) container.
            this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.mediaRecorder.setAudioSamplingRate(44100);
            this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.mediaRecorder.setAudioEncodingBitRate(96000);
            this.mediaRecorder.setOutputFile(this.outputPath);
            // The 60000 ms cap matches the 60-second cutoff in updateRecording.
            this.mediaRecorder.setMaxDuration(60000);
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();
            this.startTime = System.currentTimeMillis();
            this.handler.postDelayed(this.updateRunnable, 100L);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void stopRecording() {
        // Callbacks are removed first so that no tick reads a recorder that is being released.
        this.handler.removeCallbacks(this.updateRunnable);
        if (this.recordingDialog != null) {
            this.recordingDialog.dismiss();
            this.recordingDialog = null;
        }
        if (this.mediaRecorder != null) {
            try {
                this.mediaRecorder.setOnErrorListener(null);
                this.mediaRecorder.setOnInfoListener(null);
                this.mediaRecorder.setPreviewDisplay(null);
                this.mediaRecorder.stop();
                this.mediaRecorder.reset();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                QDLog.e("1111", ex.toString());
                this.mediaRecorder.reset();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
        }
        // This also unregisters the static proximity listener and releases the wake lock that
        // playback uses.
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
            sensorManager = null;
        }
        releaseWakeLock();
    }

    public static void playAudio(final Context context, String audioPath, final OnCompleteListener listener) {
        // The previous caller's listener is told its clip has ended before the player is replaced,
        // so that caller can reset its own state.
        if (completeListener != null) {
            completeListener.onComplete();
        }
        completeListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override // android.media.MediaPlayer.OnPreparedListener
                public void onPrepared(MediaPlayer mediaPlayer2) {
                    // The sensor is only registered once playback is ready, so each played clip
                    // registers it again.
                    QDRecorderUtil.initialize(context);
                    QDRecorderUtil.getMediaPlayer().start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override // android.media.MediaPlayer.OnCompletionListener
                public void onCompletion(MediaPlayer mediaPlayer2) {
                    // The listener passed to this call is used, not the static field, because the
                    // static field may already belong to a newer playAudio call.
                    listener.onComplete();
                    QDRecorderUtil.setCompleteListener((OnCompleteListener) null);
                    QDRecorderUtil.getMediaPlayer().stop();
                    QDRecorderUtil.getMediaPlayer().release();
                    QDRecorderUtil.setMediaPlayer((MediaPlayer) null);
                    if (QDRecorderUtil.getSensorManager() != null) {
                        QDRecorderUtil.getSensorManager().unregisterListener(QDRecorderUtil.getProximityListener());
                        QDRecorderUtil.setSensorManager((SensorManager) null);
                    }
                    QDRecorderUtil.releaseWakeLock();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            listener.onComplete();
            completeListener = null;
        }
    }

    /**
     * With a null context, nothing is changed. The strings "sensor", "audio" and "power" are the
     * values of the matching Context service constants.
     */
    public static void registerSensor(Context context) {
        if (context == null) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService("sensor");
        audioManager = (AudioManager) context.getSystemService("audio");
        powerManager = (PowerManager) context.getSystemService("power");
        if (sensorManager == null) {
            return;
        }
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public final void updateRecording() {
        if (this.mediaRecorder != null) {
            // getMaxAmplitude returns the peak since the previous call, and dividing by 1000 picks
            // a frame. For example, 5400 gives 5 and "ic_record_animate05"; 0 or 1 gives frame 01,
            // and 8 or more gives frame 08.
            int elapsedTimeInSeconds = (int) ((System.currentTimeMillis() - this.startTime) / 1000);
            int imageNumber = this.mediaRecorder.getMaxAmplitude() / 1000;
            int imageResource = imageNumber >= 8 ? ResourceUtil.getResourceId(this.context, "ic_record_animate08") : imageNumber <= 1 ? ResourceUtil.getResourceId(this.context, "ic_record_animate01") : ResourceUtil.getResourceId(this.context, "ic_record_animate0" + imageNumber);
            this.animateImage.setImageResource(imageResource);
            // For example, 7 seconds shows "00:07" and 42 seconds shows "00:42".
            if (elapsedTimeInSeconds < 10) {
                this.timeText.setText("00:0" + elapsedTimeInSeconds);
            } else if (elapsedTimeInSeconds < 60) {
                this.timeText.setText("00:" + elapsedTimeInSeconds);
            } else {
                // context must be a QDChatActivity here. The clip is sent with a fixed duration of
                // 60000 ms.
                stopRecording();
                ((QDChatActivity) this.context).sendAudioMessage(getOutputPath(), 60000L);
            }
            // After stopRecording, mediaRecorder is null, so the tick posted here does nothing and
            // the loop ends.
            this.handler.postDelayed(this.updateRunnable, 100L);
        }
    }
}
