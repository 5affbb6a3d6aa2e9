/*
 * Sends files as multipart uploads and streams HTTP responses to disk. An upload's callback is
 * kept in uploadCallBacks under an id: a file path, a message id or whatever the caller passes.
 * ProgressBody looks that id up each time the percentage changes while the body is written, and
 * upload removes the entry when the answer arrives. A callback that addUploadCallBack swapped in
 * meanwhile therefore gets both later progress and the result. Downloads run their Retrofit call
 * blocking on an IO thread and stay in downloads under their URL until they end, so that
 * cancelDownload can stop them. Download results and all progress are posted to the main thread
 * through onMain.
 */
package com.eldanix.base.http;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.http.service.QDFileService;
import com.eldanix.base.model.QDFileModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Uploads (multipart, to api/common/upload.html) and downloads of files. Progress, results and
 * failures reach the callbacks on the main thread.
 */
public class QDFileManager {
    public static QDFileService service;
    public static QDFileManager manager;
    /**
     * This content type is used for every file part, including the video thumbnail.
     */
    public static final MediaType STREAM = MediaType.parse("application/octet-stream");
    /** The callback shown an upload's progress, by message id, md5 or file path. */
    public static final Map<String, QDFileCallBack> uploadCallBacks = new ConcurrentHashMap<>();
    /** Running downloads by URL, for cancelDownload. */
    public static final Map<String, Call<ResponseBody>> downloads = new ConcurrentHashMap<>();

