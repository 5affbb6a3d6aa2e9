/*
 * Runs the app's start and account flows under Robolectric against the server that the AppRun rule
 * starts, and checks the intents the activities launch, the saved login state and what the server
 * recorded. Each test that needs the server calls run.start first, passing null or a function that
 * edits the server's seed JSON. QDLoginInfo is a shared singleton, so several tests clear its
 * static instance before reading it again. Answers that arrive later are waited for by calling
 * idle in bounded loops, as awaitText does.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.database.QDConversationDao;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.QDApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.aaid.HmsInstanceId;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and account jobs as a user takes them: real activities, clicks on their views, the stand-in server on
 * loopback reached through the addresses saved by the login settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDStartLoginTest {
    /**
     * The tests read the server's IM and HTTP ports through run.server and sign in through
     * run.start, run.login and run.loginIntent.
     */
    @Rule
    public AppRun run = new AppRun();

    @Test
    public void firstStartAsksForTheAgreementOnceThenShowsLogin() {
        // setup() takes the splash screen through create, start and resume. On a first start that
        // shows the agreement dialog under the tag looked up here, and pressing its agree view
        // moves on to the login screen.
        QDSplashActivity splash = Robolectric.buildActivity(QDSplashActivity.class).setup().get();
        ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment")).getDialog()
                .findViewById(R.id.tv_agree).performClick();
        // next() gives the intent of the activity the app started most recently, so this checks
        // where accepting the agreement leads.
        assertEquals(QDLoginActivity.class.getName(), next().getComponent().getClassName());

        // Clearing the static instance makes the following getInstance calls work from a new
        // object instead of the one the splash screen just changed.
        QDLoginInfo.instance = null;
        assertFalse(QDLoginInfo.getInstance().isFirst());
        splash = Robolectric.buildActivity(QDSplashActivity.class).setup().get();
        // On the second start the agreement is not asked again: no dialog fragment exists, and the
        // splash screen goes straight to login.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment"));
        assertEquals(QDLoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void loginSettingsPointTheAppAtTheServer() throws Exception {
        // A null seed function starts the server with its seed unchanged.
        run.start(null);
        QDLoginInfo.instance = null;
        assertEquals(run.server.getImPort(), QDLoginInfo.getInstance().getLoginPort());
        assertEquals("127.0.0.1", QDLoginInfo.getInstance().getLoginServer());
        String web = "http://127.0.0.1:" + run.server.getHttpPort() + "/";
        assertEquals(web, QDLoginInfo.getInstance().getWebApiServer());
        assertEquals(web, QDHttpUtil.getInstance().getRetrofit().baseUrl().toString());
    }

    @Test
    public void passwordLoginSyncsOpensTheMainScreenAndCarriesThePushIdAndOptions() throws Exception {
        // A Huawei device pushes through HMS, whose token the splash screen fetches; the app takes its push type
        // from the maker when it starts.
        ShadowBuild.setManufacturer("HUAWEI");
        // The application object already exists by now, so its push type is read again after the
        // manufacturer is changed.
        final QDApplication app = (QDApplication) RuntimeEnvironment.getApplication();
        app.pushType = QDUtil.getPushType();
        // The token that the HMS instance id hands out, which the splash screen fetches and the
        // app keeps as its push token.
        HmsInstanceId.token = "hms-token-1";
        try {
            run.start(null);
            // The token arrives after start, so the test polls until the app holds it before
            // logging in.
            await(() -> "hms-token-1".equals(app.getPushToken()));
            // A conversation stored before login. The assertion after login shows that it is gone
            // once the login has synced.
            QDConversation stale = new QDConversation();
            stale.setConversionId("old");
            QDConversationDao.getInstance().insertConversation(stale);
            // loginIntent signs in as the given account and returns the intent started afterwards,
            // which here is the main screen.
            assertEquals(QDMainActivity.class.getName(), run.loginIntent("alice", "alice123").getComponent().getClassName());
        } finally {
            // The token is a static field, so it is reset in finally to keep it from leaking into
            // later tests in the same JVM.
            HmsInstanceId.token = "";
        }
        assertTrue(QDLoginInfo.getInstance().isLogin());
        assertEquals("u1", QDLoginInfo.getInstance().getUserId());
        // Friends and groups come from the server's seed through the sync that follows login.
        assertEquals(2, QDFriendDao.getInstance().getAllFriends().size());
        assertEquals("Project Team", QDGroupDao.getInstance().getGroupById("g1").getName());
        assertNull(QDConversationDao.getInstance().getConversationByIdAndType("old", 0));
        assertTrue(QDLoginInfo.getInstance().getFields().contains("mobile"));
        // The options the client sent with this login, as the server recorded them for user u1.
        // Push type 1 is what QDUtil gave for a HUAWEI maker above.
        JsonObject options = run.server.getLoginOptions("u1");
        assertEquals("hms-token-1", options.get("pushId").getAsString());
        assertEquals(1, options.get("pushType").getAsInt());
        assertEquals("default", options.get("domain").getAsString());
        assertEquals("true", options.get("entry").getAsString());
    }

    @Test
    public void failedLoginsShowTheirMessages() throws Exception {
        run.start(null);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.tv_error);
        login.findViewById(R.id.tv_agreement).performClick();
        type(login, R.id.et_account, "alice");
        type(login, R.id.et_pwd, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The first wrong password, sent by the click above, reports 4 attempts left. Each round
        // waits for the count and clicks again, so the rounds see 4, 3, 2 and 1, and the fifth
        // wrong attempt brings the lock message.
        for (int left = 4; left > 0; left--) {
            awaitText(error, login.getString(R.string.error_login_failed, String.valueOf(left)));
            login.findViewById(R.id.btn_login).performClick();
        }
        // After the fifth failure the message names a lock of 10 minutes.
        awaitText(error, login.getString(R.string.error_login_lock, login.getString(R.string.few_minutes, "10")));
        // An account the server doesn't know gets the message for code 202 instead of an attempts
        // count.
        type(login, R.id.et_account, "nobody");
        login.findViewById(R.id.btn_login).performClick();
        awaitText(error, login.getString(R.string.error_code_202));
        assertFalse(QDLoginInfo.getInstance().isLogin());
    }

    @Test
    public void smsLoginAsksForACodeAndLogsInWithIt() throws Exception {
        run.start(null);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        login.findViewById(R.id.tv_mobile_login).performClick();
        // Tapping the mobile login link starts the SMS screen, which open() builds from that
        // intent.
        QDLoginByMobileActivity sms = AppRun.open(next());
        type(sms, R.id.et_mobile, "13800000002");
        sms.findViewById(R.id.tv_get_code).performClick();
        // The code request is answered later, so this idles up to 500 times until any toast
        // appears.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(sms.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        type(sms, R.id.et_code, "wrong");
        sms.findViewById(R.id.btn_login).performClick();
        // Waits until the latest toast is no longer the send-success text, that is, until the
        // wrong code has been answered.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast().equals(sms.getString(R.string.send_success)); i++) {
            idle();
        }
        assertEquals(sms.getString(R.string.error_code_210), ShadowToast.getTextOfLatestToast());
        // The server exposes the code it sent to this number, so the test types the real one.
        type(sms, R.id.et_code, run.server.getSmsCode("13800000002"));
        sms.findViewById(R.id.btn_login).performClick();
        assertEquals(QDMainActivity.class.getName(), next().getComponent().getClassName());
        // This mobile number belongs to user u2, not to alice.
        assertEquals("u2", QDLoginInfo.getInstance().getUserId());
    }

    /**
     * SSO login on the login screen opens the portal; the portal's page, once the sign-in service has signed the user
     * in, calls the web bridge's login with the account and the web token it was issued.
     */
    void ssoLogin(QDLoginActivity login, String token) throws Exception {
        // Pressing SSO login starts the web screen; next(QDWebActivity.class) gives that intent.
        login.findViewById(R.id.tv_sso_login).performClick();
        Intent portal = next(QDWebActivity.class);
        assertTrue(portal.getStringExtra("webUrl").startsWith("https://sso.example/portal/"));
        QDWebActivity web = AppRun.open(portal);
        // The sign-in JSON is Base64-encoded into the bridge call's params string. With token
        // "made-up" the decoded text is {"account":"alice","token":"made-up"}.
        String signedIn = "{\"account\":\"alice\",\"token\":\"" + token + "\"}";
        web.webFragment.new JsBridge().function("{\"fun\":\"login\",\"callback\":\"cb\",\"params\":\""
                + Base64.getEncoder().encodeToString(signedIn.getBytes(StandardCharsets.UTF_8)) + "\"}");
        // The bridge call finishes on later turns, so idle lets the web screen set its result
        // before it is handed back.
        idle();
        // Delivers the web screen's result to the login screen, which then tries the login with
        // that token.
        AppRun.result(login, web);
    }

    @Test
    public void ssoLoginLogsInWithTheWebTokenIssuedForTheAccount() throws Exception {
        run.start(null);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        login.findViewById(R.id.tv_agreement).performClick();
        ssoLogin(login, "made-up");
        // A token the server never issued is refused with the message for code 209, and nobody is
        // logged in.
        awaitText(login.findViewById(R.id.tv_error), login.getString(R.string.error_code_209));
        assertFalse(QDLoginInfo.getInstance().isLogin());

        // Asks the server's stub endpoint for alice's web token. The answer is JSON with the token
        // under data.token.
        String answer = AppRun.page("http://127.0.0.1:" + run.server.getHttpPort() + "/stub/sso_token?account=alice");
        ssoLogin(login, JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("token").getAsString());
        assertEquals(QDMainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("u1", QDLoginInfo.getInstance().getUserId());
        // The server recorded that this login used a web token.
        assertEquals("true", run.server.getLoginOptions("u1").get("webToken").getAsString());
    }

    @Test
    public void firstLoginForcesAPasswordChangeThatWorksNextTime() throws Exception {
        // A server whose password policy is on (pwd_policy 1, rule 1: letters and digits, 8 or more).
        run.start(seed -> seed.getAsJsonObject("config").getAsJsonObject("client_ext").addProperty("pwd_policy", 1));

        // With the policy on, erin's first login lands on the password change screen, not the main
        // screen, and is not counted as logged in yet.
        Intent change = run.loginIntent("erin", "erin123");
        assertEquals(QDModifyPwdActivity.class.getName(), change.getComponent().getClassName());
        assertFalse(QDLoginInfo.getInstance().isLogin());
        QDModifyPwdActivity modify = AppRun.open(change);
        assertEquals(modify.getString(R.string.pwd_first_login), ((TextView) modify.findViewById(R.id.tv_tip)).getText().toString());
        // "short1" has letters and digits but only 6 characters, under the 8 the rule needs, so
        // the screen shows the rule's toast and stays.
        type(modify, R.id.et_new, "short1");
        type(modify, R.id.et_confirm, "short1");
        modify.findViewById(R.id.btn_sure).performClick();
        assertEquals(modify.getString(R.string.pwd_rule_1), ShadowToast.getTextOfLatestToast());
        // "erinNew2024" has 11 characters with letters and digits, so it passes, and the change
        // leads on to the main screen.
        type(modify, R.id.et_new, "erinNew2024");
        type(modify, R.id.et_confirm, "erinNew2024");
        click(modify, R.id.btn_sure);
        assertEquals(QDMainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(QDLoginInfo.getInstance().isLogin());

        // A fresh login with the new password goes straight to the main screen, with no second
        // forced change.
        assertEquals(QDMainActivity.class.getName(), run.loginIntent("erin", "erinNew2024").getComponent().getClassName());
    }

    @Test
    public void logoutFromTheSettingsReturnsToLoginAndClearsTheFlag() throws Exception {
        run.start(null);
        // run.login returns the main screen, and menu() gives the intent of its "Settings" entry.
        QDSettingActivity settings = AppRun.open(AppRun.menu(run.login("alice", "alice123"), "Settings"));
        // Clears the earlier started intents so that next() returns the one started by logging
        // out.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(settings, R.id.btn_out);
        assertEquals(QDLoginActivity.class.getName(), next().getComponent().getClassName());
        // The login flag is read again from a new instance, and the IM client must be offline too.
        QDLoginInfo.instance = null;
        assertFalse(QDLoginInfo.getInstance().isLogin());
        assertFalse(QDClient.getInstance().isOnline());
    }

    @Test
    public void agreementPagesLoadFromTheServer() throws Exception {
        run.start(null);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        // The login screen's EULA and Data Policy links, then About's user agreement and privacy policy.
        ((Spanned) login.agreementView.getText()).getSpans(7, 11, ClickableSpan.class)[0].onClick(login.agreementView);
        assertTrue(AppRun.page(next(QDWebActivity.class).getStringExtra("webUrl")).contains("<h1>EULA</h1>"));
        // "Policy" of "Data Policy" opens the Data Policy page.
        String line = login.agreementView.getText().toString();
        ((Spanned) login.agreementView.getText()).getSpans(line.indexOf("Policy"), line.length(), ClickableSpan.class)[0].onClick(login.agreementView);
        assertTrue(AppRun.page(next(QDWebActivity.class).getStringExtra("webUrl")).contains("<h1>Data Policy</h1>"));
        // Signs in, opens Settings and taps its About entry, whose pages are then checked the same
        // way.
        click(AppRun.<QDSettingActivity>open(AppRun.menu(run.login("alice", "alice123"), "Settings")).aboutView);
        QDAboutActivity about = AppRun.open(next(QDAboutActivity.class));
        click(about, R.id.tv_title1);
        assertTrue(AppRun.page(next(QDWebActivity.class).getStringExtra("webUrl")).contains("<h1>User agreement</h1>"));
        click(about, R.id.tv_title2);
        assertTrue(AppRun.page(next(QDWebActivity.class).getStringExtra("webUrl")).contains("<h1>Privacy policy</h1>"));
    }

    /**
     * Idles up to 500 times and returns early once the view shows the text. The final assert then
     * fails with the expected and actual text when the wait ran out.
     */
    static void awaitText(TextView view, String text) {
        for (int i = 0; i < 500 && !text.equals(view.getText().toString()); i++) {
            idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
