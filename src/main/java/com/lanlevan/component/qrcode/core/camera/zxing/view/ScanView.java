/*
 * Draws a scan-frame overlay inside a rectangle supplied by an IonScan listener: four corner
 * brackets stroked with a vertical gradient, circles for candidate points, and a horizontal
 * gradient line that sweeps downward. onRedraw must run first, because it fetches the frame from
 * the listener and invalidates; until then onDraw returns early. Each onDraw rebuilds the shaders
 * and bracket segments through measure, moves the sweep line, and posts another invalidate of the
 * frame area 5 ms later, so the animation keeps itself going. Points added through
 * foundPossibleResultPoint are drawn large on the next pass, small on the pass after, and then
 * dropped.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanlevan.uni.component.R;

import java.util.Collection;
import java.util.HashSet;

/**
 * T is whatever point type the listener can turn into x and y. OnDrawFinder is implemented raw, so
 * points arrive as Object and are cast to T.
 */
public class ScanView<T> extends View implements OnDrawFinder {


    private int horizonStrokeWidth;//the scale line width
    private int outerStrokeWidth;//the frame width
    private int outerStrokeLength;//the frame length
    private int layoutWidth;//the frame rect width
    private int layoutHeight;//the frame rect height


    private static final long ANIMATION_DELAY = 5L;

    /**
     * Pixels the sweep line moves down on each onDraw; together with the 5 ms repost this sets its
     * speed.
     */
    private int SPINE_DISTANCE ;

    private int startColor;
    private int endColor;
    /**
     * Insets of the sweep line and its gradient from the frame's left and right edges.
     */
    private float startMargin;
    private float endMargin;
    /**
     * Paired with scale in centerShader. LinearGradient requires the two arrays to have equal
     * length, so this resource must hold three colors.
     */
    private int[] centerColors;

    private static final int OPAQUE = 0xFF;

    private int resultPointColor;

    private IonScan<T> listener;


    private LinearGradient linearShader;
    private LinearGradient centerShader;

    private Paint paint;
    /**
     * Scan rectangle in view coordinates; it stays null until onRedraw fetches it from the
     * listener.
     */
    Rect frame;

    public ScanView(Context context) {
        super(context);
        initView(context, null, 0, 0);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    void initView(final Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        horizonStrokeWidth = (int) (context.getResources().getDimension(R.dimen.dt_uni_horizon_stroke_width));
        outerStrokeWidth = (int) (context.getResources().getDimension(R.dimen.dt_uni_outer_stroke_width));
        outerStrokeLength = (int) (context.getResources().getDimension(R.dimen.dt_uni_outer_stroke_length));

        startColor = context.getResources().getColor(R.color.dt_uni_start_color);
        endColor = context.getResources().getColor(R.color.dt_uni_end_color);

        startMargin = context.getResources().getDimension(R.dimen.dt_uni_horizon_start);
        endMargin = context.getResources().getDimension(R.dimen.dt_uni_horizon_end);

        centerColors = context.getResources().getIntArray(R.array.dt_uni_center_color);
        resultPointColor = context.getResources().getColor(R.color.dt_uni_possible_result_points);

        SPINE_DISTANCE =(int) (context.getResources().getDimension(R.dimen.dt_uni_spine_distance));

        if (attrs != null) {
            if (showLog){
                Log.i("define from xml ", "initView: ");
            }
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dt_uni_ScanView, defStyle, defStyleRes);
            a.recycle();
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.MITER);

        // Eight line segments of four floats each (x0, y0, x1, y1), two per corner, in the layout
        // Canvas.drawLines expects.
        points = new float[32];
        scale = new float[]{0f, 0.5f, 1};

        // Placeholder only; the first onDraw with a frame moves it to frame.top.
        slideTop = 100;

        // A hosting context that implements IonScan is picked up automatically; otherwise
        // setListener must be called before onRedraw.
        if (context instanceof IonScan) {
            this.listener = (IonScan) context;
        }
        possibleResultPoints =new HashSet<T>(5);
    }


