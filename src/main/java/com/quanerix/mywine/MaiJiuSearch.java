/*
 * Builds a wine search form with a name box that suggests wines as you type, pickers for country,
 * region, grape variety, type, price, score and year, a rating bar and barcode scanning. Picker
 * screens answer through onActivityResult and dictionary menus through showDictMenu, and both
 * leave the chosen name as a label's text and the chosen id in that label's tag. The create button
 * turns those tags and texts into intent extras and opens MaiJiuList. Picking a suggestion, or
 * scanning or typing a barcode, opens MaiJiuList directly and skips the form.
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
import android.view.MotionEvent;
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

import java.util.List;

/**
 * Every control is handled in the one onClick switch, and onTouch forwards three pickers to that
 * same switch.
 */
public class MaiJiuSearch extends Activity implements View.OnClickListener,View.OnTouchListener{
	private TextView labTitle;		//标题
	private LinearLayout btnCountry;		//国家
	private Button btnSearch,			//开启
					btnHistory;			//历史
	private AutoCompleteTextView txtName;		//名称
	private ProgressBar prsSearch;				//搜索等待
	private LinearLayout btnScan;
	private LinearLayout btnCity;		//产区
	private LinearLayout btnVintage;	//葡萄品种
	private LinearLayout btnType;		//类别
	private LinearLayout btnPrice;		//价格
	private LinearLayout btnOverallScore;	//好评度
	private LinearLayout btnYear;			//年份
	/**
	 * The labels show the chosen names. For country, region, grape variety, type and year the
	 * search sends the tag, not the text, and a null tag means no filter.
	 */
	private TextView labCountry;		//国家名称
	private TextView labCity;		//产区名称
	private TextView labVintage;	//葡萄品种名称
	private TextView labType;		//类别
	private TextView labPrice;		//价格
	private TextView labOverallScore;	//好评度
	private TextView labYear;			//年份
	/**
	 * A progress of 0 means no recommendation filter. Any higher value is sent as both the lower
	 * and the upper bound.
	 */
	private RatingBar rtbRecommend;
	
	/**
	 * Request codes route each picker's reply in onActivityResult, so each one must be distinct.
	 */
	private static final int REQ_CODE_COUNTRY=101;         //选中国家的请求CODE


	/**
	 * 选中产区的请求CODE
	 */
	private static final int REQ_CODE_CITY=102;

	/**
	 * 选中品种的请求CODE
	 */
	private static final int REQ_CODE_VINTAGE=103;
	
