/*
 * Records the base context when the application attaches it. When the entry activity is created,
 * starts LeoricService, but only if that recording happened first.
 */
package io.dcloud.feature.weex_amap.leoric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Keep-alive: set up when the application attaches its base context, and its service started when
 * the host's entry activity is created. The service keeps the background location running.
 */
public class Leoric {
  private static Context context;

  public static void initInAppAttachBaseContext(Context base) {
    context = base;
  }

  public static void startServiceInMainActivityCreate(Activity activity) {
    // The stored context serves only as the sign that setup already ran.
    if (context == null) return;
    activity.startService(new Intent(activity, LeoricService.class));
  }
}
