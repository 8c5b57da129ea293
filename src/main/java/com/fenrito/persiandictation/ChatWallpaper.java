/*
 * Fills a vertical LinearLayout's background with a flat green-grey colour and then tiles a faint
 * outline pattern of three alternating doodles over it, so that child views sit on a patterned
 * backdrop. All sizes are rescaled by display density on every draw, and one reused Paint carries
 * colour, stroke width and style from shape to shape.
 */
package com.fenrito.persiandictation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

final class ChatWallpaper extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ChatWallpaper(Context c) {
        super(c);
        // A ViewGroup skips onDraw by default, so without this line the pattern would never be
        // painted.
        setWillNotDraw(false);
        setOrientation(VERTICAL);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(218, 230, 214));
        float d = getResources().getDisplayMetrics().density, stepX = 76f * d, stepY = 72f * d;
        paint.setColor(Color.argb(19, 75, 112, 95));
        paint.setStrokeWidth(d);
        paint.setStyle(Paint.Style.STROKE);
        // Each bound adds one to the quotient so that partly visible tiles at the right and bottom
        // edges are still drawn. For example, a 1080 px wide view at density 3 has stepX 228, so
        // columns 0 to 5 are drawn.
        for (int row = 0; row < getHeight() / stepY + 1; row++) {
            for (int col = 0; col < getWidth() / stepX + 1; col++) {
                // Odd rows are shifted right by 30 dp, which staggers the grid, and (row + col) %
                // 3 cycles the three shapes along each diagonal.
                float x = col * stepX + row % 2 * 30f * d, y = row * stepY + 20f * d;
                int icon = (row + col) % 3;
                if (icon == 0) {
                    canvas.drawCircle(x, y, 8f * d, paint);
                    canvas.drawLine(x - 4f * d, y + 12f * d, x + 5f * d, y + 18f * d, paint);
                } else if (icon == 1) {
                    canvas.save();
                    canvas.rotate(25f, x, y);
                    canvas.drawRoundRect(x - 9f * d, y - 5f * d, x + 9f * d, y + 7f * d, 3f * d, 3f * d, paint);
                    canvas.restore();
                } else {
                    canvas.drawArc(x - 11f * d, y - 7f * d, x + 11f * d, y + 7f * d, 15f, 290f, false, paint);
                    canvas.drawLine(x + 9f * d, y, x + 14f * d, y - 7f * d, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
