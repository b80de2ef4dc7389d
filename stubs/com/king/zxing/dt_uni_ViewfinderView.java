// Stand-in for the zxing-lite fork's viewfinder view (not served; a renderer): draws a plain square
// frame in the middle of the preview where a code is to be held.
package com.king.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class dt_uni_ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public dt_uni_ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GREEN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = Math.min(getWidth(), getHeight()) * 0.35f;
        canvas.drawRect(getWidth() / 2f - half, getHeight() / 2f - half, getWidth() / 2f + half,
                getHeight() / 2f + half, paint);
    }
}
