package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.eldanix.base.QDClient;
import com.eldanix.base.model.QDLoginInfo;

import java.io.File;

/**
 * The app's storage directories, each ending with "/", made when the class is first used. They lie
 * in the per-user folder that QDSettingActivity measures and clears:
 * <external files dir>/<app dir name, or DemoChat>/<userId>_<ssid>/.
 * Names in upper and lower case are the same directory.
 */
public class StoragePaths {
    public static StoragePaths instance;
    /**
     * Empty means the default folder name, DemoChat.
     */
    public String appDirName = "";

    public static String rootPath = getInstance().userRoot();
    public static String imageDir = dir("image");
    public static String IMAGE_DIR = imageDir;
    public static String videoDir = dir("video");
    public static String mediaDir = dir("media");
    public static String compressPath = dir("compress");
    public static String cropPath = dir("crop");
    public static String thumbPath = dir("thumb");
    public static String downloadDir = dir("download");
    public static String downloadPath = downloadDir;
    public static String CLOUD_PATH = dir("cloud");
    public static String cloudPath = CLOUD_PATH;
    public static String fileDir = dir("file");
    public static String FILE_DIR = fileDir;
    public static String voiceDir = dir("voice");
    public static String VOICE_DIR = voiceDir;
    public static String recordDir = dir("record");
    /**
     * Downloaded cloud files, as QDCloudDetailActivity names the folder QDCloudFileDownloadActivity saves to.
     */
    public static String cacheDir = CLOUD_PATH;
    public static String draftPath = dir("draft");

    public static StoragePaths getInstance() {
        if (instance == null) {
            instance = new StoragePaths();
        }
        return instance;
    }

    public String getAppDirName() {
        return appDirName;
    }

    public String userRoot() {
        Context context = QDClient.getInstance().getContext();
        String name = TextUtils.isEmpty(appDirName) ? "DemoChat" : appDirName;
        return context.getExternalFilesDir("").getPath() + File.separator + name + File.separator
                + QDLoginInfo.getInstance().getUserId() + "_" + QDLoginInfo.getInstance().getSsid() + File.separator;
    }

    public static String dir(String name) {
        String path = rootPath + name + File.separator;
        new File(path).mkdirs();
        return path;
    }

    /**
     * Deletes every file below path. The folders stay, so the paths above keep working.
     */
    public void deleteDir(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file.getPath());
            } else {
                file.delete();
            }
        }
    }
}
