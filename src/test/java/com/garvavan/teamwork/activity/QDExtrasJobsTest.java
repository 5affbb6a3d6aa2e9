/*
 * Tests flows away from the main paths: collecting messages and using the collections, listing a
 * chat's files from its settings, acting on scanned text, sharing a page from the web tab, and the
 * permission dialog and camera screens. setUp puts a scan whitelist into the server config's
 * client_ext before alice logs in, then connects bob, who sends and receives the chat messages.
 * Where a device would supply input, the test feeds it where the app takes it in: onScanned gets
 * the decoded text, and files and shadow frames stand for what the camera would write. Helpers
 * grant the camera permissions, register a back camera with the camera service, wait for the
 * camera screen's provider, open the scan screen, and pick an action on a single collection.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDWebFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import unnamed.ChatItemViews;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs off the main paths, as alice (alice/alice123) takes them from the main screen against the stand-in, with bob
 * on a raw socket as the other side: collections, a chat's files, scan results, WeChat share, the camera screens and
 * the permission dialog. What only a device has (the camera's frames, the decoded QR text) is fed where the app
 * takes it in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDExtrasJobsTest {
    /**
     * A new AppRun per test supplies the server, the login, the peers and the HTTP port used in
     * the preview address.
     */
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;
    AppRun.Peer bob;

    @Before
    public void setUp() throws Exception {
        // The server's scan whitelist: addresses of the company's own site open in the app.
        main = run.start(seed -> seed.getAsJsonObject("config").getAsJsonObject("client_ext")
                .addProperty("scan_whitelist", "https://work.example.com/")).login("alice", "alice123");
        // Bob is connected after login, so alice's chat with him can send and receive at once.
        bob = run.peer("bob", "bob123");
    }

    @Test
    public void aCollectedMessageIsListedAndSentAndItsPictureAndDetailShown() throws Exception {
        // chatWith opens alice's chat with bob before he sends, so both messages arrive in that
        // open chat.
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        bob.send("u1", "text", "Lunch at noon?");
        // The image's fileInfo url is a relative path; the preview later adds the server's HTTP
        // address to it.
        bob.send("u1", "image", "[Picture]", "fileInfo", "{\"name\":\"a.png\",\"size\":3,\"url\":\"/files/x/a.png\",\"fileid\":\"f9\",\"gid\":\"f9\"}");
        // Both messages have to be in the adapter before they are collected.
        await(() -> chat.chatAdapter.getCount() == 2);
        // Alice collects both with the message menu's action (the menu itself is the chat's job).
        for (QDMessage m : chat.chatAdapter.messages) {
            // collectMessage2 runs the message menu's collect action for each message.
            ChatItemViews.collectMessage2(chat, m);
        }
        // idle lets the queued main-thread work from the collect calls run before the collection
        // screen opens.
        idle();
        // AppRun.function taps the chat's function entry with the given icon and returns the
        // intent it started.
        QDCollectionActivity collections = open(AppRun.function(chat, R.mipmap.im_chat_func_collect));
        // Both collected items come back from the server before anything is tapped.
        await(() -> collections.adapter.getCount() == 2);
        idle();

        // The pictures among them, on their own screen; a tap previews the picture from the server.
        click(collections.findViewById(R.id.tv_pic));
        // The tv_pic button opens the screen that holds only pictures.
        QDCollectionPicActivity pictures = open(next(QDCollectionPicActivity.class));
        RecyclerView grid = pictures.recyclerView;
        // A RecyclerView makes its child views only on layout, so it is measured and laid out at
        // 480x800; without this it would have no children.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // After layout the grid has two children, and child 1 is the picture that gets tapped.
        assertEquals(2, grid.getChildCount());
        click(grid.getChildAt(1));
        Intent preview = next(QDPreviewImgActivity.class);
        // The preview's first image is the server's HTTP address plus the relative url from
        // fileInfo.
        assertEquals("http://127.0.0.1:" + run.server.getHttpPort() + "/files/x/a.png", preview.getStringArrayListExtra("imgList").get(0));

        // The text (listed newest first, after the picture), picked for the chat, goes to bob.
        AppRun.clickRow(collections.listView, 1);
        // Tapping a row opens a confirmation dialog, and its sure button picks that item for the
        // chat.
        assertTrue(collections.dialog.isShowing());
        click(collections.dialog.findViewById(R.id.tv_sure));
        // The collection screen's result goes back to the chat, which sends the picked text to
        // bob.
        AppRun.result(chat, collections);
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Lunch at noon?", got.get("text").getAsString());

        // My collections, from the main screen's add menu: a tap opens one's detail.
        QDCollectionActivity mine = open(AppRun.menu(main, "My collections"));
        // The second visit reloads from the server and still finds both items.
        await(() -> mine.adapter.getCount() == 2);
        // Row 1 is the text, since the list runs newest first and the picture came second.
        AppRun.clickRow(mine.listView, 1);
        Activity detail = open(next(QDCollectionDetailActivity.class));
        // The detail screen shows the collected text somewhere in its window.
        assertTrue(AppRun.shows(detail.getWindow().getDecorView(), "Lunch at noon?"));
    }

    @Test
    public void aCollectedTextIsPickedForTheChatFromItsCategory() throws Exception {
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        bob.send("u1", "text", "Lunch at noon?");
        // Only one message is sent, so the one collection is that text.
        await(() -> chat.chatAdapter.getCount() == 1);
        ChatItemViews.collectMessage2(chat, chat.chatAdapter.messages.get(0));
        idle();
        QDCollectionActivity collections = open(AppRun.function(chat, R.mipmap.im_chat_func_collect));
        await(() -> collections.adapter.getCount() == 1);
        idle();
        // Texts are listed under Others; picked there and confirmed, the text goes back to the chat. (The chat's
        // own request is not replayed: Robolectric keys requests by intent filter, and both screens are this one.)
        click(collections.findViewById(R.id.tv_other));
        // tv_other opens a second collection screen for the Others category.
        QDCollectionActivity others = open(next(QDCollectionActivity.class));
        // Row 0 is the only text in the category.
        AppRun.clickRow(others.listView, 0);
        assertTrue(others.dialog.isShowing());
        click(others.dialog.findViewById(R.id.tv_sure));
        // The pick passes from the category screen back to the first collection screen, which
        // finishes with it as its own result.
        AppRun.result(collections, others);
        assertTrue(collections.isFinishing());
        // The result intent carries the picked message as the "message" parcelable.
        QDMessage picked = shadowOf(collections).getResultIntent().getParcelableExtra("message");
        assertEquals("Lunch at noon?", picked.getText());
    }

    /**
     * My collections, from the main screen's add menu, once it lists one item: that item's menu action picked.
     */
    QDCollectionActivity pickOnTheOneCollection(int action) throws Exception {
        QDCollectionActivity mine = open(AppRun.menu(main, "My collections"));
        // The helper waits for exactly one item, so callers must have made sure that just one
        // collection exists.
        await(() -> mine.adapter.getCount() == 1);
        // idle lets the list finish drawing before the long-click is sent.
        idle();
        ListView list = mine.listView;
        // The long-click listener is called directly on row 0 to open the item's popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // action is a string resource id; its text is what the popup entry is found by.
        AppRun.clickPopup(mine.getString(action));
        return mine;
    }

    @Test
    public void aDeletedCollectionLeavesItsCategory() throws Exception {
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        bob.send("u1", "text", "Lunch at noon?");
        await(() -> chat.chatAdapter.getCount() == 1);
        ChatItemViews.collectMessage2(chat, chat.chatAdapter.messages.get(0));
        idle();
        // str_del deletes the one collection through the popup.
        QDCollectionActivity mine = pickOnTheOneCollection(R.string.str_del);
        // Deletion has to empty both the main list and the otherMessages category.
        await(() -> mine.adapter.getCount() == 0 && mine.otherMessages.isEmpty());
        click(mine.findViewById(R.id.tv_other));
        QDCollectionActivity others = open(next(QDCollectionActivity.class));
        // The Others screen opened afterwards has no items.
        assertEquals(0, others.adapter.getCount());
    }

    @Test
    public void aTextCollectedOnAnotherDeviceIsForwarded() throws Exception {
        // Alice's other client collects bob's text; the body it stores holds no file object.
        JsonObject body = new JsonObject();
        body.addProperty("text", "Lunch at noon?");
        body.addProperty("extdata", "");
        body.addProperty("content", "");
        JsonObject record = new JsonObject();
        record.addProperty("type", "text");
        record.addProperty("msgid", "desktop-1");
        record.addProperty("source", "Bob Li");
        record.addProperty("senderid", "u2");
        record.addProperty("sendername", "Bob Li");
        record.addProperty("fileid", "");
        // The record's data is the body JSON passed through QDUtil.encoderString, the same as the
        // collections the app reads.
        record.addProperty("data", QDUtil.encoderString(body.toString()));
        // A second connection as alice calls collectMessage with the record as a string, so the
        // item shows up as collected elsewhere.
        run.peer("alice", "alice123").call("collectMessage", "record", record.toString());
        // str_forward forwards the one collection.
        pickOnTheOneCollection(R.string.str_forward);
        // Forwarding starts the contact picker with the message, which carries the text from the
        // record's data.
        QDMessage forwarded = next(QDSelectContactActivity.class).getParcelableExtra("message");
        assertEquals("Lunch at noon?", forwarded.getText());
    }

    @Test
    public void theChatsFilesAreListedFromItsSettings() throws Exception {
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        bob.send("u1", "text", "Here are the minutes");
        // The file message carries fileInfo with name, size and url; the text message beforehand
        // should not appear among the files.
        bob.send("u1", "file", "[File]", "fileInfo", "{\"name\":\"minutes.txt\",\"size\":12,\"url\":\"/files/x/minutes.txt\"}");
        await(() -> chat.chatAdapter.getCount() == 2);
        // The title's right icon opens the person's chat settings.
        click(chat.ivTitleRight);
        Activity settings = open(next(QDPersonSettingActivity.class));
        // view_history opens the search screen, and tv_search_file opens its file results.
        click(settings.findViewById(R.id.view_history));
        Activity search = open(next(QDGroupSearchActivity.class));
        click(search.findViewById(R.id.tv_search_file));
        QDGroupSearchResultActivity files = open(next(QDGroupSearchResultActivity.class));
        RecyclerView list = files.recyclerView;
        // As with the picture grid, measuring and laying out makes the rows exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Only the file message is listed: one row out of the two messages.
        assertEquals(1, list.getChildCount());
        String row = ((TextView) list.getChildAt(0)).getText().toString();
        // The row's text ends with the sender's name, a newline and the file name.
        assertTrue(row, row.endsWith("Bob Li\nminutes.txt"));
    }

    @Test
    public void scannedTextOpensItsPage() throws Exception {
        // With the camera already granted, the scan screen opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // What the camera's decoder reads goes to the scan screen's result path.
        QDScanActivity scan = scan();
        // Plain text that is neither a whitelisted address nor a user's code ends the scan screen
        // and opens the result screen showing that text.
        scan.onScanned("Room 301, 3rd floor");
        assertTrue(scan.isFinishing());
        Activity result = open(next(QDScanResultActivity.class));
        assertEquals("Room 301, 3rd floor", ((TextView) result.findViewById(R.id.tv_content)).getText().toString());

        // An address under the whitelist set in setUp opens in the app's web screen with the
        // address as webUrl.
        scan().onScanned("https://work.example.com/forms/7");
        assertEquals("https://work.example.com/forms/7", next(QDWebActivity.class).getStringExtra("webUrl"));

        // A user's code: a friend request to that user.
        scan().onScanned("{\"app\":1,\"id\":\"u4\",\"name\":\"Dave Zhao\",\"avatar\":\"\"}");
        // A user's code opens the friend request screen for that user, with the id as an extra and
        // the name shown.
        Activity add = open(next(QDAddContactActivity.class));
        assertEquals("u4", add.getIntent().getStringExtra("userId"));
        assertEquals("Dave Zhao", ((TextView) add.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aPageSharedToWeChatWithoutWeChatSaysSo() throws Exception {
        // tabViews[3] is the web tab; clicking it puts the web fragment in fragments[3].
        click(main.tabViews[3]);
        QDWebFragment web = (QDWebFragment) main.fragments[3];
        // The page's script asks for the share menu through the app's bridge.
        web.new JsBridge().function("{\"fun\":\"startShareMenu\",\"callback\":\"cb1\",\"params\":"
                + "{\"url\":\"https://work.example.com/news/1\",\"title\":\"Q3 results\"}}");
        // idle lets the bridge call show its popup before the popup is looked up.
        idle();
        // The latest popup on the application is the share menu opened by the bridge.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        click(menu.getContentView().findViewById(R.id.tv_share_wechat));
        // The share entry checks for the other app first and, without it, only shows the
        // install_wechat toast.
        assertEquals(main.getString(R.string.install_wechat), ShadowToast.getTextOfLatestToast());
        // After the tap the menu is dismissed even though nothing was shared.
        assertTrue(!menu.isShowing());
    }

    @Test
    public void thePermissionDialogExplainsOnceBeforeTheCamera() throws Exception {
        // The permissions are granted, yet the dialog still shows on the first tap, so it explains
        // before the camera even when access is there.
        grantCamera();
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        // The first tap starts no activity, so function returns null and the dialog is shown.
        assertEquals(null, AppRun.function(chat, R.mipmap.im_chat_func_photo));
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("QDPermissionDialogFragment");
        // The dialog's text is the permission_tip format filled with the argument passed here.
        assertEquals(chat.getString(R.string.permission_tip, "相机"), ((TextView) dialog.getView().findViewById(R.id.tv_content)).getText().toString());
        // tv_ban closes the dialog without going on to the camera.
        click(dialog.getView().findViewById(R.id.tv_ban));
        assertTrue(!dialog.isAdded());
        assertEquals(null, shadowOf(chat).getNextStartedActivity());

        // Explained once: the next tap goes straight to the camera.
        Intent camera = AppRun.function(chat, R.mipmap.im_chat_func_photo);
        // The second tap starts the camera screen directly, and no dialog is added.
        assertEquals(QDCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(null, chat.getSupportFragmentManager().findFragmentByTag("QDPermissionDialogFragment"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCameraHandsAVideoAndAPhotoToTheChat() throws Exception {
        // The four permissions are granted so that only the explaining dialog is in the way, which
        // AppRun.agree accepts below.
        grantCamera();
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        // The back camera is registered before the tap, so CameraX finds it when the camera screen
        // starts.
        hostCamera();
        AppRun.function(chat, R.mipmap.im_chat_func_photo);
        // Agreeing in the dialog lets the chat go on and start the camera screen.
        AppRun.agree(chat);
        Intent request = shadowOf(chat).getNextStartedActivity();
        // startCamera returns only once the camera provider is ready.
        QDCameraActivity camera = startCamera(request);

        // Held down: a video, recorded until let go.
        AppRun.touch(camera.recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        // Two seconds of main looper time pass while the button is held, which makes the recording
        // at least 1000 ms.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        AppRun.touch(camera.recordButton, MotionEvent.ACTION_UP, 10, 10);
        // After release the controls for sending the video are visible.
        assertEquals(View.VISIBLE, camera.controlGroup.getVisibility());
        // What the camera wrote, and the first frame the system's decoder gives of it.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // The bytes are written to the path the camera picked, so the sent size is the array's
        // length, 8.
        Files.write(new File(camera.filePath).toPath(), video);
        // The frame at time 1 is what the media retriever returns for the video's first frame.
        ShadowMediaMetadataRetriever.addFrame(camera.filePath, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        click(camera.sendButton);
        // The camera's result goes to the chat, which sends the video to bob.
        AppRun.result(chat, camera);
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("video", got.get("type").getAsString());
        JsonObject file = JsonParser.parseString(got.get("fileInfo").getAsString()).getAsJsonObject();
        assertEquals(camera.duration, file.get("duration").getAsInt());
        // The duration sent equals the camera's own count, and it is at least 1000 ms because of
        // the 2000 ms hold.
        assertTrue(file.get("duration").getAsInt() >= 1000);
        assertEquals(video.length, file.get("size").getAsInt());

        // A tap: a photo, drawn on with a red stroke, then sent.
        QDCameraActivity photoCamera = startCamera(AppRun.function(chat, R.mipmap.im_chat_func_photo));
        // Down followed at once by up, with no time between, is a tap, so the camera takes a
        // photo.
        AppRun.touch(photoCamera.recordButton, MotionEvent.ACTION_DOWN, 10, 10);
        AppRun.touch(photoCamera.recordButton, MotionEvent.ACTION_UP, 10, 10);
        // A photo gets a .png path, unlike the video's.
        assertTrue(photoCamera.filePath.endsWith(".png"));
        // The camera saves the picture; its saved callback hands it to the drawing screen.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // A white background lets the red-pixel count below pick out only the stroke.
        picture.eraseColor(Color.WHITE);
        picture.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photoCamera.filePath));
        // The drawing screen is started from the camera with the picture's path and request code
        // 103, which is what the camera's saved callback does.
        photoCamera.startActivityForResult(new Intent(photoCamera, QDDoodleActivity.class).putExtra("filePath", photoCamera.filePath), 103);
        QDDoodleActivity doodle = open(shadowOf(photoCamera).getNextStartedActivity());
        // One stroke is drawn from (30, 20) to (120, 200) in the drawing view.
        AppRun.touch(doodle.graffitiView, MotionEvent.ACTION_DOWN, 30, 20);
        AppRun.touch(doodle.graffitiView, MotionEvent.ACTION_MOVE, 120, 200);
        AppRun.touch(doodle.graffitiView, MotionEvent.ACTION_UP, 120, 200);
        click(doodle.sendButton);
        // Results go back along the chain: the drawing screen to the camera, then the camera to
        // the chat.
        AppRun.result(photoCamera, doodle);
        AppRun.result(chat, photoCamera);
        // The wait ends once the chat's last message is an image with status 1, before bob's copy
        // is read.
        await(() -> {
            QDMessage last = chat.chatAdapter.messages.get(chat.chatAdapter.messages.size() - 1);
            return "image".equals(last.getType()) && last.getStatus() == 1;
        });
        got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("image", got.get("type").getAsString());
        // The stroke is in the picture bob gets.
        String url = JsonParser.parseString(got.get("fileInfo").getAsString()).getAsJsonObject().get("url").getAsString();
        // Bob downloads the picture from the url in fileInfo, so the check runs on the bytes the
        // server holds.
        byte[] sent = bob.download(url);
        Bitmap image = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        int red = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int pixel = image.getPixel(x, y);
                // A pixel counts as red with red above 200 and green and blue below 80; the white
                // background fails the green and blue tests.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) {
                    red++;
                }
            }
        }
        // More than 20 red pixels shows that the stroke survived into the sent picture.
        assertTrue("the stroke is in the picture", red > 20);
    }

    // ---- the user's hands ----

    static void grantCamera() {
        // Camera, audio and both storage permissions together cover the photo, the video and the
        // file written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static QDCameraActivity startCamera(Intent request) throws Exception {
        // open creates the camera screen from the intent the chat started.
        final QDCameraActivity camera = open(request);
        // The test cannot use the screen until its cameraProvider is set, so the helper waits for
        // it.
        await(() -> camera.cameraProvider != null);
        // idle lets the camera setup that was posted after the provider finish.
        idle();
        return camera;
    }

    /** The phone's back camera, as the system's camera service lists it; CameraX starts afresh to find it. */
    static void hostCamera() throws Exception {
        // Shutting down the process camera provider makes CameraX read the camera list again and
        // find the camera added below.
        androidx.camera.lifecycle.ProcessCameraProvider.shutdown().get();
        // The characteristics are built empty and filled in through their shadow.
        android.hardware.camera2.CameraCharacteristics c = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics sc = org.robolectric.shadow.api.Shadow.extract(c);
        // Two output sizes are offered: 640x480 and 160x120.
        android.util.Size size = new android.util.Size(640, 480), small = new android.util.Size(160, 120);
        sc.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        sc.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        sc.set(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        sc.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new android.graphics.Rect(0, 0, 640, 480));
        // The stream map lists both sizes for each of the three formats given as numbers.
        sc.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size).addOutputSize(0x23, size).addOutputSize(0x22, size)
                .addOutputSize(0x21, small).addOutputSize(0x23, small).addOutputSize(0x22, small).build());
        android.hardware.camera2.CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class);
        // The characteristics are registered with the camera manager under id "0".
        shadowOf(manager).addCamera("0", c);
    }

    /** The main screen's add menu, its scan entry. */
    QDScanActivity scan() throws Exception {
        // The scan entry of the main screen's menu is found by the str_scan text, and the started
        // screen is opened.
        return open(AppRun.menu(main, main.getString(R.string.str_scan)));
    }
}
