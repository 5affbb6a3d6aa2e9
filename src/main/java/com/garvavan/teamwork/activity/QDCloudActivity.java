/*
 * Shows the cloud home screen: entry buttons to the transfer list, share list, personal and
 * company folders and search, plus a paged grid of recently touched files grouped by day. When no
 * "message" extra is given, loadRecentFiles fetches 20 records per page. toDisplayList then turns
 * the accumulated JSON into date rows, at most four image tiles per day, and the day's other
 * files. It also fills cloudsByDate, which openAllPics and openPreview read later. EventBus
 * strings either close the screen or mark the list for a reload on the next resume.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;

import com.eldanix.base.bean.QDCloudFileTrans;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDCloudFileTransDao;
import com.eldanix.base.manager.QDCloudManager;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDCloudRecentAdapter;
import com.garvavan.teamwork.entity.QDCloud;
import com.garvavan.teamwork.view.EmptyRecyclerView;
import com.garvavan.teamwork.widget.GridDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import com.google.gson.JsonObject;
import unnamed.MultiClickListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import unnamed.StoragePaths;
import org.greenrobot.eventbus.Subscribe;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import org.greenrobot.eventbus.EventBus;

public class QDCloudActivity extends QDBaseActivity {

    public SmartRefreshLayout refreshLayout;
    public Group groupView;
    public EmptyRecyclerView recyclerView;
    public ViewStub emptyView;
    public QDCloudRecentAdapter recentAdapter;
    /**
     * Maps a yyyy-MM-dd day to every image of that day, not only the four shown. It is only
     * written, never cleared, and a day seen again replaces its earlier entry.
     */
    public Map<String, List<QDCloud>> cloudsByDate = new HashMap<>();

    public QDMessage message;
    /**
     * One-based page number of the recent list; refresh and resume reset it to 1 and load-more
     * advances it.
     */
    public int page = 1;
    public JsonArray recentFiles;
    public List<String> imageExtensions;
    public static final String[] IMAGE_EXTENSIONS = new String[]{
            ".bmp", ".jpg", ".png", ".tiff", ".gif", ".pcx", ".tga", ".exif", ".fpx", ".svg", ".psd", ".cdr", ".pcd", ".dxf", ".ufo", ".eps", ".ai", ".raw", ".wmf"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        initTitleView();
        tvTitleBack.setText(R.string.cloud_title);
        ivTitleRight.setImageResource(R.drawable.ic_search);
        ivTitleRight.setVisibility(View.VISIBLE);
        refreshLayout = findViewById(R.id.refresh_layout);
        groupView = findViewById(R.id.group);
        recyclerView = findViewById(R.id.lv_list);
        emptyView = findViewById(R.id.view_stub);
        imageExtensions = Arrays.asList(IMAGE_EXTENSIONS);
        initRecyclerView();
        // With a message the recent section is hidden and nothing is loaded. The same message is
        // handed on to the personal and company folder screens.
        message = getIntent().getParcelableExtra("message");
        if (message == null){
            loadRecentFiles();
        } else {
            groupView.setVisibility(View.GONE);
        }
        findViewById(R.id.tv_trans).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                startActivity(new Intent(context, QDCloudTransActivity.class));
            }
        });
        findViewById(R.id.tv_share).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                startActivity(new Intent(context, QDCloudShareListActivity.class));
            }
        });
        findViewById(R.id.tv_person).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(context, QDCloudDetailActivity.class);
                intent.putExtra("title", getResources().getString(R.string.cloud_person));
                intent.putExtra("type", 0);
                intent.putExtra("message", message);
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_company).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(context, QDCloudDetailActivity.class);
                intent.putExtra("title", getResources().getString(R.string.cloud_company));
                intent.putExtra("type", 1);
                intent.putExtra("message", message);
                startActivity(intent);
            }
        });
        ivTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(context, QDSearchCloudFileActivity.class);
                startActivity(intent);
            }
        });
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The indicator is closed after 1000 ms whatever the request returns; the page is
                // advanced before loading so the next 20 records are requested.
                refreshLayout.finishLoadMore(1000);
                page++;
                loadRecentFiles();
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshLayout.finishRefresh(1000);
                page = 1;
                loadRecentFiles();
            }
        });

        // Both subscribers take a String, so every String posted on the default bus reaches both,
        // and each one filters by its own text.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the EventBus.getDefault().register(this) registration made in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onFinishActivity(String msg) {
        if (msg.equalsIgnoreCase("finishCloud"))
            finish();
    }

    /**
     * Set by the "updateRecentData" event and acted on in onResume, so a screen in the background
     * reloads once when shown again.
     */
    public boolean needReload;

    @Override
    public void onResume() {
        super.onResume();
        if (needReload) {
            page = 1;
            loadRecentFiles();
        }
    }

    @Subscribe
    public void onUpdateRecentData(String msg) {
        if (msg.equalsIgnoreCase("updateRecentData")) {
            needReload = true;
        }
    }

    /**
     * The callback reads refreshLayout and recentAdapter, so initRecyclerView must have run first,
     * as onCreate does. needReload is cleared at the start so one event causes one reload.
     */
    public final void loadRecentFiles() {
        needReload = false;
        QDCloudManager.getInstance().getRecentFileList("", page, 20, new QDResultCallBack<JsonArray>() {
            @Override
            public void onSuccess(JsonArray jsonArray) {
                // Load-more stays enabled only after a full page; for example 20 records enable it
                // and 13 disable it.
                refreshLayout.setEnableLoadMore(jsonArray.size() >= 20);
                // Page 1 replaces the stored array and later pages append to it; the whole
                // accumulated array is regrouped and handed to the adapter each time.
                if (page == 1 || recentFiles == null) {
                    recentFiles = jsonArray;
                } else {
                    recentFiles.addAll(jsonArray);
                }
                recentAdapter.setData(toDisplayList(recentFiles));
            }

            @Override
            public void onError(String s) {
                // Undoes the increment from load-more so the next attempt asks for the same page
                // again; page 1 is never lowered.
                if (page > 1) {
                    page--;
                }
            }
        });
    }

    /**
     * Builds a four-column grid whose span lookup asks the adapter for each row's view type at
     * layout time.
     */
    public final void initRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // View type 1 takes one column, so four such items share a row; every other type
                // spans all four columns.
                int type = recentAdapter.getItemViewType(i);
                if (type == 1) {
                    return 1;
                }
                return 4;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridDividerItemDecoration(context));
        recentAdapter = new QDCloudRecentAdapter(context);
        recyclerView.setAdapter(recentAdapter);
        recyclerView.setEmptyView(emptyView);
    }

    // 按日期分组：每组先放日期行，再放最多4张图片，其余文件排在图片之后
    public final List<QDCloud> toDisplayList(JsonArray files) {
        // Records are grouped by consecutive runs of the same day, so input order matters. For
        // example, day A with six images and one document gives: date row A, images one to four,
        // where the fourth carries moreCount 2, and then the document. The first record always
        // differs from the empty starting date, so the flush of the empty lists adds nothing
        // before the first date row.
        List<QDCloud> displayList = new ArrayList<>();
        String date = "";
        List<QDCloud> images = new ArrayList<>();
        List<QDCloud> otherFiles = new ArrayList<>();
        for (JsonElement element : files) {
            QDCloud cloud = parseCloud(element.getAsJsonObject());
            String time = DateFormatUtil.format(cloud.getOpTime() * 1000L, "yyyy-MM-dd");
            // A new day closes the previous group: its images and other files are flushed into the
            // list before the new date row (type 7, named by the day) is added.
            if (!TextUtils.equals(date, time)) {
                if (!TextUtils.isEmpty(date)) {
                    List<QDCloud> imgList = new ArrayList<>();
                    imgList.addAll(images);
                    // A copy is stored because images is cleared right after for the next day.
                    cloudsByDate.put(date, imgList);
                }
                if (images.size() > 4) {
                    images.get(3).setMoreCount(images.size() - 4);
                    displayList.addAll(images.subList(0, 4));
                } else {
                    displayList.addAll(images);
                }
                displayList.addAll(otherFiles);
                images.clear();
                otherFiles.clear();
                date = time;
                QDCloud line = new QDCloud();
                line.setType(7);
                line.setName(date);
                displayList.add(line);
            }
            if (isImageFile(cloud.getName())) {
                cloud.setType(8);
                images.add(cloud);
            } else {
                otherFiles.add(cloud);
            }
        }
        // The last group is never followed by a date change, so it is stored and flushed here. The
        // live images list can be stored because it is not cleared again.
        if (!TextUtils.isEmpty(date)){
            cloudsByDate.put(date, images);
        }
        if (images.size() > 4) {
            images.get(3).setMoreCount(images.size() - 4);
            displayList.addAll(images.subList(0, 4));
        } else {
            displayList.addAll(images);
        }
        displayList.addAll(otherFiles);
        return displayList;
    }

    /**
     * Sends every image URL of that day as stored, unconverted, and does nothing when the day has
     * no entry in cloudsByDate.
     */
    public void openAllPics(String time) {
        Intent intent = new Intent(context, QDCloudAllPicActivity.class);
        intent.putExtra("title", time);
        List<QDCloud> imgs = cloudsByDate.get(time);
        if (imgs != null) {
            ArrayList<String> imgList = new ArrayList<>();
            for (QDCloud cloud : imgs) {
                imgList.add(cloud.getUrl());
            }
            intent.putStringArrayListExtra("imgList", imgList);
            startActivity(intent);
        }
    }

    /**
     * Takes the extension from the last dot, dot included, and matches it case-sensitively. For
     * example, "a.tar.png" gives ".png" and is an image, "photo.JPG" is not, and a name with no
     * dot is not.
     */
    public final boolean isImageFile(String fileName) {
        if (fileName.contains(".")) {
            String ext = fileName.substring(fileName.lastIndexOf("."));
            return imageExtensions.contains(ext);
        }
        return false;
    }

    public final void downloadCloudFile(QDCloud cloud) {
        // Online preview needs a previewable format, AppUtil.hasCflag(1024 * 1024) (1,048,576)
        // to hold, and a size no larger than the preview maximum. Otherwise the file is
        // downloaded.
        if (AppUtil.isDocumentFile(cloud.getName()) && AppUtil.hasCflag(1024 * 1024) && cloud.getSize() <= AppUtil.getOfficeOnlineSizeLimit()) {
            // 在线预览
            ((QDBaseActivity) context).remotePreviewFile(cloud.getId());
        } else {
            // Records a transfer entry for this file (status 4, direction 0) before the download
            // screen opens; no local file path is set here.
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
            // 下载到本地，点击打开
            Intent intent = new Intent(context, QDCloudFileDownloadActivity.class);
            // The cloud object carries any readLength set by openCloudFile, which the download
            // screen uses as its starting offset and initial progress.
            intent.putExtra("cloud", cloud);
            startActivity(intent);
        }
    }

    /**
     * Converts every image of the day with toAbsoluteUrl. The start position is the index of the
     * last entry whose raw URL equals url ignoring case, and it stays 0 if none match.
     */
    public void openPreview(String date, String url) {
        Intent intent = new Intent(context, QDPreviewImgActivity.class);
        List<QDCloud> cloudList = cloudsByDate.get(date);
        if (cloudList != null) {
            ArrayList<String> imgList = new ArrayList<>();
            int position = 0;
            for (int i = 0; i < cloudList.size(); i ++) {
                String imgUrl = cloudList.get(i).getUrl();
                if (imgUrl.equalsIgnoreCase(url)) {
                    position = i;
                }
                imgList.add(AppUtil.toAbsoluteUrl(imgUrl));
            }
            intent.putStringArrayListExtra("imgList", imgList);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    /**
     * The local copy is named by md5 plus the name's extension, or by the plain name when md5 is
     * empty. A complete copy is opened directly, and a partial one is resumed.
     */
    public void openCloudFile(QDCloud cloud){
        String localPath;
        if (TextUtils.isEmpty(cloud.getMd5())) {
            localPath = StoragePaths.CLOUD_PATH + cloud.getName();
        } else {
            localPath = StoragePaths.CLOUD_PATH + cloud.getMd5() + AppUtil.getExtension(cloud.getName());
        }
        File file = new File(localPath);
        if (file.exists()){
            if (file.length() == cloud.getSize()) {
                AppUtil.openFileWithTitle(context, localPath, cloud.getName());
            } else {
                // A file shorter or longer than the expected size is passed on with its current
                // length as readLength rather than opened.
                cloud.setReadLength(file.length());
                downloadCloudFile(cloud);
            }
        } else {
            // With no file at the computed path, an earlier transfer record keyed by md5 may point
            // to a copy saved elsewhere; it is opened if that path still exists.
            QDCloudFileTrans trans = QDCloudFileTransDao.getInstance().getTransById(cloud.getMd5());
            if (trans != null) {
                if (new File(trans.getFilePath()).exists()) {
                    AppUtil.openFile(context, trans.getFilePath());
                } else {
                    downloadCloudFile(cloud);
                }
            } else {
                downloadCloudFile(cloud);
            }
        }
    }

    /**
     * Every key except folder_id must be present and non-null; Gson's get returns null for a
     * missing key, so a missing field throws. Every record starts with type 5 and status 3, and
     * toDisplayList changes the type of images to 8.
     */
    public final QDCloud parseCloud(JsonObject json) {
        QDCloud cloud = new QDCloud();
        cloud.setType(5);
        cloud.setId(json.get("id").getAsString());
        cloud.setName(json.get("name").getAsString());
        cloud.setCreateName(json.get("create_uname").getAsString());
        cloud.setCreateId(json.get("create_uid").getAsString());
        cloud.setCreateTime(json.get("create_time").getAsLong());
        cloud.setRootId(json.get("root_id").getAsString());
        // pId becomes "" when isJsonNull() is true for folder_id.
        cloud.setpId(json.get("folder_id").isJsonNull() ? "" : json.get("folder_id").getAsString());
        cloud.setStatus(3);
        cloud.setSize(json.get("size").getAsLong());
        cloud.setUrl(json.get("url_original").getAsString());
        cloud.setMd5(json.get("md5").getAsString());
        cloud.setOpTime(json.get("op_time").getAsLong());
        return cloud;
    }
}
