/*
 * Shows one level of a cloud drive and lets the user open, download, share, forward, rename,
 * delete, upload and create items there; the level can be the personal drive, the list of team
 * drives, a team drive root or a folder, chosen by intent extras. loadCloudList picks a request by
 * type, the person and company callbacks parse the JSON into QDCloud rows, and sortList orders
 * them by the current sortType before handing them to the adapter. Tapping a folder or team drive
 * opens another instance of this same activity with the needed extras, so a stack of these screens
 * forms the browsing path. A non-null message turns the screen into a save-destination picker, and
 * isMulti turns it into a file picker whose selection lives in the shared CloudSelection and is
 * sent as messages one at a time through handler. Every instance listens on EventBus for
 * "finishCloud", so one post of it closes the whole stack.
 */
package com.garvavan.teamwork.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDCloudFileTrans;
import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.command.response.QDResponseGMSG;
import com.eldanix.base.command.response.QDResponseMSG;
import com.eldanix.base.database.QDCloudFileTransDao;
import com.eldanix.base.http.QDCloudFileManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.manager.QDCloudManager;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCloudAdapter;
import com.garvavan.teamwork.entity.QDCloud;
import com.garvavan.teamwork.view.QDWarnDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CloudSelection;
import unnamed.PermissionHelper;
import org.greenrobot.eventbus.Subscribe;
import unnamed.ListUtil;
import unnamed.StoragePaths;
import unnamed.AppUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.runtime.Permission;
import org.greenrobot.eventbus.EventBus;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;

/**
 * Each screen is set up only from the extras read in onCreate (title, type, rootId, folderId,
 * power, message, isMulti), so a child screen knows only what the row click handler puts into its
 * intent.
 */
public class QDCloudDetailActivity extends QDBaseActivity
{
    /**
     * Shows the adapter's rows; taps on a row go to the list item click handler set in onCreate.
     */
    public ListView listView;

    /**
     * Registered as the list's empty view, so ListView shows or hides it depending on whether the
     * adapter has rows.
     */
    public ViewStub emptyViewStub;

    /**
     * Bottom bar holding selectedButton and sureButton; it is made visible only in multi-select
     * mode.
     */
    public View bottomView;

    /**
     * Opens QDCloudSelectedActivity with request code 100 to review the selection;
     * updateSelectionState enables it only while CloudSelection.selectedIds is non-empty.
     */
    public Button selectedButton;

    /**
     * Starts sending one message per selected file; updateSelectionState puts the selection count
     * in its label.
     */
    public Button sureButton;

    //0个人网盘，1团队网盘，2文件夹，3文件，4网盘根目录
    public int type;

    /**
     * Root id of the drive this screen belongs to: read from the extras, replaced by the
     * personal-cloud response when type is 0, passed to child folder screens, and used by folder
     * creation, upload and save calls.
     */
    public String rootId;

    /**
     * Permission bit mask for the current drive. A value of 0 passes every check; otherwise bit 1
     * allows download, bit 2 allows upload and folder creation, and bit 4 allows rename and
     * delete. For example, power 6 allows upload, rename and delete, but download is refused with
     * a toast.
     */
    public int power;

    /**
     * Folder being listed, and the parent for uploads, new folders and saves; it is null at a
     * drive root, in which case checkAndUpload sends an empty folder_id.
     */
    public String folderId;

    /**
     * Holds the rows that position and the md5-based upload updates refer to; refreshList and the
     * upload code change its list in place.
     */
    public QDCloudAdapter adapter;

    /**
     * Message whose attached file is being saved into the cloud. When it is non-null, rows are not
     * operable, the title shows a save action, the transfer button stays hidden and tapping a file
     * does nothing.
     */
    public QDMessage message;

    /**
     * Multi-select mode: tapping a file toggles its selection instead of opening it, and the right
     * title icon becomes a button that closes the whole stack.
     */
    public boolean isMulti;

    /**
     * Index into CloudSelection.selectedIds of the file whose message is being sent; sureButton
     * resets it to 0 and handler advances it after each send result.
     */
    public int sendIndex;

    /**
     * Current order used by sortList: 0 time descending, 1 time ascending, 2 size descending, 3
     * size ascending. It belongs to this instance only, so a child screen starts again at 0.
     */
    public int sortType = 0;

    /**
     * Adapter index of the row whose operation menu was opened last; rename and delete act on this
     * index after their dialogs return, so nothing may change it in between.
     */
    public int position;

