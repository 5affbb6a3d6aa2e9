/*
 * Installs a patch through three steps, added in this order: PrepareStep copies the file at key to
 * the patch file, checks it with TokenUtil and extracts it; VerifyStep compares each manifest
 * entry's checksum with its temporary file; DataWriteStep replaces the install directory with
 * those temporary files and commits the stored manifest. Each step returns 1000 on success and
 * 1003 on failure, and its onFailure reports the request id to the shared Callback. isValid
 * requires a non-empty key, storage with a manifest, a context and a request.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class SetupTaskChain extends TaskChain {
    public List<Step> steps = new ArrayList();
    public PatchListener config;
    public Context context;
    public String key;
    public Callback listener;
    public PatchDirs request;
    public AppContext storage;

    /**
     * Copies the file at key into the patch file and extracts it; any exception from copying,
     * verifying or extracting becomes 1003.
     */
    public static final class PrepareStep implements Step {
        public String key;
        public Callback listener;
        public PatchDirs request;

        public PrepareStep(String key, PatchDirs request, Context context, Callback listener) {
            this.key = key;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public final int execute() {
            try {
                FileUtils.copyFile(this.key, this.request.getPatchFile());
                // The token check runs on the copied patch file before extraction, so a rejected
                // file is never extracted.
                if (!TokenUtil.verify(this.request.getPatchFile())) {
                    return 1003;
                }
                FileUtils.extract(this.request.getPatchFile(), this.request);
                return 1000;
            } catch (Throwable e) {
                return 1003;
            }
        }

        @Override
        public final void onFailure() {
            this.listener.onError(this.request.getId());
        }
    }


    /**
     * Passes only when request and the manifest's file list are non-null and every entry has a
     * name, a checksum and a matching temp file; an empty file list passes because the loop never
     * clears the flag.
     */
    public static final class VerifyStep implements Step {
        public Callback listener;
        public PatchManifest data;
        public PatchDirs request;

        /**
         * data is the manifest read once in the chain's constructor, not at execute time.
         */
        public VerifyStep(Context context, PatchManifest data, PatchDirs request, Callback listener) {
            this.data = data;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public final int execute() {
            PatchManifest data = this.data;
            PatchDirs request = this.request;
            boolean passed = false;
            if (request != null) {
                List<PatchFileEntry> files = data.files;
                if (files != null) {
                    passed = true;
                    for (PatchFileEntry item : files) {
                        String name = item.getName();
                        String checksum = item.checksum;
                        // The first bad entry stops the loop: with entries a.so and b.so where
                        // a.so mismatches, b.so is never checked.
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(checksum) || !FileUtils.matchesChecksum(checksum, request.getTempFile(name))) {
                            passed = false;
                            break;
                        }
                    }
                }
            }
            return (!passed) ? 1003 : 1000;
        }

        @Override
        public final void onFailure() {
            this.listener.onError(this.request.getId());
        }
    }

    /**
     * Moves verified temp files into the install directory and persists the stored manifest.
     */
    public static final class DataWriteStep implements Step {
        public Context context;
        public Callback listener;
        public PatchListener config;
        public AppContext storage;
        public PatchDirs request;

        public DataWriteStep(PatchDirs request, Callback listener, AppContext storage, Context context, PatchListener config) {
            this.request = request;
            this.listener = listener;
            this.storage = storage;
            this.context = context;
            this.config = config;
        }

        @Override
        public final int execute() {
            PatchManifest data = this.storage.getManifest();
            // The install directory is removed before copying, so a failed copy returns 1003 with
            // the old installation already gone; onFailure then clears the stored state.
            FileUtils.deleteFile(this.request.getInstallDir());
            for (int i = 0; i < data.getFiles().size(); i++) {
                String name = data.getFiles().get(i).getName();
                try {
                    FileUtils.copyFile(this.request.getTempFile(name), this.request.getInstallFile(name));
                } catch (Throwable e) {
                    return 1003;
                }
            }
            // Reached only when every file copied, so a partial install is never committed or
            // saved.
            this.storage.commit();
            this.storage.save(this.context, this.config);
            return 1000;
        }

        @Override
        public final void onFailure() {
            this.listener.onError(this.request.getId());
            // Unlike the other two steps, also clears the AppContext data stored under config.
            AppContext.clear(this.context, this.config);
        }
    }

    /**
     * Builds all three steps eagerly around the same request, listener and context; the manifest
     * read here goes to VerifyStep, while DataWriteStep reads it again when it runs.
     */
    public SetupTaskChain(String key, AppContext appContext, Context context, PatchListener patchListener, Callback callback, PatchDirs patchDirs) {
        this.key = key;
        this.storage = appContext;
        this.context = context;
        this.config = patchListener;
        this.listener = callback;
        this.request = patchDirs;
        PatchManifest data = this.storage.getManifest();
        this.steps.add(new PrepareStep(this.key, this.request, this.context, this.listener));
        this.steps.add(new VerifyStep(this.context, data, this.request, this.listener));
        this.steps.add(new DataWriteStep(this.request, this.listener, this.storage, this.context, this.config));
    }

    @Override
    public final List<Step> getSteps() {
        return this.steps;
    }

    @Override
    public final boolean isValid() {
        if (TextUtils.isEmpty(this.key)) {
            return false;
        }
        // A null storage returns false before getManifest is called on it.
        if (this.storage == null || this.storage.getManifest() == null) {
            return false;
        }
        if (this.context == null) {
            return false;
        }
        return this.request != null;
    }
}
