// Stand-in for the AMap map SDK's BaseHoleOptions (the SDK's map engine is native code): a hole cut out
// of a polygon.
package com.amap.api.maps.model;

public abstract class BaseHoleOptions {
}
