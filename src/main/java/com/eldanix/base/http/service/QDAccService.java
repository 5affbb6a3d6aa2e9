/*
 * Declares the Retrofit calls for public accounts: list, menus, detail, article history, follow
 * and unfollow, plus a custom IM message send. Each method posts form-encoded fields to a path
 * resolved against the Retrofit base URL. Each returns an RxJava Observable that sends the request
 * on subscription and emits the parsed QDBaseEntity.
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
 * 公众号相关api
 */
public interface QDAccService {

    @FormUrlEncoded
    @POST("addon_acc/api/index.html")
    Observable<QDBaseEntity> getAccList(@Field("all") int all);//获取公众号列表

    @FormUrlEncoded
    @POST("addon_acc/api/menu_index.html")
    Observable<QDBaseEntity> getAccMenus(@Field("acc_id") String accId);//获取公众号菜单

    @FormUrlEncoded
    @POST("addon_acc/api/read.html")
    Observable<QDBaseEntity> getAccDetail(@Field("acc_id") String accId);//获取公众号详情

    /**
     * The map's entries become the form fields as given, so the caller picks the field names; a
     * null key or value makes Retrofit throw instead of sending.
     */
    @FormUrlEncoded
    @POST("api/im/custom.html")
    Observable<QDBaseEntity> sendCustomMsg(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("addon_acc/api/article_index.html")
    Observable<QDBaseEntity> getAccHistory(@Field("acc_id") String accId, @Field("page") int page, @Field("page_size") int pageSize);

    @FormUrlEncoded
    @POST("addon_acc/api/follow_save.html")
    Observable<QDBaseEntity> followAcc(@Field("acc_id") String accId);

    @FormUrlEncoded
    @POST("addon_acc/api/follow_delete.html")
    Observable<QDBaseEntity> cancelFollowAcc(@Field("acc_id") String accId);
}
