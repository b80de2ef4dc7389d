/*
 * Runs as a started Android service that owns one AMap location provider, with this service as the
 * provider's callback. The provider is created on the first start and stopped on destroy. Location
 * updates and errors only get logged here, and nothing binds to the service.
 */
package io.dcloud.feature.weex_amap.Module.location.locationservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.weex_amap.Module.location.AMapLocationProvider;
import io.dcloud.feature.weex_amap.Module.location.LocationRequestConfig;
import io.dcloud.feature.weex_amap.Module.location.OnLocationCallback;

/**
 * Background location: keeps an AMap location provider running, so LocationMgr always holds the
 * latest fix. Starting it again while it runs changes nothing.
 */
public class LocationService extends Service implements OnLocationCallback {
  private static final String TAG = "LocationService";
  private AMapLocationProvider provider;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The null check keeps later starts from creating a second provider; once onDestroy clears the
    // field, the next start builds a new one.
    if (provider == null) {
      provider = new AMapLocationProvider();
      provider.setCallback(this);
      provider.startLocation(this, new LocationRequestConfig());
    }
    // START_STICKY lets the system recreate the service after killing it; the intent may then be
    // null, which does no harm because it is never read.
    return START_STICKY;
  }

  @Override
  public void onLocationChanged(JSONObject location) {
    Log.d(TAG, "onLocationChanged():" + location);
  }

  @Override
  public void onLocationError(int errorCode, String errorMessage, String resolve) {
    Log.w(TAG, "onLocationError():" + errorCode + ":" + errorMessage);
  }

  @Override
  public void onDestroy() {
    if (provider != null) provider.stopLocation();
    provider = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
