/*
 * Copies an Android Location into a fastjson object under the key names JS reads; the bearing goes
 * out as "direction", and each value keeps Location's unit (metres, metres per second, degrees,
 * milliseconds since the epoch).
 */
package io.dcloud.feature.weex_amap.Module.location;

import android.location.Location;

import com.alibaba.fastjson.JSONObject;

/**
 * Fixes from Android's own LocationManager, given to JS with the same keys as the AMap provider's.
 */
public class AndroidLocationProvider {

  public static JSONObject location2JSON(Location location) {
    JSONObject json = new JSONObject();
    json.put("latitude", location.getLatitude());
    json.put("longitude", location.getLongitude());
    json.put("accuracy", location.getAccuracy());
    json.put("altitude", location.getAltitude());
    json.put("speed", location.getSpeed());
    json.put("direction", location.getBearing());
    json.put("provider", location.getProvider());
    json.put("time", location.getTime());
    return json;
  }
}
