/*
 * Shows a camera preview on a SurfaceView and records it to an mp4 with MediaRecorder. The surface
 * callbacks drive the camera: surfaceCreated opens it, and surfaceDestroyed stops any recording
 * and then releases it, so record only works once the surface exists. record hands the open camera
 * to a MediaRecorder and starts a Timer that counts ticks. stopRecord undoes this in reverse
 * order: timer, then recorder, then camera lock.
 */
package com.garvavan.teamwork.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.StoragePaths;

/**
 * Camera preview that records mp4 clips into the video folder. The recorded time is counted in
 * 10 ms units; at RECORD_MAX_TIME (8 s) the record listener is called (on the timer thread) so the
 * screen can stop the recording.
 */
public class QDMovieRecorderView extends LinearLayout implements SurfaceHolder.Callback {
    public static final int RECORD_MAX_TIME = 800;
    public SurfaceView surfaceView;
    public Camera camera;
    public int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    public MediaRecorder mediaRecorder;
    public Timer timer;
    public int timeCount;
    public File mRecordFile;
    public OnRecordFinishListener onRecordFinishListener;
    public OnNoPermissionClickListener noPermissionClickListener;

    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    /**
     * Told when the camera cannot be opened (usually a missing permission).
     */
    public interface OnNoPermissionClickListener {
        default void onNoPermission() {
        }
    }

    public QDMovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
    }

    public void setNoPermissionClickListener(OnNoPermissionClickListener listener) {
        this.noPermissionClickListener = listener;
    }

    public int getTimeCount() {
        return timeCount;
    }

    public File getmRecordFile() {
        return mRecordFile;
    }

    public void openCamera() {
        try {
            camera = Camera.open(cameraId);
            // Rotates the preview 90 degrees; record writes a matching orientation hint into the
            // file.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // A failure in any of the four steps releases a camera opened partway and is reported
            // through onNoPermission.
            releaseCamera();
            if (noPermissionClickListener != null) {
                noPermissionClickListener.onNoPermission();
            }
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        // Toggles between the back and front camera and reopens it, which restarts the preview on
        // the same surface.
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        releaseCamera();
        openCamera();
    }

    public void record(final OnRecordFinishListener listener) {
        onRecordFinishListener = listener;
        // Without an open camera nothing is recorded and the listener is not called, though it is
        // still stored.
        if (camera == null) {
            return;
        }
        // The name carries the current time in milliseconds, so each call writes a new file.
        mRecordFile = new File(StoragePaths.videoDir, "video_" + System.currentTimeMillis() + ".mp4");
        timeCount = 0;
        try {
            // MediaRecorder can only use an unlocked camera; stopRecord locks it again.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            // MediaRecorder needs this order: sources, then output format, then size, bitrate and
            // encoders, then the output file, then prepare and start.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(640, 480);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            // Rotation stored in the file: 90 for the back camera, 270 for the front.
            mediaRecorder.setOrientationHint(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // On any setup failure the recorder is released and the file is deleted and cleared,
            // so getmRecordFile returns null. The listener is then told the recording is over.
            stopRecord();
            mRecordFile.delete();
            mRecordFile = null;
            if (listener != null) {
                listener.onRecordFinish();
            }
            return;
        }
        timer = new Timer();
        // Runs on the Timer's own thread every 10 ms, starting at once. The listener fires a
        // single time, on the tick that reaches RECORD_MAX_TIME, and counting goes on until
        // stopRecord cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeCount++;
                if (timeCount == RECORD_MAX_TIME && onRecordFinishListener != null) {
                    onRecordFinishListener.onRecordFinish();
                }
            }
        }, 0, 10);
    }

    /**
     * Safe to call more than once.
     */
    public void stopRecord() {
        if (timer != null) {
            // The timer is cancelled first, so no tick arrives after the recorder is gone.
            timer.cancel();
            timer = null;
        }
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any frame was written: the clip is unusable
            }
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                // Takes the camera back from MediaRecorder so this view can use it again.
                camera.lock();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Recording must stop before the camera is released, because the recorder holds the
        // unlocked camera.
        stopRecord();
        releaseCamera();
    }
}
