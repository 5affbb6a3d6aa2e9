/*
 * Helpers for the patch tasks: checking and writing files, recursive delete, stream copy,
 * unpacking a zip archive into a patch's temp paths, and reflective lookup of fields and methods
 * up a class hierarchy. applySecret reports its I/O errors and swallows them, while copyFile and
 * extract pass IOException to the caller.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File and reflection helpers of the patch tasks. */
public class FileUtils {

    public static boolean exists(String path) {
        // A null path counts as missing instead of throwing.
        return path != null && new File(path).exists();
    }

    /** Writes the secret beside the file, as path + ".key". */
    public static void applySecret(String path, String secret) {
        try (OutputStream out = new FileOutputStream(path + ".key")) {
            // A null secret writes an empty key file; other text is written as UTF-8.
            out.write(secret == null ? new byte[0] : secret.getBytes("UTF-8"));
        } catch (IOException e) {
            ErrorReporter.report(e, "fu", "as");
        }
    }

    public static boolean matches(String expected, String secret) {
        // A null expected value never matches, even when secret is also null.
        return expected != null && expected.equals(secret);
    }

    /** The file at filePath exists and bears the name fileName. */
    public static boolean isValid(String fileName, String filePath) {
        File file = new File(filePath);
        // A directory fails isFile, and the name comparison is exact and case-sensitive.
        return file.isFile() && file.getName().equals(fileName);
    }

    public static boolean matchesChecksum(String checksum, String path) {
        // Letter case is ignored, so the checksum matches the computed hash text whether written
        // in upper or lower case; a null checksum throws.
        return checksum.equalsIgnoreCase(HashUtil.computeHash(path));
    }

    public static void createDir(String path) {
        // Also makes any missing parent folders; an existing folder is left as it is.
        new File(path).mkdirs();
    }

    public static void deleteDir(String path) {
        delete(new File(path));
    }

    public static void deleteFile(String path) {
        delete(new File(path));
    }

    public static void delete(File file) {
        // listFiles gives null for a plain file, so the same method deletes single files and whole
        // trees. Children go first because File.delete removes only an empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void copyFile(String from, String to) throws IOException {
        // The destination's parent folders are made before the output stream opens, since
        // FileOutputStream does not create them.
        new File(to).getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    /** Unpacks the archive's files into the patch's temp files. */
    public static void extract(String zipPath, PatchDirs dirs) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped; each file's folders are made from its own parent
                // path below.
                if (entry.isDirectory()) {
                    continue;
                }
                // Each entry's name is mapped to an output path by the patch's dirs.
                File out = new File(dirs.getTempFile(entry.getName()));
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // copy stops at the end of the current entry, because ZipInputStream's read
                    // reports the end there, and getNextEntry then moves on.
                    copy(in, os);
                }
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** The named field of the instance's class or a superclass, made accessible. */
    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        // Searches from the runtime class upward, so a field declared in a subclass wins over a
        // superclass field with the same name.
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Making the field accessible lets private and protected fields be read and set.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + instance.getClass());
    }

    public static Method findMethod(Object instance, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // The parameter types must match the declaration exactly; a method taking a
                // supertype of the given types is not found.
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name + " in " + instance.getClass());
    }

    public static void setField(Object instance, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        // Sets the value on this instance through the found field; lookup and access errors pass
        // to the caller.
        findField(instance, name).set(instance, value);
    }
}
