package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDUpgradeDialog;

import org.junit.Before;
import org.junit.Rule;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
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
    @Rule
    public AppRun run = new AppRun();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        run.start(null).login("alice", "alice123");
    }

    @Test
    public void fingerprintLoginLogsIn() throws Exception {
        String token = QDLoginInfo.getInstance().getLoginToken();
        final Activity activity = Robolectric.buildActivity(QDFingerprintLoginActivity.class).setup().get();
        assertEquals("Alice Chen", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent main = next(QDMainActivity.class);
        assertTrue(main.getBooleanExtra("isFromLogin", false));
        assertTrue(QDClient.getInstance().isOnline());
        assertFalse(token.equals(QDLoginInfo.getInstance().getLoginToken()));

        // A token the server no longer knows: back to the account login, the login flag cleared.
        QDLoginInfo.getInstance().setLoginToken("stale");
        final Activity again = Robolectric.buildActivity(QDFingerprintLoginActivity.class).setup().get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        next(QDLoginActivity.class);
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
        Activity about = Robolectric.buildActivity(QDAboutActivity.class, next(QDAboutActivity.class)).setup().get();
        assertEquals("v" + version, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void feedbackCallsTheConfiguredPhone() throws Exception {
        Activity about = Robolectric.buildActivity(QDAboutActivity.class).setup().get();
        View feedback = about.findViewById(R.id.tv_title3);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        Activity page = Robolectric.buildActivity(QDFeedbackActivity.class, next(QDFeedbackActivity.class)).setup().get();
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

        // The server now has a newer package, which a login tells.
        run.restart(seed -> {
            seed.getAsJsonObject("config").addProperty("packver", "1.1");
            seed.getAsJsonObject("upgrade").addProperty("version", "1.1");
            seed.getAsJsonObject("upgrade").addProperty("desc", "Faster sync");
        });
        run.login("alice", "alice123");
        click(settings.checkUpdateView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof QDUpgradeDialog;
            }
        });
        QDUpgradeDialog dialog = (QDUpgradeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Faster sync", dialog.contentView.getText().toString());
    }
}
