/*
 * Downloads an update archive with the system DownloadManager, unpacks it into a new directory and
 * hands an .apk from it to an install request. startDownload sets the shared fields downloadPath,
 * downloadManager and downloadId, and registers downloadReceiver. When a download finishes, the
 * receiver goes through onDownloadComplete to checkDownloadStatus, which reads those fields. So
 * startDownload must run before the receiver fires. If a non-empty archive for the same version
 * already exists, startDownload skips the download and goes straight to unzipAndInstall.
 */
package com.garvavan.teamwork.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.yanzhenjie.permission.install.InstallRequest;
import com.yanzhenjie.permission.AndPermission;
import unnamed.StoragePaths;

public class DownloadUtils {
    public Context context;
    public String downloadPath;
    public DownloadManager downloadManager = null;
    public long downloadId = 0;
    /**
     * Fires for every DOWNLOAD_COMPLETE broadcast while registered, not only this download's.
     * checkDownloadStatus filters by downloadId, so a broadcast for another download only re-reads
     * this one's status.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            DownloadUtils.onDownloadComplete(DownloadUtils.this);
        }
    };

    public DownloadUtils(Context context) {
        this.context = context;
    }

    /**
     * Every failure, including one while writing a file, is caught and only printed. The rest of
     * the archive is then skipped, so callers can only detect failure by the output they find
     * afterwards.
     */
    public static void unzip(String zipFile, String targetDir) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            File baseDir = new File(targetDir);
            while (true) {
                ZipEntry entry = zipInputStream.getNextEntry();
                if (entry != null) {
                    String zipEntryName = entry.getName();
                    if (entry.isDirectory()) {
                        // Directory entry names end with a separator, and the last character is
                        // cut off. For example, "lib/arm/" becomes targetDir + "/lib/arm".
                        File newDir = new File(targetDir + File.separator + zipEntryName.substring(0, zipEntryName.length() - 1));
                        // Entries whose resolved path lands outside targetDir are skipped. For
                        // example, "../x/" is not created.
                        if (isInsideDir(baseDir, newDir)) {
                            newDir.mkdirs();
                        }
                    } else {
                        Log.e("111", targetDir + File.separator + zipEntryName);
                        File newFile = new File(targetDir + File.separator + zipEntryName);
                        if (!isInsideDir(baseDir, newFile)) {
                            continue;
                        }
                        if (!newFile.exists()) {
                            Log.e("1111", "Create the file:" + targetDir + File.separator + zipEntryName);
                            // Parent directories are created here because a file entry can come
                            // before its directory entry, or have none at all.
                            newFile.getParentFile().mkdirs();
                            newFile.createNewFile();
                        }
                        try (FileOutputStream fileOutputStream = new FileOutputStream(newFile)) {
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int len = zipInputStream.read(buffer);
                                if (len == -1) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, len);
                                fileOutputStream.flush();
                            }
                        } catch (IOException e) {
                            // The partly written file is removed before the rethrow, so no
                            // truncated file stays behind. The outer catch then ends the whole
                            // extraction.
                            newFile.delete();
                            throw e;
                        }
                    }
                } else {
                    zipInputStream.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that "/d/out2" is not counted as inside "/d/out", while "/d/out/a" and "/d/out"
     * itself are.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    public void startDownload(String url, String versionName) {
        // The file name depends only on the version. For example, versionName "2.1" gives
        // downloadDir + "WorkPro_2.1.zip", so a later call with the same version reuses the same
        // file.
        this.downloadPath = StoragePaths.downloadDir + "WorkPro_" + versionName + ".zip";
        File fileZip = new File(this.downloadPath);
        if (fileZip.exists() && fileZip.length() > 0) {
            unzipAndInstall();
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("正在下载文件");
        request.setVisibleInDownloadsUi(true);
        request.setDestinationUri(Uri.fromFile(fileZip));
        if (this.downloadManager == null) {
            this.downloadManager = (DownloadManager) this.context.getSystemService("download");
        }
        // If the service is unavailable, nothing is enqueued and downloadId keeps its old value,
        // but the receiver is still registered below.
        if (this.downloadManager != null) {
            this.downloadId = this.downloadManager.enqueue(request);
        }
        this.context.registerReceiver(this.downloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
    }

    public static void onDownloadComplete(DownloadUtils utils) {
        utils.checkDownloadStatus();
    }

    public final void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(this.downloadId);
        Cursor c = this.downloadManager.query(query);
        if (c.moveToFirst()) {
            // 8: successful, 16: failed; 1, 2 and 4 are still in progress
            int status = c.getInt(c.getColumnIndex("status"));
            // Statuses outside 1, 2, 4, 8 and 16 close the cursor and return. 1, 2 and 4 fall
            // through without action and keep the receiver registered, so a later broadcast checks
            // again.
            if (status != 8) {
                if (status != 16) {
                    if (status != 1) {
                        if (status != 2) {
                            if (status != 4) {
                                c.close();
                                return;
                            }
                        }
                    }
                } else {
                    Toast.makeText(this.context, "下载失败", Toast.LENGTH_SHORT).show();
                    c.close();
                    this.context.unregisterReceiver(this.downloadReceiver);
                    return;
                }
            }
            if (status == 8) {
                c.close();
                this.context.unregisterReceiver(this.downloadReceiver);
                // The receiver is unregistered before extraction, so a further broadcast cannot
                // start a second install.
                unzipAndInstall();
            }
        }
        c.close();
    }

    public final void unzipAndInstall() {
        // A timestamp names the directory, so each attempt extracts into a new, empty directory.
        String filePath = StoragePaths.downloadDir + System.currentTimeMillis();
        unzip(this.downloadPath, filePath);
        File[] files = new File(filePath).listFiles();
        String apkFile = "";
        if (files != null) {
            // Only the top level of the extracted directory is searched. If several .apk files
            // match, the last one in listFiles order wins.
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    apkFile = file.getAbsolutePath();
                }
            }
        }
        if (!TextUtils.isEmpty(apkFile) && new File(apkFile).exists()) {
            installApk(apkFile);
            // deleteOnExit only marks the archive for deletion when the VM exits. Until then a
            // repeat startDownload for the same version finds it and skips the download.
            new File(this.downloadPath).deleteOnExit();
        } else {
            QDUtil.showToast(this.context, R.string.im_downloading_unzip_failed);
        }
    }

    public final void installApk(String filePath) {
        InstallRequest task = AndPermission.with(this.context).install();
        task.file(new File(filePath));
        task.start();
    }
}
