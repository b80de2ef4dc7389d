/*
 * Provides a uni-app slider built on a SeekBar that fills a RelativeLayout host. The measurement
 * callback supplies a default size for any dimension that CSS leaves undefined. Property setters
 * style the SeekBar and set its range through realView, so the host view must already exist. Every
 * progress change fires "changing", and the end of a drag fires "change".
 */
package com.lanlevan.uni.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.graphics.drawable.DrawableCompat;

import com.taobao.weex.dom.CSSConstants;
import com.taobao.weex.layout.ContentBoxMeasurement;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class SliderComponent extends UniComponent<ViewGroup> implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "";
    private SeekBar realView;
    private String activeColor;
    private String blockColor;
    private String backgroundColor;

    public SliderComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        setContentBoxMeasurement(new ContentBoxMeasurement() {
            @Override
            public void measureInternal(float width, float height, int widthMeasureMode, int heightMeasureMode) {
                // The defaults of 51 by 25 are scaled by the instance viewport width. A width or
                // height that is already defined keeps its value; only undefined ones are
                // replaced.
                int defaultH = (int) WXViewUtils.getRealPxByWidth(25, SliderComponent.this.getInstance().getInstanceViewPortWidth());
                int defaultW = (int) WXViewUtils.getRealPxByWidth(51, SliderComponent.this.getInstance().getInstanceViewPortWidth());
                if (CSSConstants.isUndefined(height)) height = defaultH;
                if (CSSConstants.isUndefined(width)) width = defaultW;
                mMeasureWidth = width;
                mMeasureHeight = height;
            }

            @Override
            public void layoutBefore() {

            }

            @Override
            public void layoutAfter(float width, float height) {

            }
        });
    }

    @Override
    protected ViewGroup initComponentHostView(Context context) {
        RelativeLayout root = null;
        // realView is assigned here; every property setter below dereferences it.
        realView = new SeekBar(context);
        realView.setOnSeekBarChangeListener(this);
        root = new RelativeLayout(context);
        FrameLayout.LayoutParams rlp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(realView, rlp1);
        root.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    public SeekBar getRealView() {
        return realView;
    }

    @UniComponentProp(name = "activeColor")
    public void setActiveColor(String val) {
        this.activeColor = val;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Below API
        // 21, only the field is stored and nothing is tinted.
        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(val));
        if (Build.VERSION.SDK_INT >= 21) {
            realView.setProgressTintList(colorStateList);
        }
    }

    @UniComponentProp(name = "blockColor")
    public void setBlockColor(String val) {
        this.blockColor = val;
        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(val));
        if (Build.VERSION.SDK_INT >= 21) {
            realView.setThumbTintList(colorStateList);
        } else {
            // setThumbTintList exists only from API 21, so older devices wrap the thumb with
            // DrawableCompat and set the tinted copy back.
            Drawable drawable = DrawableCompat.wrap(realView.getThumb());
            DrawableCompat.setTintList(drawable, colorStateList);
            realView.setThumb(drawable);
        }
    }

    @UniComponentProp(name = "blockSize")
    public void setBlockSize(int val) {

    }

    @UniComponentProp(name = "backgroundColor")
    public void setBackgroundColor(String val) {
        this.backgroundColor = val;
        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(val));
        if (Build.VERSION.SDK_INT >= 21) {
            realView.setBackgroundTintList(colorStateList);
        }
    }

    @UniComponentProp(name = "value")
    public void setValue(int val) {
        // SeekBar clamps progress to its range. If value 150 arrives while max is still the
        // default 100, progress becomes 100.
        realView.setProgress(val);
    }

    @UniComponentProp(name = "min")
    public void setValueMin(int val) {
        // setMin exists only from API 26. On older devices the minimum is ignored and the range
        // starts at 0.
        if (Build.VERSION.SDK_INT >= 26) {
            realView.setMin(val);
        }
    }

    @UniComponentProp(name = "max")
    public void setValueMax(int val) {
        realView.setMax(val);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Map<String, Object> data = new HashMap<String, Object>();
        HashMap<String, Object> detail = new HashMap<String, Object>();
        detail.put("value", progress);
        data.put("detail", detail);
        data.put("type", "change");
        fireEvent("changing", data);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // When a drag ends, the final progress is sent under the event name "change" with type
        // "stop".
        Map<String, Object> data = new HashMap<String, Object>();
        HashMap<String, Object> detail = new HashMap<String, Object>();
        detail.put("value", seekBar.getProgress());
        data.put("detail", detail);
        data.put("type", "stop");
        fireEvent("change", data);
    }
}
