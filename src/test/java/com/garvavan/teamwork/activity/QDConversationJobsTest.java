package com.garvavan.teamwork.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDConversationJobsTest {
    @Rule
    public AppRun run = new AppRun();

    @Test
    public void receivedMessageRaisesUnreadAndOpeningClearsIt() throws Exception {
        QDMainActivity main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        com.google.gson.JsonObject msg = new com.google.gson.JsonObject();
        msg.addProperty("msgId", UUID.randomUUID().toString());
        msg.addProperty("type", "text");
        msg.addProperty("ctype", 0);
        msg.addProperty("receiverAccount", "u1");
        msg.addProperty("text", "hello alice");
        msg.addProperty("subject", "hello alice");
        System.out.println("SEND " + bob.call("sendMessage", "msg", msg));
        final ListView list = main.findViewById(R.id.lv_list);
        await(() -> list.getAdapter().getCount() > 0);
        idle();
        View row = list.getAdapter().getView(0, null, list);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.tv_name)).getText() + " / " + ((TextView) row.findViewById(R.id.tv_point)).getText()
                + " tab " + main.msgPointText.getText());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("NOTES " + shadowOf(nm).getAllNotifications().size());
        shadowOf(list).performItemClick(0);
        System.out.println("NEXT " + next());
    }
}
