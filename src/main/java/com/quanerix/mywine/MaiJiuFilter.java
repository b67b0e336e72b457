/*
 * Collects search filters and returns them to the caller as extras on the result intent. The
 * country and city rows launch picker activities for a result, and onActivityResult writes the
 * returned name into a label's text and the id into its tag. The type and price rows open
 * single-choice dialogs built from Utility dictionaries through showDictMenu. The search button
 * reads the labels' tags and texts and the rating bar, puts only the values that are set into the
 * intent, and finishes with RESULT_OK.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.WikiItem;

import java.util.List;

public class MaiJiuFilter extends Activity implements
		android.view.View.OnClickListener, View.OnTouchListener {
	private LinearLayout btnCountry;
	private LinearLayout btnCity;
	private LinearLayout btnType;
	private LinearLayout btnPrice;
	private Button btnSearch;

	private TextView labTitle;
	private TextView labCountry;
	private TextView labCity;
	private TextView labType;
	private TextView labPrice;
	private RatingBar rtbRecommend;

	/**
	 * Request codes that onActivityResult uses to tell the country pick from the city pick.
	 */
	private final static int REQ_CODE_COUNTRY = 100 + 1;
	private final static int REQ_CODE_CITY = 100 + 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.maijiu_filter);

		initView();
		bindData();
	}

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

	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		{
			Button btn = (Button) findViewById(R.id.btnBack);
			btn.setOnClickListener(this);
		}
		{
			btnCountry = (LinearLayout) this.findViewById(R.id.btnCountry);
			btnCountry.setOnClickListener(this);
			labCountry = (TextView) this.findViewById(R.id.labCountry);
		}
		{
			btnType = (LinearLayout) this.findViewById(R.id.btnType);
			btnType.setOnClickListener(this);
			labType = (TextView) this.findViewById(R.id.labType);
		}
		{
			btnPrice = (LinearLayout) this.findViewById(R.id.btnPrice);
			btnPrice.setOnClickListener(this);
			labPrice = (TextView) this.findViewById(R.id.labPrice);
		}
		{
			btnCity = (LinearLayout) this.findViewById(R.id.btnCity);
			btnCity.setOnClickListener(this);
			labCity = (TextView) this.findViewById(R.id.labCity);
		}
		{
			// The btnCreate view acts as the search button that returns the chosen filters.
			btnSearch = (Button) this.findViewById(R.id.btnCreate);
			btnSearch.setOnClickListener(this);
		}
		{
			rtbRecommend = (RatingBar) this.findViewById(R.id.rtbRecommend);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnCountry: {
			Utility.println("MaiJiuFilter.onClick.btnCountry");
			Intent intent = new Intent(this, MaiJiuByCountry.class);
			intent.setAction("ForResult");
			intent.putExtra("from", this.getClass().getName());
			this.startActivityForResult(intent, REQ_CODE_COUNTRY);
		}
			break;
		case R.id.btnCity: {
			// MaiJiuDGCity returns City and CityId extras, which onActivityResult reads under
			// REQ_CODE_CITY.
			Intent intent = new Intent(this, MaiJiuDGCity.class);
			this.startActivityForResult(intent, REQ_CODE_CITY);
		}
			break;
		case R.id.btnPrice: {
			showDictMenu("PriceRate", labPrice);
		}
			break;
		case R.id.btnType: {
			showDictMenu("Type", labType);
		}
			break;
		case R.id.btnCreate: {
			Intent intent = new Intent();
			// Tags are set only when an item was picked and are cleared when the "不限" choice is
			// taken, so unset filters add no extras; ids are passed on as strings.
			if (labCountry.getTag() != null)
				intent.putExtra("country", labCountry.getTag().toString());
			if (labCity.getTag() != null)
				intent.putExtra("cityId", labCity.getTag().toString());
			if (labType.getTag() != null)
				intent.putExtra("type", labType.getTag().toString());
			// Price is looked up by its display text, not its tag: the index of the matching
			// PriceRateText entry selects the PriceRateValue entry at the same index, which is
			// split on a comma, e.g. a value of "100,300" gives priceBegin "100" and priceEnd
			// "300".
			if (labPrice.getText().length() > 0) {
				String[] texts, values;
				texts = this.getResources().getStringArray(R.array.PriceRateText);
				values = this.getResources()
						.getStringArray(R.array.PriceRateValue);
				for (int i = 0; i < texts.length; i++) {
					if (texts[i].equals(labPrice.getText().toString())) {
						String[] pairs = values[i].split(",");
						intent.putExtra("priceBegin", pairs[0]);
						intent.putExtra("priceEnd", pairs[1]);
						break;
					}
				}
			}
			// A progress of 0 means no rating was chosen; any other value is sent as both bounds,
			// so it asks for that exact rating.
			if (rtbRecommend.getProgress() > 0) {
				intent.putExtra("recommendBegin", String.valueOf(rtbRecommend.getProgress()));
				intent.putExtra("recommendEnd", String.valueOf(rtbRecommend.getProgress()));
			}
			setResult(RESULT_OK, intent);
			this.finish();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Static so any screen can attach the same dictionary picker to a TextView; the choice is
	 * written back into that view's text and tag.
	 */
	public static void showDictMenu(final String dictName,
			final TextView target) {
		final List<DictItem> dictItems = Utility.getDictItems(
				target.getContext(), dictName);
		// If the dictionary is not found, nothing is shown and the label keeps its value.
		if (dictItems == null) {
			Utility.println("Not found dict:" + dictName);
			return;
		}
		// Slot 0 holds "不限" (no limit), so menu index i+1 maps to dictionary item i; e.g. with
		// items A and B and the label showing B, the dialog opens with index 2 checked.
		final String[] itemMenus = new String[dictItems.size() + 1];
		itemMenus[0] = "不限";
		Integer checkedItem = 0;

		for (int i = 0; i < dictItems.size(); i++) {
			itemMenus[i + 1] = dictItems.get(i).Name;
			if (dictItems.get(i).Name
					.equals(target.getText())) {
				checkedItem = i + 1;
			}
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(target.getContext());
		dialog.setCancelable(true);
		dialog.setTitle(WikiItem.getWikiText(dictName));
		dialog.setSingleChoiceItems(itemMenus, checkedItem,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 clears both the text and the tag, which later tells the search
						// button to leave this filter out.
						if (which > 0) {
							target.setText(itemMenus[which]);
							target.setTag(dictItems.get(which - 1).ItemId);
						} else {
							target.setText(null);
							target.setTag(null);
						}
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	private void bindData() {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the country and city rows are routed to onClick; returning false leaves the
		// event unconsumed for further handling.
		switch (v.getId()) {
		case R.id.btnCountry:
			this.onClick(v);
			break;
		case R.id.btnCity:
			this.onClick(v);
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Utility.println("MaiJiuFilter.onActivityResult requestCode:" + reqCode);
		switch (reqCode) {
		case REQ_CODE_COUNTRY:
			// Results other than RESULT_OK, such as a cancelled pick, leave the label unchanged.
			if (resultCode == RESULT_OK) {
				labCountry.setText(data.getStringExtra("Name"));
				// The country picker returns Name and Id extras; the id is stored as an Integer
				// tag and read back later with toString.
				labCountry.setTag(data.getIntExtra("Id", 0));
			}
			break;
		case REQ_CODE_CITY:
			if (resultCode == RESULT_OK) {
				labCity.setText(data.getStringExtra("City"));
				labCity.setTag(data.getIntExtra("CityId", 0));
			}
			break;
		}
	}

}
