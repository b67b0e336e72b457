/*
 * Fills this LinearLayout with one equally weighted, white, 16sp TextView for each character of an
 * index string. The string defaults to A to Z, and the two-argument constructor replaces it with
 * the indexChars attribute when that is present. Both constructors build the child views only
 * after the string is settled.
 */
package com.quanerix.mywine.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanerix.mywine.Utility;

public class AbcIndexBar extends LinearLayout {

	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	private static final String NAMESPACE_SENTY = "http://schemas.android.com/apk/res/com.quanerix.mywine";
	/**
	 * Default index string, used whenever the indexChars attribute is missing.
	 */
	private String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private int textColor ;
	private int txtHighlightColor ;

	public AbcIndexBar(Context context) {
		super(context);
		createCharViews();
	}

	public AbcIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		textColor = attrs.getAttributeIntValue(NAMESPACE, "textColor", 0) ;
		txtHighlightColor = attrs.getAttributeIntValue(NAMESPACE, "textColorHighlight", 0) ;
		// Read from the app's own resource namespace rather than the android one; it is null when
		// absent, so the default string is kept.
		String indexChars = attrs.getAttributeValue(NAMESPACE_SENTY, "indexChars") ;
		if (indexChars != null) {
			chars = indexChars ;
		}
		Utility.println(chars);

		createCharViews() ;
	}

	private void createCharViews() {
		TextView txtShow ;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT) ;
		lp.setMargins(0,0,0,0) ;
		// All letters share this single params object with weight 1, so each gets an equal slice
		// of the bar's length.
		lp.weight = 1.0f ;

		for (int i = 0; i < chars.length(); i++) {
			txtShow = new TextView(getContext()) ;
			// One view per character, so "ABC" yields three TextViews holding "A", "B" and "C".
			txtShow.setText(chars.substring(i,i + 1)) ;
			txtShow.setTextColor(Color.rgb(255, 255, 255)) ;
			txtShow.setTextSize(16F) ;
			txtShow.setPadding(0, 0, 0, 0) ;
			txtShow.setLineSpacing(0f, 0f) ;			
			txtShow.setLayoutParams(lp) ;
			addView(txtShow) ;
		}

	}

}
