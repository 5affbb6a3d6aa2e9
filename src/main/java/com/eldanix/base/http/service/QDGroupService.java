/*
 * Declares Retrofit calls for group chats: listing and reading groups, creating, deleting and
 * leaving them, and changing members and managers. They also handle join requests, notices, shared
 * files and file views, search, block and mute lists, and pinned messages. Nearly all methods post
 * form-encoded fields and return an RxJava Observable of QDBaseEntity that sends on subscription,
 * but getTargetGroup posts a caller-built RequestBody. Many setters share api/groups/set.html,
 * each sending group_id, user_id and a single setting. Calls with {crop_name} put that value into
 * the URL path, where a null makes Retrofit throw.
 */
package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 群聊相关api
 */
public interface QDGroupService {

    @FormUrlEncoded
    @POST("api/groups/list.html")
    Observable<QDBaseEntity> loadAllGroup(@Field("user_id") String user_id);//获取所有群聊


    /**
     * Same path as the one-argument overload plus a versions field; passing null for versions
     * drops the field, making the request identical to that overload.
     */
    @FormUrlEncoded
    @POST("api/groups/list.html")
    Observable<QDBaseEntity> loadAllGroup(@Field("user_id") String user_id, @Field("versions") String versions);//获取所有群聊


    /**
     * The Java parameter is named versions, but the form field it fills is user_ver.
     */
    @FormUrlEncoded
    @POST("api/groups/get.html")
    Observable<QDBaseEntity> getGroupInfo(@Field("group_id") String group_id, @Field("user_ver") String versions);//获取群聊信息

    /**
     * The map supplies every form field, so the caller picks the names; null keys or values make
     * Retrofit throw.
     */
    @FormUrlEncoded
    @POST("api/groups/create.html")
    Observable<QDBaseEntity> createGroup(@FieldMap Map<String, String> params);//创建群聊

    @FormUrlEncoded
    @POST("api/groups/delete.html")
    Observable<QDBaseEntity> deleteGroup(@Field("group_id") String group_id);//删除群聊

    @FormUrlEncoded
    @POST("api/groups/leave.html")
    Observable<QDBaseEntity> exitGroup(@Field("group_id") String group_id, @Field("user_id") String user_id);//退出群聊

    /**
     * members is a single string of ids joined by the caller; user_id is sent with it here,
     * whereas removeMember sends no user_id.
     */
    @FormUrlEncoded
    @POST("api/groups/add_member.html")
    Observable<QDBaseEntity> addMember(@Field("group_id") String group_id, @Field("user_id") String user_id, @Field("members") String members);//添加群用户

    @FormUrlEncoded
    @POST("api/groups/remove_member.html")
    Observable<QDBaseEntity> removeMember(@Field("group_id") String group_id, @Field("members") String members);//移除群用户

