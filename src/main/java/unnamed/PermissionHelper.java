/*
 * Each request method reads its group's flag and, if it is unset, shows QDPermissionDialogFragment
 * and sets the flag on either answer. After agreeing, or on any later call, it checks the
 * permissions through AndPermission and either reports onSuccess at once or hands off to
 * requestPermissionsWithCallback, which reports the system's answer. Cancelling reports onError.
 * All results reach a QDResultCallBack with an empty string. The storage path also sends Android
 * 11+ devices to the all-files-access screen, and the two showPermissionSettingsDialog methods
 * send the user to app settings for always-denied permissions.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.eldanix.base.callback.QDResultCallBack;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDPermissionDialogFragment;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.util.List;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

/**
 * Wraps runtime permission requests. Before the first request for each group, an explanation
 * dialog is shown once. Its answer is stored as a boolean in the "com.qd.eldanix.permission"
 * preferences. Later calls skip the dialog and go straight to the system check.
 */
public class PermissionHelper {
    /**
     * The ensure methods only forward to the matching set method; there is none for camera, whose
     * callers use setCameraPermissionChecked directly.
     */
    public static void ensureStoragePermissionFlag(Context context) {
        setStoragePermissionChecked(context);
    }

    public static void ensureLocationPermissionFlag(Context context) {
        setLocationPermissionChecked(context);
    }

    public static void ensureAudioPermissionFlag(Context context) {
        setAudioPermissionChecked(context);
    }

    /**
     * Opens this app's all-files-access settings page, with the storage explanation dialog shown
     * first on the first call. It takes no callback, so the caller learns nothing of the user's
     * choice.
     */
    public static void openAllFilesAccessSettings(Context context) {
        if (!isStoragePermissionChecked(context)) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("文件存储", R.mipmap.ic_permission_storage);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    ensureStoragePermissionFlag(context);
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }

