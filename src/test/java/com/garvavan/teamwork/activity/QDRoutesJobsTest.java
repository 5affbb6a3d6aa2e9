/*
 * Checks the routes into the app that the server configures or links after a login. These are the
 * Discover tab's web page and its custom-scheme link, an inbox search result whose link opens a
 * sign detail, and the sign service that login starts. setUp logs the same user in before each
 * test, so every test begins on the main screen with the rule's server running. Navigation is
 * verified by taking the next started intent and opening it, so each step asserts on the activity
 * type the link resolved to.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDWebFragment;
import com.garvavan.teamwork.service.SignService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.menu;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ways in that the server configures or links, from the main screen as alice (alice/alice123) has it after
 * her login: the Discover tab, an inbox item's link (the inbox search from the add menu's configured entry); and the
 * sign service that the login starts. The Workbench apps and the other configured entries are the ways into the
 * jobs of the other tests (QDWorkJobsTest, QDMeetingJobsTest...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDRoutesJobsTest {
    @Rule
    public AppRun run = new AppRun();
    /**
     * Main screen returned by the login in setUp; every test starts from it.
     */
    QDMainActivity main;

    @Before
    public void setUp() throws Exception {
        main = run.start(null).login("alice", "alice123");
    }

    @Test
    public void discoverTabShowsTheServersPageWhoseLinksOpenTheirScreens() throws Exception {
        // Index 3 is the Discover tab, and the fragment at the same index hosts its web view.
        click(main.tabViews[3]);
        final WebView page = (WebView) ((QDWebFragment) main.fragments[3]).webView.getView();
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must load from the rule's server on its HTTP port, at path /appzone/.
        assertEquals("http://127.0.0.1:" + run.server.getHttpPort() + "/appzone/", url);
        String html;
        // Fetches the same URL directly so the test can inspect the markup; try-with-resources
        // closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("<a href=\"qdim://sign\">Attendance</a>"));

        // A tap on that link: the browser asks the page's client, which hands qdim links on.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("qdim://sign");
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            // Headers are null; this request supplies only its URL, method and flags.
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        });
        // The client must have started an activity for the qdim link, and opening that intent must
        // give the clock screen.
        assertTrue(open(next()) instanceof QDClockActivity);
    }

    @Test
    public void aFieldSignReportedToMeOpensFromMyInbox() throws Exception {
        // Bob signs in the field from his app, reporting to alice.
        run.peer("bob", "bob123").http("api/kaoqin/sign_save.html", "user_name", "Bob Li", "latitude", 31.2305, "longitude", 121.4738,
                "area", "Gate 2", "note", "Visiting the client", "recv", "u1");

        final QDSearchInboxActivity inbox = open(menu(main, "Search inbox"));
        type(inbox, R.id.et_search, "sign");
        // Typing alone does not search; the search runs on the editor's IME search action.
        inbox.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> inbox.adapter.getCount() == 1);
        clickRow(inbox.listView, 0);
        // The result's link must have host kqx and resolve to the single sign detail screen.
        Intent link = next();
        assertEquals("kqx", link.getData().getHost());
        final Activity detail = open(link);
        assertTrue(detail instanceof QDSignSingleDetailActivity);
        // The detail loads asynchronously; its address and tip must show the area and note the
        // peer sent.
        await(() -> "Gate 2".equals(((TextView) detail.findViewById(R.id.tv_address)).getText().toString()));
        assertEquals("Visiting the client", ((TextView) detail.findViewById(R.id.tv_tip)).getText().toString());
    }

    @Test
    public void signServiceRunsAfterLogin() {
        Intent started;
        // Drains started services in order until one targets SignService. Reaching null means
        // login started none, which the assert below reports.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !SignService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("no sign service started", started);
        // Robolectric does not run started services itself, so the service is built from the
        // captured intent and driven through create and onStartCommand (flags 0, start id 1).
        // getInstance must then be non-null, and destroy ends the service within the test.
        ServiceController<SignService> service = Robolectric.buildService(SignService.class, started).create().startCommand(0, 1);
        assertNotNull(SignService.getInstance());
        service.destroy();
    }
}
