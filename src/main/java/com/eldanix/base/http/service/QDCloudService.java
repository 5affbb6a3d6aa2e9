/*
 * Declares the Retrofit calls for the network disk: folder and file create, rename, delete and
 * listing, root lookup, search, recent files, sharing, saving an outer URL, a pre-upload MD5 check
 * and chunk merging. Most calls post form-encoded fields, while the two root lookups carry none.
 * Each result comes back as a QDBaseEntity through an RxJava Observable that sends on
 * subscription. root_id and folder_id travel together in the listing, save, recent-file and merge
 * calls.
 */
package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 网盘相关
 */
public interface QDCloudService {

    @FormUrlEncoded
    @POST("addon_pan/api/folder_create.html")
    Observable<QDBaseEntity> createFolder(@Field("root_id") String root_id, @Field("pid") String pid, @Field("name") String name);

    @FormUrlEncoded
    @POST("addon_pan/api/folder_delete.html")
    Observable<QDBaseEntity> deleteFolder(@Field("id") String id);

    @FormUrlEncoded
    @POST("addon_pan/api/file_delete.html")
    Observable<QDBaseEntity> deleteFile(@Field("id") String id);

    @FormUrlEncoded
    @POST("addon_pan/api/folder_update.html")
    Observable<QDBaseEntity> renameFolder(@Field("id") String id, @Field("name") String name);

    @FormUrlEncoded
    @POST("addon_pan/api/file_update.html")
    Observable<QDBaseEntity> renameFile(@Field("id") String id, @Field("name") String name);

    @POST("addon_pan/api/root_person.html")
    Observable<QDBaseEntity> getPersonCloud();//获取个人根节点

    /**
     * The same empty-body POST as getPersonCloud, differing only in its path.
     */
    @POST("addon_pan/api/root_public.html")
    Observable<QDBaseEntity> getCompanyCloud();//获取企业根节点

    /**
     * isfile is an int sent as decimal text, so 1 posts isfile=1.
     */
    @FormUrlEncoded
    @POST("addon_pan/api/folder_list.html")
    Observable<QDBaseEntity> getFolder(@Field("root_id") String root_id, @Field("folder_id") String folder_id, @Field("isfile") int isfile);//获取文件夹

    @FormUrlEncoded
    @POST("addon_pan/api/file_download.html")
    Observable<QDBaseEntity> downloadFile(@Field("id") String id);//获取文件下载地址

    @FormUrlEncoded
    @POST("addon_pan/api/file_list.html")
    Observable<QDBaseEntity> searchCloudFile(@Field("key") String key);//在网盘中搜索文件

    /**
     * The map supplies every form field of the check, so the caller chooses the names; a null key
     * or value makes Retrofit throw before the request goes out.
     */
    @FormUrlEncoded
    @POST("addon_pan/api/file_create_md5.html")
    Observable<QDBaseEntity> checkFileIsInRemote(@FieldMap Map<String, String> params);//上传文件前验证文件是否已在远程存在

    /**
     * size is a long, so files past the int range keep their exact byte count, e.g. 3000000000
     * posts size=3000000000.
     */
    @FormUrlEncoded
    @POST("addon_pan/api/file_create_outer.html")
    Observable<QDBaseEntity> saveToCloud(@Field("root_id") String root_id, @Field("folder_id") String folder_id, @Field("name") String name, @Field("size") long size, @Field("url_original") String url_original);//保存文件url到云盘

    /**
     * Values are typed Object, so each is turned into text by the Retrofit string converter, by
     * default toString(); an Integer 7 posts as 7.
     */
    @FormUrlEncoded
    @POST("addon_pan/api/share_save.html")
    Observable<QDBaseEntity> shareFile(@FieldMap Map<String, Object> params);//分享文件

    @FormUrlEncoded
    @POST("addon_pan/api/share_list.html")
    Observable<QDBaseEntity> getShareList(@Field("flag") int flag, @Field("status") int status, @Field("page") int page, @Field("page_size") int pageSize);//获取分享列表

    @FormUrlEncoded
    @POST("addon_pan/api/file_recent_list.html")
    Observable<QDBaseEntity> getRecentFileList(@Field("key") String key, @Field("page") int page, @Field("page_size") int pageSize);//获取最近文件列表

    @FormUrlEncoded
    @POST("addon_pan/api/file_recent_add.html")
    Observable<QDBaseEntity> addFileRecent(@Field("file_id") String file_id, @Field("root_id") String root_id, @Field("folder_id") String folder_id);//添加到最近文档


    @FormUrlEncoded
    @POST("addon_pan/api/share_get.html")
    Observable<QDBaseEntity> getShareDetail(@Field("id") String id);//分享详情

    /**
     * Same Object-valued map handling as shareFile.
     */
    @FormUrlEncoded
    @POST("addon_pan/api/share_update.html")
    Observable<QDBaseEntity> updateShare(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("addon_pan/api/share_delete.html")
    Observable<QDBaseEntity> cancelShare(@Field("id") String id);//取消分享

    /**
     * md5 and size are sent with the target root_id and folder_id as form fields, not as a path
     * segment as in QDFileService.uploadChunkFile.
     */
    @FormUrlEncoded
    @POST("addon_pan/api/save_chunk.html")
    Observable<QDBaseEntity> mergeChunk(@Field("root_id") String root_id,
                                  @Field("folder_id") String folder_id,
                                  @Field("name") String name,
                                  @Field("md5") String md5,
                                  @Field("size") long size);
}
