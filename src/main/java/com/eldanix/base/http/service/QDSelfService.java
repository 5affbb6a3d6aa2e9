package com.eldanix.base.http.service;

import com.eldanix.base.http.QDBaseEntity;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Description: 关于个人配置的相关api在这里
 */
public interface QDSelfService {

    /**
     * 配置用户信息
     *
     * @param map     配置参数
     * @param user_id 用户id
     */
    @FormUrlEncoded
    @POST("api/users/set.html")
    Observable<QDBaseEntity> setUserInfo(@FieldMap Map<String, String> map, @Field("user_id") String user_id);

    /**
     * 配置用户密码
     *
     * @param uid  用户id
     * @param pwd  新密码
     * @param type 0内部接口提交 1外部接口提交 默认0
     */
    @FormUrlEncoded
    @POST("api/users/set_pwd.html")
    Observable<QDBaseEntity> setUserPwd(@Field("user_id") String uid, @Field("old_pwd") String old_pwd, @Field("pwd") String pwd, @Field("pwd_type") int type);


    /**
     * 配置用户的会话
     * @param user_id 用户id
     * @param map 参数  user_conversion 拼接的json转义字符串，t_update
     */
    @FormUrlEncoded
    @POST("api/users/set_conversion.html")
    Observable<QDBaseEntity> setConversation(@Field("user_id") String user_id, @FieldMap Map<String,Object> map);

    /**
     * 获得用户的会话
     * @param user_id 用户id
     */
    @FormUrlEncoded
    @POST("api/users/get_conversion.html")
    Observable<QDBaseEntity> getConversation(@Field("user_id") String user_id);

    /**
     * 添加用户签名
     *
     * @param map 参数
     */
    @FormUrlEncoded
    @POST("api/sign")
    Observable<QDBaseEntity> addSign(@FieldMap Map<String, String> map);

    /**
     * 创建会议
     */
    @FormUrlEncoded
    @POST("api/meeting")
    Observable<QDBaseEntity> createMeeting(@FieldMap Map<String, String> map);


    /**
     * 获取会议详情
     */
    @FormUrlEncoded
    @POST("addon_meeting/api/read.html")
    Observable<QDBaseEntity> getMeetingDetail(@Field("meeting_id") String id);

    /**
     * 获取会议列表
     */
    @FormUrlEncoded
    @POST("addon_meeting/api/index.html")
    Observable<QDBaseEntity> getMeetingList(@Field("user_id") String uid, @Field("all") int all, @Field("status") int status);


    /**
     * 设置消息免打扰
     *
     * @param cropName
     */
    @FormUrlEncoded
    @POST("api/{crop_name}/users/set_notification.html")
    Observable<QDBaseEntity> setDisturb(@Path("crop_name") String cropName, @Field("account") String account, @FieldMap Map<String, String> map);

    /**
     * 获取用户可显示的窗口实体
     *
     * @param user_id 用户id
     */
    @FormUrlEncoded
    @POST("api/users/get_portal.html")
    Observable<QDBaseEntity> getPortalList(@Field("user_id") String user_id);

    /**
     * 获取窗口实体
     *
     * @param user_id   用户id
     * @param org_id    组织id
     * @param portal_id 窗口实体id
     */
    @FormUrlEncoded
    @POST("api/portal/get.html")
    Observable<QDBaseEntity> getPortalDetail(@Field("org_id") String org_id,
                                       @Field("portal_id") String portal_id,
                                       @Field("user_id") String user_id);

    /**
     * 获取符合指定版本的对应资源版本
     *
     * @param resources  资源字段 空时取对应版本最新资源包 不传时，默认全部
     *                   'var_data'  =>  '表情包,禁词,视频通话,微信插件,全局回复关键词',
     *                   'mood_pic'  =>  '主题背景图',
     *                   'login_bg'  =>  '登录背景图',
     *                   'app_icon'  =>  '应用图标',
     *                   'mod_icon'  =>  '模块图标',
     *                   'window'    =>  '应用/模块/窗口实体及布局',
     *                   'modules'    =>  '模块',
     *                   'organize'   =>  '组织架构',
     *                   'vcard'      =>  '名片包',
     *                   'emots'      =>  '表情包',
     *                   'emots1'      =>  '表情包(密码版)',
     *                   'upgrade'      =>  '升级包',
     *                   'blocks'      => '小部块'
     * @param emots_size 大版本控制页版本分离字段
     */
    @FormUrlEncoded
    @POST("api/users/get_resource.html")
    Observable<QDBaseEntity> getResource(@Field("resources") String resources, @Field("emots_version") String emots_size);

    /**
     * 获取签到记录
     *
     * @param user_id
     */
    @POST("api/sign/users/{user_id}")
    Observable<QDBaseEntity> getMineRecord(@Path("user_id") String user_id);

    /**
     * 邀请成员加入音视频
     *
     * @param room_id 房间id
     * @param members 成员
     */
    @FormUrlEncoded
    @POST("api/media2/invite_media.html")
    Observable<QDBaseEntity> inviteMedia(@Field("room_id") String room_id,
                                   @Field("members") String members);

    /**
     * 创建房间
     *
     * @param room_name 房间名称
     * @param room_type 房间类型，0代表聊天 1代表会议
     * @param call_type 通话类型，0代表语音 1代表视频
     * @param role      通话角色，0代表主持人 1代表参会人员
     */
    @FormUrlEncoded
    @POST("api/media/create_room.html")
    Observable<QDBaseEntity> createAVRoom(@Field("name") String room_name,
                                    @Field("room_type") int room_type,
                                    @Field("type") int call_type,
                                    @Field("role") int role);


