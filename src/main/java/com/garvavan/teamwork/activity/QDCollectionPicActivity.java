/*
 * Shows a user's collected images or videos in a four-column grid split by month headers, and lets
 * the user select items to forward or delete. onCreate reads the items and a mode from the intent,
 * then setupList builds the grid and, in mode 1, parallel lists of ids and image URLs used for
 * preview. A long click turns on select mode and shows the bottom bar, whose buttons forward the
 * selection to a contact picker or delete it on the server after a confirm dialog. After a delete
 * the list is rebuilt with fresh headers, and leaving the screen reports the change to the caller.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDCollectMessage;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.view.QDWarnDialog;
import com.garvavan.teamwork.widget.GridDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import unnamed.DateFormatUtil;
import unnamed.AppUtil;
import unnamed.QDCollectionPicAdapter;
import com.google.gson.JsonObject;
import unnamed.MultiClickListener;

/**
 * 收藏图片/视频列表
 *
 */

public class QDCollectionPicActivity extends QDBaseActivity {
    public RecyclerView recyclerView;
    public QDCollectionPicAdapter adapter;
    public ConstraintLayout bottomLayout;
    /**
     * Gids of the image items in list order, filled only in mode 1 and kept index-aligned with
     * imageUrls, so a tapped item's index here is also its preview position.
     */
    public List<String> messageIds;
    public List<String> imageUrls;
    /**
     * Items passed in by the caller and shown as they are on first load; header rows are those
     * with an empty message id.
     */
    public List<QDCollectMessage> messages;
    /**
     * True while the grid shows selection state and the bottom bar; back press and the forward
     * button turn it off.
     */
    public boolean selectMode;
    /**
     * Set after a successful delete so that leaving the screen returns result -2 instead of the
     * default.
     */
    public boolean deleted;
    /**
     * 1 opens a tapped item in the image previewer and 2 plays it as a video; other values do
     * nothing on tap. Defaults to 1 when the intent has no extra.
     */
    public int mode;

    /**
     * Runs the delete only after the user confirms the warning dialog opened by the delete button.
     */
    public QDWarnDialog.DeleteConfirmListener deleteConfirmListener = new QDWarnDialog.DeleteConfirmListener() {
        @Override
        public void onSure() {
            deleteSelected();
        }
    };

