/*
 * Runs the HTTP managers against a local StubServer, logged in through QDClient with a real
 * QDIMService binder under Robolectric. setUp starts the server and clears the static singletons.
 * It saves the server addresses in QDLoginInfo, initialises QDHttpUtil, resets the eight managers
 * and logs in alice. Each test calls the managers through small helpers: result, ok and error for
 * result callbacks, upload and download for file callbacks. The helpers turn callbacks into return
 * values by waiting with AppRun.await. Several checks also read the DAOs, to confirm that what the
 * server returned was stored or left out.
 */
package com.eldanix.base.http;

import android.app.Application;
import android.content.ComponentName;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDGroupMember;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDGroupCallBack;
import com.eldanix.base.callback.QDGroupCallBackManager;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDApplyDao;
import com.eldanix.base.database.QDDBHelper;
import com.eldanix.base.database.QDFriendDao;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.database.QDGroupMemberDao;
import com.eldanix.base.manager.QDCloudManager;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSchedule;
import com.eldanix.base.model.QDSystemOption;
import com.eldanix.base.service.QDIMService;
import com.garvavan.teamwork.AppRun;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP managers against the stand-in's web API, logged in through QDClient as the app logs in (u1 alice).
 * The SDK runs in a plain Application: the app's own one would bind the IM service before the test can give
 * Robolectric its binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QDManagersTest {
    /**
     * Started fresh for each test; the real IM and HTTP ports are read from it after start.
     */
    server.StubServer s;
    Application app;
    QDClient client;
    /**
     * Callback outcomes of the current login as strings; login clears the list each time.
     */
    final List<String> events = new ArrayList<>();
    final List<String> groupEvents = new ArrayList<>();

    /** What group screens hear through the IM connection. */
    QDGroupCallBack groupListener = new QDGroupCallBack() {
        // Records only the first joined account, which is enough to wait for a given member's IM
        // news.
        public void memberJoined(String groupId, List<QDGroupMember> members) { groupEvents.add("joined " + members.get(0).getAccount()); }
        public void memberRemoved(String groupId, List<String> accounts) { }
        public void memberMuteChange(String groupId, List<String> accounts, int mute) { }
        public void muteChange(String groupId, int mute) { }
        public void managerChange(String groupId, String account, int role) { }
        public void ownerChange(String groupId, String ownerId) { }
        public void updateGroupInfo(String groupId, QDGroup group) { }
        public void updateNickName(String groupId, String account, String nickName) { }
    };

    @Before
    public void setUp() throws Exception {
        s = new server.StubServer(0, 0).start();
        app = RuntimeEnvironment.getApplication();
        QDClient.instance = null;
        QDLoginInfo.instance = null;
        // Unlike QDDaoTest, the old helper is dropped without close().
        QDDBHelper.instance = null;
        // Registered before init, so the bindService inside init reaches this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QDIMService.class),
                Robolectric.setupService(QDIMService.class).onBind(null));
        client = QDClient.getInstance();
        client.init(app);
        idle();
        // As the login settings screen saves them.
        QDLoginInfo info = QDLoginInfo.getInstance();
        info.setLoginServer("127.0.0.1");
        info.setLoginPort(s.getImPort());
        info.setWebApiServer("http://127.0.0.1:" + s.getHttpPort() + "/");
        // Saved before QDHttpUtil.init and before login, which read these addresses from
        // QDLoginInfo.
        info.save();
        QDHttpUtil.getInstance().init();
        // Runs each manager's reset in turn, so no state from an earlier test's server stays in
        // the manager singletons.
        for (Runnable r : new Runnable[]{QDSelfManager.getInstance()::reset, QDFriendManager.getInstance()::reset,
                QDGroupManager.getInstance()::reset, QDFileManager.getInstance()::reset, QDCloudFileManager.getInstance()::reset,
                QDWorkManager.getInstance()::reset, QDCloudManager.getInstance()::reset, QDSignManager.getInstance()::reset}) {
            r.run();
        }
        login("alice", "alice123");
        // Added after login, so only the group events of each test's own calls are recorded.
        QDGroupCallBackManager.getInstance().addCallBack(groupListener);
    }

    @After
    public void tearDown() throws Exception {
        // The callback manager is a static singleton, so the listener is removed here or it would
        // keep recording in later tests.
        QDGroupCallBackManager.getInstance().removeCallBack(groupListener);
        s.stop();
        AppRun.forget();
    }

    @Test
    public void groupCreatedRenamedAndMembersFollow() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("name", "Launch");
        p.put("owner", QDLoginInfo.getInstance().getUserId());
        p.put("members", "[\"u2\"]");
        p.put("avatar", "");
        // Returns only once the server has answered and the group is stored, so the DAO read below
        // can run at once.
        String gid = this.<QDGroup>ok(cb -> client.getGroupManager().createGroup(p, cb)).getId();
        assertEquals("Launch", QDGroupDao.getInstance().getGroupById(gid).getName());
        // The IM news of the new group (which fetches it again) is over before it changes.
        await(() -> groupEvents.contains("joined u2"));

        assertEquals("Launch 2", this.<QDGroup>ok(cb -> client.getGroupManager().updateGroupName(gid, "Launch 2", cb)).getName());
        assertEquals("Launch 2", QDGroupDao.getInstance().getGroupById(gid).getName());

        List<QDGroupMember> added = ok(cb -> client.getGroupManager().addMember(gid, "[\"u3\"]", cb));
        assertEquals("u3", added.get(0).getAccount());
        assertNotNull(QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(gid, "u3"));
        await(() -> groupEvents.contains("joined u3"));

        ok(cb -> client.getGroupManager().removeMember(gid, "[\"u3\"]", cb));
        assertNull(QDGroupMemberDao.getInstance().getMemberByGroupIdAndAccount(gid, "u3"));
        // Two members remain once u3 is gone: the owner and u2.
        assertEquals(2, QDGroupMemberDao.getInstance().getMembersCountByGroupId(gid));
    }

    @Test
    public void friendAddedAndBlacklisted() throws Exception {
        // The invite goes from alice (u1) to u4.
        assertEquals(true, ok(cb -> client.getFriendManager().inviteFriend("u4", "hi", "", cb)));
        // Dave (u4) logs in on this device, sees the request and accepts it.
        login("dave", "dave123");
        await(() -> !QDApplyDao.getInstance().getAllApply().isEmpty());
        // The request dave sees comes from u1, the inviter.
        assertEquals("u1", QDApplyDao.getInstance().getAllApply().get(0).getId());
        // Accepts the request (1); the friend row appears only once the server's news reaches this
        // device, hence the wait.
        ok(cb -> client.getFriendManager().dealInvite("u1", 1, "", cb));
        await(() -> QDFriendDao.getInstance().getFriendByAccount("u1") != null);

        ok(cb -> client.getFriendManager().setBlack("u2", cb));
        List<QDFriend> black = ok(cb -> client.getFriendManager().getBlack(cb));
        assertEquals(1, black.size());
        assertEquals("u2", black.get(0).getAccount());
    }

    @Test
    public void fileUploadedThenDownloadedByteIdentical() throws Exception {
        // 200000 bytes from a seeded Random, so every run uploads the same content.
        byte[] bytes = random(200000);
        File f = file("report.bin", bytes);
        Map<String, String> p = new HashMap<>();
        p.put("name", f.getName());
        p.put("type", "file");
        final List<Integer> progress = new ArrayList<>();
        QDFileModel m = upload(cb -> QDFileManager.getInstance().uploadFile(f, p, cb), progress);
        assertEquals(bytes.length, m.getSize());
        // Checks only the last progress value, which must reach 100 once the upload completes.
        assertEquals(100, (int) progress.get(progress.size() - 1));

        File out = new File(app.getCacheDir(), "dl/report.bin");
        // The download URL is the web file server plus the url the upload returned; on success the
        // callback gives back the target path.
        assertEquals(out.getPath(), download(cb -> client.getFileManager().downloadFile(out.getPath(),
                QDLoginInfo.getInstance().getWebFileServer() + m.getUrl(), cb)));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void cloudFolderCreatedListedAndChunkedFileResumed() throws Exception {
        JsonObject person = ok(cb -> client.getCloudManager().getPersonCloud(cb));
        String root = person.getAsJsonObject("root").get("id").getAsString();
        JsonObject folder = ok(cb -> client.getCloudManager().createFolder(root, "", "Docs", cb));
        String fid = folder.get("id").getAsString();
        JsonObject top = ok(cb -> client.getCloudManager().getFolderList(root, "", 1, cb));
        // The listing of root's page 1 shows the new folder first.
        assertEquals("Docs", top.getAsJsonArray("folders").get(0).getAsJsonObject().get("name").getAsString());

        // Two and a half chunks, sent from chunk 1, then joined.
        byte[] bytes = random((int) (QDCloudFileManager.CHUNK * 5 / 2));
        File f = file("big.bin", bytes);
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it to 32 hex digits, so
        // a digest with a leading zero byte still gives a full-length string.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        upload(cb -> QDCloudFileManager.getInstance().uploadChunkFile(md5, root, f, 1, cb), new ArrayList<>());
        // Merges the uploaded chunks as one file in folder fid, under the name, md5 and length
        // given.
        JsonObject merged = ok(cb -> client.getCloudManager().mergeChunkFile(root, fid, f.getName(), md5, f.length(), cb));
        JsonObject inFolder = ok(cb -> client.getCloudManager().getFolderList(root, fid, 1, cb));
        assertEquals(merged.get("id"), inFolder.getAsJsonArray("files").get(0).getAsJsonObject().get("id"));

        // A download stopped after 1000 bytes goes on from there.
        File out = file("part.bin", Arrays.copyOf(bytes, 1000));
        download(cb -> QDCloudFileManager.getInstance().downloadFile(md5, out.getPath(),
                QDLoginInfo.getInstance().getWebFileServer() + merged.get("url_original").getAsString(), bytes.length, 1000, cb));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void scheduleReachesTheRecipientsInbox() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("recv", "[{\"id\":\"u1\",\"name\":\"Alice Chen\"},{\"id\":\"u2\",\"name\":\"Bob Li\"}]");
        p.put("name", "Design review");
        // Times are in seconds: one hour and two hours from now.
        p.put("begin_time", System.currentTimeMillis() / 1000 + 3600);
        p.put("end_time", System.currentTimeMillis() / 1000 + 7200);
        p.put("create_uid", "u1");
        p.put("is_remind", 1);
        p.put("remind_data", "[15]");
        QDSchedule made = ok(cb -> client.getWorkManager().createSchedule(p, cb));
        assertEquals("Design review", made.getName());

        // Bob logs in on this device: the calls now carry his token.
        login("bob", "bob123");
        // The inbox is fetched with bob's login, so it shows the schedule only if it reached the
        // recipient u2.
        String inbox = ok(cb -> client.getWorkManager().getInboxList("", 123, 1, 1, cb));
        assertTrue(inbox, inbox.contains("Design review"));
    }

    @Test
    public void refusedAndFailedCallsReachOnError() throws Exception {
        // Status 0 from the server: its msg reaches onError, and nothing is stored.
        assertTrue(error(cb -> client.getGroupManager().getGroupInfo("g404", cb)).contains("g404"));
        assertNull(QDGroupDao.getInstance().getGroupById("g404"));
        assertTrue(error(cb -> client.getCloudManager().mergeChunkFile("pr_u1", "", "x", "nomd5", 1, cb)).contains("nomd5"));
        // A missing file fails the download and leaves no file behind.
        File out = new File(app.getCacheDir(), "missing.bin");
        Object r = download(cb -> client.getFileManager().downloadFile(out.getPath(),
                QDLoginInfo.getInstance().getWebFileServer() + "/files/f404/x", cb));
        // The download failure message starts with the HTTP status; the partial file must be
        // removed.
        assertTrue(String.valueOf(r), r instanceof Err && ((Err) r).msg.startsWith("404"));
        assertFalse(out.exists());
        // No server at all: the transport failure reaches onError too.
        s.stop();
        assertNotNull(error(cb -> client.getFriendManager().getBlack(cb)));
        // A new server is started so that tearDown's stop has something to stop.
        s = new server.StubServer(0, 0).start();
    }

    // ---- helpers ----
    static class Err {
        /**
         * Marks an onError or failure outcome so it can share a list with success data and be told
         * apart by instanceof.
         */
        final String msg;

        Err(String msg) {
            this.msg = msg;
        }

        public String toString() {
            return "error " + msg;
        }
    }

    /** As QDLoginActivity logs in: a password option, then QDClient.login. */
    void login(String account, String pwd) throws Exception {
        // Reads the server address from QDLoginInfo as setUp saved it and asks for a password
        // login (flag 0).
        QDSystemOption option = new QDSystemOption();
        option.setServer(QDLoginInfo.getInstance().getLoginServer());
        option.setPort(QDLoginInfo.getInstance().getLoginPort());
        option.setLoginFlag(0);
        option.setEntry(true);
        client.setOption(option);
        // Cleared first, so the previous login's "complete" cannot end this wait at once.
        events.clear();
        client.login(account, pwd, new QDLoginCallBack() {
            public void onLoginSuccess() { events.add("success"); }
            public void onLoginFailed(int code, String info) { events.add(code + " " + info); }
            public void onLostConnect() { }
            public void onProcess(String flag) { }
            public void onComplete() { events.add("complete"); }
        });
        // Done when the login sync is over, as the login screen waits for it.
        await(() -> events.contains("complete") || events.size() == 1 && !events.contains("success"));
        assertEquals("success", events.get(0));
    }

    /**
     * Returns the first outcome: the success data as given, or an Err holding the error text.
     */
    Object result(Consumer<QDResultCallBack> call) throws Exception {
        final List<Object> r = new ArrayList<>();
        call.accept(new QDResultCallBack() {
            public void onSuccess(Object data) { r.add(data); }
            public void onError(String error) { r.add(new Err(error)); }
        });
        await(() -> !r.isEmpty());
        return r.get(0);
    }

    @SuppressWarnings("unchecked")
    <T> T ok(Consumer<QDResultCallBack> call) throws Exception {
        Object o = result(call);
        assertFalse(String.valueOf(o), o instanceof Err);
        return (T) o;
    }

    String error(Consumer<QDResultCallBack> call) throws Exception {
        Object o = result(call);
        assertTrue(String.valueOf(o), o instanceof Err);
        return ((Err) o).msg;
    }

    @SuppressWarnings("unchecked")
    <T> T upload(Consumer<QDFileCallBack> call, final List<Integer> progress) throws Exception {
        final List<Object> r = new ArrayList<>();
        call.accept(new QDFileCallBack() {
            // A null result is stored as "done", so the list is still non-empty and the wait ends.
            public void onUploadSuccess(Object result) { r.add(result == null ? "done" : result); }
            public void onUploadFailed(String error) { r.add(new Err(error)); }
            public void onUploading(String id, int p) { progress.add(p); }
        });
        await(() -> !r.isEmpty());
        assertFalse(String.valueOf(r.get(0)), r.get(0) instanceof Err);
        return (T) r.get(0);
    }

    /**
     * Returns the path on success or an Err on failure, and asserts neither, so error cases can
     * use it too.
     */
    Object download(Consumer<QDFileDownLoadCallBack> call) throws Exception {
        final List<Object> r = new ArrayList<>();
        call.accept(new QDFileDownLoadCallBack() {
            public void onDownLoadSuccess(String path) { r.add(path); }
            public void onDownLoadFailed(String error) { r.add(new Err(error)); }
            public void onDownLoading(int progress) { }
        });
        await(() -> !r.isEmpty());
        return r.get(0);
    }

    File file(String name, byte[] bytes) throws Exception {
        // Overwrites any file of the same name in the app's cache directory.
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so the same size gives the same bytes on every run.
        new Random(n).nextBytes(b);
        return b;
    }
}
