/*
 * Declares Retrofit calls for contacts. They cover listing and deleting friends, sending and
 * answering friend requests, tag management and per-friend tag assignment, user search, updating
 * friend details, and the block list. Every method posts form-encoded fields and returns an RxJava
 * Observable of QDBaseEntity that sends the request on subscription. Sets of members or tags
 * travel as one string field rather than repeated fields, so the caller joins the ids itself.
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
 * 联系人
 */
public interface QDFriendService {
    @FormUrlEncoded
    @POST("api/linkmans/list.html")
    Observable<QDBaseEntity> loadAllFriend(@Field("user_id") String user_id);//获取联系人

    /**
     * A null String for either id is dropped from the body by Retrofit rather than sent as an
     * empty value.
     */
    @FormUrlEncoded
    @POST("api/linkmans/delete.html")
    Observable<QDBaseEntity> deleteFriend(@Field("user_id") String user_id, @Field("linkman_user_id") String linkman_user_id);//删除好友

    @FormUrlEncoded
    @POST("api/linkmans/request.html")
    Observable<QDBaseEntity> inviteFriend(@Field("user_id") String user_id,
                                    @Field("linkman_user_id") String linkman_user_id,
                                    @Field("request_reason") String request_reason,
                                    @Field("request_remark") String request_remark);//邀请好友

    /**
     * deal_status is an int sent as decimal text; no range for it is fixed in this code.
     */
    @FormUrlEncoded
    @POST("api/linkmans/deal_request.html")
    Observable<QDBaseEntity> dealInvite(@Field("user_id") String user_id,
                                  @Field("linkman_user_id") String linkman_user_id,
                                  @Field("deal_status") int deal_status,
                                  @Field("deal_reason") String deal_reason);//处理好友请求

    /**
     * members is a single string, so several ids must already be joined by the caller before the
     * tag is created with them.
     */
    @FormUrlEncoded
    @POST("api/linkmans/tag_add.html")
    Observable<QDBaseEntity> addLabel(@Field("user_id") String user_id,
                                @Field("title") String title,
                                @Field("members") String members);//添加标签

    @FormUrlEncoded
    @POST("api/linkmans/tag_set.html")
    Observable<QDBaseEntity> setLabelName(@Field("tag_id") String tag_id,
                                    @Field("title") String title);//为标签改名

    @FormUrlEncoded
    @POST("api/linkmans/tag_list.html")
    Observable<QDBaseEntity> getLabelList(@Field("user_id") String user_id);//获取标签列表

    @FormUrlEncoded
    @POST("api/linkmans/tag.html")
    Observable<QDBaseEntity> getLabelDetail(@Field("tag_id") String tag_id);//获取标签详情

    @FormUrlEncoded
    @POST("api/linkmans/tag_delete.html")
    Observable<QDBaseEntity> delLabel(@Field("tag_id") String tag_id);//删除标签

    @FormUrlEncoded
    @POST("api/linkmans/tag_user_add.html")
    Observable<QDBaseEntity> addLabelMember(@Field("tag_id") String tag_id,
                                      @Field("members") String members);//为标签添加联系人

    @FormUrlEncoded
    @POST("api/linkmans/tag_user_delete.html")
    Observable<QDBaseEntity> removeLabelMember(@Field("tag_id") String tag_id,
                                         @Field("members") String members);//从标签移除联系人

    /**
     * page is sent as decimal text, e.g. page=1; unlike searchInnerUser this call also sends
     * org_id.
     */
    @FormUrlEncoded
    @POST("api/users/search.html")
    Observable<QDBaseEntity> searchUser(@Field("key") String key,
                                  @Field("org_id") String org_id,
                                  @Field("page") int page);//搜索联系人

    @FormUrlEncoded
    @POST("api/users/search_inner.html")
    Observable<QDBaseEntity> searchInnerUser(@Field("key") String key,
                                       @Field("page") int page);

    /**
     * user_id and linkman_user_id are sent before every entry of params. If params also holds one
     * of those keys, both copies go into the body, since form fields may repeat.
     */
    @FormUrlEncoded
    @POST("api/linkmans/set.html")
    Observable<QDBaseEntity> updateFriendInfo(@Field("user_id") String user_id, @Field("linkman_user_id") String linkman_user_id, @FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("api/users/set_block.html")
    Observable<QDBaseEntity> setBlack(@Field("user_id") String user_id,
                                @Field("block_user_id") String block_user_id);

    @FormUrlEncoded
    @POST("api/users/remove_block.html")
    Observable<QDBaseEntity> removeBlock(@Field("user_id") String user_id,
                                   @Field("block_user_id") String block_user_id);

    @FormUrlEncoded
    @POST("api/users/get_block.html")
    Observable<QDBaseEntity> getBlack(@Field("user_id") String user_id);//获取黑名单对象

    /**
     * tags carries the whole tag list for the contact as one string, and no user_id is sent with
     * it.
     */
    @FormUrlEncoded
    @POST("api/linkmans/user_tag_set.html")
    Observable<QDBaseEntity> setFriendLabels(@Field("linkman_user_id") String linkman_user_id,
                                       @Field("tags") String tags);

    @FormUrlEncoded
    @POST("api/linkmans/user_tag.html")
    Observable<QDBaseEntity> getFriendLabels(@Field("linkman_user_id") String linkman_user_id);//获取好友标签


}
