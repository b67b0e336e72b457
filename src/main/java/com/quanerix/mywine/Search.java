/*
 * Builds a wine search form whose filled-in fields become extras on an Intent that opens
 * SearchResult. The name box autocompletes through WineAutoCompAdapter, whose handler messages
 * show and hide a spinner. Picking a suggestion skips the result list and opens the rating, cellar
 * or info screen, depending on the Intent action read in onResume. Country and grape variety come
 * back from picker activities through onActivityResult. Year, type, price and overall score use
 * the shared single-choice dialog in showDictMenu, which puts the item's name in the label text
 * and its id in the label tag. A scanned or typed barcode also goes straight to SearchResult.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.WikiItem;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.view.OnBarcodeInputed;
import com.zxing.activity.CaptureActivity;

import java.util.List;

public class Search extends Activity implements View.OnClickListener {
	/**
	 * Intent action strings compared here and in SearchResult to decide where a chosen wine leads;
	 * a null or other action opens the info tabs.
	 */
	public static final String ACTION_CANGJIU = "CangJiu";
	public static final String ACTION_INFO = "Info";
	public static final String ACTION_PINGJIU = "PingJiu";
	private TextView labTitle;
	private Button btnSimple, btnMore, btnHistory;
	private AutoCompleteTextView txtName;
	private ProgressBar prsSearch;
	private LinearLayout btnCountry, btnType, btnVintage, btnYear, btnPrice, btnOverallScore;
	private TextView labCountry, labType, labVintage, labPrice, labOverallScore, labYear;
	private RatingBar rtbRecommend;
	/**
	 * Request codes that tell picker results apart in onActivityResult; the barcode scanner uses
	 * the literal 104 instead.
	 */
	private static final int REQ_CODE_COUNTRY = 101;
	private static final int REQ_CODE_VINTAGE = 103;
	/**
	 * Action of the launching Intent, passed on to SearchResult so it routes wines the same way;
	 * null when that Intent has none.
	 */
	private String action = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so the value always reflects whatever getIntent returns at that
		// moment.
		if(this.getIntent() != null)
			action = this.getIntent().getAction();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Only views that are read or toggled later are kept in fields; the back, scan, create and
	 * search buttons are wired without being stored.
	 */
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.btnScan)).setOnClickListener(this);
		((Button) findViewById(R.id.btnCreate)).setOnClickListener(this);
		btnHistory = (Button) findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(this);

		txtName = (AutoCompleteTextView) findViewById(R.id.txtName);
		prsSearch = (ProgressBar) findViewById(R.id.prsSearch);
		// Must run after txtName and prsSearch are assigned, because the handler and listeners it
		// installs use both.
		initNameSearchBox();

		btnCountry = (LinearLayout) findViewById(R.id.btnCountry);
		btnCountry.setOnClickListener(this);
		labCountry = (TextView) findViewById(R.id.labCountry);
		
		btnType = (LinearLayout) findViewById(R.id.btnType);
		btnType.setOnClickListener(this);
		labType = (TextView) findViewById(R.id.labType);
		
		btnPrice = (LinearLayout) findViewById(R.id.btnPrice);
		btnPrice.setOnClickListener(this);
		labPrice = (TextView) findViewById(R.id.labPrice);
		// The recommendation rating has no click handler or dialog; its progress is read directly
		// when searching.
		rtbRecommend = (RatingBar) findViewById(R.id.rtbRecommend);

		btnOverallScore = (LinearLayout) findViewById(R.id.btnOverallScore);
		btnOverallScore.setOnClickListener(this);
		labOverallScore = (TextView) findViewById(R.id.labOverallScore);

		btnVintage = (LinearLayout) findViewById(R.id.btnVintage);
		btnVintage.setOnClickListener(this);
		labVintage = (TextView) findViewById(R.id.labVintage);
		
		btnYear = (LinearLayout) findViewById(R.id.btnYear);
		btnYear.setOnClickListener(this);
		labYear = (TextView) findViewById(R.id.labYear);
		
		((Button)findViewById(R.id.btnSearch1)).setOnClickListener(this);
		
		btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(this);
		btnSimple = (Button) findViewById(R.id.btnSimple);
		btnSimple.setOnClickListener(this);
	}

	// 初始化酒名搜索框的自动完成列表
	private void initNameSearchBox() {
		// The handler is created on the UI thread during onCreate, so the adapter's progress
		// messages are handled on that thread.
		WineAutoCompAdapter adapter = new WineAutoCompAdapter(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages can still arrive while the activity is finishing; they are ignored
				// then.
				if(isFinishing() || txtName == null)
					return;
				if(msg.what == WineAutoCompAdapter.PROGRESS_SEARCH_BEGIN) // 开始执行
					prsSearch.setVisibility(View.VISIBLE);
				else if(msg.what == WineAutoCompAdapter.PROGRESS_SEARCH_FINISH) // 执行完成
					prsSearch.setVisibility(View.GONE);
			}
		});
		txtName.setAdapter(adapter);
		txtName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A Wine kept in the tag is dropped once the text differs from its Name, for
				// example after the user changes one character of a suggested name.
				Wine wine = (Wine)txtName.getTag();
				if(wine != null && !s.toString().equals(wine.Name)) {	// 当前文字与已选择的文字不一致
					txtName.setTag(null);
				}
			}
		});
		txtName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a suggestion bypasses SearchResult, launches the target screen directly
				// and closes this one.
				Wine wine = (Wine) parent.getItemAtPosition(position);
				if(ACTION_PINGJIU.equals(action)) {			// 跳转至　评酒
					// Rating and cellar screens are given a year, taken from the first vintage; a
					// wine with no vintages only shows a toast and the form stays open.
					if(wine.Vintages != null && wine.Vintages.size() > 0) {
						Intent intent = new Intent(Search.this, PingJiuAdd.class);
						intent.putExtra("WineId", wine.WineId);
						intent.putExtra("Year", wine.Vintages.get(0).Year);
						startActivity(intent);
						finish();
					} else {
						Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
					}
				} else if(ACTION_CANGJIU.equals(action)) {		// 跳转至　藏酒
					if(wine.Vintages != null && wine.Vintages.size() > 0) {
						Intent intent = new Intent(Search.this, CangJiuAdd.class);
						intent.putExtra("WineId", wine.WineId);
						intent.putExtra("Year", wine.Vintages.get(0).Year);
						startActivity(intent);
						finish();
					} else {
						Utility.showToast(view.getContext(), "缺少年份信息，暂不能点评", Toast.LENGTH_SHORT);
					}
				} else {
					// The info tabs open even without a vintage; Year is sent only when one
					// exists.
					Intent intent = new Intent(Search.this, WineInfoTabs.class);
					intent.putExtra("WineId", wine.WineId);
					if(wine.Vintages != null && wine.Vintages.size() > 0)
						intent.putExtra("Year", wine.Vintages.get(0).Year);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * intent is declared in the btnCreate case and reused by later cases, which works because all
	 * cases of a switch share one scope.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnCreate:
		    Intent intent = new Intent(Search.this, WineAdd.class);
		    startActivity(intent);
		    finish();
			break;
		case R.id.btnScan:
			// The scanner's result returns to onActivityResult under request code 104.
			startActivityForResult(new Intent(this, CaptureActivity.class), 104);
			break;
		case R.id.btnHistory:
			intent = new Intent(this, HistoryList.class);
			startActivity(intent);
			break;
		case R.id.btnCountry:	// 选择国家
			Intent intent1 = new Intent(this, MaiJiuByCountry.class);
			// Both pickers get the ForResult action before being started for a result; their Name
			// and Id extras are read back in onActivityResult.
			intent1.setAction("ForResult");
			startActivityForResult(intent1, REQ_CODE_COUNTRY);
			break;
		case R.id.btnVintage:	// 选择品种
			Intent intent2 = new Intent(this, MaiJiuByVinifera.class);
			intent2.setAction("ForResult");
			startActivityForResult(intent2, REQ_CODE_VINTAGE);
			break;
		// More and Simple show or hide the advanced rows and swap which of the two buttons is
		// visible. The search reads these visibilities, so a hidden row is left out of the query
		// even if it still holds a value.
		case R.id.btnMore:
			btnOverallScore.setVisibility(View.VISIBLE);
			btnVintage.setVisibility(View.VISIBLE);
			btnYear.setVisibility(View.VISIBLE);
			
			btnSimple.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.GONE);
			break;
		case R.id.btnSimple:
			btnOverallScore.setVisibility(View.GONE);
			btnVintage.setVisibility(View.GONE);
			btnYear.setVisibility(View.GONE);
			
			btnSimple.setVisibility(View.GONE);
			btnMore.setVisibility(View.VISIBLE);
			break;
		case R.id.btnYear: //年份
			// The key names the dictionary that Utility.getDictItems loads; the chosen item id
			// ends up in the label's tag.
			showDictMenu("Year", labYear);
			break;
		case R.id.btnType:
			showDictMenu("Type", labType);
			break;
		case R.id.btnPrice: //价格
			showDictMenu("PriceRate", labPrice);
			break;
		case R.id.btnOverallScore: //综合
			showDictMenu("OverallScore", labOverallScore);
			break;
		case R.id.btnSearch1:
			// Each filter is added only when set: country, type, variety and year by a non-null
			// tag, price and overall score by non-empty label text, and recommendation by positive
			// progress.
			intent = new Intent(this, SearchResult.class);
			intent.setAction(action);
			if (txtName.getText().length() > 0) {
				intent.putExtra("Name", txtName.getText().toString());
			}
			if (labCountry.getTag() != null)	 LoadIntentCountry(intent);
			if (labType.getTag() != null)	 LoadIntentType(intent);
			// Price and overall score are checked by text rather than by tag, because their values
			// are looked up from string arrays by the displayed text.
			if (labPrice.getText().length() > 0) LoadIntentPrice(intent);
			if (rtbRecommend.getProgress() > 0)	 LoadIntentRecommend(intent);
			if (btnOverallScore.getVisibility() == View.VISIBLE
					&& labOverallScore.getText().length() > 0)
				LoadIntentOverallScore(intent);
			if (btnVintage.getVisibility() == View.VISIBLE
					&& labVintage.getTag() != null)
				LoadIntentVinifera(intent);
			if (btnYear.getVisibility() == View.VISIBLE
					&& labYear.getTag() != null)
				LoadIntentYear(intent);
			// Unlike choosing a suggestion, this leaves Search open underneath SearchResult.
			startActivity(intent);
			break;
		}
	}

	private void LoadIntentCountry(Intent intent) {
		// The tag holds an Integer id from the picker or a DictItem ItemId from the dialog;
		// toString turns either one into the string extra SearchResult reads.
		intent.putExtra("Country", labCountry.getTag().toString());
	}
	
	private void LoadIntentType(Intent intent) {
		intent.putExtra("Type", labType.getTag().toString());
	}
	
	private void LoadIntentRecommend(Intent intent) {
		// The rating bar's progress is sent as text, and SearchResult forwards it unchanged as the
		// recommendBegin filter.
		intent.putExtra("Recommend", String.valueOf(rtbRecommend
				.getProgress()));
	}
	private void LoadIntentOverallScore(Intent intent) {
		// OverallScoreText and OverallScoreValue are parallel arrays: the label text is matched in
		// the first, and the entry at the same index in the second is sent. If nothing matches, no
		// extra is added.
		String[] textArray = getResources().getStringArray(R.array.OverallScoreText);
		String[] valueArray = getResources().getStringArray(R.array.OverallScoreValue);
		for(int i=0; i<textArray.length; i++) {
			if(textArray[i].equals(labOverallScore.getText().toString())) {
				intent.putExtra("OverallScore", valueArray[i]);
				break;
			}
		}
	}
	private void LoadIntentVinifera(Intent intent) {
		intent.putExtra("Vinifera", labVintage.getTag().toString());
	}
	private void LoadIntentYear(Intent intent) {
		// Sent as an int to match SearchResult's getIntExtra, which defaults to -1; a non-numeric
		// tag would make parseInt throw NumberFormatException.
		intent.putExtra("Year", Integer.parseInt(labYear.getTag().toString()));
	}
	private void LoadIntentPrice(Intent intent) {
		// Each PriceRateValue entry holds a begin and an end separated by a comma; a value such as
		// 100,200 would be sent as PriceBegin 100 and PriceEnd 200.
		String[] textArray = getResources().getStringArray(R.array.PriceRateText);
		String[] valueArray = getResources().getStringArray(R.array.PriceRateValue);
		
		for(int i=0; i<textArray.length; i++) {
			if(textArray[i].equals(labPrice.getText().toString())) {
				String[] range = valueArray[i].split(",");
				intent.putExtra("PriceBegin", range[0]);
				intent.putExtra("PriceEnd", range[1]);
				break;
			}
		}
	}

	/**
	 * Static, so other screens can reuse it; the label supplies the context used for both the
	 * lookup and the dialog.
	 */
	public static void showDictMenu(final String DictKey, final TextView target) {
		final List<DictItem> dictItems = Utility.getDictItems(target.getContext(), DictKey);
		// An unknown dictionary key is only logged, and no dialog appears.
		if(dictItems == null){
			Utility.println("Not found dict:" + DictKey);
			return;
		}
			
		// One extra slot for the leading no-filter entry, so menu position i+1 corresponds to
		// dictItems index i.
		final String[] itemMenus = new String[dictItems.size() + 1];
		Integer index = 0;
		itemMenus[0] = "不限";
		for(int i=0; i<dictItems.size(); i++){
			itemMenus[i+1] = dictItems.get(i).Name;
			// Records the position of the entry whose name equals the label's current text, so the
			// dialog opens on the current choice; otherwise index stays 0.
			if(dictItems.get(i).Name.equals(target.getText()))
				index = i+1;
		}
		
		// 显示菜单
		AlertDialog.Builder builder = new AlertDialog.Builder(target.getContext());
		builder.setCancelable(true);
		builder.setTitle(WikiItem.getWikiText(DictKey));
		builder.setSingleChoiceItems(itemMenus, index, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing position 0 clears both text and tag, which removes this filter from the
				// next search.
				if (which > 0) {
					target.setText(itemMenus[which]);
					target.setTag(dictItems.get(which - 1).ItemId); // which-1的原因：是菜单首条为“不限”
				} else {
					target.setText("");
					target.setTag(null);
				}
				dialog.dismiss();
			}
		});
		AlertDialog menu = builder.create();
		menu.show();
	}
	
	/**
	 * Applies picker and scanner results; any result other than RESULT_OK leaves the fields
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Utility.println("Search.onActivityResult requestCode:" + requestCode);
		switch (requestCode) {
		case REQ_CODE_COUNTRY: // 选择原产国
			if (resultCode == Activity.RESULT_OK) {
				labCountry.setText(intent.getStringExtra("Name"));
				// If no Id extra is present, the tag becomes 0, which is still non-null, so the
				// country is still sent as a filter.
				labCountry.setTag(intent.getIntExtra("Id", 0));
			}
			break;
		case REQ_CODE_VINTAGE: // 选择品种
			if (resultCode == Activity.RESULT_OK) {
				labVintage.setText(intent.getStringExtra("Name"));
				labVintage.setTag(intent.getIntExtra("Id", 0));
			}
			break;
		case 104:	// 扫描条码
			if(resultCode == Activity.RESULT_OK) {
				Utility.log("Format={0},Code={1}", 
						intent.getStringExtra("Format"), intent.getStringExtra("Code"));
				
				// A non-empty Code goes straight to SearchResult. Otherwise an Input flag opens a
				// manual-entry dialog, and with neither a toast reports the scan error.
				String txt = intent.getStringExtra("Code");
				if(txt != null && txt.length() > 0) {
					Intent intent2 = new Intent(this, SearchResult.class);
					intent2.putExtra("Barcode", txt);
					// The action is copied only when present, so the result Intent's action
					// otherwise stays unset.
					if (action != null) {
						intent2.setAction(action);
					}
					startActivity(intent2);
				} else if(intent.getBooleanExtra("Input", false)) {	// 选择手动输入条码
					Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
						@Override
						public void onBarcodeInputed(String barcode) {
							if (barcode != null && barcode.length() > 0) {
								Intent it = new Intent(Search.this, SearchResult.class);
								it.putExtra("Barcode", barcode);
								if (action != null) {
									it.setAction(action);
								}
								startActivity(it);
							}
						}
					});
				} else {
					Utility.showToast(this, R.string.cangjiuadd_scanbarcode_error, Toast.LENGTH_LONG);
				}
			}
			break;
		}
	}
}
