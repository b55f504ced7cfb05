package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import it.fastweb.tryllo.R;

/**
 * Draws the recent amplitudes of an audio recording as a wave of vertical bars, the newest on
 * the right. The owner feeds one amplitude every {@link #getAnimationSpeed()} milliseconds while
 * the view is started.
 */
public class AmplitudeWaveFormView extends View {

    /**
     * Milliseconds between two amplitudes.
     */
    private static final int ANIMATION_SPEED = 50;

    /**
     * Largest amplitude a recorder reports.
     */
    private static final float MAX_AMPLITUDE = 32767f;

    private static final int BAR_COUNT = 60;

    private final float[] mAmplitudes = new float[BAR_COUNT];
    private int mNext;
    private boolean mStarted;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AmplitudeWaveFormView(Context context) {
        this(context, null);
    }

    public AmplitudeWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.amplitude_wave_form_color));
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Starts a new wave: the earlier amplitudes are dropped.
     */
    public void start() {
        for (int i = 0; i < BAR_COUNT; i++) {
            mAmplitudes[i] = 0;
        }
        mNext = 0;
        mStarted = true;
        invalidate();
    }

    /**
     * Stops the wave; it stays drawn as it is.
     */
    public void stop() {
        mStarted = false;
    }

    /**
     * Adds the latest amplitude, ignored while stopped.
     *
     * @param amplitude Amplitude, 0 to 32767
     */
    public void updateAmplitude(float amplitude) {
        if (!mStarted) {
            return;
        }
        mAmplitudes[mNext] = Math.max(0f, Math.min(1f, amplitude / MAX_AMPLITUDE));
        mNext = (mNext + 1) % BAR_COUNT;
        invalidate();
    }

    /**
     * @return Milliseconds between two amplitudes
     */
    public int getAnimationSpeed() {
        return ANIMATION_SPEED;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = (float) getWidth() / BAR_COUNT;
        float middle = getHeight() / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            float amplitude = mAmplitudes[(mNext + i) % BAR_COUNT];
            // Silence still draws a thin line
            float half = Math.max(1f, amplitude * middle);
            float left = i * barWidth;
            canvas.drawRect(left + barWidth * 0.2f, middle - half, left + barWidth * 0.8f, middle + half, mPaint);
        }
    }
}
