/*
 * Shows a map centred on a position passed in by the caller, lists the points of interest near it,
 * and lets the user pick one to adjust the chosen spot before confirming. onCreate reads the
 * starting latitude, longitude and address from the Intent, starts an asynchronous reverse-geocode
 * search around that point and draws a marker. When the search returns, its POIs fill poiItems and
 * the adapter's bean list in the same order. Tapping a row copies that POI into the latitude,
 * longitude and address fields, which the confirm button returns to the caller with RESULT_OK. The
 * MapView is driven through the activity lifecycle callbacks.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDLocationBean;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.DividerItemDecoration;
import unnamed.LocationListAdapter;

/**
 * 地址搜索、微调
 */
public class QDLocationActivity extends QDBaseActivity {
    public MapView mapView;
    public AMap aMap;
    public LatLonPoint point;

    public GeocodeSearch geocodeSearch;
    public List<PoiItem> poiItems;

    public RecyclerView recyclerView;
    public LocationListAdapter adapter;
    public List<QDLocationBean> locationBeans;

    public double latitude;
    public double longitude;
    public String address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        initTitleView();
        tvTitleBack.setText("地点微调");
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setText("确定");

        poiItems = new ArrayList<>();

        // setupMap must run before initData, because initData calls showMarker, which draws on
        // aMap.
        setupMap();
        initData();
        setupRecyclerView();

        // The MapView's own lifecycle is started here with the saved state and is forwarded in
        // onResume, onPause and onDestroy below, as the AMap map view expects.
        mapView.onCreate(savedInstanceState);

        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("address", address);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mapView = null;
    }

    public final void setupMap() {
        mapView = findViewById(R.id.view_lmap);
        aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        // Hides the map's built-in zoom buttons.
        uiSettings.setZoomControlsEnabled(false);
    }

    public final void initData() {
        // Missing extras fall back to 0, so without coordinates the map centres on latitude 0,
        // longitude 0, and the address may be null.
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        address = getIntent().getStringExtra("address");
        point = new LatLonPoint(latitude, longitude);

        searchAddress(point);
        showMarker();
    }

    public final void showMarker() {
        // Clearing first removes the previous marker, so only one marker is on the map after each
        // call.
        aMap.clear();
        LatLng latLng = new LatLng(latitude, longitude);
        // Zoom level 16 is applied together with the move, so each call re-centres the camera on
        // the current latitude and longitude.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        aMap.addMarker(new MarkerOptions().position(latLng));
    }

    public final void searchAddress(LatLonPoint point) {
        // A new GeocodeSearch is built for each call and replaces the previous field value.
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
        // Searches within a 500-metre radius of the point, and the result is delivered to
        // geocodeListener instead of being returned here.
        RegeocodeQuery query = new RegeocodeQuery(point, 500, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    public GeocodeSearch.OnGeocodeSearchListener geocodeListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // 1000 is the AMap search success code. Any other code only shows a toast and leaves
            // the list as it was.
            if (rCode == 1000) {
                // Replaces the POI list. Row positions in the adapter are used as indexes into
                // this list, so it must stay in step with locationBeans.
                poiItems = result.getRegeocodeAddress().getPois();
                updateLocationList();
            } else {
                QDUtil.showToast(context, "获取周边位置失败");
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {

        }
    };

    public final void updateLocationList() {
        // Beans are appended, not replaced. locationBeans matches poiItems by index because this
        // runs only once, from the single search started in initData.
        for (PoiItem item : poiItems) {
            QDLocationBean bean = new QDLocationBean();
            bean.setLatitude(item.getLatLonPoint().getLatitude());
            bean.setLongitude(item.getLatLonPoint().getLongitude());
            bean.setSampleLocationInfo(item.getTitle());
            bean.setDetailLocationInfo(item.getSnippet());
            locationBeans.add(bean);
        }
        // An empty result shows a toast instead of refreshing the list.
        if (locationBeans != null && !locationBeans.isEmpty()) {
            adapter.notifyDataSetChanged();
        } else {
            QDUtil.showToast(this, "没有搜索到结果");
        }
    }

    public final void setupRecyclerView() {
        recyclerView = findViewById(R.id.view_llist);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        locationBeans = new ArrayList<>();
        adapter = new LocationListAdapter(locationBeans);
        // -1 starts the list with no row marked as selected.
        adapter.setSelectedPosition(-1);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(itemClickListener);
    }

    public LocationListAdapter.OnItemClickListener itemClickListener = new LocationListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The tapped position indexes poiItems directly, relying on updateLocationList having
            // built one bean per POI in the same order.
            PoiItem item = poiItems.get(position);
            latitude = item.getLatLonPoint().getLatitude();
            longitude = item.getLatLonPoint().getLongitude();
            // The returned address joins the POI title and snippet with a space; for example,
            // title "Station" and snippet "North Rd" give "Station North Rd".
            address = item.getTitle() + " " + item.getSnippet();

            showMarker();
            // Records the tapped row as selected, then refreshes the list so the new selection is
            // drawn.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        }
    };
}