	public static final int REQ_CODE_SCAN=104;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maijiu_search);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause, so the analytics agent records this screen's session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * txtName must be looked up before initNameSearchBox, which attaches to it. btnSearch is first
	 * bound to the back button and then rebound to the create button, so the field ends up holding
	 * the create button while both buttons keep this listener.
	 */
	private void initView(){
		labTitle=(TextView)findViewById(R.id.labTitle);
		btnSearch=(Button)findViewById(R.id.btnBack);
		btnSearch.setOnClickListener(this);
		btnSearch=(Button)findViewById(R.id.btnCreate);
		btnSearch.setOnClickListener(this);
		btnHistory=(Button)findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(this);
		btnScan=(LinearLayout)findViewById(R.id.btnScan);
		btnScan.setOnClickListener(this);
		txtName=(AutoCompleteTextView)findViewById(R.id.txtName);
		prsSearch=(ProgressBar)findViewById(R.id.prsSearch);
		initNameSearchBox();
		btnCountry=(LinearLayout)findViewById(R.id.btnCountry);
		btnCountry.setOnClickListener(this);
		labCountry=(TextView)findViewById(R.id.labCountry);
		btnType=(LinearLayout)findViewById(R.id.btnType);
		btnType.setOnClickListener(this);
		labType=(TextView)findViewById(R.id.labType);
		btnPrice=(LinearLayout)findViewById(R.id.btnPrice);
		btnPrice.setOnClickListener(this);
		labPrice=(TextView)findViewById(R.id.labPrice);
		rtbRecommend=(RatingBar)findViewById(R.id.rtbRecommend);
		btnCity=(LinearLayout)findViewById(R.id.btnCity);
		btnCity.setOnClickListener(this);
		labCity=(TextView)findViewById(R.id.labCity);
		btnOverallScore=(LinearLayout)findViewById(R.id.btnOverallScore);
		btnOverallScore.setOnClickListener(this);
		labOverallScore=(TextView)findViewById(R.id.labOverallScore);
		btnVintage=(LinearLayout)findViewById(R.id.btnVintage);
		btnVintage.setOnClickListener(this);
		labVintage=(TextView)findViewById(R.id.labVintage);
		btnYear=(LinearLayout)findViewById(R.id.btnYear);
		btnYear.setOnClickListener(this);
		labYear=(TextView)findViewById(R.id.labYear);	
	}
	
	private void initNameSearchBox(){
		// The adapter posts begin and finish messages to this handler, which shows or hides
		// prsSearch. The guard drops messages that arrive once the activity is finishing.
		WineAutoCompAdapter adapter=new WineAutoCompAdapter(this,new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(!isFinishing()&&txtName!=null) {
					if(msg.what==WineAutoCompAdapter.PROGRESS_SEARCH_BEGIN){
						prsSearch.setVisibility(View.VISIBLE);
					}else if(msg.what==WineAutoCompAdapter.PROGRESS_SEARCH_FINISH){
						prsSearch.setVisibility(View.GONE);
					}
				}
			}
		});
		txtName.setAdapter(adapter);
		txtName.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    // If the tag holds a Wine and the text no longer equals its Name, the tag is cleared
		    // so an outdated selection is not kept. For example, adding one letter after the name
		    // clears it.
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	Wine item=(Wine)txtName.getTag();
		    	if(item!=null){
		    		if(!s.toString().equals(item.Name)){
		    			txtName.setTag(null);
		    		}
		    	}
		    }
		});
		// Choosing a suggestion opens MaiJiuList for that wine id and then closes this screen, so
		// going back skips the form.
		txtName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position,long rowid) {
		    	Wine wineItem=(Wine)parent.getItemAtPosition(position);
		    	Intent intent=new Intent(MaiJiuSearch.this,MaiJiuList.class);
	   	   	 	intent.putExtra("wineId", wineItem.WineId);
	   	 		if(wineItem.Vintages!=null&&wineItem.Vintages.size()>0){
	   	 			// Only the first entry of Vintages is used. With no vintages, no year extra is
	   	 			// sent.
	   	 			intent.putExtra("year", wineItem.Vintages.get(0).Year.toString());
	   	 		}
	   	 		startActivity(intent);
	   	 		MaiJiuSearch.this.finish();	    	
		    }
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onClick(View v) {
		// intent stays null in branches that only open a dictionary menu or finish.
		Intent intent=null;
		switch(v.getId()){
		case R.id.btnBack:			//返回
			this.finish();
			break;
	 	case R.id.btnCreate:		//开启检索藏酒列表
	 		// Each filter is added as an extra only when it is set, so an unset filter is absent
	 		// from the intent rather than empty.
	 		intent=new Intent(this,MaiJiuList.class);
	 		if(txtName.getText().length()>0){
	 			intent.putExtra("name", txtName.getText().toString());
	 		}
	 		// Tags hold an int id, either from onActivityResult or an ItemId from showDictMenu,
	 		// and are sent as strings.
	 		if(labCountry.getTag()!=null){
	 			intent.putExtra("country", labCountry.getTag().toString());
	 		}
	 		if(labCity.getTag()!=null){
	 			intent.putExtra("cityId", labCity.getTag().toString());
	 		}
	 		if(labType.getTag()!=null){
	 			intent.putExtra("type", labType.getTag().toString());
	 		}
	 		if(labPrice.getText().length()>0){
	 			// The label holds display text, so its index in PriceRateText selects the entry at
	 			// the same index in PriceRateValue. Both arrays must line up. Each value must
	 			// contain a comma, or arValue[1] does not exist. For example, an entry "100,300"
	 			// gives priceBegin "100" and priceEnd "300". If no text matches, no price extras
	 			// are added.
	 			String[] priceText=getResources().getStringArray(R.array.PriceRateText);
	 			String[] priceValue=getResources().getStringArray(R.array.PriceRateValue);
	 			for(int i=0;i<priceText.length;i++){
		 			 if(priceText[i].equals(labPrice.getText().toString())){
		 				 String[] arValue=priceValue[i].split(",");
		 				 intent.putExtra("priceBegin",arValue[0]);
		 				 intent.putExtra("priceEnd", arValue[1]);
		 				 break;
		 			 }
	 			}
	 		}
	 		if(labOverallScore.getText().length()>0){
	 			// This uses the same index match as price, but the value is sent whole as one
	 			// extra.
	 			String[] overallText=getResources().getStringArray(R.array.OverallScoreText);
	 			String[] overallValue=getResources().getStringArray(R.array.OverallScoreValue);
	 			for(int i=0;i<overallText.length;i++){
		 			 if(overallText[i].equals(labOverallScore.getText().toString())){
		 				 intent.putExtra("overallScore", overallValue[i]);
		 				 break;
		 			 }
	 			}
	 		}
	 		if(labVintage.getTag()!=null){
	 			intent.putExtra("vintage", labVintage.getTag().toString());
	 		}
	 		if(rtbRecommend.getProgress()>0){
	 			intent.putExtra("recommendBegin", String.valueOf(rtbRecommend.getProgress()));
	 			intent.putExtra("recommendEnd", String.valueOf(rtbRecommend.getProgress()));
	 		}
	 		if(labYear.getTag()!=null){
	 			intent.putExtra("year", labYear.getTag().toString());
	 		}
	 		startActivity(intent);
			break;	
		case R.id.btnHistory:		//检索历史
			intent=new Intent(this,HistoryList.class);
			startActivity(intent);
			break;
		case R.id.btnCountry:		//选择国家
			intent=new Intent(this,MaiJiuByCountry.class);
			// The picker gets the action ForResult, and its answer comes back under
			// REQ_CODE_COUNTRY.
			intent.setAction("ForResult");
			this.startActivityForResult(intent,REQ_CODE_COUNTRY);
			break;
		case  R.id.btnType:		//选择类型
			// showDictMenu is static and writes its result only into the label passed in, which
			// onClick later reads.
			MaiJiuSearch.showDictMenu("Type",labType);
			break;
		case R.id.btnPrice:		//选择价格
			MaiJiuSearch.showDictMenu("PriceRate",labPrice);
			break;
		case R.id.btnCity:		//选择产区
			intent=new Intent(this,MaiJiuDGCity.class);
			this.startActivityForResult(intent,REQ_CODE_CITY);		
			break;
		case R.id.btnOverallScore:	//好评度
			MaiJiuSearch.showDictMenu("OverallScore",labOverallScore);
			break;
		case R.id.btnVintage:		//葡萄品种
			intent=new Intent(this,MaiJiuByVinifera.class);
			intent.setAction("ForResult");
			this.startActivityForResult(intent,REQ_CODE_VINTAGE);
			break;
		case R.id.btnYear:			//年份
			MaiJiuSearch.showDictMenu("Year",labYear);
			break;
		case R.id.btnScan:			//扫描条码
			// The scanner's answer is handled in the REQ_CODE_SCAN branch of onActivityResult.
			intent=new Intent(this,com.zxing.activity.CaptureActivity.class);
			startActivityForResult(intent, REQ_CODE_SCAN);
			break;
			
		}	
	}
	
	/**
	 * 显示字典数据菜单。
	 * @param dictName 字典表名称，如Type
	 * @param target 标签控件
	 */
	public static void showDictMenu(final String dictName,final TextView target){
		// Loads the named dictionary. If it is not found, the miss is logged and no menu is shown.
		final List<DictItem> dictItems=Utility.getDictItems(target.getContext(), dictName);
		if(dictItems==null){
			Utility.println("Not found dict:" +dictName);
			return;
		}
		int i=0;
		int selectIndex=0;
		// The menu has one extra slot: index 0 is the no-limit entry, and dictionary item i sits
		// at i+1. selectIndex stays 0 when the current label text matches no item, so no-limit is
		// preselected.
		final String[] itemMenus=new String[dictItems.size()+1];
		itemMenus[0]="不限";
		for(i=0;i<dictItems.size();i++){
			itemMenus[i+1]=dictItems.get(i).Name;
			if(dictItems.get(i).Name.equals(target.getText())){
				selectIndex=i+1;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(target.getContext());
		builder.setCancelable(true);
		builder.setTitle(WikiItem.getWikiText(dictName));
		builder.setSingleChoiceItems(itemMenus,selectIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				// Picking index i>0 stores the name as text and dictItems[i-1].ItemId as tag,
				// undoing the offset. For example, i=2 stores the second item. Index 0 clears
				// both, which removes the filter from the next search.
				if(i>0){
					target.setText(itemMenus[i]);
					target.setTag(dictItems.get(i-1).ItemId);
				}else{
					target.setText("");
					target.setTag(null);
				}
				dialog.dismiss();
			}
		});
		builder.create().show();			
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.btnCity:
		case R.id.btnCountry:
		case R.id.btnVintage:
			this.onClick(v);
			break;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("MaiJiuSearch.onActivityResult requestCode:"+requestCode);
		switch(requestCode){
		case REQ_CODE_COUNTRY:	//国家返回
			if(resultCode==RESULT_OK){
				labCountry.setText(data.getStringExtra("Name"));
				// getIntExtra falls back to 0 when Id is missing, so the tag becomes 0, not null,
				// and is still sent as a filter.
				labCountry.setTag(data.getIntExtra("Id", 0));
			}
			break;
		case REQ_CODE_CITY:	//产区返回
			if(resultCode==RESULT_OK){
				// The region picker replies with the keys City and CityId, not Name and Id.
				labCity.setText(data.getStringExtra("City"));
				labCity.setTag(data.getIntExtra("CityId", 0));
			}				
			break;
		case REQ_CODE_VINTAGE:	//品种返回
			if(resultCode==RESULT_OK){
				labVintage.setText(data.getStringExtra("Name"));
				labVintage.setTag(data.getIntExtra("Id", 0));
			}
			break;
		case REQ_CODE_SCAN:
			if (resultCode == RESULT_OK) {
				Utility.log("Format={0},Code={1}", data.getStringExtra("Format"),data.getStringExtra("Code"));
				final String code=data.getStringExtra("Code");
				// An empty or null code means nothing was read. If the reply flags Input, the user
				// is asked to type a barcode, and a non-empty one starts the search. Otherwise a
				// scan error toast is shown. Unlike choosing a suggestion, both barcode paths
				// leave this screen open.
				if(code==null||code.length()<=0){
					if(data.getBooleanExtra("Input", false)){//输入
						Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
							public void onBarcodeInputed(String barcode) {
								if(barcode!=null&&barcode.length()>0){
									Intent intent=new Intent(MaiJiuSearch.this,MaiJiuList.class);
									intent.putExtra("barcode",barcode);
									MaiJiuSearch.this.startActivity(intent);
								}
							}
						});
					}else{
						Utility.showToast(MaiJiuSearch.this,R.string.cangjiuadd_scanbarcode_error,Toast.LENGTH_LONG);
					}
				}else{
					Intent intent=new Intent(MaiJiuSearch.this,MaiJiuList.class);
					intent.putExtra("barcode",code);
					MaiJiuSearch.this.startActivity(intent);
				}
			}			
			break;
		}
	}
}
