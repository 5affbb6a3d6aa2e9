/*
 * Sorts the app's lists in place with Collections.sort, which is stable, so entries that compare
 * equal keep their incoming order. Group members use the shared MEMBER_ORDER comparator, cloud
 * entries use CLOUD_TIME or CLOUD_SIZE in either direction, and messages, friends, relations,
 * files and punches use comparators built in their own methods. The two private helpers supply the
 * role rank and the null-tolerant text comparison that members and friends share.
 */
package unnamed;

import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDRelation;
import com.garvavan.teamwork.entity.QDCloud;
import com.garvavan.teamwork.entity.QDPunchRecordEntity;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * In-place sorting of the app's lists.
 */
public class ListUtil {

    /**
     * Owner, managers, robots, then ordinary members; each part by pinyin (nameSp), so members
     * with one initial are adjacent for the letter headers.
     */
    public static final Comparator<QDGroupMember> MEMBER_ORDER = new Comparator<QDGroupMember>() {
        @Override
        public int compare(QDGroupMember a, QDGroupMember b) {
            // roleRank turns role 0 into 4, so role-0 members fall after roles 1 to 3. For roles 1
            // and 0 the ranks are 1 and 4, so the role-1 member comes first.
            int rank = Integer.compare(roleRank(a.getRole()), roleRank(b.getRole()));
            // Only members with the same rank reach the name comparison.
            return rank != 0 ? rank : compareText(a.getNameSp(), b.getNameSp());
        }
    };

    public static final Comparator<QDCloud> CLOUD_TIME = new Comparator<QDCloud>() {
        @Override
        public int compare(QDCloud a, QDCloud b) {
            // Long.compare is used instead of subtracting the two times, which could overflow an
            // int result.
            return Long.compare(a.getOpTime(), b.getOpTime());
        }
    };

    public static final Comparator<QDCloud> CLOUD_SIZE = new Comparator<QDCloud>() {
        @Override
        public int compare(QDCloud a, QDCloud b) {
            return Long.compare(a.getSize(), b.getSize());
        }
    };

    /**
     * Oldest first.
     */
    public static void sortMessages(List<QDMessage> list) {
        Collections.sort(list, new Comparator<QDMessage>() {
            @Override
            public int compare(QDMessage a, QDMessage b) {
                return Long.compare(a.getCreateTime(), b.getCreateTime());
            }
        });
    }

    public static void sortMembers(List<QDGroupMember> list) {
        Collections.sort(list, MEMBER_ORDER);
    }

    public static void sortList(List<QDGroupMember> list) {
        // Gives exactly the same order as sortMembers.
        sortMembers(list);
    }

    /**
     * By pinyin, so friends with one initial are adjacent.
     */
    public static void sortFriends(List<QDFriend> list) {
        Collections.sort(list, new Comparator<QDFriend>() {
            @Override
            public int compare(QDFriend a, QDFriend b) {
                return compareText(a.getNameSp(), b.getNameSp());
            }
        });
    }

    /**
     * By type (departments before people), keeping the server's order within a type.
     */
    public static void sortRelations(List<QDRelation> list) {
        Collections.sort(list, new Comparator<QDRelation>() {
            @Override
            public int compare(QDRelation a, QDRelation b) {
                return Integer.compare(a.getType(), b.getType());
            }
        });
    }

    /**
     * Folders first, then newest first.
     */
    public static void sortFiles(List<File> list) {
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    // When exactly one of the two is a directory, that one sorts first.
                    return a.isDirectory() ? -1 : 1;
                }
                // The arguments are swapped to get descending order, so a file modified at 200
                // comes before one at 100. lastModified returns 0 for a missing file, so such
                // files sort last among plain files.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    public static void sortByTimeDesc(List<QDCloud> list) {
        // reverseOrder only flips the comparison. Entries with equal opTime still keep their
        // relative order.
        Collections.sort(list, Collections.reverseOrder(CLOUD_TIME));
    }

    public static void sortByTimeAsc(List<QDCloud> list) {
        Collections.sort(list, CLOUD_TIME);
    }

    public static void sortBySizeDesc(List<QDCloud> list) {
        Collections.sort(list, Collections.reverseOrder(CLOUD_SIZE));
    }

    public static void sortBySizeAsc(List<QDCloud> list) {
        Collections.sort(list, CLOUD_SIZE);
    }

    /**
     * Punches of a day in time order.
     */
    public static void sortPunchesByTime(List<QDPunchRecordEntity.PunchBean> list) {
        Collections.sort(list, new Comparator<QDPunchRecordEntity.PunchBean>() {
            @Override
            public int compare(QDPunchRecordEntity.PunchBean a, QDPunchRecordEntity.PunchBean b) {
                return Long.compare(a.getKqTime(), b.getKqTime());
            }
        });
    }

    private static int roleRank(int role) {
        // Any role other than 0 is returned unchanged, so role 2 ranks before role 3, and both
        // rank before role 0.
        return role == 0 ? 4 : role;
    }

    private static int compareText(String a, String b) {
        // A null name is compared as "", so members or friends without a pinyin name sort before
        // all others. "abc" and "ABC" compare equal and keep their input order.
        return String.CASE_INSENSITIVE_ORDER.compare(a == null ? "" : a, b == null ? "" : b);
    }
}
