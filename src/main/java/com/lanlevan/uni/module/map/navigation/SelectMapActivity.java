/*
 * Bottom-anchored picker that shows one row for each installed navigation app and launches the
 * chosen app with the start and end points it received as extras. onCreate reads the extras into
 * fields, CountMap hides the rows for missing apps and counts the rest, and the empty-state row is
 * shown when the count is zero. A click on a row, or a touch that no child view consumes, ends the
 * activity.
 */
package com.lanlevan.uni.module.map.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanlevan.uni.component.R;
import com.lanlevan.uni.module.map.MapUtil;

/**
 *  选择导航地图, 目前是只调起腾讯,高德,百度
 * */
public class SelectMapActivity extends Activity implements View.OnClickListener {

    /**
     * These keys must match what DTNavigationTool.startSelectMap writes, and the values are GCJ-02
     * degrees.
     */
    public static final String LATKEY = "lat";
    public static final String LNGKEY = "lng";
    public static final String PLACEKEY = "place";
    public static final String STARTLATKEY = "startLat";
    public static final String STARTLNGKEY = "startLng";
    private LinearLayout ll_gaode;
    private LinearLayout ll_baidu;
    private LinearLayout ll_tengxun;
    private LinearLayout ll_null;
    /**
     * Counts the installed apps found by CountMap. It starts at 0 and each of the three checks
     * adds at most one, so its range is 0 to 3.
     */
    private int count = 0;

    private double endLat;
    private double endLng;
    private double startLat;
    private double startLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dt_uni_map_activity_select_map);

        Window window = getWindow();
        // The window fills the screen width, its height wraps the rows, and bottom gravity pins it
        // to the lower edge as a sheet.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        ll_null = findViewById(R.id.ll_null);

        ll_gaode = findViewById(R.id.ll_gaode);
        ll_gaode.setOnClickListener(this);

        ll_baidu = findViewById(R.id.ll_baidu);
        ll_baidu.setOnClickListener(this);

        ll_tengxun = findViewById(R.id.ll_tengxun);
        ll_tengxun.setOnClickListener(this);

        Intent intent = getIntent();
        // Missing extras default to 0. A start latitude of 0 makes the MapUtil launchers leave out
        // the start point.
        endLat = intent.getDoubleExtra(LATKEY, 0);
        endLng = intent.getDoubleExtra(LNGKEY, 0);
        startLat = intent.getDoubleExtra(STARTLATKEY, 0);
        startLng = intent.getDoubleExtra(STARTLNGKEY, 0);

        // CountMap must run after the three rows are looked up, because it hides them.
        CountMap();
        if (count == 0){
            ll_null.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏未安装的导航地图, 并统计所有可用的导航地图
     * */
    private void CountMap(){
        // Each row is hidden when its package lookup fails; otherwise it stays visible and adds
        // one to count.
        boolean gdMapInstalled = MapUtil.isGdMapInstalled(this);
        if (!gdMapInstalled){
            ll_gaode.setVisibility(View.GONE);
        }else {
            count++;
        }

        boolean baiduMapInstalled = MapUtil.isBaiduMapInstalled(this);
        if (!baiduMapInstalled){
            ll_baidu.setVisibility(View.GONE);
        }else {
            count++;
        }

        boolean tencentMapInstalled = MapUtil.isTencentMapInstalled(this);
        if (!tencentMapInstalled){
            ll_tengxun.setVisibility(View.GONE);
        }else {
            count++;
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Only the release of a touch that reached the activity itself closes the picker; row
        // clicks are handled in onClick.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                SelectMapActivity.this.finish();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 点击事件处理
     * */
    @Override
    public void onClick( View v ) {
        // opened stays false for any other view id, which still shows the failure toast.
        boolean opened = false;
        int id = v.getId();
        if (id == R.id.ll_gaode) {
            opened = MapUtil.openGaoDeNavi(this, startLat, startLng,"", endLat, endLng, "");
        } else if (id == R.id.ll_baidu) {
            opened = MapUtil.openBaiDuNavi(this, startLat, startLng,"", endLat, endLng, "");
        } else if (id == R.id.ll_tengxun) {
            opened = MapUtil.openTencentMap(this, startLat, startLng,"", endLat, endLng, "");
        }
        if (!opened){
            Toast.makeText(this, "打开失败", Toast.LENGTH_SHORT).show();
        }
        // The picker closes after every click, whether or not an app opened, so a failed launch is
        // reported only through the toast.
        this.finish();
    }
}
