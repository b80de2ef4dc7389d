/*
 * Exposes device location to script callers. A watch call stores one callback and the request
 * options, asks for permissions, checks permission and the GPS provider, then starts an
 * AMap-backed provider. The provider's fixes and errors come back through OnLocationCallback and
 * go to the stored callback as result objects with a code and, on failure, message and resolve
 * text. Permission checks and prompts call the context's methods by reflection, and a permission
 * result retries the start after a short delay. The script-facing methods other than destroy call
 * checkInit first, which lazily builds shared state that destroy tears down.
 */
package io.dcloud.feature.weex_amap.Module;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.weex_amap.Module.location.AMapLocationProvider;
import io.dcloud.feature.weex_amap.Module.location.AndroidLocationProvider;
import io.dcloud.feature.weex_amap.Module.location.LocationProvider;
import io.dcloud.feature.weex_amap.Module.location.LocationRequestConfig;
import io.dcloud.feature.weex_amap.Module.location.OnLocationCallback;
import io.dcloud.feature.weex_amap.Module.location.locationservice.LocationStatusManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the provider's OnLocationCallback and as a platform LocationListener. Fixes from either
 * source reach the script through onLocationChanged(JSONObject).
 */
public class LocationMgrModule extends UniSDKEngine.DestroyableUniModule implements OnLocationCallback, LocationListener{
   /**
    * 日志输出标志
    */
   private static final String TAG = "LocationMgrModule";
   /**
    * Shared by the permission prompt and the battery-settings activity. Neither callback tells the
    * two apart.
    */
   private static final int PERMISSON_REQUESTCODE = 0;
   /**
    * Requested together in one prompt, but hasPermission only looks at the first two entries.
    */
   protected String[] needPermissions = {
           Manifest.permission.ACCESS_COARSE_LOCATION,
           Manifest.permission.ACCESS_FINE_LOCATION,
           Manifest.permission.WRITE_EXTERNAL_STORAGE,
           Manifest.permission.READ_EXTERNAL_STORAGE,
           Manifest.permission.READ_PHONE_STATE
   };
   /**
    * Starts true, so requestPermissions prompts whenever the other conditions hold.
    */
   private boolean isNeedCheck = true;
   /**
    * 是否请求权限
    */
   private boolean requestedPermission;
   private LocationProvider locationProvider;
   private LocationManager mLocationManager;
   private BroadcastReceiver gpsStateBroadcastReceiver;
   /**
    * Holds one callback at a time: each watchPosition replaces it and stopLocation clears it. When
    * it is null, sendResultCallback drops every result.
    */
   private UniJSCallback locationGetCallback;

   /**
    * Holds the options of the latest watch. Later retries from the receiver or from the permission
    * result reuse them.
    */
   private LocationRequestConfig listenUpdateOptions;

