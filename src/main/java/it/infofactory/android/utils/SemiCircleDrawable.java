/*
 * Paints an arc of a circle inside its bounds, first as a filled wedge and then as a stroked
 * outline. The arc starts from a side chosen by Direction and sweeps mAngle degrees. Setters only
 * change fields, so the caller must draw again to see a change; the knob does this by rendering
 * the drawable into a new bitmap.
 */
package it.infofactory.android.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SemiCircleDrawable extends Drawable { 


	private RectF rectF;
	private int mStartAngle = 0;


	private int mPadding = 0;
	
	/**
	 * TOP starts the arc at -90, straight up, BOTTOM at 90 and LEFT at 180; RIGHT keeps the
	 * default 0, the three o'clock position. Positive sweeps run clockwise.
	 */
	public enum Direction {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	}

	@Override 
	public void draw(Canvas canvas) { 
		canvas.save();

		rectF = new RectF();
		Rect bounds = getBounds(); 

		// Insets the bounds by half the stroke plus the padding so the stroke stays inside them;
		// with bounds from 0 to 400, a stroke of 36 and a padding of 10, the arc box runs from 28
		// to 372.
		int halfStroke = mStrokeSize/2;
		bounds.set((bounds.left) + halfStroke + mPadding, bounds.top + halfStroke + mPadding,bounds.right - halfStroke - mPadding, bounds.bottom - halfStroke - mPadding);
		rectF.set(bounds);

		// -1 means no fill; it equals opaque white, 0xFFFFFFFF, so a white fill is never painted.
		if (mFillColor != -1) {
			paint.setColor(mFillColor); 
			paint.setStyle(Paint.Style.FILL); 
			// useCenter true joins both arc ends to the center, giving a pie wedge.
			canvas.drawArc(rectF, mStartAngle, mAngle, true, paint);
		}

		if (mStrokeColor != -1) {
			paint.setColor(mStrokeColor); 
			paint.setStyle(Paint.Style.STROKE); 
			paint.setStrokeWidth(mStrokeSize); 

			// useCenter false draws only the curved edge.
			canvas.drawArc(rectF, mStartAngle, mAngle, false, paint);
		}
	} 


	public int getFillColor() { 
		return mFillColor; 
	} 

	private Paint paint; 
	private Direction mOrientation; 
	private int mFillColor; 
	private int mStrokeColor; 
	private int mStrokeSize;
	private int mAngle;


	public SemiCircleDrawable() {
		this(Color.BLUE, Direction.LEFT);
	}

	public SemiCircleDrawable(int fillColor, int strokeColor, int strokeSize, int angle, int padding, Direction orientation) { 
		paint = new Paint(); 
		paint.setAntiAlias(true); 
		mPadding = padding;
		mFillColor = fillColor; 
		mStrokeColor = strokeColor;
		mStrokeSize = strokeSize;

		mOrientation = orientation; 
		if (mOrientation == Direction.TOP)
			mStartAngle = -90;
		switch (mOrientation) {
		case TOP:
			mStartAngle = -90;
			break;
		case BOTTOM:
			mStartAngle = 90;
			break;
		case LEFT:
			mStartAngle = 180;
			break;
		default:
			break;
		}
		
		mAngle = angle;

	}

	public SemiCircleDrawable(int fillColor, Direction orientation) { 
		paint = new Paint(); 
		paint.setAntiAlias(true); 
		mFillColor = fillColor; 
		mOrientation = orientation; 
		paint = new Paint(); 
	}

	@Override 
	public int getOpacity() { 
		return PixelFormat.UNKNOWN; 
	} 

	@Override 
	public void setAlpha(int alpha) { 
		// Has no effect 
	} 

	@Override 
	public void setColorFilter(ColorFilter cf) { 
		// Has no effect 
	}

	/**
	 * @param angle the sweep angle to set
	 */
	public void setAngle(int angle) {
		mAngle = angle;
	}

	/**
	 * @param fillColor the fill color to set
	 */
	public void setFillColor(int fillColor) {
		mFillColor = fillColor;
	}

	/**
	 * @param strokeColor the stroke color to set
	 */
	public void setStrokeColor(int strokeColor) {
		mStrokeColor = strokeColor;
	}

	/**
	 * @param strokeSize the stroke size to set
	 */
	public void setThickness(int strokeSize) {
		mStrokeSize = strokeSize;
	}
}
