package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import unnamed.DateFormatUtil;
import unnamed.MultiItemClickListener;
import unnamed.StoragePaths;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud drive jobs as alice (alice/alice123) takes them against the stand-in, from the main screen: work tab, the
 * "Cloud Drive" app, whose qdim://cloud link opens the drive's home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDCloudJobsTest {
    @Rule
    public AppRun run = new AppRun();

    @Test
    public void browseDrivesAndFolders() throws Exception {
        QDCloudActivity home = openCloud();
        click(home, R.id.tv_person);
        QDCloudDetailActivity mine = open(next(QDCloudDetailActivity.class));
        awaitRows(mine, 0);

        // A new folder from the add menu, named on its own screen.
        click(mine.ivTitleRight);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_create_folder));
        Intent ask = next(QDCloudSetNameActivity.class);
        Activity name = open(ask);
        type(name, R.id.et_name, "Plans");
        click(name, R.id.tv_title_right);
        reply(mine, ask, name);
        assertEquals("Plans", awaitRows(mine, 1).get(0).getName());

        // The folder opens empty; the team drive lists the company's drive.
        tapRow(mine, "Plans");
        QDCloudDetailActivity folder = open(next(QDCloudDetailActivity.class));
        assertEquals("Plans", folder.tvTitleBack.getText().toString());
        assertEquals(2, folder.type);
        awaitRows(folder, 0);
        click(home, R.id.tv_company);
        QDCloudDetailActivity team = open(next(QDCloudDetailActivity.class));
        assertEquals("Company Drive", awaitRows(team, 1).get(0).getName());
    }

    /**
     * Two files uploaded to My drive from the phone's storage and their local copies then removed: one is downloaded
     * right after its upload, the other only on a second try, both open from the list from where downloads go, and
     * Transfers lists each upload and each download as done.
     */
    @Test
    public void uploadDownloadAndOpen() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File notes = write(new File(storage, "notes.txt"), "Meeting notes");
        File report = write(new File(storage, "report.txt"), "Quarterly report");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QDCloudActivity home = openCloud();
        click(home, R.id.tv_person);
        QDCloudDetailActivity mine = open(next(QDCloudDetailActivity.class));
        awaitRows(mine, 0);

        QDCloud notesRow = upload(mine, "notes.txt", 1);
        assertTrue(notes.delete());
        QDCloudFileDownloadActivity download = chooseDownload(mine, "notes.txt");
        click(download.downloadButton);
        awaitDownloaded(download);
        File notesCopy = new File(StoragePaths.CLOUD_PATH + notesRow.getMd5() + ".txt");
        assertEquals("Meeting notes", read(notesCopy));

        QDCloud reportRow = upload(mine, "report.txt", 2);
        assertTrue(report.delete());
        chooseDownload(mine, "report.txt").finish();
        download = chooseDownload(mine, "report.txt");
        click(download.downloadButton);
        awaitDownloaded(download);
        File reportCopy = new File(StoragePaths.CLOUD_PATH + reportRow.getMd5() + ".txt");
        assertEquals("Quarterly report", read(reportCopy));
        menu(mine, "report.txt", R.string.cloud_download);
        assertEquals(mine.getString(R.string.cloud_downloaded_open), ShadowToast.getTextOfLatestToast());

        tapRow(mine, "notes.txt");
        assertEquals(notesCopy.getPath(), next(QDFileDisplayActivity.class).getStringExtra("filePath"));
        tapRow(mine, "report.txt");
        assertEquals(reportCopy.getPath(), next(QDFileDisplayActivity.class).getStringExtra("filePath"));

        click(mine, R.id.float_button);
        QDCloudTransActivity transfers = open(next(QDCloudTransActivity.class));
        idle();
        ListView list = transfers.findViewById(R.id.lv_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView state = row.findViewById(R.id.tv_time);
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + (state == null ? "" : " " + state.getText()));
        }
        Set<String> done = new HashSet<>(Arrays.asList(
                "notes.txt " + DateFormatUtil.format(notesRow.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm"),
                "report.txt " + DateFormatUtil.format(reportRow.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm")));
        assertEquals(6, rows.size());
        assertEquals("Uploaded (2)", rows.get(0));
        assertEquals(done, new HashSet<>(rows.subList(1, 3)));
        assertEquals("Downloads (2)", rows.get(3));
        assertEquals(done, new HashSet<>(rows.subList(4, 6)));
    }

    /**
     * Uploads a file of the phone's storage through the add menu and the file picker; the storage permission is
     * explained on the first upload. Returns the uploaded row once the server has it.
     */
    static QDCloud upload(final QDCloudDetailActivity screen, final String name, int count) throws Exception {
        click(screen.ivTitleRight);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_upload_file));
        DialogFragment explain = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("QDPermissionDialogFragment");
        if (explain != null && explain.getDialog() != null && explain.getDialog().isShowing()) {
            click(explain.getDialog().findViewById(R.id.tv_agree));
        }
        Intent ask = next(QDFilesActivity.class);
        Activity files = open(ask);
        tap(find(files.getWindow().getDecorView(), name));
        reply(screen, ask, files);
        for (final QDCloud cloud : awaitRows(screen, count)) {
            if (name.equals(cloud.getName())) {
                await(new Callable<Boolean>() {
                    public Boolean call() {
                        return cloud.getStatus() == 2;
                    }
                });
                return cloud;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Picks an action of a row's menu (its more button) on a drive screen.
     */
    static void menu(QDCloudDetailActivity screen, String name, int action) throws Exception {
        View row = find(screen.listView, name);
        while (row.getParent() != screen.listView) {
            row = (View) row.getParent();
        }
        click(row.findViewById(R.id.iv_more));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (screen.getString(action).contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(action));
    }

    static QDCloudFileDownloadActivity chooseDownload(QDCloudDetailActivity screen, String name) throws Exception {
        menu(screen, name, R.string.cloud_download);
        return open(next(QDCloudFileDownloadActivity.class));
    }

    static void awaitDownloaded(final QDCloudFileDownloadActivity screen) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.cloud_open_file).contentEquals(screen.downloadButton.getText());
            }
        });
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Logs in and opens the drive as a user does: the work tab, then its Cloud Drive app.
     */
    QDCloudActivity openCloud() throws Exception {
        run.start(null);
        final QDMainActivity main = run.login("alice", "alice123");
        click(main, R.id.tv_tab_work);
        final View[] app = new View[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                app[0] = find(main.getWindow().getDecorView(), "Cloud Drive");
                return app[0] != null;
            }
        });
        tap(app[0]);
        return open(next());
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A tap on a row of a list or grid: the item click of the list that holds view.
     */
    static void tap(View view) throws Exception {
        View row = view;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        Thread.sleep(MultiItemClickListener.MIN_INTERVAL + 20);
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    static void tapRow(QDCloudDetailActivity screen, String name) throws Exception {
        tap(find(screen.listView, name));
    }

    /**
     * Waits until the drive screen lists count entries, and returns them.
     */
    static List<QDCloud> awaitRows(final QDCloudDetailActivity screen, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !screen.getWaitingDialog().isShowing() && screen.adapter.getCount() == count;
            }
        });
        screen.listView.measure(0, 0);
        screen.listView.layout(0, 0, 1080, 1920);
        return new ArrayList<>(screen.adapter.getList());
    }

    /**
     * Hands what the screen started for a result returned to the screen that asked.
     */
    static void reply(Activity caller, Intent ask, Activity callee) {
        ShadowActivity done = shadowOf(callee);
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(ask, done.getResultCode(), done.getResultIntent());
        idle();
    }
}
