package io.dcloud.feature.weex_amap.Module.location;

import android.content.Context;

/**
 * Implementations deliver their results to the OnLocationCallback passed to setCallback.
 */
public interface LocationProvider {
  /**
   * 定位服务结果返回 Callback
   *
   * @param callback 回调方法
   */
  void setCallback(OnLocationCallback callback);

  /**
   * 开启定位
   *
   * @param context 上下文
   * @param config  定位请求配置类
   */
  void startLocation(Context context, LocationRequestConfig config);

  /**
   * 关闭定位
   */
  void stopLocation();
}
