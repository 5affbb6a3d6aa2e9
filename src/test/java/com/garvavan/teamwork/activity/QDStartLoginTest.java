package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDConversation;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDConversationDao;
import com.eldanix.base.database.QDDBHelper;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.MultiClickListener;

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
    server.StubServer s;

    @After
    public void tearDown() throws Exception {
        if (s != null) s.stop();
        // Screens left open by a test stay registered in these process-wide managers.
        QDLoginCallBackManager.getInstance().callBacks.clear();
        QDMessageCallBackManager.getInstance().callBacks.clear();
        if (QDDBHelper.instance != null) QDDBHelper.instance.close();
        QDDBHelper.instance = null;
        QDClient.instance = null;
        QDLoginInfo.instance = null;
        QDSDKConfig.instance = null;
    }

    @Test
    public void firstStartAsksForTheAgreementOnceThenShowsLogin() {
        QDSplashActivity splash = Robolectric.buildActivity(QDSplashActivity.class).setup().get();
        click(((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment")).getDialog(), R.id.tv_agree);
        assertEquals(QDLoginActivity.class.getName(), next().getComponent().getClassName());

        QDLoginInfo.instance = null;
        assertFalse(QDLoginInfo.getInstance().isFirst());
        splash = Robolectric.buildActivity(QDSplashActivity.class).setup().get();
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment"));
        assertEquals(QDLoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void loginSettingsPointTheAppAtTheServer() throws Exception {
        startServer(null);
        QDLoginInfo.instance = null;
        assertEquals(s.getImPort(), QDLoginInfo.getInstance().getLoginPort());
        assertEquals("127.0.0.1", QDLoginInfo.getInstance().getLoginServer());
        String web = "http://127.0.0.1:" + s.getHttpPort() + "/";
        assertEquals(web, QDLoginInfo.getInstance().getWebApiServer());
        assertEquals(web, QDHttpUtil.getInstance().getRetrofit().baseUrl().toString());
    }

    @Test
    public void passwordLoginSyncsAndOpensTheMainScreen() throws Exception {
        startServer(null);
        QDConversation stale = new QDConversation();
        stale.setConversionId("old");
        QDConversationDao.getInstance().insertConversation(stale);
        assertEquals(QDMainActivity.class.getName(), login("alice", "alice123").getComponent().getClassName());
        assertTrue(QDLoginInfo.getInstance().isLogin());
        assertEquals("u1", QDLoginInfo.getInstance().getUserId());
        assertEquals(2, QDFriendDao.getInstance().getAllFriends().size());
        assertEquals("Project Team", QDGroupDao.getInstance().getGroupById("g1").getName());
        assertNull(QDConversationDao.getInstance().getConversationByIdAndType("old", 0));
        assertTrue(QDLoginInfo.getInstance().getFields().contains("mobile"));
    }

    @Test
    public void failedLoginsShowTheirMessages() throws Exception {
        startServer(null);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.tv_error);
        click(login, R.id.tv_agreement);
        type(login, R.id.et_account, "alice");
        type(login, R.id.et_pwd, "wrong");
        click(login, R.id.btn_login);
        for (int left = 4; left > 0; left--) {
            await(error, login.getString(R.string.error_login_failed, String.valueOf(left)));
            click(login, R.id.btn_login);
        }
        await(error, login.getString(R.string.error_login_lock, login.getString(R.string.few_minutes, "10")));
        type(login, R.id.et_account, "nobody");
        click(login, R.id.btn_login);
        await(error, login.getString(R.string.error_code_202));
        assertFalse(QDLoginInfo.getInstance().isLogin());
    }

    @Test
    public void smsLoginAsksForACodeAndLogsInWithIt() throws Exception {
        startServer(null);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        click(login, R.id.tv_mobile_login);
        QDLoginByMobileActivity sms = Robolectric.buildActivity(QDLoginByMobileActivity.class, next()).setup().get();
        type(sms, R.id.et_mobile, "13800000002");
        click(sms, R.id.tv_get_code);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) idle();
        assertEquals(sms.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        type(sms, R.id.et_code, "wrong");
        click(sms, R.id.btn_login);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast().equals(sms.getString(R.string.send_success)); i++) idle();
        assertEquals(sms.getString(R.string.error_code_210), ShadowToast.getTextOfLatestToast());
        type(sms, R.id.et_code, s.getSmsCode("13800000002"));
        click(sms, R.id.btn_login);
        assertEquals(QDMainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("u2", QDLoginInfo.getInstance().getUserId());
    }

    @Test
    public void firstLoginForcesAPasswordChangeThatWorksNextTime() throws Exception {
        // A server whose password policy is on (pwd_policy 1, rule 1: letters and digits, 8 or more).
        File seed = File.createTempFile("seed", ".json");
        JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        o.getAsJsonObject("config").getAsJsonObject("client_ext").addProperty("pwd_policy", 1);
        Files.write(seed.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        seed.deleteOnExit();
        startServer(seed.getPath());

        Intent change = login("erin", "erin123");
        assertEquals(QDModifyPwdActivity.class.getName(), change.getComponent().getClassName());
        assertFalse(QDLoginInfo.getInstance().isLogin());
        QDModifyPwdActivity modify = Robolectric.buildActivity(QDModifyPwdActivity.class, change).setup().get();
        assertEquals(modify.getString(R.string.pwd_first_login), ((TextView) modify.findViewById(R.id.tv_tip)).getText().toString());
        type(modify, R.id.et_new, "short1");
        type(modify, R.id.et_confirm, "short1");
        click(modify, R.id.btn_sure);
        assertEquals(modify.getString(R.string.pwd_rule_1), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.et_new, "erinNew2024");
        type(modify, R.id.et_confirm, "erinNew2024");
        Thread.sleep(MultiClickListener.MIN_INTERVAL);
        click(modify, R.id.btn_sure);
        assertEquals(QDMainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(QDLoginInfo.getInstance().isLogin());

        assertEquals(QDMainActivity.class.getName(), login("erin", "erinNew2024").getComponent().getClassName());
    }

    @Test
    public void logoutReturnsToLoginAndClearsTheFlag() throws Exception {
        startServer(null);
        Intent main = login("alice", "alice123");
        Robolectric.buildActivity(QDMainActivity.class, main).setup();
        ShadowEnvironment.addExternalDir("sdcard");
        QDSettingActivity settings = Robolectric.buildActivity(QDSettingActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(settings, R.id.btn_out);
        assertEquals(QDLoginActivity.class.getName(), next().getComponent().getClassName());
        QDLoginInfo.instance = null;
        assertFalse(QDLoginInfo.getInstance().isLogin());
        assertFalse(QDClient.getInstance().isOnline());
    }

    /**
     * Starts the stand-in and the app (agreement accepted), and saves the stand-in's address through the login
     * settings screen, opened from the login screen.
     */
    void startServer(String seed) throws Exception {
        s = (seed == null ? new server.StubServer(0, 0) : new server.StubServer(0, 0, seed)).start();
        QDSplashActivity splash = Robolectric.buildActivity(QDSplashActivity.class).setup().get();
        click(((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment")).getDialog(), R.id.tv_agree);
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class, next()).setup().get();
        click(login, R.id.tv_setting);
        QDLoginSettingActivity settings = Robolectric.buildActivity(QDLoginSettingActivity.class, next()).setup().get();
        type(settings, R.id.et_server, "127.0.0.1");
        type(settings, R.id.et_port, String.valueOf(s.getImPort()));
        type(settings, R.id.et_web_api, "http://127.0.0.1:" + s.getHttpPort() + "/");
        click(settings, R.id.tv_title_right);
        assertTrue(settings.isFinishing());
    }

    /**
     * Logs in on a fresh login screen; returns the screen it opens.
     */
    Intent login(String account, String pwd) {
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        type(login, R.id.et_account, account);
        type(login, R.id.et_pwd, pwd);
        click(login, R.id.tv_agreement);
        click(login, R.id.btn_login);
        return next();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The next activity started, waited for up to 10 s.
     */
    static Intent next() {
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) return intent;
            idle();
        }
        throw new AssertionError("no activity started");
    }

    static void await(TextView view, String text) {
        for (int i = 0; i < 500 && !text.equals(view.getText().toString()); i++) idle();
        assertEquals(text, view.getText().toString());
    }
}