    /**
     * Runs the sequential send loop: each send callback posts an empty message here, and
     * handleMessage either sends the next selected file or, after the last one, dismisses the
     * progress dialog and closes the stack. With 3 selected files, sendIndex becomes 1, 2 and then
     * 3 after the third result, which ends the loop.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Advanced for both success and failure results, so one failed send does not stop the
            // files after it.
            sendIndex++;
            if (sendIndex < CloudSelection.selectedIds.size()) {
                sendMessageAt();
            }
            else {
                getWaitingDialog().dismiss();
                EventBus.getDefault().post("finishCloud");
            }
        }
    };

    /**
     * Handles listings that have separate "folders" and "files" arrays: the personal drive (type
     * 0) as well as folders and team drive roots (types 2 and 4). Folders are parsed before files
     * and the combined list is then ordered by sortType before it is shown.
     */
    public QDResultCallBack<JsonObject> personCloudCallback = new QDResultCallBack<JsonObject>() {
        @Override
        public void onSuccess(JsonObject response) {
            getWaitingDialog().dismiss();

            List<QDCloud> cloudList = new ArrayList<>();
            // Both arrays must be present; a missing one makes the loops below fail on null.
            JsonArray folders = response.getAsJsonArray("folders");
            JsonArray files = response.getAsJsonArray("files");
            for (JsonElement json : folders) {
                JsonObject folder = json.getAsJsonObject();
                QDCloud cloud = parseFolderCloud(folder);
                cloudList.add(cloud);
            }

            for (JsonElement json : files) {
                JsonObject file = json.getAsJsonObject();
                QDCloud cloud = parseFileCloud(file);
                cloudList.add(cloud);
            }

            // Only the personal drive takes its root id and power from the response; other screens
            // keep the values that came in the extras.
            if (type == 0) {
                rootId = response.get("root").getAsJsonObject().get("id").getAsString();
                power = response.get("root").getAsJsonObject().get("power").getAsInt();
            }

            sortList(cloudList);
        }

        @Override
        public void onError(String error) {
            getWaitingDialog().dismiss();
            QDUtil.showToast(context, error);
        }
    };

    /**
     * Handles the team drive list (type 1): each element becomes a type-4 root row that carries
     * its own power. Rows are shown in response order, since this path does not call sortList.
     */
    public QDResultCallBack<JsonArray> companyCloudCallback = new QDResultCallBack<JsonArray>() {
        @Override
        public void onSuccess(JsonArray response) {
            getWaitingDialog().dismiss();
            List<QDCloud> cloudList = new ArrayList<>();
            for (JsonElement json : response) {
                JsonObject folder = json.getAsJsonObject();
                QDCloud cloud = parseCompanyCloud(folder);
                cloudList.add(cloud);
            }
            adapter.setList(cloudList);
        }

        @Override
        public void onError(String error) {
            getWaitingDialog().dismiss();
            QDUtil.showToast(context, error);
        }
    };

    /**
     * Adapter row callback, separate from the list item click: it records the row index in
     * position and opens the operation menu for that row.
     */
    public QDCloudAdapter.CloudItemListener itemClickListener = new QDCloudAdapter.CloudItemListener() {
        @Override
        public void onItemClick(int position, QDCloud cloud) {
            //多选模式下，点击文件起作用
            if (isMulti && cloud.getType() == 3) {
                // In multi-select mode a file row gets no menu here; folder rows still reach
                // showOperationDialog.
                return;
            }
            QDCloudDetailActivity.this.position = position;
            showOperationDialog(cloud);
        }
    };

    /**
     * Runs after the warn dialog is confirmed and acts on the row at position; folders and files
     * are removed through different cloud manager calls that share one callback.
     */
    public QDWarnDialog.DeleteConfirmListener deleteListener = new QDWarnDialog.DeleteConfirmListener() {
        @Override
        public void onSure() {
            final QDCloud cloud = adapter.getItem(position);
            QDResultCallBack callBack = new QDResultCallBack() {
                @Override
                public void onSuccess(Object response) {
                    getWaitingDialog().dismiss();
                    // On success the row leaves the adapter; for a file, the cached copy at the
                    // same md5-plus-extension path that openCloudFile checks is deleted and its
                    // transfer record is removed, so opening the file again will not find old
                    // local data.
                    adapter.removeItem(position);
                    if (cloud.getType() == 3) {
                        String path = StoragePaths.cacheDir +
                                cloud.getMd5() + AppUtil.getExtension(cloud.getName());
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                        QDCloudFileTransDao.getInstance().deleteTransByMd5(cloud.getMd5());
                    }
                }

                @Override
                public void onError(String error) {
                    getWaitingDialog().dismiss();
                    QDUtil.showToast(context, error);
                }
            };
            getWaitingDialog().show();
            if (cloud.getType() == 2) {
                QDClient.getInstance().getCloudManager().deleteFolder(cloud.getId(), callBack);
            }
            else if (cloud.getType() == 3) {
                QDClient.getInstance().getCloudManager().deleteFile(cloud.getId(), callBack);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout ids below (search view, list, empty stub, bottom bar, float button) must
        // exist in this layout.
        setContentView(R.layout.activity_group_member_list);
        initTitleView();
        viewSearch = findViewById(R.id.view_search);
        listView = findViewById(R.id.lv_list);
        emptyViewStub = findViewById(R.id.view_stub);
        bottomView= findViewById(R.id.view_bottom);
        selectedButton = bottomView.findViewById(R.id.btn_selected);
        sureButton = bottomView.findViewById(R.id.btn_sure);
        listView.setEmptyView(emptyViewStub);
        // Starts visible; once it is the empty view, ListView switches it off whenever the adapter
        // has rows.
        emptyViewStub.setVisibility(View.VISIBLE);
        tvTitleBack.setText(getIntent().getStringExtra("title"));
        type = getIntent().getIntExtra("type", 0);
        rootId = getIntent().getStringExtra("rootId");
        folderId = getIntent().getStringExtra("folderId");
        power = getIntent().getIntExtra("power", 0);
        message = getIntent().getParcelableExtra("message");
        isMulti = getIntent().getBooleanExtra("isMulti", false);

        adapter = new QDCloudAdapter(context);
        // Outside save mode the transfer-list button is shown; in save mode the adapter is told to
        // hide row operations.
        if (message == null) {
            findViewById(R.id.float_button).setVisibility(View.VISIBLE);
        }
        else {
            adapter.setOperable(false);
        }
        // Multi-select shows the bottom bar and sets its buttons from the shared selection, which
        // may already hold files chosen on parent screens.
        if (isMulti) {
            bottomView.setVisibility(View.VISIBLE);
            findViewById(R.id.float_button).setVisibility(View.GONE);
            updateSelectionState();
        }
        adapter.setCloudItemListener(itemClickListener);
        adapter.setMulti(isMulti);
        listView.setAdapter(adapter);
        ivTitleRight.setImageResource(R.mipmap.ic_add);
        ivTitleFunc.setImageResource(R.drawable.ic_sort);
        // Sort and add icons are shown for the personal drive, folders and team drive roots
        // outside save mode; the team drive list (type 1) gets neither.
        if (type != 1 && message == null) {
            ivTitleFunc.setVisibility(View.VISIBLE);
            ivTitleRight.setVisibility(View.VISIBLE);
        }

        // In save mode the right title text becomes the save action handled by saveToCloud2.
        if (message != null) {
            tvTitleRight.setText(R.string.str_save);
            tvTitleRight.setVisibility(View.VISIBLE);
        }

        // Multi-select overrides the choices above: sorting is hidden and the right icon is turned
        // into a white close icon.
        if (isMulti) {
            ivTitleFunc.setVisibility(View.GONE);
            ivTitleRight.setVisibility(View.VISIBLE);
            ivTitleRight.setImageResource(R.mipmap.ic_clock_close);
            ivTitleRight.setColorFilter(Color.WHITE);
        }
        // Loading starts here and its callbacks fill the adapter, which has to be attached to the
        // list by this point.
        loadCloudList();
        // One warn dialog serves every delete on this screen; confirming it runs deleteListener on
        // the row at position.
        getWarnDialog().setCancelable(true);
        getWarnDialog().setContent(R.string.is_del);
        getWarnDialog().setOnSureListener(deleteListener);
        ivTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // The same icon closes the whole picker stack in multi-select mode and opens the
                // add popup otherwise.
                if (isMulti) {
                    EventBus.getDefault().post("finishCloud");
                }
                else {
                    showAddPopup();
                }
            }
        });