    @Override
    public void onBackPressed() {
        // A back press in select mode only leaves select mode, so a second press is needed to
        // close the screen.
        if (selectMode) {
            selectMode = false;
            adapter.clearSelection();
            adapter.setSelectMode(selectMode);
            bottomLayout.setVisibility(View.GONE);
        } else if (deleted) {
            // Tells the caller that items were removed so it can refresh; without this a delete
            // would look like a plain cancel.
            setResult(-2);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search_result);
        initTitleView();
        initEmptyView(R.mipmap.ic_empty_collection, R.string.empty_collection);
        tvTitleBack.setText(R.string.self_collect);
        recyclerView = findViewById(R.id.recycler_view);
        bottomLayout = findViewById(R.id.layout_bottom);
        mode = getIntent().getIntExtra("mode", 1);
        getIntent().getStringExtra("chatId");
        getIntent().getBooleanExtra("isGroup", false);
        messages = getIntent().getParcelableArrayListExtra("messageList");
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            tvTitleBack.setText(title);
        }
        setupList();
        // The shared warning dialog is set up once here; the delete button only shows it.
        getWarnDialog().setMessage(R.string.is_del);
        getWarnDialog().setCancelVisible(true);
        getWarnDialog().setOnSureListener(deleteConfirmListener);
        findViewById(R.id.iv_forward).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                forwardSelected();
                // Back press here leaves select mode once the forward screen is started, clearing
                // the selection.
                onBackPressed();
            }
        });
        findViewById(R.id.iv_del).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                getWarnDialog().showDialog();
            }
        });
    }

    /**
     * Sends the selected gids as one ';'-separated string with a trailing separator, so ids a and
     * b become "a;b;". Both callbacks switch to the UI thread before touching dialogs or views.
     */
    public final void deleteSelected() {
        final List<String> selectedIds = adapter.getSelectedIds();
        StringBuilder ids = new StringBuilder();
        for (String id : selectedIds) {
            ids.append(id).append(";");
        }
        getWaitingDialog().showDialog();
        QDClient.getInstance().deleteCollection(ids.toString(), new QDResultCallBack() {

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getWaitingDialog().dismissDialog();
                        QDUtil.showToast(context, AppUtil.getErrorMessage(context, error));
                    }
                });
            }

            @Override
            public void onSuccess(final Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleted = true;
                        getWaitingDialog().dismissDialog();
                        List<QDCollectMessage> tempList = new ArrayList<>();
                        for (QDCollectMessage item : adapter.getItems()) {
                            // Header rows (empty message id) and deleted items are dropped here;
                            // headers are rebuilt below from the remaining items, so a month left
                            // with no items loses its header.
                            if (!TextUtils.isEmpty(item.getMsgId()) && !selectedIds.contains(item.getGid())) {
                                tempList.add(item);
                            }
                            // Removing the same index from both lists keeps each remaining image's
                            // preview position in step with messageIds.
                            if (selectedIds.contains(item.getGid()) && messageIds != null) {
                                int index = messageIds.indexOf(item.getGid());
                                if (index != -1) {
                                    messageIds.remove(index);
                                    imageUrls.remove(index);
                                }
                            }
                        }

                        List<QDCollectMessage> items = new ArrayList<>();
                        for (QDCollectMessage item : tempList) {
                            addWithDateHeader(items, item);
                        }
                        adapter.setItems(items);
                        // In select mode this clears the selection and hides the bottom bar rather
                        // than closing the screen.
                        onBackPressed();
                        if (adapter.getItemCount() == 0) {
                            viewEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Collects selected items in grid order, converts each into a chat message and hands the list
     * to the contact picker with select mode 1001; nothing is sent from this screen.
     */
    public final void forwardSelected() {
        ArrayList<QDMessage> selectedMessages = new ArrayList<>();
        for (QDCollectMessage item : adapter.getItems()) {
            if (adapter.getSelectedIds().contains(item.getGid())) {
                selectedMessages.add(toChatMessage(item));
            }
        }
        //选择一个联系人
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1001);
        intent.putParcelableArrayListExtra("messageList", selectedMessages);
        startActivity(intent);
    }

    public final void setupList() {
        if (mode == 1) {
            messageIds = new ArrayList<>();
            imageUrls = new ArrayList<>();
            // Headers are skipped so that indexes match the preview list. An image without a file
            // url still gets an empty entry, keeping both lists the same length.
            for (QDCollectMessage message : messages) {
                if (!TextUtils.isEmpty(message.getMsgId())) {
                    String fileInfo = QDUtil.decodeString(message.getData());
                    JsonObject fileJO = QDGson.getGson().fromJson(fileInfo, JsonObject.class);
                    String imgUrl = "";
                    if (fileJO.getAsJsonObject("file").has("url")) {
                        imgUrl = AppUtil.getWebFileServer2() + fileJO.getAsJsonObject("file").get("url").getAsString();
                    }
                    messageIds.add(message.getGid());
                    imageUrls.add(imgUrl);
                }
            }
        }
        // Four columns; the lookup below gives header rows all four spans so each month title
        // fills its own row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // date headers have no message id and take the whole row
                if (TextUtils.isEmpty(adapter.getItem(i).getMsgId())) {
                    return 4;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridDividerItemDecoration(context));
        adapter = new QDCollectionPicAdapter(context, itemListener);
        recyclerView.setAdapter(adapter);

        adapter.setItems(messages);
        if (adapter.getItemCount() == 0) {
            viewEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends item to items, first adding a header row holding its month and year whenever items
     * is empty or the last row belongs to another month. Each month must arrive contiguously or it
     * gets more than one header; for instance items from months A, A, B give header A, item, item,
     * header B, item. The last row compared is always a real item, since every header is followed
     * at once by one.
     */
    public final void addWithDateHeader(List<QDCollectMessage> items, QDCollectMessage item) {
        // createDate is multiplied by 1000 before formatting, so it is read as seconds.
        String tag = DateFormatUtil.format(item.getCreateDate() * 1000L, "MM月 yyyy年");
        if (items.size() == 0 ||
                !TextUtils.equals(tag,
                        DateFormatUtil.format(items.get(items.size() - 1).getCreateDate() * 1000L, "MM月 yyyy年"))) {
            //生成分割标题
            QDCollectMessage title = new QDCollectMessage();
            title.setData(tag);
            items.add(title);
        }
        items.add(item);
    }

    /**
     * Shared by all grid cells through the adapter; in select mode a tap toggles the item,
     * otherwise it opens it.
     */
    public ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemClick(int position, QDCollectMessage item) {
            if (selectMode) {
                if (adapter.getSelectedIds().contains(item.getGid())) {
                    adapter.deselect(item.getGid());
                } else {
                    adapter.select(item.getGid());
                }
                // Full refresh so the changed selection state is redrawn.
                adapter.notifyDataSetChanged();
            } else {
                if (mode == 1) {
                    Intent intent = new Intent(QDCollectionPicActivity.this.context, QDPreviewImgActivity.class);
                    intent.putStringArrayListExtra("imgList", (ArrayList<String>) imageUrls);
                    // The index into messageIds matches the index into imageUrls, so the previewer
                    // opens at the tapped image.
                    intent.putExtra("position", messageIds.indexOf(item.getGid()));
                    QDCollectionPicActivity.this.context.startActivity(intent);
                } else if (mode == 2) {
                    String fileInfo = QDUtil.decodeString(item.getData());
                    JsonObject fileJO = QDGson.getGson().fromJson(fileInfo, JsonObject.class);
                    fileJO = fileJO.getAsJsonObject("file");
                    Intent intent = new Intent(QDCollectionPicActivity.this.context, QDPlayVideoActivity.class);
                    // The playable path is the file server prefix plus the url field of the
                    // decoded data's file object.
                    intent.putExtra("filePath", AppUtil.getWebFileServer2() + fileJO.get("url").getAsString());
                    QDCollectionPicActivity.this.context.startActivity(intent);
                }
            }
        }

        @Override
        public void onItemLongClick(int position, QDCollectMessage item) {
            // Only the first long click starts select mode and selects that item; later long
            // clicks are ignored until select mode ends.
            if (!selectMode) {
                selectMode = true;
                adapter.select(item.getGid());
                bottomLayout.setVisibility(View.VISIBLE);
                adapter.setSelectMode(selectMode);
            }
        }
    };

    /**
     * Callback the adapter uses to report taps and long taps together with the item under them.
     */
    public interface ItemListener {
        void onItemClick(int position, QDCollectMessage message);

        void onItemLongClick(int position, QDCollectMessage message);
    }

    /**
     * Decodes the stored data into JSON and copies text, extdata and content (JSON null becomes an
     * empty string) plus the file object into a new chat message for forwarding. The subject comes
     * from chat_msg_subject by type: image 0, audio 1, file 2, video 3, location 4; text uses the
     * text itself cut to 80 characters, so a 100-character text keeps its first 80. Other types
     * get no subject.
     */
    public final QDMessage toChatMessage(QDCollectMessage collected) {
        QDMessage result = new QDMessage();
        result.setType(collected.getType());
        JsonObject jsonObject = QDGson.getGson().fromJson(QDUtil.decodeString(collected.getData()), JsonObject.class);
        result.setText(jsonObject.get("text").isJsonNull() ? "" : jsonObject.get("text").getAsString());
        result.setExtData(jsonObject.get("extdata").isJsonNull() ? "" : jsonObject.get("extdata").getAsString());
        result.setContent(jsonObject.get("content").isJsonNull() ? "" : jsonObject.get("content").getAsString());
        result.setFileInfo(jsonObject.get("file").getAsJsonObject().toString());
        String[] subjects = getResources().getStringArray(R.array.chat_msg_subject);
        switch (collected.getType()) {
            case "file":
                result.setSubject(subjects[2]);
                break;
            case "image":
                result.setSubject(subjects[0]);
                break;
            case "audio":
                result.setSubject(subjects[1]);
                break;
            case "video":
                result.setSubject(subjects[3]);
                break;
            case "location":
                result.setSubject(subjects[4]);
                break;
            case "text":
                String text = jsonObject.get("text").getAsString();
                if (text.length() > 80) {
                    result.setSubject(text.substring(0, 80));
                } else {
                    result.setSubject(text);
                }
                break;
        }
        return result;
    }
}
