/*
 * Searches cloud files on the server by keyword and lets the user open, download, rename, delete
 * or forward a result. Typing shows a highlighted hint under the box, and the keyboard's search
 * action sends the query, whose parsed results replace the list. Tapping a row opens a complete
 * local copy when one exists, otherwise it previews remotely or records a transfer and starts the
 * download screen. The row menu stores the row position in selectedIndex, which the delete
 * confirmation and the rename result (request 141) read later. The power bit mask from the intent
 * gates download and modification unless it is 0.
 */
package com.garvavan.teamwork.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDCloudFileTrans;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDCloudFileTransDao;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCloudAdapter;
import com.garvavan.teamwork.entity.QDCloud;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StoragePaths;
import unnamed.AppUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.MultiItemClickListener;

/**
 * 群文件全局搜索
 */

public class QDSearchCloudFileActivity extends QDBaseActivity {

    public EditText searchEdit;
    public TextView cancelView, infoView;
    public ImageView clearView;
    public ListView listView;
    public QDCloudAdapter adapter;
    /**
     * Permission bits from the launching intent; 0 skips every check, otherwise bit value 1 allows
     * download and bit value 4 allows rename and delete.
     */
    public int power;
    /**
     * Adapter position of the row whose menu was last shown; deleteListener and onActivityResult
     * both act on this position, so it must still point at the same row when they run.
     */
    public int selectedIndex;

    public QDCloudAdapter.CloudItemListener itemListener = new QDCloudAdapter.CloudItemListener() {
        @Override
        public void onShowMenu(int position, QDCloud qdCloud) {
            // Stored before the menu opens so that a later delete or rename can find this row
            // again.
            selectedIndex = position;
            showMenu(qdCloud);
        }
    };

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout.
     */
    public final void initView() {
        searchEdit = (EditText) findViewById(R.id.et_search);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        clearView = (ImageView) findViewById(R.id.iv_clear);
        infoView = (TextView) findViewById(R.id.tv_info);
        listView = (ListView) findViewById(R.id.lv_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_remote);

        initView();
        adapter = new QDCloudAdapter(context);
        adapter.setItemListener(itemListener);
        listView.setAdapter(adapter);

        setListener();

        // Defaults to 0 when the extra is absent, which turns off the download and modify checks
        // below.
        power = getIntent().getIntExtra("power", 0);

        // The warn dialog is configured once here; showMenu only shows it, and its confirm button
        // runs deleteListener.
        getWarnDialog().setShowCancel(true);
        getWarnDialog().setContent(R.string.is_del);
        getWarnDialog().setOnSureListener(deleteListener);
    }

