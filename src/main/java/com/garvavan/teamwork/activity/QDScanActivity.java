/*
 * Decodes QR codes from two sources. The first is the back camera, started only after the CAMERA
 * permission, which binds a CameraX preview and an analyzer running on a single-thread executor.
 * The second is a picture picked through ACTION_GET_CONTENT with request code 1. Both sources
 * build a zxing LuminanceSource and go through the static decode. Camera results are posted to the
 * UI thread and pass through onScanned, which lets only the first one reach handleQrCode. Album
 * results go to handleQrCode directly, including a null result.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.PermissionHelper;

/**
 * QR scanner: the back camera's frames, or a picture from the album, are decoded and the text goes
 * to handleQrCode (web login, add contact or group, whitelisted address, result page; with
 * "isFromWeb" the text is returned under "info").
 */
public class QDScanActivity extends QDBaseActivity {
    public PreviewView previewView;
    /**
     * Set on the first decoded camera frame and never reset in this class, so every later frame is
     * ignored.
     */
    public boolean scanned;
    /**
     * Created in startCamera and shut down in onDestroy.
     */
    private ExecutorService analysisExecutor;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (analysisExecutor != null) {
            // Stays null when the camera never started, for example when permission was refused.
            analysisExecutor.shutdown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        initTitleView();
        tvTitleBack.setText(R.string.str_scan);
        tvTitleRight.setText(R.string.str_album);
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
            }
        });
        previewView = findViewById(R.id.preview_view);
        // The camera is started only when CAMERA is granted. A refusal shows a toast and leaves
        // the album button as the only way to scan.
        PermissionHelper.requestPermissionsWithCallback(context, new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                startCamera();
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, R.string.camera_can_not_open);
            }
        }, Manifest.permission.CAMERA);
    }

    public final void startCamera() {
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        // The listener runs on the main executor, so building and binding the use cases happens on
        // the main thread.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider provider = future.get();
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    ImageAnalysis analysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                    analysisExecutor = Executors.newSingleThreadExecutor();
                    analysis.setAnalyzer(analysisExecutor, new ImageAnalysis.Analyzer() {
                        @Override
                        public void analyze(ImageProxy image) {
                            // The Y plane alone is the grey image the decoder needs.
                            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
                            ByteBuffer buffer = plane.getBuffer();
                            // The bytes are copied out before image.close, because the buffer
                            // belongs to the frame.
                            byte[] data = new byte[buffer.remaining()];
                            buffer.get(data);
                            // The row stride is used as the data width because rows can be padded.
                            // For example, width 640 with stride 704 leaves 64 padding bytes per
                            // row, and the crop from (0,0) of width by height skips them.
                            final String text = decode(new PlanarYUVLuminanceSource(data, plane.getRowStride(),
                                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false));
                            // Closing every frame, decoded or not, lets CameraX deliver the next
                            // one.
                            image.close();
                            if (text != null) {
                                // onScanned starts screens, so it must run on the UI thread and
                                // not on the analysis thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onScanned(text);
                                    }
                                });
                            }
                        }
                    });
                    // Clears any earlier binding, so the back camera is bound to exactly this
                    // preview and analysis.
                    provider.unbindAll();
                    provider.bindToLifecycle(QDScanActivity.this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
                } catch (Exception e) {
                    // A failure to get the provider or to bind shows the same toast as a refused
                    // permission.
                    QDUtil.showToast(context, R.string.camera_can_not_open);
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    public final void onScanned(String text) {
        // Several frames can decode before the first posted runnable runs, so only the first one
        // reaches handleQrCode.
        if (!scanned) {
            scanned = true;
            handleQrCode(text);
        }
    }

    /**
     * Binarizes the source with HybridBinarizer and reads it with QRCodeReader. Any exception,
     * such as no code being found, gives null.
     */
    public static String decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String text = null;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap;
                // The finally closes the stream whether or not the decode succeeds.
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                // If decodeStream could not read an image, bitmap is null. The exception here is
                // then caught below and text stays null.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                // getPixels fills ARGB values row by row, the layout RGBLuminanceSource expects.
                text = decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An unreadable picture gets the "not recognised" toast from handleQrCode.
            handleQrCode(text);
        }
    }
}
