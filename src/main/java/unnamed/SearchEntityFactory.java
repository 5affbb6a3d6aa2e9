/*
 * Builds QDSearchEntity rows for search results and runs keyword searches through the message,
 * group member and friend DAOs. Each search method maps its DAO results in order through one
 * converter: fromMessage for messages, fromGroupMember for members and fromFriend for friends. The
 * type codes set here are 0 for the empty entity, 1 for a name search, 2 for a group read from
 * JSON, 3 for both friends and group members, 4 for group messages and 5 for one-to-one messages.
 * Conversation icons come from the session DAO.
 */
package unnamed;

import android.text.TextUtils;

import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDStringUtil;
import com.garvavan.teamwork.entity.QDSearchEntity;

import java.util.ArrayList;
import java.util.List;
import com.google.gson.JsonObject;

public class SearchEntityFactory {
    public static QDSearchEntity createEmptyEntity() {
        QDSearchEntity searchEntity = new QDSearchEntity();
        searchEntity.setType(0);
        return searchEntity;
    }

    public static QDSearchEntity createNameSearch(String name) {
        QDSearchEntity entity = createTypedEntity(1);
        entity.setName(name);
        return entity;
    }

    public static QDSearchEntity createTypedEntity(int type) {
        QDSearchEntity entity = new QDSearchEntity();
        entity.setType(type);
        return entity;
    }

    /**
     * The keys gid, name and avatar must be present: a missing key makes the Gson get return null,
     * and getAsString then throws. The subject is the first member's name, and only when members
     * is a non-empty array.
     */
    public static QDSearchEntity fromGroupJson(JsonObject json) {
        QDSearchEntity entity = new QDSearchEntity();
        entity.setType(2);
        entity.setId(json.get("gid").getAsString());
        entity.setName(json.get("name").getAsString());
        entity.setIcon(json.get("avatar").getAsString());

        if (json.has("members") && json.get("members").isJsonArray() && json.get("members").getAsJsonArray().size() > 0) {
            entity.setSubject(json.get("members").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
        }

        return entity;
    }

    public static QDSearchEntity fromFriend(QDFriend friend) {
        QDSearchEntity entity = new QDSearchEntity();
        entity.setType(3);
        entity.setId(friend.getAccount());
        entity.setName(friend.getName());
        entity.setIcon(friend.getIcon());
        if (!TextUtils.isEmpty(friend.getDepInfo())) {
            // A department path with one or two segments is kept whole. A longer path keeps only
            // its first and last segments, so "A/B/C/D" becomes "A/D".
            String[] departmentStr = friend.getDepInfo().split("/");
            int len = departmentStr.length;
            if (len == 1 || len == 2) {
                entity.setSubject(friend.getDepInfo());
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(departmentStr[0]);
                builder.append("/");
                builder.append(departmentStr[len - 1]);
                entity.setSubject(builder.toString());
            }
        }

        return entity;
    }

    public static QDSearchEntity fromGroupMember(QDGroupMember member) {
        QDSearchEntity entity = new QDSearchEntity();
        entity.setType(3);
        entity.setId(member.getAccount());
        entity.setName(member.getName());
        entity.setIcon(member.getIcon());
        return entity;
    }

    public static QDSearchEntity fromMessage(QDMessage message) {
        QDSearchEntity entity = new QDSearchEntity();
        // The count is read from the message's extData1 text through QDStringUtil.strToInt.
        entity.setCount(QDStringUtil.strToInt(message.getExtData1()));
        entity.setSubject(message.getText());
        entity.setTime(message.getCreateTime());

        // No group id means a one-to-one message, so the entity describes the other party.
        if (TextUtils.isEmpty(message.getGroupId())) {
            String targetId;
            String targetName;
            // When the logged-in user sent the message, the receiver is the other party; otherwise
            // the sender is. The account comparison ignores case.
            if (message.getSenderAccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId())) {
                targetId = message.getReceiverAccount();
                targetName = message.getReceiverName();
            } else {
                targetId = message.getSenderAccount();
                targetName = message.getSenderName();
            }
            entity.setId(targetId);
            entity.setName(targetName);
            QDSession session = QDSessionDao.getInstance().getSessionById(targetId);
            // The icon stays unset when there is no local session for the conversation.
            if (session != null) {
                entity.setIcon(session.getIcon());
            }

            entity.setType(5);

        } else {
            // Group messages are keyed by the group id, and the group's session supplies the icon.
            QDSession session = QDSessionDao.getInstance().getSessionById(message.getGroupId());
            entity.setId(message.getGroupId());
            entity.setName(message.getGroupName());
            if (session != null) {
                entity.setIcon(session.getIcon());
            }

            entity.setType(4);
        }

        return entity;
    }

    // /////////////////////////////////////////////////////////////////
    //  search data
    // /////////////////////////////////////////////////////////////////

    public static List<QDSearchEntity> searchSelfMessages(String keyword) {
        List<QDSearchEntity> dataList = new ArrayList<>();

        List<QDMessage> messageList = QDMessageDao.getInstance().searchMessageBySelfAccount(keyword);
        for (QDMessage message : messageList) {
            dataList.add(fromMessage(message));
        }

        return dataList;
    }

    public static List<QDSearchEntity> searchGroupMessages(String keyword) {
        List<QDSearchEntity> dataList = new ArrayList<>();

        List<QDMessage> groupMessageList = QDMessageDao.getInstance().searchGroupMessage(keyword);
        for (QDMessage message : groupMessageList) {
            dataList.add(fromMessage(message));
        }

        return dataList;
    }

    public static List<QDSearchEntity> searchAccountMessages(String account, String keyword) {
        List<QDSearchEntity> dataList = new ArrayList<>();

        List<QDMessage> messageList = QDMessageDao.getInstance().searchMessageWithAccount(account, keyword);
        for (QDMessage message : messageList) {
            dataList.add(fromMessage(message));
        }

        return dataList;
    }

    /**
     * Members whose account is in deleteList are left out; a null deleteList leaves none out.
     */
    public static List<QDSearchEntity> searchGroupMembers(String groupId, String keyword, List<String> deleteList) {
        List<QDSearchEntity> dataList = new ArrayList<>();

        List<QDGroupMember> groupMemberList = QDGroupMemberDao.getInstance().searchMemberWithGroupId(groupId, keyword);
        for (QDGroupMember member : groupMemberList) {
            if (null == deleteList || !deleteList.contains(member.getAccount())) {
                dataList.add(fromGroupMember(member));
            }
        }

        return dataList;
    }

    public static List<QDSearchEntity> searchFriends(String keyword) {
        List<QDSearchEntity> dataList = new ArrayList<>();

        List<QDFriend> groupMemberList = QDFriendDao.getInstance().searchFriend(keyword);
        for (QDFriend friend : groupMemberList) {
            dataList.add(fromFriend(friend));
        }

        return dataList;
    }

    public static List<QDSearchEntity> searchMessagesInGroup(String groupId, String keyword) {
        List<QDSearchEntity> dataList = new ArrayList<>();

        List<QDMessage> messageList = QDMessageDao.getInstance().searchMessageWithGroupId(groupId, keyword);
        for (QDMessage message : messageList) {
            dataList.add(fromMessage(message));
        }

        return dataList;
    }
}
