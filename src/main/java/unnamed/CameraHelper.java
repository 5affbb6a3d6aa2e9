package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Opens the front camera into a TextureView. Camera callbacks run on the "camera" HandlerThread.
 */
public class CameraHelper {
    public Activity activity;
    public TextureView textureView;
    public Size previewSize = new Size(720, 1280);  // 预览的分辨率
    public Size captureSize = new Size(720, 1280);  // 拍摄的分辨率
    public int displayRotation;
    public int sensorOrientation;

    public CameraManager cameraManager;    // 操作相机
    public String cameraId;                // 摄像头id
    public CameraDevice cameraDevice;      // 获取当前的相机
    public ImageReader imageReader;        // 图片输出流
    public CameraCharacteristics characteristics;  // 获取相机特征值
    public Handler handler;                // 回调
    public HandlerThread thread = new HandlerThread("camera");   // 相机回调线程
    private boolean threadQuit;

    public CameraHelper(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        // 获取屏幕旋转角度
        displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // 开启线程
        thread.start();
        // start() must come first, because getLooper() on a thread that has not been started
        // returns null.
        handler = new Handler(thread.getLooper());
    }

    public void listenSurface() {
        // configureCamera is reached only from this callback, so the listener must be set before
        // the surface becomes available.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // surface 创建成功之后就可以开启相机的流程
                if (threadQuit) {
                    thread = new HandlerThread("camera");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                    threadQuit = false;
                }
                configureCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // TextureView 销毁时释放资源
                closeCamera();
                thread.quitSafely();
                threadQuit = true;
                // Returning true lets the TextureView release the SurfaceTexture after this
                // returns.
                return true;    // false 表示系统不会回收,由我们自己来释放内存
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    public final void configureCamera() {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length == 0) {   // 没有相机设备
                return;
            }
            // 相机个数
            for (String s : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(s);
                // 前置摄像头为 0 ; 后置摄像头为 1
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Each front-facing camera overwrites the previous one, so the last in the id list
                // wins.
                if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    // 获取摄像头id
                    cameraId = s;
                    this.characteristics = characteristics;
                }
            }
            if (characteristics == null) {   // 没有前置摄像头
                return;
            }
            // 不同的相机设备等级不同
            int levelCode = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // 获取相机的方向
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // 获取输入流及输出流的真实宽高,进行数字计算
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // 输出所有的 jpeg 格式
            Size[] largestJPEG = map.getOutputSizes(ImageFormat.JPEG);
            // 输出所有预览格式
            Size[] previewList = map.getOutputSizes(SurfaceTexture.class);
            // 判断相机方向是否改变
            boolean orientationChange = isDimensionSwapped(displayRotation, sensorOrientation);
            // When swapped, the request is flipped into sensor orientation, so 720x1280 is asked
            // for as 1280x720. The same width and height also serve as the maximum, so only sizes
            // no larger than that are considered.
            if (orientationChange) {
                // 根据相机方向重新赋值
                captureSize = chooseSize(captureSize.getHeight(), captureSize.getWidth(), captureSize.getHeight(), captureSize.getWidth(),
                        Arrays.asList(largestJPEG));
            } else {
                captureSize = chooseSize(captureSize.getWidth(), captureSize.getHeight(), captureSize.getWidth(), captureSize.getHeight(),
                        Arrays.asList(largestJPEG));
            }

            if (orientationChange) {
                // 根据相机方向重新赋值
                previewSize = chooseSize(previewSize.getHeight(), previewSize.getWidth(), previewSize.getHeight(), previewSize.getWidth(),
                        Arrays.asList(previewList));
            } else {
                previewSize = chooseSize(previewSize.getWidth(), previewSize.getHeight(), previewSize.getWidth(), previewSize.getHeight(),
                        Arrays.asList(previewList));
            }
            // 设置textureView 宽高
            textureView.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // The reader must exist before openCamera, because the session is created with its
            // surface. With maxImages 1, only one Image can be held at a time.
            imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);

            // 开启相机
            openCamera();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    public final void openCamera() {
        // 开启相机
        try {
            // onOpened stores the device so closeCamera can release it later.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {    // 打开相机成功
                    cameraDevice = camera;
                    // 开启预览
                    createPreviewSession(camera);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {

                }

                @Override
                public void onError(CameraDevice camera, int error) {

                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when display and sensor differ by a quarter turn. For example, ROTATION_0 with sensor
     * 270 is swapped, and ROTATION_90 with sensor 90 is not.
     */
    public final boolean isDimensionSwapped(int displayRotation, int sensorOrientation) {
        boolean swapped = false;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swapped = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swapped = true;
                }
                break;
            default:
                break;
        }
        return swapped;
    }

    /**
     * 创建实时预览
     */
    public final void createPreviewSession(CameraDevice device) {
        try {
            // 创建申请相机预览的请求
            final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // 预览请求
            Surface previewSurface = new Surface(textureView.getSurfaceTexture());
            // Only the preview is a target of the repeating request. The reader's surface is
            // registered with the session, but gets frames only from a request that targets it.
            builder.addTarget(previewSurface);
            // 设置相机的曝光模式及连续对焦
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // 将imageReader 加入队列
            device.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession
                    .StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The repeating request keeps the preview running until the session is closed
                    // or replaced.
                    try {
                        // 设置实时预览
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, handler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 匹配相机的真实宽高
     */
    public final Size chooseSize(int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, List<Size> outputSize) {
        // 按照宽高比 (size > minSize) ,进行匹配
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();

        // The ratio test uses integer division. For a request of 1280x720, 1080*1280/720 = 1920,
        // so 1920x1080 matches but is dropped for exceeding the maximum. Only an exact 1280x720
        // can be big enough.
        for (Size size : outputSize) {
            // 不超过最大尺寸且宽高比一致时
            if (size.getWidth() <= maxWidth && size.getHeight() <= maxHeight && size.getWidth() == size.getHeight() *
                    textureViewWidth / textureViewHeight) {
                // 宽 高 都比textureView 大
                if (size.getWidth() >= textureViewWidth && size.getHeight() >= textureViewHeight) {
                    bigEnough.add(size);
                } else {
                    notBigEnough.add(size);
                }
            }
        }

        // 优先选择足够大的尺寸中最小的一个
        if (bigEnough.size() > 0) {
            // Smallest area among the sizes that are large enough.
            return Collections.min(bigEnough, new AreaComparator());
        } else if (notBigEnough.size() > 0) {
            // Otherwise, the largest area among the smaller matching sizes.
            return Collections.max(notBigEnough, new AreaComparator());
        } else {
            // Nothing matched the ratio within the bounds, so the first listed size is used.
            // outputSize must not be empty.
            return outputSize.get(0);
        }
    }

    /**
     * 按面积比较,从小到大
     */
    public class AreaComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // a > b = 正数; a < b = 负数; a == b = 0
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    public void closeCamera() {
        // Fields are nulled after closing, so a repeated call does nothing.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }


    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            reader.close();

        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };
}
