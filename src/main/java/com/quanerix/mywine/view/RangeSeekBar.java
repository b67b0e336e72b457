/*
 * Keeps the two thumb positions as fractions 0..1 of the span between the absolute minimum and
 * maximum, with the min fraction never above the max. Setters and touches write these fractions,
 * onDraw maps them to pixels with toX, and notifyListener turns them back into values of the
 * minimum's type with toValue. On down, a drag picks the nearer thumb and moves it on each move
 * event. It reports on release, and also during moves if notifyWhileDragging is set.
 */
package com.quanerix.mywine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 有两个滑块的范围选择条，在绝对最小值和最大值之间选择一个范围。
 */
public class RangeSeekBar<T extends Number> extends View {
	private final T absoluteMinValue, absoluteMaxValue;
	private final double absoluteMin, absoluteMax;
	/**
	 * Invariant normalizedMin <= normalizedMax, kept by both setters and by trackTouch.
	 */
	private double normalizedMin = 0d, normalizedMax = 1d;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	/**
	 * Null while no drag is active; move and up events then change nothing.
	 */
	private Boolean pressedMin = null;	//拖动中的滑块，true为最小值滑块

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setSelectedMinValue(T value) {
		// Clamped to the current max, so order matters. E.g. on 0..100 with max at 50, setting min
		// to 80 leaves min at 0.5, which is 50.
		normalizedMin = Math.min(normalize(value.doubleValue()), normalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(normalize(value.doubleValue()), normalizedMin);
		invalidate();
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double normalize(double value) {
		// A zero span maps every value to 0 instead of dividing by zero.
		if (absoluteMax == absoluteMin)
			return 0d;
		// E.g. on 10..110 a value of 60 gives 0.5; values outside the span clamp to 0 or 1.
		return Math.max(0d, Math.min(1d, (value - absoluteMin) / (absoluteMax - absoluteMin)));
	}

	/** 把0~1的位置换算为与最小值同类型的值。 */
	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		Number n;
		// Integer and Long results are rounded to the nearest whole number, e.g. 0.333 over 0..10
		// gives 3; a Float minimum gives a Float, and anything else a Double.
		if (absoluteMinValue instanceof Integer)
			n = Integer.valueOf((int) Math.round(v));
		else if (absoluteMinValue instanceof Long)
			n = Long.valueOf(Math.round(v));
		else if (absoluteMinValue instanceof Float)
			n = Float.valueOf((float) v);
		else
			n = Double.valueOf(v);
		return (T) n;
	}

	private float toX(double normalized) {
		// Thumb centres stay one radius inside each edge: with a 300 px width and a 24 px radius,
		// x runs from 24 to 276.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		float width = getWidth() - 2 * thumbRadius;
		// Before layout the usable width can be zero or less, and every touch then maps to 0.
		if (width <= 0)
			return 0d;
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width falls back to 200 px. The height is three thumb radii, cut down to
		// the parent's size whenever the parent gives one.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? 200 : MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (thumbRadius * 3);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float minX = toX(normalizedMin), maxX = toX(normalizedMax);
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.rgb(170, 170, 170));
		canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
		paint.setColor(Color.rgb(231, 84, 135));
		canvas.drawLine(minX, cy, maxX, cy, paint);
		canvas.drawCircle(minX, cy, thumbRadius, paint);
		canvas.drawCircle(maxX, cy, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			// Picks the thumb nearer the finger; on a tie, the minimum thumb wins.
			pressedMin = Math.abs(x - toX(normalizedMin)) <= Math.abs(x - toX(normalizedMax));
			// 两个滑块重合时，按在右侧则拖动最大值滑块
			if (normalizedMin == normalizedMax && x > toX(normalizedMax))
				pressedMin = false;
			// Keeps a scrolling parent from taking the drag over mid-gesture.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			trackTouch(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedMin != null) {
				trackTouch(event);
				if (notifyWhileDragging)
					notifyListener();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (pressedMin != null) {
				trackTouch(event);
				pressedMin = null;
				notifyListener();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the drag without notifying, so the thumbs stay where the last move put
			// them.
			pressedMin = null;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void trackTouch(MotionEvent event) {
		double value = toNormalized(event.getX());
		// Unboxing is safe here, because callers reach this only while a thumb is pressed.
		if (pressedMin)
			normalizedMin = Math.min(value, normalizedMax);
		else
			normalizedMax = Math.max(value, normalizedMin);
		invalidate();
	}

	private void notifyListener() {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
	}

	/** 选择范围改变的事件处理。 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
