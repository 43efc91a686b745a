/*
 * Builds a rotary knob from two stacked image views: a background bitmap with a progress arc
 * painted over it, and a rotor bitmap that turns with the finger. Touches go through a
 * GestureDetector. A drag maps the touch to an angle clockwise from the top, rotates the rotor,
 * sweeps the arc and reports a percentage. A tap that starts and ends at nearly the same angle
 * toggles an on/off state, which swaps the rotor image and the arc color. Each rotation or state
 * change repaints the arc over a fresh copy of the background, and the listener is checked for
 * null before every call.
 */
package it.infofactory.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RoundKnobButton extends RelativeLayout implements GestureDetector.OnGestureListener {

    // Listener for button state changed
    public interface RoundKnobButtonListener {
        // OffOn state changed
        void onStateChange(boolean bNewValue);

        // Rotation value changed
        void onRotate(int percentage);
    }

    private RoundKnobButtonListener m_listener;
    private boolean mState = false; // toggle button state: false off, true on

    /**
     * Requested size in pixels; the rotor bitmaps are scaled to it and rotate about its center.
     */
    private int m_nWidth = 0;
    private int m_nHeight = 0;

    private Bitmap bmpRotorOn;
    private Bitmap bmpRotorOff;

    private GestureDetector gestureDetector;
    /**
     * Angles from cartesianToPolar, in degrees in [-180, 180); onDown sets the down angle that a
     * later tap is compared against.
     */
    private float mAngleUp;
    private float mAngleDown;

    private boolean mEnabled = true;
    private boolean mDisableTap = false;

    private ImageView ivBack;
    private ImageView ivRotor;
    /**
     * Background as decoded, never drawn on directly: every repaint copies it and draws the arc on
     * the copy.
     */
    private Bitmap mBack;

    private SemiCircleDrawable semiCircle;

    public RoundKnobButton(Context context, int backId, int rotorOnId, int rotorOffId, int pixelWidth, int pixelHeight) {
        super(context);

        m_nWidth = pixelWidth;
        m_nHeight = pixelHeight;

        // The arc starts at the top with a zero sweep; its stroke width and inset are fractions of
        // the requested width, and its stroke color is the one SetState uses for the on state.
        semiCircle = new SemiCircleDrawable(Color.WHITE, 0x330095D8, (int)(pixelWidth * 0.08780487804878048), 0,  (int)(pixelWidth * 0.025609756097560974), SemiCircleDrawable.Direction.TOP);

        ivBack = new ImageView(context);
        mBack = BitmapFactory.decodeResource(getResources(), backId);

        ivBack.setImageBitmap(drawableToBitmap(semiCircle, mBack));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelWidth, pixelHeight);
        params.addRule(CENTER_IN_PARENT);
        addView(ivBack, params);

        Bitmap rotorOn = BitmapFactory.decodeResource(context.getResources(),
                rotorOnId);
        Bitmap rotorOff = BitmapFactory.decodeResource(context.getResources(),
                rotorOffId);

        // Scale rotor bitmaps to the requested size
        float scaleWidth = ((float) pixelWidth) / rotorOn.getWidth();
        // Both rotors use rotorOn's scale factors, so the rotorOff image fills the view only if it has
        // rotorOn's dimensions.
        float scaleHeight = ((float) pixelHeight) / rotorOn.getHeight();

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // NEW BITMAP
        bmpRotorOn = Bitmap.createBitmap(rotorOn, 0, 0, rotorOn.getWidth(),
                rotorOn.getHeight(), matrix, true);
        bmpRotorOff = Bitmap.createBitmap(rotorOff, 0, 0,
                rotorOff.getWidth(), rotorOff.getHeight(), matrix, true);

        ivRotor = new ImageView(context);
        ivRotor.setImageBitmap(bmpRotorOn);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(pixelWidth, pixelHeight);
        params1.addRule(CENTER_IN_PARENT);
        addView(ivRotor, params1);

        // Must run after both image views exist because it writes to them; with mState false it
        // shows the off rotor and grey arc, replacing the on image set above.
        SetState(mState);

        gestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Expects the flipped, normalized coordinates built by the touch handlers and returns degrees
     * clockwise from the top in [-180, 180). For example the top center (0.5, 1) gives 0, the
     * right middle (0, 0.5) gives atan2(-0.5, 0) = -90 negated to 90, and the left middle (1, 0.5)
     * gives -90.
     */
    private float cartesianToPolar(float x, float y) {
        return (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
    }

    /**
     * Returns the very bitmap a BitmapDrawable holds when it has one; otherwise renders the
     * drawable at its intrinsic size, or at 1x1 when either intrinsic dimension is not positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The original is copied to a mutable ARGB_8888 bitmap, painted unscaled at the origin of a
     * new bitmap of the same size, and the drawable is drawn over it with bounds covering the
     * whole result. A BitmapDrawable with a bitmap is returned as it is, ignoring bmpOriginal. A
     * new bitmap is allocated on every call.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, Bitmap bmpOriginal) {
        bmpOriginal = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        bitmap = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas  canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        Matrix m = new Matrix();
        canvas.drawBitmap(bmpOriginal, m, null);
        drawable.draw(canvas);
        return bitmap;
    }

    public void SetListener(RoundKnobButtonListener listener) {
        m_listener = listener;
    }

    /**
     * Swaps the rotor image and the arc stroke color, then rebuilds the background so the new
     * color shows; it does not call the listener, which onSingleTapUp does itself after toggling.
     */
    public void SetState(boolean state) {
        mState = state;

        ivRotor.setImageBitmap(mState ? bmpRotorOn : bmpRotorOff);

        semiCircle.setStrokeColor(mState ? 0x330095D8 : 0xffC6C6C6);
        Bitmap mutableBitmap = drawableToBitmap(semiCircle, mBack);
        ivBack.setImageBitmap(mutableBitmap);
    }

    /**
     * Reports the flag kept by setEnabled, which also gates drags in onScroll.
     */
    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        // Both axes are flipped, so the top-left corner maps to (1, 1) and the bottom-right corner
        // to (0, 0).
        float normalizedX = 1.0f - (x / getWidth());
        float normalizedY = 1.0f - (y / getHeight());
        mAngleDown = cartesianToPolar(normalizedX, normalizedY);

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // When disabled the drag is not consumed, and onTouchEvent passes the event on to the
        // parent class.
        if (!mEnabled)
            return false;

        float x = e2.getX();
        float y = e2.getY();



        float normalizedX = 1.0f - (x / getWidth());
        float normalizedY = 1.0f - (y / getHeight());



        float angle = cartesianToPolar(normalizedX, normalizedY);



        // NaN comes only from NaN coordinates, such as 0/0 when a view of zero size is touched at
        // its origin.
        if(Float.isNaN(angle)) {
           return false;
        } else {
            // Negative angles are shifted into [0, 360). For example a touch at the left middle
            // gives -90, which is drawn as 270 and reported as (int)(270 / 3.6) = 75; truncation
            // keeps drag percentages in 0 to 99.
            setRotorPosAngle(angle < 0 ? angle + 360 : angle);
            int percentage = (int) ((angle < 0 ? angle + 360 : angle) / 3.6);
            if (m_listener != null) {
                m_listener.onRotate(percentage);
            }

            return true;
        }
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {

        // The tap is consumed without toggling.
        if (mDisableTap)
            return true;

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        float normalizedX = 1.0f - (x / getWidth());
        float normalizedY = 1.0f - (y / getHeight());
        mAngleUp = cartesianToPolar(normalizedX, normalizedY);

        // Toggles only when the finger lifts within 10 degrees of where it went down. The raw
        // angles are compared without wrapping, so for example -179 down and 179 up differ by 358
        // and do not toggle.
        if (!Float.isNaN(mAngleDown) && !Float.isNaN(mAngleUp)) {
            if(Math.abs(mAngleUp - mAngleDown) < 10) {
                SetState(!mState);
                if (m_listener != null) {
                    m_listener.onStateChange(mState);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For the down event the detector returns onDown's true, and returning true here keeps the
        // later events of that touch coming to this view.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setDisableTap(boolean disableTap) {
        mDisableTap = disableTap;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Keeps the framework flag and the local one in step, since isEnabled reads the local one.
        super.setEnabled(enabled);
        mEnabled = enabled;
    }

    public void setRotorPercentage(int percentage) {
        // Covers 360 degrees clockwise from the top, as a drag reports, and does not call the
        // listener. For example, 0 gives 0, 50 gives 180 and 100 gives 360.
        float angle = percentage * 3.6f;
        // Only negative percentages reach this; for example -25 gives -90, which is moved to 270.
        if(angle < 0) angle += 360;
        setRotorPosAngle(angle);
    }

    /**
     * Expects degrees clockwise from the top, in [0, 360]. The arc sweeps that many whole degrees
     * from the top, and the rotor turns by the same amount.
     */
    public void setRotorPosAngle(float angle) {
        semiCircle.setAngle((int)angle);

        // Angles above 180 become the equal negative turn, for example 270 becomes -90, so the
        // rotation drawn is the same.
        float rotationAngle = angle > 180.f ? angle - 360.f : angle;


        Matrix rotationMatrix = new Matrix();
        // The MATRIX scale type makes the image view apply the matrix below; the rotor bitmaps are
        // already scaled to the view size, so the matrix only needs to rotate.
        ivRotor.setScaleType(ImageView.ScaleType.MATRIX);
        // The pivot is the center of the rotor, whose size is known before layout.
        rotationMatrix.postRotate(rotationAngle, m_nWidth / 2, m_nHeight / 2);
        ivRotor.setImageMatrix(rotationMatrix);

        // The arc sweep changed, so the background is rebuilt from mBack.
        Bitmap mutableBitmap = drawableToBitmap(semiCircle, mBack);
        ivBack.setImageBitmap(mutableBitmap);
    }

}
