/*
 * Lets the user pick images and videos from device storage in a four-column grid. The selection
 * lives in PhotoHelper's static fields, not in the activity. onCreate resets those fields from the
 * "limit" and "isOnlyImg" extras, builds an adapter that shifts positions by one when a camera
 * cell leads the grid, and loads media only after storage permission is granted; a refusal closes
 * the screen. Tapping a cell toggles that item in PhotoHelper.selectedPhotos and redraws the count
 * and check marks. The confirm button returns only once something is chosen, and a camera result
 * skips the selection entirely.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.Photo;

import java.util.ArrayList;
import java.util.List;

import unnamed.PhotoHelper;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;
import unnamed.MultiItemClickListener;
import unnamed.PermissionHelper;

/**
 * Gallery picker over the device's images and videos, newest first. The picks are left in
 * PhotoHelper.selectedPhotos (with PhotoHelper.isOriginal) and the screen ends with RESULT_OK and
 * no data. With isHaveCamera the first cell opens the camera; its result goes back with "isCamera"
 * and, for a video, "filePath" and "duration".
 */
public class QDPhotosActivity extends QDBaseActivity {
    public GridView gridView;
    public BaseAdapter adapter;
    /**
     * Filled by loadPhotos, newest first. With the camera cell, photos[i] is drawn at grid
     * position i+1.
     */
    public List<Photo> photos = new ArrayList<>();
    public boolean haveCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_all_pic);
        initTitleView();
        tvTitleBack.setText(R.string.str_album);
        haveCamera = getIntent().getBooleanExtra("isHaveCamera", false);
        // Defaults to 9 when no "limit" extra is given; once the limit is reached,
        // addSelectedPhoto returns -1.
        PhotoHelper.maxSelection = getIntent().getIntExtra("limit", 9);
        PhotoHelper.imagesOnly = getIntent().getBooleanExtra("isOnlyImg", false);
        // The static selection state is reset on every open, so picks and the original flag from
        // an earlier picker do not carry over.
        PhotoHelper.isOriginal = false;
        PhotoHelper.clearSelectedPhotos();

        tvTitleRight.setVisibility(View.VISIBLE);
        refreshCount();
        tvTitleRight.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // With nothing selected the tap does nothing and the screen stays open.
                if (!PhotoHelper.selectedPhotos.isEmpty()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // Sending the original images is offered to chats only.
        if (getIntent().getBooleanExtra("isFromChat", false)) {
            tvTitleFunc.setVisibility(View.VISIBLE);
            tvTitleFunc.setText(R.string.str_original);
            tvTitleFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoHelper.isOriginal = !PhotoHelper.isOriginal;
                    // Resource 0 removes the start drawable, so the check icon shows only while
                    // originals are on.
                    tvTitleFunc.setCompoundDrawablesRelativeWithIntrinsicBounds(PhotoHelper.isOriginal ? R.mipmap.ic_rounded_selected : 0, 0, 0, 0);
                }
            });
        }

        gridView = findViewById(R.id.grid_view);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The camera cell adds one to the count. For example, 10 photos make 11 cells.
                return photos.size() + (haveCamera ? 1 : 0);
            }

            @Override
            public Photo getItem(int position) {
                // Maps a grid position to a photo index; with the camera cell, position 5 reads
                // photos[4]. Both getView and the click handler deal with position 0 before
                // calling this.
                return photos.get(haveCamera ? position - 1 : position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view may previously have been the camera cell, so each branch below
                // sets the scale type and the visibility of both the play and check views.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_collection_pic, parent, false);
                }
                ImageView iconView = convertView.findViewById(R.id.iv_icon);
                View playView = convertView.findViewById(R.id.iv_play);
                ImageView checkView = convertView.findViewById(R.id.iv_check);
                if (haveCamera && position == 0) {
                    iconView.setScaleType(ImageView.ScaleType.CENTER);
                    iconView.setImageResource(R.mipmap.ic_secret_camera);
                    playView.setVisibility(View.GONE);
                    checkView.setVisibility(View.GONE);
                    return convertView;
                }
                Photo photo = getItem(position);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoaderUtil.getInstance().loadLocalImage(context, photo.getPath(), iconView);
                // An item counts as a video when its MIME type contains "video"; the same test
                // picks the content URI in loadPhotos.
                playView.setVisibility(photo.getType().contains("video") ? View.VISIBLE : View.GONE);
                checkView.setVisibility(View.VISIBLE);
                checkView.setImageResource(PhotoHelper.selectedPhotos.contains(photo) ? R.mipmap.ic_rounded_selected : R.mipmap.ic_rounded_unselect);
                return convertView;
            }
        };
        gridView.setNumColumns(4);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                if (haveCamera && position == 0) {
                    PhotoHelper.startCameraActivity(context, true);
                    return;
                }
                Photo photo = (Photo) adapter.getItem(position);
                // Tapping a selected item deselects it. When the add fails at the limit, the
                // handler returns before refreshing, so the count and grid stay unchanged.
                if (PhotoHelper.selectedPhotos.contains(photo)) {
                    PhotoHelper.removeSelectedPhoto(photo);
                } else if (PhotoHelper.addSelectedPhoto(photo) == -1) {
                    QDUtil.showToast(context, getString(R.string.photo_limit, String.valueOf(PhotoHelper.maxSelection)));
                    return;
                }
                refreshCount();
                adapter.notifyDataSetChanged();
            }
        });

        // Loading waits for the permission result; until then the grid shows only the camera cell,
        // if enabled.
        PermissionHelper.requestStoragePermission(context, new QDResultCallBack() {
            @Override
            public void onSuccess(Object data) {
                loadPhotos();
            }

            @Override
            public void onError(String error) {
                finish();
            }
        });
    }

    public final void refreshCount() {
        tvTitleRight.setText(getString(R.string.select_sure, String.valueOf(PhotoHelper.selectedPhotos.size())));
    }

    /**
     * Reads the MediaStore file table: images, plus videos unless only images were asked for.
     */
    public final void loadPhotos() {
        // MediaStore media types 1 and 3 are images and videos.
        String selection = PhotoHelper.imagesOnly ? "media_type=1" : "media_type IN (1,3)";
        // The projection order fixes the indices read below: 0 _id, 1 _data, 2 name, 3
        // date_modified, 4 mime_type, 5 size, 6 duration, 7 width, 8 height.
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id", "_data",
                "_display_name", "date_modified", "mime_type", "_size", "duration", "width", "height"}, selection, null, "date_modified DESC");
        // A null cursor leaves the list as it was and does not refresh the grid.
        if (cursor == null) {
            return;
        }
        // The list is cleared before refilling so that a second load does not duplicate entries.
        photos.clear();
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            String path = cursor.getString(1);
            String type = cursor.getString(4);
            // Rows without a file path or a MIME type are skipped rather than added half-filled.
            if (path == null || type == null) {
                continue;
            }
            // Builds the item's content URI from its type and id. For example, "video/mp4" with id
            // "42" yields the external video URI followed by "/42".
            Uri uri = Uri.withAppendedPath(type.contains("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            photos.add(new Photo(id, cursor.getString(2), type, cursor.getDouble(5), cursor.getLong(3), path, uri,
                    cursor.getLong(6), cursor.getInt(7), cursor.getInt(8)));
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102: PhotoHelper.startCameraActivity. A photo comes back without data (its path is
        // PhotoHelper's output file), a video with its path and duration.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            // A fresh intent is built, so only isCamera and the optional video extras reach the
            // caller, not the camera's own data.
            Intent intent = new Intent();
            intent.putExtra("isCamera", true);
            if (data != null && data.hasExtra("filePath")) {
                intent.putExtra("filePath", data.getStringExtra("filePath"));
                intent.putExtra("duration", data.getIntExtra("duration", 0));
            }
            // The gallery selection in PhotoHelper is left untouched; the caller tells this case
            // apart by "isCamera".
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