    /**
     * Rebuilds layoutWidth, layoutHeight, both shaders and the bracket segments from the frame.
     * Because onDraw calls it on every pass, the stroke setters take effect on the next frame, and
     * sizes set through setLayoutWidth or setLayoutHeight are replaced by the frame's size.
     */
    void measure(Rect frame) {

        if (frame == null) return;

        this.layoutWidth = frame.right - frame.left;
        this.layoutHeight = frame.bottom - frame.top;

        // Runs from startColor at the frame's bottom edge to endColor at its top, so the lower
        // brackets take the start color; CLAMP holds the end colors beyond that span.
        linearShader = new LinearGradient(frame.left + layoutWidth / 2, frame.top + layoutHeight,
                frame.left + layoutWidth / 2, frame.top,
                startColor, endColor,

                Shader.TileMode.CLAMP);


        // Spans exactly the inset extent of the sweep line, so the three colors spread across the
        // line's full length.
        centerShader = new LinearGradient(frame.left + startMargin,
                frame.top, frame.left + layoutWidth - endMargin, frame.top,
                centerColors,
                scale,
                Shader.TileMode.CLAMP);

        /**
         * 绘制 ： 每个角的起点坐标
         */
        points[0] = frame.left + outerStrokeWidth / 2;
        // Half the stroke width is added because a stroke is centered on its line, and the offset
        // keeps the brackets inside the frame. Example: with left 100, top 200, stroke width 8 and
        // length 40, the top-left vertical segment runs from (104, 240) to (104, 204), and the
        // next segment runs from (104, 204) to (140, 204).
        points[1] = frame.top + outerStrokeLength;
        points[2] = frame.left + outerStrokeWidth / 2;
        points[3] = frame.top + outerStrokeWidth / 2 ;

        points[4] = frame.left + outerStrokeWidth / 2;
        points[5] = frame.top + outerStrokeWidth / 2;
        points[6] = frame.left + outerStrokeLength;
        points[7] = frame.top + outerStrokeWidth / 2;

        // Top-right corner: the horizontal arm ending at the corner, then the vertical arm running
        // down from it.
        points[8] = frame.left + layoutWidth - outerStrokeLength;
        points[9] = frame.top + outerStrokeWidth / 2;
        points[10] = frame.left + layoutWidth - outerStrokeWidth / 2;
        points[11] = frame.top + outerStrokeWidth / 2;

        points[12] = frame.left + layoutWidth - outerStrokeWidth / 2;
        points[13] = frame.top + outerStrokeWidth / 2;
        points[14] = frame.left + layoutWidth - outerStrokeWidth / 2;
        points[15] = frame.top + outerStrokeLength;

        // Bottom-right corner: the vertical arm down to the corner, then the horizontal arm
        // running left.
        points[16] = frame.left + layoutWidth - outerStrokeWidth / 2;
        points[17] = frame.top + layoutHeight - outerStrokeLength;
        points[18] = frame.left + layoutWidth - outerStrokeWidth / 2;
        points[19] = frame.top + layoutHeight - outerStrokeWidth / 2 ;


        points[20] = frame.left + layoutWidth - outerStrokeWidth / 2;
        points[21] = frame.top + layoutHeight - outerStrokeWidth / 2;

        points[22] = frame.left + layoutWidth - outerStrokeLength;
        points[23] = frame.top + layoutHeight - outerStrokeWidth / 2;
        // Bottom-left corner: the horizontal arm ending at the corner, then the vertical arm
        // running up.
        points[24] = frame.left + outerStrokeLength;
        points[25] = frame.top + layoutHeight - outerStrokeWidth / 2;

        points[26] = frame.left + outerStrokeWidth / 2 ;
        points[27] = frame.top + layoutHeight - outerStrokeWidth / 2;
        points[28] = frame.left + outerStrokeWidth / 2;
        points[29] = frame.top + layoutHeight - outerStrokeWidth / 2;

        points[30] = frame.left + outerStrokeWidth / 2;
        points[31] = frame.top + layoutHeight - outerStrokeLength ;

    }

    private boolean showLog = true;
    //the points of ( the frame  )
    private float[] points;
    //the points of ((spine)) move gradient
    private float[] scale;
    //the spine y
    private int slideTop;

    /**
     * Lets slideTop snap to frame.top only once, so later frames keep the sweep position instead
     * of restarting it.
     */
    private boolean isFirst = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shaders and segments are rebuilt on every pass, so a frame that changed after onRedraw
        // is followed at once.
        measure(frame);
        if (frame == null) return;

        if (!isFirst){
            isFirst = true;
            slideTop = frame.top;
            Log.i("mTag", "onDraw: set top "+ slideTop);
        }

