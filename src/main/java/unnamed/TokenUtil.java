package unnamed;

import java.util.zip.ZipFile;

/** A token is a zip archive; it is valid when it opens and lists its entries. */
public class TokenUtil {
    public static boolean verify(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValid(String path) {
        return verify(path);
    }
}