    @FormUrlEncoded
    @POST("api/groups/file_list.html")
    Observable<QDBaseEntity> getGroupFiles(@Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("api/groups/file_delete.html")
    Observable<QDBaseEntity> deleteGroupFile(@Field("group_id") String group_id, @Field("file_id") String file_id);

    /**
     * is_top is an int sent as decimal text, e.g. is_top=1.
     */
    @FormUrlEncoded
    @POST("api/groups/notice_add.html")
    Observable<QDBaseEntity> addNotice(@Field("group_id") String group_id,
                                 @Field("user_id") String user_id,
                                 @Field("notice") String notice,
                                 @Field("is_top") int is_top);

    @FormUrlEncoded
    @POST("api/groups/notice_list.html")
    Observable<QDBaseEntity> getNoticeList(@Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("api/groups/notice_delete.html")
    Observable<QDBaseEntity> deleteNotice(@Field("group_id") String group_id, @Field("notice_id") String notice_id);

    @FormUrlEncoded
    @POST("api/groups/search_inner.html")
    Observable<QDBaseEntity> searchGroupInner(@Field("key") String key, @Field("top") int top);

    @FormUrlEncoded
    @POST("api/groups/search.html")
    Observable<QDBaseEntity> searchGroup(@Field("key") String key, @Field("page") int page);

    @FormUrlEncoded
    @POST("api/groups/fileview_list.html")
    Observable<QDBaseEntity> getFileViewList(@Field("group_id") String group_id, @Field("file_id") String file_id);

    @FormUrlEncoded
    @POST("api/groups/fileview_save.html")
    Observable<QDBaseEntity> saveFileViewId(@Field("group_id") String group_id, @Field("msgid") String msgid, @Field("file_id") String file_id);

    /**
     * crop_name becomes a URL segment, so a value x posts to api/x/groups/set.html. The params
     * entries follow group_id and account, and a repeated key is sent twice.
     */
    @FormUrlEncoded
    @POST("api/{crop_name}/groups/set.html")
    Observable<QDBaseEntity> updateGroupInfo(@Path("crop_name") String crop_name, @Field("group_id") String group_id, @Field("account") String account, @FieldMap Map<String, String> params);

    /**
     * Same path-segment and map handling as updateGroupInfo, against set_member.html; the Java
     * name accountNo still fills the account field.
     */
    @FormUrlEncoded
    @POST("api/{crop_name}/groups/set_member.html")
    Observable<QDBaseEntity> updateMemberInfo(@Path("crop_name") String crop_name, @Field("group_id") String group_id, @Field("account") String accountNo, @FieldMap Map<String, String> params);

    /**
     * Like the setters after it, this posts to the shared set.html with one setting field, so no
     * other group setting travels with it; int settings go as decimal text.
     */
    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> updateGroupDesc(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("description") String description);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> setGroupIsMute(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("is_mute") int is_mute);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> setGroupFlag(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("flag") int flag);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> setGroupIsRequest(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("is_request") int is_request);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> setGroupInviteType(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("invite_type") int invite_type);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> updateGroupName(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("name") String name);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> setGroupIsPublic(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("is_public") int is_public);

    @FormUrlEncoded
    @POST("api/groups/set_member.html")
    Observable<QDBaseEntity> updateMemberNickname(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("nickname") String nickname);

    /**
     * mute_expire is an int sent as decimal text, so it cannot exceed 2147483647; this code fixes
     * no unit for it.
     */
    @FormUrlEncoded
    @POST("api/groups/set_member.html")
    Observable<QDBaseEntity> updateMemberMute(@Field("group_id") String groupId, @Field("user_id") String userId, @Field("mute_expire") int mute_expire);

    /**
     * Unlike QDFriendService.dealInvite, this also sends deal_user_id next to the group fields.
     */
    @FormUrlEncoded
    @POST("api/groups/deal_request.html")
    Observable<QDBaseEntity> dealInvite(@Field("user_id") String user_id,
                                  @Field("group_id") String group_id,
                                  @Field("deal_status") int deal_status,
                                  @Field("deal_reason") String deal_reason,
                                  @Field("deal_user_id") String deal_user_id);//处理入群请求


    @FormUrlEncoded
    @POST("api/groups/request.html")
    Observable<QDBaseEntity> applyJoinGroup(@Field("group_id") String group_id,
                                      @Field("user_id") String user_id,
                                      @Field("request_reason") String request_reason);//申请加入群聊

    /**
     * block_account is filled from the Java accountNo. The three block calls share the {crop_name}
     * segment, while getMute uses the plain api/groups path.
     */
    @FormUrlEncoded
    @POST("api/{crop_name}/groups/set_block.html")
    Observable<QDBaseEntity> setBlock(@Path("crop_name") String crop_name, @Field("group_id") String groupId, @Field("block_account") String accountNo);//禁言成员

    @FormUrlEncoded
    @POST("api/{crop_name}/groups/remove_block.html")
    Observable<QDBaseEntity> removeBlock(@Path("crop_name") String crop_name, @Field("group_id") String groupId, @Field("block_account") String accountNo);//取消禁言

    @FormUrlEncoded
    @POST("api/{crop_name}/groups/get_block.html")
    Observable<QDBaseEntity> getBlock(@Path("crop_name") String crop_name, @Field("group_id") String groupId);//获取禁言成员

    @FormUrlEncoded
    @POST("api/groups/get_mute.html")
    Observable<QDBaseEntity> getMute(@Field("group_id") String group_id);


    /**
     * msgs carries the whole ordering as one string built by the caller.
     */
    @FormUrlEncoded
    @POST("api/groups/msg_top_sort.html")
    Observable<QDBaseEntity> sortTopMessage(@Field("group_id") String group_id, @Field("msgs") String msgs);

    /**
     * msg_data is a plain string next to msg_id, so any structured message must be serialized by
     * the caller first.
     */
    @FormUrlEncoded
    @POST("api/groups/msg_set_top.html")
    Observable<QDBaseEntity> topOrUnTopMessage(@Field("group_id") String group_id,
                                         @Field("msg_id") String msg_id,
                                         @Field("is_top") int is_top,
                                         @Field("msg_data") String msg_data);

    @FormUrlEncoded
    @POST("api/groups/set.html")
    Observable<QDBaseEntity> setGroupIsRobot(@Field("group_id") String group_id, @Field("user_id") String user_id, @Field("enable_imrobot") int enable_imrobot);

    /**
     * role is an int sent as decimal text next to a single manager string.
     */
    @FormUrlEncoded
    @POST("api/groups/set_manager.html")
    Observable<QDBaseEntity> changeManager(@Field("group_id") String group_id, @Field("role") int role, @Field("manager") String manager);


    /**
     * The Java parameter is named manager but fills the owner field.
     */
    @FormUrlEncoded
    @POST("api/groups/set_owner.html")
    Observable<QDBaseEntity> setOwner(@Field("group_id") String group_id, @Field("owner") String manager);


    @POST("api/groups/get_targetgroup.html")
    Observable<QDBaseEntity> getTargetGroup(@Body RequestBody body);
}
