/*
 * A full-screen capture screen built on CameraX takes a photo on a tap and, when the intent extra
 * isFromChat is true, records a video while the record button is held. Once the permission
 * callback succeeds, initCamera fetches the camera provider and bindCamera attaches a shared
 * Preview to the selected lens. Each capture use case is bound next to that preview only when it
 * is needed, and the result is written to filePath. The UI then switches to a review state (image,
 * looping video, or the doodle screen for chat photos). The screen finishes with filePath, and for
 * video the duration, as its result.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.camera.core.CameraControl;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.VideoCapture;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.LiveData;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDRecordedButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import unnamed.AppUtil;
import androidx.camera.core.ZoomState;
import androidx.camera.core.Camera;
import unnamed.PhotoHelper;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import unnamed.ImageLoaderUtil;
import com.google.common.util.concurrent.ListenableFuture;
import androidx.core.content.ContextCompat;
import unnamed.MultiClickListener;
import unnamed.PermissionHelper;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import unnamed.StoragePaths;

@SuppressLint({"HandlerLeak", "RestrictedApi"})
public class QDCameraActivity extends QDBaseActivity {
    public ImageView closeButton, switchButton, confirmButton, imageView, deleteButton, sendButton;
    public TextView hintText;
    public PreviewView previewView;
    public QDRecordedButton recordButton;
    // Filled asynchronously by initCamera; cameraProvider stays null until that future completes,
    // so bindCamera, takePhoto and startVideoRecording may only run after it.
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    public ProcessCameraProvider cameraProvider;
    public CameraSelector cameraSelector;
    // 1 = back lens, 0 = front lens
    public int lensFacing = 1;
    public Preview preview;
    // Shared by every capture path: takePhoto and startVideoRecording overwrite it, and delete,
    // send, confirm and playback all read the latest value.
    public String filePath;
    public VideoCapture videoCapture;
    // Set by startVideoRecording and cleared on long-press end or recording error; progressHandler
    // keeps rescheduling itself only while this is true.
    public boolean isRecording;
    // Counts elapsed recording time in 100 ms steps, reset at each long-press start and returned
    // with the video on send.
    public int duration;
    public VideoView videoView;
    public Group controlGroup;
    // Pinch state: the two pointer distances compared by onScroll, and the zoom limits copied from
    // the camera's ZoomState in startVideoRecording.
    public float currentDistance, lastDistance, minZoom, maxZoom;
    public CameraControl cameraControl;
    public LiveData<ZoomState> zoomState;
    public boolean isFromChat;
    public GestureDetector gestureDetector;
    // Drives the recording progress and timer text: one empty message starts a loop that reposts
    // itself every 100 ms while isRecording is true.
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress bar is set before the increment, so it trails the displayed time by one
            // 100 ms tick.
            recordButton.setProgress(duration);
            duration += 100;
            // Worked example: after duration reaches 2300, seconds is 2 and hundredths is 300 / 10 =
            // 30, so the hint reads "2.30s".
            int seconds = (int) Math.floor(duration / 1000);
            int hundredths = (int) Math.floor(duration % 1000 / 10);
            hintText.setText(seconds + "." + hundredths + "s");
            if (isRecording) {
                progressHandler.sendEmptyMessageDelayed(0, 100);
            } else {
                recordButton.setProgress(0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isFullScreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        previewView = findViewById(R.id.preview);
        recordButton = findViewById(R.id.iv_take_photo);
        closeButton = findViewById(R.id.iv_close);
        switchButton = findViewById(R.id.iv_switch);
        confirmButton = findViewById(R.id.iv_sure);
        imageView = findViewById(R.id.iv_img);
        deleteButton = findViewById(R.id.iv_delete);
        sendButton = findViewById(R.id.iv_send);
        hintText = findViewById(R.id.tv_hint);
        videoView = findViewById(R.id.video_view);
        controlGroup = findViewById(R.id.group);
        isFromChat = getIntent().getBooleanExtra("isFromChat", false);
        // The button's maximum is in the same units as duration, so a full bar corresponds to
        // 15000 after 150 ticks.
        recordButton.setMax(15000);
        if (isFromChat) {
            hintText.setText(R.string.long_press_video);
        } else {
            hintText.setText("");
        }
        // The camera is only initialised after permissions are granted; a refusal or failure shows
        // a toast and closes the screen.
        PermissionHelper.requestCameraAndStoragePermission(context, new QDResultCallBack() {
            @Override
            public void onError(String error) {
                QDUtil.showToast(context, "权限申请被拒或者失败");
                finish();
            }

            @Override
            public void onSuccess(Object o) {
                initCamera();
            }
        });
        // Discards the recorded video file and restores the layout to the live-preview state for
        // another take.
        deleteButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                new File(filePath).delete();
                controlGroup.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                hintText.setText(R.string.long_press_video);
                previewView.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
            }
        });
        // Passes the video to saveVideo, then returns it with its duration to the caller.
        sendButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                AppUtil.saveVideo(context, filePath);
                Intent intent = new Intent();
                intent.putExtra("filePath", filePath);
                intent.putExtra("duration", duration);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // While a captured photo is being reviewed, close goes back to the live preview instead of
        // leaving the screen.
        closeButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (imageView.getVisibility() == View.VISIBLE) {
                    setPreviewMode(true);
                } else {
                    onBackPressed();
                }
            }
        });
        // Toggles between back (1) and front (0) lens and rebinds, which also drops any capture
        // use case bound earlier.
        switchButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (lensFacing == 1) {
                    lensFacing = 0;
                } else {
                    lensFacing = 1;
                }
                bindCamera();
            }
        });
        // A tap takes a photo. A long press records video only when isFromChat is true, and
        // otherwise falls back to the tap behaviour.
        recordButton.setOnGestureListener(new QDRecordedButton.OnGestureListener() {
            @Override
            public void onClick() {
                recordButton.setEnabled(false);
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(400);
                takePhoto();
            }

            @Override
            public void onLongPressStart() {
                // Video recording is only offered when opened from a chat
                if (!isFromChat) {
                    onClick();
                    return;
                }
                duration = 0;
                switchButton.setVisibility(View.GONE);
                startVideoRecording();
                progressHandler.sendEmptyMessage(0);
            }

            @Override
            public void onLongPressEnd() {
                if (!isFromChat) {
                    return;
                }
                // Clearing isRecording first lets the running progressHandler loop stop on its
                // next tick. stopRecording then triggers onVideoSaved or onError.
                isRecording = false;
                recordButton.setProgress(0);
                videoCapture.stopRecording();
                recordButton.reset();
            }
        });
        confirmButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("filePath", filePath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Restarting on completion makes the review playback loop until the user deletes or sends.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Two-finger pinch adjusts the zoom ratio in steps of 0.1
                if (e2.getPointerCount() >= 2) {
                    // The pinch span is the straight-line distance between the first two pointers.
                    float xDistance = e2.getX(0) - e2.getX(1);
                    float yDistance = e2.getY(0) - e2.getY(1);
                    currentDistance = (float) Math.sqrt(xDistance * xDistance + yDistance * yDistance);
                    if (lastDistance == 0) {
                        lastDistance = currentDistance;
                    } else {
                        // Each scroll event needs more than 6 pixels of change to step the zoom.
                        // For example, last 200 and current 207 gives 7, so the ratio rises by
                        // 0.1. A change of 5 is ignored, but lastDistance still advances.
                        if ((currentDistance - lastDistance) > 6) {
                            // cameraControl is only assigned in startVideoRecording, so pinch zoom
                            // has no effect before a recording has started.
                            if (cameraControl != null) {
                                float ratio = zoomState.getValue().getZoomRatio();
                                // minZoom holds the camera's maximum ratio, so this check stops
                                // zoom-in at the maximum. The check on maxZoom below, which holds
                                // the minimum, stops zoom-out at the minimum.
                                if (ratio < minZoom) {
                                    cameraControl.setZoomRatio((float) (ratio + 0.1));
                                }
                            }
                        } else if ((lastDistance - currentDistance) > 6) {
                            if (cameraControl != null) {
                                float ratio = zoomState.getValue().getZoomRatio();
                                if (ratio > maxZoom) {
                                    cameraControl.setZoomRatio((float) (ratio - 0.1));
                                }
                            }
                        }
                    }
                    lastDistance = currentDistance;
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        // All touches on the preview go through the gesture detector, so pinch zoom only works on
        // the preview surface.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    // The provider future completes on the main executor, so bindCamera and the UI calls in the
    // listener run on the main thread; any failure closes the screen.
    public final void initCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindCamera();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    QDUtil.showToast(context, "Camera init error: " + e.getMessage());
                    finish();
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    // unbindAll clears every use case bound earlier, including ImageCapture or VideoCapture,
    // before only the preview is bound for the current lensFacing. The Preview is built once and
    // reused across lens switches.
    public final void bindCamera() {
        cameraProvider.unbindAll();
        if (preview == null) {
            preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
        }
        CameraSelector.Builder builder = new CameraSelector.Builder();
        builder.requireLensFacing(lensFacing);
        cameraSelector = builder.build();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview);
    }

    // Disables the controls for the duration of the capture. It builds a new ImageCapture for each
    // shot, rotated to the current display. The callback runs on the main thread, so it can update
    // views directly.
    @SuppressLint("WrongConstant")
    public final void takePhoto() {
        recordButton.setEnabled(false);
        closeButton.setEnabled(false);
        switchButton.setEnabled(false);
        ImageCapture.Builder builder = new ImageCapture.Builder();
        builder.setTargetRotation(previewView.getDisplay().getRotation());
        ImageCapture imageCapture = builder.build();
        // The millisecond timestamp keeps each capture's file name distinct within the image
        // directory.
        filePath = StoragePaths.imageDir + "Camera_" + System.currentTimeMillis() + ".png";
        File photoFile = new File(filePath);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
        // Binding the capture use case alongside the preview keeps the live preview running while
        // the picture is taken.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, preview);
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // Front-lens photos are rotated per EXIF and mirrored before use
                if (lensFacing == 0) {
                    Bitmap source = BitmapFactory.decodeFile(filePath);
                    Matrix matrix = getExifMatrix(filePath);
                    Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                    String newPath = AppUtil.saveBitmapAsPng(newBitmap, filePath);
                    // An empty path from saveBitmapAsPng counts as a failure and closes the activity
                    // without a result.
                    if (TextUtils.isEmpty(newPath)) {
                        QDUtil.showToast(context, "image ration failed");
                        finish();
                        return;
                    }
                }
                // From chat, the photo goes to the doodle screen with request code 103, handled in
                // onActivityResult. Otherwise it is shown for review and saved to the gallery.
                if (isFromChat) {
                    Intent intent = new Intent(context, QDDoodleActivity.class);
                    intent.putExtra("filePath", filePath);
                    startActivityForResult(intent, 103);
                } else {
                    PhotoHelper.setOutputFile(filePath);
                    setPreviewMode(false);
                    AppUtil.saveImageToGallery(context, photoFile);
                }
            }

            @Override
            public void onError(ImageCaptureException e) {
                // A capture failure leaves the screen through onBackPressed, so no result is set
                // here.
                QDUtil.showToast(context, "Photo capture error: " + e.getMessage());
                onBackPressed();
            }
        });
    }

    // Switches between the live camera (true), which rebinds the camera and re-enables the
    // controls, and review of the captured image at filePath (false).
    public final void setPreviewMode(boolean isPreview) {
        if (isPreview) {
            bindCamera();
            previewView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            switchButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            recordButton.setEnabled(true);
            closeButton.setEnabled(true);
            switchButton.setEnabled(true);
            hintText.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            ImageLoaderUtil.getInstance().loadImage(context, filePath, imageView);
            previewView.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
        }
    }

    // Builds a rotate-then-mirror matrix for front-lens photos. If the EXIF data cannot be read,
    // it returns an identity matrix with no mirroring.
    public static Matrix getExifMatrix(String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            exif = null;
            e.printStackTrace();
        }
        Matrix matrix = new Matrix();
        if (exif == null) {
            return matrix;
        }
        // A missing tag yields -1, which falls to the default case, so the matrix only mirrors.
        // ORIENTATION_ROTATE_90, for example, gives a 90 degree rotation followed by the mirror.
        int orientation = exif.getAttributeInt("Orientation", -1);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
        }
        matrix.postRotate(orientation);
        // Scaling x by -1 after the rotation flips the result horizontally, in the rotated frame.
        matrix.postScale(-1, 1);
        return matrix;
    }

    // The VideoCapture is built once at 25 fps and 3 MiB/s and reused across recordings. Each
    // recording gets a new timestamped file.
    @SuppressLint({"MissingPermission", "WrongConstant"})
    public final void startVideoRecording() {
        isRecording = true;
        if (videoCapture == null) {
            VideoCapture.Builder builder = new VideoCapture.Builder();
            builder.setTargetRotation(previewView.getDisplay().getRotation());
            builder.setVideoFrameRate(25);
            builder.setBitRate(3 * 1024 * 1024);
            videoCapture = builder.build();
        }
        filePath = StoragePaths.videoDir + "Video_" + System.currentTimeMillis() + ".mp4";
        File videoFile = new File(filePath);
        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(videoFile).build();
        // Binding returns the Camera whose zoom state and control enable pinch zoom during
        // recording.
        Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, videoCapture, preview);
        zoomState = camera.getCameraInfo().getZoomState();
        minZoom = zoomState.getValue().getMaxZoomRatio();
        maxZoom = zoomState.getValue().getMinZoomRatio();
        cameraControl = camera.getCameraControl();
        // Saving switches the screen to looping playback with the delete and send controls.
        // onError shows a toast and leaves the screen.
        videoCapture.startRecording(outputFileOptions, ContextCompat.getMainExecutor(this), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(VideoCapture.OutputFileResults outputFileResults) {
                QDLog.e("111", "video saved");
                hintText.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                previewView.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                controlGroup.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.INVISIBLE);
                playVideo();
            }

            @Override
            public void onError(int videoCaptureError, String message, Throwable cause) {
                isRecording = false;
                QDUtil.showToast(context, "Video capture error: " + message);
                onBackPressed();
            }
        });
    }

    // Plays the recording from filePath in the review VideoView; the completion listener makes it
    // loop.
    public final void playVideo() {
        videoView.setVideoPath(filePath);
        videoView.requestFocus();
        videoView.start();
    }

    // Every return from another screen first restores the live preview. Only an OK result for
    // request 103 then saves the doodled image, records it with PhotoHelper and closes with
    // RESULT_OK.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setPreviewMode(true);
        if (resultCode == RESULT_OK && requestCode == 103) {
            String pathNew = data.getStringExtra("filePath");
            File file = new File(pathNew);
            AppUtil.saveImageToGallery(context, file);
            PhotoHelper.setOutputFile(pathNew);
            setResult(RESULT_OK);
            finish();
        }
    }

    // Shuts down the camera provider when the screen is destroyed, if initCamera ever obtained it.
    @SuppressLint("RestrictedApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraProvider != null) {
            cameraProvider.shutdown();
        }
    }
}