                @Override
                public void onCancel() {
                    // Cancelling only sets the flag, so the next call skips the dialog and goes
                    // straight to the settings page.
                    ensureStoragePermissionFlag(context);
                }
            });
            // The cast requires context to be a FragmentActivity. The return keeps the settings
            // page from opening before the user has answered the dialog.
            dialog.showNow(((FragmentActivity) context).getSupportFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        // The "package:" URI with this package name points the settings screen at this app instead
        // of the general list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Every flag getter opens the same preference file and defaults to false, so on a fresh
     * install or after cleared data the first request shows the dialog.
     */
    public static boolean isAudioPermissionChecked(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE);
        return preferences.getBoolean("isCheckAudioPermission", false);
    }

    public static boolean isCameraPermissionChecked(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE);
        return preferences.getBoolean("isCheckCameraPermission", false);
    }

    public static boolean isLocationPermissionChecked(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE);
        return preferences.getBoolean("isCheckLocationPermission", false);
    }

    public static boolean isStoragePermissionChecked(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE);
        return preferences.getBoolean("isCheckStoragePermission", false);
    }

    /**
     * Each setter writes true through apply, which updates the in-memory preferences at once and
     * saves to disk in the background, so a check made right afterwards already sees true. Nothing
     * here sets a flag back to false.
     */
    public static void setAudioPermissionChecked(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCheckAudioPermission", true);
        editor.apply();
    }

    public static void setCameraPermissionChecked(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCheckCameraPermission", true);
        editor.apply();
    }

    public static void setLocationPermissionChecked(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCheckLocationPermission", true);
        editor.apply();
    }

    public static void setStoragePermissionChecked(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.qd.eldanix.permission", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCheckStoragePermission", true);
        editor.apply();
    }

    /**
     * Forwards to requestStoragePermissionOrManageAccess without any explanation dialog; this is
     * the path taken after the storage dialog is agreed to.
     */
    public static void requestStorageAccess(Context context, QDResultCallBack callback) {
        requestStoragePermissionOrManageAccess(context, callback);
    }

    /**
     * When running on Android 11 or later without all-files access, the all-files-access settings
     * screen is opened and onError is called.
     */
    public static void requestStoragePermissionOrManageAccess(Context context, QDResultCallBack callback) {
        // On Android 11 and later, go on only once all-files access is granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            // Reached below Android 11, or once all-files access is held. The SDK test comes first
            // in the condition, so isExternalStorageManager, added in API 30, is never called on
            // older devices. If the storage group is already granted the result is onSuccess at
            // once; otherwise the system request decides.
            String[] strings = Permission.Group.STORAGE;
            if (AndPermission.hasPermissions(context, strings)) {
                callback.onSuccess("");
            } else {
                requestPermissionsWithCallback(context, callback, strings);
            }
        } else {
            // onError is sent right after the settings screen is started, without waiting for the
            // user to come back. If the storage flag is still unset, openAllFilesAccessSettings
            // shows its dialog instead, and onError fires before that dialog is answered. Success
            // can only be reported by a later call once access is granted.
            openAllFilesAccessSettings(context);
            callback.onError("");
        }
    }

    /**
     * The shared pattern: the first call shows the microphone dialog and returns. Agreeing sets
     * isCheckAudioPermission; if RECORD_AUDIO is held the result is onSuccess, otherwise the
     * system request runs. A second call skips straight to the hasPermissions check.
     */
    public static void requestAudioPermission(Context context, QDResultCallBack callback) {
        if (!isAudioPermissionChecked(context)) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("麦克风", R.mipmap.ic_permission_audio);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    ensureAudioPermissionFlag(context);
                    if (AndPermission.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
                        callback.onSuccess("");
                    } else {
                        requestPermissionsWithCallback(context, callback, Manifest.permission.RECORD_AUDIO);
                    }
                }

                @Override
                public void onCancel() {
                    // The flag is set on cancel too, so the dialog never asks again after a
                    // refusal; later calls go straight to the system request.
                    ensureAudioPermissionFlag(context);
                    callback.onError("");
                }
            });
            // context must be a FragmentActivity or this cast throws ClassCastException. The
            // return stops the direct check below from also running and reporting a second time.
            dialog.showNow(((FragmentActivity) context).getSupportFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        if (AndPermission.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            callback.onSuccess("");
        } else {
            requestPermissionsWithCallback(context, callback, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Same flow as requestLocationPermission, but for callers inside a fragment. The dialog goes
     * into the child fragment manager, so no activity cast is needed, and fragment.getContext() is
     * read again when the user answers. It shares isCheckLocationPermission with
     * requestLocationPermission, so the dialog appears only once across both methods.
     */
    public static void requestLocationPermissionForFragment(Fragment fragment, QDResultCallBack callback) {
        if (!isLocationPermissionChecked(fragment.getContext())) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("位置", R.mipmap.ic_permission_location);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    ensureLocationPermissionFlag(fragment.getContext());
                    if (AndPermission.hasPermissions(fragment.getContext(), Permission.Group.LOCATION)) {
                        callback.onSuccess("");
                    } else {
                        requestPermissionsWithCallback(fragment.getContext(), callback, Permission.Group.LOCATION);
                    }
                }

                @Override
                public void onCancel() {
                    ensureLocationPermissionFlag(fragment.getContext());
                    callback.onError("");
                }
            });
            dialog.showNow(fragment.getChildFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        // Permission.Group.LOCATION is checked as a whole, so onSuccess here needs every
        // permission in the group to be held already.
        if (AndPermission.hasPermissions(fragment.getContext(), Permission.Group.LOCATION)) {
            callback.onSuccess("");
        } else {
            requestPermissionsWithCallback(fragment.getContext(), callback, Permission.Group.LOCATION);
        }
    }

    /**
     * Uses the camera flag, which requestCameraAndAudioPermission also uses, so whichever runs
     * first shows the camera dialog and the other never does. CAMERA and WRITE_EXTERNAL_STORAGE
     * are checked together, and if either is missing both are passed to the system request.
     */
    public static void requestCameraAndStoragePermission(Context context, QDResultCallBack callback) {
        if (!isCameraPermissionChecked(context)) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("相机", R.mipmap.ic_permission_camera);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    setCameraPermissionChecked(context);
                    if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        callback.onSuccess("");
                    } else {
                        requestPermissionsWithCallback(context, callback, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                @Override
                public void onCancel() {
                    setCameraPermissionChecked(context);
                    callback.onError("");
                }
            });
            dialog.showNow(((FragmentActivity) context).getSupportFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onSuccess("");
        } else {
            requestPermissionsWithCallback(context, callback, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Activity version of the location request. context needs to be a FragmentActivity only while
     * the flag is unset, because only the dialog path casts it.
     */
    public static void requestLocationPermission(Context context, QDResultCallBack callback) {
        if (!isLocationPermissionChecked(context)) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("位置", R.mipmap.ic_permission_location);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    ensureLocationPermissionFlag(context);
                    if (AndPermission.hasPermissions(context, Permission.Group.LOCATION)) {
                        callback.onSuccess("");
                    } else {
                        requestPermissionsWithCallback(context, callback, Permission.Group.LOCATION);
                    }
                }

                @Override
                public void onCancel() {
                    ensureLocationPermissionFlag(context);
                    callback.onError("");
                }
            });
            dialog.showNow(((FragmentActivity) context).getSupportFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        if (AndPermission.hasPermissions(context, Permission.Group.LOCATION)) {
            callback.onSuccess("");
        } else {
            requestPermissionsWithCallback(context, callback, Permission.Group.LOCATION);
        }
    }

    /**
     * Agreeing goes through requestStorageAccess, which is the same path as line 261. So on
     * Android 11 or later without all-files access, agreeing opens the settings screen and reports onError.
     */
    public static void requestStoragePermission(Context context, QDResultCallBack callback) {
        // The first call shows the storage dialog. Agreeing sets the storage flag before
        // requestStorageAccess runs, so on Android 11+ without all-files access,
        // openAllFilesAccessSettings finds the flag set and opens settings without a second
        // dialog.
        if (!isStoragePermissionChecked(context)) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("文件存储", R.mipmap.ic_permission_storage);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    ensureStoragePermissionFlag(context);
                    requestStorageAccess(context, callback);
                }

                @Override
                public void onCancel() {
                    ensureStoragePermissionFlag(context);
                    callback.onError("");
                }
            });
            dialog.showNow(((FragmentActivity) context).getSupportFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        // Once the flag is set, this behaves exactly like requestStorageAccess.
        requestStoragePermissionOrManageAccess(context, callback);
    }

    /**
     * Same as requestCameraAndStoragePermission except the second permission is RECORD_AUDIO. The
     * isCheckAudioPermission flag is neither read nor set here.
     */
    public static void requestCameraAndAudioPermission(Context context, QDResultCallBack callback) {
        if (!isCameraPermissionChecked(context)) {
            QDPermissionDialogFragment dialog = QDPermissionDialogFragment.newInstance("相机", R.mipmap.ic_permission_camera);
            dialog.setListener(new QDPermissionDialogFragment.PermissionListener() {
                @Override
                public void onAgree() {
                    setCameraPermissionChecked(context);
                    if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                        callback.onSuccess("");
                    } else {
                        requestPermissionsWithCallback(context, callback, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
                    }
                }

                @Override
                public void onCancel() {
                    setCameraPermissionChecked(context);
                    callback.onError("");
                }
            });
            dialog.showNow(((FragmentActivity) context).getSupportFragmentManager(), "QDPermissionDialogFragment");
            return;
        }
        if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            callback.onSuccess("");
        } else {
            requestPermissionsWithCallback(context, callback, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * The shared system request: the given permissions are requested together, and a denial
     * reports onError while a grant reports onSuccess, both with an empty string. The list
     * AndPermission passes in is not forwarded, so callers cannot tell which permission was
     * refused.
     */
    @SuppressLint("WrongConstant")
    public static void requestPermissionsWithCallback(Context context, QDResultCallBack callback, String... strings) {
        AndPermission.with(context).runtime().permission(strings).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> list) {
                callback.onError("");
            }
        }).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> list) {
                callback.onSuccess("");
            }
        }).start();
    }


    /**
     * Shows a warning dialog only when AndPermission reports an always-denied permission among the
     * given ones; otherwise it does nothing and gives no callback. Confirming opens this app's
     * permission settings, started with requestCode so the caller can match the result when the
     * user comes back.
     */
    public static void showPermissionSettingsDialog(Context context, int requestCode, String permissionName, String... strings) {
        if (AndPermission.hasAlwaysDeniedPermission(context, strings)) {
            QDWarnDialog dialog = new QDWarnDialog(context, true, new QDWarnDialog.DeleteConfirmListener() {
                @Override
                public void onSure() {
                    AndPermission
                            .with(context)
                            .runtime()
                            .setting()
                            .start(requestCode);
                }
            });
            // The message is built from the app name in resources and permissionName, which is
            // used as given.
            dialog.setMessage("在设置-应用-" + context.getResources().getString(R.string.app_name) + "-权限中开启" + permissionName + "权限，已正常使用本软件功能");
            dialog.showDialog();
        }
    }

    /**
     * Fragment variant: the settings screen is started through AndPermission.with(fragment), so
     * the fragment is the one that gets requestCode back.
     */
    public static void showPermissionSettingsDialogForFragment(Fragment fragment, int requestCode, String permissionName, String... strings) {
        if (AndPermission.hasAlwaysDeniedPermission(fragment.getContext(), strings)) {
            QDWarnDialog dialog = new QDWarnDialog(fragment.getContext(), true, new QDWarnDialog.DeleteConfirmListener() {
                @Override
                public void onSure() {
                    AndPermission
                            .with(fragment)
                            .runtime()
                            .setting()
                            .start(requestCode);
                }
            });
            dialog.setMessage("在设置-应用-" + fragment.getResources().getString(R.string.app_name) + "-权限中开启" + permissionName + "权限，已正常使用本软件功能");
            dialog.showDialog();
        }
    }
}