   /**
    * Each piece is created only while its field is null, so calling this repeatedly is cheap.
    * After destroy nulls the provider and the receiver, the next call rebuilds them; the
    * LocationManager is kept.
    */
   private void checkInit(){
      if (locationProvider==null) {
         locationProvider = new AMapLocationProvider();
         locationProvider.setCallback(this);
      }
      if (mLocationManager==null) {
         mLocationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
      }
      if (null == gpsStateBroadcastReceiver) {
         IntentFilter filter = new IntentFilter();
         filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
         // Registered once per module and removed in destroy. While a watch is on (stopLocation
         // clears its callback), any provider change re-runs checkAndStartLocation; the logged
         // flag is the GPS provider state.
         gpsStateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
               Log.w("LocationMgrModule", "LocationManager.PROVIDERS_CHANGED.BroadcastReceiver()onReceive:[" + intent.toString() + "] Enable-GPS[" + gpsEnabled + "]");
               // A null callback means no watch is active, so the provider change is only logged.
               if (mUniSDKInstance.getContext() == null || locationGetCallback == null) return;
               checkAndStartLocation();
            }
         };
         mUniSDKInstance.getContext().registerReceiver(gpsStateBroadcastReceiver, filter);
      }
   }

   @UniJSMethod(uiThread = false)
   public JSONObject watchPosition(JSONObject options, UniJSCallback locationGetCallback){
      Log.d(TAG, "listenUpdate()options:-->"+options.toString());
      this.locationGetCallback = locationGetCallback;
      listenUpdateOptions = new LocationRequestConfig().init(options);
      checkInit();

      // Prompts first; with an Activity context this sets requestedPermission, so the check below
      // reports a denial rather than prompting a second time.
      requestPermissions();
      JSONObject geoError = new JSONObject();
      if (checkAndStartLocation()) {
         // The battery-exemption page is offered only after a successful start.
         if (Build.VERSION.SDK_INT >= 23) ignoreBattery();
         geoError.put("code", 0);
      }else {
         geoError.put("code",-1);
      }
      // A fix already held by the LocationMgr singleton is delivered at once. Without one,
      // LocationStatusManager.startCheck is called instead.
      AMapLocation aMapLocation = AMapLocationProvider.LocationMgr.getInstance().getMapLocation();
      //判断位置信息
      if (aMapLocation == null) {
         LocationStatusManager.getInstance().startCheck();
      } else {
         onLocationChanged(AMapLocationProvider.LocationMgr.location2JSON(aMapLocation));
      }
      return geoError;
   }

   /**
    * 跳转定位服务设置
    */
   @UniJSMethod(uiThread = false)
   public JSONObject openLocationServicesSetting(JSONObject options){
      checkInit();

      // When the context is not an Activity nothing opens, yet code 0 is still returned.
      if (mUniSDKInstance != null &&
              mUniSDKInstance.getContext() != null &&
              mUniSDKInstance.getContext() instanceof Activity) {
         //跳转到GPS的设置界面
         Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         ((Activity) mUniSDKInstance.getContext()).startActivity(intent);
      }
      JSONObject geoError = new JSONObject();
      geoError.put("code", 0);
      return geoError;
   }

   /**
    * 跳转“应用的设置”，不同手机的设置页面不同
    */
   @UniJSMethod(uiThread = false)
   public JSONObject openAppInfoSetting(JSONObject options){
      checkInit();

      if (mUniSDKInstance != null &&
              mUniSDKInstance.getContext() != null &&
              mUniSDKInstance.getContext() instanceof Activity) {
         Activity activity = ((Activity) mUniSDKInstance.getContext());
         // A package: URI aims the details page at this app rather than the general app list.
         Uri packageURI = Uri.parse("package:" + activity.getApplication().getPackageName());
         Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
         activity.startActivity(intent);
      }
      JSONObject geoError = new JSONObject();
      geoError.put("code", 0);
      return geoError;
   }

   @UniJSMethod(uiThread = false)
   public JSONObject hasPermission(JSONObject options){
      checkInit();
      JSONObject geoError = new JSONObject();
      if (hasPermission()) {
         geoError.put("code", 0);
      } else {
         geoError.put("code", -1);
         geoError.put("message", "APP定位权限未开启");
         geoError.put("resolve", "请在设置中开启定位权限");
      }
      return geoError;
   }

   @UniJSMethod(uiThread = false)
   public JSONObject requestPermissions(JSONObject options){
      checkInit();

      JSONObject geoError = new JSONObject();
      if (requestPermissions()) {
         geoError.put("code", 0);
      } else {
         geoError.put("code", -1);
         geoError.put("message", "APP定位权限未开启");
         geoError.put("resolve", "请在设置中开启定位权限");
      }
      return geoError;
   }

   @UniJSMethod(uiThread = false)
   public JSONObject GPSEnable(JSONObject options){
      checkInit();
      JSONObject geoError = new JSONObject();
      // Only the GPS provider is consulted. A device that locates by network alone still gets code
      // -1.
      if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         geoError.put("code", 0);
      }else {
         geoError.put("code", -1);
         geoError.put("message", "定位服务未开启");
         geoError.put("resolve", "请在系统设置中开启定位");
      }
      return geoError;
   }

   @UniJSMethod(uiThread = false)
   public boolean checkAndStartLocation() {
      checkInit();
      if (hasPermission()) {//权限检测
         if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//GPS定位服务状态
            JSONObject geoError = new JSONObject();
            geoError.put("code", -1);
            geoError.put("message", "GPS定位服务未开启");
            geoError.put("resolve", "请在系统设置中开启定位");
            sendResultCallback(geoError);
            return false;
         }else if (locationProvider!=null){
            Log.d(TAG, "LocationManager.startLocation()");
            // It can run many times per watch, once for each provider change, listener event or
            // permission result.
            locationProvider.startLocation(mUniSDKInstance.getContext(), listenUpdateOptions);
            return true;
         }
      } else if (requestedPermission) {
         JSONObject geoError = new JSONObject();
         geoError.put("code", -1);
         geoError.put("message", "APP定位权限未开启");
         geoError.put("resolve", "请在设置中开启定位权限");
         sendResultCallback(geoError);
         return false;
      } else {
         checkPermissions(needPermissions);//检测权限
      }
      return false;
   }

   /**
    * 开启应用不省电
    */
   public void ignoreBattery() {
      // Nothing is opened unless the context is an Activity.
      if (!(mUniSDKInstance.getContext() instanceof Activity)) return;
      final Activity activity = ((Activity) mUniSDKInstance.getContext());
      PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      // Skipped when the app is already exempt, so the page does not reopen on every watch.
      if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
         // 系统设置的页面
         Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
         intent.setData(Uri.parse("package:" + activity.getPackageName()));
         // When no activity handles the intent, the page is skipped rather than started.
         if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, PERMISSON_REQUESTCODE);
         }
      }
   }

   @UniJSMethod(uiThread = false)
   public JSONObject stopLocation(JSONObject options, UniJSCallback locationGetCallback){
      checkInit();
      // The callback is cleared first, which also makes the provider-change receiver stop
      // restarting location.
      this.locationGetCallback = null;
      if (locationProvider!=null) locationProvider.stopLocation();
      JSONObject geoError = new JSONObject();
      geoError.put("code", 0);
      return geoError;
   }

   @UniJSMethod(uiThread = false)
   public JSONObject destroy(JSONObject options, UniJSCallback locationGetCallback){
      Log.d(TAG, "LocationManager.destroy(UniJSMethod)");
      // The module stays usable, because the next checkInit rebuilds the provider and receiver.
      destroy();
      JSONObject geoError = new JSONObject();
      geoError.put("code", 0);
      return geoError;
   }

   /**
    * 是否有定位权限
    */
   public boolean hasPermission() {
      checkInit();
      // A missing instance or context, or any exception while checking, yields false.
      if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
         try {
            Context ctx = mUniSDKInstance.getContext();
            // Below API 23, or below target SDK 23, permissions are granted at install. Without a
            // context the result is false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ctx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) return true;
            // Only the two location permissions count; storage and phone state are asked for
            // but not needed to locate.
            List<String> list = findDeniedPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
            if (list.size() == 0) return true;
         } catch (Throwable e) {
         }
      }
      return false;
   }

   /**
    * 请求权限
    */
   public boolean requestPermissions() {
      checkInit();
      // The return value reflects the state before the user answers, because the prompt completes
      // asynchronously. With a non-Activity context no prompt is made and requestedPermission is
      // left unchanged.
      Context ctx = mUniSDKInstance.getContext();
      if ((ctx instanceof Activity)) {
         requestedPermission = true;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
               if (isNeedCheck) {
                  checkPermissions(needPermissions);
               }
            }
         }
      }
      return hasPermission();
   }

   /**
    * Asks only for the entries findDeniedPermissions returns. With none denied, or below API or
    * target 23, nothing is shown. Failures are swallowed, so a context class without a public
    * requestPermissions(String[], int) method simply gets no prompt.
    */
   private void checkPermissions(String... permissions) {
      try {
         Context ctx = mUniSDKInstance.getContext();
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
               List<String> needRequestPermissionList = findDeniedPermissions(permissions);
               if (needRequestPermissionList.size() > 0) {
                  String[] array = needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]);
                  Method method = ctx.getClass().getMethod("requestPermissions", new Class[]{String[].class, int.class});
                  method.invoke(ctx, array, PERMISSON_REQUESTCODE);
               }
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Below API 23, or with target SDK below 23, the list is empty, so every permission is treated
    * as granted.
    */
   private List<String> findDeniedPermissions(String[] permissions) {
      List<String> needRequestPermissionList = new ArrayList<String>();
      Context ctx = mUniSDKInstance.getContext();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            try {
               for (String perm : permissions) {
                  Method checkSelfMethod = ctx.getClass().getMethod("checkSelfPermission", new Class[]{String.class});
                  Method shouldShowRequestPermissionRationaleMethod = ctx instanceof Activity ? ctx.getClass().getMethod("shouldShowRequestPermissionRationale",
                          new Class[]{String.class}) : null;
                  // A permission counts as denied when it is not granted or when the system says a
                  // rationale should be shown, so a permission refused once stays in the list even
                  // if granted later in the same flow. The two methods are looked up on the
                  // context's runtime class; only an Activity has the rationale one, so any other
                  // context is judged by the grant alone. An exception part-way keeps only the
                  // entries collected so far.
                  if ((Integer) checkSelfMethod.invoke(ctx, new Object[]{perm}) != PackageManager.PERMISSION_GRANTED
                          || (shouldShowRequestPermissionRationaleMethod != null && (Boolean) shouldShowRequestPermissionRationaleMethod.invoke(ctx, new Object[]{perm}))) {
                     needRequestPermissionList.add(perm);
                  }
               }
            } catch (Throwable e) {
            }
         }
      }
      return needRequestPermissionList;
   }

   /**
    * Returns false at the first non-granted result; an empty array yields true.
    */
   private boolean verifyPermissions(int[] grantResults) {
      for (int result : grantResults) {
         if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
         }
      }
      return true;
   }

   @Override
   public void onLocationChanged(JSONObject jsonObject) {
      JSONObject geoError = new JSONObject();
      geoError.put("code", 0);
      geoError.put("data", jsonObject);
      sendResultCallback(geoError);
   }

   private void sendResultCallback(JSONObject geoError) {
      // invokeAndKeepAlive leaves the callback usable, so one watch can receive a stream of fixes
      // and errors.
      if (locationGetCallback!=null) locationGetCallback.invokeAndKeepAlive(geoError);
   }

   @Override
   public void onLocationError(int errCode, String errMessage, String resolve) {
      JSONObject geoError = new JSONObject();
      geoError.put("code", errCode);
      geoError.put("message", "错误码:" + errCode + ":" + errMessage);
      geoError.put("resolve", resolve);
      sendResultCallback(geoError);
   }

   @Override
   public void destroy() {
      Log.d(TAG, "LocationManager.destroy()");
      requestedPermission = false;

      if (locationProvider!=null){
         locationProvider.stopLocation();
         locationProvider = null;
      }
      // If the context is gone, the receiver stays registered and the field stays set, so
      // checkInit will not register a second one.
      if (gpsStateBroadcastReceiver != null &&
              mUniSDKInstance != null &&
              mUniSDKInstance.getContext() != null) {
         mUniSDKInstance.getContext().unregisterReceiver(gpsStateBroadcastReceiver);
         gpsStateBroadcastReceiver = null;
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Log.d(TAG, "LocationManager.onActivityResult():" + requestCode);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      Log.d(TAG, "LocationManager.onRequestPermissionsResult():" + requestCode);
      // The request code is not checked, so any permission result schedules a retry. The 500 ms
      // delay runs on the calling thread's Handler, and the retry either starts location or
      // reports the denial.
      new Handler().postDelayed(this::checkAndStartLocation, 500);
   }

   @Override
   public void onLocationChanged(Location location) {
      Log.d(TAG, "LocationManager.onLocationChanged():" + location.toString());
      // Converts the platform Location with AndroidLocationProvider.location2JSON and then takes
      // the same path as AMap fixes.
      onLocationChanged(AndroidLocationProvider.location2JSON(location));
   }

   @Override
   public void onStatusChanged(final String provider, int status, Bundle extras) {
      Log.w(TAG, "LocationManager.onStatusChanged()provider:[" + provider + "] status:[" + status + "]");
      // Each status change re-runs checkAndStartLocation, which reports GPS-off or a missing
      // permission through the callback if one is set.
      if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return;

      checkAndStartLocation();
   }

   @Override
   public void onProviderEnabled(final String provider) {
      Log.w(TAG, "LocationManager.onProviderEnabled()provider:[" + provider + "]");
      // Enabling any provider triggers a restart attempt, but success still depends on the GPS
      // provider being on.
      if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return;

      checkAndStartLocation();
   }

   @Override
   public void onProviderDisabled(final String provider) {
      Log.w(TAG, "LocationManager.onProviderDisabled()provider:[" + provider + "]");
      // When GPS was the provider disabled, the retry sends the GPS-off error to the active
      // callback.
      if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return;

      checkAndStartLocation();
   }
}
