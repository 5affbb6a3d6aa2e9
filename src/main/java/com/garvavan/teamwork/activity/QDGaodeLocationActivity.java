/*
 * Lets the user pick a place on the map and returns it as the activity result. On create, a
 * one-shot high-accuracy location fix moves the camera there, draws a marker and starts an
 * asynchronous reverse geocode, whose listener fills the list with nearby POIs. Dragging the map
 * redraws the marker on every camera change and reverse-geocodes the centre when movement
 * finishes. Tapping a list item moves the camera to that POI and clears ignoreCameraChange, so the
 * next finished camera move is skipped and the list is kept. The title's right button returns the
 * selected PoiItem, and the MapView's lifecycle calls are forwarded from the activity's own.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.eldanix.base.util.QDLog;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;

import java.util.List;

import unnamed.MultiItemClickListener;
import unnamed.PoiItemAdapter;

public class QDGaodeLocationActivity extends QDBaseActivity{

    public MapView mapView;
    public ListView poiListView;

    public AMap aMap;
    public GeocodeSearch geocodeSearch;
    public AMapLocationClient locationClient;
    public PoiItemAdapter poiAdapter;

    /**
     * Starts true so finished camera moves reverse-geocode. Only a list tap sets it false, and the
     * first onCameraChangeFinish after that sets it back to true.
     */
    public boolean ignoreCameraChange = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaode_location);
        initTitleView();

        mapView = (MapView) findViewById(R.id.map);
        poiListView = (ListView) findViewById(R.id.lv_list);

        // The MapView needs the activity's saved state passed to its onCreate before getMap is
        // used. The pause, resume, destroy and save-state overrides below forward the rest of the
        // lifecycle.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();

        tvTitleBack.setText(R.string.str_location);
        tvTitleRight.setText(R.string.str_send);
        tvTitleRight.setVisibility(View.VISIBLE);

        // Besides starting location, initLocation creates geocodeSearch, which reverseGeocode
        // uses, so it runs before any location or camera callback can arrive.
        initLocation();
        poiListView.setOnItemClickListener(new MultiItemClickListener() {
            @Override
            public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                // Recording the selection in the adapter is what the Send button later reads back
                // with getSelectedItem.
                poiAdapter.setSelectedPosition(position);
                ignoreCameraChange = false;
                PoiItem item = poiAdapter.getItem(position);
                LatLng latLng = new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
                //地图显示到设置的位置
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0));
                // Zoom 18, tilt 30 and bearing 0, the same camera that moveToLocation uses.
                aMap.moveCamera(cameraUpdate);
                drawMarker(latLng);
            }
        });

        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter exists only after the first successful reverse geocode, so Send does
                // nothing until a POI list has arrived or while nothing is selected.
                if (poiAdapter == null){
                    return;
                }
                PoiItem pi = poiAdapter.getSelectedItem();
                if (pi != null) {
                    Intent intent = new Intent();
                    // The chosen PoiItem is handed back to the caller as a Parcelable under
                    // "locationInfo".
                    intent.putExtra("locationInfo", pi);
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Called on every intermediate camera change, so the marker tracks the map centre
                // while the user drags.
                drawMarker(cameraPosition.target);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // A move started by a list tap uses up the flag here, so that POI's own position
                // is not geocoded again and the list the user picked from stays.
                if (!ignoreCameraChange){
                    ignoreCameraChange = true;
                    return;
                }
                // A move that is not skipped queries POIs around the new centre.
                reverseGeocode(cameraPosition.target);
            }
        });
    }

    public final void initLocation(){
        locationClient = new AMapLocationClient(context);
        locationClient.setLocationListener(locationListener);

        // 设置定位参数
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否只定位一次
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        // 设置是否需要显示地址信息
        option.setNeedAddress(true);
        // 设置定位请求超时时间，默认为30秒，单位毫秒
        option.setHttpTimeOut(20000);
        locationClient.setLocationOption(option);
        // 重新启动定位
        locationClient.stopLocation();
        locationClient.startLocation();

        //反地址查询
        geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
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
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The location client is released along with the map.
        locationClient.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 移动到指定位置
     */
    public final void moveToLocation(LatLng latLng){
        //地图显示到设置的位置
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0));
        aMap.moveCamera(cameraUpdate);
        // drawMarker also clears anything else on the map, so the marker is the only overlay left.
        drawMarker(latLng);
        // Used for the first location fix, so the POI list is filled as soon as a position is
        // known.
        reverseGeocode(latLng);
    }

    /**
     * 经纬度反查位置
     *
     */
    public final void reverseGeocode(LatLng latLng) {
        //地址查询
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 200, "autonavi");
        // 设置异步逆地理编码请求
        geocodeSearch.getFromLocationAsyn(query);
    }

    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null){
                //可在其中解析amapLocation获取相应内容。
                if (aMapLocation.getErrorCode() == 0){
                    QDLog.e("1111",aMapLocation.getLatitude()+":"+aMapLocation.getLongitude());
                    moveToLocation(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                }else {
                    QDUtil.showToast(context, R.string.location_error);
                }
            }else {
                QDUtil.showToast(context, R.string.location_error);
            }
        }
    };

    public GeocodeSearch.OnGeocodeSearchListener geocodeListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            // 1000 is the AMap search success code. Other codes are ignored, and the list keeps
            // its previous contents.
            if (rCode == 1000){
                List<PoiItem> poiList = regeocodeResult.getRegeocodeAddress().getPois();
                if (poiAdapter == null){
                    // The first result creates and attaches the adapter. Later results swap in the
                    // new list and move the selection to its first entry.
                    poiAdapter = new PoiItemAdapter(context, poiList);
                    poiListView.setAdapter(poiAdapter);
                }else {
                    poiAdapter.setPoiList(poiList);
                    poiAdapter.setSelectedPosition(0);
                }
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

        }
    };

    public final void drawMarker(LatLng latLng){
        // Clearing first removes the previous marker, so only one marker is on the map at a time.
        aMap.clear();
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng)
                .draggable(false);
        aMap.addMarker(markerOption);
    }
}
