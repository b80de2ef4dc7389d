/*
 * Tests SliderComponent's SeekBar: its colour and value props, clamping to min and max, the events
 * a drag fires, and the size it asks for when unconstrained. setUp lays the host out at 500 by 40
 * pixels and sets min 10 and max 50, so touch positions along the bar map onto that range. touch
 * sends raw touch events at half height, and value reads detail.value from an event payload.
 */
package com.lanlevan.uni.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SliderComponentTest {
    private UniSDKInstance inst;
    private SliderComponent slider;
    private SeekBar bar;

    @Before
    public void setUp() {
        inst = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get().getUniSDKInstance();
        slider = new SliderComponent(inst, new AbsVContainer(), new AbsComponentData("slider1"));
        ViewGroup host = slider.getHostView();
        bar = slider.getRealView();
        // Layout must happen before any touch, because the SeekBar maps a touch's x to progress
        // using its width.
        host.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 500, 40);
        // With min 10 and max 50, progress holds the slider value itself, as the check for 30
        // below shows.
        slider.updateProperty("min", 10);
        slider.updateProperty("max", 50);
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Y 20 is the middle of the 40-pixel height, so every touch lands on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
    }

    private static int value(Object event) {
        // Event payloads are maps whose detail map carries the value as an Integer.
        return (Integer) ((Map<?, ?>) ((Map<?, ?>) event).get("detail")).get("value");
    }

    @Test
    public void propsStyleTheBarAndADragFiresChangingThenChangeStop() {
        slider.updateProperty("activeColor", "#ff0000");
        slider.updateProperty("blockColor", "#00ff00");
        slider.updateProperty("backgroundColor", "#0000ff");
        slider.updateProperty("value", 30);
        assertEquals(Color.RED, bar.getProgressTintList().getDefaultColor());
        assertEquals(Color.GREEN, bar.getThumbTintList().getDefaultColor());
        assertEquals(Color.BLUE, bar.getBackgroundTintList().getDefaultColor());
        assertEquals(30, bar.getProgress());

        List<Object> change = new ArrayList<>(), changing = new ArrayList<>();
        inst.addEventListener("change", new JSFunction(change::add));
        inst.addEventListener("changing", new JSFunction(changing::add));
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 450);
        // Moving fires changing but not change.
        assertTrue(change.isEmpty());
        touch(MotionEvent.ACTION_UP, 450);
        // 450 of 500 pixels is nine tenths of the track, about 46 in the 10 to 50 range before
        // padding, hence above 40.
        assertTrue(bar.getProgress() > 40);
        assertEquals(bar.getProgress(), value(changing.get(changing.size() - 1)));
        // Only the release fires change, exactly once, with type stop and the final value; the
        // last changing value matches it.
        assertEquals(1, change.size());
        assertEquals("stop", ((Map<?, ?>) change.get(0)).get("type"));
        assertEquals(bar.getProgress(), value(change.get(0)));
        slider.updateProperty("value", 20);
        // Setting the value through a prop fires no change event.
        assertEquals(1, change.size());

        float px = Resources.getSystem().getDisplayMetrics().widthPixels / 750f;
        // NaN width and height mean no constraint; the slider asks for 51 by 25 in units of screen
        // width over 750, rounded, so a 1500-pixel-wide screen gives 102 by 50.
        assertArrayEquals(new float[]{Math.round(51 * px), Math.round(25 * px)},
                slider.getContentBoxMeasurement().measure(Float.NaN, Float.NaN, 0, 0), 0f);
    }

    @Test
    public void minAndMaxBoundTheValue() {
        slider.updateProperty("value", 80);
        // A value of 80, above max, is clamped to 50, and a value of 2, below min, is clamped to
        // 10.
        assertEquals(50, bar.getProgress());
        slider.updateProperty("value", 2);
        assertEquals(10, bar.getProgress());
        touch(MotionEvent.ACTION_DOWN, 490);
        // Releasing at 600, past the 500-pixel width, gives the max of 50.
        touch(MotionEvent.ACTION_UP, 600);
        assertEquals(50, bar.getProgress());
    }
}
