/*
 * Touch handler for an alphabet index bar. It fills the given LinearLayout with one TextView per
 * character and turns the vertical position of a touch into a character index. It then highlights
 * that letter, reports the letter and index to an optional callback, and shows the letter in a
 * centered toast. The constructor prepares one reusable toast before building the bar with init.
 * It should be attached as the touch listener of that same bar, because onTouch measures
 * barAbcIndex but highlights the children of the touched view.
 */
package com.quanerix.mywine.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanerix.mywine.R;

public class AbcIndexChangedListener implements View.OnTouchListener {
	private OnAbcIndexChangedListener onAbcIndexChangedListener;
	private LinearLayout barAbcIndex;
	private char[] abcChars = null;
	private int color;
	private int highlightColor;
	private float txtSize = 15f;
	private Toast toastChar = null;

	public AbcIndexChangedListener(LinearLayout barAbcIndex, char[] abcChars,
			int color, int highlightColor, float txtSize) {
		this.barAbcIndex = barAbcIndex;
		this.abcChars = abcChars;
		this.color = color;
		this.highlightColor = highlightColor;
		this.txtSize = txtSize;

		LayoutInflater inflater = (LayoutInflater) barAbcIndex.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout_toast = (LinearLayout) inflater.inflate(
				R.layout.toast_view, null);
		TextView text = (TextView) layout_toast.getChildAt(0);

		// Toast.setText 需要 id 为 android.R.id.message 的 TextView
		text.setId(android.R.id.message);
		// A single Toast is kept and reused for every touch, so showHighlightChar can cancel the
		// previous letter instead of queuing new toasts.
		toastChar = new Toast(barAbcIndex.getContext());
		toastChar.setView(layout_toast);
		toastChar.setGravity(Gravity.CENTER, 00, 0);
		toastChar.setDuration(Toast.LENGTH_SHORT);

		init();
	}

	public OnAbcIndexChangedListener getOnAbcIndexChangedListener() {
		return onAbcIndexChangedListener;
	}

	public void setOnAbcIndexChangedListener(
			OnAbcIndexChangedListener listener) {
		this.onAbcIndexChangedListener = listener;
	}

	/**
	 * 初始化索引栏
	 */
	public void init() {
		// Clearing first lets init be called again to rebuild the bar without appending duplicate
		// letters.
		barAbcIndex.removeAllViews();
		TextView txtShow;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		// Equal weights give every letter the same height, which the proportional index formula in
		// onTouch relies on.
		lp.weight = 1.0f;

		for (char c : abcChars) {
			txtShow = new TextView(barAbcIndex.getContext());
			txtShow.setText(String.valueOf(c));
			txtShow.setTextColor(this.color);
			txtShow.setTextSize(this.txtSize);
			txtShow.setPadding(0, 0, 0, 0);
			txtShow.setLineSpacing(0f, 0f);
			txtShow.setLayoutParams(lp);
			barAbcIndex.addView(txtShow);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Only the padded-in area counts, so touches map onto the region the letters actually
			// occupy.
			int barHeight = barAbcIndex.getHeight()
					- barAbcIndex.getPaddingTop()
					- barAbcIndex.getPaddingBottom();
			// 求出当点Y坐标在高度中的百分比
			int curidx = (int) Math.floor((event.getY(0)
					- barAbcIndex.getPaddingTop())
					/ barHeight * this.abcChars.length);
			// Example: with an inner height of 520, no padding and 26 letters, a touch at y=130
			// gives floor(130/520*26)=6, which is "G". A touch below the bar gives an index of 26
			// or more, clamped here to 25.
			curidx = curidx >= this.abcChars.length ? this.abcChars.length - 1
					: curidx;
			// A touch above the top padding gives a negative value (floor of -0.5 is -1), which is
			// clamped to 0.
			curidx = curidx < 0 ? 0 : curidx;
			showHighlightChar(v, curidx);
		}

		// The event is never consumed, so the view's own touch handling still runs after this one.
		return false;
	}

	private void showHighlightChar(View v, int curidx) {
		LinearLayout layout = (LinearLayout) v;
		// This assumes the touched view has a TextView child at every index up to abcChars.length
		// - 1, as init creates.
		TextView txtTemp = (TextView) layout.getChildAt(curidx);
		// Every letter is reset to the base color first, so only the current letter stays
		// highlighted.
		for (int i = 0; i < layout.getChildCount(); i++) {
			((TextView) layout.getChildAt(i)).setTextColor(this.color);
		}

		txtTemp.setTextColor(this.highlightColor);
		// 响应字母索引监听器
		if (onAbcIndexChangedListener != null) {
			onAbcIndexChangedListener.onAbcIndexChangedListener(txtTemp
					.getText().toString(), curidx);
		}

		// 显示当前字母Toast
		toastChar.cancel();
		// This setText works on the custom toast view only because the constructor gave its
		// TextView the message id.
		toastChar.setText(txtTemp.getText());
		toastChar.show();
	}

}
