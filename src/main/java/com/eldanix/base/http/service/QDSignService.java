package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import unnamed.Call;
import unnamed.Field;
import unnamed.FieldMap;
import unnamed.FormEncoded;
import unnamed.GET;
import unnamed.ListData;
import unnamed.ClockGroup;
import unnamed.POST;
import unnamed.Path;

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
    Call<QDBaseEntity> getMineRecord(@Path("user_id") String user_id);

    /**
     * 获取签到上报情况
     *
     * @param user_id
     */
    @GET("api/sign/notifiers/{user_id}")
    Call<QDBaseEntity> getReportRecord(@Path("user_id") String user_id);

    /**
     * 添加用户签名
     *
     * @param map 参数
     */
    @FormEncoded
    @POST("api/sign")
    Call<QDBaseEntity> addSign(@FieldMap Map<String, String> map);

    /**
     * 获取打卡组
     */
    @POST("addon_kqx/api/group_list_user.html")
    Call<QDBaseEntity> getSelfGroupList();

    /**
     * 获取签到详情
     *
     * @param id 签到记录id
     */
    @FormEncoded
    @POST("api/kaoqin/sign_get.html")
    Call<QDBaseEntity> getSignDetail(@Field("id") String id);

    /**
     * 获取签到详情(打卡大改版)
     *
     * @param id 签到记录id
     */
    @FormEncoded
    @POST("addon_kqx/api/sign_get.html")
    Call<QDBaseEntity> getSignDetailNew(@Field("id") String id);

    /**
     * 获取当前登陆人被扫列表
     */
    @FormEncoded
    @POST("api/kaoqin/sign_list_by_recv.html")
    Call<QDBaseEntity> getSignRecordList(@Field("user_id") String user_id,
                                         @Field("dt") String dt,
                                         @Field("sender_id") String sender_id);

    /**
     * 获取当前登陆人被扫列表
     */
    @FormEncoded
    @POST("addon_kqx/api/sign_list_by_recv.html")
    Call<QDBaseEntity> getSignRecordNewList(@Field("user_id") String user_id,
                                         @Field("dt") String dt,
                                         @Field("sender_id") String sender_id);


    /**
     * 获取当前用户打卡记录列表
     */
    @FormEncoded
    @POST("api/kaoqin/data_list.html")
    Call<QDBaseEntity> getSelfRecordList(@Field("user_id") String user_id,
                                         @Field("month") String month);

    /**
     * 获取打卡的打卡组列表
     */
    @FormEncoded
    @POST("api/kaoqin/group_list.html")
    Call<ListData<ClockGroup>> getClockGroupList(@Field("user_id") String user_id);

    /**
     * 获取打卡组日记录列表
     *
     * @param kq_dt    2016-08-10 格式年月日
     * @param group_id 打卡组id
     * @param user_id  当前用户id
     */
    @FormEncoded
    @POST("api/kaoqin/group_record_list.html")
    Call<QDBaseEntity> getGroupRecordList(@Field("group_id") String group_id,
                                          @Field("kq_dt") String kq_dt,
                                          @Field("user_id") String user_id);

    /**
     * 添加打卡记录
     *
     * @param fieldMap 集合
     */
    @FormEncoded
    @POST("api/kaoqin/record_add.html")
    Call<QDBaseEntity> recordAdd(@FieldMap Map<String, Object> fieldMap);

    /**
     * 配置打卡记录
     *
     * @param id   打卡id
     * @param note 打卡备注
     */
    @FormEncoded
    @POST("api/kaoqin/record_set.html")
    Call<QDBaseEntity> recordSet(@Field("id") String id, @Field("note") String note);

    /**
     * 配置打卡记录
     *
     * @param id   打卡id
     * @param note 打卡备注
     */
    @FormEncoded
    @POST("addon_kqx/api/punch_set.html")
    Call<QDBaseEntity> recordSetNew(@Field("id") String id, @Field("note") String note);

    /**
     * 保存扫一扫信息
     *
     * @param map 参数
     */
    @FormEncoded
    @POST("api/kaoqin/sign_save.html")
    Call<QDBaseEntity> saveSign(
            @FieldMap Map<String, String> map);

    /**
     * Mirrors saveSign but posts to the addon_kqx module instead of api/kaoqin. It follows the
     * other New variants here: getSignDetailNew, getSignRecordNewList and recordSetNew. Every map
     * entry is sent as a form field, so its keys must be the names this endpoint reads. The map is
     * typed String to String, so numbers or coordinates must be turned into text before they are
     * put in.
     */
    @FormEncoded
    @POST("addon_kqx/api/sign_save.html")
    Call<QDBaseEntity> saveSignNew(
            @FieldMap Map<String, String> map);

    /**
     * 获取打卡组信息
     *
     * @param group_id 打卡组id
     */
    @FormEncoded
    @POST("addon_kqx/api/punch_info.html")
    Call<QDBaseEntity> getPunchInfo(@Field("group_id") String group_id);

    /**
     * 打卡
     *
     */
    @FormEncoded
    @POST("addon_kqx/api/punch_add.html")
    Call<QDBaseEntity> addPunch(@FieldMap Map<String, Object> fieldMap);

    /**
     * 按月获取打卡数据
     *
     */
    @FormEncoded
    @POST("addon_kqx/api/data_list.html")
    Call<QDBaseEntity> getPunchDataByMonth(@Field("month") String month);

}
