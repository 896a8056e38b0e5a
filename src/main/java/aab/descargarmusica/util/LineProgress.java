/*
 * Draws a track across the whole view, then a bar from the left edge whose width is the given
 * percent of the view's width.
 */
package aab.descargarmusica.util;

import aab.descargarmusica.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/** A thin horizontal bar filled to the given percent. */
public class LineProgress extends View {
    private final Paint barPaint = new Paint();
    private final Paint trackPaint = new Paint();
    private int progress;

    public LineProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(ContextCompat.getColor(context, R.color.download_bar));
        trackPaint.setColor(ContextCompat.getColor(context, R.color.download_bar_track));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Values are clamped to 0..100, and invalidate schedules a redraw with the new width.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The track is drawn first so the bar covers it; with width 200 and progress 30 the bar
        // ends at 60 pixels.
        canvas.drawRect(0, 0, width, height, trackPaint);
        canvas.drawRect(0, 0, width * progress / 100f, height, barPaint);
    }
}
