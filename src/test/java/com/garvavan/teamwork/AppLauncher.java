package com.garvavan.teamwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.eldanix.base.http.QDHttpUtil;
import com.eldanix.base.model.QDLoginInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does: Robolectric is the host that loads it. main() starts the server stand-in
 * (ports 5771/8002, else free ones) and runs start() under RobolectricTestRunner; it points the app at the stand-in as
 * the login settings screen saves it, starts the manifest's launcher activity, lets the main looper run (accepting the
 * first-run agreement once, as the user taps it), prints each dialog shown and the activity shown with their view
 * trees, and saves a picture of the activity to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class AppLauncher {
    public static void main(String[] args) throws IOException {
        server.StubServer s;
        try {
            s = new server.StubServer(5771, 8002).start();
        } catch (IOException e) {
            s = new server.StubServer(0, 0).start();
        }
        // Written as "im,http", e.g. "5771,8002"; start() splits on the comma and reads index 0 as
        // the IM port and index 1 as the HTTP port.
        System.setProperty("stub.ports", s.getImPort() + "," + s.getHttpPort());
        System.out.println("Server stand-in: IM 127.0.0.1:" + s.getImPort() + ", HTTP http://127.0.0.1:" + s.getHttpPort() + "/");
        // Request.method runs only start(), and the class's RunWith makes JUnitCore host it under
        // RobolectricTestRunner with the class's Config and GraphicsMode.
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // Exit code 0 only when start() passed, 1 on any failure, whose traces were printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // When run without main() setting stub.ports, getProperty returns null and split throws
        // NullPointerException.
        String[] ports = System.getProperty("stub.ports").split(",");
        QDLoginInfo info = QDLoginInfo.getInstance();
        info.setLoginServer("127.0.0.1");
        info.setLoginPort(Integer.parseInt(ports[0]));
        info.setWebApiServer("http://127.0.0.1:" + ports[1] + "/");
        info.save();
        // All of this is done before the first activity is built, so the app starts with these
        // settings already saved.
        QDHttpUtil.getInstance().init();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null launch intent means the manifest declares no MAIN/LAUNCHER activity for this
        // package.
        if (intent == null) {
            throw new IllegalStateException("the launcher activity is not in the build");
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views and
        // any dialog it shows on start exist before the loop.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Set<Dialog> printed = new HashSet<>();
        // 20 rounds of 500 ms give the app 10 s of main-looper time; the loop never stops early,
        // even once nothing changes.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // printed.add returns false for a dialog already seen, so each dialog's tree is
                // printed once however many rounds it stays up.
                if (d.isShowing() && printed.add(d)) {
                    System.out.println("Dialog on " + activity.getClass().getName() + ":");
                    print(d.getWindow().getDecorView(), "  ");
                }
            }
            // Only a FragmentActivity has a support fragment manager; whatever holds this tag is
            // cast to DialogFragment.
            DialogFragment agreement = activity instanceof FragmentActivity ? (DialogFragment) ((FragmentActivity) activity)
                    .getSupportFragmentManager().findFragmentByTag("QDAgreementDialogFragment") : null;
            if (agreement != null && agreement.getDialog() != null && agreement.getDialog().isShowing()) {
                System.out.println("Agreement accepted (the user's one-time tap)");
                agreement.getDialog().findViewById(R.id.tv_agree).performClick();
            }
            // getNextStartedActivity consumes the intent, and only the current activity's starts
            // are read, one per round; an intent without a component is not followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // From here on the dialog labels, the agreement lookup and the final picture all
                // use this activity.
                activity = Robolectric.buildActivity(c, next).setup().get();
            }
        }
        System.out.println("Shown: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Measured and laid out at exactly 1080 by 1920 before drawing, matching the bitmap's
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 has no effect; target/ must already exist or
            // FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Prints one line per visible view, indented two spaces per level; a view that is not VISIBLE
     * is skipped with its whole subtree.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // getId() > 0 leaves out NO_ID (-1); e.g. a TextView with id tv_agree showing "Agree"
        // prints as TextView #tv_agree "Agree".
        String name = v.getId() > 0 ? " #" + safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + name + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * An id with no resource entry, such as one made at run time, makes getResourceEntryName
     * throw, so the raw number is printed instead.
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }
}
