/*
 * Declares Retrofit calls that move file content: multipart uploads of a single file with an
 * optional thumbnail and extra parts, disk uploads in whole or in chunks, and two streaming GET
 * downloads. The upload overloads are picked by Java's static argument types. A third argument
 * typed MultipartBody.Part posts to api/upload.html, while a Map<String, RequestBody> posts to
 * api/common/upload.html. Uploads return an Observable of QDBaseEntity that sends on subscription;
 * downloads return a Call the caller must execute or enqueue.
 */
package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 文件相关请求
 */
public interface QDFileService {
    /**
     * 单个文件上传一般接口
     *
     * @param file   文件内容
     * @param params 其它参数内容
     */
    @Multipart
    @POST("api/common/upload.html")
    Observable<QDBaseEntity> uploadFile(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

    /**
     * 单个文件上传一般接口
     *
     * @param file   文件内容
     * @param thumb  截图
     * @param params 其它参数内容
     */
    @Multipart
    @POST("api/common/upload.html")
    Observable<QDBaseEntity> uploadFile(@Part MultipartBody.Part file, @Part MultipartBody.Part thumb, @PartMap Map<String, RequestBody> params);

    /**
     * 单个文件上传一般接口
     */
    @Multipart
    @POST("api/upload.html")
    Observable<QDBaseEntity> uploadFile(@Part MultipartBody.Part file, @Part MultipartBody.Part thumb, @Part MultipartBody.Part x, @Part MultipartBody.Part y);

    /**
     * 单个文件上传一般接口
     */
    @Multipart
    @POST("api/upload.html")
    Observable<QDBaseEntity> uploadFile(@Part MultipartBody.Part file, @Part MultipartBody.Part thumb, @Part MultipartBody.Part params);

    /**
     * 网盘文件上传
     */
    @Multipart
    @POST("api/pan/roots/{root_id}/files.html")
    Observable<QDBaseEntity> uploadCloudFile(@Path("root_id") String root_id,
                                       @Part MultipartBody.Part file,
                                       @Part MultipartBody.Part name,
                                       @Part MultipartBody.Part folder_id,
                                       @Part MultipartBody.Part md5);


    /**
     * 网盘文件块上传
     */
    @Multipart
    @POST("api/pan/roots/{root_id}/chunk.html")
    Observable<QDBaseEntity> uploadChunkFile(@Path("root_id") String root_id,
                                       @Part MultipartBody.Part file,
                                       @Part MultipartBody.Part md5,
                                       @Part MultipartBody.Part chunk_index,
                                       @Part MultipartBody.Part chunk_count,
                                       @Part MultipartBody.Part name);


    /**
     * An absolute url replaces the base URL and a relative one resolves against it. A null range
     * makes Retrofit omit the Range header, while "bytes=1024-" asks for the content from byte
     * 1024 onward.
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Header("Range") String range, @Url String url);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

}
