/*
 * Shows one sign-in record: its location on a static map with a marker, the address, the time, an
 * optional note, and an attached photo that opens full screen when tapped. The record id and the
 * isNew flag come either from a URI or from intent extras. loadDetail fetches the record and fills
 * the views in its success callback. The embedded map view has its own lifecycle, so each activity
 * lifecycle method forwards to it.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.util.ArrayList;

import unnamed.AppUtil;
import unnamed.DateFormatUtil;
import unnamed.ImageLoaderUtil;
import unnamed.MultiClickListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 签到单条详情信息显示页面
 *
 */
public class QDSignSingleDetailActivity extends QDBaseActivity {
    public TextureMapView mapView;
    public AMap map;
    public TextView timeView, tipView, addressView;
    public ImageView imageView;
    public String imageUrl;
    public String signId;
    /**
     * Passed with signId to the detail request. For URI launches it is true only when the host is
     * "kqx"; otherwise it comes from the "isNew" extra.
     */
    public boolean isNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_single_detail);
        initTitleView();
        tvTitleBack.setText(R.string.sign_detail);
        initView();
        // initView must run first so that mapView is assigned, and the saved state is handed to
        // the map here as its lifecycle requires.
        mapView.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            if (getIntent().getData().getHost().equalsIgnoreCase("kqx")) {
                isNew = true;
            }
            signId = uri.getQueryParameter("id");
        } else {
            isNew = getIntent().getBooleanExtra("isNew", false);
            signId = getIntent().getStringExtra("signId");
        }
        loadDetail();
        initMap();
        imageView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ArrayList<String> imgList = new ArrayList<>(1);
                // The preview takes a list even for one image, and gets the url expanded by
                // toAbsoluteUrl, while the thumbnail loads imageUrl as stored.
                imgList.add(AppUtil.toAbsoluteUrl(imageUrl));
                Intent intent = new Intent(context, QDPreviewImgActivity.class);
                intent.putStringArrayListExtra("imgList", imgList);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The map is destroyed after super and the field is then cleared, so no later callback
        // reuses the released view.
        mapView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Disables every gesture and the zoom buttons, so the map stays at the camera position set by
     * showLocation.
     */
    public final void initMap() {
        map = mapView.getMap();
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
    }

    public final void initView() {
        timeView = findViewById(R.id.tv_time);
        addressView = findViewById(R.id.tv_address);
        tipView = findViewById(R.id.tv_tip);
        mapView = findViewById(R.id.map_view);
        imageView = findViewById(R.id.iv_img);
    }

    public final void loadDetail() {
        // The loading dialog is dismissed in both callbacks. On error the message is shown and the
        // activity closes, since there is nothing to display.
        getWaitingDialog().showLoading();
        QDSignManager.getInstance().getSignDetail(signId, isNew, new QDResultCallBack<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                getWaitingDialog().dismissLoading();
                double lat = data.get("latitude").getAsDouble();
                double lng = data.get("longitude").getAsDouble();
                String loc = data.get("area").getAsString();
                // The server sends the time in seconds, and multiplying by 1000 gives milliseconds
                // for formatTime; for example, 90 becomes 90000.
                long time = data.get("create_time").getAsLong() * 1000;
                String msg = data.get("note").getAsString();
                JsonElement jeAttach = data.get("attachs");
                // The attachment may arrive as a single object or as an array. For an array, only
                // the first element's url is used.
                if (jeAttach.isJsonObject()) {
                    imageUrl = jeAttach.getAsJsonObject().get("url").getAsString();
                } else {
                    imageUrl = jeAttach.getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString();
                }
                showLocation(lat, lng, loc);
                timeView.setText(DateFormatUtil.formatTime(time, "yyyy-MM-dd HH:mm"));
                ImageLoaderUtil.getInstance().loadImage(context, imageUrl, imageView);
                // An empty note hides the tip view entirely instead of leaving a blank line.
                if (TextUtils.isEmpty(msg)) {
                    tipView.setVisibility(View.GONE);
                } else {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(msg);
                }
            }

            @Override
            public void onError(String msg) {
                getWaitingDialog().dismissLoading();
                QDUtil.showToast(context, msg);
                finish();
            }
        });
    }

    public void showLocation(double latitude, double longitude, String address) {
        // Clearing first removes any earlier marker, so repeated calls leave exactly one. The
        // camera then jumps without animation to zoom level 16 on the point.
        map.clear();
        final LatLng place = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 16));
        map.addMarker(new MarkerOptions().position(place).draggable(false));
        addressView.setText(address);
    }
}
