/*
 * Static helper shared by the photo picker and camera screens: it keeps the current selection,
 * capture output file, recorded video Uri and album grouping in static fields that every caller
 * reads and mutates. Camera entry points first require all-files access on Android R and above,
 * then request camera and storage permissions, and launch QDCameraActivity with request code 102
 * only on success; video capture launches the system recorder with request code 136.
 * loadMediaFromCursor turns a MediaStore cursor into a QDBucket of albums and clears the
 * selection, which addSelectedPhoto then fills up to maxSelection.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDCameraActivity;
import com.garvavan.teamwork.entity.AlbumItem;
import com.garvavan.teamwork.entity.Photo;
import com.garvavan.teamwork.entity.QDBucket;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnRenameListener;

/**
 * 相机帮助类
 */
public class PhotoHelper {
    /**
     * Selection in pick order; getSelectedPosition derives the 1-based badge number from this
     * order, and loadMediaFromCursor empties it on every reload.
     */
    public static List<Photo> selectedPhotos = new ArrayList<>();
    /**
     * Last capture target: set by setOutputFile or createVideoFile, read by getOutputPath and
     * deleteOutputFile, and overwritten by each new capture, so only the latest file is tracked.
     */
    public static File outputFile;
    /**
     * Replaced with a fresh bucket on each loadMediaFromCursor call.
     */
    public static QDBucket currentBucket;
    /**
     * Limit enforced only by addSelectedPhoto; lowering it does not trim photos already selected.
     */
    public static int maxSelection = 9;
    /**
     * When true, loadMediaFromCursor labels the all-media album with the images-only string
     * instead of the images-and-videos one; it does not filter rows itself.
     */
    public static boolean imagesOnly = false;
    public static boolean isOriginal = false;


    /**
     * Rationale for AndPermission requests: shows a warning dialog, and the pending request
     * continues only from its confirm listener.
     */
    public static Rationale permissionHandler = new Rationale() {
        @Override
        public void showRationale(Context context, Object data, RequestExecutor callback) {
            final QDWarnDialog qdWarnDialog = new QDWarnDialog(context);
            qdWarnDialog.setContentText(R.string.permission_warn);
            qdWarnDialog.setOnSureListener(new QDWarnDialog.DeleteConfirmListener() {
                @Override
                public void onSure() {
                    // Resumes the permission request that AndPermission paused to show this
                    // rationale.
                    callback.execute();
                }
            });
            qdWarnDialog.showDialog();
        }
    };


    /**
     * Target the system recorder writes to; set by captureVideo before launching so the handler
     * for request code 136 can read it back.
     */
    public static Uri videoUri;

    /**
     * 启动相机
     */
    public static void startCameraActivity(Context context, boolean isFromChat) {
        // Casts context to Activity, so callers must pass an Activity context or this throws
        // ClassCastException; the result arrives with request code 102.
        Intent intent = new Intent(context, QDCameraActivity.class);
        //判断是否是从聊天界面打开呼起的相机。
        intent.putExtra("isFromChat", isFromChat);
        ((Activity) context).startActivityForResult(intent, 102);
    }

    /**
     * 启动相机
     */
    public static void startCamera(Fragment fragment) {
        // Fragment variant that sends no isFromChat extra; the result goes to the fragment under
        // request code 102.
        fragment.startActivityForResult(new Intent(fragment.getContext(), QDCameraActivity.class), 102);
    }

    public static void setOutputFile(String outputFilePath) {
        outputFile = new File(outputFilePath);
    }

    /**
     * The context is not used; returns the existing output file path or an empty string.
     */
    public static String getCameraFilePath(Context context) {
        return getOutputPath();
    }

    public static void openCameraDefault(Context context) {
        openCamera(context, false);
    }