    /**
     * 获取签到上报情况
     *
     * @param user_id
     */
    @POST("api/sign/notifiers/{user_id}")
    Observable<QDBaseEntity> getReportRecord(@Path("user_id") String user_id);

    /**
     * 获取升级信息
     *
     * @param platform 平台
     */
    @FormUrlEncoded
    @POST("api/common/package.html")
    Observable<QDBaseEntity> getUpgradeInfo(@Field("platform") int platform);

    /**
     * 向聊天返回应用视图内发送消息  5  升级中
     */
    @FormUrlEncoded
    @POST("api/message/send_custom.html")
    Observable<QDBaseEntity> sendCustomMessage(@Field("sender") String sender, @FieldMap Map<String, Object> map);

    /**
     * 绑定sipId
     *
     * @param sipId 用户imId
     */
    @FormUrlEncoded
    @POST("api/medianew/bind.html")
    Observable<QDBaseEntity> bindSipId(@Field("im_id") String sipId);

    /**
     * 解绑定sipId
     *
     * @param sipId sipId
     */
    @FormUrlEncoded
    @POST("api/medianew/unbind.html")
    Observable<QDBaseEntity> unbindSipId(@Field("im_id") String sipId);

    /**
     * 创建音视频，包括现在的p2p，p2mulits,mulit2mulit,p2sips等类型，没调用一次，就会给每个选中的人创建一个sipId
     *
     * @param fieldMap 参数
     */
    @FormUrlEncoded
    @POST("api/medianew/create_media.html")
    Observable<QDBaseEntity> createMedia(@FieldMap Map<String, Object> fieldMap);

    /**
     * 创建音视频，包括现在的p2p，p2mulits,mulit2mulit,p2sips等类型，没调用一次，就会给每个选中的人创建一个sipId
     *
     * @param from_im_id 创建者imid，如果是p2s，没有对应的value
     */
    @FormUrlEncoded
    @POST("api/medianew/create_p2p.html")
    Observable<QDBaseEntity> createSipId(@Field("from_im_id") String from_im_id,
                                   @Field("from_im_name") String from_im_name,
                                   @Field("to_im_id") String to_im_id,
                                   @Field("to_im_name") String to_im_name,
                                   @Field("room_type") int room_type,
                                   @Field("login_server") String server);

    /**
     * 同意加入音视频
     *
     * @param room_id
     * @param account_id
     */
    @FormUrlEncoded
    @POST("api/medianew/agree_media.html")
    Observable<QDBaseEntity> agreeMedia(@Field("room_id") String room_id,
                                  @Field("user_id") String account_id,
                                  @Field("platform") int platform);

    /**
     * 拒绝加入音视频
     *
     * @param room_id
     * @param account_id
     */
    @FormUrlEncoded
    @POST("api/medianew/reject_media.html")
    Observable<QDBaseEntity> rejectMedia(@Field("room_id") String room_id,
                                   @Field("user_id") String account_id,
                                   @Field("platform") int platform,
                                   @Field("reason_status") int reason_status);

    /**
     * 加入音视频
     *
     * @param room_id
     * @param account_id
     */
    @FormUrlEncoded
    @POST("api/medianew/join_media.html")
    Observable<QDBaseEntity> joinMedia(@Field("room_id") String room_id,
                                 @Field("user_id") String account_id,
                                 @Field("user_name") String user_name,
                                 @Field("user_avatar") String user_avatar,
                                 @Field("platform") int platform);

    /**
     * 退出音视频
     *
     * @param room_id
     * @param account_id
     */
    @FormUrlEncoded
    @POST("api/medianew/exit_media.html")
    Observable<QDBaseEntity> exitMedia(@Field("room_id") String room_id,
                                 @Field("user_id") String account_id,
                                 @Field("platform") int platform);


    /**
     * 获取token
     *
     * @param client_id
     * @param user_id
     */
    @FormUrlEncoded
    @POST("api/token/create.html")
    Observable<QDBaseEntity> createToken(@Field("client_id") String client_id,
                                   @Field("user_id") String user_id,
                                   @Field("platform") int platform);

    /**
     * 获取聊天信息
     *
     * @param target_type
     * @param target_id
     */
    @FormUrlEncoded
    @POST("api/chat/get.html")
    Observable<QDBaseEntity> getChat(@Field("target_type") String target_type, @Field("target_id") String target_id);

    /**
     * 记录app使用量
     *
     * @param app_id app唯一id(参考r->main)
     */
    @FormUrlEncoded
    @POST("api/analyse/log_app.html")
    Observable<QDBaseEntity> reportAppVisit(@Field("app_id") String app_id,
                                      @Field("app_name") String app_name,
                                      @Field("platform") int platform);

    /**
     * 搜索邮箱
     */
    @FormUrlEncoded
    @POST("api/users/search_email.html")
    Observable<QDBaseEntity> searchEmail(@Field("key") String email);

    /**
     * 发送禁词消息
     */
    @FormUrlEncoded
    @POST("api/statistics/sensitive_word")
    Observable<QDBaseEntity> sendBadWordNotice(@FieldMap Map<String,Object> fieldMap);
}
