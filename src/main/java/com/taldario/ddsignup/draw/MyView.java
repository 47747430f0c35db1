package com.taldario.ddsignup.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing panel of layout draw_panel: finger strokes are drawn with the Paint handed to init,
 * which the screen keeps changing (colour, width, eraser), onto mBitmap, a white picture of the
 * view's size that the screen then uploads.
 */
public class MyView extends View {
	public Bitmap mBitmap;
	private Canvas mCanvas;
	private final Path mPath = new Path();
	private Paint mPaint;
	private float lastX;
	private float lastY;

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keeps the screen's Paint itself, so that its later changes apply to the next strokes. */
	public void init(Paint paint) {
		mPaint = paint;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		Bitmap old = mBitmap;
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.WHITE);
		// what was drawn before a resize stays
		if (old != null) {
			mCanvas.drawBitmap(old, 0, 0, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		if (mPaint != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPaint == null || mCanvas == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// a curve through the midpoints keeps fast strokes smooth
			mPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			// a tap without a move still leaves a dot
			if (x == lastX && y == lastY) {
				mPath.lineTo(x + 0.5f, y);
			}
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			break;
		default:
			return false;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}
}
