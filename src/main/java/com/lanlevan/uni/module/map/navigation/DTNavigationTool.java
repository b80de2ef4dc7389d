/*
 * Exposes a uni-app JS method that takes options shaped as {from:{lat,lng}, to:{lat,lng}},
 * converts both points from WGS-84 to GCJ-02, and opens SelectMapActivity with them as double
 * extras. The parsing and the activity launch run in a Runnable handed to HandlerUtil.runOnMain,
 * while the result map for the JS caller is built on the calling thread.
 */
package com.lanlevan.uni.module.map.navigation;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.HandlerUtil;
import com.lanlevan.uni.module.map.GPSUtil;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

public class DTNavigationTool  extends UniSDKEngine.DestroyableUniModule {

    private static final String TAG = "DTNavigationTool";

    /**
     * 调起其他地图进行导航
     */
    @UniJSMethod(uiThread = false)
    public JSONObject openMapApplication( final JSONObject options ) {
        Log.d(TAG, "openMapApplication()"+ "options:-->" + options.toString());
        JSONObject model = new JSONObject();
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {

                JSONObject start = options.getJSONObject("from");
                // Without "from" the route starts from the current position, as with a 0 start.
                if (start == null) start = new JSONObject();
                double startLat = start.getDoubleValue("lat");
                double startLng = start.getDoubleValue("lng");

                JSONObject end = options.getJSONObject("to");
                double endLat = end.getDoubleValue("lat");
                double endLng = end.getDoubleValue("lng");
                startSelectMap(new double[]{startLat, startLng}, new double[]{endLat, endLng});
            }
        });
        // "success" is set unconditionally, so it does not tell whether parsing, the picker or any
        // map app worked; a failed map launch shows up only as the picker's toast.
        model.put("code", "success");
        return model;
    }


    public void startSelectMap( double[] startPoint, double[] endPoint ){
        // The module instance's context must be an Activity, or this cast throws. The extras use
        // SelectMapActivity's key constants so that the writer and the reader agree on the names.
        Activity activity = (Activity) this.mWXSDKInstance.getContext();
        Intent intent = new Intent(activity, SelectMapActivity.class);

        // Both points are converted from WGS-84 to GCJ-02. A 0,0 start lies outside China and
        // stays 0,0, so it still means no start point.
        double[] gcj02 = GPSUtil.gps84_To_Gcj02(endPoint[0], endPoint[1]);
        double[] startGcj02 = GPSUtil.gps84_To_Gcj02(startPoint[0], startPoint[1]);

        intent.putExtra(SelectMapActivity.STARTLATKEY, startGcj02[0]);
        intent.putExtra(SelectMapActivity.STARTLNGKEY, startGcj02[1]);
        intent.putExtra(SelectMapActivity.LATKEY, gcj02[0]);
        intent.putExtra(SelectMapActivity.LNGKEY, gcj02[1]);

        activity.startActivity(intent);
    }

    @Override
    public void destroy() {

    }
}
