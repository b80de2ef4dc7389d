/*
 * Fans each map event out to every listener registered for it. Callers register through the add
 * methods, and the map side forwards touch, camera, marker click, marker drag and multi-point
 * click events to the matching dispatch method. Listeners run synchronously in registration order,
 * and a listener added twice is called twice.
 */
package io.dcloud.feature.weex_amap.adapter;

import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MultiPointItem;

import java.util.ArrayList;
import java.util.List;

public class MapEventNotify {
  public interface OnMapTouchListenerWrapper {
    boolean onMapTouchCallback(MotionEvent event);
  }

  public interface OnMarkerClickListenerWrapper {
    boolean onMarkerClick(Marker marker);

  }
  public interface OnMultiPointClickListenerWrapper{
    boolean onPointClick(MultiPointItem item);
  }
  /**
   * These are plain ArrayLists. Adding a listener from inside a callback while a dispatch loop
   * iterates makes that loop throw ConcurrentModificationException.
   */
  private final List<OnMapTouchListenerWrapper> mapTouchCallbackList = new ArrayList<>();
  private final List<AMap.OnCameraChangeListener> mapCameraChangeListeners = new ArrayList<>();
  private final List<OnMarkerClickListenerWrapper> markerClickListeners = new ArrayList<>();
  private final List<AMap.OnMarkerDragListener> markerDragListeners = new ArrayList<>();
  private final List<OnMultiPointClickListenerWrapper> multiPointClickListeners = new ArrayList<>();

  public void addMapTouchEventCallback(OnMapTouchListenerWrapper listener) {
    mapTouchCallbackList.add(listener);
  }

  public boolean onTouch(MotionEvent event) {
    boolean handled = false;
    // Every listener runs even after one returns true. The result is true if any returned true:
    // false, true, false gives true, and an empty list gives false.
    for (OnMapTouchListenerWrapper touchWrapper : mapTouchCallbackList) {
      boolean result = touchWrapper.onMapTouchCallback(event);
      if (!handled && result) {
        handled = true;
      }
    }
    return handled;
  }
  public void addOnCameraChangeListener(AMap.OnCameraChangeListener listener){
    mapCameraChangeListeners.add(listener);
  }
  /**
   * Moves and the finish event go to the same list, so each registered listener gets both kinds of
   * call.
   */
  public void onCameraChange(CameraPosition cameraPosition) {
    for (AMap.OnCameraChangeListener listener : mapCameraChangeListeners) {
      listener.onCameraChange(cameraPosition);
    }
  }

  public void onCameraChangeFinish(CameraPosition cameraPosition) {
    for (AMap.OnCameraChangeListener listener : mapCameraChangeListeners) {
      listener.onCameraChangeFinish(cameraPosition);
    }
  }

  public void addOnMarkerClickListener(OnMarkerClickListenerWrapper listener) {
    markerClickListeners.add(listener);
  }
  /**
   * Uses the same any-true rule as onTouch, with no short-circuit, so later listeners still see
   * the click.
   */
  public boolean onMarkerClick(Marker marker){
    boolean handled = false;
    for (OnMarkerClickListenerWrapper listener : markerClickListeners) {
      boolean result = listener.onMarkerClick(marker);
      if (!handled && result) {
        handled = true;
      }
    }
    return handled;
  }
  public void addOnMarkerDragListener(AMap.OnMarkerDragListener listener){
    markerDragListeners.add(listener);
  }
  public void onMarkerDrag(Marker marker){
    for (AMap.OnMarkerDragListener listener : markerDragListeners) {
      listener.onMarkerDrag(marker);
    }
  }
  public void addOnMultiPointClickListener(OnMultiPointClickListenerWrapper listener) {
    multiPointClickListeners.add(listener);
  }
  /**
   * Uses the same any-true rule. An empty list returns false.
   */
  public boolean onPointClick(MultiPointItem item) {
    boolean handled = false;
    for (OnMultiPointClickListenerWrapper listener : multiPointClickListeners) {
      boolean result = listener.onPointClick(item);
      if (!handled && result) {
        handled = true;
      }
    }
    return handled;
  }

}
