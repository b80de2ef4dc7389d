package io.dcloud.feature.weex_amap.Module.location;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives a LocationProvider's results: a JSON fix on success, or an error code with its message
 * and a hint to resolve it.
 */
public interface OnLocationCallback {
  /**
   * 返回定位信息
   */
  void onLocationChanged(JSONObject location);

  /**
   * 定位 error callback
   */
  void onLocationError(int errorCode, String errorMessage, String resolve);
}
