/*
 * Lets the user choose an overall score range from 0 to 100 and opens MaiJiuList filtered by it. A
 * RangeSeekBar built in code copies its thumbs into two number fields as they are dragged. Submit
 * joins the fields' integer values into a single overallScore extra, then finishes this screen.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.view.EditNumber;
import com.quanerix.mywine.view.RangeSeekBar;

public class MaiJiuByScore extends Activity implements View.OnClickListener {
	private final static int RESULT_OAUTH = 101;

	private TextView labTitle;
	private Button btnBack;
	private Button btnSubmit;

	private EditNumber txtBegin;
	private EditNumber txtEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getParameters()) {
			return;
		}
		setContentView(R.layout.maijiu_byscore);
		initView();
	}

	private void initView() {
		labTitle = (TextView)findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		
		txtBegin = (EditNumber)findViewById(R.id.txtBegin);
		txtEnd = (EditNumber)findViewById(R.id.txtEnd);
		// The bar starts on its full range, so the end field is preset to 100 to match. The begin
		// field keeps its initial value until a thumb moves.
		txtEnd.setNumber(100.0);
		LinearLayout pnlSeekBar = (LinearLayout)findViewById(R.id.pnlSeekBar);
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, 100, this);
		seekBar.setSelectedMinValue(0);
		seekBar.setSelectedMaxValue(100);
		// Each update overwrites both fields, so a value typed into either field is replaced as
		// soon as any thumb moves.
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				txtBegin.setInt(minValue);
				txtEnd.setInt(maxValue);				
			}
		});
		seekBar.setNotifyWhileDragging(true);
		pnlSeekBar.addView(seekBar);
	}

	private RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			ViewGroup parent = (ViewGroup)ratingBar.getParent();
			TextView labTitle = (TextView)parent.getChildAt(1);
			labTitle.setText(String.valueOf(10*ratingBar.getProgress()));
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
				// Back and Cancel share this branch and close the screen without starting a
				// search.
				finish();
				break;
			}
			case R.id.btnSubmit: {
				Intent intent = new Intent(this, MaiJiuList.class);
				// Sends one comma-separated string, "begin,end", built from the fields' integers;
				// fields holding 20 and 80 send "20,80".
				intent.putExtra("overallScore", txtBegin.getInt() + "," + txtEnd.getInt());
				startActivity(intent);
				finish();
				break;
			}
		}
	}
}
