package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDDBHelper;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDUpgradeDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings jobs as a user runs them against the stand-in: fingerprint login and its setting, about, feedback,
 * upgrade check. Alice (alice/alice123) has logged in with her password first, as the login screen does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDSettingsJobsTest {
    server.StubServer s;
    Application app;
    boolean loggedIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's shared storage, which the settings screen asks about.
        ShadowEnvironment.addExternalDir("sdcard");
        start(new server.StubServer(0, 0));
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
        if (QDDBHelper.instance != null) QDDBHelper.instance.close();
        QDDBHelper.instance = null;
        QDClient.instance = null;
        QDLoginInfo.instance = null;
    }

    @Test
    public void fingerprintLoginLogsIn() throws Exception {
        String token = QDLoginInfo.getInstance().getLoginToken();
        final Activity activity = Robolectric.buildActivity(QDFingerprintLoginActivity.class).setup().get();
        assertEquals("Alice Chen", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent main = awaitStarted(activity, QDMainActivity.class);
        assertTrue(main.getBooleanExtra("isFromLogin", false));
        assertTrue(QDClient.getInstance().isOnline());
        assertFalse(token.equals(QDLoginInfo.getInstance().getLoginToken()));

        // A token the server no longer knows: back to the account login, the login flag cleared.
        QDLoginInfo.getInstance().setLoginToken("stale");
        final Activity again = Robolectric.buildActivity(QDFingerprintLoginActivity.class).setup().get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitStarted(again, QDLoginActivity.class);
        assertFalse(QDLoginInfo.getInstance().isLogin());
    }

    @Test
    public void fingerprintSettingTurnsOnAndOff() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        QDSettingFingerprintActivity activity = Robolectric.buildActivity(QDSettingFingerprintActivity.class).setup().get();
        assertFalse(activity.fingerprintSwitch.isChecked());
        activity.fingerprintSwitch.performClick();
        assertFalse(activity.fingerprintSwitch.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(activity.fingerprintSwitch.isChecked());
        assertTrue(QDSDKConfig.getInstance().getConfigFingerprint());

        // Off asks first: cancel keeps it on, OK turns it off.
        click(activity.fingerprintSwitch);
        activity.getWarnDialog().cancelView.performClick();
        assertTrue(activity.fingerprintSwitch.isChecked());
        click(activity.fingerprintSwitch);
        assertTrue(activity.getWarnDialog().isShowing());
        activity.getWarnDialog().sureView.performClick();
        assertFalse(activity.fingerprintSwitch.isChecked());
        assertFalse(QDSDKConfig.getInstance().getConfigFingerprint());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        QDSettingActivity settings = Robolectric.buildActivity(QDSettingActivity.class).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        settings.aboutView.performClick();
        Activity about = Robolectric.buildActivity(QDAboutActivity.class, awaitStarted(settings, QDAboutActivity.class)).setup().get();
        assertEquals("v" + version, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void feedbackCallsTheConfiguredPhone() throws Exception {
        Activity about = Robolectric.buildActivity(QDAboutActivity.class).setup().get();
        View feedback = about.findViewById(R.id.tv_title3);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        Activity page = Robolectric.buildActivity(QDFeedbackActivity.class, awaitStarted(about, QDFeedbackActivity.class)).setup().get();
        page.findViewById(R.id.view_phone).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void upgradeCheckComparesServerAndInstalledVersions() throws Exception {
        QDSettingActivity settings = Robolectric.buildActivity(QDSettingActivity.class).setup().get();
        settings.checkUpdateView.performClick();
        idle();
        assertEquals(app.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof QDUpgradeDialog);

        // The server now has a newer package.
        s.stop();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonObject("config").addProperty("packver", "1.1");
        seed.getAsJsonObject("upgrade").addProperty("version", "1.1");
        seed.getAsJsonObject("upgrade").addProperty("desc", "Faster sync");
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        start(new server.StubServer(0, 0, f.getPath()));
        settings.checkUpdateView.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof QDUpgradeDialog;
            }
        });
        QDUpgradeDialog dialog = (QDUpgradeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Faster sync", dialog.contentView.getText().toString());
    }

    /** Starts the stand-in, points the app at it as the login settings screen does, and logs Alice in. */
    void start(server.StubServer server) throws Exception {
        s = server.start();
        QDLoginInfo info = QDLoginInfo.getInstance();
        info.setLoginServer("127.0.0.1");
        info.setLoginPort(s.getImPort());
        info.setWebApiServer("http://127.0.0.1:" + s.getHttpPort() + "/");
        info.save();
        idle();
        QDSystemOption option = new QDSystemOption();
        option.setServer(info.getLoginServer());
        option.setPort(info.getLoginPort());
        option.setLoginFlag(0);
        option.setEntry(true);
        QDClient.getInstance().setOption(option);
        loggedIn = false;
        QDLoginCallBack cb = new QDLoginCallBack() {
            public void onLoginSuccess() { }
            public void onLoginFailed(int code, String info) { }
            public void onLostConnect() { }
            public void onProcess(String flag) { }
            public void onComplete() { loggedIn = true; }
        };
        QDClient.getInstance().login("alice", "alice123", cb);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return loggedIn;
            }
        });
        QDLoginCallBackManager.getInstance().removeCallBack(cb);
    }

    /** The next start of an activity of the given class (other starts, e.g. settings screens, are passed over). */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    static Intent awaitStarted(final Activity activity, final Class<?> expected) throws Exception {
        final Intent[] got = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                return (got[0] = next(activity, expected)) != null;
            }
        });
        return got[0];
    }

    /** MultiClickListener drops a second tap within 500 ms. */
    static void click(View v) throws Exception {
        Thread.sleep(520);
        v.performClick();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
