/*
 * Runs a self-reposting check on the main thread's handler. Each run stops as soon as LocationMgr
 * holds a location; otherwise it starts the location service through AMapLocationProvider and
 * posts itself again CHECK_INTERVAL ms later. startCheck is the only way in, and the singleton
 * keeps one handler and one Runnable for the whole process.
 */
package io.dcloud.feature.weex_amap.Module.location.locationservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.feature.weex_amap.AMapPluginImpl;
import io.dcloud.feature.weex_amap.Module.location.AMapLocationProvider;

/**
 * Watches for the first fix: until LocationMgr holds one, the location service is started again
 * every CHECK_INTERVAL ms (starting it while it runs changes nothing); then the check ends.
 */
public class LocationStatusManager {
  private static final long CHECK_INTERVAL = 5000;
  private static final LocationStatusManager instance = new LocationStatusManager();
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable check = new Runnable() {
    @Override
    public void run() {
      if (AMapLocationProvider.LocationMgr.getInstance().getMapLocation() != null) return;
      Context context = AMapPluginImpl.getAppContext();
      // Without an app context nothing is started, but the check is still posted again, so it
      // keeps retrying until a context exists.
      if (context != null) AMapLocationProvider.startService(context);
      handler.postDelayed(this, CHECK_INTERVAL);
    }
  };

  public static LocationStatusManager getInstance() {
    return instance;
  }

  /** Starts the check, or starts it over when it is already running. */
  public void startCheck() {
    // Removing any pending run first keeps a single chain of checks alive; the new run happens on
    // the next main-loop pass, not inline.
    handler.removeCallbacks(check);
    handler.post(check);
  }
}
