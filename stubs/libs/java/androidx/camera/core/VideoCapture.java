// Stand-in for camera-core's old VideoCapture use case (camera-core 1.0-1.2, only on Google's Maven; the 1.5.3 on
// Maven Central has none, its successor is camera-video's VideoCapture<Recorder>). The device camera is not
// reached: startRecording creates the output file and stopRecording reports it saved on the given executor.
package androidx.camera.core;

import android.net.Uri;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    private OutputFileOptions recording;
    private Executor executor;
    private OnVideoSavedCallback callback;

    VideoCapture() {
        super(new ImageAnalysis.Builder().getUseCaseConfig());
    }

    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        // This stub returns null here, whereas camera-core builds the use case's default
        // configuration.
        return null;
    }

    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(Config config) {
        // CameraX binds it beside the preview as it would an analysis stream.
        return ImageAnalysis.Builder.fromConfig(config);
    }

    public void startRecording(OutputFileOptions options, Executor executor, final OnVideoSavedCallback callback) {
        try {
            options.file.getParentFile().mkdirs();
            options.file.createNewFile();
        } catch (final IOException e) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(1, e.getMessage(), e);
                }
            });
            return;
        }
        this.recording = options;
        this.executor = executor;
        this.callback = callback;
    }

    public void stopRecording() {
        // A stop with no recording started, or a second stop, does nothing.
        if (recording == null) {
            return;
        }
        final OutputFileResults results = new OutputFileResults(Uri.fromFile(recording.file));
        final OnVideoSavedCallback saved = callback;
        recording = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saved.onVideoSaved(results);
            }
        });
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        /**
         * This stub's rotation, frame rate and bit rate setters ignore their arguments.
         * Camera-core's builder stores them in the use case's configuration.
         */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setVideoFrameRate(int videoFrameRate) {
            return this;
        }

        public Builder setBitRate(int bitRate) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
