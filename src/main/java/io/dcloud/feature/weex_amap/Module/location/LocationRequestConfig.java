/*
 * Holds AMap location request settings: the constructor sets defaults, and init overrides them
 * from a JSON object. init returns the same instance, so it can be chained onto construction.
 */
package io.dcloud.feature.weex_amap.Module.location;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClientOption;

/**
 * 高德定位请求配置类
 */
public class LocationRequestConfig {
  public boolean needAddress;
  public AMapLocationClientOption.AMapLocationMode mode;
  /**
   * The constructor leaves this at 0, so it stays 0 unless init supplies "interval".
   */
  public long interval;
  public long distance;
  public long httpTimeOut;
  public boolean cacheEnable;
  public boolean mockEnable;
  public boolean inOnce;

  public LocationRequestConfig() {
    needAddress = true;
    mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;   // 高精度
    distance = 0;
    httpTimeOut = 30000;
    cacheEnable = true;
    mockEnable = true;
    inOnce = false;
  }

  /**
   * Only keys present in the JSON replace fields, and absent keys keep their current values. For
   * example, {"mode":"low"} changes only mode, to Battery_Saving. A null argument throws
   * NullPointerException at the first containsKey.
   */
  public LocationRequestConfig init(JSONObject init) {
    // 是否逆地址解析,默认解析
    if (init.containsKey("needAddress")) {
      needAddress = init.getBooleanValue("needAddress");
    }
    if (init.containsKey("mode")) {
      String mode_str = init.getString("mode");
      // Matching ignores case, so "HIGH" also selects high accuracy.
      if (mode_str.equalsIgnoreCase("high")) {
        mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;   // 高精度
      } else if (mode_str.equalsIgnoreCase("low")) {
        mode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;   // 低功耗
      } else if (mode_str.equalsIgnoreCase("media")) {
        mode = AMapLocationClientOption.AMapLocationMode.Device_Sensors;   // 设备
      } else {
        mode = AMapLocationClientOption.AMapLocationMode.Device_Sensors;   // 设备传感器
      }
    }
    // 设置定位间隔,默认为0
    if (init.containsKey("interval")) {
      interval = init.getLongValue("interval");
    }
    // 设置定位距离间隔
    if (init.containsKey("distance")) {
      distance = init.getLongValue("distance");
    }
    if (init.containsKey("inOnce")) {
      inOnce = init.getBooleanValue("inOnce");
    }
    if (init.containsKey("httpTimeOut")) {
      httpTimeOut = init.getLongValue("httpTimeOut");
    }
    if (init.containsKey("cacheEnable")) {
      cacheEnable = init.getBooleanValue("cacheEnable");
    }
    if (init.containsKey("mockEnable")) {
      mockEnable = init.getBooleanValue("mockEnable");
    }
    return this;
  }
}
