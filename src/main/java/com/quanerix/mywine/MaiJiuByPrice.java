/*
 * Lets the user choose a price range and opens MaiJiuList filtered by it. A RangeSeekBar spanning
 * 0 to 1000 is built in code and added to a panel. While it is dragged, its listener copies both
 * thumbs into the two number fields. On submit, those fields, not the bar, supply the priceBegin
 * and priceEnd extras, so an edited field value is what gets sent.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.view.EditNumber;
import com.quanerix.mywine.view.RangeSeekBar;

public class MaiJiuByPrice extends Activity implements View.OnClickListener {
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
		setContentView(R.layout.maijiu_byprice);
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
		// The end field starts at 500 to match the bar's preselected maximum below, because the
		// listener only fills the fields once a thumb moves.
		txtEnd.setNumber(500.0);
		LinearLayout pnlSeekBar = (LinearLayout)findViewById(R.id.pnlSeekBar);
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, 1000, this);
		seekBar.setSelectedMinValue(0);
		seekBar.setSelectedMaxValue(500);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				txtBegin.setInt(minValue);
				txtEnd.setInt(maxValue);				
			}
		});
		// Values are reported during the drag, not only on release, so the fields follow the
		// thumbs live.
		seekBar.setNotifyWhileDragging(true);
		pnlSeekBar.addView(seekBar);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume to the analytics agent; this call must stay paired with the one in
		// onPause.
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
				// Both bounds are sent as strings built from the fields' numbers. The activity
				// then finishes, so going back from the list skips this screen.
				intent.putExtra("priceBegin", String.valueOf(txtBegin.getNumber()));
				intent.putExtra("priceEnd", String.valueOf(txtEnd.getNumber()));
				startActivity(intent);
				finish();
				break;
			}
		}
	}
}
