/*
 * Adds nothing to TextureView; its two constructors let it be created in code or inflated from a
 * layout.
 */
package com.lanlevan.component.qrcode.ali;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 扫码器绘制相机预览的 TextureView
 */
public class APTextureView extends TextureView {

    public APTextureView(Context context) {
        super(context);
    }

    public APTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
