/*
 * A sticky service whose every start, including restarts by the system, asks AMapLocationProvider
 * to start the location service; nothing binds to it.
 */
package io.dcloud.feature.weex_amap.leoric;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.dcloud.feature.weex_amap.Module.location.AMapLocationProvider;

/**
 * Leoric's sticky service: the system restarts it when it is killed, and each start keeps the
 * location service running.
 */
public class LeoricService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AMapLocationProvider.startService(this);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
