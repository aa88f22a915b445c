package com.lorrato.mgbottle.ui.widget.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.utils.ScreenUtil;

/**
 * A few sine waves across the view whose height follows the last amplitude given (0 flat, 1 the
 * full height); each update moves the waves along a little, so a steady sound still shows motion.
 */
public class WaveformView extends View {
    private static final int WAVE_COUNT = 3;
    /**
     * Kept even in silence, so the line stays visible.
     */
    private static final float MIN_AMPLITUDE = 0.02f;

    private float amplitude = MIN_AMPLITUDE;
    private float phase = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScreenUtil.dip2px(context, 1.5f));
        paint.setColor(ContextCompat.getColor(context, R.color.main));
    }

    public void updateAmplitude(float amplitude) {
        this.amplitude = Math.max(amplitude, MIN_AMPLITUDE);
        phase -= 0.15f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float midY = getHeight() / 2f;
        float maxHalfHeight = getHeight() / 2f - paint.getStrokeWidth();
        if (width <= 0 || maxHalfHeight <= 0) return;

        for (int w = 0; w < WAVE_COUNT; w++) {
            // Each further wave is fainter, lower and shifted, behind the first.
            float progress = 1f - (float) w / WAVE_COUNT;
            float halfHeight = maxHalfHeight * amplitude * progress;
            paint.setAlpha((int) (255 * (0.3f + 0.7f * progress)));
            path.reset();
            for (float x = 0; x <= width; x += 2) {
                float scaling = (float) (1 - Math.pow(2 * x / width - 1, 2)); // 0 at the ends
                float y = (float) (midY + halfHeight * scaling
                        * Math.sin(2 * Math.PI * 1.5f * x / width + phase + w * 0.8f));
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
