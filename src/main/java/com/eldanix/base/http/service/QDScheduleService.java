package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import retrofit2.http.Body;
import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import okhttp3.RequestBody;

/**
 * Description: 日程/任务/日志相关API
 */
public interface QDScheduleService {

    /**
     * 获取可用应用列表
     */
    @POST("api/inbox/module_list.html")
    Observable<QDBaseEntity> getModuleList();

    /**
     * 获取我收到的列表
     * @param fieldMap
     */
    @FormUrlEncoded
    @POST("api/inbox/inbox_list.html")
    Observable<QDBaseEntity> getIndexList(@FieldMap Map<String, Object> fieldMap);

    /**
     * 获取日程列表
     *
     * @param uid     看对方时传，查看自己时不传
     * @param user_id 查看自己日程与日志传自己id，查看日程安排列表时，传对方用户id
     * @param key     视图：day,week,month,date_list:自定义时间段
     * @param status  收件箱状态：1未读，2已读，3已反馈，4已删除, -1 列表创建者为我的列表
     */
    @FormUrlEncoded
    @POST("api/schedule/list.html")
    Observable<QDBaseEntity> getScheduleList(@Field("uid") String uid,
                                       @Field("user_id") String user_id,
                                       @Field("key") String key,
                                       @Field("status") int status);

    /**
     * 创建日程安排
     */
    @FormUrlEncoded
    @POST("api/schedule/create.html")
    Observable<QDBaseEntity> createSchedule(@FieldMap Map<String, Object> fieldMap);

    /**
     * 更新日程安排
     */
    @FormUrlEncoded
    @POST("api/schedule/update.html")
    Observable<QDBaseEntity> updateSchedule(@FieldMap Map<String, Object> fieldMap);


    /**
     * Removes an inbox entry by its gid, the same id that setInboxStatus takes. It is a separate
     * endpoint from setInboxStatus with status 4, which that method's doc also lists as "deleted".
     * It is also separate from deleteSchedule and deleteTask, which take the schedule or task id
     * rather than the inbox gid. Passing a schedule or task id here targets the inbox, not the
     * underlying item. The gid travels as a form field because the method is form-encoded.
     */
    @FormUrlEncoded
    @POST("api/inbox/delete.html")
    Observable<QDBaseEntity> deleteInbox(@Field("gid") String gid);

    /**
     * 查看日程
     *
     * @param id 日程id
     */
    @FormUrlEncoded
    @POST("api/schedule/get.html")
    Observable<QDBaseEntity> getScheduleDetail(@Field("id") String id);

    /**
     * 确认参加安排
     *
     * @param id      日程id
     * @param user_id 参加人id
     * @param msgid   消息id
     * @param cid     群id
     */
    @FormUrlEncoded
    @POST("api/schedule/confirm_schedule.html")
    Observable<QDBaseEntity> confirmSchedule(@Field("id") String id,
                                       @Field("user_id") String user_id,
                                       @Field("msgid") String msgid,
                                       @Field("cid") String cid);

    /**
     * 删除安排
     *
     * @param id      传id
     * @param is_date 该id是否是新式日程安排生成的id
     * @param date    时间戳
     */
    @FormUrlEncoded
    @POST("api/schedule/delete.html")
    Observable<QDBaseEntity> deleteSchedule(@Field("id") String id, @Field("is_date") int is_date, @Field("date") long date);

    /**
     * 发送未确认提醒
     *
     */
    @POST("api/schedule/tip_schedule.html")
    Observable<QDBaseEntity> tipSchedule(@Body RequestBody requestBody);

    /**
     * 获取我的收件箱
     *
     * @param key    搜索关键字，新版分页使用
     * @param status 收件箱状态：1=未读，2=已读，3=已反馈，123=全部，默认为123
     * @param all    0判断为上次请求是否有数据；1重新开始新的搜索
     * @param page   页码
     */
    @FormUrlEncoded
    @POST("api/inbox/list.html")
    Observable<QDBaseEntity> getInboxList(@Field("key") String key,
                                    @Field("status") int status,
                                    @Field("all") int all,
                                    @Field("page") int page);

    /**
     * 设置收件箱消息状态
     *
     * @param gid    收件箱id
     * @param status 消息状态：1未读，2已读，3已反馈，4已删除
     */
    @FormUrlEncoded
    @POST("api/inbox/set_status.html")
    Observable<QDBaseEntity> setInboxStatus(@Field("gid") String gid, @Field("status") int status);

    /**
     * 获取筛选条件列表
     *
     * @param m_type 娱乐类型 具体值参考发送消息
     */
    @FormUrlEncoded
    @POST("api/inbox/scen_list.html")
    Observable<QDBaseEntity> getConditionList(@Field("m_type") String m_type);

    /**
     * 创建任务
     */
    @FormUrlEncoded
    @POST("api/task/create.html")
    Observable<QDBaseEntity> createTask(@FieldMap Map<String, Object> fieldMap);

    /**
     * 更新任务
     */
    @FormUrlEncoded
    @POST("api/task/update.html")
    Observable<QDBaseEntity> updateTask(@FieldMap Map<String, Object> fieldMap);


    /**
     * 获取任务列表
     * @param key   视图：0，默认查询全部,1：我负责的 2：我发起的 3：悬而未决，4：已完成，null或空默认值为我的任务界面视图
     * @param flag   担当者：-1,默认空，视图为1时，为我 视图为2时，为null
     * @param status  状态，0默认值，全部,1 未查看，2:已办 3：已反馈
     */
    @FormUrlEncoded
    @POST("api/task/list.html")
    Observable<QDBaseEntity> getTaskList(@Field("key") String key,
                                   @Field("flag") int flag,
                                   @Field("status") int status);

