/*
 * Lets a signed-in user add a bottle of one wine vintage to their cellar. onCreate checks login
 * and reads WineId and Year from the intent, then loadData fetches the wine from WineService.
 * bindView finds the vintage matching year, fills the labels and the specialist appraisal panel,
 * and records a history entry. The place picker reads a tag map shared on Utility, fetching it
 * first through loadCangJiuTags when it is absent. On submit, checkData validates the form,
 * onClick builds a CangJiu from the wine and the form, and SubmitCangJiuAdd posts it, then opens
 * CangJiuEdit with the wine and the new record as JSON and closes. Both request tasks are kept in
 * fields so a rerun or onDestroy can cancel one that is still running.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.CangJiu;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.Tag;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.WikiItem;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.EditNumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * View fields are bound in initView, which runs only after setContentView; when the login or
 * parameter check fails, onCreate returns before that and they stay null.
 */
public class CangJiuAdd extends Activity implements View.OnClickListener {

	private TextView labTitle;
	private ProgressBar progHeader;
	private Button btnFinish, btnBack;

	private LinearLayout pnlWhenLoadWineInfo,pnlWineInfo,pnlBarcode;	
	private EditText txtBarcode;
	/**
	 * Number inputs read back with getInt or getNumber when the record is built; the two
	 * best-drink fields get defaults in onCreate.
	 */
	private EditNumber txtPrice,txtNum,txtBestDrinkBegin,txtBestDrinkEnd;	
	private EditText txtIntro,txtNote;
	private TextView labPlace;
	private LinearLayout btnPlace;
	private Button btnSubmit,btnCancel;
	
	private LinearLayout pnlSpecialistAppraise,pnlWhenSpecialistAppraiseEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 检查登录态
		Intent intentReturn = new Intent(this, this.getClass());
		intentReturn.putExtra("WineId", this.getIntent().getIntExtra("WineId", 0));
		intentReturn.putExtra("Year", this.getIntent().getIntExtra("Year", 0));
		if (Utility.checkLogin(this, intentReturn) == false)
			return;
		
		// 从参数中获取wineId,year
		if(getParameters() == false)
			return;
		
		setContentView(R.layout.cangjiu_add);
		initView();
		
		// The loading panel stays up and the wine panel stays hidden until the GetWine response is
		// bound.
		pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
		pnlWineInfo.setVisibility(View.GONE);
		
		// The default drinking window starts at the vintage year, or at the current year when year
		// is 0, and runs 15 years. For example, year 2010 gives 2010 to 2025.
		int beginDrink = year > 0 ? year : Calendar.getInstance().get(Calendar.YEAR);
		this.txtBestDrinkBegin.setInt(beginDrink);
		this.txtBestDrinkEnd.setInt(beginDrink + 15);

		loadData();
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		btnFinish = (Button) findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		pnlWhenLoadWineInfo = (LinearLayout) findViewById(R.id.pnlWhenLoadWineInfo);
		pnlWineInfo = (LinearLayout) findViewById(R.id.pnlWineInfo);
		
		pnlBarcode = (LinearLayout) findViewById(R.id.pnlBarcode);
		pnlBarcode.setVisibility(View.GONE);
		txtBarcode = (EditText) findViewById(R.id.txtBarcode);
		Button btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(this);
		
		txtPrice = (EditNumber) findViewById(R.id.txtPrice);
		
		txtNum = (EditNumber) findViewById(R.id.txtNum);
		
		txtBestDrinkBegin = (EditNumber) findViewById(R.id.txtBestDrinkBegin);

		txtBestDrinkEnd = (EditNumber) findViewById(R.id.txtBestDrinkEnd);

		txtIntro = (EditText) findViewById(R.id.txtIntro);

		txtNote = (EditText) findViewById(R.id.txtNote);
		
		btnPlace = (LinearLayout) findViewById(R.id.btnPlace);
		btnPlace.setOnClickListener(this);
		
		labPlace = (TextView) findViewById(R.id.labPlace);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		Button btnWineInfo = (Button)findViewById(R.id.btnWineInfo);
		btnWineInfo.setOnClickListener(this);
		
