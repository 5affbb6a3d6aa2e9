package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.bean.QDUser;
import com.eldanix.base.database.QDApplyDao;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.database.QDUserDao;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;
import com.garvavan.teamwork.entity.QDSelfCompany;
import com.garvavan.teamwork.entity.QDSelfDept;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds flat lists of QDContact rows for list screens. The type number set by each factory tells
 * rows apart: 0 whole company, 1 label, 2 department, 3 divider, 4 section, 5 session, 6 app
 * entry, 8 company, 9 blank, 10 friend or member, 11 add, 12 current user, 13 more.
 */
public class ContactFactory {

    /**
     * Row order is three app entries, then the organisation block, then friends grouped under
     * initial headers.
     */
    public static List<QDContact> buildContacts(Context context) {
        List<QDContact> contacts = new ArrayList<>();
        // 应用类消息 应用通知、群组等
        contacts.add(appContact("apply", context.getResources().getString(R.string.application_notice)));
        contacts.add(appContact("groups", context.getResources().getString(R.string.contact_group)));
        contacts.add(appContact("friendLabel", context.getResources().getString(R.string.external_contact)));

        // When hasCflag(1024) is true, the divider and all company and department rows are left
        // out.
        if (!AppUtil.hasCflag(1024)) {
            contacts.add(dividerContact());

            // 添加组织架构
            List<QDSelfCompany> list = getOwnCompanies();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                QDSelfCompany company = list.get(i);
                // 添加公司
                contacts.add(labelContact(company.getName()));
                // 整个公司作为一个部门
                contacts.add(departmentContact(company.getId(), company.getName()));
                // 添加部门
                List<QDSelfDept> deptList = company.getDeptList();
                for (QDSelfDept dept : deptList) {
                    contacts.add(deptContact(dept.getDeptId(), dept.getPath()));
                }
                // 公司之间加一条分割线
                if (i != size - 1) {
                    // Dividers go only between companies, so none follows the last one.
                    contacts.add(dividerContact());
                }
            }
        }

        //好友列表
        List<QDFriend> friends = QDFriendDao.getInstance().getAllFriends();
        // The header logic below emits a section row each time the initial changes, so friends
        // with the same initial must be adjacent or the header repeats.
        ListUtil.sortFriends(friends);

        if (friends != null && friends.size() != 0) {
            String sp = "";
            List<String> accounts = new ArrayList<>();
            for (QDFriend friend : friends) {
                String nameSp = AppUtil.getInitial(friend.getNameSp());
                // The match ignores case, so "a" and "A" share one header, which is shown in upper
                // case.
                if (!nameSp.equalsIgnoreCase(sp)) {
                    sp = nameSp;
                    contacts.add(sectionContact(sp.toUpperCase()));
                }
                contacts.add(friendContact(friend));
                // Accounts are gathered in the same pass so status is subscribed in one batch
                // call, and only when at least one friend exists.
                accounts.add(friend.getAccount());
            }
            // 批量订阅好友的状态
            QDClient.getInstance().subscribeStatus(accounts);
        }

