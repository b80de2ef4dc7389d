/*
 * startLocation replaces any running client with a new one configured from the request, and
 * registers this object as its listener so that fixes reach onLocationChanged. stopLocation
 * destroys that client. Good fixes are stored in the process-wide LocationMgr before the callback
 * gets them as JSON. Failures skip the store, so the last good fix stays available.
 */
package io.dcloud.feature.weex_amap.Module.location;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.weex_amap.Module.location.locationservice.LocationService;

/**
 * Location through the AMap location client. Each fix is kept in LocationMgr, so the latest one is
 * there for whoever asks, and goes to the callback as JSON; a failed fix goes to onLocationError.
 */
public class AMapLocationProvider implements LocationProvider, AMapLocationListener {
  private OnLocationCallback callback;
  private AMapLocationClient client;

  /** Starts the location service, which keeps LocationMgr's fix up to date in the background. */
  public static void startService(Context context) {
    context.startService(new Intent(context, LocationService.class));
  }

  @Override
  public void setCallback(OnLocationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void startLocation(Context context, LocationRequestConfig config) {
    // Starting again always destroys the previous client first, so at most one client reports to
    // this provider.
    stopLocation();
    AMapLocationClientOption option = new AMapLocationClientOption();
    option.setLocationMode(config.mode);
    option.setOnceLocation(config.inOnce);
    // Zero or a negative value keeps the client's default interval.
    if (config.interval > 0) option.setInterval(config.interval);
    client = new AMapLocationClient(context);
    client.setLocationOption(option);
    client.setLocationListener(this);
    client.startLocation();
  }

  @Override
  public void stopLocation() {
    if (client != null) {
      client.onDestroy();
      client = null;
    }
  }

  @Override
  public void onLocationChanged(AMapLocation location) {
    if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
      // The callback is optional; with none set, a failure is dropped silently.
      if (callback != null) callback.onLocationError(location.getErrorCode(), location.getErrorInfo(), "请检查定位权限和定位服务");
      return;
    }
    // Stored before the callback runs, so any code the callback triggers already sees this fix in
    // LocationMgr.
    LocationMgr.getInstance().setMapLocation(location);
    if (callback != null) callback.onLocationChanged(LocationMgr.location2JSON(location));
  }

  /**
   * Keeps the latest AMap fix.
   */
  public static class LocationMgr {
    /**
     * A single instance, created eagerly and shared by the whole process.
     */
    private static final LocationMgr instance = new LocationMgr();
    /**
     * volatile so that a fix written on the listener's thread is seen by readers on other threads;
     * it stays null until the first good fix.
     */
    private volatile AMapLocation mapLocation;

    public static LocationMgr getInstance() {
      return instance;
    }

    public AMapLocation getMapLocation() {
      return mapLocation;
    }

    public void setMapLocation(AMapLocation mapLocation) {
      this.mapLocation = mapLocation;
    }

    public static JSONObject location2JSON(AMapLocation location) {
      return AndroidLocationProvider.location2JSON(location);
    }
  }
}
