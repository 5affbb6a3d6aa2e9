/*
 * Shows a shared location on an embedded map and offers navigation to it in an installed map app.
 * onCreate reads a JSON "info" extra for the title, address and coordinates, centres the camera
 * there with a fixed marker, and builds the navigation sheet that the navigation button opens. The
 * map view receives the activity's create, resume, pause, save-state and destroy calls, with the
 * last four forwarded by the overrides at the end of the class.
 */
package com.garvavan.teamwork.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BottomActionSheet;
import com.google.gson.JsonObject;

public class QDGaodeInfoActivity extends QDBaseActivity {

    public MapView mapView;
    public AMap aMap;
    public TextView simpleInfoView;
    public TextView detailInfoView;
    public BottomActionSheet bottomDialog;
    public double latitude;
    public double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaode_info);
        initTitleView();
        mapView = findViewById(R.id.map);
        simpleInfoView = findViewById(R.id.tv_simple_info);
        detailInfoView = findViewById(R.id.tv_detail_info);
        tvTitleBack.setText(R.string.str_location);
        // 必须要写
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        String info = getIntent().getStringExtra("info");
        JsonObject wrapper = QDGson.getGson().fromJson(info, JsonObject.class);
        // The JSON must carry title, latitude and longitude; the detail line takes "addr" first
        // and then "address", and keeps its layout text if both are absent.
        simpleInfoView.setText(wrapper.get("title").getAsString());
        if (wrapper.has("addr")) {
            detailInfoView.setText(wrapper.get("addr").getAsString());
        } else if (wrapper.has("address")) {
            detailInfoView.setText(wrapper.get("address").getAsString());
        }
        latitude = wrapper.get("latitude").getAsDouble();
        longitude = wrapper.get("longitude").getAsDouble();
        initBottomDialog();
        LatLng latLng = new LatLng(latitude, longitude);
        // The camera centres on the point at zoom 18, tilted 30 degrees, with bearing 0.
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0));
        aMap.moveCamera(cu);
        MarkerOptions co = new MarkerOptions();
        co.position(latLng).draggable(false);
        aMap.addMarker(co);
        findViewById(R.id.iv_navi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is null when no supported map app was installed at creation, and then
                // a tap does nothing.
                if (bottomDialog != null) {
                    bottomDialog.show();
                }
            }
        });
    }

    public final void initBottomDialog() {
        List<String> itemList = new ArrayList<>();
        // Only map apps found installed, checked by package name, are offered; if neither is
        // present, a toast asks the user to install one and no sheet is built.
        if (isAppInstalled(getApplicationContext(), "com.baidu.BaiduMap")) {
            itemList.add(getResources().getString(R.string.baidu_map));
        }
        if (isAppInstalled(getApplicationContext(), "com.autonavi.minimap")) {
            itemList.add(getResources().getString(R.string.gaode_map));
        }
        if (itemList.size() == 0) {
            QDUtil.showToast(context, R.string.install_map_app_first);
            return;
        }
        BottomActionSheet.BottomActionSheetBuilder builder = new BottomActionSheet.BottomActionSheetBuilder();
        builder.setContext(context);
        builder.setItems(itemList.toArray(new String[itemList.size()]));
        builder.setCancelable(true);
        builder.setOnItemClickListener(new BottomActionSheet.OnActionSheetItemClickListener() {
            @Override
            public void onItemClick(String item, int pos) {
                // The choice is matched by its label text, and any other label goes to the other
                // app's navigation URI; the list holds only these two labels.
                if (item.equalsIgnoreCase(QDGaodeInfoActivity.this.getResources().getString(R.string.gaode_map))) {
                    try {
                        // Coordinates are appended in Java's default double format, so 31.2 and
                        // 121.5 give lat=31.2&lon=121.5.
                        Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=示例应用&poiname=我的目的地&lat="
                                + latitude + "&lon=" + longitude + "&dev=0");
                        QDGaodeInfoActivity.this.startActivity(intent); // 启动调用
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent();
                    // This URI takes latitude and then longitude, joined by a comma.
                    intent.setData(Uri.parse("baidumap://map/navi?location=" + latitude + "," + longitude));
                    QDGaodeInfoActivity.this.startActivity(intent);
                }
            }
        });
        bottomDialog = builder.build();
    }

    /**
     * 判读app是否存在
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        // Collects every installed package name and checks the target against them; a null list
        // means the app is reported as not installed.
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }
}
