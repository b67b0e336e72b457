/*
 * Edits one wine record. The record is loaded from the "WineJson" extra, or fetched from the
 * server by id, and is then shown in text fields, in dictionary buttons that keep the chosen id in
 * their view tag, in a photo gallery and in one inflated row per vintage. On save, each form value
 * is compared with the loaded Wine. Every difference becomes a WikiItem, and the code then picks
 * one of three server actions: post the wiki items, overwrite the whole temporary wine, or create
 * a new temporary wine copied from this one when a vintage year is new. Photos come from the
 * camera or an image picker, are scaled and handed to a bound background service for upload, and
 * that service's handler adds finished uploads to the gallery. The shared changed flag, set
 * whenever the photo list changes, makes every exit path return the photo list to the caller.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.WikiItem;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.EditNumber;
import com.quanerix.mywine.view.OnBarcodeInputed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One onClick handles every button on the form by view id, including the Vinifera and Cork buttons
 * inside vintage rows inflated at runtime.
 */
public class WineEdit extends Activity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these together with
	 * the REQ_CODE_ values 201–204 declared further down, so the two ranges must stay distinct.
	 */
	private static final int RESULT_REQUEST_CAMERA = 101;
	private static final int RESULT_SELECT_PHOTO = 102;
	private static final int RESULT_PHOTO_BROWER = 103;
	public static final int RESULT_REQUEST_SCAN = 104;
	public static final int RESULT_WINE_EDIT = 105;

	private TextView labTitle;
	private ProgressBar prsHeader;
	private Gallery galleryView;
	private Button btnSugar;
	private Button btnNetWeight;
	private Button btnVinifera;
	private Button btnCountry;
	private Button btnArea;
	private Button btnType;
	private Button btnWinery;
	private EditText txtCode;
	private EditText txtBarcode;
	private EditText txtName;
	private EditText txtEName;
	private EditText txtBrand;
	private EditText txtDescription;

	private EditText txtGrade;

	/**
	 * The record being edited: bindView stores it, and the save path writes each changed value
	 * back into it so the returned JSON and photo list reflect the edits.
	 */
	private Wine wine;
	/**
	 * Comes from the parsed JSON or from the "WineId" extra; a value of 0 or less raises the
	 * parameter error dialog, and upload completions for any other wine id are ignored.
	 */
	private Integer wineId;
	/**
	 * Set by deletePhoto and by the upload handler; when true, goback and both submit paths put
	 * the "Photos" extra into the result.
	 */
	private boolean changed = false;// 是否修改了图片
	/**
	 * Url value of the placeholder gallery cell; tapping it opens the add-photo menu instead of
	 * the delete menu, and bindGallery filters it out before re-adding exactly one.
	 */
	private static final String FLAG_ADD_PHOTO = "ADD";
	private LinearLayout pnlYears;
	/**
	 * Shared by loadData and deletePhoto; each cancels the previous task if it is still running
	 * before replacing it, so only one of those requests is in flight at a time.
	 */
	private AsyncTaskRequestAPI taskRequestWine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This intent targets this activity again and carries the same WineJson and WineId extras
		// into Utility.checkLogin; when the check returns false, onCreate stops before the layout
		// is set or anything is bound.
		Intent failData = new Intent(this,this.getClass());
		failData.putExtra("WineJson",this.getIntent().getStringExtra("WineJson"));
		failData.putExtra("WineId", this.getIntent().getIntExtra("WineId", 0));
		if (!Utility.checkLogin(this, failData))
			return;

		setContentView(R.layout.wine_edit);

		// The boolean result is kept so onDestroy unbinds only after a successful bind;
		// daemonService stays null until the connection callback arrives.
		serviceBound = bindService(new Intent(this, DaemonService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);

		// Views must be resolved before getParameters and bindView, because bindView writes
		// straight into these fields.
		this.initView();

		this.getParameters();

		// A null wine means only an id was passed, so the record is fetched and bound when the
		// reply arrives; a parsed WineJson is bound at once without a request.
		if (wine == null) {
			loadData();// 根据wineId，从服务器获取葡萄酒对象信息
		} else {
			this.bindView(wine);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports session resume to the analytics agent; paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Resolves the fixed views and wires their click listeners; the Vinifera and Cork buttons are
	 * not wired here because they belong to vintage rows that addYear inflates later.
	 */
	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		prsHeader = (ProgressBar) this.findViewById(R.id.progHeader);

		((Button) this.findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) this.findViewById(R.id.btnFinish)).setOnClickListener(this);
		galleryView = (Gallery) this.findViewById(R.id.galleryView);
		galleryView.setOnItemClickListener(onItemClickListener);

		((Button) this.findViewById(R.id.btnSubmit)).setOnClickListener(this);
		((Button) this.findViewById(R.id.btnCancel)).setOnClickListener(this);
		((Button) this.findViewById(R.id.btnScan)).setOnClickListener(this);

		txtCode = (EditText) this.findViewById(R.id.txtCode);
		txtName = (EditText) this.findViewById(R.id.txtName);
		txtEName = (EditText) this.findViewById(R.id.txtEName);
		txtBarcode = (EditText) this.findViewById(R.id.txtBarcode);
		txtBrand = (EditText) this.findViewById(R.id.txtBrand);

		btnWinery = (Button) this.findViewById(R.id.btnWinery);
		btnWinery.setOnClickListener(this);

		txtDescription = (EditText) this.findViewById(R.id.txtDescription);
		txtGrade = (EditText) this.findViewById(R.id.txtGrade);
		btnCountry = (Button) this.findViewById(R.id.btnCountry);
		btnCountry.setOnClickListener(this);

		btnArea = (Button) this.findViewById(R.id.btnArea);
		btnArea.setOnClickListener(this);

		btnType = (Button) this.findViewById(R.id.btnType);
		btnType.setOnClickListener(this);

		btnNetWeight = (Button) this.findViewById(R.id.btnNetWeight);
		btnNetWeight.setOnClickListener(this);

		btnSugar = (Button) this.findViewById(R.id.btnSugar);
		btnSugar.setOnClickListener(this);

		pnlYears = (LinearLayout) this.findViewById(R.id.pnlYears);
	}

	/**** 获取外部传递的参数 ****/
	private void getParameters() {
		// A "WineJson" extra takes precedence; its WineId replaces any "WineId" extra.
		Intent intent = this.getIntent();

		if (intent.getStringExtra("WineJson") != null) {
			wine = Wine.parseJson(intent.getStringExtra("WineJson"));
			wineId = wine.WineId;
		} else {
			wineId = intent.getIntExtra("WineId", 0);
		}

		// Shows a dialog whose single button finishes the activity when no usable id was supplied.
		if (wineId <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(this.getString(R.string.alert_title));
			dialog.setMessage(this.getString(R.string.alert_ParameterErr));
			dialog.setNeutralButton(this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WineEdit.this.finish();
						}
					});
			dialog.create().show();
		}
	}


	/** 加载数据 **/
	private void loadData() {
		// Builds a GetWine request for one wine by id; on success the parsed reply goes to
		// bindView, and an error or unparsable reply shows a dialog that closes the screen.
		if (this.taskRequestWine != null
				&& this.taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.taskRequestWine.cancel(true);
		}
		this.taskRequestWine = new AsyncTaskRequestAPI(this);
		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "GetWine";
		p.addArgument("authCode",Utility.ticket.AuthCode);
		// Requests only the listed fields; dotted names select members of the nested Photos and
		// Vintages lists, which bindGallery and bindYear read.
		p.addArgument("fields","WineId,Code,Barcode,Name,EName,Brand,Type,Country,Area,Winery," +
				"WineryNameCN,WineryNameEN,Grade,NetWeight,Sugar,Description,Status,Creator," +
				"Photos.PhotoId,Photos.Url,Photos.Intro,Photos.UserId," +
				"Vintages.Year,Vintages.Vinifera,Vintages.Alcoholic,Vintages.Cork,Vintages.MarkedPrice,Vintages.Price");
		p.addArgument("WineId",this.wineId);
		this.taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){

			@Override
			public void OnPostExecute(ResponsePacket rp) {
				prsHeader.setVisibility(View.GONE);
				// Both failure branches end the activity from the dialog button, since the form
				// cannot be filled without a wine.
				if(rp.Error!=null){
					Utility.showMessageDialog(WineEdit.this, rp.Error.Message,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WineEdit.this.finish();
						}
					});
				}else{
					Wine wine = Wine.parseJson(rp.ResponseHTML);
					if(wine!=null){
						bindView(wine);
					}else{
						Utility.showMessageDialog(WineEdit.this, WineEdit.this.getString(R.string.alert_JsonDataError),
								new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,int which) {
								WineEdit.this.finish();
							}
						});
					}
				}
			}
		});
		this.taskRequestWine.execute(p);
	}

	/**
	 * Stores the wine and replaces a null photo list with an empty one, so deletePhoto and the
	 * upload handler can change it later.
	 */
	private void bindView(Wine wine) {
		this.wine = wine;
		prsHeader.setVisibility(View.GONE);
		if (wine.Photos == null)
			wine.Photos = new ArrayList<Photo>();

		this.bindGallery(wine.Photos);

		txtCode.setText(wine.Code);
		txtName.setText(wine.Name);
		txtEName.setText(wine.EName);
		txtBarcode.setText(wine.Barcode);
		txtBrand.setText(wine.Brand);
		// Dictionary fields arrive as numeric strings; each is parsed to an int, used to look up
		// display text, and stored as an Integer tag that the save path compares through toString.
		// For example, Country "86" gives tag 86, whose toString "86" equals wine.Country, so no
		// change is recorded.
		if (wine.Country != null && wine.Country.length() > 0) {
			btnCountry.setText(Utility.getDictItemText(this, "Country", Integer.parseInt(wine.Country)));
			btnCountry.setTag(Integer.parseInt(wine.Country));
		}
		if (wine.Area != null && wine.Area.length() > 0) {
			btnArea.setText(Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area)));
			btnArea.setTag(Integer.parseInt(wine.Area));
		}
		if (wine.Type != null && wine.Type.length() > 0) {
			btnType.setText(Utility.getDictItemText(this, "Type", Integer.parseInt(wine.Type)));
			btnType.setTag(Integer.parseInt(wine.Type));
		}
		if (wine.NetWeight != null && wine.NetWeight.length() > 0) {
			btnNetWeight.setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));
			btnNetWeight.setTag(Integer.parseInt(wine.NetWeight));
		}
		if (wine.Sugar != null && wine.Sugar.length() > 0) {
			btnSugar.setText(Utility.getDictItemText(this, "Sugar", Integer.parseInt(wine.Sugar)));
			btnSugar.setTag(Integer.parseInt(wine.Sugar));
		}

		// When Winery is 0 the tag stays unset, and the save path then skips the winery
		// comparison.
		if (wine.Winery > 0) {
			btnWinery.setText(wine.WineryNameCN+" "+wine.WineryNameEN);
			btnWinery.setTag(wine.Winery);
		}

		txtDescription.setText(wine.Description);
		txtGrade.setText(wine.Grade);

		// Adds one row per vintage in list order; both save paths later walk these same rows.
		if (wine.Vintages != null) {
			for (int i = 0; i < wine.Vintages.size(); i++) {
				addYear(wine.Vintages.get(i));
			}
		}

	}

	/**
	 * Copies the photos without any placeholder cell, then appends a single placeholder unless the
	 * status equals STATUS_FINAL; the adapter's editable flag follows the same test. For example,
	 * 3 photos on a non-final wine give 4 cells.
	 */
	private void bindGallery(List<Photo> photos) {
		List<Photo> list = new ArrayList<Photo>();
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				if (!photos.get(i).Url.equals(FLAG_ADD_PHOTO))
					list.add(photos.get(i));
			}
			if (!Wine.STATUS_FINAL.equals(wine.Status)) {
				Photo photo = new Photo();
				photo.Url = FLAG_ADD_PHOTO;
				list.add(photo);
			}
		}

		adapter = new WineGalleryAdapter(this, list, !Wine.STATUS_FINAL.equals(wine.Status));
		galleryView.setAdapter(adapter);

		// Centers the gallery at count / 2; with 4 cells, position 2 is selected, and with a
		// placeholder alone the selection is left unchanged.
		if (adapter.getCount() > 1) {
			int defaultPosition = adapter.getCount() / 2;
			galleryView.setSelection(defaultPosition);
		}
	}

	/**
	 * deletePhoto and the upload handler change the list returned by getAllItem directly, then
	 * call notifyDataSetChanged.
	 */
	private WineGalleryAdapter adapter;

	/**
	 * Item 0 of R.array.GetPhotoMenu starts the camera and item 1 the image picker; each result
	 * comes back through onActivityResult.
	 */
	private void showGetPhotoMenu() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.menu_get_photo_method);
		dialog.setItems(R.array.GetPhotoMenu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 拍一张
					boolean isExist = FileUtils.isFileExist(Utility.PHOTO_DIR);
					if (!isExist)
						isExist = FileUtils.createDir(Utility.PHOTO_DIR);
					if (isExist) {
						String uri = Utility.PHOTO_DIR
								+ (new SimpleDateFormat("yyyyMMddHHmmss")
										.format(new Date()) + ".jpg");
						// The timestamped target path is stored with setPhotoOutFile so the camera
						// branch of onActivityResult can read it back through getPhotoOutFile.
						Utility.setPhotoOutFile(WineEdit.this, uri);
						Intent intent = new Intent(
								"android.media.action.IMAGE_CAPTURE");
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(uri)));
						startActivityForResult(intent, RESULT_REQUEST_CAMERA);
					} else {
						Utility.showToast(WineEdit.this,
								R.string.alert_SDCardInvalid, Toast.LENGTH_LONG);
					}
					break;
				case 1:
					// 从相册
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					Intent wrapperIntent = Intent.createChooser(intent, null);
					startActivityForResult(wrapperIntent, RESULT_SELECT_PHOTO);
					break;
				}
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * One-item menu; choosing the item calls deletePhoto with the id captured from the tapped
	 * gallery cell, and the negative button just dismisses.
	 */
	private void showDelPhotoMenu(final Integer photoId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.menu_title);
		String[] menu = new String[] { "删除相片" };
		dialog.setItems(menu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					deletePhoto(photoId);
					break;
				}
			}
		});
		dialog.setNegativeButton(this.getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Sends DeletePhoto for this wine and photo, reusing taskRequestWine with the same
	 * cancel-then-replace step as loadData.
	 */
	private void deletePhoto(Integer photoId) {
		if (this.taskRequestWine != null
				&& this.taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.taskRequestWine.cancel(true);
		}
		this.taskRequestWine = new AsyncTaskRequestAPI(this);
		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "DeletePhoto";
		p.addArgument("authCode",Utility.ticket.AuthCode);
		p.addArgument("WineId",this.wineId);
		p.addArgument("photoId",photoId);
		this.taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){

			@Override
			public void OnPostExecute(ResponsePacket rp) {
				prsHeader.setVisibility(View.GONE);
				if(rp.Error!=null){
					Utility.showToast(WineEdit.this,rp.Error.Message,Toast.LENGTH_LONG);
				}else{
					// The reply body is taken as the id of the deleted photo; the removal below
					// matches on that returned id, not on the photoId argument.
					Integer ret = Integer.parseInt(rp.ResponseHTML);
					if(ret==null || ret<=0){
						Utility.showToast(WineEdit.this,R.string.alert_JsonDataError,Toast.LENGTH_LONG);
						return;
					}else{
						List<Photo> list = adapter.getAllItem();
						// Scans from the end so removing index i leaves unvisited indices
						// unchanged, and stops at the first match; the adapter list and
						// wine.Photos are searched separately.
						for (int i = list.size() - 1; i >= 0; i--) {
							if (ret.equals(list.get(i).PhotoId)) {
								list.remove(i);
								adapter.notifyDataSetChanged();
								break;
							}
						}

						for (int i = wine.Photos.size() - 1; i >= 0; i--) {
							if (ret.equals(wine.Photos.get(i).PhotoId)) {
								wine.Photos.remove(i);
								// Only a removal from wine.Photos sets changed, so the returned
								// photo list includes this deletion.
								changed = true;
								break;
							}
						}
					}
				}
			}
		});
		this.taskRequestWine.execute(p);
	}

	/**
	 * The placeholder cell opens the add-photo menu and any other cell opens the delete menu; a
	 * final-status wine has no placeholder, so only deletion is offered there.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			Utility.println("onItemClickListener:" + position);
			Photo p = (Photo) parent.getAdapter().getItem(position);
			if (p.Url.equals(FLAG_ADD_PHOTO)) {
				showGetPhotoMenu();
			} else {
				showDelPhotoMenu(p.PhotoId);
			}
		}
	};

	/**
	 * Separate from taskRequestWine and used by the three submit methods; onDestroy cancels either
	 * one if it is still running.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * Set in onServiceConnected and cleared on disconnect; showUploadDialog queues an upload only
	 * while it is non-null.
	 */
	private IDaemonService daemonService;
	private boolean serviceBound = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cork buttons come from vintage rows; the single-choice dictionary menu writes the chosen
		// name and id into the tapped button.
		case R.id.btnCork:
			this.showDictMenu("Cork", (Button) v);
			break;
		/**---产地---**/
		case R.id.btnCountry:
			// The chosen country returns under REQ_CODE_COUNTRY, where a changed country also
			// clears area and winery.
			Intent intent = new Intent(this, MaiJiuByCountry.class);
			intent.setAction("ForResult");
			this.startActivityForResult(intent, REQ_CODE_COUNTRY);
			break;
		case R.id.btnCreate:
			Intent searchIntent = new Intent(this, Search.class);
			searchIntent.setAction("Info");
			this.startActivity(searchIntent);
			this.finish();
			break;
		case R.id.btnArea:
			// Areas are filtered by the country tag in showDictMenu, so a country must be picked
			// first.
			if (this.btnCountry.getTag() != null)
				this.showDictMenu("Area", (Button) v);
			else {
				Utility.showToast(this, "请先选择原产国", Toast.LENGTH_SHORT);
				btnCountry.requestFocus();
			}
			break;
		case R.id.btnWinery:
			// Needs a positive country id; the area id is sent as 0 when unset, and after a
			// country change the area tag holds 0.
			if (this.btnCountry.getTag() != null && ((Integer)this.btnCountry.getTag()).intValue()>0) {
				Integer countryId=(this.btnCountry.getTag()!=null?(Integer)this.btnCountry.getTag():0);
				Integer areaId=(this.btnArea.getTag()!=null?(Integer)this.btnArea.getTag():0);
				Intent w = new Intent(this, WinerySelection.class);
				w.setAction("ForResult");
				w.putExtra("country",countryId);
				w.putExtra("area",areaId);
				this.startActivityForResult(w, REQ_CODE_WINERY);
			} else {
				Utility.showToast(this, "请先选择原产国", Toast.LENGTH_SHORT);
				btnCountry.requestFocus();
			}
			break;
		case R.id.btnType:
			this.showDictMenu("Type", (Button) v);
			break;
		case R.id.btnNetWeight:
			this.showDictMenu("NetWeight", (Button) v);
			break;
		case R.id.btnSugar:
			this.showDictMenu("Sugar", (Button) v);
			break;

		case R.id.btnVinifera:
			// Remembers which row's button was tapped so the REQ_CODE_VINTAGE result can be
			// written back to it; the current comma-separated id tag is sent as the checked items.
			this.btnVinifera = (Button) v;
			Intent vintIntent = new Intent(this, MaiJiuByVinifera.class);
			vintIntent.setAction("ForResult");
			vintIntent.putExtra("CheckMode", true);
			vintIntent.putExtra("CheckedItems", (String) v.getTag());
			this.startActivityForResult(vintIntent, REQ_CODE_VINTAGE);
			break;
		case R.id.btnScan:
			this.startActivityForResult(new Intent(this,
					com.zxing.activity.CaptureActivity.class),
					RESULT_REQUEST_SCAN);
			break;
		case R.id.btnBack:
		case R.id.btnCancel:
			this.goback();
			break;
		// checkData must pass first. Each text field is then compared with the wine; a difference
		// adds a WikiItem and writes the new value into the wine. Wine-level items pass -1 as the
		// year argument, while vintage items below pass cv.Year.
		case R.id.btnSubmit:
		case R.id.btnFinish:
			if (this.checkData()) {
				List<WikiItem> wikiSet=new ArrayList<WikiItem>();
				if(!txtCode.getText().toString().equals(wine.Code)){
					wikiSet.add(new WikiItem("Code",txtCode.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.Code=txtCode.getText().toString();
				}
				if(!txtBarcode.getText().toString().equals(wine.Barcode)){
					wikiSet.add(new WikiItem("Barcode",txtBarcode.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.Barcode=txtBarcode.getText().toString();
				}
				if(!txtName.getText().toString().equals(wine.Name)){
					wikiSet.add(new WikiItem("Name",txtName.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.Name=txtName.getText().toString();
				}
				if(!txtEName.getText().toString().equals(wine.EName)){
					wikiSet.add(new WikiItem("EName",txtEName.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.EName=txtEName.getText().toString();
				}
				if(!txtBrand.getText().toString().equals(wine.Brand)){
					wikiSet.add(new WikiItem("Brand",txtBrand.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.Brand=txtBrand.getText().toString();
				}
				// Dictionary tags are Integers here, so toString gives the same numeric-string
				// form stored in the wine; an unset tag skips the field.
				if(btnType.getTag()!=null){
					if(!btnType.getTag().toString().equals(wine.Type)){
						wikiSet.add(new WikiItem("Type",btnType.getTag().toString(),wineId,-1,Utility.ticket.UserId));
						wine.Type=btnType.getTag().toString();
					}
				}
				if(btnCountry.getTag()!=null){
					if(!btnCountry.getTag().toString().equals(wine.Country)){
						wikiSet.add(new WikiItem("Country",btnCountry.getTag().toString(),wineId,-1,Utility.ticket.UserId));
						wine.Country=btnCountry.getTag().toString();
					}
				}
				if(btnArea.getTag()!=null){
					if(!btnArea.getTag().toString().equals(wine.Area)){
						wikiSet.add(new WikiItem("Area",btnArea.getTag().toString(),wineId,-1,Utility.ticket.UserId));
						wine.Area=btnArea.getTag().toString();
					}
				}
				if(btnNetWeight.getTag()!=null){
					if(!btnNetWeight.getTag().toString().equals(wine.NetWeight)){
						wikiSet.add(new WikiItem("NetWeight",btnNetWeight.getTag().toString(),wineId,-1,Utility.ticket.UserId));
						wine.NetWeight=btnNetWeight.getTag().toString();
					}
				}
				if(btnSugar.getTag()!=null){
					if(!btnSugar.getTag().toString().equals(wine.Sugar)){
						wikiSet.add(new WikiItem("Sugar",btnSugar.getTag().toString(),wineId,-1,Utility.ticket.UserId));
						wine.Sugar=btnSugar.getTag().toString();
					}
				}
				if(btnWinery.getTag()!=null){
					// Winery ids are compared as ints; when they differ, only WineryNameCN takes
					// the button text, which may be the combined name that bindView displays.
					if(((Integer)btnWinery.getTag()).intValue()!=wine.Winery.intValue()){
						wikiSet.add(new WikiItem("Winery",btnWinery.getTag().toString(),wineId,-1,Utility.ticket.UserId));
						wine.Winery=(Integer)btnWinery.getTag();
						wine.WineryNameCN=btnWinery.getText().toString();
					}
				}
				if(!txtGrade.getText().toString().equals(wine.Grade)){
					wikiSet.add(new WikiItem("Grade",txtGrade.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.Grade=txtGrade.getText().toString();
				}
				// A null Description counts as an empty string, so an untouched empty field
				// records nothing.
				if(!txtDescription.getText().toString().equals(wine.Description==null?"":wine.Description)){
					wikiSet.add(new WikiItem("Description",txtDescription.getText().toString(),wineId,-1,Utility.ticket.UserId));
					wine.Description=txtDescription.getText().toString();
				}
				// cv is reset for each row and set when that row's year matches an existing
				// vintage. If any row year matches no existing vintage, or cv is null after the
				// loop, the edit becomes a new temporary wine copied from wine.WineId. The wiki
				// items collected so far are then dropped. For example, with an existing vintage
				// 2010 and a row year of 2012, the save calls addNewWine.
				Vintage cv=null;
				boolean newYear=false;
				// Walks the vintage rows in order and skips rows whose year field is empty.
				for(int i=0;i<pnlYears.getChildCount();i++){
					View view=pnlYears.getChildAt(i);
					EditText _txtYear = (EditText) view
							.findViewById(R.id.txtYear);
					Button _btnVinifera = (Button) view
							.findViewById(R.id.btnVinifera);
					EditNumber _txtAlcoholic = (EditNumber) view
							.findViewById(R.id.txtAlcoholic);
					Button _btnCork = (Button) view.findViewById(R.id.btnCork);
					EditNumber _txtMarkedPrice = (EditNumber) view
							.findViewById(R.id.txtMarkedPrice);
					EditNumber _txtPrice = (EditNumber) view
							.findViewById(R.id.txtPrice);
					if(_txtYear.length()>0){
						cv=null;
						for(int j=0;j<wine.Vintages.size();j++){
							// The typed year is converted with Integer.valueOf and compared with
							// each existing vintage's Year; the first equal one becomes cv.
							if(wine.Vintages.get(j).Year.equals(Integer.valueOf(_txtYear.getText().toString()))){
								cv=wine.Vintages.get(j);
								break;
							}
						}
						if(cv==null)
							newYear=true;
						if(cv!=null){
							// Each number from a row is compared with the matched vintage; a
							// difference records an item tagged with that vintage's year and
							// updates the vintage in place.
							if(!_txtAlcoholic.getNumber().equals(cv.Alcoholic)){
								wikiSet.add(new WikiItem("Alcoholic",_txtAlcoholic.getNumber().toString(),wineId,cv.Year,Utility.ticket.UserId));
								cv.Alcoholic=_txtAlcoholic.getNumber();
							}
							if(!_txtMarkedPrice.getNumber().equals(cv.MarkedPrice)){
								wikiSet.add(new WikiItem("MarkedPrice",_txtMarkedPrice.getNumber().toString(),wineId,cv.Year,Utility.ticket.UserId));
								cv.MarkedPrice=_txtMarkedPrice.getNumber();
							}
							if(!_txtPrice.getNumber().equals(cv.Price)){
								wikiSet.add(new WikiItem("Price",_txtPrice.getNumber().toString(),wineId,cv.Year,Utility.ticket.UserId));
								cv.Price=_txtPrice.getNumber();
							}
							if(_btnVinifera.getTag()!=null){
								if(!_btnVinifera.getTag().toString().equals(cv.Vinifera)){
									wikiSet.add(new WikiItem("Vinifera",_btnVinifera.getTag().toString(),wineId,cv.Year,Utility.ticket.UserId));
									cv.Vinifera=_btnVinifera.getTag().toString();
								}
							}
							if(_btnCork.getTag()!=null){
								if(!_btnCork.getTag().toString().equals(cv.Cork)){
									wikiSet.add(new WikiItem("Cork",_btnCork.getTag().toString(),wineId,cv.Year,Utility.ticket.UserId));
									cv.Cork=_btnCork.getTag().toString();
								}
							}
						}
					}
				}
				if(cv==null||newYear){
					addNewWine(wine.WineId);
				}else{
					// When every typed year already exists: if the current user created the wine
					// and it is still in wiki status, the whole wine is saved; otherwise the
					// collected items are posted, or the screen simply closes when nothing
					// differs.
					if(Utility.ticket.UserId.equals(wine.Creator)&&Wine.STATUS_WIKI.equals(wine.Status)){
						submit(wine);
					}else if(wikiSet.size()>0){
						submit(wikiSet);
					}else{
						this.finish();
					}
				}
			}
			break;
		}
	}

	/**
	 * Turns the edit into a new record. It clears WineId, reloads every field from the form, uses
	 * the English name when the name field is empty, and rebuilds Vintages from rows with a
	 * non-empty year. The activity's own wine object is changed by this, so a failed request
	 * leaves it with WineId 0.
	 */
	private void addNewWine(Integer copyWineId) {
		wine.WineId=0;
		wine.Code = txtCode.getText().toString();
		wine.Barcode = txtBarcode.getText().toString();
		if (txtName.getText().length() > 0)
			wine.Name = txtName.getText().toString();
		else
			wine.Name = txtEName.getText().toString();
		wine.EName = txtEName.getText().toString();
		wine.Brand = txtBrand.getText().toString();
		if (btnType.getTag() != null)
			wine.Type = ((Integer) btnType.getTag()).toString();
		if (btnCountry.getTag() != null)
			wine.Country = ((Integer) btnCountry.getTag()).toString();
		if (btnArea.getTag() != null)
			wine.Area = ((Integer) btnArea.getTag()).toString();
		if (btnNetWeight.getTag() != null)
			wine.NetWeight = ((Integer) btnNetWeight.getTag()).toString();
		if (btnSugar.getTag() != null)
			wine.Sugar = ((Integer) btnSugar.getTag()).toString();
		if (btnWinery.getTag() != null) {
			wine.Winery = (Integer) btnWinery.getTag();
		}
		wine.Description = txtDescription.getText().toString();
		wine.Grade = txtGrade.getText().toString();
		wine.Vintages = new ArrayList<Vintage>();
		for (int i = 0; i < pnlYears.getChildCount(); i++) {
			View view = pnlYears.getChildAt(i);
			EditText _txtYear = (EditText) view.findViewById(R.id.txtYear);
			Button _btnVinifera = (Button) view.findViewById(R.id.btnVinifera);
			EditNumber _txtAlcoholic = (EditNumber) view
					.findViewById(R.id.txtAlcoholic);
			Button _btnCork = (Button) view.findViewById(R.id.btnCork);
			EditNumber _txtMarkedPrice = (EditNumber) view
					.findViewById(R.id.txtMarkedPrice);
			EditNumber _txtPrice = (EditNumber) view
					.findViewById(R.id.txtPrice);
			// Only rows with a year become vintages; submitNewTempWine later reads
			// Vintages.get(0), which exists because checkData requires the first row's year.
			if (_txtYear.getText().length() > 0) {
				Vintage v = new Vintage();
				v.Year = Integer.parseInt(_txtYear.getText().toString());
				v.Vinifera = (String) _btnVinifera.getTag();
				v.Alcoholic = _txtAlcoholic.getNumber();
				v.MarkedPrice = _txtMarkedPrice.getNumber();
				v.Price = _txtPrice.getNumber();
				if (_btnCork.getTag() != null) {
					v.Cork = _btnCork.getTag().toString();
				}
				wine.Vintages.add(v);
			}
		}

		submitNewTempWine(wine,copyWineId);
	}

	/**
	 * Loads the named dictionary and shows a single-choice list, preselecting the entry whose name
	 * matches the control's current text; the choice writes the name as text and the ItemId as
	 * tag.
	 */
	private void showDictMenu(final String dictName, final TextView txtCtrl) {
		final List<DictItem> items = Utility.getDictItems(txtCtrl.getContext(),
				dictName);
		if (items == null) {
			Utility.println("Not found dict:" + dictName);
			return;
		}

		// Removes, from the end backwards, every area whose Parent is not equal to the selected
		// country id held in the country tag.
		if (dictName.equals("Area")) {// 过滤从属于该国家的所有区域
			for (int i = items.size() - 1; i >= 0; i--) {
				if (!((DictItem) items.get(i)).Parent.equals(btnCountry
						.getTag())) {
					items.remove(i);
				}
			}
		}

		final CharSequence[] itemMenus = new CharSequence[items.size()];
		Integer defaultSelected = -1;
		for (int i = 0; i < items.size(); i++) {
			itemMenus[i] = items.get(i).Name;
			if (items.get(i).Name.equals(txtCtrl.getText()))
				defaultSelected = i;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(txtCtrl.getContext());
		dialog.setCancelable(true);
		dialog.setTitle(WikiItem.getWikiText(dictName));
		dialog.setSingleChoiceItems(itemMenus, defaultSelected,
				new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Picking an area different from the current one clears the winery (null
						// text, tag 0), since the winery selection is opened with the area id.
						if (dictName.equals("Area")) {
							if (txtCtrl.getTag() != null
									&& ((Integer) txtCtrl.getTag()).intValue() != items
											.get(which).ItemId.intValue()) {
								btnWinery.setText(null);
								btnWinery.setTag(0);
							}
						}

						txtCtrl.setText(itemMenus[which]);
						txtCtrl.setTag(items.get(which).ItemId);
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	/**
	 * Fills one inflated row from a vintage. Vinifera is a comma-separated id list: each id is
	 * looked up and the names are joined with commas for display, while the raw string is kept as
	 * the tag. For example, "3,7" shows the two looked-up names joined by a comma and keeps the
	 * tag "3,7".
	 */
	private void bindYear(View cell, Vintage vintage) {
		EditText txtYear = (EditText) cell.findViewById(R.id.txtYear);
		Button btnVinifera = (Button) cell.findViewById(R.id.btnVinifera);
		EditNumber txtAlcoholic = (EditNumber) cell.findViewById(R.id.txtAlcoholic);
		Button btnCork = (Button) cell.findViewById(R.id.btnCork);
		EditNumber txtMarkedPrice = (EditNumber) cell.findViewById(R.id.txtMarkedPrice);
		EditNumber txtPrice = (EditNumber) cell.findViewById(R.id.txtPrice);

		txtYear.setText(vintage.Year.toString());
		if (vintage.Vinifera != null && vintage.Vinifera.trim().length() > 0) {
			String[] file_id=vintage.Vinifera.split(",");
			StringBuilder s=new StringBuilder();
			for(int i=0;i<file_id.length;i++){
				if(s.length()>0) s.append(",");
				s.append(Utility.getDictItemText(this,"Vinifera",Integer.parseInt(file_id[i])));
			}
			btnVinifera.setText(s);
			btnVinifera.setTag(vintage.Vinifera);
		}
		// A missing alcohol value is shown as 0.0; the same rule applies to both price fields
		// below.
		if (vintage.Alcoholic != null)
			txtAlcoholic.setNumber(Double.valueOf(vintage.Alcoholic.toString()));// 去除0
		else
			txtAlcoholic.setNumber(0.0);
		if (vintage.Cork != null && vintage.Cork.length() > 0) {
			btnCork.setText(Utility.getDictItemText(this, "Cork", Integer.parseInt(vintage.Cork)));
			// The Cork tag is stored as a String here, while showDictMenu stores an Integer; the
			// save paths read it with toString, so both forms compare alike.
			btnCork.setTag(vintage.Cork);
		}

		if (vintage.MarkedPrice != null)
			txtMarkedPrice.setNumber(Double.valueOf(vintage.MarkedPrice.toString()));
		else
			txtMarkedPrice.setNumber(0.0);
		if (vintage.Price != null)
			txtPrice.setNumber(Double.valueOf(vintage.Price.toString()));
		else
			txtPrice.setNumber(0.0);
	}

	/**
	 * Inflates a row, appends it to pnlYears and points its Vinifera and Cork buttons at this
	 * activity's onClick; a null vintage leaves the row blank.
	 */
	private void addYear(Vintage vintage) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cell = vi.inflate(R.layout.wine_year_edititem, null);
		this.pnlYears.addView(cell);

		((Button) cell.findViewById(R.id.btnVinifera)).setOnClickListener(this);
		((Button) cell.findViewById(R.id.btnCork)).setOnClickListener(this);

		if (vintage != null)
			bindYear(cell, vintage);
	}

	/**
	 * Multi-choice dictionary dialog. An item starts checked when its ItemId followed by a comma
	 * appears in list followed by a comma; for example, with list "3,17", item 3 finds "3," and is
	 * checked, while item 5 finds nothing.
	 */
	private void showDictCheckLists(final String dictName, final String list,
			final TextView txtCtrl) {
		final List<DictItem> items = Utility.getDictItems(this, dictName);
		if (items == null) {
			Utility.println("Not found dict:" + dictName);
			return;
		}

		final CharSequence[] itemMenus = new CharSequence[items.size()];
		final boolean[] checked = new boolean[itemMenus.length];
		for (int i = 0; i < items.size(); i++) {
			itemMenus[i] = items.get(i).Name;
			if ((list + ",").indexOf(items.get(i).ItemId.toString() + ",") >= 0)
				checked[i] = true;
			else
				checked[i] = false;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(WikiItem.getWikiText(dictName));

		dialog.setMultiChoiceItems(itemMenus, checked,new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// The shared checked array tracks each toggle, so the OK handler reads the final
				// state; the negative button leaves the control unchanged.
				checked[which] = isChecked;
			}
		});

		DialogInterface.OnClickListener btnClickListener=new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Joins the checked names and ids in dictionary order, so the text and the tag
				// list line up position by position.
				StringBuilder sn = new StringBuilder();
				StringBuilder sid = new StringBuilder();
				for (int i = 0; i < items.size(); i++) {
					if (checked[i]) {
						if (sn.length() > 0) {
							sn.append(",");
							sid.append(",");
						}
						sn.append(items.get(i).Name);
						sid.append(items.get(i).ItemId);
					}
				}
				txtCtrl.setText(sn.toString());
				txtCtrl.setTag(sid.toString());
			}
		};
		dialog.setPositiveButton(this.getString(R.string.btn_ok),btnClickListener);
		dialog.setNegativeButton(this.getString(R.string.btn_understand),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Codes for the country, vinifera and winery selection screens, kept apart from the 101–105
	 * codes above.
	 */
	private static final int REQ_CODE_COUNTRY = 201;
	private static final int REQ_CODE_VINTAGE = 203;
	private static final int REQ_CODE_WINERY = 204;

	/**
	 * Routes each returned result by request code; a result that is not RESULT_OK is ignored,
	 * except that the vinifera branch still resets its stored button.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);

		String f;
		Bitmap b;
		switch (requestCode) {
		case REQ_CODE_WINERY:
			if (resultCode == RESULT_OK) {
				String s=data.getStringExtra("Name");
				int wineryId=data.getIntExtra("Id", 0);
				// A winery id of 0 or less from the selection screen clears the winery.
				if(wineryId<=0){
					btnWinery.setText(null);
					btnWinery.setTag(0);
				}else{
					btnWinery.setText(s);
					btnWinery.setTag(wineryId);
				}
			}
			break;
		case REQ_CODE_COUNTRY:
			if (resultCode == RESULT_OK) {
				String s=data.getStringExtra("Name");
				int country=data.getIntExtra("Id", 0);
				// A country different from the current tag clears area and winery, because both
				// depend on the country; the Integer tag is unboxed for the comparison.
				if(btnCountry.getTag()!=null && (Integer)btnCountry.getTag()!=country){
					btnArea.setText(null);
					btnArea.setTag(0);
					btnWinery.setText(null);
					btnWinery.setTag(0);
				}
				btnCountry.setText(s);
				btnCountry.setTag(country);
			}
			break;
		case REQ_CODE_VINTAGE:
			if (resultCode == RESULT_OK) {
				if(this.btnVinifera!=null){
					this.btnVinifera.setText(data.getStringExtra("Name"));
					this.btnVinifera.setTag(data.getStringExtra("Id"));
				}
			}
			// The stored button is cleared after every vinifera result, cancelled ones included,
			// so a later result cannot reach a stale row.
			this.btnVinifera=null;
			break;

		case RESULT_REQUEST_SCAN:
			if (resultCode == RESULT_OK) {
				// 显示扫描到的内容
				Utility.log("Format={0},Code={1}",data.getStringExtra("Format"),data.getStringExtra("Code"));
				// A scanned code fills the barcode field; with no code, an "Input" extra of true
				// opens manual entry, and anything else shows the scan error toast.
				String barcode = data.getStringExtra("Code");
				if (barcode != null && barcode.length() > 0) {
					this.txtBarcode.setText(barcode);
				} else {
					if (data.getBooleanExtra("Input", false)) {
						Utility.showInputBarcodeDialog(this,new OnBarcodeInputed(){

							@Override
							public void onBarcodeInputed(String barcode) {
								if (barcode != null && barcode.length() > 0) {
									txtBarcode.setText(barcode);
								}
							}
						});
					} else {
						Utility.showToast(this,R.string.cangjiuadd_scanbarcode_error,Toast.LENGTH_LONG);
					}
				}
			}

			break;
		case RESULT_SELECT_PHOTO:// 从相册返回图片
			if (resultCode == RESULT_OK) {
				Utility.log("data.getData:" + data.getData());
				// Resolves the picked content to a file path, scales it to fit 640 by 640, keeps
				// its bytes and a 160 by 160 thumbnail, records the byte count as Size and opens
				// the upload dialog.
				String fpath = ImageUtil.getImagePath(this, data.getData());
				if (fpath != null) {
					Photo photo = new Photo();
					b = ImageUtil.zoomBitmap(fpath, 640, 640);
					if (b != null) {
						photo.Width = b.getWidth();
						photo.Height = b.getHeight();
						photo.BitmapData = ImageUtil.bitmap2Bytes(b);
						photo.Thumb = ImageUtil.zoomBitmap(b, 160,160, true);
						photo.Size = (long) photo.BitmapData.length;
						if (!b.isRecycled())
							b.recycle();

						photo.LocaPath = fpath;
						photo.WineId = wineId;
						photo.UserId = Utility.ticket.UserId;
						showUploadDialog(photo);
					} else {
						Utility.showToast(this, R.string.alert_ZoomBitmapErr,Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(this,R.string.alert_access_media_error,Toast.LENGTH_LONG);
				}
			}
			break;
		case RESULT_REQUEST_CAMERA:// 拍照返回
			if (resultCode == RESULT_OK) {
				// Reads back the path stored before the camera started; an OutOfMemoryError while
				// decoding shows a toast and leaves photo null, so nothing more happens.
				f = Utility.getPhotoOutFile(this);
				if (FileUtils.isFileExist(f)) {
					Utility.println("created photo at " + f);
					Bitmap photo=null;
					try{
						photo = BitmapFactory.decodeFile(f);
					}catch(java.lang.OutOfMemoryError error){
						error.printStackTrace();
						Utility.showToast(this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
					if (photo != null) {
						int width = photo.getWidth();
						int height = photo.getHeight();
						Utility.println("width=" + width + ",height=" + height);
						// Below 600 * 600 = 360000 pixels the code switches to the file from
						// ImageUtil.getLastNewPhoto; for example, 480 by 640 = 307200 triggers it.
						// If that lookup returns null, f goes back to the output path and the
						// small bitmap is kept.
						if ((width * height) < (600 * 600)) {
							f = ImageUtil.getLastNewPhoto(this);
							if (f != null) {
								photo.recycle();
								photo = BitmapFactory.decodeFile(f);
								if (photo == null) {
									Utility.showToast(this,
											R.string.alert_access_media_error,
											Toast.LENGTH_LONG);

									return;
								}
							} else
								f = Utility.getPhotoOutFile(this);
						}

						Photo p = new Photo();
						b = ImageUtil.zoomBitmap(photo, 640, 640, true);
						// zoomBitmap may hand back the same instance, so the source is recycled
						// only when a new bitmap was made.
						if (b != photo) {
							if (!photo.isRecycled())
								photo.recycle();
						}
						if (b != null) {
							p.Width = b.getWidth();
							p.Height = b.getHeight();
							p.BitmapData = ImageUtil.bitmap2Bytes(b);
							p.Thumb = ImageUtil.zoomBitmap(b, 160,
									160, true);
							p.LocaPath = f;
							p.Size = (long) p.BitmapData.length;
							p.WineId = wineId;
							p.UserId = Utility.ticket.UserId;
							if (!b.isRecycled())
								b.recycle();
						} else {
							Utility.showToast(this,
									R.string.alert_ZoomBitmapErr,
									Toast.LENGTH_LONG);
							return;
						}

						showUploadDialog(p);
					}
				} else {
					Utility.showToast(this,
							R.string.alert_access_media_error,
							Toast.LENGTH_LONG);
				}
			}
			break;
		case RESULT_PHOTO_BROWER:// 相片浏览返回结果
			break;
		}
	}

	/**
	 * Shows the thumbnail, size details and an intro field. Size is divided by 1024 with integer
	 * division, so 150000 bytes become 146 before formatting. Upload queues the photo with the
	 * service only when it is connected; otherwise the dialog just closes.
	 */
	private void showUploadDialog(final Photo photo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.photoupload_new_title);

		LayoutInflater inflater = this.getLayoutInflater();
		View v = inflater.inflate(R.layout.photoupload, null, false);
		dialog.setView(v);

		ImageView imgThumb = (ImageView) v.findViewById(R.id.imgThumb);
		if (!photo.Thumb.isRecycled())
			imgThumb.setImageBitmap(photo.Thumb);
		TextView labInfo = (TextView) v.findViewById(R.id.labInfo);
		labInfo
				.setText(Utility.format(this.getString(R.string.photoupload_info),
						photo.Width, photo.Height,
						Utility.formatFileSize(photo.Size / 1024)));
		TextView labStatus = (TextView) v.findViewById(R.id.labStatus);
		labStatus.setText(photo.UploadStatus);
		ProgressBar progressBar1 = (ProgressBar) v
				.findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);

		final EditText txtIntro = (EditText) v.findViewById(R.id.txtIntro);
		txtIntro.setText(photo.Intro);
		dialog
				.setPositiveButton(
						this.getString(R.string.photoupload_btn_upload),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (daemonService != null) {
									// FileId is the string form of the photo's hashCode, and Intro
									// takes the edited text just before the photo is queued.
									photo.FileId = String.valueOf(photo.hashCode());
									photo.Intro = txtIntro.getText().toString();
									daemonService.addUpload(photo);
								}
								dialog.dismiss();
							}
						})
				.setNeutralButton(
						this.getString(R.string.btn_cancel),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

		dialog.create().show();
	}

	/**
	 * Requires a name, a type tag, a country tag, at least one vintage row, and a first-row year
	 * that is "0" or four digits starting with 1 or 2. For example, "1999" passes and "3001"
	 * fails; rows after the first are not checked here.
	 */
	private boolean checkData() {
		if (txtName.getText().length() <= 0) {
			txtName.setError(Utility.creadSpannableStringBuilder(this.getString(R.string.validate_error_empty), Color.RED));
			txtName.requestFocus();
			return false;
		}

		if (btnType.getTag() == null) {
			Utility.showToast(this,R.string.cangjiuedit_txt_type,Toast.LENGTH_LONG);
			btnType.requestFocus();
			return false;
		}

		if (btnCountry.getTag() == null) {
			Utility.showToast(this,R.string.cangjiuedit_txt_country,Toast.LENGTH_LONG);
			btnCountry.requestFocus();
			return false;
		}

		if (pnlYears.getChildCount() <= 0) {
			Utility.showToast(this, "请添加葡萄酒年份", Toast.LENGTH_SHORT);
			return false;
		}

		View view = pnlYears.getChildAt(0);
		EditText txtYear=(EditText)view.findViewById(R.id.txtYear);
		if(txtYear.getText().length()<=0){
			txtYear.setError(Utility.creadSpannableStringBuilder(this.getString(R.string.validate_error_empty),Color.RED));
			txtYear.requestFocus();
			return false;
		}else{
			String y=txtYear.getText().toString().trim();
			if(!y.equals("0") && !RegexUtil.isMatchRegex("^[12]{1}[0-9]{3}$", y)){
				txtYear.setError(Utility.creadSpannableStringBuilder(this.getString(R.string.cangjiuedit_error_year),Color.RED));
				txtYear.requestFocus();
				return false;
			}
		}


		return true;
	}

	/**
	 * Posts the collected items as one string. An error leaves the user on the form with a toast;
	 * on success, the dialog's button returns the items and, if changed, the photo list, and then
	 * finishes.
	 */
	private void submit(final List<WikiItem> wikiSet) {
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);
		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "PostWikiItems";
		p.addArgument("authCode",Utility.ticket.AuthCode);
		p.addArgument("wikiItems",wikiSet.toString());
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			@Override
			public void OnPostExecute(ResponsePacket rp) {
				Utility.cancelWaitDialog();
				prsHeader.setVisibility(View.GONE);
				if(rp.Error!=null){
					Utility.showToast(WineEdit.this,
							rp.Error.Message,
							Toast.LENGTH_LONG);
				}else{
					Utility.showMessageDialog(WineEdit.this, WineEdit.this.getString(R.string.wineedit_success),new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,int which) {
							Intent data=new Intent();
							data.putExtra("WikiSet", wikiSet.toString());
							if(changed)
								data.putExtra("Photos", wine.Photos.toString());
							setResult(RESULT_OK,data);
							WineEdit.this.finish();
						}

					});
				}
			}
		});
		taskRequest.execute(p);
	}

	/**
	 * Saves the whole wine with EditTempWine. The reply body becomes the new WineId, the status is
	 * set to wiki, and the wine JSON, plus photos if changed, is returned as the result.
	 */
	private void submit(final Wine wine){
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);
		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "EditTempWine";
		p.addArgument("authCode",Utility.ticket.AuthCode);
		p.addArgument("wine",wine.toJson());
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket rp) {
				if(rp.Error!=null){
					Utility.cancelWaitDialog();
					prsHeader.setVisibility(View.GONE);
					Utility.showToast(WineEdit.this,rp.Error.Message,Toast.LENGTH_LONG);
				}else{
					Utility.cancelWaitDialog();
					prsHeader.setVisibility(View.GONE);
					Integer wineId=Integer.valueOf(rp.ResponseHTML);
					wine.WineId=wineId;
					wine.Status=Wine.STATUS_WIKI;
					Utility.showToast(WineEdit.this, R.string.alert_save_success,Toast.LENGTH_LONG);
					Intent data=new Intent();
					data.putExtra("WineJson", wine.toJson());
					if(changed)
						data.putExtra("Photos", wine.Photos.toString());
					setResult(RESULT_OK,data);
					WineEdit.this.finish();
				}
			}
		});
		taskRequest.execute(p);
	}

	/**
	 * Creates a temporary wine; copyWineId is sent only when it is positive. On success the id,
	 * wiki status and creator are set, the toast names the first vintage's year, and WineInfoTabs
	 * opens with CLEAR_TOP before this screen finishes.
	 */
	private void submitNewTempWine(final Wine wine, Integer copyWineId) {
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);
		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "CreateTemp";
		p.addArgument("authCode",Utility.ticket.AuthCode);
		p.addArgument("wine",wine.toJson());
		if(copyWineId>0)
			p.addArgument("copyWineId",copyWineId.toString());
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket rp) {
				Utility.cancelWaitDialog();
				prsHeader.setVisibility(View.GONE);
				if(rp.Error!=null){
					Utility.showToast(WineEdit.this,rp.Error.Message,Toast.LENGTH_LONG);
				}else{
					Integer wineId=Integer.valueOf(rp.ResponseHTML);
					wine.WineId=wineId;
					wine.Status=Wine.STATUS_WIKI;
					wine.Creator=Utility.ticket.UserId;
					Utility.showToast(WineEdit.this,getString(R.string.wineadd_year_success,wine.Vintages.get(0).Year),Toast.LENGTH_LONG);
					Intent intent=new Intent(WineEdit.this,WineInfoTabs.class);
					intent.putExtra("WineJson", wine.toJson());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					WineEdit.this.startActivity(intent);
					WineEdit.this.finish();
				}
			}
		});
		taskRequest.execute(p);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through goback and is consumed, so a photo change still reaches the
		// caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goback();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When photos changed, returns RESULT_OK with the current photo list; otherwise finishes
	 * without setting a result.
	 */
	private void goback(){
		if (changed) {
			Intent data=new Intent();
			data.putExtra("Photos", wine.Photos.toString());
			WineEdit.this.setResult(RESULT_OK,data);
			WineEdit.this.finish();
		} else
			WineEdit.this.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Cancels whichever request task is still running before teardown.
		if (this.taskRequestWine != null
				&& this.taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.taskRequestWine.cancel(true);
		}
		if (this.taskRequest != null
				&& this.taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			this.taskRequest.cancel(true);
		}
		// Unbinding happens only when the bind call succeeded. Exceptions from unbindService are
		// logged.
		if (serviceBound)
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		super.onDestroy();
	}

	/**
	 * On connect, casts the binder to IDaemonService and registers uploadStatusListener so
	 * finished uploads come back to this screen.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName component, IBinder binder) {
			daemonService = (IDaemonService) binder;
			daemonService.addUploadChangeListener(uploadStatusListener);
		}

		public void onServiceDisconnected(ComponentName component) {

			daemonService = null;
		}

	};

	/**
	 * Acts only on the finish status. It builds a Photo from the message bundle, using the local
	 * path as Url, and adds it only when its WineId equals this screen's wineId. It is inserted at
	 * count - 1, before the trailing placeholder; for example, 2 photos plus the placeholder gives
	 * index 2.
	 */
	private Handler uploadStatusListener = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.string.photoupload_status_finish:
				if (!isFinishing() && adapter != null) {
					Photo photo = new Photo();
					photo.PhotoId = Integer.parseInt(msg.getData().getString("PhotoId"));
					photo.Url = msg.getData().getString("LocaPath");
					photo.Intro = msg.getData().getString("Intro");
					photo.WineId = msg.getData().getInt("WineId",0);
					photo.UserId = Utility.ticket.UserId;
					// The Integer field is compared by value with the autoboxed int from the
					// bundle.
					if (wineId.equals(photo.WineId)) {
						wine.Photos.add(photo);

						adapter.getAllItem().add((adapter.getCount() - 1),photo);
						adapter.notifyDataSetChanged();
						changed = true;
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
