/*
 * Drives the settings features through the UI after the password login in setUp: fingerprint login
 * and its switch, password change, about and feedback, upgrade checks, clearing chat history,
 * notification sound and vibration, typeface size, and the profile email. Most tests reach their
 * screen through settings(), then follow each started intent with next and open. The upgrade tests
 * change the server's seed mid-test with run.restart and log in again so the check sees the new
 * values. Robolectric shadows fake biometric capability and prompts and let the tests observe
 * notifications, the vibrator and dialogs.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldanix.base.QDClient;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.model.QDLoginInfo;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.garvavan.teamwork.view.QDUpgradeDialog;

import unnamed.SettingItemHolder;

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

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.find;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.menu;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings jobs as a user runs them against the stand-in: fingerprint login and its setting, change password, about,
 * feedback, upgrade check, clear chat history, typeface size, my email, a new message's sound and vibration. Alice
 * (alice/alice123) has logged in with her password first, as the login screen does; the settings open from the main
 * screen's add menu, where the server configures them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDSettingsJobsTest {
    @Rule
    public AppRun run = new AppRun();
    /**
     * Application context, used for string resources, system services and the package manager.
     */
    Application app;
    /**
     * Main screen from the login in setUp; tests open menus and tabs from it.
     */
    QDMainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = run.start(null).login("alice", "alice123");
    }

    /**
     * The Settings entry is found by its label in the add menu.
     */
    QDSettingActivity settings() throws Exception {
        return open(menu(main, "Settings"));
    }

    /**
     * The app started again from its launcher, as a user does, with fingerprint login on (its setting is the job of
     * fingerprintSettingTurnsOnAndOff); returns the screen the start shows.
     */
    Activity relaunch() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric shadow has just been told authentication is possible, and here the
        // fingerprint config is turned on, so the splash screen routes to the fingerprint login
        // rather than the account login.
        QDSDKConfig.getInstance().setConfigFingerprint(true);
        // setup runs the splash through create, start and resume; the screen it launches is read
        // with next.
        Robolectric.buildActivity(QDSplashActivity.class).setup();
        return open(next(QDFingerprintLoginActivity.class));
    }

    @Test
    public void fingerprintLoginLogsIn() throws Exception {
        // Token from the password login, kept to show that fingerprint login obtains a different
        // one.
        String token = QDLoginInfo.getInstance().getLoginToken();
        final Activity activity = relaunch();
        assertEquals("Alice Chen", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        // Succeeds the pending biometric prompt. The app must then start the main screen flagged
        // isFromLogin, be online and hold a new token.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent main = next(QDMainActivity.class);
        assertTrue(main.getBooleanExtra("isFromLogin", false));
        assertTrue(QDClient.getInstance().isOnline());
        assertFalse(token.equals(QDLoginInfo.getInstance().getLoginToken()));

        // A token the server no longer knows: back to the account login, the login flag cleared.
        QDLoginInfo.getInstance().setLoginToken("stale");
        // The same prompt runs again, but after success with the stale token the app must start
        // the account login and clear the login flag.
        relaunch();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        next(QDLoginActivity.class);
        assertFalse(QDLoginInfo.getInstance().isLogin());
    }

    @Test
    public void fingerprintSettingTurnsOnAndOff() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The account entry leads to account security, whose fingerprint item opens the switch
        // screen; biometric capability was enabled on the shadow just above.
        click(settings().accountView);
        click(open(next(QDAccountSecurityActivity.class)), R.id.view_fingerprint);
        QDSettingFingerprintActivity activity = open(next(QDSettingFingerprintActivity.class));
        assertFalse(activity.fingerprintSwitch.isChecked());
        // Tapping the switch does not turn it on by itself. It stays off until the biometric
        // prompt succeeds, after which both the switch and the saved config are on.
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
        // The warn dialog must show again for the second attempt.
        assertTrue(activity.getWarnDialog().isShowing());
        activity.getWarnDialog().sureView.performClick();
        assertFalse(activity.fingerprintSwitch.isChecked());
        assertFalse(QDSDKConfig.getInstance().getConfigFingerprint());
    }

    @Test
    public void passwordChangedInAccountSecurityWorksAtTheNextLogin() throws Exception {
        click(settings().accountView);
        click(open(next(QDAccountSecurityActivity.class)), R.id.view_pwd);
        QDModifyPwdActivity modify = open(next(QDModifyPwdActivity.class));
        // The server refuses a wrong old password.
        type(modify, R.id.et_old, "alice999");
        type(modify, R.id.et_new, "alice456");
        type(modify, R.id.et_confirm, "alice456");
        // The server's refusal arrives as a toast, and the screen stays open for a retry.
        click(modify, R.id.btn_sure);
        await(() -> "the old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(modify.isFinishing());
        // Only the old password is retyped; the new and confirm fields keep their values.
        type(modify, R.id.et_old, "alice123");
        click(modify, R.id.btn_sure);
        await(modify::isFinishing);
        assertEquals(app.getString(R.string.modify_pwd_success), ShadowToast.getTextOfLatestToast());
        // loginIntent with the new password must route to the main screen, showing that the server
        // accepted the change.
        assertEquals(QDMainActivity.class.getName(), run.loginIntent("alice", "alice456").getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndFeedbackCallsTheConfiguredPhone() throws Exception {
        // Installed versionName from the package manager; the about screen must show it with a v
        // prefix.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        click(settings().aboutView);
        Activity about = open(next(QDAboutActivity.class));
        assertEquals("v" + version, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // The feedback entry must be visible. Its page's phone item must fire ACTION_DIAL with the
        // configured tel: number.
        View feedback = about.findViewById(R.id.tv_title3);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        Activity page = open(next(QDFeedbackActivity.class));
        page.findViewById(R.id.view_phone).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void upgradeCheckComparesServerAndInstalledVersions() throws Exception {
        QDSettingActivity settings = settings();
        // With the seed's original versions, the check reports the latest version and shows no
        // upgrade dialog.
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
        // The settings screen opened before the restart is reused. The dialog arrives
        // asynchronously and must show the upgrade description.
        click(settings.checkUpdateView);
        await(() -> ShadowDialog.getLatestDialog() instanceof QDUpgradeDialog);
        QDUpgradeDialog dialog = (QDUpgradeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Faster sync", dialog.contentView.getText().toString());
    }

    @Test
    public void upgradeCheckReadsEachVersionPartAsANumber() throws Exception {
        // Installed 1.9.1; the server has 1.10, the newer one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.1";
        QDSettingActivity settings = settings();
        run.restart(seed -> seed.getAsJsonObject("config").addProperty("packver", "1.10"));
        run.login("alice", "alice123");
        click(settings.checkUpdateView);
        await(() -> ShadowDialog.getLatestDialog() instanceof QDUpgradeDialog);
    }

    /**
     * Bob's message to alice, her conversation list showing it.
     */
    void bobWrites(String text) throws Exception {
        // The peer's message goes to u1. The wait ends when the conversation list holds exactly
        // one row, so callers start with an empty list.
        run.peer("bob", "bob123").send("u1", "text", text);
        await(() -> main.adapter.getCount() == 1);
    }

    @Test
    public void clearChatHistoryEmptiesTheConversations() throws Exception {
        bobWrites("hi alice");
        QDSettingActivity settings = settings();
        click(settings.clearChatHistoryView);
        // Confirming the warn dialog clears history, and the success toast must be the latest.
        settings.getWarnDialog().sureView.performClick();
        assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
        // Back on the main screen.
        settings.finish();
        // Resuming the main screen by hand makes it reload, and its list must then be empty.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(0, main.adapter.getCount());
    }

    @Test
    public void soundAndVibrateSettingsApplyToANewMessagesNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        QDSettingActivity settings = settings();
        // SettingItemHolder wraps a row to reach its switch. One click on each turns sound and
        // vibration off, so the first notification must alert only as a group summary and the
        // vibrator must stay idle.
        click(new SettingItemHolder(settings.voiceView).switchView);
        click(new SettingItemHolder(settings.vibrateView).switchView);
        bobWrites("hi alice");
        Notification silent = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, silent.getGroupAlertBehavior());
        assertFalse(shadowOf(vibrator).isVibrating());

        // Clicking both switches again restores them. The second message's notification must alert
        // on all with a channel sound, and the vibrator must be running.
        click(new SettingItemHolder(settings.voiceView).switchView);
        click(new SettingItemHolder(settings.vibrateView).switchView);
        run.peer("bob", "bob123").send("u1", "text", "are you there?");
        await(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Reference comparison excludes the first, silent notification.
            if (notification != silent) {
                assertEquals(Notification.GROUP_ALERT_ALL, notification.getGroupAlertBehavior());
                assertTrue(notifications.getNotificationChannel(notification.getChannelId()).getSound() != null);
            }
        }
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void typefaceSizeAppliesToChatText() throws Exception {
        bobWrites("hi alice");
        click(settings().typefaceView);
        QDTypefaceSettingActivity typeface = open(next(QDTypefaceSettingActivity.class));
        RadioGroup sizes = typeface.findViewById(R.id.rg_size);
        // Child 3 of the size group gives 20sp: dividing the pixel size by scaledDensity converts
        // back to sp, within 0.01.
        click(sizes.getChildAt(3));
        assertEquals(20f, typeface.previewText.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);

        QDPersonChatActivity chat = AppRun.openRow(main, "Bob Li");
        // idle lets the chat render before the peer's message is searched for; its text must use
        // the same 20sp size.
        idle();
        TextView text = find(chat.getWindow().getDecorView(), "hi alice");
        assertEquals(20f, text.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    @Test
    public void myEmailIsUpdatedFromMyProfile() throws Exception {
        // The contacts tab is index 1 in both tabViews and fragments.
        final QDContactFragment contacts = (QDContactFragment) main.fragments[1];
        click(main.tabViews[1]);
        await(() -> AppRun.row(contacts.listView, "Eldan Works") >= 0);
        // The row just after the company name row is clicked, opening the organisation screen.
        clickRow(contacts.listView, AppRun.row(contacts.listView, "Eldan Works") + 1);
        final ListView org = open(next(QDContactActivity.class)).findViewById(R.id.lv_list);
        await(() -> AppRun.row(org, "Engineering") >= 0);
        // Rows load after each click, hence a wait before each selection.
        clickRow(org, "Engineering");
        await(() -> AppRun.row(org, "Alice Chen") >= 0);
        clickRow(org, "Alice Chen");
        final QDUserDetailActivity profile = open(next(QDUserDetailActivity.class));
        await(() -> find(profile.fieldLayout, "alice@example.com") != null);
        // clickable resolves the email text to the view that takes the click, opening the
        // self-info editor.
        click(AppRun.clickable(find(profile.fieldLayout, "alice@example.com")));
        final QDUpdateSelfInfoActivity editor = open(next(QDUpdateSelfInfoActivity.class));
        editor.valueEdit.setText("alice.chen@example.com");
        click(editor.tvTitleRight);
        await(() -> editor.isFinishing());
        // The editor's result is passed back to the profile, which must then show the new email.
        AppRun.result(profile, editor);
        await(() -> find(profile.fieldLayout, "alice.chen@example.com") != null);
    }
}