        paint.setShader(linearShader);

        paint.setStrokeWidth(outerStrokeWidth);

        //绘制四角
        canvas.drawLines(points, paint);
        // Cleared so the circles use the plain result-point color rather than the bracket
        // gradient.
        paint.setShader(null);

        // Swaps generations: points gathered since the last pass become the last set, and a new
        // empty set collects further points. An empty pass clears the last set, so each point
        // shows for at most two passes.
        Collection<T> currentPossible = possibleResultPoints;
        Collection<T> currentLast = lastPossibleResultPoints;

        if (currentPossible.isEmpty()) {
            lastPossibleResultPoints = null;
        } else {
            possibleResultPoints = new HashSet<T>(5);
            lastPossibleResultPoints = currentPossible;
            paint.setAlpha(OPAQUE);
            paint.setColor(resultPointColor);
            for (T point : currentPossible) {
                // Without a listener a point cannot be mapped to coordinates, so nothing is drawn.
                if (frame != null && listener != null) {
                    // getX and getY are taken relative to the frame's top-left corner.
                    canvas.drawCircle(frame.left + listener.getX(point),  frame.top + listener.getY(point), 6.0f, paint);
                }
            }
        }
        // The previous pass's points are drawn again with a smaller radius, 3 instead of 6.
        if (currentLast != null && frame != null && listener !=null) {
            paint.setAlpha(OPAQUE / 2);
            paint.setColor(resultPointColor);
            for (T point : currentLast) {
                canvas.drawCircle(frame.left + listener.getX(point),
                        frame.top  + listener.getY(point), 3.0f, paint);
            }
        }
        /**
         * 扫描线
         */
        paint.setShader(centerShader);
        // The line moves before it is drawn and wraps at the bottom. With top 200, bottom 600 and
        // distance 10, it is drawn at 210, 220 and so on up to 590, and the pass that reaches 600
        // draws it at 200 again.
        slideTop += SPINE_DISTANCE;
        if (frame == null) return;

        if (slideTop >= frame.bottom){
            slideTop = frame.top;
        }

        // Drawn half of horizonStrokeWidth above slideTop. The invalidate posted afterwards
        // redraws only the frame rectangle.
        canvas.drawLine(frame.left + startMargin, slideTop - horizonStrokeWidth / 2,
                frame.left + layoutWidth - endMargin, slideTop - horizonStrokeWidth / 2, paint);

        //定时刷新
        postInvalidateDelayed(ANIMATION_DELAY,
                frame.left, frame.top,
                frame.right, frame.bottom);
    }


    public int getHorizonStrokeWidth() {
        return horizonStrokeWidth;
    }

    public void setHorizonStrokeWidth(int horizonStrokeWidth) {
        this.horizonStrokeWidth = horizonStrokeWidth;
    }

    public int getOuterStrokeWidth() {
        return outerStrokeWidth;
    }

    public void setOuterStrokeWidth(int outerStrokeWidth) {
        this.outerStrokeWidth = outerStrokeWidth;
    }

    public int getOuterStrokeLength() {
        return outerStrokeLength;
    }

    public void setOuterStrokeLength(int outerStrokeLength) {
        this.outerStrokeLength = outerStrokeLength;
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    /**
     * Also sets the measured size, though the next onDraw with a non-null frame recomputes
     * layoutWidth from that frame.
     */
    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    private Collection<T> possibleResultPoints;
    private Collection<T> lastPossibleResultPoints;

    @Override
    public void foundPossibleResultPoint(Object resultPoint) {
        // Duplicates collapse in the HashSet; the point appears on the next onDraw.
        possibleResultPoints.add((T) resultPoint);
    }

    /**
     * Throws if no listener is set. It must be called on the UI thread, as invalidate requires,
     * and the redraw it schedules picks up the new frame.
     */
    @Override
    public void onRedraw() {
        Log.i("mTag", "onRedraw: ");
        if (listener == null) {
            throw new RuntimeException("set slide interface is no set ");
        }
        frame = listener.getSlideOffset();
        invalidate();
    }

    public void setListener(IonScan<T> listener) {
        this.listener = listener;
    }

    /**
     * Supplies the scan rectangle and converts a point of type T into x and y offsets from that
     * rectangle's top-left corner.
     */
    public interface IonScan<T> {
        Rect getSlideOffset();

        float getX(T point);

        float getY(T point);
    }
}
