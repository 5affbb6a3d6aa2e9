/*
 * As a TaskChain step, execute returns 1003 when FileUtils.isValid rejects the named file at
 * filePath and 1000 otherwise, and onFailure deletes the file at filePath.
 */
package unnamed;

public final class FileCheckTask implements TaskChain.Step {
    public String filePath;
    public String fileName;

    public FileCheckTask(String filePath, String fileName, Callback callback) {
        this.filePath = filePath;
        this.fileName = fileName;
    }
    @Override
    public final int execute() {
        return !FileUtils.isValid(fileName,filePath) ? 1003 : 1000;
    }
    @Override
    public final void onFailure() {
        FileUtils.deleteFile(filePath);
    }
}
