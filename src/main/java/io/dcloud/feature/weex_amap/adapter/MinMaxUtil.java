/*
 * Finds the smallest or largest x or y over varargs points, with four getters each for PointD,
 * PointF and Point. Each getter keeps a boxed accumulator in which null means no point has been
 * seen yet. The first point is always taken, and later points replace it only when strictly
 * smaller or larger.
 */
package io.dcloud.feature.weex_amap.adapter;

import android.graphics.Point;
import android.graphics.PointF;

public class MinMaxUtil {
  /**
   * Points (3, 1) and (-2, 5) give -2. A null element, or a PointD with a null x, throws
   * NullPointerException during the comparison.
   */
  public static double getMinXD(PointD... points) {
    Double res = null;
    for (PointD p : points) {
      if (res == null || p.x < res) {
        res = p.x;
      }
    }
    // With no points the accumulator stays null, so Double.MIN_VALUE is returned. The max getters
    // return Double.MAX_VALUE instead.
    res = res == null ? Double.MIN_VALUE : res;
    return res;
  }

  public static double getMaxXD(PointD... points) {
    Double res = null;
    for (PointD p : points) {
      if (res == null || p.x > res) {
        res = p.x;
      }
    }
    res = res == null ? Double.MAX_VALUE : res;
    return res;
  }

  public static double getMinYD(PointD... points) {
    Double res = null;
    for (PointD p : points) {
      if (res == null || p.y < res) {
        res = p.y;
      }
    }
    res = res == null ? Double.MIN_VALUE : res;
    return res;
  }

  public static double getMaxYD(PointD... points) {
    Double res = null;
    for (PointD p : points) {
      if (res == null || p.y > res) {
        res = p.y;
      }
    }
    res = res == null ? Double.MAX_VALUE : res;
    return res;
  }

  public static float getMinXF(PointF... points) {
    Float res = null;
    for (PointF p : points) {
      if (res == null || p.x < res) {
        res = p.x;
      }
    }
    // Empty input follows the same pattern, using the Float constants.
    res = res == null ? Float.MIN_VALUE : res;
    return res;
  }

  public static float getMaxXF(PointF... points) {
    Float res = null;
    for (PointF p : points) {
      if (res == null || p.x > res) {
        res = p.x;
      }
    }
    res = res == null ? Float.MAX_VALUE : res;
    return res;
  }

  public static float getMinYF(PointF... points) {
    Float res = null;
    for (PointF p : points) {
      if (res == null || p.y < res) {
        res = p.y;
      }
    }
    res = res == null ? Float.MIN_VALUE : res;
    return res;
  }

  public static float getMaxYF(PointF... points) {
    Float res = null;
    for (PointF p : points) {
      if (res == null || p.y > res) {
        res = p.y;
      }
    }
    res = res == null ? Float.MAX_VALUE : res;
    return res;
  }

  public static int getMinX(Point... points) {
    Integer res = null;
    for (Point p : points) {
      if (res == null || p.x < res) {
        res = p.x;
      }
    }
    // With no points this returns Integer.MIN_VALUE, which is the lowest possible int.
    res = res == null ? Integer.MIN_VALUE : res;
    return res;
  }

  public static int getMaxX(Point... points) {
    Integer res = null;
    for (Point p : points) {
      if (res == null || p.x > res) {
        res = p.x;
      }
    }
    res = res == null ? Integer.MAX_VALUE : res;
    return res;
  }

  public static int getMinY(Point... points) {
    Integer res = null;
    for (Point p : points) {
      if (res == null || p.y < res) {
        res = p.y;
      }
    }
    res = res == null ? Integer.MIN_VALUE : res;
    return res;
  }

  public static int getMaxY(Point... points) {
    Integer res = null;
    for (Point p : points) {
      if (res == null || p.y > res) {
        res = p.y;
      }
    }
    // Returns Integer.MAX_VALUE on empty input, like getMaxX.
    res = res == null ? Integer.MAX_VALUE : res;
    return res;
  }
}
