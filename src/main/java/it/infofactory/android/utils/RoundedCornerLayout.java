/*
 * Clips its children to a rounded rectangle. On every draw it renders the whole layout into an
 * offscreen bitmap, erases the corners with a cached alpha mask, and copies the result to the real
 * canvas. The corner radius is fixed at 40 dp, converted to pixels once when the view is built.
 */
package it.infofactory.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A FrameLayout that has round corners.
 */
public class RoundedCornerLayout extends FrameLayout {
    private static final float CORNER_RADIUS = 40f; // dp

    private Bitmap maskBitmap;
    private Paint paint, maskPaint;
    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);

    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The mask is opaque everywhere except inside the rounded rectangle, which the CLEAR paint
     * erases, so only the four corner areas keep alpha.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // applyDimension multiplies by the display density; at a density of 2.0 the radius is 80
        // pixels.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS,
                context.getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Drawing the mask with CLEAR erases the destination where the mask is opaque, which is
        // the corners.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // A ViewGroup that will not draw can be drawn through dispatchDraw alone, which would skip
        // the overridden draw below.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Allocated at the canvas size on each frame; the parent class draws the children into it
        // rather than onto the real canvas.
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight()) {
            // The mask is built at the first draw's size and built again when that size changes.
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }
        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
    }
}
