/*
 * Shows the sale details of one wine item. It reads an item id from the launching intent, fetches
 * the item, with its wine, photos, vintages and shop, through an AsyncTaskRequestAPI, and fills
 * the layout's labels, grape rows and photo gallery from the parsed WineItem. onCreate runs
 * initView first so the view fields exist, then getParameters, then loadData, whose listener calls
 * bindView once the response parses. bindView also hands the Wine to the parent MaiJiuDetail,
 * stores ids and URLs as view tags, and records a history entry. onClick later reads those tags to
 * open shop, winery, buy, map and share actions.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabMaiJiuInfo extends Activity implements OnClickListener{

	/**
	 * Sentinel Url value marking a placeholder "add photo" entry; entries with this Url are
	 * filtered out of both the gallery and the lists passed to the photo browser.
	 */
	private static final String FLAG_ADD_PHOTO ="ADD";
	/**
	 * Obtained through getParent, so this activity must be hosted inside a MaiJiuDetail; the
	 * parent shows the header progress indicator and receives the loaded Wine.
	 */
	private MaiJiuDetail parent;
	/**
	 * Taken from the "WineItemId" extra; a value of 0 or less means the parameter is missing and
	 * nothing is loaded.
	 */
	private Integer wineItemId;
	/**
	 * Assigned in the request listener only after a successful parse, so code reading it must
	 * allow for null until the response arrives.
	 */
	private WineItem wineItem;
	private LinearLayout pnlWhenLoadWineInfo;
	private LinearLayout pnlWineInfo;
	
	private LinearLayout pnlPhoto = null;
	private Gallery galleryView;
	private LinearLayout pnlGrape = null;
	private Button btnBuynow;
	private Button btnOtherYear;
	private Button btnShare;
	private Button btnWineryInfo;
	private TextView labCountry;
	private TextView labYear;
	private TextView labNetWeight;
	private TextView labShopName;
	private TextView labAddress;
	private WineGalleryAdapter adapter;                          //图片适配器
	
	/**
	 * Kept so that a request still running can be cancelled by a new loadData call or by
	 * onDestroy.
	 */
	private AsyncTaskRequestAPI taskRequestWine = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_maijiu_info);
		
		this.parent = (MaiJiuDetail)getParent();
		
		// initView must run before loadData, because loadData toggles the loading and info panels
		// that initView looks up.
		initView();
		getParameters();
		
		// getParameters has already shown a dialog that finishes the activity, so no request is
		// started.
		if(this.wineItemId <= 0)
			return;
		if(wineItem ==null)
			loadData();
		else
			bindView(wineItem);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // Umeng analytics session tracking; it is paired with the MobclickAgent.onPause call in
	    // onPause.
	    MobclickAgent.onResume(this);
	}

    @Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	private void initView(){
		this.pnlPhoto = (LinearLayout)this.findViewById(R.id.pnlPhoto);
		this.galleryView = (Gallery)this.findViewById(R.id.galleryView);
		// A gallery click opens the photo browser with every real photo; see onItemClickListener.
		this.galleryView.setOnItemClickListener(this.onItemClickListener);
		
		this.pnlWhenLoadWineInfo = (LinearLayout)this.findViewById(R.id.pnlWhenLoadWineInfo);
		this.pnlWineInfo = (LinearLayout)this.findViewById(R.id.pnlWineInfo);
		
		this.btnBuynow = (Button)this.findViewById(R.id.btnBuynow);
		this.btnBuynow.setOnClickListener(this);
		this.btnShare = (Button)this.findViewById(R.id.btnShare);
		this.btnShare.setOnClickListener(this);
		this.btnOtherYear = (Button)this.findViewById(R.id.btnOtherYear);
		this.btnOtherYear.setOnClickListener(this);
		this.pnlGrape = (LinearLayout)this.findViewById(R.id.pnlGrape);	
		
		this.btnWineryInfo = (Button)this.findViewById(R.id.btnWineryInfo);
		this.btnWineryInfo.setOnClickListener(this);
	}
	
	private void getParameters(){

		// getIntExtra returns 0 when the extra is absent, which the check below treats as an
		// error.
		this.wineItemId = this.getIntent().getIntExtra("WineItemId", 0);

		if(this.wineItemId <= 0)
		{      
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);           
			dialog.setTitle(this.getString(R.string.alert_title));              
			dialog.setMessage(this.getString(R.string.alert_ParameterErr)); 
			dialog.setNeutralButton(this.getString(R.string.btn_ok), 
					new DialogInterface.OnClickListener() {   
						public void onClick(DialogInterface dialog, int which) { 
							TabMaiJiuInfo.this.finish();
						}
					});

			dialog.create().show();		
		}
	}
	
	private void loadData(){
		
		// Only a running task is cancelled; a pending or finished one is simply replaced by the
		// new instance.
		if(this.taskRequestWine != null && this.taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.taskRequestWine.cancel(true);
        }
		this.taskRequestWine = new AsyncTaskRequestAPI(this);
		
		// Shows the loading panel and hides the info panel until the response is handled.
		this.parent.setHeaderProgressVisibility(View.VISIBLE);
		this.pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
		this.pnlWineInfo.setVisibility(View.GONE);
		
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineShopService/";
    	packet.action = "GetWineItem";
    	// The fields argument names the properties the service returns, using dotted paths for the
    	// nested Wine, Photos, Vintages and WineShop objects; bindView reads these, so dropping a
    	// field here leaves the matching value unset.
    	packet.addArgument("fields","ItemId,WineId,Price,BuyNow,Postfee,"
    			+ "Wine.WineId,Wine.Name,Wine.CNAlias,Wine.EName,Wine.PicUrl,Wine.Type,Wine.Country,Wine.Area,Wine.Winery,Wine.WineryNameCN,Wine.WineryNameEN,Wine.Grade,Wine.NetWeight,Wine.Sugar,Wine.Status,Wine.Creator,"
    			+ "Wine.Photos.PhotoId,Wine.Photos.Url,Wine.Photos.Intro,Wine.Photos.UserId,"
    			+ "Wine.Vintages.Year,Wine.Vintages.Vinifera,Wine.Vintages.Alcoholic,Wine.Vintages.Cork,"
    			+ "WineShop.ShopId,WineShop.Name,WineShop.CityId,WineShop.Address,WineShop.Phone,WineShop.Website");
    	packet.addArgument("ItemId", wineItemId);
    	
		//设置侦听器
    	this.taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			
			@Override
			public void OnPostExecute(ResponsePacket retPacket) {
				// The loading indicators are hidden before branching, so they disappear on error
				// and on success alike.
				TabMaiJiuInfo.this.pnlWhenLoadWineInfo.setVisibility(View.GONE);
				TabMaiJiuInfo.this.parent.setHeaderProgressVisibility(View.GONE);
				
				// A service error shows its message, and pressing OK finishes the activity.
				if(retPacket.Error != null)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(TabMaiJiuInfo.this);           
					dialog.setTitle(TabMaiJiuInfo.this.getString(R.string.alert_title));              
					dialog.setMessage(retPacket.Error.Message); 
					dialog.setNeutralButton(TabMaiJiuInfo.this.getString(R.string.btn_ok), 
							new DialogInterface.OnClickListener() {   
								public void onClick(DialogInterface dialog, int which) { 
									 TabMaiJiuInfo.this.finish();
								}  
							});

					dialog.create().show();		
				}
				else
				{		
					// A null parse result is reported with the same parameter-error dialog used
					// for a missing id.
					wineItem = WineItem.parseJson(retPacket.ResponseHTML);			
					if(wineItem != null)
					{
						//绑定数据	
						bindView(wineItem);
					}
					else
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(TabMaiJiuInfo.this);           
						dialog.setTitle(TabMaiJiuInfo.this.getString(R.string.alert_title));              
						dialog.setMessage(TabMaiJiuInfo.this.getString(R.string.alert_ParameterErr)); 
						dialog.setNeutralButton(TabMaiJiuInfo.this.getString(R.string.btn_ok), 
								new DialogInterface.OnClickListener() {   
									public void onClick(DialogInterface dialog, int which) { 
										TabMaiJiuInfo.this.finish();
									}  
								});

						dialog.create().show();	
					}
				}
			}
		});
    	
    	// execute comes last so the listener is already attached when the result is delivered.
    	this.taskRequestWine.execute(packet);
	}

	/**
	 * Fills every label from the item. The parameter shadows the wineItem field, and Price must be
	 * non-null because toString is called on it directly.
	 */
	private void bindView(WineItem wineItem){
		
		//价格
		TextView labPrice = (TextView)this.findViewById(R.id.labPrice);
		labPrice.setText(wineItem.Price.toString());	
		//邮费
		TextView labPostfee = (TextView)this.findViewById(R.id.labPostfee);
		// Postage is shown only when positive. For example, 10 gives "(运费10)", while 0 or null
		// hides the label.
		if(wineItem.Postfee != null && wineItem.Postfee > 0){
			labPostfee.setText("(运费"+wineItem.Postfee+")");
		}else{
			labPostfee.setVisibility(View.GONE);
		}
		
		// The nested wine's Photos list is replaced with an empty list when null, so the parent
		// and bindGallery never receive null.
		Wine wine = wineItem.Wine_2;	
		if(wine.Photos == null)
			wine.Photos = new ArrayList<Photo>();
		
		//parent的wine赋值
		this.parent.setWine(wine);
		
		//照片
		bindGallery(wine.Photos,!wine.STATUS_FINAL.equals(wine.Status));

		// Swaps the loading panel for the info panel once the gallery is bound.
		this.pnlWineInfo.setVisibility(View.VISIBLE);
		this.pnlWhenLoadWineInfo.setVisibility(View.GONE);
		
		
		//酒名
		((TextView)this.findViewById(R.id.labName)).setText(wine.Name);
		//英文酒名
		TextView labEName = (TextView)this.findViewById(R.id.labEName);
		labEName.setText(wine.EName);
		// Hides the English name when it is null or empty.
		if(wine.EName == null || wine.EName.length() <=0){
			labEName.setVisibility(View.GONE);
		}
		//别名
		if(wine.CNAliasString!=null){
			((TextView)this.findViewById(R.id.labNameAlias)).setText(wine.CNAliasString.replace('|', '\n'));
		}else{
			((TextView)this.findViewById(R.id.labNameAlias)).setVisibility(View.GONE);
		}
		//国家
		labCountry = (TextView)this.findViewById(R.id.labCountry);
		// Dictionary codes arrive as strings, are parsed to ints and resolved through
		// Utility.getDictItemText. The labels below follow the same pattern, and Area is skipped
		// when it is empty or "0".
		labCountry.setText(Utility.getDictItemText(this, "Country", Integer.parseInt(wine.Country)));
		//产区
		if(wine.Area != null && wine.Area.length() > 0 && !wine.Area.equals("0"))
			((TextView)this.findViewById(R.id.labArea)).setText(Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area)));
		
		//酒类
		if(wine.Type != null && wine.Type.length() > 0)
			((TextView)this.findViewById(R.id.labType)).setText(Utility.getDictItemText(this, "Type", Integer.parseInt(wine.Type)));
		
		//等级
		if(wine.Grade != null && wine.Grade.length() > 0)
			((TextView)this.findViewById(R.id.labGrade)).setText(wine.Grade);
		//净含量
		labNetWeight = (TextView)this.findViewById(R.id.labNetWeight);
		// labNetWeight is kept in a field because the share action reads its text.
		if(wine.NetWeight != null && wine.NetWeight.length() > 0)
			labNetWeight.setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));
		//糖分
		if(wine.Sugar != null && wine.Sugar.length() > 0)
			((TextView)this.findViewById(R.id.labSugar)).setText(Utility.getDictItemText(this, "Sugar", Integer.parseInt(wine.Sugar)));
		
		//酒庄
		if(wine.Winery > 0){
			((TextView)this.findViewById(R.id.labWinery)).setText(Utility.format("{0} {1}", wine.WineryNameCN,wine.WineryNameEN));
			// The winery id is stored as the button's tag for onClick; a Winery of 0 or less hides
			// the button.
			this.btnWineryInfo.setTag(wine.Winery);
		}else{
			btnWineryInfo.setVisibility(View.GONE);
		}
		
		//年份、品种、酒精、瓶塞
		if(wine.Vintages != null && wine.Vintages.size() > 0){
			// Only the first vintage is displayed, and its Year is also used for the history
			// entry.
			bindYears(wine.Vintages.get(0));
		}
		
		//卖酒信息
		this.labAddress = (TextView)findViewById(R.id.labAddress);
		// labAddress is looked up even when there is no shop, because the share action reads its
		// text.
		if(wineItem.WineShop_2 != null){
			this.labShopName = (TextView)findViewById(R.id.labShopName);
			labShopName.setText(wineItem.WineShop_2.Name);
			this.labShopName.setTag(wineItem.WineShop_2.ShopId);
			labShopName.setOnClickListener(this);
			
			String city = null;
			if(wineItem.WineShop_2.CityId != null){
				// The city name is prefixed to the address with no separator; city "A" and address
				// "B" give "AB", or just "B" when CityId is null.
				city = Utility.getCityName(this, wineItem.WineShop_2.CityId);
				
			}
			if(wineItem.WineShop_2.Address != null){
				labAddress.setText((city != null ? city : "")+wineItem.WineShop_2.Address);
				// The tag holds the full address text, which onClick encodes into the map query.
				labAddress.setTag(labAddress.getText());
				labAddress.setOnClickListener(this);
			}
			if(wineItem.WineShop_2.Phone != null){
				((TextView)this.findViewById(R.id.labPhone)).setText(wineItem.WineShop_2.Phone);
			}
			// The website row is hidden when there is none, while a missing phone just leaves the
			// label's layout text.
			if(wineItem.WineShop_2.Website != null){
				((TextView)this.findViewById(R.id.labWebsite)).setText(wineItem.WineShop_2.Website);
			}else{
				((LinearLayout)this.findViewById(R.id.pnlWebsite)).setVisibility(View.GONE);
			}
		}
		
		//buybutton
		if(wineItem.BuyNow != null && wineItem.BuyNow.toLowerCase().startsWith("http://")){
			btnBuynow.setVisibility(View.VISIBLE);
			btnBuynow.setTag(wineItem.BuyNow);
			
			// When a login object exists and the link points to one of the two recognised shop
			// pages, the tag is replaced with a rebuilt link that carries the auth code and item
			// id.
			if(Utility.ticket != null &&
			   (wineItem.BuyNow.toLowerCase().startsWith("http://m.vendor.example/eshopitemshow.aspx") ||
			   wineItem.BuyNow.toLowerCase().startsWith("http://www.vendor.example/eshop/wineshow.aspx"))){
				//生成购买链接
				Uri uri = Uri.parse(wineItem.BuyNow.toLowerCase());
				String itemId = uri.getQueryParameter("id");
				if(itemId != null){
					RequestPacket packet = new RequestPacket();
					packet.addArgument("authCode", Utility.ticket.AuthCode);		
					packet.addArgument("id", itemId);
					// After ApiUtils.packagingArgument processes the packet's arguments,
					// packet.toString supplies the query string of the rebuilt link.
					ApiUtils.packagingArgument(packet);
					btnBuynow.setTag("http://m.vendor.example/eshopitemshow.aspx?"+packet.toString());
				}	
			}
		}else{
			// Without a usable http link, the buy button is hidden.
			btnBuynow.setVisibility(View.GONE);
		}
			
		//增加最近浏览
		if(wineItem != null && wine != null){
			// History parameters are [itemId, wineId, year]; for example, item 12 of wine 34 with
			// no vintage gives ["12","34","-1"].
			HistoryView hv = new HistoryView();
			hv.Type = HistoryView.HISTORY_TYPE_MAIJIUDETAIL;
			hv.Pars=new ArrayList<String>();
			hv.Pars.add(wineItem.ItemId.toString());
			hv.Pars.add(wine.WineId.toString());
			hv.Pars.add(wine.Vintages != null && wine.Vintages.size() > 0?wine.Vintages.get(0).Year.toString():"-1");
			hv.Title = wine.Name;
			hv.PicUrl = wine.PicUrl;
			// The creation time in epoch milliseconds.
			hv.Created = (new Date()).getTime();
			Utility.setHistoryView(this, hv);
		}
		
	}
	
	/**
	 * Fills the year, grape rows, alcohol and cork labels from one vintage.
	 */
	private void bindYears(Vintage source){
		labYear = (TextView)findViewById(R.id.labYear);
		TextView labAlcoholic = (TextView)findViewById(R.id.labAlcoholic);
		TextView labCork = (TextView)findViewById(R.id.labCork);
		
		// A year of 0 or less shows "NV"; 2015 shows "2015".
		labYear.setText(source.Year <= 0 ? "NV" : String.valueOf(source.Year));
		
		//品种
		if(source.Vinifera != null && source.Vinifera.trim().length() > 0){
			// Vinifera is a comma-separated list of codes, so "3,7" adds two rows to pnlGrape.
			// Rows are appended, so binding twice would duplicate them.
			String[] _vinifera= source.Vinifera.split(",");
			for(int i=0;i<_vinifera.length;i++)
			{
				String _varName = Utility.getDictItemText(this, "Vinifera", Integer.parseInt(_vinifera[i]));
				this.pnlGrape.addView(this.creadGrapeItem(_vinifera[i], _varName));
			}
		}		
		
		//酒精度
		if(source.Alcoholic != null)
			labAlcoholic.setText(source.Alcoholic.toString());
		else
			labAlcoholic.setText("none");

		//瓶塞
		if(source.Cork != null && source.Cork.length() > 0)
			labCork.setText(Utility.getDictItemText(this,"Cork", Integer.parseInt(source.Cork)));
	}	
	
	/**
	 * Builds one horizontal row: the grape name, weighted 9 so it takes the spare width, followed
	 * by a button that opens GrapeDetail.
	 */
	private LinearLayout creadGrapeItem(String grapeId,String grapeName)
	{
		LinearLayout pnlItem = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Adds a 5dp bottom margin and 5dp bottom padding, converted to pixels for the screen
		// density.
		params.setMargins(0, 0, 0, Utility.dip2px(this, 5));
		pnlItem.setLayoutParams(params);
		pnlItem.setPadding(0, 0, 0, Utility.dip2px(this, 5));
		
		TextView labName = new TextView(this);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 9);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		labName.setLayoutParams(params);
		labName.setTextSize(14);
		labName.setTextColor(this.getResources().getColor(R.color.font_black));
		labName.setText(grapeName);
		pnlItem.addView(labName);
		
		//品种资料按钮，点击打开品种详情
		Button btnOtherYear = new Button(this);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnOtherYear.setLayoutParams(params);
		btnOtherYear.setPadding(0, 0, 0, 0);
		btnOtherYear.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.btn_other_year),null);
		btnOtherYear.setCompoundDrawablePadding(Utility.dip2px(this, 5));
		btnOtherYear.setBackground(null);
		btnOtherYear.setTextSize(14);
		btnOtherYear.setTextColor(this.getResources().getColor(R.color.font_gray1));
		btnOtherYear.setText("品种资料");
		// The grape id is stored as a string tag and parsed back to an int in the click listener.
		btnOtherYear.setTag(grapeId);
		btnOtherYear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(TabMaiJiuInfo.this,GrapeDetail.class);
				intent.putExtra("grapeId", Integer.parseInt(v.getTag().toString()));
				TabMaiJiuInfo.this.startActivity(intent);
			}
		});
		pnlItem.addView(btnOtherYear);
		
		return pnlItem;
	}

	/**
	 * Binds the non-placeholder photos to the gallery and hides the photo panel when none remain.
	 * The addPhoto flag is not read here.
	 */
	public void bindGallery(List<Photo> photos,boolean addPhoto)
	{
		List<Photo> _photos = new ArrayList<Photo>();
		if(photos != null)
		{
			for(int i=0;i<photos.size();i++)
			{
				// Each photo must have a non-null Url here, because equals is called on it.
				if(!photos.get(i).Url.equals(FLAG_ADD_PHOTO)){
					_photos.add(photos.get(i));
				}
			}
		}
		
		if(_photos.size() > 0)
		{
			this.pnlPhoto.setVisibility(View.VISIBLE);
		
			this.adapter = new WineGalleryAdapter(this, _photos,false);
			this.galleryView.setAdapter(adapter);
			// Centres the initial selection: 5 photos select index 2, the third item, and 2 photos
			// select index 1.
			if(this.adapter.getCount() > 1)
			{
				int i = this.adapter.getCount()/2;
				this.galleryView.setSelection(i);
			}
		}
		else
		{
			this.pnlPhoto.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the photo browser with every displayable photo in the gallery, not only the clicked
	 * one.
	 */
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Utility.println("onItemClickListener:" + position);
			Photo photo = (Photo)parent.getAdapter().getItem(position);
			
			// A click on the placeholder entry does nothing.
			if(!photo.Url.equals(FLAG_ADD_PHOTO)){			
				ArrayList<String> photoUrls = new ArrayList<String>();
				ArrayList<String> photoIntros = new ArrayList<String>();
				ArrayList<Integer> photoIds = new ArrayList<Integer>();
				Photo _pitem;
				//不添加添加图标
				for(int i=0; i<galleryView.getAdapter().getCount();i++){
					_pitem = (Photo)galleryView.getAdapter().getItem(i);
					
					// The three lists are filled in step, so index i of each describes the same
					// photo; null, blank and placeholder URLs are skipped.
					if(_pitem.Url != null && !_pitem.Url.equals(FLAG_ADD_PHOTO) && _pitem.Url.trim().length() > 0){
						photoUrls.add(_pitem.Url);
						photoIntros.add(_pitem.Intro);
						photoIds.add(_pitem.PhotoId);
					}
				}
						
			    Intent intent = new Intent(parent.getContext(), PhotoBrowerActivity.class);			    
				intent.putExtra("FromType", 4);
				intent.putExtra("FromId", wineItemId.toString());
				intent.putExtra("Urls", photoUrls);
				intent.putExtra("Titles", photoIntros);
				intent.putExtra("Ids", photoIds);
				startActivity(intent); 

			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// A request still running is cancelled before the activity is torn down.
		if(this.taskRequestWine != null && this.taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)){
			this.taskRequestWine.cancel(true);
        }
		super.onDestroy();
	}
	
	@Override
	public void onClick(final View v) {

		// Each case relies on state from bindView: tags on the clicked views or the loaded
		// wineItem.
		switch(v.getId())
		{
			case R.id.labShopName:
				Intent intent=new Intent(this,WineShopDetail.class);
				// The shop id tag was stored as an Integer in bindView, so this cast matches it.
				intent.putExtra("ShopId", (Integer)labShopName.getTag());
				startActivity(intent);
				break;
			case R.id.btnShare:
				// Sharing needs the loaded item; it uses the first photo's Url, or null, and falls
				// back to "" when the year label was never bound.
				if(wineItem!=null)
				{
					String photoUrl =null;
					if(wineItem.Wine_2.Photos != null && wineItem.Wine_2.Photos.size() > 0){
						photoUrl = wineItem.Wine_2.Photos.get(0).Url;
					}
					
					SharetoUtils.shareMaijiu(
					TabMaiJiuInfo.this,						
					wineItem.Wine_2.Name,
					wineItem.Wine_2.EName,
					photoUrl,
					labYear != null ? labYear.getText().toString() : "", 
					labCountry.getText().toString(),
					labNetWeight.getText().toString(),					
					wineItem.Price,
					wineItem.WineShop_2 != null ? wineItem.WineShop_2.Name : "",
					labAddress.getText().toString(),
					wineItem.WineShop_2 != null ? wineItem.WineShop_2.Phone : "",
					wineItemId);
				}
				break;	
			case R.id.btnOtherYear:
				Intent intent1=new Intent(TabMaiJiuInfo.this,MaiJiuSameyearList.class);
				// This reads wineItem directly, so it assumes the item has loaded.
				intent1.putExtra("WineId", wineItem.WineId);
				TabMaiJiuInfo.this.startActivity(intent1);
				break;
				
			case R.id.btnBuynow:
				// The external link is opened only after the user confirms the warning dialog; the
				// URL comes from the tag set in bindView.
				Utility.println("Buynow");
				//告警消息
				Utility.showMessageDialog(TabMaiJiuInfo.this,
										  "iWine提示："
										+ "您将进入外链的网购界面，网上交易有风险，选择请谨慎，iWine及示例平台不承担因网购所产生的风险和损失。建议您通过卖家的其他联系方式联系确认后再下单购买。"
										+ "如果外链不是示例平台的E店界面，iWine将不能提供网购交易记录服务，相关的查询请到商品所在网购平台查询。"
										+ "\n"+"如该商品的卖家出现交易欺诈行为，请您提供相应的证据联系示例平台在线客服进行举报，如情况经审核后属实，我们将对iWine上相应的商家及其所发布的商品进行相应的删除处理。",
				new DialogInterface.OnClickListener() { 
		            
		             @Override 
		             public void onClick(DialogInterface dialog, int which) { 
		 				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse((String)TabMaiJiuInfo.this.btnBuynow.getTag())); 
		 				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 				TabMaiJiuInfo.this.startActivity(it); 		
		             } 
		         });      
				break;
			case R.id.labAddress:
				try{

					
					// First tries the maps activity named by setClassName, passing the encoded
					// address text as the query. If that app is absent, ActivityNotFoundException
					// falls back to the same URL through a generic view intent.
					Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(String.valueOf(v.getTag())))); 
					// addFlags(0) adds no flags.
					it.addFlags(0);
					it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"); 
			       
					TabMaiJiuInfo.this.startActivity(it); 	
					
		        }catch (ActivityNotFoundException anf) {		        
		        	Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(String.valueOf(v.getTag())))); 
					it.addFlags(0);
			        
					TabMaiJiuInfo.this.startActivity(it); 	
		        } 
				break;
				
			case R.id.btnWineryInfo:
				// The winery id tag was set in bindView only when Winery is positive; otherwise
				// the button is hidden.
				Integer wineryId = (Integer)this.btnWineryInfo.getTag();				
				Intent _intent=new Intent(TabMaiJiuInfo.this,WineryDetailTabHost.class);
				_intent.putExtra("wineryId", wineryId);
				TabMaiJiuInfo.this.startActivity(_intent);
				break;	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the Umeng share SDK so share flows started from this activity can
		// complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
