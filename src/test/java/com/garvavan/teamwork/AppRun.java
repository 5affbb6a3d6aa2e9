package com.garvavan.teamwork;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDMeetingCallBackManager;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDDBHelper;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.service.QDIMService;
import com.garvavan.teamwork.activity.QDChatActivity;
import com.garvavan.teamwork.activity.QDLoginActivity;
import com.garvavan.teamwork.activity.QDMainActivity;
import com.garvavan.teamwork.activity.QDPersonChatActivity;
import com.garvavan.teamwork.activity.QDSearchAllActivity;
import com.garvavan.teamwork.activity.QDSplashActivity;
import com.garvavan.teamwork.activity.QDUserDetailActivity;
import com.garvavan.teamwork.entity.QDSearchEntity;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import android.widget.GridView;

import com.eldanix.base.callback.QDUserInfoCallBackManager;

import unnamed.ChatFunctionPanel;
import unnamed.MultiClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share, as a JUnit rule: the server stand-in on loopback, the app pointed at it through its own
 * login settings screen, a user logged in through the login screen, and the user's taps on the screens on the way.
 * After each test it stops the stand-in and its peers and forgets the process-wide singletons, which outlive
 * Robolectric's per-test application.
 */
public class AppRun extends ExternalResource {
    public server.StubServer server;
    public final List<Peer> peers = new ArrayList<>();

