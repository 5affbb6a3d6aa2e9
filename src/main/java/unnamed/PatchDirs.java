package unnamed;

import java.io.File;

/** Where one patch lives under root: the downloaded archive, its extracted temp files and the install dir. */
public class PatchDirs {
    public String id;
    public String root;

    public PatchDirs(String id, String root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    public String getPatchFile() {
        return root + File.separator + id + ".zip";
    }

    public String getTempFile(String name) {
        return root + File.separator + "tmp" + File.separator + name;
    }

    public String getInstallDir() {
        return root + File.separator + id;
    }

    public String getInstallFile(String name) {
        return getInstallDir() + File.separator + name;
    }
}