        ivTitleFunc.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                showSortPopup();
            }
        });

        findViewById(R.id.float_button).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                startActivity(new Intent(context, QDCloudTransActivity.class));
            }
        });

        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                saveToCloud2();
            }
        });

        // Resets the index and sends the first selected file; handler carries the loop on after
        // each result.
        sureButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                getWaitingDialog().show();
                sendIndex = 0;
                sendMessageAt();
            }
        });

        selectedButton.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // Request code 100 is handled in onActivityResult, which refreshes the buttons and
                // row marks after the selection may have changed.
                startActivityForResult(new Intent(context, QDCloudSelectedActivity.class), 100);
            }
        });

        // Row tap: folders (2) and team drive roots (4) open a child screen; files (3) toggle
        // selection in multi-select mode, open outside save mode and do nothing in save mode.
        listView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> adapterView, View view, int position, long l) {
                QDCloud cloud = adapter.getItem(position);
                Intent intent = new Intent(context, QDCloudDetailActivity.class);
                intent.putExtra("title", cloud.getName());
                intent.putExtra("isMulti", isMulti);
                switch (cloud.getType()) {
                    case 2:
                        // A folder child keeps this screen's root id, power and message and lists
                        // the tapped folder.
                        intent.putExtra("rootId", rootId);
                        intent.putExtra("power", power);
                        intent.putExtra("type", 2);
                        intent.putExtra("folderId", cloud.getId());
                        intent.putExtra("message", message);
                        startActivity(intent);
                        break;
                    case 3:
                        if (isMulti) {
                            // Selection is keyed by file id, so tapping a selected file removes it
                            // and tapping it again adds it back.
                            if (CloudSelection.selectedIds.contains(cloud.getId())) {
                                CloudSelection.removeSelected(cloud);
                            }
                            else {
                                CloudSelection.addSelected(cloud);
                            }
                            updateSelectionState();
                            adapter.notifyDataSetChanged();
                            // Returns right after the toggle so the file is not opened in
                            // multi-select mode.
                            return;
                        }

                        if (message == null) {
                            openFile(cloud);
                        }
                        break;
                    case 4:
                        // A team drive root starts a new root with the drive's own id and power
                        // and no folder id.
                        intent.putExtra("rootId", cloud.getId());
                        intent.putExtra("power", cloud.getPower());
                        intent.putExtra("type", 4);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        break;
                }
            }
        });

        viewSearch.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The search screen receives only power, not the current root or folder.
                Intent intent = new Intent(context, QDSearchCloudFileActivity.class);
                intent.putExtra("power", power);
                startActivity(intent);
            }
        });
        // Registered last so onFinishActivity can close this screen; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers every posted String here, including "updateRecentData"; only
     * "finishCloud", compared ignoring case, closes the screen. Because every instance of this
     * screen is registered, one post closes them all.
     */
    @Subscribe
    public void onFinishActivity(String event) {
        if (event.equalsIgnoreCase("finishCloud")) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 104 is a file picked for upload, 140 a new folder name, 141 a new name
        // for the row at position.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 104:
                    checkAndUpload(data.getStringExtra("filePath"));
                    break;
                case 140:
                    createFolder2(data.getStringExtra("info"));
                    break;
                case 141:
                    renameItem(data.getStringExtra("info"));
                    break;
            }
        }

        // Code 147 is the return from the permission settings dialog; it is checked outside the
        // data block so it runs even with no data, and it reopens the file picker.
        if (resultCode == RESULT_OK && requestCode == 147) {
            startActivityForResult(new Intent(context, QDFilesActivity.class), 104);
        }

        // Code 100 returns from the selected-items screen, where the shared selection may have
        // changed, so buttons and row marks are refreshed.
        if (resultCode == RESULT_OK && requestCode == 100) {
            updateSelectionState();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a popup under the right title icon with upload and new-folder entries and dims the
     * window to 0.8 until the popup is dismissed.
     */
    public final void showAddPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_popup_cloud_add, null);
        final PopupWindow popup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        LinearLayout llUpload = view.findViewById(R.id.ll_upload_file);
        LinearLayout llCreateFolder = view.findViewById(R.id.ll_create_folder);
        llUpload.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Upload needs power 0 or bit 2; for example power 4 gets the no-permission toast.
                if (power == 0 || (power & 2) > 0) {
                    // 检查Android 11+的所有文件访问权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            // 直接打开设置页面
                            PermissionHelper.openAllFilesAccessSettings(context);
                            return;
                        }
                    }

                    // 检查权限并跳转到文件选择页面
                    PermissionHelper.requestStoragePermission(context, new QDResultCallBack() {
                        @Override
                        public void onSuccess(Object response) {
                            startActivityForResult(new Intent(context, QDFilesActivity.class), 104);
                        }

                        @Override
                        public void onError(String error) {
                            PermissionHelper.showPermissionSettingsDialog(
                                    context, 147,
                                    "文件存储", Permission.Group.STORAGE);
                        }
                    });
                } else {
                    QDUtil.showToast(context, R.string.cloud_no_permission_upload);
                }
                popup.dismiss();
            }
        });

        llCreateFolder.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Folder creation uses the same bit-2 check as upload; the chosen name comes back
                // with code 140.
                if (power == 0 || (power & 2) > 0) {
                    startActivityForResult(new Intent(context, QDCloudSetNameActivity.class), 140);
                }
                else {
                    QDUtil.showToast(context, R.string.cloud_no_permission_create);
                }
                popup.dismiss();
            }
        });
        popup.setTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves every touch to the popup's normal handling.
                return false;
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full window opacity whichever way the popup closes.
                backgroundAlpha(1f);
            }
        });
        // An empty background drawable is set so the focusable popup can be dismissed by touching
        // outside it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(ivTitleRight);
        backgroundAlpha(0.8f);
    }

    /**
     * Opens the sort popup under the function icon, marks the current order, and re-sorts only
     * when a different order is chosen.
     */
    public final void showSortPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_popup_cloud_sort, null);
        final PopupWindow sortPopup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        LinearLayout llTimeDesc = view.findViewById(R.id.ll_time_desc);
        LinearLayout llTimeAsc = view.findViewById(R.id.ll_time_asc);
        LinearLayout llSizeDesc = view.findViewById(R.id.ll_size_desc);
        LinearLayout llSizeAsc = view.findViewById(R.id.ll_size_asc);
        ImageView ivTimeDesc = view.findViewById(R.id.iv_time_desc);
        ImageView ivTimeAsc = view.findViewById(R.id.iv_time_asc);
        ImageView ivSizeDesc = view.findViewById(R.id.iv_size_desc);
        ImageView ivSizeAsc = view.findViewById(R.id.iv_size_asc);

        // Makes visible the tick of the current sortType; a value outside 0 to 3 marks none.
        switch (sortType) {
            case 0:
                ivTimeDesc.setVisibility(View.VISIBLE);
                break;
            case 1:
                ivTimeAsc.setVisibility(View.VISIBLE);
                break;
            case 2:
                ivSizeDesc.setVisibility(View.VISIBLE);
                break;
            case 3:
                ivSizeAsc.setVisibility(View.VISIBLE);
                break;
        }
        llTimeDesc.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Picking the order already in use only closes the popup, without sorting again.
                if (sortType != 0) {
                    sortType = 0;
                    refreshList();
                }
                sortPopup.dismiss();
            }
        });

        llTimeAsc.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (sortType != 1) {
                    sortType = 1;
                    refreshList();
                }
                sortPopup.dismiss();
            }
        });

        llSizeDesc.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (sortType != 2) {
                    sortType = 2;
                    refreshList();
                }
                sortPopup.dismiss();
            }
        });

        llSizeAsc.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (sortType != 3) {
                    sortType = 3;
                    refreshList();
                }
                sortPopup.dismiss();
            }
        });

        sortPopup.setTouchable(true);
        sortPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        sortPopup.setBackgroundDrawable(new BitmapDrawable());
        sortPopup.showAsDropDown(ivTitleFunc);
        backgroundAlpha(0.8f);
    }

    /**
     * Re-sorts the rows already in the adapter and sets them again, without reloading from the
     * server.
     */
    public final void refreshList() {
        List<QDCloud> cloudList = adapter.getList();
        sortList(cloudList);
    }

    /**
     * Resets both bottom buttons to disabled gray, then enables them when anything is selected and
     * puts the count in the sure label; for 3 selected files the label is select_sure formatted
     * with "3". It ends by giving the selected ids to the adapter so rows show their marks.
     */
    public final void updateSelectionState() {
        sureButton.setEnabled(false);
        selectedButton.setEnabled(false);
        sureButton.setBackgroundResource(R.drawable.bg_gray_stroke_round_8dp);
        selectedButton.setBackgroundResource(R.drawable.bg_gray_stroke_round_8dp);
        sureButton.setText(R.string.str_sure);
        sureButton.setTextColor(Color.parseColor("#B8B8B8"));
        selectedButton.setTextColor(Color.parseColor("#B8B8B8"));
        if (CloudSelection.selectedIds.size() > 0) {
            selectedButton.setEnabled(true);
            sureButton.setEnabled(true);
            sureButton.setTextColor(Color.WHITE);
            selectedButton.setTextColor(Color.parseColor("#333333"));
            sureButton.setText(getString(R.string.select_sure,
                    String.valueOf(CloudSelection.selectedIds.size())));
            sureButton.setBackgroundResource(R.drawable.bg_blue_round_8dp);
        }
        adapter.setSelectedIds(CloudSelection.selectedIds);
    }

    /**
     * Folders get rename and delete; every other row gets share, rename, download, forward and
     * delete. The choice is matched by comparing the label with the string resource ignoring case,
     * so menu entries and the checks below must use the same resources.
     */
    public final void showOperationDialog(final QDCloud cloud) {
        String[] operations;
        if (cloud.getType() == 2) {
            operations = new String[]{getResources().getString(R.string.cloud_rename),
                    getResources().getString(R.string.str_del)};
        }
        else {
            operations = new String[]{
                    getResources().getString(R.string.str_share),
                    getResources().getString(R.string.cloud_rename),
                    getResources().getString(R.string.cloud_download),
                    getResources().getString(R.string.str_forward),
                    getResources().getString(R.string.str_del)};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(cloud.getName());
        builder.setItems(operations, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                String operation = operations[index];
                if (operation.equalsIgnoreCase(getResources().getString(R.string.cloud_rename))) {
                    // Rename and delete both need power 0 or bit 4; the rename screen returns the
                    // new name with code 141.
                    if (power == 0 || (power & 4) > 0) {
                        Intent intent = new Intent(context, QDCloudSetNameActivity.class);
                        intent.putExtra("info", cloud.getName());
                        intent.putExtra("title", getResources().getString(R.string.cloud_rename));
                        intent.putExtra("isFile", cloud.getType() == 3);
                        startActivityForResult(intent, 141);
                    }
                    else {
                        QDUtil.showToast(context, R.string.cloud_no_permission_modify);
                    }
                }
                else if (operation.equalsIgnoreCase(getResources().getString(R.string.str_del))) {
                    if (power == 0 || (power & 4) > 0) {
                        // The warn dialog's confirm runs deleteListener, which reads the row at
                        // position set when this menu opened.
                        getWarnDialog().show();
                    }
                    else {
                        QDUtil.showToast(context, R.string.cloud_no_permission_modify);
                    }
                }
                else if (operation.equalsIgnoreCase(getResources().getString(R.string.str_forward))) {
                    forwardToContact(cloud);
                }
                else if (operation.equalsIgnoreCase(getResources().getString(R.string.cloud_download))) {
                    // Download passes true, so a file already on the device only gets a toast
                    // instead of being opened.
                    openCloudFile(cloud, true);
                }
                else if (operation.equalsIgnoreCase(getResources().getString(R.string.str_share))) {
                    openShareActivity(cloud);
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a new file message, separate from the message field, whose file info is the JSON of a
     * QDFileBody with the cloud id, name, size and url. Its subject is the third entry of
     * chat_msg_subject, and it is handed to the contact picker with selectMode 1003.
     */
    public final void forwardToContact(QDCloud cloud) {
        QDMessage message = new QDMessage();
        QDFileBody body = new QDFileBody();
        body.setId(cloud.getId());
        body.setName(cloud.getName());
        body.setSize(cloud.getSize());
        body.setUrl(cloud.getUrl());
        message.setFileInfo(QDGson.getGson().toJson(body));
        message.setType("file");

        String[] subjects = context.getResources().getStringArray(R.array.chat_msg_subject);
        message.setSubject(subjects[2]);

        Intent intent = new Intent(context, QDSelectContactActivity.class);
        intent.putExtra("selectMode", 1003);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    public final void openFile(QDCloud cloud) {
        openCloudFile(cloud, false);
    }

    /**
     * Records the file as recent, then looks for a local copy before downloading. A cached file
     * whose length equals the cloud size is opened (or, when isLocal is true, a toast says it is
     * already downloaded); a shorter one passes its length as read length to downloadFile. For
     * example, size 5000 with 2000 bytes cached sets readLength 2000 and downloads.
     */
    public final void openCloudFile(final QDCloud cloud, boolean isLocal) {
        QDCloudManager.getInstance().addRecentFile(cloud.getId(), cloud.getRootId(), cloud.getpId());
        EventBus.getDefault().post("updateRecentData");
        String path = StoragePaths.cacheDir +
                cloud.getMd5() + AppUtil.getExtension(cloud.getName());
        File file = new File(path);
        if (file.exists()) {
            if (file.length() == cloud.getSize()) {
                if (isLocal) {
                    QDUtil.showToast(context, R.string.cloud_downloaded_open);
                }
                else {
                    //文件已经下载, 打开文件
                    AppUtil.openFileWithTitle(context, path, cloud.getName());
                }
            }
            else {
                cloud.setReadLength(file.length());
                downloadFile(cloud);
            }
        }
        else {
            // With no cache file, a transfer record found by md5 whose file still exists is used
            // instead; without one, the file is downloaded.
            QDCloudFileTrans trans = QDCloudFileTransDao.getInstance().getTransById(cloud.getMd5());
            if (trans != null) {
                File tmpFile = new File(trans.getFilePath());
                if (tmpFile.exists()) {
                    if (isLocal) {
                        QDUtil.showToast(context, R.string.cloud_downloaded_open);
                    }
                    else {
                        AppUtil.openFile(context, trans.getFilePath());
                    }
                }
                else {
                    downloadFile(cloud);
                }
            }
            else {
                downloadFile(cloud);
            }
        }
    }

    /**
     * Some documents are previewed remotely instead of downloaded: when the name is a document
     * type, the flag 1024 * 1024 is set and the size is within the online limit. Otherwise, with
     * power 0 or bit 1, a transfer record (direction 0, status 4) is inserted and the download
     * screen is started with the cloud and power.
     */
    public final void downloadFile(QDCloud cloud) {
        if (AppUtil.isDocumentFile(cloud.getName()) && AppUtil.hasCflag(1024 * 1024)) {
            if (cloud.getSize() <= AppUtil.getOfficeOnlineSizeLimit()) {
                ((QDBaseActivity) context).remotePreviewFile(cloud.getId());
                return;
            }
        }
        if (power == 0 || (power & 1) > 0) {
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
        else {
            QDUtil.showToast(context, R.string.cloud_no_permission_download);
        }
    }

    public final void openShareActivity(QDCloud cloud) {
        Intent intent = new Intent(context, QDCloudShareActivity.class);
        intent.putExtra("cloud", cloud);
        startActivity(intent);
    }

    /**
     * Shows the waiting dialog and starts the request for this type; each callback dismisses it.
     * Types 2 and 4 share the folder listing with rootId and folderId, which is null at a team
     * drive root.
     */
    public final void loadCloudList() {
        getWaitingDialog().show();
        switch (type) {
            case 0:
                QDClient.getInstance().getCloudManager().getPersonCloud(personCloudCallback);
                break;
            case 1:
                QDClient.getInstance().getCloudManager().getCompanyCloud(companyCloudCallback);
                break;
            case 2:
            case 4:
                QDClient.getInstance().getCloudManager().getFolderList(rootId, folderId, 1, personCloudCallback);
                break;
            default:
                break;
        }
    }

    /**
     * Sorts the given list in place with ListUtil and then sets it on the adapter, so a caller
     * passing the adapter's own list sees it reordered.
     */
    public final void sortList(List<QDCloud> cloudList) {
        switch (sortType) {
            case 0: // 时间倒序
                ListUtil.sortByTimeDesc(cloudList);
                adapter.setList(cloudList);
                break;
            case 1: // 时间升序
                ListUtil.sortByTimeAsc(cloudList);
                adapter.setList(cloudList);
                break;
            case 2: // 大小倒序
                ListUtil.sortBySizeDesc(cloudList);
                adapter.setList(cloudList);
                break;
            case 3: // 大小升序
                ListUtil.sortBySizeAsc(cloudList);
                adapter.setList(cloudList);
                break;
        }
    }

    /**
     * Builds a type-2 folder row. The parent id comes from "pid" and is replaced by "folder_id"
     * when both are present; a missing required key makes get return null, and the chained
     * getAsString call then fails. Used for listings and for the createFolder response.
     */
    public final QDCloud parseFolderCloud(JsonObject folder) {
        QDCloud cloud = new QDCloud();
        cloud.setType(2);
        cloud.setId(folder.get("id").getAsString());
        cloud.setName(folder.get("name").getAsString());
        cloud.setCreateName(folder.get("create_uname").getAsString());
        cloud.setCreateId(folder.get("create_uid").getAsString());
        cloud.setCreateTime(folder.get("create_time").getAsLong());
        cloud.setRootId(folder.get("root_id").getAsString());
        if (folder.has("pid")) {
            cloud.setpId(folder.get("pid").getAsString());
        }
        if (folder.has("folder_id")) {
            cloud.setpId(folder.get("folder_id").getAsString());
        }
        return cloud;
    }

    /**
     * Builds a type-3 file row with status 3, size, original url and md5; every key read here must
     * be present. Used for listings and for the checkFileIsInRemote response.
     */
    public final QDCloud parseFileCloud(JsonObject file) {
        QDCloud cloud = new QDCloud();
        cloud.setType(3);
        cloud.setId(file.get("id").getAsString());
        cloud.setName(file.get("name").getAsString());
        cloud.setCreateName(file.get("create_uname").getAsString());
        cloud.setCreateId(file.get("create_uid").getAsString());
        cloud.setCreateTime(file.get("create_time").getAsLong());
        cloud.setRootId(file.get("root_id").getAsString());
        cloud.setpId(file.get("folder_id").getAsString());
        cloud.setStatus(3);
        cloud.setSize(file.get("size").getAsLong());
        cloud.setUrl(file.get("url_original").getAsString());
        cloud.setMd5(file.get("md5").getAsString());
        return cloud;
    }

    /**
     * Builds a type-4 team drive root row from id, name and power only; it has no md5, size or
     * times.
     */
    public final QDCloud parseCompanyCloud(JsonObject json) {
        QDCloud cloud = new QDCloud();
        cloud.setType(4);
        cloud.setId(json.get("id").getAsString());
        cloud.setName(json.get("name").getAsString());
        cloud.setPower(json.get("power").getAsInt());
        return cloud;
    }

    /**
     * Renames the row at position through the folder or file rename call; on success only the
     * adapter name at that index is updated.
     */
    public final void renameItem(final String name) {
        final QDCloud cloud = adapter.getItem(position);
        QDResultCallBack callBack = new QDResultCallBack() {
            @Override
            public void onSuccess(Object response) {
                getWaitingDialog().dismiss();
                adapter.updateName(position, name);
            }

            @Override
            public void onError(String error) {
                getWaitingDialog().dismiss();
                QDUtil.showToast(context, error);
            }
        };
        getWaitingDialog().show();
        if (cloud.getType() == 2) {
            QDClient.getInstance().getCloudManager().renameFolder(cloud.getId(), name, callBack);
        }
        else if (cloud.getType() == 3) {
            QDClient.getInstance().getCloudManager().renameFile(cloud.getId(), name, callBack);
        }
    }

    public final void createFolder2(String name) {
        // The new folder is created under the current root and folder, and the response row is
        // added through addItem without going through sortList.
        QDClient.getInstance().getCloudManager().createFolder(rootId, folderId, name, new QDResultCallBack<JsonObject>() {
            @Override
            public void onSuccess(JsonObject response) {
                adapter.addItem(parseFolderCloud(response));
            }

            @Override
            public void onError(String error) {
                QDUtil.showToast(context, error);
            }
        });
    }

    /**
     * Decodes the message's file info JSON as a QDFileBody and saves the file by url into the
     * current root and folder; success closes the whole stack. The save text is shown only when
     * message is set, which the decoding depends on.
     */
    public final void saveToCloud2() {
        getWaitingDialog().show();
        QDFileBody body = QDGson.getGson().fromJson(message.getFileInfo(), QDFileBody.class);
        QDClient.getInstance().getCloudManager().saveToCloud(rootId, folderId, body.getName(),
                body.getSize(), body.getUrl(), new QDResultCallBack() {
                    @Override
                    public void onSuccess(Object response) {
                        getWaitingDialog().dismiss();
                        QDUtil.showToast(context, R.string.save_to_cloud_success);
                        EventBus.getDefault().post("finishCloud");
                    }

                    @Override
                    public void onError(String error) {
                        getWaitingDialog().dismiss();
                        QDUtil.showToast(context, error);
                    }
                });
    }

    /**
     * Sends the selected file at sendIndex as a message and reports back to handler. The progress
     * text shows the 1-based position, so sendIndex 0 of 3 selections shows "1" and "3". groupMode
     * chooses the group send call.
     */
    public final void sendMessageAt() {
        getWaitingDialog().updateMessage(getString(R.string.sending_message_list,
                String.valueOf((sendIndex + 1)),
                String.valueOf(CloudSelection.selectedIds.size())));
        final QDMessage message = CloudSelection.buildMessage(context, sendIndex);
        QDResultCallBack resultCallBack = new QDResultCallBack() {
            @Override
            public void onSuccess(Object response) {
                position++;
                // On success the server's time and number are copied into the message, along with
                // the cid for a direct message, status becomes 1 and the message is posted on
                // EventBus.
                if (response instanceof QDResponseGMSG) {
                    QDResponseGMSG gmsg = (QDResponseGMSG) response;
                    message.setCreateTime(gmsg.getCreateDate());
                    message.setMsgNum(gmsg.getMsgNum());
                    message.setStatus(1);
                }
                else if (response instanceof QDResponseMSG) {
                    QDResponseMSG msg = (QDResponseMSG) response;
                    message.setCid(msg.getCid());
                    message.setCreateTime(msg.getSendDate());
                    message.setMsgNum(msg.getMsgNum());
                    message.setStatus(1);
                }
                else {
                    message.setStatus(1);
                }
                EventBus.getDefault().post(message);
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(String error) {
                // On failure the status becomes 2 and the message is not posted, but the loop
                // still continues through handler.
                message.setStatus(2);
                handler.sendEmptyMessage(0);
            }
        };

        if (CloudSelection.groupMode) {
            QDClient.getInstance().sendGMessage(message, resultCallBack);
        }
        else {
            QDClient.getInstance().sendMessage(message, resultCallBack);
        }
    }

    /**
     * Hashes the local file and asks the server whether it already has it in this folder. Success
     * returns the existing file row, which is recorded as recent and added unless a file row here
     * has the same md5. Any error, including the file not being found, falls back to
     * uploadLocalFile.
     */
    public final void checkAndUpload(String filePath) {
        final File file = new File(filePath);
        final String finalFilePath = filePath;

        // 构建参数Map
        Map<String, String> params = new HashMap<>();
        params.put("root_id", rootId);
        // A missing folder id is sent as an empty string, not omitted.
        if (TextUtils.isEmpty(folderId)) {
            params.put("folder_id", "");
        } else {
            params.put("folder_id", folderId);
        }
        params.put("md5", AppUtil.getFileMd5(file));
        params.put("name", file.getName());
        params.put("size", String.valueOf(file.length()));

        // 检查服务端是否已有该文件，没有则上传
        QDClient.getInstance().getCloudManager().checkFileIsInRemote(params, new QDResultCallBack<JsonObject>() {
            @Override
            public void onSuccess(JsonObject response) {
                // 解析响应数据
                List<QDCloud> cloudList = adapter.getList();
                QDCloud cloud = parseFileCloud(response);
                QDCloudManager.getInstance().addRecentFile(cloud.getId(), cloud.getRootId(), cloud.getpId());
                EventBus.getDefault().post("updateRecentData");

                boolean isTransInList = false;
                // Duplicates are found by md5 among file rows only, so a file with a new name but
                // the same content counts as present.
                for (QDCloud cloudTmp : cloudList) {
                    if (cloudTmp.getType() == 3) {
                        if (cloudTmp.getMd5().equals(cloud.getMd5())) {
                            isTransInList = true;
                            break;
                        }
                    }
                }

                if (isTransInList) {
                    QDUtil.showToast(context, R.string.file_has_exist);
                } else {
                    cloudList.add(cloud);
                    sortList(cloudList);
                }
            }

            @Override
            public void onError(String error) {
                uploadLocalFile(finalFilePath);
            }
        });
    }

    /**
     * Adds a placeholder file row (status 0, create time in seconds) for the upload and re-sorts,
     * then records the transfer and uploads by size. The placeholder is found later by md5 when
     * its status is updated.
     */
    public final void uploadLocalFile(String filePath) {
        File file = new File(filePath);
        QDCloud cloud = new QDCloud();
        cloud.setType(3);
        cloud.setStatus(0);
        cloud.setMd5(AppUtil.getFileMd5(file));
        cloud.setName(file.getName());
        cloud.setRootId(rootId);
        cloud.setpId(folderId);
        cloud.setCreateId(QDLoginInfo.getInstance().getUserId());
        cloud.setCreateName(QDLoginInfo.getInstance().getUserName());
        cloud.setSize(file.length());
        cloud.setCreateTime(System.currentTimeMillis() / 1000);
        adapter.getList().add(0, cloud);
        refreshList();

        // A transfer record already stored for this md5 is reused, so its chunk count carries
        // over; otherwise a new one is made with direction 1, status 0 and the local path.
        // insertTrans is called in both cases.
        QDCloudFileTrans trans = QDCloudFileTransDao.getInstance().getTransById(cloud.getMd5());
        if (trans == null) {
            trans = new QDCloudFileTrans();
            trans.setMd5(cloud.getMd5());
            trans.setCreateTime(cloud.getCreateTime());
            trans.setName(cloud.getName());
            trans.setSize(cloud.getSize());
            trans.setDirection(1);
            trans.setCreateId(cloud.getCreateId());
            trans.setCreateName(cloud.getCreateName());
            trans.setStatus(0);
            trans.setRootId(rootId);
            trans.setFolderId(folderId);
            trans.setFilePath(file.getPath());
        }
        QDCloudFileTransDao.getInstance().insertTrans(trans);

        // 不超过1MB整体上传，否则分片上传
        if (file.length() <= 1048576L) {
            uploadFile2(file, cloud.getMd5());
        } else {
            // Starts from the chunk after the stored one; for example, a record whose chunk is 2
            // sends chunk 3.
            uploadChunkFile2(file, cloud, trans.getChunk() + 1);
        }
    }

    public final void uploadFile2(File file, String md5) {
        final String md5Final = md5;

        // On success, the placeholder matched by md5 gets status 2 and the server id and url, and
        // the file is recorded as recent.
        QDCloudFileManager.getInstance().uploadFile(rootId, folderId, md5, file, new QDFileCallBack<JsonObject>() {
            @Override
            public void onUploadSuccess(JsonObject response) {
                adapter.updateUploadStatus(md5Final, 2, response.get("id").getAsString(), response.get("url_original").getAsString());
                QDCloudManager.getInstance().addRecentFile(response.get("id").getAsString(), rootId, folderId);
                EventBus.getDefault().post("updateRecentData");
            }

            @Override
            public void onUploadFailed(String error) {
                // A failed upload marks the placeholder row as failed by md5; progress reports are
                // ignored.
                adapter.setUploadFailed(md5Final);
            }

            @Override
            public void onUploading(String fileName, int percentage) {
            }
        });
    }

    /**
     * Sends the chunk at the given index, keyed by md5 and root; success goes on to the merge and
     * failure marks the placeholder row as failed.
     */
    public final void uploadChunkFile2(File file, QDCloud cloud, int index) {
        final QDCloud cloudFinal = cloud;

        QDCloudFileManager.getInstance().uploadChunkFile(cloud.getMd5(), rootId, file, index, new QDFileCallBack() {
            @Override
            public void onUploadSuccess(Object response) {
                mergeChunkFile2(cloudFinal);
            }

            @Override
            public void onUploadFailed(String error) {
                adapter.setUploadFailed(cloudFinal.getMd5());
            }

            @Override
            public void onUploading(String fileName, int percentage) {
            }
        });
    }

    /**
     * Asks the server to merge the chunks using the placeholder's root, parent, name, md5 and
     * size. Success updates the row as uploadFile2 does, with status 2, server id and url, and
     * records it as recent; failure shows the error and marks the row as failed.
     */
    public final void mergeChunkFile2(QDCloud cloud) {
        QDClient.getInstance().getCloudManager().mergeChunkFile(cloud.getRootId(), cloud.getpId(),
                cloud.getName(), cloud.getMd5(), cloud.getSize(), new QDResultCallBack<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        adapter.updateUploadStatus(cloud.getMd5(), 2, response.get("id").getAsString(), response.get("url_original").getAsString());
                        QDCloudManager.getInstance().addRecentFile(response.get("id").getAsString(), cloud.getRootId(), cloud.getpId());
                        EventBus.getDefault().post("updateRecentData");
                    }

                    @Override
                    public void onError(String error) {
                        QDUtil.showToast(context, error);
                        adapter.setUploadFailed(cloud.getMd5());
                    }
                });
    }

}