    /**
     * Failure paths end without notifying the caller: missing all-files access only opens
     * settings, and a denied request only shows the settings dialog when the denial is permanent.
     */
    public static void openCamera(final Context context, final boolean isFromChat) {

        // 检查Android R的"所有文件访问权限"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // 跳转到系统设置页面引导用户授权
                PermissionHelper.openAllFilesAccessSettings(context);
                return; // 不继续后续流程
            }
        }

        // 统一检查相机和存储权限
        PermissionHelper.requestCameraAndStoragePermission(context, new QDResultCallBack() {
            @Override
            public void onError(String s) {
                // Only a permanent denial leads to the settings dialog with request code 148; an
                // ordinary denial ends here so the user can try again.
                if(AndPermission.hasAlwaysDeniedPermission(context,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.showPermissionSettingsDialog(context, 148, "相机和文件存储",
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                }
            }

            @Override
            public void onSuccess(Object o) {
                startCameraActivity(context, isFromChat);
            }
        });
    }

    /**
     * Same permission flow as openCamera(Context, boolean), but takes the context from the
     * fragment and launches through the fragment so its onActivityResult receives code 102.
     */
    public static void openCamera(final Fragment fragment) {
        // 检查Android R的"所有文件访问权限"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // 跳转到系统设置页面引导用户授权
                PermissionHelper.openAllFilesAccessSettings(fragment.getContext());
                return; // 不继续后续流程
            }
        }


        PermissionHelper.requestCameraAndStoragePermission(fragment.getContext(), new QDResultCallBack() {
            @Override
            public void onError(String s) {
                if(AndPermission.hasAlwaysDeniedPermission(fragment.getContext(),
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.showPermissionSettingsDialog(fragment.getContext(), 148, "相机和文件存储",
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                }
            }

            @Override
            public void onSuccess(Object o) {
                startCamera(fragment);
            }
        });

    }


    /**
     * Compresses the single image at path into the output directory asynchronously; callback is
     * registered as Luban's compress listener and receives the outcome after this method returns.
     */
    public static void compressImage(Context context, final String path, String output, FileCallback callback) {
        Luban.Builder builder = Luban.with(context);
        builder.load(path);
        builder.setTargetDir(output);
        builder.filter(new CompressionPredicate() {
            @Override
            public boolean apply(String path) {
                // Empty paths and GIFs, matched case-insensitively so "A.GIF" counts, are excluded
                // from compression.
                return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
            }
        });
        builder.setCompressListener(callback);
        builder.setRenameListener(new OnRenameListener() {
            @Override
            public String rename(String filePath) {
                // Ignores Luban's proposed name and reuses the source file name, so
                // /sdcard/DCIM/IMG_1.jpg is written as IMG_1.jpg inside the output directory.
                return new File(path).getName();
            }
        });
        builder.launch();
    }


    public static void clearSelectedPhotos() {
        selectedPhotos.clear();
    }


    public static void deleteOutputFile() {
        // Deletes only a file that still exists; the field keeps the deleted path, so
        // getOutputPath afterwards returns an empty string.
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }

    /**
     * Returns 0 when added and -1 when the limit is reached, leaving the list unchanged: with
     * maxSelection 9 and nine photos selected, a tenth call returns -1. Duplicates are not
     * checked, so the same photo added twice fills two slots.
     */
    public static int addSelectedPhoto(Photo photo) {
        if (selectedPhotos.size() >= maxSelection) {
            return -1;
        }
        selectedPhotos.add(photo);
        return 0;
    }

    /**
     * Rebuilds the album grouping from a MediaStore cursor and closes the cursor on both exits,
     * including when it is empty. Each valid row joins up to three albums: the all-media album,
     * the all-videos album for video types, and the folder album named by bucket_display_name.
     */
    public static void loadMediaFromCursor(Context context, Cursor cursor) {
        currentBucket = new QDBucket();
        clearSelectedPhotos();

        // An empty cursor leaves a new empty bucket and an empty selection.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // 获取列索引
        int columnIndexId = cursor.getColumnIndex("_id");
        int columnIndexData = cursor.getColumnIndex("_data");
        int columnIndexDName = cursor.getColumnIndex("_display_name");
        int columnIndexDate = cursor.getColumnIndex("date_modified");
        int columnIndexType = cursor.getColumnIndex("mime_type");
        int columnIndexSize = cursor.getColumnIndex("_size");
        int columnIndexDuration = cursor.getColumnIndex("duration");
        int columnIndexWidth = cursor.getColumnIndex("width");
        int columnIndexHeight = cursor.getColumnIndex("height");
        int columnIndexBucketDName = cursor.getColumnIndex("bucket_display_name");
        int columnIndexBucketId = cursor.getColumnIndex("bucket_id");

        // do-while because moveToFirst has already placed the cursor on the first row.
        do {
            String id = cursor.getString(columnIndexId);
            String data = cursor.getString(columnIndexData);
            String dName = cursor.getString(columnIndexDName);
            long date = cursor.getLong(columnIndexDate);
            String type = cursor.getString(columnIndexType);
            double size = cursor.getDouble(columnIndexSize);
            long duration = cursor.getLong(columnIndexDuration);
            int width = cursor.getInt(columnIndexWidth);
            int height = cursor.getInt(columnIndexHeight);
            String bucketDName = cursor.getString(columnIndexBucketDName);
            cursor.getString(columnIndexBucketId);

            // Chosen by MIME type: "video/mp4" with id 42 gives the external video Uri plus "/42",
            // any other type the external images Uri plus the id.
            Uri uri = Uri.withAppendedPath(type != null && type.contains("video") ?
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id);

            // Rows without a file path or MIME type are skipped; continue inside a do-while jumps
            // to moveToNext, so the loop still advances.
            if (TextUtils.isEmpty(data) || TextUtils.isEmpty(type)) {
                continue;
            }

            Photo photo = new Photo(id, dName, type, size, date, data, uri, duration, width, height);
            // 图片跟视频, 图片, 视频
            String allWords = imagesOnly ?
                    context.getResources().getString(R.string.all_pic) :
                    context.getResources().getString(R.string.all_pic_video);


            // The all-media album entry is added once, from the first valid row, so its cover is
            // that row's file and Uri.
            if (currentBucket.isEmpty()) {
                currentBucket.addAlbumItem(new AlbumItem(data, uri, allWords));
            }
            // 填入相册, 多一个图片跟视频相册
            currentBucket.addPhoto(allWords, photo);

            String videoWords = context.getResources().getString(R.string.all_video);

            // Substring test, so any MIME type containing "video" also lands in the video album.
            if (type.contains("video")) {
                currentBucket.addAlbumItem(new AlbumItem(data, uri, videoWords));
                currentBucket.addPhoto(videoWords, photo);
            }

            // Every valid row also goes into its folder album, so a video appears in three albums
            // and an image in two.
            currentBucket.addAlbumItem(new AlbumItem(data, uri, bucketDName));
            currentBucket.addPhoto(bucketDName, photo);

        } while (cursor.moveToNext());

        cursor.close();
    }


    /**
     * Casts the fragment's context to Activity and starts the recorder from that activity, so the
     * result with code 136 goes to the activity, not the fragment; if no app handles the intent, a
     * toast is shown instead.
     */
    public static void captureVideo(Fragment fragment, int limitSeconds) {
        Context context = fragment.getContext();
        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // From API 29 on, an empty MediaStore row supplies the Uri; on older versions
            // createVideoFile sets outputFile and AndPermission.getFileUri turns it into a
            // shareable Uri.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                videoUri = createVideoUri(context);
            } else {
                createVideoFile();
                videoUri = AndPermission.getFileUri(context, outputFile);
            }
            // Lets the recorder app read the output Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 视频质量 0~1
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // 限制时长
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limitSeconds);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            ((Activity) context).startActivityForResult(intent, 136);
        } else {
            QDUtil.showToast(context, context.getResources().getString(R.string.camera_can_not_open));
        }

    }

    public static void createVideoFile() {
        // mediaDir is joined without a separator, so it must end with one, giving names like
        // mediaDir + "Video_1700000000000.mp4"; only the path is stored, no file is created here.
        String videoPath = StoragePaths.mediaDir + "Video_" + System.currentTimeMillis() + ".mp4";
        outputFile = new File(videoPath);
    }

    public static Uri createVideoUri(Context context) {
        // Uses external video storage when its state is "mounted", otherwise internal storage, and
        // returns the Uri of the inserted empty row for the recorder to fill.
        return Environment.getExternalStorageState().equals("mounted") ?
                context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues()) :
                context.getContentResolver().insert(
                        MediaStore.Video.Media.INTERNAL_CONTENT_URI, new ContentValues());
    }


    /**
     * Returns an empty string, not null, when no output file is set or it no longer exists.
     */
    public static String getOutputPath() {
        if (outputFile != null && outputFile.exists()) {
            return outputFile.getPath();
        }
        return "";
    }


    public static void removeSelectedPhoto(Photo photo) {
        // Matches with Photo.equals; later photos shift down one place, so their
        // getSelectedPosition numbers drop by one.
        selectedPhotos.remove(photo);
    }

    /**
     * 1-based position for display: the first selected photo gives 1, and a photo not in the list
     * gives 0 because indexOf returns -1.
     */
    public static int getSelectedPosition(Photo photo) {
        int index = selectedPhotos.indexOf(photo);
        return index + 1;
    }
}