        return contacts;
    }

    /**
     * 解析公司部门信息
     */
    public static QDSelfCompany parseCompany(String info) {
        QDSelfCompany company = new QDSelfCompany();
        List<QDSelfDept> deptList = new ArrayList<>();
        // Several ";"-separated paths share one company, taken from the first node of the first
        // path. Every node must be "id,name", because index 1 of a node without a comma throws.
        if (info.contains(";")) {
            String[] array = info.split(";");
            // 公司信息
            company.setId(array[0].split("/")[0].split(",")[0]);
            company.setName(array[0].split("/")[0].split(",")[1]);
            // 部门信息
            for (String s : array) {
                // A path with no "/" is only a company node, so parseDept returns null and no
                // department is added.
                QDSelfDept dept = parseDept(s);
                if (dept != null) {
                    deptList.add(dept);
                }
            }
        } else {
            String[] array = info.split("/");
            // 公司信息
            company.setId(array[0].split(",")[0]);
            company.setName(array[0].split(",")[1]);
            // 部门信息
            QDSelfDept dept = parseDept(info);
            if (dept != null) {
                deptList.add(dept);
            }
        }
        company.setDeptList(deptList);

        return company;
    }

    /**
     * 解析部门信息
     */
    public static QDSelfDept parseDept(String path) {
        // The last node of a "/"-path is the department, and the path is re-joined with ";". For
        // example, "c1,Co/d2,Sales/d3,Ops" gives id d3, name Ops and path "c1,Co;d2,Sales;d3,Ops".
        QDSelfDept dept = new QDSelfDept();
        if (path.contains("/")) {
            // 部门路径
            String[] array = path.split("/");
            int len = array.length;
            dept.setDeptId(array[len - 1].split(",")[0]);
            dept.setDeptName(array[len - 1].split(",")[1]);

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < len; i++) {
                builder.append(array[i]);
                if (i != len - 1) {
                    builder.append(";");
                }
            }
            dept.setPath(builder.toString());
            return dept;
        }
        // Returns null when there is no "/", so callers must check.
        return null;
    }

    public static QDContact deptContact(String deptId, String path) {
        QDContact contact = new QDContact();
        contact.setId(deptId);
        // Expects the ";"-joined path from parseDept. The name shown is that of the last node.
        String[] array = path.split(";");
        contact.setName(array[array.length - 1].split(",")[1]);
        contact.setPath(path);
        contact.setType(2);
        return contact;
    }

    public static QDContact dividerContact() {
        QDContact contact = new QDContact();
        contact.setType(3);
        return contact;
    }

    public static List<QDSelfCompany> getOwnCompanies() {
        List<QDSelfCompany> list = new ArrayList<>();
        // 个人所在的公司
        String info = QDLoginInfo.getInstance().getOwnDeptInfo();
        // A null or empty login value yields an empty list.
        if (!TextUtils.isEmpty(info)) {
            if (info.contains("|")) {
                // split takes a regex, so "|" must be escaped. Unescaped, it would split between
                // every character.
                String[] array = info.split("\\|");
                for (String s : array) {
                    QDSelfCompany company = parseCompany(s);
                    list.add(company);
                }
            } else {
                list.add(parseCompany(info));
            }
        }

        return list;
    }

    public static QDContact sectionContact(String section) {
        QDContact contact = new QDContact();
        contact.setName(section);
        contact.setType(4);
        return contact;
    }

    public static QDContact companyContact(String id, String name) {
        QDContact contact = new QDContact();
        contact.setId(id);
        contact.setName(name);
        contact.setType(8);
        return contact;
    }

    public static QDContact userContact() {
        QDContact contact = new QDContact();
        contact.setType(12);

        contact.setId(QDLoginInfo.getInstance().getUserId());
        contact.setName(QDLoginInfo.getInstance().getUserName());
        contact.setIcon(QDLoginInfo.getInstance().getUserIcon());
        return contact;
    }

    public static QDContact moreContact() {
        QDContact contact = new QDContact();
        contact.setType(13);
        return contact;
    }

    public static QDContact addContact() {
        QDContact contact = new QDContact();
        contact.setType(11);
        return contact;
    }

    public static QDContact appContact(String id, String name) {
        QDContact contact = new QDContact();
        contact.setId(id);
        contact.setName(name);
        contact.setType(6);

        // Only the "apply" entry carries an unread count. Other app entries keep the default.
        if (id.equalsIgnoreCase("apply")) {
            int count = QDApplyDao.getInstance().getUnreadApplyCount();
            contact.setCount(count);
        }
        return contact;
    }

    /**
     * type 1002 returns only the company rows. Otherwise a blank row follows, then optional add
     * and more rows, then recent sessions.
     */
    public static List<QDContact> buildForwardContacts(Context context, int type, QDMessage qdMessage, List<QDMessage> messageList, String picUrl,
                                                       boolean isGroup) {
        List<QDContact> contacts = new ArrayList<>();
        if (!AppUtil.hasCflag(1024)) {
            List<QDSelfCompany> list = getOwnCompanies();
            for (QDSelfCompany company : list) {
                contacts.add(companyContact(company.getId(), company.getName()));
            }
        }

        if (type != 1002) {
            contacts.add(blankContact());
            // The add row and the current-user entry appear only when something is being
            // forwarded.
            if (qdMessage != null || messageList != null) {
                contacts.add(addContact());
            }
            if (!TextUtils.isEmpty(picUrl)) {
                contacts.add(moreContact());
            }

            List<QDSession> list = QDSessionDao.getInstance().getSessionByType(0);
            List<QDContact> latest = new ArrayList<>();

            if (qdMessage != null || messageList != null) {
                latest.add(userContact());    // 当前登录用户
            }
            for (QDSession session : list) {
                // 跳过这些特殊会话
                if (session.getId().equalsIgnoreCase("1") || session.getId().equalsIgnoreCase("imadmin") || session.getId().startsWith("viradmin")) {
                    continue;
                }
                latest.add(sessionContact(session, isGroup));
            }
            // The divider and the recent header are added only when at least one recent entry
            // exists.
            if (latest.size() > 0) {
                contacts.add(dividerContact());
                contacts.add(sectionContact(context.getResources().getString(R.string.recent_contact)));
                contacts.addAll(latest);
            }
        }

        return contacts;
    }

    public static QDContact labelContact(String label) {
        QDContact contact = new QDContact();
        contact.setName(label);
        contact.setType(1);
        return contact;
    }

    public static QDContact departmentContact(String deptId, String deptName) {
        QDContact contact = new QDContact();
        contact.setId(deptId);
        contact.setName(deptName);
        contact.setType(0);
        return contact;
    }

    public static QDContact blankContact() {
        QDContact contact = new QDContact();
        contact.setType(9);
        return contact;
    }

    public static QDContact friendContact(QDFriend friend) {
        // Passes false, so plain friend rows never carry an email.
        return friendContactWithEmail(friend, false);
    }

    public static QDContact friendContactWithEmail(QDFriend friend, boolean isGroup) {
        QDContact contact = new QDContact();
        contact.setId(friend.getAccount());
        contact.setName(friend.getName());
        contact.setNickName(friend.getNickName());
        contact.setIcon(friend.getIcon());
        contact.setType(10);

        // The email is copied only for group use and only if it contains "@".
        if (isGroup && !TextUtils.isEmpty(friend.getEmail()) && friend.getEmail().contains("@")) {
            contact.setEmail(friend.getEmail());
        }

        return contact;
    }

    public static QDContact memberContact(QDGroupMember member) {
        QDContact contact = new QDContact();
        contact.setId(member.getAccount());
        contact.setName(member.getName());
        contact.setNickName(member.getNickName());
        contact.setIcon(member.getIcon());
        contact.setType(10);
        return contact;
    }

    public static QDContact sessionContact(QDSession session, boolean isGroup) {
        QDContact contact = new QDContact();
        contact.setId(session.getId());
        contact.setName(session.getName());
        contact.setIcon(session.getIcon());
        contact.setType(5);
        if (isGroup) {
            // The email comes from the user record with the session's id. If there is no record,
            // the email stays unset.
            QDUser user = QDUserDao.getInstance().getUserById(session.getId());
            if (user != null && !TextUtils.isEmpty(user.getEmail()) && user.getEmail().contains("@")) {
                contact.setEmail(user.getEmail());
            }
        }
        return contact;
    }

}