    /**
     * 获取任务详情
     *
     * @param id 任务id
     */
    @FormUrlEncoded
    @POST("api/task/get.html")
    Observable<QDBaseEntity> getTaskDetail(@Field("id") String id);

    /**
     * 设置任务状态
     *
     * @param id     任务id
     * @param status 状态 1=【未读数】，2=【已读数】，3=【已反馈数】，4 =【悬而未决数】，默认填2。我所负责的任务 置3后自动反馈负责人，置4，自动反馈发起人
     */
    @FormUrlEncoded
    @POST("api/task/set_status.html")
    Observable<QDBaseEntity> setTaskStatus(@Field("id") String id, @Field("status") int status);


    /**
     * 获取邮箱列表
     */
    @POST("api/users/email_list.html")
    Observable<QDBaseEntity> getMailBoxList();

    /**
     * 保存邮箱账号
     * @param fieldMap
     */
    @FormUrlEncoded
    @POST("api/users/email_save.html")
    Observable<QDBaseEntity> saveEmailAccount(@FieldMap Map<String, Object> fieldMap);

    /**
     * 删除邮箱
     */
    @FormUrlEncoded
    @POST("api/users/email_delete.html")
    Observable<QDBaseEntity> delEmail(@Field("id") String id);

    /**
     * 邮箱排序
     */
    @FormUrlEncoded
    @POST("api/users/email_sort.html")
    Observable<QDBaseEntity> sortEmail(@Field("ids") String ids);


    /**
     * 催一下
     *
     * @param id 任务id
     */
    @FormUrlEncoded
    @POST("api/task/remind.html")
    Observable<QDBaseEntity> urgeTask(@Field("id") String id);


    /**
     * 删除任务
     *
     * @param id 任务id
     */
    @FormUrlEncoded
    @POST("api/task/delete.html")
    Observable<QDBaseEntity> deleteTask(@Field("id") String id);

    /**
     * 设置任务处理状态
     *
     * @param id     任务id
     * @param status 处理状态
     */
    @FormUrlEncoded
    @POST("api/task/set_deal_status.html")
    Observable<QDBaseEntity> setTaskDealStatus(@Field("id") String id, @Field("status") int status);


    /**
     * 获取评论列表
     *
     * @param m_type 评论类型：1任务，2日程,3 日志
     * @param m_id   评论哦id
     */
    @FormUrlEncoded
    @POST("api/comment/list.html")
    Observable<QDBaseEntity> getCommentList(@Field("m_type") int m_type, @Field("m_id") String m_id);

    /**
     * 添加评论
     *
     * @param fieldMap 参数
     */
    @FormUrlEncoded
    @POST("api/comment/create.html")
    Observable<QDBaseEntity> createComment(@FieldMap Map<String, Object> fieldMap);

    /**
     * 删除评论
     *
     * @param id 评论id
     */
    @FormUrlEncoded
    @POST("api/comment/delete.html")
    Observable<QDBaseEntity> deleteComment(@Field("id") String id);

    /**
     * 获取会议室列表
     * @param dt 查询日期，时间戳
     */
    @FormUrlEncoded
    @POST("addon_conferenceroom/api/room_list.html")
    Observable<QDBaseEntity> getMeetingRoomList(@Field("dt") String dt);

    /**
     * 预定会议室
     * @param fieldMap 参数
     */
    @FormUrlEncoded
    @POST("addon_conferenceroom/api/create.html")
    Observable<QDBaseEntity> bookMeetingRoom(@FieldMap Map<String, Object> fieldMap);

    /**
     * 获取预定列表
     * @param type 查询类型，0我的预定，1:我管理的
     * @param sort 排序，0降序
     * @param dt  时间查询，0表示本月，否则代表时间戳，将会查询距离指定时间一个月范围内数据
     */
    @FormUrlEncoded
    @POST("addon_conferenceroom/api/list.html")
    Observable<QDBaseEntity> getBookList(@Field("key") String type,
                                   @Field("flag") int sort,
                                   @Field("status") int dt);

    /**
     * 获取预定详情
     * @param id 预定记录id
     */
    @FormUrlEncoded
    @POST("addon_conferenceroom/api/get.html")
    Observable<QDBaseEntity> getBookDetail(@Field("id") String id);

    /**
     * 删除预定记录
     * @param id 预定记录id
     */
    @FormUrlEncoded
    @POST("addon_conferenceroom/api/delete.html")
    Observable<QDBaseEntity> removeBookRoom(@Field("id") String id);

    /**
     * 获取窗口应用列表
     * @param user_id 当前用户
     * @param org_id 当前用户所在组织
     */
    @FormUrlEncoded
    @POST("api/portal/app_list.html")
    Observable<QDBaseEntity> getAppList(@Field("user_id") String user_id,
                                  @Field("org_id") String org_id);

    /**
     * 获取窗口应用列表
     * @param org_id 组织id
     * @param user_id 用户id
     * @param is_detail if传值,返回字段：name,addon,href,list_icon,list_icon_width,list_icon_height,id
     */
    @FormUrlEncoded
    @POST("api/users/get_apps.html")
    Observable<QDBaseEntity> getAppList(@Field("org_id") String org_id,
                                  @Field("user_id") String user_id,
                                  @Field("is_detail") int is_detail);

    @FormUrlEncoded
    @POST("api/portal/set_custom_showcase.html")
    Observable<QDBaseEntity> setCustomShowcase(@Field("showcase_id") String showcase_id,
                                         @Field("user_id") String user_id,
                                         @Field("value") String value);
}