		pnlSpecialistAppraise = (LinearLayout) findViewById(R.id.pnlSpecialistAppraise);
		pnlWhenSpecialistAppraiseEmpty = (LinearLayout) findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);
		
		Button btnShare = (Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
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

	/**
	 * Boxed values read from the intent; year 0 is shown as "NV" in bindView and is still matched
	 * against the vintages list.
	 */
	private Integer wineId, year;

	private boolean getParameters() {
		Intent businessIntent = getIntent();

		// Missing extras default to 0. A wineId of 0 or less is rejected, but a year of 0 is
		// accepted.
		this.wineId = businessIntent.getIntExtra("WineId", 0);
		this.year = businessIntent.getIntExtra("Year", 0);

		if (this.wineId <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CangJiuAdd.this.finish();
						}
					});
			builder.create().show();
			return false;
		}
		return true;
	}
	
	private AsyncTaskRequestAPI taskRequestWine = null;
	
	/**
	 * A running fetch is cancelled before it is replaced, so a cancelled task does not reach
	 * OnPostExecute and bind stale data.
	 */
	private void loadData(){
		if (this.taskRequestWine != null
				&& this.taskRequestWine.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			this.taskRequestWine.cancel(true);
		}		

		this.taskRequestWine = new AsyncTaskRequestAPI(this);
		
		pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
		progHeader.setVisibility(View.VISIBLE);
		// The finish button stays hidden while loading, so it cannot trigger a submit before
		// this.wine is set; onClick reads wine fields directly.
		btnFinish.setVisibility(View.GONE);
		
		RequestPacket requestPacket = new RequestPacket();
		requestPacket.servicePath = "/WineService/";
		requestPacket.action = "GetWine";
		requestPacket.addArgument("authCode", Utility.ticket.AuthCode);
		// The field list asks for vintages with price and appraisal data, which bindView reads for
		// the chosen year.
		requestPacket.addArgument("fields", "WineId,Name,EName,Barcode,Country,Type,Area,NetWeight,PicUrl,Vintages.Year,Vintages.Price,Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore,Vintages.Appraise.Comment,Vintages.Appraise.Date");
		requestPacket.addArgument("WineId", this.wineId);
		
		this.taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){

			@Override
			public void OnPostExecute(ResponsePacket responsePacket) {
				// A service error shows its message, and the activity closes when OK is pressed.
				if(responsePacket.Error != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(CangJiuAdd.this);
					builder.setTitle(getString(R.string.alert_title));
					builder.setMessage(responsePacket.Error.Message);
					builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.create().show();
				}
				else {
					pnlWhenLoadWineInfo.setVisibility(View.GONE);
					progHeader.setVisibility(View.GONE);
					btnFinish.setVisibility(View.VISIBLE);
					
					// A body that does not parse to a Wine gets the same parameter-error dialog
					// that closes the activity.
					Wine wine = Wine.parseJson(responsePacket.ResponseHTML);
					
					if (wine != null) {
						bindView(wine);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								CangJiuAdd.this);
						builder.setTitle(getString(R.string.alert_title));
						builder.setMessage(getString(R.string.alert_ParameterErr));
						builder.setNeutralButton(getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										CangJiuAdd.this.finish();
									}
								});
						builder.create().show();
					}
				}
				
			}
			
		});
		
		this.taskRequestWine.execute(requestPacket);
	}
	
	private Wine wine;
	
	private void bindView(Wine wine) {
		// The wine is stored before the vintage check. Submit and the edit screen later read it
		// from this field.
		this.wine = wine;
		
		pnlWineInfo.setVisibility(View.VISIBLE);

		Vintage vintage = null;
		// This is a linear search for the first vintage whose Year equals this.year. If none
		// matches, a dialog closes the activity and no labels are filled.
		for (int i = 0; i < wine.Vintages.size(); i++) {
			if (this.year.equals(wine.Vintages.get(i).Year)) {
				vintage = wine.Vintages.get(i);
				break;
			}
		}
		
		if (vintage == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CangJiuAdd.this.finish();
						}
					});
			builder.create().show();
			return;
		}

		TextView labName = (TextView) findViewById(R.id.labName);
		labName.setText(wine.Name);

		// An empty or missing English name falls back to a fixed placeholder.
		String strEName = (wine.EName != null && wine.EName.length() > 0) ? wine.EName
				: "暂无";
		TextView labEName = (TextView) findViewById(R.id.labEName);
		labEName.setText(strEName);

		// Area holds a numeric dictionary key as a string. A blank value, or a key that does not
		// resolve to text, falls back to the unknown-area label.
		String areaName = wine.Area != null && wine.Area.length() > 0 ?
				Utility.getDictItemText(this, "Area",
						Integer.parseInt(wine.Area))
				: null;
		if (areaName == null) {
			areaName = "未知产区";
		}

		TextView labCountry = (TextView) findViewById(R.id.labCountry);
		// The label reads as country text, then "-", then area text.
		labCountry.setText(Utility.getDictItemText(this, "Country",
				Integer.parseInt(wine.Country)) + "-" + areaName);

		TextView labType = (TextView) findViewById(R.id.labType);
		labType.setText(Utility.getDictItemText(this, "Type",
				Integer.parseInt(wine.Type)));

		TextView labYear = (TextView) findViewById(R.id.labYear);
		labYear.setText(this.year > 0 ? this.year.toString() : "NV");

		// A blank net weight is replaced with "0" before parseInt, so the dictionary lookup uses
		// key 0 instead of failing on an empty string.
		if(wine.NetWeight.trim().length() <= 0)
			wine.NetWeight = "0";
		TextView labNetWeight = (TextView)findViewById(R.id.labNetWeight);
		labNetWeight.setText(Utility.getDictItemText(this, "NetWeight",
                Integer.parseInt(wine.NetWeight)));
		
		TextView labPrice = (TextView)findViewById(R.id.labPrice);
		labPrice.setText(String.valueOf(vintage.Price));
		
		if (vintage.Appraise != null) {
			pnlSpecialistAppraise.setVisibility(View.VISIBLE);
			pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);	
			
			// The appraisal object is attached as the panel's tag.
			pnlSpecialistAppraise.setTag(vintage.Appraise);

			TextView labOverallScore = (TextView) findViewById(R.id.labOverallScore);
			labOverallScore.setText(vintage.Appraise.OverallScore.toString());

			RatingBar rtbRecommend = (RatingBar) findViewById(R.id.rtbRecommend);
			// The recommend value is truncated to an int and used as the rating bar's progress.
			rtbRecommend.setProgress(vintage.Appraise.Recommend.intValue());

			TextView labComment = (TextView) findViewById(R.id.labComment);
			labComment.setText(vintage.Appraise.Comment);
			
			// The date is epoch milliseconds formatted as yyyy/MM/dd. The null check on labDate
			// lets layouts without that view skip it.
			if(vintage.Appraise.Date!=null){
				TextView labDate = (TextView)findViewById(R.id.labDate);
				if(labDate!=null){
					labDate.setText(Utility.formatDateTime(new Date(vintage.Appraise.Date), "yyyy/MM/dd"));
					labDate.setVisibility(View.VISIBLE);
				}
			}
		} else {
			pnlSpecialistAppraise.setVisibility(View.GONE);
			pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
		}
		
		// The barcode entry panel appears only when the wine has no barcode. Whatever is typed
		// there is sent with the submit as a wiki item.
		if(wine.Barcode!=null && wine.Barcode.length() > 0)
			pnlBarcode.setVisibility(View.GONE);
		else
			pnlBarcode.setVisibility(View.VISIBLE);
		
		// 记录游览历史
		if(this.wine != null){
			// The history entry stores type, wineId and year as parameters, name, picture and the
			// current time in milliseconds.
			HistoryView history = new HistoryView();
			history.Type = HistoryView.HISTORY_TYPE_CANGJIUADD;
			history.Pars = new ArrayList<String>();
			history.Pars.add(wine.WineId.toString());
			// The second parameter is the year being added, so reopening finds the same vintage.
			history.Pars.add(this.year.toString());
			history.Title = wine.Name;
			history.PicUrl = wine.PicUrl;
			history.Created = (new Date()).getTime();
			Utility.setHistoryView(this, history);
		}
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (this.taskRequestWine != null
				&& this.taskRequestWine.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			this.taskRequestWine.cancel(true);
		}
    	
		if (this.taskSubmitPingJiu != null
				&& this.taskSubmitPingJiu.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			this.taskSubmitPingJiu.cancel(true);
		}
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnCancel:
			this.finish();
			break;
		// Both buttons share one path: validate, build the record from the loaded wine and the
		// form, then submit.
		case R.id.btnSubmit:
		case R.id.btnFinish:
			if (checkData()) {
				CangJiu cangJiu = new CangJiu();
				
				cangJiu.UserId = Utility.ticket.UserId;
				
				cangJiu.Name = this.wine.Name;
				cangJiu.BarCode = this.wine.Barcode;
				cangJiu.Num = txtNum.getInt();
				cangJiu.Price = txtPrice.getNumber();
				// Type and Country are saved as dictionary display text, not codes. Place is the
				// label text chosen in the place menu.
				cangJiu.Type = Utility.getDictItemText(this, "Type", Integer.valueOf(this.wine.Type));
				cangJiu.Country = Utility.getDictItemText(this, "Country", Integer.valueOf(this.wine.Country));
				cangJiu.Place = labPlace.getText().toString();
				cangJiu.Year = this.year.toString();
				cangJiu.Intro = txtIntro.getText().toString();
				cangJiu.Note = txtNote.getText().toString();
				cangJiu.BestDrinkBegin = txtBestDrinkBegin.getInt();
				cangJiu.BestDrinkEnd = txtBestDrinkEnd.getInt();
				
				cangJiu.WineId = this.wine.WineId;
				cangJiu.Wine_2 = null;
				// The creation time is the current epoch milliseconds on the device.
				cangJiu.CreateDate = (new Date()).getTime();
				
				SubmitCangJiuAdd(cangJiu);
			}
			break;
		case R.id.btnPlace:
			// The tag map is loaded lazily. Null means it was never fetched, or it was dropped
			// after a successful create.
			if(Utility.cangJiuTagSet == null)
				loadCangJiuTags();
			else
				showPlaceMenu();
			break;
		case R.id.btnWineInfo:
			// Opens the wine detail screen for the same wine and year.
			Intent intent = new Intent(this,WineInfoTabs.class);			
			intent.putExtra("WineId", this.wineId);
			intent.putExtra("Year", this.year);
			startActivity(intent);
			break;
		case R.id.btnShare:
			break;			
		}
	}
	
	private void loadCangJiuTags(){
		Utility.println("loadCangJiuTags");
		
		// Any cached map is cleared and nulled before the fetch, so until the response arrives the
		// cache reads as absent.
		if(Utility.cangJiuTagSet != null){
			Utility.cangJiuTagSet.clear();
			Utility.cangJiuTagSet = null;
		}
		
		progHeader.setVisibility(View.VISIBLE);
		
		AsyncTaskRequestAPI taskRequestCangJiuTags = new AsyncTaskRequestAPI(this);
		
		RequestPacket requestPacket = new RequestPacket();
		requestPacket.servicePath = "/CangJiuService/";
		requestPacket.action = "GetTags";
		requestPacket.addArgument("authCode", Utility.ticket.AuthCode);
		requestPacket.addArgument("fields", "TagId,Name");
		// Tags come back grouped; Tag.parseTagMap keys the result by group name, and showPlaceMenu
		// reads only the "Place" group.
		requestPacket.addArgument("groups", "Place,Country,Type,Year");
		
		taskRequestCangJiuTags.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){

			@Override
			public void OnPostExecute(ResponsePacket responsePacket) {
				progHeader.setVisibility(View.GONE);
				
				// On error the failure is only logged. The map stays null, so the next tap on the
				// place button fetches again.
				if(responsePacket.Error!=null)
				{
					Utility.println("request dicts data errpr:" + responsePacket.Error.Message);
				}
				else
				{					
					Utility.cangJiuTagSet = Tag.parseTagMap(responsePacket.ResponseHTML);
					
					showPlaceMenu();
				}
			}
			
		});
		
		taskRequestCangJiuTags.execute(requestPacket);
	}
	
	/**
	 * Builds a single-choice list of cached place names plus one trailing "new place" entry,
	 * preselecting the name equal to the current label. For example, places [A, B] with label "B"
	 * give the menu [A, B, new] with default 1. With no match the default stays -1, so nothing is
	 * checked.
	 */
	private void showPlaceMenu()
	{
		List<String> itemMenus = new ArrayList<String>();
		Integer defaultItemIndex = -1;
		
		if(Utility.cangJiuTagSet!=null && 
			Utility.cangJiuTagSet.containsKey("Place")){
			
			ArrayList<Tag> tags = Utility.cangJiuTagSet.get("Place");
			for(int i=0;i<tags.size();i++){
				itemMenus.add(tags.get(i).Name);
				if(tags.get(i).Name.equals(this.labPlace.getText().toString()))
					defaultItemIndex = i;
			}
		}
		itemMenus.add(getString(R.string.cangjiuedit_new_place));

		String[] arrMenus = new String[itemMenus.size()];
		itemMenus.toArray(arrMenus);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.cangjiuedit_txt_place));
		builder.setSingleChoiceItems(arrMenus, defaultItemIndex,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The last index is always the "new place" entry, because it is appended after all
				// the tags.
				if(which == itemMenus.size()-1)
				{
					showAddPlaceDialog(labPlace);
				}
				else{
					labPlace.setText(itemMenus.get(which));
				}
				dialog.dismiss();
			}
			
		});
		builder.show();			
	}

	/**
	 * Takes only the label and gets its Context from it, so it needs no activity instance.
	 * Non-empty input sets the label and is appended to the cached Place list with id 0, so the
	 * menu offers it next time. Empty input only shows a toast.
	 */
	public static void showAddPlaceDialog(final TextView labPlace)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(labPlace.getContext());
		builder.setCancelable(true);
		builder.setTitle(R.string.cangjiuedit_input_place);
		
		final EditText txtNewPlace = new EditText(labPlace.getContext());
		txtNewPlace.setSingleLine(true);
		txtNewPlace.setHint(R.string.cangjiuedit_input_place);
		builder.setView(txtNewPlace);
		
		builder.setPositiveButton(labPlace.getContext().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(txtNewPlace.getText().length()>0){
					labPlace.setText(txtNewPlace.getText());
					
					// If the map has no "Place" group, the label still changes but the new place
					// is not cached.
					if(Utility.cangJiuTagSet.containsKey("Place")){
						ArrayList<Tag> tags = Utility.cangJiuTagSet.get("Place");
						tags.add(new Tag(0,txtNewPlace.getText().toString()));
					}
				}
				else{
					Utility.showToast(labPlace.getContext(), R.string.cangjiuadd_newplace_empty, Toast.LENGTH_SHORT);
				}
			}
			
		});
		
		builder.setNegativeButton(labPlace.getContext().getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		});
		
		builder.create().show();
	}
	
	/**
	 * Rejects a negative count, although zero passes, and an empty place. Price and the drinking
	 * years are not checked.
	 */
	private boolean checkData(){		
		if(txtNum.getInt() < 0){
			Utility.showToast(this, R.string.cangjiuedit_txt_num_err, Toast.LENGTH_SHORT);
			return false;
		}
		
		if(labPlace.getText().length() <= 0){
			Utility.showToast(this, R.string.cangjiuedit_txt_place, Toast.LENGTH_SHORT);
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private AsyncTaskRequestAPI taskSubmitPingJiu;
	
	/**
	 * Cancels a running submit first. The wait dialog is tied to the new task and is closed in the
	 * callback.
	 */
	private void SubmitCangJiuAdd(final CangJiu cangJiu) {
		if (this.taskSubmitPingJiu != null
				&& this.taskSubmitPingJiu.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			this.taskSubmitPingJiu.cancel(true);
		}

		this.taskSubmitPingJiu = new AsyncTaskRequestAPI(this);

		Utility.showWaitDialog(this, R.string.alert_wait, this.taskSubmitPingJiu);

		RequestPacket requestPacket = new RequestPacket();
		requestPacket.servicePath = "/CangJiuService/";
		requestPacket.action = "Create";
		requestPacket.addArgument("authCode", Utility.ticket.AuthCode);		
		requestPacket.addArgument("wineId", cangJiu.WineId);
		requestPacket.addArgument("cangJiu", cangJiu.toJson());
		
		// A barcode typed into the entry panel is sent as a one-element wiki item list. The list
		// is serialized with List.toString, which wraps each item's toString in brackets.
		if(this.txtBarcode.getText().length() > 0){
			List<WikiItem> wikiItems = new ArrayList<WikiItem>();
			WikiItem item = new WikiItem("Barcode", this.txtBarcode.getText().toString(),this.wineId,-1,Utility.ticket.UserId); 
			wikiItems.add(item);			
			requestPacket.addArgument("wikiItems", wikiItems.toString());
		}

		this.taskSubmitPingJiu.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket responsePackage) {
						// 关闭等待对话框
						Utility.cancelWaitDialog();

						if (responsePackage.Error != null) {
							Utility.showToast(CangJiuAdd.this,
									responsePackage.Error.Message,
									Toast.LENGTH_LONG);
						} else {
							// The response body is the new record id. It is stored on the record
							// so the edit screen receives it in CangJiuJson.
							int cangJiuId = Integer.parseInt(responsePackage.ResponseHTML);  
							cangJiu.CangJiuId = cangJiuId;
							
							// Marks the cellar list for reload.
							CangJiuList.requestRefresh = true;
							Utility.cangJiuTagSet = null; // the filter screen fetches the changed tags
							
							// The typed barcode is copied into the wine before it is serialized,
							// so the edit screen sees it.
							if(CangJiuAdd.this.txtBarcode.getText().length()>0)
								CangJiuAdd.this.wine.Barcode = CangJiuAdd.this.txtBarcode.getText().toString();
							
							Utility.showToast(CangJiuAdd.this, R.string.cangjiuadd_success,
									Toast.LENGTH_LONG);
							
							Intent sintent = new Intent(CangJiuAdd.this, CangJiuEdit.class);
							sintent.putExtra("WineJson", CangJiuAdd.this.wine.toJson());
							sintent.putExtra("CangJiuJson", cangJiu.toJson());
							CangJiuAdd.this.startActivity(sintent);
							// The activity finishes right after launching the edit screen, so Back
							// does not return to this add form.
							CangJiuAdd.this.finish();
						}
					}
				});

		this.taskSubmitPingJiu.execute(requestPacket);
	}

}
