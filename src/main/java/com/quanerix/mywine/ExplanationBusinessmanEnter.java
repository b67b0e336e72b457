/*
 * Shows the static explanation page for merchants joining, closes it when the back button is
 * tapped, and reports the page's resume and pause to MobclickAgent.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * 酒商入驻说明。
 */
public class ExplanationBusinessmanEnter extends Activity implements View.OnClickListener {
	private Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explanation_businessman_enter);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause; the two calls bracket the time this page
		// is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
