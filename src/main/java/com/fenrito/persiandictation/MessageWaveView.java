/*
 * Shows a live recording waveform. level() writes amplitudes into a 96-slot ring buffer and
 * requests a redraw. onDraw draws the most recent values as 4 dp-spaced vertical bars left of a
 * reserved strip, followed by a green circle holding a white microphone glyph at the right edge.
 */
package com.fenrito.persiandictation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

final class MessageWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[96]; private final float density;
    private int index;
    MessageWaveView(Context c) {
        super(c); density = getResources().getDisplayMetrics().density; Arrays.fill(levels, .08f);
        setContentDescription("موج صدای پیام صوتی");
    }
    /**
     * index counts every value ever written and % selects the slot, so after 96 calls the oldest
     * value is overwritten. Values below 0.07 are raised to 0.07 so that a bar always shows.
     */
    void level(float value) { levels[index++ % levels.length] = Math.max(.07f, value); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        float centre = getHeight() / 2f, micTravel = 44f * density, right = getWidth() - micTravel;
        paint.setColor(Color.rgb(111, 180, 92)); paint.setStrokeWidth(2.5f * density);
        // Only as many bars are drawn as fit left of the 44 dp microphone strip, capped at the
        // buffer size.
        paint.setStrokeCap(Paint.Cap.ROUND); int visible = Math.min(levels.length, (int) (right / (4f * density)));
        for (int i = 0; i < visible; ++i) {
            // Adding levels.length * 100 keeps the operand non-negative while index < visible,
            // because Java's % would otherwise return a negative slot. With i = 0 this reads the
            // oldest visible value and draws it at the right edge, so the newest value ends up
            // leftmost.
            float level = levels[(index - visible + i + levels.length * 100) % levels.length];
            // A level of 1.0 gives a bar reaching 17 dp above and below the centre line.
            float x = right - i * 4f * density, height = level * 17f;
            canvas.drawLine(x, centre - height * density, x, centre + height * density, paint);
        }
        float micX = getWidth() - 19f * density;
        // The circle has a radius of 18 dp and is centred 19 dp from the right edge, so it fills
        // the reserved strip.
        paint.setStyle(Paint.Style.FILL); canvas.drawCircle(micX, centre, 18f * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(micX-3f*density, centre-9f*density, micX+3f*density, centre+2f*density,
                3f*density, 3f*density, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * density);
        canvas.drawArc(micX-7f*density, centre-5f*density, micX+7f*density, centre+6f*density, 0, 180, false, paint);
        canvas.drawLine(micX, centre+6f*density, micX, centre+10f*density, paint);
        canvas.drawLine(micX-4f*density, centre+10f*density, micX+4f*density, centre+10f*density, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
