package com.garvavan.teamwork.activity;

import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts jobs as alice (alice/alice123) takes them from the main screen's contacts tab, with bob (bob/bob123) on the
 * other side where the job has one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDContactJobsTest {
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;
    QDContactFragment contacts;

    @Before
    public void setUp() throws Exception {
        main = run.start(null).login("alice", "alice123");
        click(main, R.id.tv_tab_contact);
        contacts = (QDContactFragment) main.fragments[1];
    }

    @Test
    public void orgTreeLeadsToAUsersDetailAndFriendsShowPresence() throws Exception {
        // Bob comes online and goes offline: his row on the contacts tab tells which.
        AppRun.Peer bob = run.peer("bob", "bob123");
        AppRun.await(() -> statusIcon(contacts.listView, "Bob Li") == R.mipmap.ic_status_online);
        bob.sock.close();
        AppRun.await(() -> statusIcon(contacts.listView, "Bob Li") == R.mipmap.ic_status_offline);

        // The company's name heads its block; the row under it is the whole company.
        clickRow(contacts.listView, AppRun.row(contacts.listView, "Eldan Works") + 1);
        QDContactActivity company = AppRun.open(next(QDContactActivity.class));
        ListView list = company.findViewById(R.id.lv_list);
        AppRun.await(() -> AppRun.row(list, "Engineering") >= 0);
        clickRow(list, "Engineering");
        AppRun.await(() -> AppRun.row(list, "Bob Li") >= 0);
        clickRow(list, "Bob Li");
        QDUserDetailActivity detail = AppRun.open(next(QDUserDetailActivity.class));
        AppRun.await(() -> "Bob Li".equals(detail.name.getText().toString()));
        assertTrue(AppRun.shows(detail.container, "Engineering"));
        assertTrue(AppRun.shows(detail.fieldLayout, "Lead"));
    }

    /**
     * The presence icon at the end of a contact row's name.
     */
    static int statusIcon(ListView list, String name) {
        int position = AppRun.row(list, name);
        TextView nameView = list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name);
        Drawable icon = nameView.getCompoundDrawablesRelative()[2];
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
