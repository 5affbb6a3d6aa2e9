package unnamed;

import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;

import java.util.List;

/**
 * EventBus event about a group, for the group screens. Types: 0 renamed, 1 description, 2 a
 * member's nickname (member), 3 group settings (group), 4 members added (members), 5 messages
 * cleared, 6 left or disbanded, 7 owner changed (userId = new owner), 8 invite type (value),
 * 9 members changed.
 */
public class EventMessage {
    public int type;
    public String groupId;
    public QDGroup group;
    public List<QDGroupMember> members;
    public QDGroupMember member;
    public int value;
    public String userId;

    public int getType() {
        return type;
    }

    public int getEventType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setChatId(String chatId) {
        this.groupId = chatId;
    }

    public QDGroup getGroup() {
        return group;
    }

    public void setGroup(QDGroup group) {
        this.group = group;
    }

    public void setData(QDGroup group) {
        this.group = group;
    }

    public List<QDGroupMember> getMemberList() {
        return members;
    }

    public void setMembers(List<QDGroupMember> members) {
        this.members = members;
    }

    public QDGroupMember getMember() {
        return member;
    }

    public int getInviteType() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getOwnerId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
