package com.garvavan.teamwork;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDMeetingCallBackManager;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.config.QDSDKConfig;
import com.eldanix.base.database.QDDBHelper;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.service.QDIMService;
import com.garvavan.teamwork.activity.QDLoginActivity;
import com.garvavan.teamwork.activity.QDLoginSettingActivity;
import com.garvavan.teamwork.activity.QDMainActivity;
import com.garvavan.teamwork.activity.QDSplashActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import android.widget.GridView;

import com.eldanix.base.callback.QDUserInfoCallBackManager;

import unnamed.MultiClickListener;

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
                Thread.sleep(MultiClickListener.MIN_INTERVAL + 20);
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return next();
            }
        }
    }

    static GridView appGrid(View view, String name) {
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
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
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
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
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