    @Override
    protected void after() {
        try {
            for (Peer peer : peers) {
                peer.sock.close();
            }
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        forget();
    }

    /**
     * Forgets what a test left in the process: its listeners and singletons.
     */
    public static void forget() {
        QDLoginCallBackManager.getInstance().callBacks.clear();
        QDMessageCallBackManager.getInstance().callBacks.clear();
        QDUserInfoCallBackManager.getInstance().callBacks.clear();
        QDMeetingCallBackManager.getInstance().callBacks.clear();
        if (QDDBHelper.instance != null) {
            QDDBHelper.instance.close();
        }
        QDDBHelper.instance = null;
        QDClient.instance = null;
        QDLoginInfo.instance = null;
        QDSDKConfig.instance = null;
    }

    /**
     * Starts the stand-in from its seed, changed first by edit when one is given, and the app as a user meets it
     * (the first-run agreement accepted), then saves the stand-in's address on the login settings screen, opened
     * from the login screen.
     */
    public AppRun start(Consumer<JsonObject> edit) throws Exception {
        server = new server.StubServer(0, 0, seed(edit)).start();
        FragmentActivity splash = Robolectric.buildActivity(QDSplashActivity.class).setup().get();
        DialogFragment agreement = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment");
        if (agreement != null) {
            agreement.getDialog().findViewById(R.id.tv_agree).performClick();
        }
        Activity login = open(next());
        login.findViewById(R.id.tv_setting).performClick();
        Activity settings = open(next());
        type(settings, R.id.et_server, "127.0.0.1");
        type(settings, R.id.et_port, String.valueOf(server.getImPort()));
        type(settings, R.id.et_web_api, "http://127.0.0.1:" + server.getHttpPort() + "/");
        settings.findViewById(R.id.tv_title_right).performClick();
        assertTrue(settings.isFinishing());
        return this;
    }

    /**
     * The stand-in as its operator changes it: stopped, and started again on the same ports from the seed changed by
     * edit. The app keeps its settings.
     */
    public void restart(Consumer<JsonObject> edit) throws Exception {
        int im = server.getImPort();
        int http = server.getHttpPort();
        server.stop();
        server = new server.StubServer(im, http, seed(edit)).start();
    }

    /**
     * The stand-in's seed file, changed by edit when one is given.
     */
    static String seed(Consumer<JsonObject> edit) throws Exception {
        File seed = new File("stubs/server/seed.json");
        if (edit == null) {
            return seed.getPath();
        }
        JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(o);
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /**
     * Logs in on a fresh login screen; returns what the login screen starts next (the main screen on success).
     */
    public Intent loginIntent(String account, String pwd) {
        QDLoginActivity login = Robolectric.buildActivity(QDLoginActivity.class).setup().get();
        type(login, R.id.et_account, account);
        type(login, R.id.et_pwd, pwd);
        login.findViewById(R.id.tv_agreement).performClick();
        login.findViewById(R.id.btn_login).performClick();
        return next();
    }

    /**
     * Logs in and opens the main screen that the login screen starts.
     */
    public <T extends Activity> T login(String account, String pwd) {
        return open(loginIntent(account, pwd));
    }

    /**
     * A tap on the entry showing name in the main screen's add menu (the server's configured entries follow the
     * built-in ones and open their target through AppUtil.openUri); returns what the tap starts.
     */
    public static Intent menu(QDMainActivity main, String name) throws Exception {
        click(main.ivTitleRight);
        clickPopup(name);
        return next();
    }

    /**
     * A tap on the app named name in the main screen's work tab, once the server's portal has filled it; returns
     * what the tap starts.
     */
    public static Intent workApp(QDMainActivity main, final String name) throws Exception {
        click(main.tabViews[2]);
        final View work = main.fragments[2].getView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return appGrid(work, name) != null;
            }
        });
        GridView grid = appGrid(work, name);
        for (int i = 0; ; i++) {
            if (name.equals(((JsonObject) grid.getItemAtPosition(i)).get("name").getAsString())) {
                clickRow(grid, i);
                return next();
            }
        }
    }

    /**
     * The grid in a view's tree that lists the app named name, or null.
     */
    public static GridView appGrid(View view, String name) {
        for (int i = 0; view instanceof GridView && i < ((GridView) view).getCount(); i++) {
            Object app = ((GridView) view).getItemAtPosition(i);
            if (app instanceof JsonObject && name.equals(((JsonObject) app).get("name").getAsString())) {
                return (GridView) view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = appGrid(((ViewGroup) view).getChildAt(i), name);
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    /**
     * The screen a tap on the main screen's conversation row of the given name opens, once the row shows.
     */
    public static <T extends Activity> T openRow(QDMainActivity main, String name) throws Exception {
        await(() -> row(main.listView, name) >= 0);
        clickRow(main.listView, name);
        return open(next());
    }

    /**
     * Searches for key from the main screen's search box and opens the result that pick chooses; returns what opens.
     */
    public static <T extends Activity> T search(QDMainActivity main, String key, Predicate<QDSearchEntity> pick) throws Exception {
        click(main.findViewById(R.id.view_search));
        QDSearchAllActivity search = open(next(QDSearchAllActivity.class));
        search.searchEditText.setText(key);
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        int[] at = {-1};
        await(() -> {
            for (int i = 0; i < search.resultAdapter.getCount(); i++) {
                if (pick.test(search.resultAdapter.getItem(i))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        clickRow(search.resultList, at[0]);
        return open(next());
    }

    /**
     * A text typed into the chat's input and sent with its send button.
     */
    public static void sendText(QDChatActivity chat, String text) throws Exception {
        chat.inputEdit.setText(text);
        click(chat.sendButton);
    }

    /**
     * A person's chat as the contacts tab leads to it: the person's row, then "send message" on their detail.
     */
    public static QDPersonChatActivity chatWith(QDMainActivity main, String name) throws Exception {
        click(main.tabViews[1]);
        ListView contacts = ((QDContactFragment) main.fragments[1]).listView;
        await(() -> row(contacts, name) >= 0);
        clickRow(contacts, name);
        Activity detail = open(next(QDUserDetailActivity.class));
        await(() -> detail.findViewById(R.id.tv_send_msg).isShown());
        click(detail.findViewById(R.id.tv_send_msg));
        return open(next(QDPersonChatActivity.class));
    }

    /**
     * A tap on the chat's "more" button, then on the function with the given icon, on the page of the panel that
     * holds it; returns the screen the function starts, or null where it starts none (yet).
     */
    public static Intent function(QDChatActivity chat, int icon) throws Exception {
        click(chat.funcImage);
        int index = chat.funcPanel.icons.indexOf(icon);
        int size = chat.funcPanel.pageSize;
        ViewPager pager = chat.funcPanel.getView().findViewById(R.id.vp_function);
        pager.setCurrentItem(index / size);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (((ChatFunctionPanel.PageAdapter) grid.getAdapter()).firstIndex == index / size * size) {
                // The chat drops a function tap within 1 s of the last one.
                Thread.sleep(1000);
                clickRow(grid, index % size);
                return shadowOf(chat).getNextStartedActivity();
            }
        }
        throw new AssertionError("no function cell " + icon);
    }

    /**
     * The app's own explanation before it asks the system for a permission, agreed to where it shows.
     */
    public static void agree(FragmentActivity activity) throws Exception {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("QDPermissionDialogFragment");
        if (dialog != null) {
            click(dialog.getView().findViewById(R.id.tv_agree));
        }
    }

    /**
     * The phone's gallery: MediaStore's file table holding these pictures, newest first.
     */
    public static void gallery(File... pictures) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                for (int i = 0; i < pictures.length; i++) {
                    cursor.addRow(new Object[]{String.valueOf(i + 1), pictures[i].getPath(), pictures[i].getName(),
                            pictures.length - i, "image/png", pictures[i].length(), 0, 0, 0});
                }
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /**
     * Another user of the stand-in, logged in on a raw socket speaking its JSON lines.
     */
    public Peer peer(String account, String pwd) throws Exception {
        Peer peer = new Peer(server.getImPort());
        peers.add(peer);
        JsonObject reply = peer.call("login", "account", account, "password", pwd, "loginFlag", 0);
        assertTrue(reply.toString(), reply.get("code").getAsInt() == 0);
        peer.token = reply.getAsJsonObject("data").get("loginToken").getAsString();
        peer.httpPort = server.getHttpPort();
        return peer;
    }

    /**
     * Opens the activity an intent names, as the system does: an explicit one by its class, a link (such as a
     * qdim:// one) by the manifest's intent filters.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            String name;
            if (intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
            } else {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    throw new AssertionError("no activity takes " + intent);
                }
                name = info.activityInfo.name;
            }
            return (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The next activity started anywhere in the app, waited for up to 10 s.
     */
    public static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            idle();
        }
        throw new AssertionError("no activity started");
    }

    /**
     * The next start of an activity of the given class, waited for; other starts on the way are passed over.
     */
    public static Intent next(Class<? extends Activity> expected) throws Exception {
        final Intent[] got = new Intent[1];
        final Application app = RuntimeEnvironment.getApplication();
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                        got[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return got[0];
    }

    /**
     * Hands the result a finished activity set to the activity that started it for that result, as the system does.
     */
    public static void result(Activity caller, Activity finished) {
        assertTrue(finished + " has not finished", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) throws Exception {
        click(a.findViewById(id));
    }

    /**
     * A user's tap; MultiClickListener drops a second tap within its interval, so taps are that far apart.
     */
    public static void click(View v) throws Exception {
        Thread.sleep(MultiClickListener.MIN_INTERVAL + 20);
        v.performClick();
        idle();
    }

    /**
     * A user's tap on the first row of a list that shows the given text (spaced as click(view)).
     */
    public static void clickRow(AdapterView<?> list, String text) throws Exception {
        int position = row(list, text);
        assertTrue("no row shows " + text, position >= 0);
        clickRow(list, position);
    }

    public static void clickRow(AdapterView<?> list, int position) throws Exception {
        Thread.sleep(MultiClickListener.MIN_INTERVAL + 20);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * The view of the first row of a list that shows the given text.
     */
    public static View rowView(AdapterView<?> list, String text) {
        int position = row(list, text);
        assertTrue("no row shows " + text, position >= 0);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The position of the first row of a list whose view shows the given text, or -1.
     */
    public static int row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /**
     * The text view showing the given text in a view's tree, or null.
     */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A user's tap on the entry showing the given text in the popup last opened (such as an add menu).
     */
    public static void clickPopup(String text) throws Exception {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no popup open", popup != null && popup.isShowing());
        View view = find(popup.getContentView(), text);
        assertTrue("no entry shows " + text, view != null);
        click(clickable(view));
    }

    /**
     * The view that takes a tap on view: view itself or the nearest view above it with a click listener.
     */
    public static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The views of a view's tree that test accepts, in the tree's order.
     */
    public static List<View> views(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), test));
        }
        return found;
    }

    /**
     * A finger's touch (MotionEvent.ACTION_DOWN, _MOVE or _UP) at x, y on a view.
     */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /**
     * The text of the page at url, as the web screen given that address fetches it.
     */
    public static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets the main looper run until done holds, for up to 10 s.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * A user on a raw socket: call() sends a command and returns its reply; next() waits for an event.
     */
    public static class Peer {
        public Socket sock;
        BufferedReader in;
        Writer out;
        int seq;
        List<JsonObject> pending = new ArrayList<>();
        public String token;
        public int httpPort;

        public Peer(int port) throws Exception {
            sock = new Socket("127.0.0.1", port);
            sock.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
        }

        public JsonObject call(String cmd, Object... kv) throws Exception {
            JsonObject q = QDIMService.args(kv);
            q.addProperty("cmd", cmd);
            q.addProperty("seq", ++seq);
            out.write(q + "\n");
            out.flush();
            for (; ; ) {
                JsonObject o = JsonParser.parseString(in.readLine()).getAsJsonObject();
                if (o.has("seq") && o.get("seq").getAsInt() == seq) {
                    return o;
                }
                pending.add(o);
            }
        }

        /**
         * A call of the stand-in's web API as this user (login token in the "token" header); returns its answer.
         */
        public JsonObject http(String path, Object... kv) throws Exception {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/" + path + query).openConnection();
            c.setRequestProperty("token", token);
            return answer(c);
        }

        /**
         * A file this user's client uploads for a message or a share (with a thumbnail when thumbName is given);
         * returns the stand-in's record of it.
         */
        public JsonObject upload(String name, byte[] data, String thumbName, byte[] thumb) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/api/common/upload.html").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("token", token);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(data);
                if (thumbName != null) {
                    out.write(("\r\n--b0\r\nContent-Disposition: form-data; name=\"thumb\"; filename=\"" + thumbName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(thumb);
                }
                out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            return answer(c).getAsJsonObject("data");
        }

        /**
         * A file the stand-in keeps (by the url of a message's file info), as this user's client downloads it.
         */
        public byte[] download(String url) throws Exception {
            try (InputStream in = new URL("http://127.0.0.1:" + httpPort + url).openStream()) {
                return in.readAllBytes();
            }
        }

        /**
         * The web API's answer to a call, which must have gone through (status 1).
         */
        static JsonObject answer(HttpURLConnection c) throws Exception {
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                assertEquals(answer.toString(), 1, answer.get("status").getAsInt());
                return answer;
            }
        }

        /**
         * A message from this user, of type (text, image, file...) to the user to, or to the group to when it starts
         * with "g"; fields are more of the message's fields (such as fileInfo, or ctype 4 for a secret message).
         * Returns the message sent, with the msgNum the stand-in gave it.
         */
        public JsonObject send(String to, String type, String text, Object... fields) throws Exception {
            JsonObject msg = message(to, type, text, fields);
            JsonObject reply = call(command(msg), "msg", msg);
            assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
            msg.add("msgNum", reply.getAsJsonObject("data").get("msgNum"));
            return msg;
        }

        /**
         * A text message from this user that the stand-in may refuse (a block, a mute); the code of its reply, 0 when
         * it went through.
         */
        public int sendCode(String to, String text) throws Exception {
            JsonObject msg = message(to, "text", text);
            return call(command(msg), "msg", msg).get("code").getAsInt();
        }

        static JsonObject message(String to, String type, String text, Object... fields) {
            JsonObject msg = new JsonObject();
            msg.addProperty("msgId", UUID.randomUUID().toString());
            msg.addProperty("type", type);
            msg.addProperty(to.startsWith("g") ? "groupId" : "receiverAccount", to);
            msg.addProperty("ctype", to.startsWith("g") ? 1 : 0);
            msg.addProperty("text", text);
            msg.addProperty("subject", text);
            for (int i = 0; i < fields.length; i += 2) {
                msg.addProperty((String) fields[i], String.valueOf(fields[i + 1]));
            }
            return msg;
        }

        /**
         * The command that sends a message: to a group, a secret one (ctype 4), or a plain one.
         */
        static String command(JsonObject msg) {
            if (msg.has("groupId")) {
                return "sendGMessage";
            }
            return msg.get("ctype").getAsInt() == 4 ? "sendSecretMessage" : "sendMessage";
        }

        public JsonObject next(String event) throws Exception {
            for (JsonObject o : pending) {
                if (event.equals(o.get("cmd").getAsString())) {
                    pending.remove(o);
                    return o;
                }
            }
            for (; ; ) {
                JsonObject o = JsonParser.parseString(in.readLine()).getAsJsonObject();
                if (event.equals(o.get("cmd").getAsString())) {
                    return o;
                }
            }
        }
    }
}
