/*
 * Sends group requests through QDGroupService and keeps the local group and member tables in step
 * with the answers. Three private wrappers handle the answers. saveGroup stores the QDGroup
 * returned by settings changes. refresh follows a member or role change with getGroupInfo, so the
 * caller receives the reloaded group instead of the change's own data. dropGroup deletes the group
 * and its members after exit or disband. getGroupInfo replaces every member row of the group,
 * while addMember only adds rows. Errors reach the caller unchanged, and local writes finish
 * before the caller's onSuccess.
 */
package com.eldanix.base.http;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDGroupNotice;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.http.service.QDGroupService;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.model.QDLoginInfo;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Group calls, built like QDSelfManager. The group and member rows that screens read back after a
 * call are written to QDGroupDao / QDGroupMemberDao before the callback runs.
 */
public class QDGroupManager {
    public static QDGroupService service;
    public static QDGroupManager manager;
    /**
     * The Gson type for data that is an array of QDGroupMember, used by getGroupInfo, addMember
     * and getMute.
     */
    public static final Type MEMBERS = new TypeToken<List<QDGroupMember>>(){}.getType();

    public static QDGroupManager getInstance() {
        if (manager == null) {
            manager = new QDGroupManager();
        }
        if (QDHttpUtil.getInstance().getRetrofit() == null) {
            QDHttpUtil.getInstance().init();
        }
        if (service == null) {
            service = QDHttpUtil.getInstance().getRetrofit().create(QDGroupService.class);
        }
        return manager;
    }

    public void reset() {
        service = null;
        manager = null;
    }

    public void createGroup(Map<String, String> params, QDResultCallBack callBack) {
        // The new group comes back as data and is stored through saveGroup before the caller sees
        // it.
        QDHttpUtil.request(service.createGroup(params), QDGroup.class, saveGroup(callBack));
    }

    /**
     * data is the group with its "members" array; the group is stored and its members replaced.
     */
    public void getGroupInfo(final String groupId, final QDResultCallBack callBack) {
        // Parsed as a raw JsonObject so that one answer yields both the QDGroup and its members
        // array. The service's second argument is sent as null.
        QDHttpUtil.request(service.getGroupInfo(groupId, null), JsonObject.class, new QDResultCallBack<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                QDGroup group = QDGson.getGson().fromJson(data, QDGroup.class);
                // The members are stamped with groupId before storing, so the rows can be found
                // and deleted by group.
                List<QDGroupMember> members = QDGson.getGson().fromJson(data.get("members"), MEMBERS);
                for (QDGroupMember member : members) {
                    member.setGroupId(groupId);
                }
                QDGroupDao.getInstance().insertGroup(group);
                // Deleting before inserting makes members who are gone on the server disappear
                // locally, instead of staying beside the new list.
                QDGroupMemberDao.getInstance().deleteMembersByGroupId(groupId);
                QDGroupMemberDao.getInstance().insertMemberList(members);
                // The caller receives the parsed QDGroup, not the JSON or the member list.
                callBack.onSuccess(group);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    /**
     * members is a JSON array of user ids; data is the list of the members added.
     */
    public void addMember(final String groupId, String members, final QDResultCallBack callBack) {
        // The added members are parsed with MEMBERS and stamped with the group id, just as in
        // getGroupInfo.
        QDHttpUtil.request(service.addMember(groupId, QDLoginInfo.getInstance().getUserId(), members), MEMBERS, new QDResultCallBack<List<QDGroupMember>>() {
            @Override
            public void onSuccess(List<QDGroupMember> data) {
                for (QDGroupMember member : data) {
                    member.setGroupId(groupId);
                }
                // Only inserts rows. Members already stored stay, so no full reload is done.
                QDGroupMemberDao.getInstance().insertMemberList(data);
                callBack.onSuccess(data);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        });
    }

    public void removeMember(String groupId, String members, QDResultCallBack callBack) {
        // On success the caller gets the group reloaded by getGroupInfo; a failure of that reload
        // is reported as the error.
        QDHttpUtil.request(service.removeMember(groupId, members), null, refresh(groupId, callBack));
    }

    public void deleteGroup(String groupId, QDResultCallBack callBack) {
        // dropGroup removes the group and member rows only after the server confirms.
        QDHttpUtil.request(service.deleteGroup(groupId), null, dropGroup(groupId, callBack));
    }

    public void exitGroup(String groupId, QDResultCallBack callBack) {
        // Same local cleanup as deleteGroup, but the request names the current user as the one
        // leaving.
        QDHttpUtil.request(service.exitGroup(groupId, QDLoginInfo.getInstance().getUserId()), null, dropGroup(groupId, callBack));
    }

    public void setOwner(String groupId, String userId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setOwner(groupId, userId), null, refresh(groupId, callBack));
    }

    /**
     * role 0 takes the manager role from the users in ids (a JSON array), any other value gives it.
     */
    public void changeManager(String groupId, int role, String ids, QDResultCallBack callBack) {
        // The change reaches local storage only through the getGroupInfo reload that refresh
        // starts.
        QDHttpUtil.request(service.changeManager(groupId, role, ids), null, refresh(groupId, callBack));
    }

    public void updateMemberMute(String groupId, String userId, int mute, QDResultCallBack callBack) {
        QDHttpUtil.request(service.updateMemberMute(groupId, userId, mute), null, refresh(groupId, callBack));
    }

    public void setGroupInviteType(String groupId, int type, QDResultCallBack callBack) {
        // Like the other group setting calls, the updated QDGroup from the server is stored
        // through saveGroup.
        QDHttpUtil.request(service.setGroupInviteType(groupId, QDLoginInfo.getInstance().getUserId(), type), QDGroup.class, saveGroup(callBack));
    }

    public void setGroupIsMute(String groupId, int mute, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setGroupIsMute(groupId, QDLoginInfo.getInstance().getUserId(), mute), QDGroup.class, saveGroup(callBack));
    }

    public void setGroupIsPublic(String groupId, int isPublic, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setGroupIsPublic(groupId, QDLoginInfo.getInstance().getUserId(), isPublic), QDGroup.class, saveGroup(callBack));
    }

