/*
 * Lets the user pick a lower and an upper recommendation level with two rating bars and passes
 * them to MaiJiuList. One shared listener updates a label beside whichever bar changed. Submit
 * sends both bars' raw progress values as recommendBegin and recommendEnd, then closes this
 * screen.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class MaiJiuByRecommend extends Activity implements View.OnClickListener {
	private final static int RESULT_OAUTH = 101;

	private TextView labTitle;
	private Button btnBack;
	private Button btnSubmit;

	private RatingBar rtbBegin;
	private RatingBar rtbEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getParameters()) {
			return;
		}
		setContentView(R.layout.maijiu_byrecommend);
		initView();
	}

	private void initView() {
		labTitle = (TextView)findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		
		rtbBegin = (RatingBar)findViewById(R.id.rtbBegin);
		rtbBegin.setOnRatingBarChangeListener(onRatingBarChangeListener);
		rtbEnd = (RatingBar)findViewById(R.id.rtbEnd);
		rtbEnd.setOnRatingBarChangeListener(onRatingBarChangeListener);
	}

	/**
	 * Both rating bars share this listener. It finds the label through the bar's parent, so it
	 * depends on the layout keeping that label as the parent's second child (index 1).
	 */
	private RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			ViewGroup parent = (ViewGroup)ratingBar.getParent();
			TextView labTitle = (TextView)parent.getChildAt(1);
			// Shows half the progress, so progress 7 displays "3.5".
			labTitle.setText(String.valueOf(0.5*ratingBar.getProgress()));
		}
		
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private boolean getParameters() {
		getIntent();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
			case R.id.btnCancel: {
				finish();
				break;
			}
			case R.id.btnSubmit: {
				Intent intent = new Intent(this, MaiJiuList.class);
				// Sends the raw progress, not the halved label value, so a bar showing 3.5 sends
				// "7".
				intent.putExtra("recommendBegin", String.valueOf(rtbBegin.getProgress()));
				intent.putExtra("recommendEnd", String.valueOf(rtbEnd.getProgress()));
				startActivity(intent);
				finish();
				break;
			}
		}
	}
}
