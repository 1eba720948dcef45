package cn.dalbenor.ala.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar animation of the search screen. After start(), circles grow from the centre and fade out
 * as they grow, redrawn every FRAME_MS until stop(). A stopped view draws only the resting circle.
 */
public class CircleWaveView extends View {
    static final int WAVE_COUNT = 3;
    static final long FRAME_MS = 40;
    static final float STEP = 0.015f;

    Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean _running = false;
    // Progress of the first wave, 0 at the resting circle and 1 at the edge of the view.
    float _phase = 0;

    public CircleWaveView(Context context) {
        this(context, null);
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _paint.setColor(0xFF20B2AA);
        _paint.setStyle(Paint.Style.FILL);
    }

    public void start() {
        _running = true;
        invalidate();
    }

    public void stop() {
        _running = false;
        _phase = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        float restRadius = maxRadius / 4;

        if (_running) {
            for (int i = 0; i < WAVE_COUNT; i++) {
                // Waves are a third apart, e.g. phase 0.2 puts them at 0.2, 0.53 and 0.87 of the
                // way out.
                float f = (_phase + (float) i / WAVE_COUNT) % 1f;
                // Alpha 160 at the resting circle, fading to 0 at the edge.
                _paint.setAlpha((int) (160 * (1 - f)));
                canvas.drawCircle(cx, cy, restRadius + (maxRadius - restRadius) * f, _paint);
            }
            // One wave crosses in about 67 frames, roughly 2.7 s at 40 ms a frame.
            _phase = (_phase + STEP) % 1f;
            // The next frame is scheduled only while running, so stop() ends the loop at the next
            // draw.
            postInvalidateDelayed(FRAME_MS);
        }

        // Reset after the waves so the resting circle is always opaque.
        _paint.setAlpha(255);
        canvas.drawCircle(cx, cy, restRadius, _paint);
    }
}