    /**
     * Creates the manager on the first call and initialises QDHttpUtil if it has no Retrofit yet.
     * It builds QDFileService once; the instance methods use that static service.
     */
    public static QDFileManager getInstance() {
        if (manager == null) {
            manager = new QDFileManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDFileService.class);
        }
        return manager;
    }

    /**
     * Clears both statics so that the next getInstance builds a new service from QDHttpUtil's
     * Retrofit as it is then. Entries in uploadCallBacks and downloads are left as they are.
     */
    public void reset() {
        service = null;
        manager = null;
    }

    /**
     * params are sent as form fields beside the file part "file".
     */
    public void uploadFile(File file, Map<String, String> params, QDFileCallBack callBack) {
        // The file path is the progress key here. Two uploads of the same path at the same time
        // share one entry, and the second replaces the first's callback.
        upload(file.getPath(), service.uploadFile(filePart("file", file, file.getPath(), 0, file.length()), toParts(params)), QDFileModel.class, callBack);
    }

    /**
     * The file of message msgId; its progress is reported under msgId.
     */
    public void uploadMsgFile(String msgId, File file, Map<String, String> params, QDFileCallBack callBack) {
        // The request is the same as in uploadFile, but data is parsed as QDFileBody and progress
        // is keyed by msgId.
        upload(msgId, service.uploadFile(filePart("file", file, msgId, 0, file.length()), toParts(params)), QDFileBody.class, callBack);
    }

    /**
     * A video with its snapshot, sent as the part "thumb".
     */
    public void uploadVideoFile(String msgId, File thumb, File file, Map<String, String> params, QDFileCallBack callBack) {
        // The thumbnail is sent whole as a plain body with no ProgressBody, so only the video part
        // counts toward the reported percentage.
        MultipartBody.Part thumbPart = MultipartBody.Part.createFormData("thumb", thumb.getName(), RequestBody.create(STREAM, thumb));
        upload(msgId, service.uploadFile(filePart("file", file, msgId, 0, file.length()), thumbPart, toParts(params)), QDFileBody.class, callBack);
    }

    /**
     * A rebuilt message bubble takes over the progress of its still running upload.
     */
    public void addUploadCallBack(String msgId, QDFileCallBack callBack) {
        // Only replaces an entry that already exists. Once upload has removed the id on its
        // answer, a late caller is not registered and gets nothing.
        if (uploadCallBacks.containsKey(msgId)) {
            uploadCallBacks.put(msgId, callBack);
        }
    }

    public void downloadFile(String savePath, String url, QDFileDownLoadCallBack callBack) {
        // Passes readLength 0 and size 0. With size 0, total falls back to the body's content
        // length, and because keepPart is false a failed download deletes its partial file.
        download(url, service.downloadFile(url), new File(savePath), 0, 0, false, callBack);
    }

    /**
     * Stops the download of url; the caller marks the message cancelled.
     */
    public void cancelDownload(String url) {
        // Removes the call and cancels it. The running download then ends in its failure path and
        // reports through onDownLoadFailed; its own removal in finally then finds nothing.
        Call<ResponseBody> call = downloads.remove(url);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Each value becomes a text/plain body under its key, which Retrofit sends as a form field of
     * that name beside the file part.
     */
    public static Map<String, RequestBody> toParts(Map<String, String> params) {
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            parts.put(entry.getKey(), RequestBody.create(MediaType.parse("text/plain"), entry.getValue()));
        }
        return parts;
    }

    /**
     * The part is named after the file itself. id is only the key that ProgressBody reports under,
     * and offset and length choose the slice that is sent.
     */
    public static MultipartBody.Part filePart(String name, File file, String id, long offset, long length) {
        return MultipartBody.Part.createFormData(name, file.getName(), new ProgressBody(file, id, offset, length));
    }

    /**
     * Sends an upload. Its result goes to callBack and to the callback then registered under id, if
     * another one (a rebuilt bubble).
     */
    public static void upload(final String id, Observable<QDBaseEntity> call, final Type type, final QDFileCallBack callBack) {
        // Registered before subscribing, so ProgressBody finds the callback as soon as the body
        // starts being written.
        uploadCallBacks.put(id, callBack);
        QDHttpUtil.subscribe(call, new QDBaseObserver<QDBaseEntity>() {
            @Override
            public void onHandleSuccess(QDBaseEntity resultData) {
                // A transport success whose status is not 1 goes down the error path with the
                // server's msg, and that path also removes the id.
                if (resultData.getStatus() != 1) {
                    onHandleError(resultData.getMsg());
                    return;
                }
                // data is parsed into the type the caller chose, for example QDFileModel for
                // uploadFile or QDFileBody for message uploads.
                Object result = QDGson.getGson().fromJson(resultData.getData(), type);
                // Removing the entry stops further progress lookups for this id. If the entry
                // still holds callBack, callBack is told only once and not twice.
                QDFileCallBack view = uploadCallBacks.remove(id);
                if (view != null && view != callBack) {
                    view.onUploadSuccess(result);
                }
                callBack.onUploadSuccess(result);
            }

            @Override
            public void onHandleError(String msg) {
                QDFileCallBack view = uploadCallBacks.remove(id);
                if (view != null && view != callBack) {
                    view.onUploadFailed(msg);
                }
                callBack.onUploadFailed(msg);
            }
        });
    }

    /**
     * Streams the answer of call into file on an IO thread, reporting the percentage of size (of
     * the body's length when size is 0). A 206 answer to a Range request is appended after the
     * readLength bytes already there. On failure the partial file is deleted unless keepPart.
     */
    public static void download(final String url, final Call<ResponseBody> call, final File file, final long readLength, final long size,
                                final boolean keepPart, final QDFileDownLoadCallBack callBack) {
        // Registered under the URL before the work is scheduled, so a cancelDownload made while
        // the task waits in the queue still finds the call.
        downloads.put(url, call);
        // Runs on the RxJava IO pool because execute blocks the thread until the response arrives.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<ResponseBody> response = call.execute();
                    // A non-2xx code is turned into an IOException so it shares the catch below,
                    // including deletion of the partial file unless keepPart is set.
                    if (!response.isSuccessful()) {
                        throw new IOException(response.code() + " " + response.message());
                    }
                    // Only a 206 answer appends to the existing bytes. A 200 carries the whole
                    // body, so the file is rewritten from 0 and counting restarts. Example: with
                    // readLength 4000 and size 10000, a 206 starts done at 4000, so the first
                    // reports are around 40.
                    boolean append = response.code() == 206;
                    long done = append ? readLength : 0;
                    // If size is 0 and the body's length is unknown, contentLength is -1. total is
                    // then not positive, and every progress report is 0.
                    long total = size > 0 ? size : response.body().contentLength();
                    file.getParentFile().mkdirs();
                    InputStream in = response.body().byteStream();
                    OutputStream out;
                    try {
                        // If the output file cannot be opened, the input is closed here, because
                        // the finally below does not cover this step yet.
                        out = new FileOutputStream(file, append);
                    } catch (IOException e) {
                        in.close();
                        throw e;
                    }
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Starting at -1 makes the first buffer always post a report, even at 0.
                        // After that, only a change in the whole-number percentage is posted.
                        int last = -1;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Example: done 5,242,880 of total 10,485,760 gives 524,288,000 /
                            // 10,485,760 = 50. done is a long, so done * 100 is computed in long.
                            final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            if (progress != last) {
                                last = progress;
                                onMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack.onDownLoading(progress);
                                    }
                                });
                            }
                        }
                    } finally {
                        // Both streams are closed whether copying ends or throws.
                        in.close();
                        out.close();
                    }
                    // Success is posted only after the streams are closed, so the file at that
                    // path holds all the bytes read.
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onDownLoadSuccess(file.getPath());
                        }
                    });
                } catch (final Exception e) {
                    // With keepPart, the bytes written so far stay on disk, so a later call can
                    // ask for the rest starting at their length. Without it, the half-written file
                    // is removed.
                    if (!keepPart) {
                        file.delete();
                    }
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onDownLoadFailed(e.getMessage());
                        }
                    });
                } finally {
                    // Runs after success, failure and cancel alike, so a URL leaves downloads once
                    // its task ends.
                    downloads.remove(url);
                }
            }
        });
    }

    /**
     * Schedules the runnable on the Android main thread. The IO thread does not wait for it.
     */
    public static void onMain(Runnable runnable) {
        AndroidSchedulers.mainThread().scheduleDirect(runnable);
    }

    /**
     * A file part that sends length bytes of file from offset and reports, under id, the
     * percentage of the whole file sent so far.
     */
    public static class ProgressBody extends RequestBody {
        public final File file;
        public final String id;
        public final long offset;
        public final long length;
        /**
         * The last percentage posted for this body. It starts at -1 so that the first buffer
         * written always reports.
         */
        public int progress = -1;

        public ProgressBody(File file, String id, long offset, long length) {
            this.file = file;
            this.id = id;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public MediaType contentType() {
            return STREAM;
        }

        @Override
        public long contentLength() {
            // This is the slice length, not the file size. It has to match the number of bytes
            // writeTo sends.
            return length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The file is opened on each write and closed in finally. seek jumps straight to
            // offset, so a chunk is read without reading the bytes before it.
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                in.seek(offset);
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                // Each read is capped at the bytes still owed, so the loop never passes offset +
                // length. An early end of file stops the loop.
                while (sent < length && (read = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent))) != -1) {
                    sink.write(buffer, 0, read);
                    sent += read;
                    // The percentage counts the whole file, not the slice. Example: in a 4 MiB
                    // file, the slice at offset 2,097,152 with length 1,048,576 reports from 50 up
                    // to 75.
                    final int percent = (int) ((offset + sent) * 100 / file.length());
                    if (percent != progress) {
                        progress = percent;
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                // The callback is read on the main thread when the report runs, so
                                // a callback swapped in by addUploadCallBack gets the later
                                // reports. Nothing is sent once upload has removed the id.
                                QDFileCallBack callBack = uploadCallBacks.get(id);
                                if (callBack != null) {
                                    callBack.onUploading(id, percent);
                                }
                            }
                        });
                    }
                }
            } finally {
                in.close();
            }
        }
    }
}
