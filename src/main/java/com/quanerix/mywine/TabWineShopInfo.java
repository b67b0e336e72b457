/*
 * Shows one wine shop's details inside a WineShopDetail parent, which receives the shop name as
 * its title and has its header progress indicator toggled around the request. onCreate reads the
 * "ShopId" extra, wires the views, and requests GetWineShop with a fixed field list. A parsed
 * response fills the labels and photo gallery and records a history entry. A service error or an
 * unparseable body shows a dialog whose OK button finishes the activity. Taps on the address,
 * phone, email and website labels open a map search, the dialer, a mail chooser and a browser. The
 * share button and gallery taps hand the loaded shop and its photos to other screens.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.WineShop;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabWineShopInfo extends Activity implements View.OnClickListener {

	private TextView labName;
	private TextView labAddress;
	private TextView labPhone;
	private TextView labEmail;
	private TextView labQQ;
	private TextView labWebsite;
	private TextView labIntro;

	private LinearLayout pnlPhoto = null;
	private Gallery galleryView;
	private WineGalleryAdapter adapter;

	private Button btnShare;

	private WineShopDetail parent = null;

	/**
	 * Taken from the "ShopId" intent extra; 0 when the extra is absent.
	 */
	private Integer shopId;

	/**
	 * Stays null until a response parses; the share button and history entry check it first.
	 */
	private WineShop shop;

	private AsyncTaskRequestAPI taskRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getParameters always returns true, so the early return is never taken; with no extra the
		// request is still sent for shop id 0.
		if (!getParameters()) {
			return;
		}

		setContentView(R.layout.tab_wine_shop_info);

		// The host must be a WineShopDetail, since its title and progress indicator are driven
		// from here.
		parent = (WineShopDetail) getParent();
		initView();

		loadData();
	}

	@SuppressWarnings("deprecation")
	private void initView() {

		labName = (TextView) findViewById(R.id.labName);
		labAddress = (TextView) findViewById(R.id.labAddress);
		// Only address, phone, email, website and the share button get this activity as click
		// listener; QQ and intro are display-only.
		labAddress.setOnClickListener(this);
		labPhone = (TextView) findViewById(R.id.labPhone);
		labPhone.setOnClickListener(this);
		labEmail = (TextView) findViewById(R.id.labEmail);
		labEmail.setOnClickListener(this);
		labQQ = (TextView) findViewById(R.id.labQQ);
		labWebsite = (TextView) findViewById(R.id.labWebsite);
		labWebsite.setOnClickListener(this);
		labIntro = (TextView) findViewById(R.id.labIntro);

		pnlPhoto = (LinearLayout) findViewById(R.id.pnlPhoto);

		galleryView = (Gallery) findViewById(R.id.galleryView);
		galleryView.setOnItemClickListener(onItemClickListener);


		btnShare = (Button) findViewById(R.id.btnShare);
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

	private boolean getParameters() {
		shopId = getIntent().getIntExtra("ShopId", 0);

		return true;
	}

	private void loadData() {

		// A request still running is cancelled before a new one replaces it.
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);

		parent.setHeaderProgressVisibility(View.VISIBLE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineShopService/";
		p.action = "GetWineShop";
		p.addArgument(
				"fields",
				"ShopId,Name,Photos.PhotoId,Photos.Intro,Photos.Url,CityId,Intro,Address,Phone,Email,QQ,Website,PicUrl");
		p.addArgument("shopId", shopId);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {

				parent.setHeaderProgressVisibility(View.GONE);

				// Both failure paths close the screen once the dialog is dismissed with OK,
				// because there is no shop to show.
				if (response.Error != null) {
					new AlertDialog.Builder(TabWineShopInfo.this)
							.setTitle(getString(R.string.alert_title))
							.setMessage(response.Error.Message)
							.setNeutralButton(getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											finish();

										}
									}).create().show();

				} else {

					// Assigned to the field before bindView runs, so bindView's this.shop check
					// sees the freshly parsed shop.
					shop = WineShop.parseJson(response.ResponseHTML);

					if (shop != null) {
						bindView(shop);
					} else {
						new AlertDialog.Builder(TabWineShopInfo.this)
								.setTitle(getString(R.string.alert_title))
								.setMessage(
										getString(R.string.alert_ParameterErr))
								.setNeutralButton(getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												finish();
											}
										}).create().show();
					}
				}

			}
		});
		taskRequest.execute(p);

	}

	private void bindView(WineShop shop) {

		parent.setTitle(shop.Name);
		labName.setText(shop.Name);
		// The city name is prefixed straight onto the address with no separator, for example city
		// "A" and address "B" give "AB"; with no CityId or unknown name, only the address shows.
		String cityName = shop.CityId != null ? Utility.getCityName(this, shop.CityId) : null;
		labAddress.setText((cityName != null ? cityName : "") + shop.Address);
		labPhone.setText(shop.Phone);
		labEmail.setText(shop.Email);
		labQQ.setText(shop.QQ);
		labWebsite.setText(shop.Website);
		labIntro.setText(shop.Intro);

		bindGallery(shop.Photos);
		
		// Records the visit with the shop id as its sole parameter and the creation time in epoch
		// milliseconds.
		if(this.shop !=null) {
			HistoryView historyView = new HistoryView();
			historyView.Type = HistoryView.HISTORY_TYPE_SHOPDETAIL;
			historyView.Pars = new ArrayList<String>();
			historyView.Pars.add(this.shop.ShopId.toString());
			historyView.Title = shop.Name;
			historyView.PicUrl = shop.PicUrl;
			historyView.Created = new Date().getTime();
			Utility.setHistoryView(this, historyView);
		}

	}

	public void bindGallery(List<Photo> photos) {
		if (photos != null && photos.size() > 0) {

			pnlPhoto.setVisibility(View.VISIBLE);

			adapter = new WineGalleryAdapter(this, photos, false);
			adapter.setLayoutListitemRes(R.layout.wine_gallery_listitem1);
			galleryView.setAdapter(adapter);
			// Starts the gallery on the middle photo by integer division, for example 5 photos
			// select index 2 and 2 photos select index 1; a single photo keeps the default.
			if (adapter.getCount() > 1) {
				int ps = adapter.getCount() / 2;
				galleryView.setSelection(ps);
			}

		} else {
			pnlPhoto.setVisibility(View.GONE);
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Get the data item associated with the selected item
			Utility.println("onItemClickListener:" + position);
			Photo photo = (Photo) parent.getAdapter().getItem(position);
			ArrayList<String> urls = new ArrayList<String>();
			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			// Collects every gallery photo in adapter order into three parallel lists, so the
			// photo browser receives matching URL, title and id at each index.
			for (int i = 0; i < galleryView.getAdapter().getCount(); i++) {
				Photo p = (Photo) galleryView.getAdapter().getItem(i);
				urls.add(p.Url);
				titles.add(p.Intro);
				ids.add(p.PhotoId);
			}
			Intent intent = new Intent(parent.getContext(),
					PhotoBrowerActivity.class);
			intent.putExtra("FromType", 4);
			// The shop id is sent as a string.
			intent.putExtra("FromId", shopId.toString());
			intent.putExtra("Urls", urls);
			intent.putExtra("Titles", titles);
			intent.putExtra("Ids", ids);
			startActivity(intent);

		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnCancel:
		case R.id.btnBack:

			finish();
			break;
		case R.id.btnShare: {
			if (shop !=null) {
				SharetoUtils.shareWineShop(TabWineShopInfo.this, shop);
			}
			break;
		}
		case R.id.labAddress:
			if (labAddress.getText().length() > 0) {
				
					try{
						// Tries the maps app's own activity first, with the address text
						// URI-encoded into the search query.
						Intent intent =new Intent("android.intent.action.VIEW", Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(labAddress.getText().toString())));
						intent.addFlags(0);  
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(intent);
					}catch(ActivityNotFoundException exx){
						Intent intent =new Intent("android.intent.action.VIEW", Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(labAddress.getText().toString())));
						intent.addFlags(0);  
						startActivity(intent);
					}
			}
			break;
		case R.id.labPhone:
			if (labPhone.getText().length() > 0) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + labPhone.getText()));
				startActivity(intent);
			}
			break;
		case R.id.labEmail:
			if (labEmail.getText().length() > 0) {
				Uri uri = Uri.parse("mailto:" + labEmail.getText().toString());
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				// A mailto URI with ACTION_SENDTO is wrapped in a chooser so the user picks which
				// mail app sends it.
				startActivity(Intent.createChooser(it, "请选择发送邮件的应用"));
			}
			break;
		case R.id.labWebsite:
			// The label text is used as the URI unchanged, and any exception from parsing or
			// starting the activity is printed and ignored.
			try {
				Intent i = new Intent("android.intent.action.VIEW",
						Uri.parse(labWebsite.getText().toString()));
				i.addFlags(0);  
				startActivity(i);
			} catch (Exception exx) {
				exx.printStackTrace();
			}
			break;

		}

	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the share SDK
    	UMShareAPI.get( this ).onActivityResult(requestCode, resultCode, data);
        
    }

}
