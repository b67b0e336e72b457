/*
 * Draws a circular progress indicator: a faint full-circle rim, plus a white arc whose sweep in
 * degrees is the stored progress, redrawn after each setProgress call.
 */
package com.quanerix.mywine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度指示，进度范围0~360（度）。
 */
public class ProgressWheel extends View {
	private int progress = 0;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke is 4 density-independent pixels, e.g. 8 px at density 2.
		float width = 4 * context.getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(width);
		rimPaint.setColor(Color.argb(80, 255, 255, 255));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(width);
		barPaint.setColor(Color.WHITE);
	}

	/**
	 * 设置进度。
	 * @param progress 0~360
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The arc box is inset one stroke width inside the padding, because the stroke is centred
		// on the box edge and would otherwise be clipped.
		float inset = rimPaint.getStrokeWidth();
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// A start angle of -90 puts zero at twelve o'clock; a progress of 90 sweeps clockwise to
		// three o'clock.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
