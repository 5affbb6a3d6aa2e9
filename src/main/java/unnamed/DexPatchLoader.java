/*
 * Loads a patch dex into the running app's class loader after a chain of checks. installPatch
 * checks the AppContext flags and compares its stored dex hash with a hash of the file at dexPath.
 * It then consults PatchStatus, PatchVerifier and the AppContext signature and MD5 checks, running
 * FallbackLoader on several failure paths. Finally it empties optimizedDir and picks an injector
 * by API level, and each injector writes element arrays built by the framework's makePathElements
 * or makeDexElements into the loader's pathList dexElements field.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DexPatchLoader {
    /**
     * Supplies the validity flags, the expected dex hash and the version and signature metadata
     * that installPatch checks.
     */
    public AppContext patchInfo;
    public String dexPath;
    /**
     * Wiped and recreated before each injection, then passed as the optimized directory for the
     * new dex elements.
     */
    public String optimizedDir;

    public DexPatchLoader(AppContext patchInfo, String dexPath, String optimizedDir) {
        this.patchInfo = patchInfo;
        this.dexPath = dexPath;
        this.optimizedDir = optimizedDir;
    }

    public static void runFallback(Context context, PatchListener listener) {
        new FallbackLoader().load(context, listener);
    }

    /**
     * Returns true only when the try block below completes; every failed check and any Throwable
     * from the reflection code give false, some after running the fallback.
     */
    public final boolean installPatch(Context context, PatchListener listener) {
        boolean success = false;

        AppContext info = this.patchInfo;
        String dexPath = this.dexPath;

        if (info != null) {
            // When the dex is not extracted, the fallback runs here but the method continues. The
            // check below also requires isDexExtracted, so it fails and the method returns false
            // after the fallback.
            if (!info.isDexExtracted() && !PatchStatus.isLoaded(listener)) {
                runFallback(context, listener);
            }

            if (info.isFormatValid() && info.isSourceValid() && info.isDexExtracted()
                    && info.isSignatureValid()) {
                // All four flags must hold before the hash is computed; a mismatch between
                // getDexHash and the hash of dexPath leaves success false.
                success = info.getDexHash().equals(HashUtil.computeHash(dexPath));
            }
        }

        if (!success) {
            return false;
        }

        // A patch already reported as loaded for this listener is not injected again, and no
        // fallback runs.
        if (PatchStatus.isLoaded(listener)) {
            return false;
        }

        PatchVerifier.getInstance();
        PatchVerifier.init(context);
        PatchVerifier verifier = PatchVerifier.getInstance();
        String version = this.patchInfo.getMeta().getVersion();
        this.patchInfo.getMeta();
        String signature = this.patchInfo.getMeta().getSignature();
        boolean result = verifier.verify(version, signature);

        // A true result from verify is treated as a reason to fall back rather than to continue.
        if (result) {
            runFallback(context, listener);
            return false;
        }

        if (!AppContext.checkSignature(context, this.patchInfo, listener)) {
            runFallback(context, listener);
            return false;
        }

        if (!AppContext.checkMd5(context, this.patchInfo, listener)) {
            runFallback(context, listener);
            return false;
        }

        // Deleting before creating keeps optimized output from an earlier attempt out of the
        // directory.
        FileUtils.deleteDir(this.optimizedDir);
        FileUtils.createDir(this.optimizedDir);
        List<File> patchFiles = new ArrayList<>();
        patchFiles.add(new File(this.dexPath));

        File privateOptimizedDir = new File(this.optimizedDir);
        context.getApplicationContext();
        PathClassLoader currentLoader = (PathClassLoader) context.getClassLoader();

        try {
            if (!patchFiles.isEmpty()) {
                // Branches run from newest to oldest API, so each device takes only the first
                // branch it qualifies for; below Ice Cream Sandwich none runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DexInjectorV23.injectPathElements(currentLoader, patchFiles, privateOptimizedDir);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    DexInjectorV19.injectDexElements(currentLoader, patchFiles, privateOptimizedDir);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Ice Cream Sandwich through Jelly Bean call the two-argument
                    // makeDexElements(ArrayList, File) directly, with no suppressed-exception
                    // list.
                    Field pathListField = FileUtils.findField(currentLoader, "pathList");
                    Object pathList = pathListField.get(currentLoader);
                    ArrayList<File> dexFiles = new ArrayList<>(patchFiles);
                    Method makeDexElementsMethod = FileUtils.findMethod(
                            pathList, "makeDexElements",
                            ArrayList.class, File.class);

                    Object[] dexElements = (Object[]) makeDexElementsMethod.invoke(
                            pathList, dexFiles, privateOptimizedDir);
                    FileUtils.setField(pathList, "dexElements", dexElements);
                }
            }
            return true;
        } catch (Throwable e) {
            String tag = "po";
            String tag1 = "di";
            ErrorReporter.report(e, tag, tag1);
            return false;
        }
    }

    public static final class DexInjectorV19 {
        public static Object[] createDexElements(Object pathList, ArrayList files, File file, ArrayList suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            return createDexElementsCompat(pathList, files, file, suppressedExceptions);
        }

        public static Object[] createDexElementsCompat(
                Object dexPathList, ArrayList<File> files, File optimizedDirectory, ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            // Looks up makeDexElements first with ArrayList parameters, then with List parameters,
            // and invokes whichever exists with the same four arguments.
            Method makeDexElements;
            try {
                makeDexElements = FileUtils.findMethod(
                        dexPathList, "makeDexElements",
                        ArrayList.class, File.class, ArrayList.class);
            } catch (NoSuchMethodException e) {
                makeDexElements = FileUtils.findMethod(
                        dexPathList, "makeDexElements", List.class, File.class, List.class);
            }
            return (Object[]) makeDexElements.invoke(dexPathList, files, optimizedDirectory, suppressedExceptions);
        }

        public static void injectDexElements(ClassLoader loader, List files, File file)
                throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException,
                InvocationTargetException, NoSuchMethodException, IOException {
            Field pathListField = FileUtils.findField(loader, "pathList");
            Object pathList = pathListField.get(loader);
            // The framework method fills this with IOExceptions for dex files it could not load
            // instead of failing the whole call.
            ArrayList<IOException> suppressedExceptions = new ArrayList<>();

            FileUtils.setField(pathList, "dexElements", createDexElementsCompat(
                    pathList, new ArrayList<>(files), file, suppressedExceptions));

            // dexElements has already been replaced at this point, so the new elements stay
            // installed even when the first suppressed IOException is then thrown.
            if (suppressedExceptions.size() <= 0) {
                return;
            }

            Iterator<IOException> iterator = suppressedExceptions.iterator();
            if (iterator.hasNext()) {
                throw iterator.next();
            }
        }
    }

    public static final class DexInjectorV23 {
        public static Object[] createPathElements(Object pathList, ArrayList<File> files, File file, ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            // Tries makePathElements with List parameters, then with ArrayList parameters. Only
            // when both are missing does it use DexInjectorV19's makeDexElements lookup, whose
            // NoSuchMethodException propagates.
            Method makePathElements;
            try {
                makePathElements = FileUtils.findMethod(
                        pathList, "makePathElements",
                        List.class, File.class, List.class);
            } catch (NoSuchMethodException e) {
                try {
                    makePathElements = FileUtils.findMethod(
                            pathList, "makePathElements",
                            ArrayList.class, File.class, ArrayList.class);
                } catch (NoSuchMethodException e2) {
                    // Fall back to the older makeDexElements API
                    try {
                        Object[] methodResult3 = DexInjectorV19.createDexElements(pathList, files, file, suppressedExceptions);
                        return methodResult3;
                    } catch (NoSuchMethodException exception3) {
                        throw exception3;
                    }
                }
            }
            return (Object[]) makePathElements.invoke(pathList, files, file, suppressedExceptions);
        }

        public static void injectPathElements(ClassLoader loader, List files, File file)
                throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException,
                InvocationTargetException, NoSuchMethodException, IOException {
            Field pathListField = FileUtils.findField(loader, "pathList");
            Object pathList = pathListField.get(loader);
            ArrayList<IOException> suppressedExceptions = new ArrayList<>();

            FileUtils.setField(pathList, "dexElements", createPathElements(
                    pathList, new ArrayList<File>(files), file, suppressedExceptions));
            if (suppressedExceptions.size() <= 0) {
                return;
            }

            Iterator<IOException> iterator = suppressedExceptions.iterator();
            if (iterator.hasNext()) {
                throw iterator.next();
            }
        }
    }
}
