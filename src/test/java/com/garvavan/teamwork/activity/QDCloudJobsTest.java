package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
import java.util.function.Consumer;

import unnamed.DateFormatUtil;
import unnamed.StoragePaths;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.type;
import static org.junit.Assert.assertArrayEquals;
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
    QDMainActivity main;

    @Test
    public void browseDrivesAndFolders() throws Exception {
        QDCloudActivity home = openCloud(seed -> seed.getAsJsonArray("cloud_roots").add(JsonParser.parseString(
                "{\"id\": \"r2\", \"name\": \"Archive\", \"type\": \"public\", \"power\": 1}")));
        QDCloudDetailActivity mine = openMyDrive(home);
        awaitRows(mine, 0);

        // A new folder from the add menu, named on its own screen.
        click(mine.ivTitleRight);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_create_folder));
        Activity name = open(next(QDCloudSetNameActivity.class));
        type(name, R.id.et_name, "Plans");
        click(name, R.id.tv_title_right);
        AppRun.result(mine, name);
        assertEquals("Plans", awaitRows(mine, 1).get(0).getName());

        // The folder opens empty; renamed, it keeps its new name on the server; deleted, it is gone.
        clickRow(mine.listView, "Plans");
        QDCloudDetailActivity folder = open(next(QDCloudDetailActivity.class));
        assertEquals("Plans", folder.tvTitleBack.getText().toString());
        assertEquals(2, folder.type);
        awaitRows(folder, 0);
        menu(mine, "Plans", R.string.cloud_rename);
        name = open(next(QDCloudSetNameActivity.class));
        type(name, R.id.et_name, "Plans 2025");
        click(name, R.id.tv_title_right);
        AppRun.result(mine, name);
        QDCloudDetailActivity reopened = openMyDrive(home);
        assertEquals("Plans 2025", awaitRows(reopened, 1).get(0).getName());
        menu(reopened, "Plans 2025", R.string.str_del);
        click(reopened.getWarnDialog().sureView);
        awaitRows(reopened, 0);
        awaitRows(openMyDrive(home), 0);

        // The team drive lists the company's drive, whose power forbids what it lacks.
        click(home, R.id.tv_company);
        QDCloudDetailActivity team = open(next(QDCloudDetailActivity.class));
        List<QDCloud> roots = awaitRows(team, 2);
        assertEquals("Company Drive", roots.get(0).getName());
        clickRow(team.listView, "Archive");
        QDCloudDetailActivity archive = open(next(QDCloudDetailActivity.class));
        awaitRows(archive, 0);
        click(archive.ivTitleRight);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_upload_file));
        assertEquals(archive.getString(R.string.cloud_no_permission_upload), ShadowToast.getTextOfLatestToast());
        click(archive.ivTitleRight);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_create_folder));
        assertEquals(archive.getString(R.string.cloud_no_permission_create), ShadowToast.getTextOfLatestToast());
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
        QDCloudDetailActivity mine = openMyDrive(openCloud(null));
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

        clickRow(mine.listView, "notes.txt");
        assertEquals(notesCopy.getPath(), next(QDFileDisplayActivity.class).getStringExtra("filePath"));
        clickRow(mine.listView, "report.txt");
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
        // Clearing takes the uploads away; the downloads stay.
        click(transfers.tvTitleRight);
        assertEquals(3, list.getAdapter().getCount());

        // The drive's home, opened again, lists both among the recent files and opens them from there too.
        final QDCloudActivity again = openCloudFrom(main);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.find(again.recyclerView, "report.txt") != null;
            }
        });
        click(again.recyclerView.findContainingItemView(AppRun.find(again.recyclerView, "notes.txt")));
        assertEquals(notesCopy.getPath(), next(QDFileDisplayActivity.class).getStringExtra("filePath"));
    }

    /**
     * A file over 1 MiB goes up in chunks that the server joins; a download of it cut short resumes from the part
     * already saved.
     */
    @Test
    public void chunkedUploadAndResumedDownload() throws Exception {
        byte[] data = new byte[1536 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        File source = new File(Environment.getExternalStorageDirectory(), "survey.bin");
        Files.write(source.toPath(), data);
        QDCloudDetailActivity mine = openMyDrive(openCloud(null));
        QDCloud row = upload(mine, "survey.bin", 1);
        assertTrue(source.delete());

        // What a broken download left: the first half, where downloads go.
        File copy = new File(StoragePaths.CLOUD_PATH + row.getMd5() + ".bin");
        Files.write(copy.toPath(), Arrays.copyOf(data, data.length / 2));
        QDCloudFileDownloadActivity download = chooseDownload(mine, "survey.bin");
        assertEquals(50, download.progressBar.getProgress());
        click(download.downloadButton);
        awaitDownloaded(download);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
    }

    /**
     * A file of My drive shared with bob, picked among alice's friends: it shows in her shares, and in the shares bob's
     * client lists as shared with him.
     */
    @Test
    public void shareAFile() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "plan.txt"), "Plan");
        QDCloudActivity home = openCloud(null);
        QDCloudDetailActivity mine = openMyDrive(home);
        upload(mine, "plan.txt", 1);
        menu(mine, "plan.txt", R.string.str_share);
        Activity share = open(next(QDCloudShareActivity.class));
        QDSelectContactActivity picker = open(next(QDSelectContactActivity.class));
        clickRow(picker.listView, share.getString(R.string.contact_friend));
        QDSelectFriendActivity friendPicker = open(next(QDSelectFriendActivity.class));
        clickRow(friendPicker.listView, "Bob Li");
        click(friendPicker, R.id.btn_sure);
        AppRun.result(picker, friendPicker);
        click(picker.sureButton);
        AppRun.result(share, picker);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return share.isFinishing();
            }
        });
        assertEquals(share.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());

        click(home, R.id.tv_share);
        final Activity shares = open(next(QDCloudShareListActivity.class));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.find(shares.getWindow().getDecorView(), "plan.txt") != null;
            }
        });
        JsonArray bobs = run.peer("bob", "bob123").http("addon_pan/api/share_list.html", "flag", 1, "status", 0, "page", 1).getAsJsonArray("data");
        assertEquals(1, bobs.size());
        assertEquals("plan.txt", bobs.get(0).getAsJsonObject().get("name").getAsString());
    }

    /**
     * The drive's search finds files by a part of their name; a word no name holds empties the list.
     */
    @Test
    public void searchTheDrive() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "budget.txt"), "Budget");
        QDCloudActivity home = openCloud(null);
        upload(openMyDrive(home), "budget.txt", 1);
        click(home.ivTitleRight);
        final QDSearchCloudFileActivity search = open(next(QDSearchCloudFileActivity.class));
        type(search, R.id.et_search, "BUDG");
        search.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return search.adapter.getCount() == 1;
            }
        });
        assertEquals("budget.txt", search.adapter.getItem(0).getName());
        // Renamed from its menu, the file takes its new name in the list and on the server.
        menu(search, search.listView, "budget.txt", R.string.cloud_rename);
        Activity name = open(next(QDCloudSetNameActivity.class));
        type(name, R.id.et_name, "budget 2026.txt");
        click(name, R.id.tv_title_right);
        AppRun.result(search, name);
        await(() -> "budget 2026.txt".equals(search.adapter.getItem(0).getName()));
        assertEquals("budget 2026.txt", awaitRows(openMyDrive(home), 1).get(0).getName());
        type(search, R.id.et_search, "minutes");
        search.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return search.adapter.getCount() == 0;
            }
        });
    }

    /**
     * Bob sends alice a file; she saves it from the chat's message menu to My drive, where it then is.
     */
    @Test
    public void saveAChatFileToTheDrive() throws Exception {
        run.start(null);
        final QDMainActivity main = run.login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        bob.send("u1", "file", "[File]", "fileInfo", bob.upload("minutes.txt", "Minutes".getBytes(StandardCharsets.UTF_8), null, null));

        final Activity chat = AppRun.openRow(main, "Bob Li");
        final View[] seen = new View[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                seen[0] = AppRun.find(chat.getWindow().getDecorView(), "minutes.txt");
                return seen[0] != null;
            }
        });
        // A long-press on the file's bubble opens its menu (where the chat still opens it on drawing the row, no view
        // takes a long-press and the menu is open already).
        for (View bubble = seen[0]; bubble != null; bubble = bubble.getParent() instanceof View ? (View) bubble.getParent() : null) {
            if (bubble.isLongClickable()) {
                bubble.performLongClick();
                idle();
                break;
            }
        }
        AppRun.clickPopup(chat.getString(R.string.save_to_cloud));
        Activity select = open(next(QDCloudSelectActivity.class));
        click(select, R.id.view_person);
        QDCloudDetailActivity target = open(next(QDCloudDetailActivity.class));
        awaitRows(target, 0);
        click(target.tvTitleRight);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return target.isFinishing();
            }
        });
        assertEquals(target.getString(R.string.save_to_cloud_success), ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());

        QDCloudDetailActivity mine = openMyDrive(openCloudFrom(main));
        QDCloud saved = awaitRows(mine, 1).get(0);
        assertEquals("minutes.txt", saved.getName());
        assertEquals(7, saved.getSize());
    }

    static QDCloudDetailActivity openMyDrive(QDCloudActivity home) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(home, R.id.tv_person);
        return open(next(QDCloudDetailActivity.class));
    }

    /**
     * Uploads a file of the phone's storage through the add menu and the file picker; the storage permission is
     * explained on the first upload. The screen lists count files with it; returns its row once the server has it.
     */
    static QDCloud upload(final QDCloudDetailActivity screen, final String name, int count) throws Exception {
        awaitRows(screen, count - 1);
        click(screen.ivTitleRight);
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_upload_file));
        AppRun.agree(screen);
        QDFilesActivity files = open(next(QDFilesActivity.class));
        clickRow(files.phoneFragment.listView, name);
        AppRun.result(screen, files);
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
     * Picks an action of a row's menu (its more button) on a drive screen or the drive's search.
     */
    static void menu(QDCloudDetailActivity screen, String name, int action) throws Exception {
        menu(screen, screen.listView, name, action);
    }

    static void menu(Activity screen, ListView list, String name, int action) throws Exception {
        View row = AppRun.find(list, name);
        while (row.getParent() != list) {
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
    QDCloudActivity openCloud(Consumer<JsonObject> seedEdit) throws Exception {
        run.start(seedEdit);
        main = run.login("alice", "alice123");
        return openCloudFrom(main);
    }

    static QDCloudActivity openCloudFrom(final QDMainActivity main) throws Exception {
        return open(AppRun.workApp(main, "Cloud Drive"));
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
}
