package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDCloud;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import unnamed.DateFormatUtil;
import unnamed.MultiItemClickListener;
import unnamed.StoragePaths;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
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
    AppRun.Peer bob;

    @Test
    public void browseDrivesAndFolders() throws Exception {
        QDCloudActivity home = openCloud(seed -> seed.getAsJsonArray("cloud_roots").add(JsonParser.parseString(
                "{\"id\": \"r2\", \"name\": \"Archive\", \"type\": \"public\", \"power\": 1}")));
        QDCloudDetailActivity mine = openMyDrive(home);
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

        // The folder opens empty; renamed, it keeps its new name on the server; deleted, it is gone.
        tapRow(mine, "Plans");
        QDCloudDetailActivity folder = open(next(QDCloudDetailActivity.class));
        assertEquals("Plans", folder.tvTitleBack.getText().toString());
        assertEquals(2, folder.type);
        awaitRows(folder, 0);
        menu(mine, "Plans", R.string.cloud_rename);
        ask = next(QDCloudSetNameActivity.class);
        name = open(ask);
        type(name, R.id.et_name, "Plans 2025");
        click(name, R.id.tv_title_right);
        reply(mine, ask, name);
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
        tapRow(team, "Archive");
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

        // The drive's home, opened again, lists both among the recent files and opens them from there too.
        final QDCloudActivity again = openCloudFrom(main);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return find(again.recyclerView, "report.txt") != null;
            }
        });
        click(again.recyclerView.findContainingItemView(find(again.recyclerView, "notes.txt")));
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
        Intent ask = next(QDSelectContactActivity.class);
        QDSelectContactActivity picker = open(ask);
        int friends = 0;
        while (picker.contactAdapter.getItem(friends).getType() != 9) {
            friends++;
        }
        tapAt(picker.listView, friends);
        Intent askFriend = next(QDSelectFriendActivity.class);
        Activity friendPicker = open(askFriend);
        tap(find(friendPicker.getWindow().getDecorView(), "Bob Li"));
        click(friendPicker, R.id.btn_sure);
        reply(picker, askFriend, friendPicker);
        click(picker.sureButton);
        reply(share, ask, picker);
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
                return find(shares.getWindow().getDecorView(), "plan.txt") != null;
            }
        });
        JsonArray bobs = web(loginBob(), "addon_pan/api/share_list.html", new FormBody.Builder().add("flag", "1").add("status", "0")
                .add("page", "1").build()).getAsJsonArray();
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
        JsonObject file = web(loginBob(), "api/common/upload.html", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "minutes.txt", RequestBody.create(MediaType.parse("text/plain"), "Minutes")).build()).getAsJsonObject();
        JsonObject body = new JsonObject();
        body.addProperty("fileid", file.get("id").getAsString());
        body.addProperty("name", "minutes.txt");
        body.addProperty("size", file.get("size").getAsLong());
        body.addProperty("url", file.get("url").getAsString());
        JsonObject msg = new JsonObject();
        msg.addProperty("msgId", "m-minutes");
        msg.addProperty("type", "file");
        msg.addProperty("ctype", 0);
        msg.addProperty("receiverAccount", "u1");
        msg.addProperty("receiverName", "Alice Chen");
        msg.addProperty("fileInfo", body.toString());
        assertEquals(0, bob.call("sendMessage", "msg", msg).get("code").getAsInt());

        final View[] seen = new View[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                seen[0] = find(main.getWindow().getDecorView(), "Bob Li");
                return seen[0] != null;
            }
        });
        tap(seen[0]);
        final Activity chat = open(next());
        await(new Callable<Boolean>() {
            public Boolean call() {
                seen[0] = find(chat.getWindow().getDecorView(), "minutes.txt");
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
        click(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                chat.getString(R.string.save_to_cloud)));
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

    /**
     * Logs bob in on a peer; returns the token his client then gives the web API.
     */
    String loginBob() throws Exception {
        bob = new AppRun.Peer(run.server.getImPort());
        run.peers.add(bob);
        return bob.call("login", "account", "bob", "password", "bob123", "loginFlag", 0).getAsJsonObject("data").get("loginToken").getAsString();
    }

    /**
     * A web API call as the peer's client makes it, with the token of its login; returns the answer's data.
     */
    JsonElement web(String token, String path, RequestBody form) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + run.server.getHttpPort() + "/" + path)
                .header("token", token).post(form).build();
        JsonObject answer = JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
        assertEquals(answer.toString(), 1, answer.get("status").getAsInt());
        return answer.get("data");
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
    QDCloudActivity openCloud(Consumer<JsonObject> seedEdit) throws Exception {
        run.start(seedEdit);
        main = run.login("alice", "alice123");
        return openCloudFrom(main);
    }

    static QDCloudActivity openCloudFrom(final QDMainActivity main) throws Exception {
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
        tapAt(list, list.getPositionForView(row));
    }

    static void tapAt(AdapterView<?> list, int position) throws Exception {
        Thread.sleep(MultiItemClickListener.MIN_INTERVAL + 20);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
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
