package unnamed;

import android.content.Context;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDMessage;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud files picked to send to a chat. QDChatActivity sets the chat, the cloud screens fill the
 * selection (kept across folders), QDCloudDetailActivity sends it one message at a time.
 */
public class CloudSelection {
    public static String chatId;
    public static String chatName;
    public static boolean isGroup;
    /**
     * Whether the messages built go by group send: isGroup, taken when they are built.
     */
    public static boolean groupMode;
    public static List<String> selectedIds = new ArrayList<>();
    public static List<QDCloud> selectedClouds = new ArrayList<>();

    public static void addSelected(QDCloud cloud) {
        selectedIds.add(cloud.getId());
        selectedClouds.add(cloud);
    }

    public static void removeSelected(QDCloud cloud) {
        int index = selectedIds.indexOf(cloud.getId());
        selectedIds.remove(index);
        selectedClouds.remove(index);
    }

    public static void clear() {
        selectedIds.clear();
        selectedClouds.clear();
    }

    /**
     * The file message of selection index to the chat, pointing at the file on the cloud drive.
     */
    public static QDMessage buildMessage(Context context, int index) {
        QDCloud cloud = selectedClouds.get(index);
        QDFileBody body = new QDFileBody();
        body.setId(cloud.getId());
        body.setName(cloud.getName());
        body.setSize(cloud.getSize());
        body.setUrl(cloud.getUrl());
        groupMode = isGroup;
        QDMessage message = isGroup ? QDClient.getInstance().createGFileMessage(chatId, chatName, "file", "", body)
                : QDClient.getInstance().createFileMessage(chatId, chatName, "file", "", body);
        message.setSubject(context.getResources().getStringArray(R.array.chat_msg_subject)[2]);
        return message;
    }
}
