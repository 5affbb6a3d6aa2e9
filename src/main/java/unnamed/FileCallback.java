/*
 * Callback reporting a file task's start, resulting file or error, usable wherever a Luban
 * compress listener is expected.
 */
package unnamed;

import java.io.File;

import top.zibin.luban.OnCompressListener;

/**
 * 文件请求的回调函数
 */
public interface FileCallback extends OnCompressListener {
    void onStart();
    void onSuccess(File file);
    void onError(Throwable e);
}