    public void setGroupIsRequest(String groupId, int isRequest, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setGroupIsRequest(groupId, QDLoginInfo.getInstance().getUserId(), isRequest), QDGroup.class, saveGroup(callBack));
    }

    public void setGroupIsRobot(String groupId, int isRobot, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setGroupIsRobot(groupId, QDLoginInfo.getInstance().getUserId(), isRobot), QDGroup.class, saveGroup(callBack));
    }

    public void updateGroupFlag(String groupId, int flag, QDResultCallBack callBack) {
        QDHttpUtil.request(service.setGroupFlag(groupId, QDLoginInfo.getInstance().getUserId(), flag), QDGroup.class, saveGroup(callBack));
    }

    /**
     * Answers a request to join groupId from applicantId; the current user is the one deciding.
     */
    public void dealInvite(String applicantId, String groupId, int status, String reason, QDResultCallBack callBack) {
        // The applicant comes first and the deciding user is appended last. data is not parsed.
        QDHttpUtil.request(service.dealInvite(applicantId, groupId, status, reason, QDLoginInfo.getInstance().getUserId()), null, callBack);
    }

    public void getMute(String groupId, QDResultCallBack callBack) {
        // The muted members are parsed with the member type, but unlike in getGroupInfo they are
        // not stored.
        QDHttpUtil.request(service.getMute(groupId), MEMBERS, callBack);
    }

    public void getNoticeList(String groupId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getNoticeList(groupId), new TypeToken<List<QDGroupNotice>>(){}.getType(), callBack);
    }

    public void addNotice(String groupId, String notice, QDResultCallBack callBack) {
        // The returned notice is parsed as QDGroupNotice and handed on without being stored.
        QDHttpUtil.request(service.addNotice(groupId, QDLoginInfo.getInstance().getUserId(), notice, 0), QDGroupNotice.class, callBack);
    }

    public void deleteNotice(String groupId, String noticeId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.deleteNotice(groupId, noticeId), null, callBack);
    }

    public void getGroupFile(String groupId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.getGroupFiles(groupId), new TypeToken<List<QDFileModel>>(){}.getType(), callBack);
    }

    public void deleteGroupFile(String groupId, String fileId, QDResultCallBack callBack) {
        QDHttpUtil.request(service.deleteGroupFile(groupId, fileId), null, callBack);
    }

    /**
     * Records that the current user opened the group file of message msgId; nobody is told.
     */
    public void saveFileViewId(String groupId, String msgId, String fileId) {
        QDHttpUtil.request(service.saveFileViewId(groupId, msgId, fileId), null, null);
    }

    /**
     * Hands the matching groups over as JSON array text.
     */
    public void searchGroupInner(String key, int top, QDResultCallBack callBack) {
        QDHttpUtil.request(service.searchGroupInner(key, top), String.class, callBack);
    }

    public void topOrUnTopMessage(String groupId, String msgId, int isTop, String msgData, QDResultCallBack callBack) {
        QDHttpUtil.request(service.topOrUnTopMessage(groupId, msgId, isTop, msgData), null, callBack);
    }

    public void cancelTopMessage(String groupId, String msgId, QDResultCallBack callBack) {
        // Unpinning is the same request with isTop 0 and no message data.
        topOrUnTopMessage(groupId, msgId, 0, null, callBack);
    }

    public void updateGroupName(String groupId, String name, QDResultCallBack callBack) {
        QDHttpUtil.request(service.updateGroupName(groupId, QDLoginInfo.getInstance().getUserId(), name), QDGroup.class, saveGroup(callBack));
    }

    public void updateGroupDesc(String groupId, String desc, QDResultCallBack callBack) {
        QDHttpUtil.request(service.updateGroupDesc(groupId, QDLoginInfo.getInstance().getUserId(), desc), QDGroup.class, saveGroup(callBack));
    }

    /**
     * Sets the current user's nickname in groupId.
     */
    public void updateMemberNickname(String groupId, String nickname, QDResultCallBack callBack) {
        // No local group or member row is changed here; only the server is updated.
        QDHttpUtil.request(service.updateMemberNickname(groupId, QDLoginInfo.getInstance().getUserId(), nickname), null, callBack);
    }

    public void applyJoinGroup(String groupId, String reason, QDResultCallBack callBack) {
        // Nothing is stored locally, and data is not parsed because the type is null.
        QDHttpUtil.request(service.applyJoinGroup(groupId, QDLoginInfo.getInstance().getUserId(), reason), null, callBack);
    }

    /**
     * Stores the group of the answer before handing it on.
     */
    private QDResultCallBack saveGroup(final QDResultCallBack callBack) {
        return new QDResultCallBack<QDGroup>() {
            @Override
            public void onSuccess(QDGroup group) {
                // The returned group replaces the stored row before the caller runs, so a screen
                // that reads QDGroupDao in onSuccess sees the change.
                QDGroupDao.getInstance().insertGroup(group);
                callBack.onSuccess(group);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        };
    }

    /**
     * After a change of members or roles, reloads the group so the member rows follow the server.
     */
    private QDResultCallBack refresh(final String groupId, final QDResultCallBack callBack) {
        return new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                // The caller's callback is passed on, so both the success and the failure of the
                // reload end there.
                getGroupInfo(groupId, callBack);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        };
    }

    /**
     * After leaving or disbanding, the group and its members leave the local tables.
     */
    private QDResultCallBack dropGroup(final String groupId, final QDResultCallBack callBack) {
        return new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                // Both the group row and its member rows are removed. The caller then receives the
                // request's own data.
                QDGroupDao.getInstance().deleteGroupById(groupId);
                QDGroupMemberDao.getInstance().deleteMembersByGroupId(groupId);
                callBack.onSuccess(data);
            }

            @Override
            public void onError(String error) {
                callBack.onError(error);
            }
        };
    }
}
