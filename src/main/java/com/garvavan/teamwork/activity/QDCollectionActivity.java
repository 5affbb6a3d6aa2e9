/*
 * Shows the user's collected (saved) messages and lets them open, delete or forward one. In mode 0
 * it fetches the collection from QDClient, shows it in the list, and sorts a copy into image,
 * video, file and other lists. Those lists are then handed to child screens opened with request
 * code 1000. A child that deleted something returns -2 so this screen reloads. When a chatId extra
 * is present, picking a message confirms and returns it as a QDMessage to the caller instead of
 * opening it. Result codes chain upward through nested instances.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDCollectMessage;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDStringUtil;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCollectionAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.DateFormatUtil;
import unnamed.StoragePaths;
import unnamed.AppUtil;
import unnamed.ActionPopup;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;

/**
 * The five message lists are created once in onCreate and refilled in place, and onClick casts
 * them to ArrayList. They must stay ArrayList instances and must never be reassigned to another
 * list type.
 */
public class QDCollectionActivity extends QDBaseActivity implements View.OnClickListener {

    public ListView listView;
    public QDCollectionAdapter adapter;
    public List<QDCollectMessage> allMessages;
    public List<QDCollectMessage> imageMessages;
    public List<QDCollectMessage> videoMessages;
    public List<QDCollectMessage> fileMessages;
    public List<QDCollectMessage> otherMessages;
    public Handler handler;
    public String chatId;
    public String chatName;
    public String chatAvatar;
    public Dialog dialog;
    public TextView contentText;
    public boolean isGroup;
    public QDCollectMessage selectedMessage;
    public ConstraintLayout topLayout;
    /**
     * 0 means the top-level screen that loads from the server. 1 or 2 means a child opened by
     * onClick, which shows the list passed in the messageList extra with the category row hidden.
     */
    public int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        initTitleView();
        initView();
        tvTitleBack.setText(R.string.self_collect);
        adapter = new QDCollectionAdapter(context);
        listView.setAdapter(adapter);
        handler = new Handler();
        allMessages = new ArrayList<>();
        imageMessages = new ArrayList<>();
        videoMessages = new ArrayList<>();
        fileMessages = new ArrayList<>();
        otherMessages = new ArrayList<>();
        chatId = getIntent().getStringExtra("chatId");
        chatName = getIntent().getStringExtra("chatName");
        chatAvatar = getIntent().getStringExtra("chatAvatar");
        isGroup = getIntent().getBooleanExtra("isGroup", false);
        mode = getIntent().getIntExtra("mode", 0);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            tvTitleBack.setText(title);
        }

        // Child screens never call loadCollections. Their data comes entirely from the parent's
        // intent, so a delete in a child only removes the adapter row and relies on the -2 result
        // to refresh the parent.
        if (mode != 0) {
            topLayout.setVisibility(View.GONE);
            List<QDCollectMessage> messageList = getIntent().getParcelableArrayListExtra("messageList");
            adapter.setData(messageList);
        } else {
            loadCollections();
        }

        // Runs after the chat extras are read, because the dialog header is built from chatName,
        // chatAvatar, chatId and isGroup at creation time and is not refreshed later.
        setupCollectDialog();
        // The popup with delete and forward is attached only when no target chat is set. In
        // pick-for-a-chat mode, items can only be sent through the confirm dialog.
        if (TextUtils.isEmpty(chatId)) {
            showPopupMenu(listView);
        }
    }

    /**
     * 初始化视图
     */
    public final void initView() {
        initEmptyView(R.mipmap.ic_empty_collection, R.string.empty_collection);
        listView = findViewById(R.id.lv_list);
        listView.setEmptyView(viewEmpty);
        topLayout = findViewById(R.id.layout_top);
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int i, long l) {
                // Without a target chat a tap opens the message by type. With one, the tapped item
                // is remembered and its preview text is filled in before the confirm dialog shows,
                // so tv_sure forwards exactly that item.
                if (TextUtils.isEmpty(chatId)) {
                    QDCollectMessage message = adapter.getItem(i);
                    openMessage(message);
                } else {
                    selectedMessage = adapter.getItem(i);
                    updateContentText();
                    dialog.show();
                }
            }
        });

        findViewById(R.id.tv_pic).setOnClickListener(this);
        findViewById(R.id.tv_video).setOnClickListener(this);
        findViewById(R.id.tv_file).setOnClickListener(this);
        findViewById(R.id.tv_other).setOnClickListener(this);
    }

    /**
     * Splits allMessages into the four category lists. Images and videos get month header rows
     * through addWithDateHeader, while files and other types are appended plainly. It assumes the
     * lists were cleared just before, as loadCollections does; running it twice without clearing
     * would duplicate every entry.
     */
    public Runnable classifyRunnable = new Runnable() {
        @Override
        public void run() {
            for (QDCollectMessage message : allMessages) {
                String type = message.getType();
                if (type.equals("image")) {
                    addWithDateHeader(imageMessages, message);
                } else if (type.equals("file")) {
                    fileMessages.add(message);
                } else if (type.equals("video")) {
                    addWithDateHeader(videoMessages, message);
                } else {
                    otherMessages.add(message);
                }
            }
        }
    };

    /**
     * Builds the non-cancelable confirm dialog once per activity. Cancel only dismisses it. Sure
     * dismisses it and forwards selectedMessage, which the list click sets before calling show.
     */
    public final void setupCollectDialog() {
        View rootView = LayoutInflater.from(this).inflate(R.layout.view_collect_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(rootView);
        builder.setCancelable(false);
        dialog = builder.create();

        ImageView iconImage = rootView.findViewById(R.id.iv_icon);
        TextView nameText = rootView.findViewById(R.id.tv_name);
        contentText = rootView.findViewById(R.id.tv_content);
        if (isGroup) {
            ImageLoaderUtil.getInstance().loadGroupAvatar(context, chatAvatar, iconImage);
        } else {
            ImageLoaderUtil.getInstance().loadUserAvatar(context, chatId, chatName, chatAvatar, iconImage);
        }
        nameText.setText(chatName);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                dialog.dismiss();
            }
        });

        rootView.findViewById(R.id.tv_sure).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                dialog.dismiss();
                forwardMessage2(selectedMessage);
            }
        });
    }

    /**
     * The body is stored encoded, so it is decoded, parsed as JSON, and turned into a one-line
     * preview. Index mapping of chat_msg_subject as used here: 0 image, 1 audio, 2 file, 3 video,
     * 4 location. Types outside these six leave contentText showing whatever it held before.
     */
    public final void updateContentText() {
        JsonObject messageBody = QDGson.getGson().fromJson(QDUtil.decodeString(selectedMessage.getData()), JsonObject.class);
        String[] subjectArray = getResources().getStringArray(R.array.chat_msg_subject);
        String data;
        JsonObject locationMessage;
        switch (selectedMessage.getType()) {
            case "text":
                contentText.setText(messageBody.get("text").getAsString());
                break;
            case "location":
                // For locations the content field holds JSON as a string, so it is parsed a second
                // time to reach the title.
                data = QDGson.getGson().fromJson(messageBody, JsonObject.class).get("content").getAsString();
                locationMessage = QDGson.getGson().fromJson(data, JsonObject.class);
                contentText.setText(subjectArray[4] + locationMessage.get("title").getAsString());
                break;
            case "file":
                JsonObject messageObj = messageBody.getAsJsonObject("file");
                contentText.setText(subjectArray[2] + messageObj.get("name").getAsString());
                break;
            case "audio":
                contentText.setText(subjectArray[1]);
                break;
            case "image":
                contentText.setText(subjectArray[0]);
                break;
            case "video":
                contentText.setText(subjectArray[3]);
                break;
        }
    }

    /**
     * deleting is set before the request and is not reset on error. So, in a child screen, any
     * delete attempt makes back navigation report -2 and the parent reloads. On success the row is
     * removed locally by the captured position, and the top-level screen also refetches so the
     * category lists match.
     */
    public void deleteCollection2(int position) {
        deleting = true;
        getWaitingDialog().showDialog();
        QDClient.getInstance().deleteCollection(adapter.getItem(position).getGid(), new QDResultCallBack() {

            @Override
            public void onSuccess(Object o) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWaitingDialog().dismissDialog();
                        adapter.removeItem(position);
                        if (mode == 0) {
                            loadCollections();
                        }
                    }
                });
            }

            @Override
            public void onError(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, AppUtil.getErrorMessage(context, s));
                    }
                });
            }
        });
    }

    /**
     * Read by onBackPressed in child modes to decide whether the parent must reload.
     */
    public boolean deleting;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -2 is a custom result distinct from RESULT_OK (-1) and RESULT_CANCELED (0); a child sets
        // it after a deletion. RESULT_OK with a target chat means a child already built the
        // forwarded message, so this screen passes the same intent up and closes.
        if (requestCode == 1000 && resultCode == -2) {
            loadCollections();
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(chatId)) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Only child screens (mode 1 or 2) can report -2. The top-level screen always just goes
        // back, since it already reloads itself after deleting.
        if (mode == 0) {
            super.onBackPressed();
        } else {
            if (deleting) {
                setResult(-2);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * File and other lists reopen this activity as a plain list. Pictures and videos go to the
     * grid screen. Both screens also get the target chat. Every branch uses request code 1000 so a
     * deletion can trigger a reload.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        // The category lists are passed as they stand. If loading or classification has not
        // finished yet, the child receives an empty or partial list.
        if (view.getId() == R.id.tv_file || view.getId() == R.id.tv_other) {
            intent = new Intent(this, QDCollectionActivity.class);
            if (view.getId() == R.id.tv_file) {
                intent.putExtra("title", getString(R.string.str_file));
                intent.putExtra("mode", 1);
                intent.putParcelableArrayListExtra("messageList", (ArrayList<? extends Parcelable>) fileMessages);
            } else {
                intent.putExtra("title", getString(R.string.str_other));
                intent.putExtra("mode", 2);
                intent.putParcelableArrayListExtra("messageList", (ArrayList<? extends Parcelable>) otherMessages);
            }
        } else {
            intent = new Intent(context, QDCollectionPicActivity.class);
            if (view.getId() == R.id.tv_pic) {
                intent.putExtra("title", getString(R.string.str_pic));
                intent.putExtra("mode", 1);
                intent.putParcelableArrayListExtra("messageList", (ArrayList<? extends Parcelable>) imageMessages);
            } else {
                intent.putExtra("title", getString(R.string.str_video));
                intent.putExtra("mode", 2);
                intent.putParcelableArrayListExtra("messageList", (ArrayList<? extends Parcelable>) videoMessages);
            }
        }
        intent.putExtra("chatId", chatId);
        intent.putExtra("chatName", chatName);
        intent.putExtra("chatAvatar", chatAvatar);
        intent.putExtra("isGroup", isGroup);
        startActivityForResult(intent, 1000);
    }

    /**
     * The callback may arrive off the main thread, so list updates run through runOnUiThread. A
     * null result keeps the previous data. Otherwise all five lists are cleared, allMessages is
     * refilled, and the adapter shows the full list at once. Classification is posted to run on a
     * later pass of the main loop, so it never overlaps these clears.
     */
    public final void loadCollections() {
        QDClient.getInstance().getCollections(new QDResultCallBack<List<QDCollectMessage>>() {
            @Override
            public void onSuccess(List<QDCollectMessage> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result also replaces the lists, so nothing stale stays in place.
                        if (list != null) {
                            allMessages.clear();
                            imageMessages.clear();
                            videoMessages.clear();
                            fileMessages.clear();
                            otherMessages.clear();
                            allMessages.addAll(list);

                            handler.post(classifyRunnable);

                            adapter.setData(list);
                        }
                    }
                });
            }

            @Override
            public void onError(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error string is converted to an int before lookup. This differs from
                        // deleteCollection2, which passes it as text.
                        QDUtil.showToast(context, AppUtil.getErrorMessage(context, QDStringUtil.strToInt(s)));
                    }
                });
            }
        });
    }

    // 月份变化时先插入一条月份标题
    public final void addWithDateHeader(List<QDCollectMessage> list, QDCollectMessage message) {
        String dateHeader = DateFormatUtil.format(message.getCreateDate() * 1000L, "MM月 yyyy年");
        if (list.size() == 0 || !TextUtils.equals(dateHeader, DateFormatUtil.format(list.get(list.size() - 1).getCreateDate() * 1000L, "MM月 yyyy年"))) {
            QDCollectMessage dateMessage = new QDCollectMessage();
            dateMessage.setData(dateHeader);
            list.add(dateMessage);
        }

        list.add(message);
    }

    /**
     * Text, image and audio open the detail screen. Location, file and video go to their own
     * viewers. Any other type does nothing on tap.
     */
    public final void openMessage(QDCollectMessage message) {
        switch (message.getType()) {
            case "text":
            case "image":
            case "audio":
                openDetail(message);
                break;
            case "location":
                openLocation(message);
                break;
            case "file":
                openFile(message);
                break;
            case "video":
                playVideo(message);
                break;
        }
    }

    public final void openDetail(QDCollectMessage message) {
        Intent intent = new Intent(context, QDCollectionDetailActivity.class);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * The stored name is reduced to its last path segment before being joined to fileDir, and
     * names that reduce to empty, "." or ".." are refused. A local copy is opened directly.
     * Otherwise, a document type within the online size limit and with the 1024 * 1024 flag set is
     * previewed remotely by fileid. Everything else is downloaded to fileDir and then opened.
     */
    public final void openFile(QDCollectMessage message) {
        String data = QDUtil.decodeString(message.getData());
        JsonObject jsonObject = QDGson.getGson().fromJson(data, JsonObject.class);
        JsonObject jsonObject1 = jsonObject.getAsJsonObject("file");
        String fileName = new File(jsonObject1.get("name").getAsString()).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            QDUtil.showToast(context, R.string.file_download_failed);
            return;
        }
        String filePath = StoragePaths.fileDir + fileName;
        File file1 = new File(filePath);
        if (file1.exists()) {
            AppUtil.openFile(context, filePath);
        } else if (AppUtil.isDocumentFile(jsonObject1.get("name").getAsString()) && AppUtil.hasCflag(1024 * 1024)
                && jsonObject1.get("size").getAsLong() <= AppUtil.getOfficeOnlineSizeLimit()) {
            ((QDBaseActivity) context).remotePreviewFile(jsonObject1.get("fileid").getAsString());
        } else {
            downloadFile3(context, AppUtil.getWebFileServer2() + jsonObject1.get("url").getAsString(), filePath);
        }
    }

    /**
     * Progress updates are ignored. The waiting dialog shown here is dismissed on both success and
     * failure, and a successful download is opened from the path the file manager reports.
     */
    public final void downloadFile3(final Context context, String url, final String savePath) {
        getWaitingDialog().showDialog();
        QDClient.getInstance().getFileManager().downloadFile(savePath, url, new QDFileDownLoadCallBack() {

            @Override
            public void onDownLoading(int progress) {

            }

            @Override
            public void onDownLoadSuccess(String path) {
                getWaitingDialog().dismissDialog();
                AppUtil.openFile(context, path);
            }

            @Override
            public void onDownLoadFailed(String errorCode) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, R.string.file_download_failed);
            }
        });
    }

    /**
     * Video is not downloaded: the player gets the file server URL joined with the stored url
     * field.
     */
    public final void playVideo(QDCollectMessage message) {
        String data = QDUtil.decodeString(message.getData());
        JsonObject jsonObject = QDGson.getGson().fromJson(data, JsonObject.class);
        JsonObject jsonObject1 = jsonObject.getAsJsonObject("file");

        Intent intent2 = new Intent(context, QDPlayVideoActivity.class);
        intent2.putExtra("filePath", AppUtil.getWebFileServer2() + jsonObject1.get("url").getAsString());
        context.startActivity(intent2);
    }

    /**
     * As in updateContentText, content is a JSON string. It is parsed and re-serialized with
     * toString so the map screen receives the object text.
     */
    public final void openLocation(QDCollectMessage message) {
        String data = QDUtil.decodeString(message.getData());
        String jsonData = QDGson.getGson().fromJson(data, JsonObject.class).get("content").getAsString();
        JsonElement jsonObject = QDGson.getGson().fromJson(jsonData, JsonObject.class);
        Intent locationIntent = new Intent(context, QDGaodeInfoActivity.class);
        locationIntent.putExtra("info", jsonObject.toString());
        context.startActivity(locationIntent);
    }

    /**
     * stringList and iconList are parallel lists, so the label and icon for each action must be
     * added at the same position. itemId 0 is delete and 1 is forward, matching that order, while
     * index is the list row the popup acted on.
     */
    public final void showPopupMenu(View view) {
        List<String> stringList = new ArrayList<>();
        List<Integer> iconList = new ArrayList<>();
        String delText = context.getResources().getString(R.string.str_del);
        String forwardText = getResources().getString(R.string.str_forward);

        stringList.add(delText);
        iconList.add(R.mipmap.ic_popup_del);
        stringList.add(forwardText);
        iconList.add(R.mipmap.ic_popup_forward);

        ActionPopup actionPopup = new ActionPopup();
        actionPopup.attach(context, view, stringList, iconList, new ActionPopup.OnActionSelectedListener() {
            @Override
            public void onActionSelected(View anchorView, int index, int itemId, String itemText) {
                switch (itemId) {
                    case 0:
                        deleteCollection2(index);
                        break;
                    case 1:
                        forwardMessage2(adapter.getItem(index));
                        break;
                }
            }
        });

        int xp = actionPopup.makeStyle(actionPopup.dp2px(16.0F), actionPopup.dp2px(8.0F), 0xFF444444);
        actionPopup.setStyle(xp);
    }

    /**
     * Rebuilds a sendable QDMessage from the stored body. It copies type, text, extdata, content
     * and file info, then sets a subject line the same way updateContentText picks its preview.
     * Without a target chat it opens the contact picker in select mode 1003. With one it returns
     * the message as RESULT_OK and closes. In a child screen, that result passes through the
     * parent's onActivityResult to the original caller.
     */
    public void forwardMessage2(QDCollectMessage message) {
        QDMessage qdMessage = new QDMessage();
        qdMessage.setType(message.getType());

        JsonObject jsonObject = QDGson.getGson().fromJson(QDUtil.decodeString(message.getData()), JsonObject.class);

        // JSON null fields become empty strings, so the forwarded message carries no null text,
        // extdata or content, and a body without a file object (a text or location collected on
        // another client) no file info.
        qdMessage.setText(jsonObject.get("text").isJsonNull() ? "" : jsonObject.get("text").getAsString());
        qdMessage.setExtData(jsonObject.get("extdata").isJsonNull() ? "" : jsonObject.get("extdata").getAsString());
        qdMessage.setContent(jsonObject.get("content").isJsonNull() ? "" : jsonObject.get("content").getAsString());
        qdMessage.setFileInfo(jsonObject.has("file") && jsonObject.get("file").isJsonObject() ? jsonObject.get("file").toString() : "");

        String[] subjectArray = getResources().getStringArray(R.array.chat_msg_subject);
        switch (message.getType()) {
            //视频
            case "video":
                qdMessage.setSubject(subjectArray[3]);
                break;
            //文本消息
            case "text":
                // Text subjects are capped at 80 characters. For example, a 200-character text
                // becomes a subject of characters 0 through 79, and a 50-character text is used
                // whole.
                String content = jsonObject.get("text").getAsString();
                if (content.length() > 80) {
                    qdMessage.setSubject(content.substring(0, 80));
                } else {
                    qdMessage.setSubject(content);
                }
                break;
            //语音消息
            case "audio":
                qdMessage.setSubject(subjectArray[1]);
                break;
            //图片消息
            case "image":
                qdMessage.setSubject(subjectArray[0]);
                break;
            //文件消息
            case "file":
                qdMessage.setSubject(subjectArray[2]);
                break;
            //地图消息
            case "location":
                qdMessage.setSubject(subjectArray[4]);
                break;
        }

        if (TextUtils.isEmpty(chatId)) {
            Intent intent = new Intent(context, QDSelectContactActivity.class);
            intent.putExtra("selectMode", 1003);
            intent.putExtra("message", qdMessage);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("message", qdMessage);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

}
