/*
 * Converts one WGS-84 point to GCJ-02 and that result on to BD-09, each matched to 1e-9, and
 * checks that a point outside China comes back unchanged.
 */
package com.lanlevan.uni.module.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSUtilTest {

    @Test
    public void wgs84PointConvertsToGcj02AndBd09() {
        // Expected values from an independent implementation of the published formulas.
        double[] gcj = GPSUtil.gps84_To_Gcj02(39.908692, 116.397477);
        assertEquals(39.91009549393981, gcj[0], 1e-9);
        assertEquals(116.40372056710368, gcj[1], 1e-9);
        double[] bd = GPSUtil.gcj02_To_Bd09(gcj[0], gcj[1]);
        assertEquals(39.91643482818266, bd[0], 1e-9);
        assertEquals(116.41009355979178, bd[1], 1e-9);
    }

    @Test
    public void outsideChinaGcj02IsWgs84() {
        // A point in France tests the outside-China rule; the zero tolerance demands the input
        // returned exactly.
        double[] gcj = GPSUtil.gps84_To_Gcj02(48.8584, 2.2945);
        assertEquals(48.8584, gcj[0], 0);
        assertEquals(2.2945, gcj[1], 0);
    }
}