    /**
     * Deletes the row at selectedIndex on the server: type 2 goes through deleteFolder and type 3
     * through deleteFile. On success the row leaves the list, and for a file the cached local copy
     * and its transfer record, both keyed by md5, are removed too.
     */
    public QDWarnDialog.DeleteConfirmListener deleteListener = new QDWarnDialog.DeleteConfirmListener() {
        @Override
        public void onSure() {
            // Read once before the request, so the callback works on this same item when it clears
            // the local copy.
            final QDCloud delCloud = adapter.getItem(selectedIndex);
            QDResultCallBack callBack = new QDResultCallBack() {
                @Override
                public void onSuccess(Object o) {
                    getWaitingDialog().dismissDialog();
                    adapter.removeItem(selectedIndex);
                    if (delCloud.getType() == 3) {
                        // Same path that openCloud checks for a downloaded copy: cloudPath, then
                        // the md5, then the extension taken from the name.
                        String savePath = StoragePaths.cloudPath + delCloud.getMd5() + AppUtil.getExtension(delCloud.getName());
                        File file = new File(savePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        QDCloudFileTransDao.getInstance().deleteTransByMd5(delCloud.getMd5());
                    }
                }

                @Override
                public void onError(String e) {
                    getWaitingDialog().dismissDialog();
                    QDUtil.showToast(context, e);
                }
            };
            // Shown before the request; both callbacks dismiss it.
            getWaitingDialog().showDialog();
            if (delCloud.getType() == 2) {
                QDClient.getInstance().getCloudManager().deleteFolder(delCloud.getId(), callBack);
            } else if (delCloud.getType() == 3) {
                QDClient.getInstance().getCloudManager().deleteFile(delCloud.getId(), callBack);
            }
        }
    };

    public final void setListener() {

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box hides the hint. Clearing via clearView takes this branch too,
                // because setText("") fires this watcher.
                if (s.length() == 0) {
                    infoView.setVisibility(View.GONE);
                } else {
                    infoView.setVisibility(View.VISIBLE);
                    //高亮显示关键字
                    infoView.setText(R.string.search_remote_cloud);
                    infoView.append(highlight(s));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a query; returning false leaves the event to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchRemote(searchEdit.getText().toString());
                }
                return false;
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View v, int position, long id) {
                QDCloud cloud = adapter.getItem(position);
                // isForward is false, so a complete local copy is opened rather than just
                // reported.
                openCloud(cloud, false);
            }
        });

    }

    /**
     * Wraps the item's id, name, size and url as JSON in a file message, takes entry 2 of
     * chat_msg_subject as the subject, and hands the message to the contact picker with selectMode
     * 1003.
     */
    public final void sendToContact(QDCloud cloud) {
        QDMessage message = new QDMessage();
        QDFileBody body = new QDFileBody();
        body.setId(cloud.getId());
        body.setName(cloud.getName());
        body.setSize(cloud.getSize());
        body.setUrl(cloud.getUrl());
        message.setFileInfo(QDGson.getGson().toJson(body));
        message.setType("file");
        message.setSubject(context.getResources().getStringArray(R.array.chat_msg_subject)[2]);
        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1003);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * Colors the whole text; SPAN_EXCLUSIVE_INCLUSIVE also extends the color over text inserted at
     * the span's end.
     */
    public final SpannableString highlight(CharSequence cs) {
        SpannableString spannableString = new SpannableString(cs);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#4D81EB"));
        spannableString.setSpan(colorSpan, 0, cs.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    /**
     * The keyword is sent as typed, without trimming, and a successful reply replaces the whole
     * list.
     */
    public final void searchRemote(String keyword) {
        getWaitingDialog().showDialog();
        QDClient.getInstance().getCloudManager().searchCloudFile(keyword, new QDResultCallBack<JsonArray>() {
            @Override
            public void onSuccess(JsonArray jsonArray) {
                getWaitingDialog().dismissDialog();
                List<QDCloud> cloudList = new ArrayList<>();
                for (JsonElement jsonElement : jsonArray) {
                    // Each array element must be a JSON object; Gson's getAsJsonObject throws for
                    // any other element.
                    JsonObject object = jsonElement.getAsJsonObject();
                    QDCloud cloud = parseCloud(object);
                    cloudList.add(cloud);
                }
                adapter.setList(cloudList);
            }

            @Override
            public void onError(String e) {
                getWaitingDialog().dismissDialog();
                QDUtil.showToast(context, e);
            }
        });
    }

    /**
     * Decides among opening, reporting and downloading. A file at the md5 path whose length equals
     * the item's size is complete. For example, 500 bytes on disk against a size of 1000 stores
     * 500 as the read length and goes on to openOrDownload. With no file there, a transfer record
     * found by md5 can point at a copy elsewhere. isForward is true only from the menu's download
     * item, which reports an existing copy instead of opening it.
     */
    public final void openCloud(QDCloud cloud, boolean isForward) {
        String saveFile = StoragePaths.cloudPath + cloud.getMd5() + AppUtil.getExtension(cloud.getName());
        File savePath = new File(saveFile);
        if (savePath.exists()) {
            if (savePath.length() == cloud.getSize()) {
                if(isForward){
                    QDUtil.showToast(context, R.string.cloud_downloaded_open);
                }else {
                    AppUtil.openFileWithTitle(context, saveFile, cloud.getName());
                }
            } else {
                cloud.setReadLength(savePath.length());
                openOrDownload(cloud);
            }
        } else {
            // The md5 is passed as the lookup key, matching how deleteListener removes records
            // with deleteTransByMd5.
            QDCloudFileTrans trans = QDCloudFileTransDao.getInstance().getTransById(cloud.getMd5());
            if (trans != null) {
                File file = new File(trans.getFilePath());
                if (file.exists()) {
                    if(isForward){
                        QDUtil.showToast(context, R.string.cloud_downloaded_open);
                    }else {
                        AppUtil.openFileWithTitle(context, file.getPath(), cloud.getName());
                    }
                } else {
                    openOrDownload(cloud);
                }
            } else {
                openOrDownload(cloud);
            }
        }
    }

    /**
     * Previews remotely when the name is a document type, the flag checked below is set and the
     * size is within the online limit; otherwise it checks download permission, stores a transfer
     * record and opens the download screen.
     */
    public final void openOrDownload(QDCloud cloud) {
        boolean readable = AppUtil.isDocumentFile(cloud.getName()) && AppUtil.hasCflag(1048576) && (cloud.getSize() <= AppUtil.getOfficeOnlineSizeLimit());
        if (readable) {
            ((QDBaseActivity) context).remotePreviewFile(cloud.getId());
        } else {
            // A nonzero power without bit value 1 blocks the download; 0 allows it.
            if (power != 0 && (power & 1) == 0) {
                QDUtil.showToast(context, R.string.cloud_no_permission_download);
                return;
            }
            // The record is inserted before the download screen starts and carries the md5 that
            // openCloud and deleteListener later look up.
            QDCloudFileTrans trans = new QDCloudFileTrans();
            trans.setFolderId(cloud.getpId());
            trans.setRootId(cloud.getRootId());
            trans.setName(cloud.getName());
            trans.setStatus(4);
            trans.setCreateTime(cloud.getCreateTime());
            trans.setCreateId(cloud.getCreateId());
            trans.setCreateName(cloud.getCreateName());
            trans.setDirection(0);
            trans.setSize(cloud.getSize());
            trans.setMd5(cloud.getMd5());
            QDCloudFileTransDao.getInstance().insertTrans(trans);
            Intent intent = new Intent(context, QDCloudFileDownloadActivity.class);
            intent.putExtra("cloud", cloud);
            intent.putExtra("power", power);
            startActivity(intent);
        }
    }

    /**
     * Every search result is treated as a file (type 3) with status 3. Every key read here must be
     * present, since JsonObject.get returns null for a missing key and the next call would then
     * throw.
     */
    public final QDCloud parseCloud(JsonObject object) {
        QDCloud cloud = new QDCloud();
        cloud.setType(3);
        cloud.setId(object.get("id").getAsString());
        cloud.setName(object.get("name").getAsString());
        cloud.setCreateName(object.get("create_uname").getAsString());
        cloud.setCreateId(object.get("create_uid").getAsString());
        cloud.setCreateTime(object.get("create_time").getAsLong());
        cloud.setRootId(object.get("root_id").getAsString());
        cloud.setpId(object.get("folder_id").getAsString());
        cloud.setStatus(3);
        cloud.setSize(object.get("size").getAsLong());
        cloud.setUrl(object.get("url_original").getAsString());
        cloud.setMd5(object.get("md5").getAsString());
        return cloud;
    }

    /**
     * Folders (type 2) get rename and delete; everything else also gets download and forward. A
     * click is matched by its label text rather than its index, so the order of the items can
     * change freely.
     */
    public final void showMenu(final QDCloud cloud) {
        final String[] weChatItems;
        if (cloud.getType() == 2) {
            weChatItems = new String[]{getResources().getString(R.string.cloud_rename),
                    getResources().getString(R.string.str_del)};
        } else {
            weChatItems = new String[]{getResources().getString(R.string.cloud_rename),
                    getResources().getString(R.string.cloud_download),
                    getResources().getString(R.string.str_forward),
                    getResources().getString(R.string.str_del)};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(cloud.getName());
        builder.setItems(weChatItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String clickText = weChatItems[which];
                if (clickText.equalsIgnoreCase(getResources().getString(R.string.cloud_rename))) {
                    // Rename and delete both need bit value 4 unless power is 0.
                    if(power != 0 && (power & 4) == 0){
                        QDUtil.showToast(context , R.string.cloud_no_permission_modify);
                        return;
                    }
                    Intent intent = new Intent(context, QDCloudSetNameActivity.class);
                    intent.putExtra("info", cloud.getName());
                    intent.putExtra("title", getResources().getString(R.string.cloud_rename));
                    intent.putExtra("isFile", cloud.getType() == 3);
                    // The result comes back to onActivityResult under request 141; isFile tells
                    // the name screen whether the item is a file.
                    startActivityForResult(intent, 141);
                } else if (clickText.equalsIgnoreCase(getResources().getString(R.string.str_del))) {
                    if(power != 0 && (power & 4) == 0){
                        QDUtil.showToast(context , R.string.cloud_no_permission_modify);
                        return;
                    }
                    // Deletion waits for the confirm button, which runs deleteListener on
                    // selectedIndex.
                    getWarnDialog().showDialog();
                }else if(clickText.equalsIgnoreCase(getResources().getString(R.string.str_forward))){
                    sendToContact(cloud);
                }else if(clickText.equalsIgnoreCase(getResources().getString(R.string.cloud_download))){
                    // isForward true makes openCloud report a complete local copy instead of
                    // opening it.
                    openCloud(cloud , true);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 141 returns the new name for the row the menu was shown for, which is renamed on the
        // server and then in the list.
        if (requestCode == 141 && resultCode == RESULT_OK && data != null) {
            final String name = data.getStringExtra("info");
            // selectedIndex still holds the row from the menu that started the rename.
            final QDCloud cloud = adapter.getItem(selectedIndex);
            QDResultCallBack callBack = new QDResultCallBack() {
                @Override
                public void onSuccess(Object o) {
                    getWaitingDialog().dismissDialog();
                    // The list row is renamed only after the server accepts the new name.
                    adapter.updateName(selectedIndex, name);
                }

                @Override
                public void onError(String e) {
                    getWaitingDialog().dismissDialog();
                    QDUtil.showToast(context, e);
                }
            };
            getWaitingDialog().showDialog();
            if (cloud.getType() == 2) {
                QDClient.getInstance().getCloudManager().renameFolder(cloud.getId(), name, callBack);
            } else if (cloud.getType() == 3) {
                QDClient.getInstance().getCloudManager().renameFile(cloud.getId(), name, callBack);
            }
        }
    }
}
