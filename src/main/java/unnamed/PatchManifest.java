package unnamed;

import java.util.List;

/** A patch's version, signature and the files it installs, each with its MD5 checksum. */
public class PatchManifest {
    public String version;
    public String signature;
    public List<PatchFileEntry> files;

    public String getVersion() {
        return version;
    }

    public String getSignature() {
        return signature;
    }

    public List<PatchFileEntry> getFiles() {
        return files;
    }
}
