/*
 * Declares the Retrofit endpoints for sign-in, scan and clock-in records, each returning an RxJava
 * Observable of the shared QDBaseEntity wrapper; paths are relative, so the host comes from
 * whichever Retrofit instance creates the proxy. The endpoints fall into two families, api/kaoqin
 * and addon_kqx, and several methods are pairs with identical parameters that differ only in that
 * prefix (getSignDetail and getSignDetailNew, recordSet and recordSetNew, saveSign and
 * saveSignNew), so the caller chooses the backend by choosing the method. The two record reads use
 * GET with the user id placed in the URL path, while the rest POST form-encoded bodies.
 * getSelfGroupList takes no arguments and carries no @FormUrlEncoded, because Retrofit rejects a
 * form-encoded method that has no @Field or @FieldMap parameter. The methods keep no shared state
 * and impose no call order among themselves.
 */
package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Description: 签到相关接口
 */
public interface QDSignService {

    /**
     * 获取签到记录
     *
     * @param user_id
     */
    @GET("api/sign/users/{user_id}")
    Observable<QDBaseEntity> getMineRecord(@Path("user_id") String user_id);

    /**
     * 获取签到上报情况
     *
     * @param user_id
     */
    @GET("api/sign/notifiers/{user_id}")
    Observable<QDBaseEntity> getReportRecord(@Path("user_id") String user_id);

    /**
     * 添加用户签名
     *
     * @param map 参数
     */
    @FormUrlEncoded
    @POST("api/sign")
    Observable<QDBaseEntity> addSign(@FieldMap Map<String, String> map);

    /**
     * 获取打卡组
     */
    @POST("addon_kqx/api/group_list_user.html")
    Observable<QDBaseEntity> getSelfGroupList();

    /**
     * 获取签到详情
     *
     * @param id 签到记录id
     */
    @FormUrlEncoded
    @POST("api/kaoqin/sign_get.html")
    Observable<QDBaseEntity> getSignDetail(@Field("id") String id);

    /**
     * 获取签到详情(打卡大改版)
     *
     * @param id 签到记录id
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/sign_get.html")
    Observable<QDBaseEntity> getSignDetailNew(@Field("id") String id);

    /**
     * 获取当前登陆人被扫列表
     */
    @FormUrlEncoded
    @POST("api/kaoqin/sign_list_by_recv.html")
    Observable<QDBaseEntity> getSignRecordList(@Field("user_id") String user_id,
                                         @Field("dt") String dt,
                                         @Field("sender_id") String sender_id);

    /**
     * 获取当前登陆人被扫列表
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/sign_list_by_recv.html")
    Observable<QDBaseEntity> getSignRecordNewList(@Field("user_id") String user_id,
                                         @Field("dt") String dt,
                                         @Field("sender_id") String sender_id);


    /**
     * 获取当前用户打卡记录列表
     */
    @FormUrlEncoded
    @POST("api/kaoqin/data_list.html")
    Observable<QDBaseEntity> getSelfRecordList(@Field("user_id") String user_id,
                                         @Field("month") String month);

    /**
     * 获取打卡的打卡组列表
     */
    @FormUrlEncoded
    @POST("api/kaoqin/group_list.html")
    Observable<QDBaseEntity> getClockGroupList(@Field("user_id") String user_id);

    /**
     * 获取打卡组日记录列表
     *
     * @param kq_dt    2016-08-10 格式年月日
     * @param group_id 打卡组id
     * @param user_id  当前用户id
     */
    @FormUrlEncoded
    @POST("api/kaoqin/group_record_list.html")
    Observable<QDBaseEntity> getGroupRecordList(@Field("group_id") String group_id,
                                          @Field("kq_dt") String kq_dt,
                                          @Field("user_id") String user_id);

    /**
     * 添加打卡记录
     *
     * @param fieldMap 集合
     */
    @FormUrlEncoded
    @POST("api/kaoqin/record_add.html")
    Observable<QDBaseEntity> recordAdd(@FieldMap Map<String, Object> fieldMap);

    /**
     * 配置打卡记录
     *
     * @param id   打卡id
     * @param note 打卡备注
     */
    @FormUrlEncoded
    @POST("api/kaoqin/record_set.html")
    Observable<QDBaseEntity> recordSet(@Field("id") String id, @Field("note") String note);

    /**
     * 配置打卡记录
     *
     * @param id   打卡id
     * @param note 打卡备注
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/punch_set.html")
    Observable<QDBaseEntity> recordSetNew(@Field("id") String id, @Field("note") String note);

    /**
     * 保存扫一扫信息
     *
     * @param map 参数
     */
    @FormUrlEncoded
    @POST("api/kaoqin/sign_save.html")
    Observable<QDBaseEntity> saveSign(
            @FieldMap Map<String, String> map);

    /**
     * Sends the same string map as saveSign, but to the addon_kqx endpoint. Each map entry is
     * written as one form field under its own key, with nothing renamed or added here, so the
     * caller must build the exact keys that endpoint expects. A null map, or a null key or value
     * inside it, makes Retrofit throw when the request is built rather than skip the entry.
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/sign_save.html")
    Observable<QDBaseEntity> saveSignNew(
            @FieldMap Map<String, String> map);

    /**
     * 获取打卡组信息
     *
     * @param group_id 打卡组id
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/punch_info.html")
    Observable<QDBaseEntity> getPunchInfo(@Field("group_id") String group_id);

    /**
     * 打卡
     *
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/punch_add.html")
    Observable<QDBaseEntity> addPunch(@FieldMap Map<String, Object> fieldMap);

    /**
     * 按月获取打卡数据
     *
     */
    @FormUrlEncoded
    @POST("addon_kqx/api/data_list.html")
    Observable<QDBaseEntity> getPunchDataByMonth(@Field("month") String month);

}
