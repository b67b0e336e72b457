/*
 * Provides the screen for entering a new wine record and sending it to the server's wine service.
 * The form can be prefilled from launch extras, or from an existing wine picked in the name
 * autocomplete box. Each selector button shows an item's name while its view tag keeps the item's
 * id. Those tags are written by the dictionary menus and by the picker results in
 * onActivityResult, then read back by the submit branch of onClick. Photos are taken or picked,
 * scaled, and queued on a bound background service; its status handler adds finished uploads to
 * the gallery ahead of the trailing add placeholder. After the server returns the new id, the
 * wine's detail screen opens and this one closes.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WineAdd extends Activity implements View.OnClickListener {
	/**
	 * Url value that marks the gallery's "add photo" placeholder. bindGallery drops any such item
	 * from its input and appends one fresh one at the end. A tap on it opens the photo source menu
	 * rather than the delete menu.
	 */
	private static final String FLAG_ADD_PHOTO = "ADD";

	/**
	 * Request codes for the country, grape variety and winery pickers. They share one switch in
	 * onActivityResult with the photo and scan codes below, so all of them must stay distinct.
	 */
	private static final int REQ_CODE_COUNTRY = 201;
	private static final int REQ_CODE_VINTAGE = 203;
	private static final int REQ_CODE_WINERY = 204;

	/**
	 * Request codes for the camera, the system content picker and the barcode scanner, matched in
	 * onActivityResult.
	 */
	private static final int RESULT_REQUEST_CAMERA = 101;
	private static final int RESULT_SELECT_PHOTO = 102;
	private static final int RESULT_PHOTO_BROWER = 103;
	public static final int RESULT_REQUEST_SCAN = 104;

	private TextView labTitle;
	private ProgressBar prsHeader;
	private Gallery galleryView;
	private WineGalleryAdapter adapter;
	private EditText txtCode;
	private EditText txtBarcode;
	private AutoCompleteTextView txtName;
	private ProgressBar prsSearch;
	private EditText txtEName;
	private EditText txtBrand;
	private Button btnWinery;
	private Button btnCountry;
	private Button btnArea;
	private Button btnType;
	private Button btnNetWeight;
	private Button btnSugar;
	private EditText txtDescription;
	private EditText txtGrade;
	private LinearLayout pnlYears;
	private Button btnVinifera;
	/**
	 * Id of the wine last loaded through the name search, set in bindView; it stays 0 otherwise.
	 * submit sends it as copyWineId only when it is positive.
	 */
	private int copyWineId;

	/**
	 * Gallery taps: the add placeholder opens the source menu, and any other photo offers deletion
	 * by its PhotoId.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Utility.println("onItemClickListener:" + position);
			Photo photo = (Photo) parent.getAdapter().getItem(position);
			if (photo.Url.equals(FLAG_ADD_PHOTO)) {
				showGetPhotoMenu();
			} else {
				showDelPhotoMenu(photo.PhotoId);
			}
		}
	};
	/**
	 * CreateTemp request started by submit, kept so onDestroy can cancel it while it is still
	 * running.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * GetWine request started by loadData, which cancels a running one first so that only the
	 * latest suggestion fills the form.
	 */
	private AsyncTaskRequestAPI taskRequestWine;

	/**
	 * Upload service handle. It is null until onServiceConnected and again after a disconnect;
	 * showUploadDialog queues a photo only while it is set.
	 */
	private IDaemonService daemonService;
	/**
	 * Result of bindService, checked in onDestroy so that unbindService is attempted only after a
	 * bind that reported success.
	 */
	private boolean serviceBound;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast directly to IDaemonService, so the service has to return an
			// object of that type. The status handler is registered at once so finished uploads
			// reach this screen.
			daemonService = (IDaemonService) service;
			daemonService.addUploadChangeListener(uploadStatusListener);
		}

		public void onServiceDisconnected(ComponentName name) {
			daemonService = null;
		}

	};

	/**
	 * Upload status messages from the service arrive here. Only the finish status is handled, and
	 * messages that come while the activity is finishing are dropped.
	 */
	private Handler uploadStatusListener = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == R.string.photoupload_status_finish) {
				if (isFinishing()) {
					return;
				}
				if (adapter != null) {
					Photo photo = new Photo();
					// The finish message must carry PhotoId as a numeric string. Its LocaPath
					// becomes the gallery Url so the local file can be shown, and WineId defaults
					// to 0 when absent.
					photo.PhotoId = Integer.parseInt(msg.getData().getString("PhotoId"));
					photo.Url = msg.getData().getString("LocaPath");
					photo.Intro = msg.getData().getString("Intro");
					photo.WineId = msg.getData().getInt("WineId", 0);
					photo.UserId = Utility.ticket.UserId;
					// Only photos not yet tied to a wine join this gallery. Inserting at
					// getCount() - 1 keeps the placeholder last; for example, with two photos plus
					// the placeholder, the new photo goes to index 2.
					if (photo.WineId <= 0) {
						adapter.getAllItem().add(adapter.getCount() - 1, photo);
						adapter.notifyDataSetChanged();
						
					}
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A copy of the launch intent holding just the five prefill extras is handed to the login
		// check.
		Intent intent = new Intent(this, this.getClass());
		intent.putExtra("Name", getIntent().getStringExtra("Name"));
		intent.putExtra("Brand", getIntent().getStringExtra("Brand"));
		intent.putExtra("Country", getIntent().getStringExtra("Country"));
		intent.putExtra("Type", getIntent().getStringExtra("Type"));
		intent.putExtra("Barcode", getIntent().getStringExtra("Barcode"));

		// When the check fails, onCreate returns before the layout is set, so no views exist and
		// the service is never bound.
		if (Utility.checkLogin(this, intent) == false) {
			return;
		}

		setContentView(R.layout.wine_add);

		// 绑定后台服务
		Intent intentService = new Intent(this, DaemonService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the returned flag is stored
		// for onDestroy.
		serviceBound = bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);

		// initView must run first, because getParameters writes into the views it looks up.
		initView();
		getParameters();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired: this call matches the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		// Looks up every form view and wires its click handlers to this activity's onClick. It
		// then seeds one empty year row and an empty gallery.
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		prsHeader = (ProgressBar) findViewById(R.id.progHeader);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnFinish).setOnClickListener(this);

		// 绑定图片列表
		galleryView = (Gallery) this.findViewById(R.id.galleryView);
		// The Gallery's item clicks go to the listener above; the other buttons share onClick,
		// which switches on the view id.
		galleryView.setOnItemClickListener(onItemClickListener);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnScan).setOnClickListener(this);
		txtName = (AutoCompleteTextView) this.findViewById(R.id.txtName);
		prsSearch = (ProgressBar) this.findViewById(R.id.prsSearch);
		initNameSearchBox();

		// 绑定基本信息
		txtCode = (EditText) this.findViewById(R.id.txtCode);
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
		// One empty year row is created up front, so a fresh form meets checkData's need for at
		// least one row.
		addYear(null);

		// 初始化
		List<Photo> photos = new ArrayList<Photo>();
		// An empty list still produces the add placeholder, so the gallery always offers a way to
		// add the first photo.
		bindGallery(photos);

	}

	private void initNameSearchBox() {
		// The suggestion adapter reports search start and end through this handler, which shows or
		// hides the spinner beside the name field. Messages that arrive after finishing, or before
		// txtName exists, are ignored.
		WineAutoCompAdapter adapter = new WineAutoCompAdapter(this, new Handler() {
			public void handleMessage(Message msg) {
				if (isFinishing() || txtName == null) {
					return;
				}
				// 0：开始搜索，1：搜索结束
				if (msg.what == WineAutoCompAdapter.PROGRESS_SEARCH_BEGIN) {
					prsSearch.setVisibility(View.VISIBLE);
				} else if (msg.what == WineAutoCompAdapter.PROGRESS_SEARCH_FINISH) {
					prsSearch.setVisibility(View.GONE);
				}
			}
		});

		txtName.setAdapter(adapter);
		// The name field's tag holds the Wine picked from the suggestions. Any edit that makes the
		// text differ from that wine's name clears the tag, so it only ever describes the wine
		// whose name is shown.
		txtName.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Wine wine = (Wine) txtName.getTag();
				if (wine != null) {
					if (!s.toString().equals(wine.Name)) {
						txtName.setTag(null);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		txtName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Picking a suggestion stores the wine in the tag and writes its name with the
				// adapter's change notifications switched off for that edit. It then loads the
				// full record. Because the text now equals wine.Name, the TextWatcher keeps the
				// tag.
				Wine wine = (Wine) parent.getItemAtPosition(pos);
				txtName.setTag(wine);

				WineAutoCompAdapter adapter = (WineAutoCompAdapter) txtName.getAdapter();
				adapter.setNotifyOnChange(false);
				txtName.setText(wine.Name);
				adapter.setNotifyOnChange(true);

				// The full record replaces the form fields through loadData and then bindView.
				loadData(wine.WineId);
			}
		});
	}

	private void getParameters() {
		// Each extra is optional and applied only when present. Country and Type arrive as numeric
		// strings holding dictionary ids: the button shows the item's name and its tag holds the
		// parsed id. For example, Country "3" shows item 3's name and tags the button with 3.
		Intent intent = this.getIntent();

		// 酒名
		String name = intent.getStringExtra("Name");
		if (name != null)
			txtName.setText(name);

		// 品牌
		String brand = intent.getStringExtra("Brand");
		if (brand != null)
			txtBrand.setText(brand);

		// 国家
		String s = intent.getStringExtra("Country");
		if (s != null) {
			btnCountry.setText(Utility.getDictItemText(this, "Country", Integer.parseInt(s)));
			btnCountry.setTag(Integer.parseInt(s));
		}

		// 酒种
		s = intent.getStringExtra("Type");
		if (s != null) {
			btnType.setText(Utility.getDictItemText(this, "Type", Integer.parseInt(s)));
			btnType.setTag(Integer.parseInt(s));
		}

		String barcode = intent.getStringExtra("Barcode");
		if (barcode != null)
			txtBarcode.setText(barcode);

	}

	/**
	 * 加载数据
	 * 
	 * @param wineid
	 *            酒行ID
	 */
	private void loadData(int wineid) {
		// 判断是否已经在运行中
		if (taskRequestWine != null && taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// Only one GetWine request runs at a time; a new pick cancels the previous one so a
			// slower, older response cannot overwrite the newer choice.
			taskRequestWine.cancel(true);
		}

		taskRequestWine = new AsyncTaskRequestAPI(this);
		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket httpData = new RequestPacket();
		httpData.servicePath = "/WineService/";
		httpData.action = "GetWine";
		httpData.addArgument("authCode", Utility.ticket.AuthCode);
		// The Photos.* and Vintages.* entries request the nested records that bindView uses to
		// fill the gallery and the year rows.
		httpData.addArgument("fields", "WineId,Code,Barcode,Name,EName,Brand,Type,Country,Area,Winery,WineryNameCN,WineryNameEN,Grade,NetWeight,Sugar,Description,Status,Creator,Photos.PhotoId,Photos.Url,Photos.Intro,Photos.UserId,Vintages.Year,Vintages.Vinifera,Vintages.Alcoholic,Vintages.Cork,Vintages.MarkedPrice,Vintages.Price");
		httpData.addArgument("WineId", wineid);

		taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			public void OnPostExecute(ResponsePacket httpPacket) {
				// The header spinner is hidden on every outcome. An error or an unparsable body
				// only shows a dialog and leaves the form as it was.
				prsHeader.setVisibility(View.GONE);
				if (httpPacket.Error != null) {
					// 有错误
					String message = httpPacket.Error.Message;
					Utility.showMessageDialog(WineAdd.this, message, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					});
				} else {
					// 成功
					Wine wine = Wine.parseJson(httpPacket.ResponseHTML);
					if (wine != null) {
						bindView(wine);
					} else {
						Utility.showMessageDialog(WineAdd.this, getString(R.string.alert_JsonDataError), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						});
					}
				}
			}
		});
		taskRequestWine.execute(httpData);
	}

	/**
	 * 绑定视图，将酒款信息显示到视图上，用来编辑
	 * 
	 * @param wine
	 */
	private void bindView(Wine wine) {
		// Remembering the loaded id makes the later submission a copy of this wine; it is sent as
		// copyWineId.
		copyWineId = wine.WineId;
		// 照片
		if (wine.Photos == null) {
			// A wine without photos gets an empty list, so bindGallery still adds the placeholder.
			wine.Photos = new ArrayList<Photo>();
		}
		// 复制酒行，照片需要复制照片ID
		else {
			// Photos of the loaded wine are stamped with its WineId, so submission lists them in
			// copyPhotoIds as well as in photoIds.
			for (Photo photo : wine.Photos) {
				photo.WineId = wine.WineId;
			}
		}
		bindGallery(wine.Photos);

		txtCode.setText(wine.Code);
		txtEName.setText(wine.EName);
		// Barcode text already in the field with at least five characters, for example one passed
		// at launch or scanned, is kept over the loaded wine's barcode. Shorter text is
		// overwritten.
		if (txtBarcode.getText().length() < 5) {
			txtBarcode.setText(wine.Barcode);
		}
		txtBrand.setText(wine.Brand);

		// 原产国、产区、酒种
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

		// 容量、口味
		if (wine.NetWeight != null && wine.NetWeight.length() > 0) {
			btnNetWeight.setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));
			btnNetWeight.setTag(Integer.parseInt(wine.NetWeight));
		}
		if (wine.Sugar != null && wine.Sugar.length() > 0) {
			btnSugar.setText(Utility.getDictItemText(this, "Sugar", Integer.parseInt(wine.Sugar)));
			btnSugar.setTag(Integer.parseInt(wine.Sugar));
		}
		// 酒庄
		if (wine.Winery > 0) {
			// The winery button shows both names separated by a space and keeps the winery id in
			// its tag; a non-positive Winery leaves the current choice.
			btnWinery.setText(wine.WineryNameCN + " " + wine.WineryNameEN);
			btnWinery.setTag(wine.Winery);
		}
		// 描述
		txtDescription.setText(wine.Description);
		txtGrade.setText(wine.Grade);

		// 年份
		if (wine.Vintages != null) {
			// Existing year rows are replaced only when Vintages is present. An empty list leaves
			// no rows at all, and checkData then refuses submission.
			pnlYears.removeAllViews();
			for (int i = 0; i < wine.Vintages.size(); i++) {
				addYear(wine.Vintages.get(i));
			}
		}

	}

	/**
	 * 绑定图片
	 * 
	 * @param photos
	 */
	private void bindGallery(List<Photo> photos) {
		// Builds a fresh list from the input minus any placeholders, then appends exactly one
		// placeholder; a null input gives an empty gallery with none. A new adapter replaces the
		// old one, and that adapter field is what onClick, submit, deletePhoto and the upload
		// handler read.
		List<Photo> items = new ArrayList<Photo>();
		if (photos != null) {
			for (int i = 0; i < photos.size(); i++) {
				if (!photos.get(i).Url.equals(FLAG_ADD_PHOTO)) {
					items.add(photos.get(i));
				}
			}
			// 添加
			Photo photo = new Photo();
			photo.Url = FLAG_ADD_PHOTO;
			items.add(photo);
		}

		adapter = new WineGalleryAdapter(this, items, true);
		galleryView.setAdapter(adapter);
		// With more than one item the selection is centred; for example, five items select index
		// 2.
		if (adapter.getCount() > 1) {
			int index = adapter.getCount() / 2;
			galleryView.setSelection(index);
		}
	}

	/**
	 * 显示添加图片菜单
	 */
	private void showGetPhotoMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.menu_get_photo_method);
		builder.setItems(R.array.GetPhotoMenu, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					// 拍摄
					boolean isExist = FileUtils.isFileExist(Utility.PHOTO_DIR);
					if (!isExist) {
						isExist = FileUtils.createDir(Utility.PHOTO_DIR);
					}
					if (isExist) {
						// The file name is the current time to the second plus .jpg. The path is
						// saved through Utility so onActivityResult can read back the file the
						// camera writes to EXTRA_OUTPUT.
						String fileName = Utility.PHOTO_DIR + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
						Utility.setPhotoOutFile(WineAdd.this, fileName);
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");// 调用android自带的照相机
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
						startActivityForResult(intent, RESULT_REQUEST_CAMERA);
					} else {
						Utility.showToast(WineAdd.this, R.string.alert_SDCardInvalid, Toast.LENGTH_LONG);
					}
					break;
				}
				case 1: {
					// 从相册中获取
					Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
					intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
					intentGallery.setType("image/*");
					Intent wrapperIntent = Intent.createChooser(intentGallery, null);
					startActivityForResult(wrapperIntent, RESULT_SELECT_PHOTO);

					break;
				}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	// 删除图片
	private void showDelPhotoMenu(final Integer photoId) {
		// The single menu entry sits at index 0, which the click handler tests. The photo id is
		// captured for deletePhoto.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.menu_title);
		String[] strMenus = new String[] { "删除相片" };
		builder.setItems(strMenus, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// 删除照片
					deletePhoto(photoId);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	private void deletePhoto(Integer photoId) {
		// Removes the matching photo from the local gallery list only, searching from the end and
		// stopping at the first match. Items with a null PhotoId are skipped, and an id that is
		// not present changes nothing.
		if (adapter != null) {
			for (int i = adapter.getAllItem().size() - 1; i >= 0; i--) {
				if (adapter.getAllItem().get(i).PhotoId != null) {
					if (adapter.getAllItem().get(i).PhotoId.equals(photoId)) {
						adapter.getAllItem().remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btnFinish:
		// Both the finish and submit buttons validate the form first. They then build a new Wine
		// with WineId 0 from the form contents.
		case R.id.btnSubmit: {
			if (checkData()) {
				Wine wine = new Wine();
				wine.WineId = 0;
				wine.Code = txtCode.getText().toString();
				wine.Barcode = txtBarcode.getText().toString();
				// When only the English name is filled in, it also serves as the main name;
				// checkData guarantees at least one of the two is set.
				if (txtName.getText().length() > 0) {
					wine.Name = txtName.getText().toString();
				} else {
					wine.Name = txtEName.getText().toString();
				}
				wine.EName = txtEName.getText().toString();
				wine.Brand = txtBrand.getText().toString();
				// Selector ids are read from the button tags as Integers and sent as strings. An
				// untouched button leaves the field null, while a button reset to tag 0 after a
				// country change sends "0".
				if (btnType.getTag() != null) {
					wine.Type = ((Integer) btnType.getTag()).toString();
				}
				if (btnCountry.getTag() != null) {
					wine.Country = ((Integer) btnCountry.getTag()).toString();
				}
				if (btnArea.getTag() != null) {
					wine.Area = ((Integer) btnArea.getTag()).toString();
				}
				if (btnNetWeight.getTag() != null) {
					wine.NetWeight = ((Integer) btnNetWeight.getTag()).toString();
				}
				if (btnSugar.getTag() != null) {
					wine.Sugar = ((Integer) btnSugar.getTag()).toString();
				}
				// The winery text goes into WineryNameCN whole, whether it is the joined two-name
				// text from bindView or the picker's name.
				if (btnWinery.getTag() != null) {
					wine.Winery = (Integer) btnWinery.getTag();
					wine.WineryNameCN = btnWinery.getText().toString();
				}
				wine.Description = txtDescription.getText().toString();
				wine.Grade = txtGrade.getText().toString();
				// 年份
				wine.Vintages = new ArrayList<Vintage>();
				// Only rows with a non-empty year become vintages. The year text is parsed as an
				// integer, and checkData tests the format of the first row only.
				for (int i = 0; i < pnlYears.getChildCount(); i++) {
					View item = pnlYears.getChildAt(i);
					EditText txtYear = (EditText) item.findViewById(R.id.txtYear);
					Button btnVinifera = (Button) item.findViewById(R.id.btnVinifera);
					EditNumber txtAlcoholic = (EditNumber) item.findViewById(R.id.txtAlcoholic);
					Button btnCork = (Button) item.findViewById(R.id.btnCork);
					EditNumber txtMarkedPrice = (EditNumber) item.findViewById(R.id.txtMarkedPrice);
					EditNumber txtPrice = (EditNumber) item.findViewById(R.id.txtPrice);
					if (txtYear.getText().length() > 0) {
						Vintage vintage = new Vintage();
						vintage.Year = Integer.parseInt(txtYear.getText().toString());
						// The grape tag is the comma-separated id string set by the picker or by
						// bindYear. The cork tag is an Integer when set by showDictMenu and a
						// String when set by bindYear, and toString handles both.
						vintage.Vinifera = (String) btnVinifera.getTag();
						vintage.Alcoholic = txtAlcoholic.getNumber();
						vintage.MarkedPrice = txtMarkedPrice.getNumber();
						vintage.Price = txtPrice.getNumber();
						if (btnCork.getTag() != null) {
							vintage.Cork = btnCork.getTag().toString();
						}
						wine.Vintages.add(vintage);
					}
				}

				// 照片
				StringBuilder photoIds = new StringBuilder();
				// Positive photo ids are joined with commas, and those already tied to a wine are
				// also collected as copies. For example, photo 5 with WineId 9, photo 8 with
				// WineId 0 and the placeholder give photoIds "5,8" and copyPhotoIds "5".
				StringBuilder copyPhotoIds = new StringBuilder();
				if (adapter != null) {
					for (int i = 0; i < adapter.getAllItem().size(); i++) {
						Photo photo = adapter.getAllItem().get(i);
						if (photo.PhotoId != null && photo.PhotoId > 0) {
							if (photoIds.length() > 0) {
								photoIds.append(",");
							}
							photoIds.append(photo.PhotoId);
							if (photo.WineId > 0) {
								if (copyPhotoIds.length() > 0) {
									copyPhotoIds.append(",");
								}
								copyPhotoIds.append(photo.PhotoId);
							}
						}
					}
				}

				// 提交
				submit(wine, photoIds.toString(), copyPhotoIds.toString());
			}

			break;
		}
		case R.id.btnCork:
			// Cork buttons live inside year rows, so the clicked view itself is the target rather
			// than a field.
			showDictMenu("Cork", (Button) view);
			break;
		case R.id.btnNetWeight:
			showDictMenu("NetWeight", btnNetWeight);
			break;
		case R.id.btnSugar:
			showDictMenu("Sugar", btnSugar);
			break;
		case R.id.btnType:
			showDictMenu("Type", btnType);
			break;
		case R.id.btnVinifera: {
			// The clicked row's button is kept in the btnVinifera field so the REQ_CODE_VINTAGE
			// result updates that row. Its current id string is passed to the picker as the
			// checked items.
			btnVinifera = (Button) view;
			Intent intent = new Intent(this, MaiJiuByVinifera.class);
			intent.setAction("ForResult");
			intent.putExtra("CheckMode", true);
			intent.putExtra("CheckedItems", (String) view.getTag());
			startActivityForResult(intent, REQ_CODE_VINTAGE);
			break;
		}
		case R.id.btnArea: {
			// Areas are filtered by country in showDictMenu, so a country with a positive id must
			// be chosen first.
			if (btnCountry.getTag() == null || (Integer) btnCountry.getTag() <= 0) {
				Utility.showToast(this, "请先选择原产国", Toast.LENGTH_SHORT);
				btnCountry.requestFocus();
			} else {
				showDictMenu("Area", btnArea);
			}
			break;

		}
		case R.id.btnCountry: {
			Intent intent = new Intent(this, MaiJiuByCountry.class);
			intent.setAction("ForResult");
			startActivityForResult(intent, REQ_CODE_COUNTRY);
			break;
		}
		case R.id.btnBack:
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnCreate: {
			// Opens the search screen in Info mode and closes this one.
			Intent intent = new Intent(this, Search.class);
			intent.setAction("Info");
			startActivity(intent);
			finish();
			break;
		}
		case R.id.btnWinery: {

			// The winery picker is filtered by country and area. Country is required, and area
			// falls back to 0 when unset.
			if (btnCountry.getTag() == null || (Integer) btnCountry.getTag() <= 0) {
				Utility.showToast(this, "请先选择原产国", Toast.LENGTH_SHORT);
				btnCountry.requestFocus();
				return;
			}
			Integer country = 0;
			if (btnCountry.getTag() != null) {
				country = (Integer) btnCountry.getTag();
			}
			Integer area = 0;
			if (btnArea.getTag() != null) {
				area = (Integer) btnArea.getTag();
			}
			Intent intent = new Intent(this, WinerySelection.class);
			intent.setAction("ForResult");
			intent.putExtra("country", country);
			intent.putExtra("area", area);
			startActivityForResult(intent, REQ_CODE_WINERY);
			break;

		}
		case R.id.btnScan: {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, RESULT_REQUEST_SCAN);
			break;
		}

		}

	}

	/**
	 * 显示字典单选列表
	 * 
	 * @param dictName
	 *            字典名称
	 * @param button
	 *            要设置值的界面按钮
	 */
	private void showDictMenu(final String dictName, final TextView button) {

		// The items come from Utility for the given dictionary name. A missing dictionary is
		// logged and no menu appears.
		final List<DictItem> dictItems = Utility.getDictItems(button.getContext(), dictName);
		if (dictItems == null) {
			Utility.println("Not found dict:" + dictName);
			return;
		}
		// 地域需要根据国家进行过滤
		if (dictName.equals("Area")) {
			// Area items are kept only when their Parent equals the country button's tag. The loop
			// runs backwards so that removals do not shift items not yet visited.
			for (int i = dictItems.size() - 1; i >= 0; i--) {
				if (!dictItems.get(i).Parent.equals(btnCountry.getTag())) {
					dictItems.remove(i);
				}
			}
		}

		final String[] itemMenus = new String[dictItems.size()];
		// The item whose name matches the button's current text is preselected; -1 leaves none
		// checked.
		Integer checkedItem = -1;
		for (int i = 0; i < dictItems.size(); i++) {
			itemMenus[i] = dictItems.get(i).Name;
			if (dictItems.get(i).Name.equals(button.getText())) {
				checkedItem = i;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(button.getContext());
		builder.setCancelable(true);
		builder.setTitle(WikiItem.getWikiText(dictName));
		builder.setSingleChoiceItems(itemMenus, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedItem) {

				// 如果改变了产区，则清空酒庄
				if (dictName.equals("Area")) {
					// Picking a different area resets the winery to empty text and tag 0, since
					// the winery was chosen for the old area; picking the same id keeps it. Both
					// sides are unboxed, so the ids compare as int values.
					if (button.getTag() != null && (Integer) button.getTag() != dictItems.get(selectedItem).ItemId.intValue()) {
						btnWinery.setText(null);
						btnWinery.setTag(0);
					}
				}

				// The button shows the chosen name and keeps its Integer id in the tag, which is
				// the form that onClick reads back.
				button.setText(itemMenus[selectedItem]);
				button.setTag(dictItems.get(selectedItem).ItemId);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * 显示年份
	 * 
	 * @param root
	 * @param vintage
	 */
	private void bindYear(View root, Vintage vintage) {
		// Fills one year row from a Vintage. Number fields show 0.0 when a value is missing, and
		// selector buttons keep their raw id strings in the tags.
		EditText txtYear = (EditText) root.findViewById(R.id.txtYear);
		Button btnVinifera = (Button) root.findViewById(R.id.btnVinifera);
		EditNumber txtAlcoholic = (EditNumber) root.findViewById(R.id.txtAlcoholic);
		Button btnCork = (Button) root.findViewById(R.id.btnCork);
		EditNumber txtMarketPrice = (EditNumber) root.findViewById(R.id.txtMarkedPrice);
		EditNumber txtMyPrice = (EditNumber) root.findViewById(R.id.txtPrice);

		txtYear.setText(vintage.Year.toString());
		if (vintage.Vinifera != null && vintage.Vinifera.trim().length() > 0) {
			// The stored grape ids are mapped to names for display; for example, "4,9" shows the
			// names of items 4 and 9 joined by a comma, while the tag keeps "4,9" for submission
			// and the picker.
			String[] values = vintage.Vinifera.split(",");
			StringBuilder viniferas = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (viniferas.length() > 0) {
					viniferas.append(",");
				}
				viniferas.append(Utility.getDictItemText(this, "Vinifera", Integer.parseInt(values[i])));
			}
			btnVinifera.setText(viniferas);
			btnVinifera.setTag(vintage.Vinifera);
		}

		if (vintage.Alcoholic != null) {
			// The value goes through toString and Double.valueOf, so any numeric type the Vintage
			// holds can be shown.
			txtAlcoholic.setNumber(Double.valueOf(vintage.Alcoholic.toString()));
		} else {
			txtAlcoholic.setNumber(0.0d);
		}

		if (vintage.Cork != null && vintage.Cork.length() > 0) {
			// The cork id string is shown by name, and its tag stays a String, unlike the Integer
			// tag that showDictMenu sets.
			btnCork.setText(Utility.getDictItemText(this, "Cork", Integer.parseInt(vintage.Cork)));
			btnCork.setTag(vintage.Cork);
		}
		if (vintage.MarkedPrice != null) {
			txtMarketPrice.setNumber(Double.valueOf(vintage.MarkedPrice.toString()));
		} else {
			txtMarketPrice.setNumber(0.0d);
		}
		if (vintage.Price != null) {
			txtMyPrice.setNumber(Double.valueOf(vintage.Price.toString()));
		} else {
			txtMyPrice.setNumber(0.0d);
		}
	}

	/**
	 * 增加年份
	 * 
	 * @param vintage
	 */
	private void addYear(Vintage vintage) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.wine_year_edititem, null);
		// The row is attached before its buttons are wired. Both buttons report to onClick, which
		// tells rows apart by the clicked view.
		pnlYears.addView(root);
		((Button) root.findViewById(R.id.btnVinifera)).setOnClickListener(this);
		((Button) root.findViewById(R.id.btnCork)).setOnClickListener(this);
		// A null vintage leaves the row empty for the user to fill in.
		if (vintage != null) {
			bindYear(root, vintage);
		}
	}

	/**
	 * Multi-choice dialog for a dictionary. The items preselected are those whose ids appear in
	 * selectedItems. On OK, the button's text becomes the chosen names and its tag the chosen ids,
	 * both comma-separated.
	 */
	private void showDictCheckLists(final String dictCode, String selectedItems, final TextView button) {

		final List<DictItem> dictItems = Utility.getDictItems(this, dictCode);
		if (dictItems == null) {
			Utility.println("Not found dict:" + dictCode);
			return;
		}
		String[] itemMenus = new String[dictItems.size()];
		final boolean[] itemSelected = new boolean[itemMenus.length];
		for (int i = 0; i < dictItems.size(); i++) {
			itemMenus[i] = dictItems.get(i).Name;
			// An item counts as selected when its id followed by a comma occurs in selectedItems
			// with a comma appended; for example, "3,7" becomes "3,7," and id 7 matches "7,".
			if ((selectedItems + ",").indexOf(dictItems.get(i).ItemId.toString() + ",") >= 0) {
				itemSelected[i] = true;
			} else {
				itemSelected[i] = false;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(WikiItem.getWikiText(dictCode));
		builder.setMultiChoiceItems(itemMenus, itemSelected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				itemSelected[which] = isChecked;
			}
		});
		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Names and ids are built in dictionary order; for example, checking items 2 and 5
				// sets the tag to "2,5". Checking nothing gives empty text and an empty tag.
				StringBuilder itemNames = new StringBuilder();
				StringBuilder itemIds = new StringBuilder();
				for (int j = 0; j < dictItems.size(); j++) {
					if (itemSelected[j]) {
						if (itemNames.length() > 0) {
							itemNames.append(",");
							itemIds.append(",");
						}
						itemNames.append(dictItems.get(j).Name);
						itemIds.append(dictItems.get(j).ItemId);
					}
				}
				button.setText(itemNames.toString());
				button.setTag(itemIds.toString());
			}
		});
		builder.setNegativeButton(getString(R.string.btn_understand), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/*
	 * 
	 * startActivityForResult 使用完后实现该方法
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		switch (requestCode) {
		case RESULT_REQUEST_CAMERA: {
			// -1 is Activity.RESULT_OK, so a cancelled capture does nothing.
			if (resultCode == -1) {
				// The path saved before launching the camera is read back; if no file exists
				// there, an access error is shown.
				String uri = Utility.getPhotoOutFile(this);
				if (FileUtils.isFileExist(uri)) {
					Utility.println("created photo at " + uri);
					// 分辨率过低时，改用最近拍摄的照片
					Bitmap temp = null;
					// An OutOfMemoryError leaves temp null; a message is shown and nothing further
					// happens.
					try {
						temp = BitmapFactory.decodeFile(uri);
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
						Utility.showToast(WineAdd.this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}

					if (temp != null) {
						int width = temp.getWidth();
						int height = temp.getHeight();
						Utility.println("width=" + width + ",height=" + height);
						// Below 360000 pixels, the size of a 600 x 600 image, the most recent
						// photo in the media store is used instead. For example, 480 x 640 =
						// 307200 triggers the fallback, while 640 x 640 = 409600 does not.
						if (width * height < 360000) {
							String fileName = ImageUtil.getLastNewPhoto(this);
							if (fileName != null) {
								temp.recycle();
								temp = null;
								temp = BitmapFactory.decodeFile(fileName);
								if (temp == null) {
									Utility.showToast(this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
									return;
								}
								uri = fileName;
							}
						}

						// 压缩图片
						Photo photo = new Photo();
						// The image is scaled to fit 640 x 640. The source is recycled when a
						// different bitmap comes back, so only the scaled copy stays in memory.
						Bitmap bitmap = ImageUtil.zoomBitmap(temp, 640, 640, true);
						if (bitmap != temp && !temp.isRecycled()) {
							temp.recycle();
							temp = null;
						}
						if (bitmap != null) {
							photo.Width = bitmap.getWidth();
							photo.Height = bitmap.getHeight();
							// The compressed bytes, a 160 x 160 thumbnail and the local path go
							// into the Photo. Size counts the compressed bytes, which the upload
							// dialog shows divided by 1024.
							photo.BitmapData = ImageUtil.bitmap2Bytes(bitmap);
							photo.Thumb = ImageUtil.zoomBitmap(bitmap, 160, 160, true);
							photo.LocaPath = uri;
							photo.Size = (long) photo.BitmapData.length;
							photo.WineId = 0;
							photo.UserId = Utility.ticket.UserId;
							if (!bitmap.isRecycled()) {
								bitmap.recycle();
								bitmap = null;
							}
							showUploadDialog(photo);
						} else {
							Utility.showToast(WineAdd.this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
						}

					}
				} else {
					Utility.showToast(WineAdd.this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
			}
			break;
		}
		case RESULT_SELECT_PHOTO: {
			if (resultCode == -1) {
				// The picked Uri is resolved to a file path, then scaled to fit 640 x 640 straight
				// from the file. A null path or a failed decode shows a toast instead of the
				// upload dialog.
				Utility.log("data.getData:" + data.getData());
				// 读取相册缩放图片
				String uri = ImageUtil.getImagePath(this, data.getData());
				if (uri != null) {
					Photo photo = new Photo();
					Bitmap bitmap = ImageUtil.zoomBitmap(uri, 640, 640);
					if (bitmap != null) {
						photo.Width = bitmap.getWidth();
						photo.Height = bitmap.getHeight();
						photo.BitmapData = ImageUtil.bitmap2Bytes(bitmap);
						photo.Thumb = ImageUtil.zoomBitmap(bitmap, 160, 160, true);
						photo.Size = (long) photo.BitmapData.length;
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
							bitmap = null;
						}
						photo.LocaPath = uri;
						photo.WineId = 0;
						photo.UserId = Utility.ticket.UserId;
						showUploadDialog(photo);
					} else {
						Utility.showToast(WineAdd.this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(WineAdd.this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
			}
			break;
		}
		case REQ_CODE_COUNTRY:
			// Choosing a country with a different id resets area and winery to empty text and tag
			// 0, because both depend on the country. Reselecting the same id keeps them.
			if (resultCode == Activity.RESULT_OK) {
				String name = data.getStringExtra("Name");
				int id = data.getIntExtra("Id", 0);
				// 如果改变了国家，则清空产区和酒业
				if (btnCountry.getTag() != null) {
					if ((Integer) btnCountry.getTag() != id) {
						btnArea.setText(null);
						btnArea.setTag(0);
						btnWinery.setText(null);
						btnWinery.setTag(0);
					}
				}
				btnCountry.setText(name);
				btnCountry.setTag(id);
			}
			break;
		case REQ_CODE_VINTAGE:
			if (resultCode == Activity.RESULT_OK) {
				// The remembered row button receives the chosen names as text and the chosen ids
				// as its tag.
				if (btnVinifera != null) {
					btnVinifera.setText(data.getStringExtra("Name"));
					btnVinifera.setTag(data.getStringExtra("Id"));
				}
			}
			// The remembered button is cleared after every result, cancel included, so a later
			// result cannot land on an old row.
			btnVinifera = null;
			break;
		case REQ_CODE_WINERY:
			if (resultCode == Activity.RESULT_OK) {
				String name = data.getStringExtra("Name");
				int id = data.getIntExtra("Id", 0);

				// 如果是重新增加的，则清空
				if (id <= 0) {
					btnWinery.setText(null);
					btnWinery.setTag(0);
				}

				else {
					btnWinery.setText(name);
					btnWinery.setTag(id);
				}

			}
			break;
		case RESULT_REQUEST_SCAN: {
			if (resultCode == RESULT_OK) {
				Utility.log("Format={0},Code={1}", data.getStringExtra("Format"), data.getStringExtra("Code"));
				// A scanned code fills the barcode field directly. Without a code, the scanner's
				// Input flag decides between a manual entry dialog and an error toast.
				String barcode = data.getStringExtra("Code");
				if (barcode != null && barcode.length() > 0) {
					txtBarcode.setText(barcode);
				} else {
					boolean needInput = data.getBooleanExtra("Input", false);
					if (needInput) {
						Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
							public void onBarcodeInputed(String barcode) {
								if (barcode != null && barcode.length() > 0) {
									txtBarcode.setText(barcode);
								}
							}
						});
					} else {
						Utility.showToast(this, R.string.cangjiuadd_scanbarcode_error, Toast.LENGTH_LONG);
					}
				}

			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 显示上传照片对话框
	 * 
	 * @param photo
	 */
	private void showUploadDialog(final Photo photo) {
		// 设置对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shows the scaled photo's thumbnail, size and caption field, and lets the user queue the
		// photo for upload or cancel.
		builder.setCancelable(true);
		builder.setTitle(R.string.photoupload_new_title);
		LayoutInflater inflater = getLayoutInflater();
		View innerView = inflater.inflate(R.layout.photoupload, null, false);
		builder.setView(innerView);

		ImageView imgThumb = (ImageView) innerView.findViewById(R.id.imgThumb);
		// The thumbnail is shown only while its bitmap has not been recycled.
		if (!photo.Thumb.isRecycled()) {
			imgThumb.setImageBitmap(photo.Thumb);
		}
		((TextView) innerView.findViewById(R.id.labInfo)).setText(Utility.format(getString(R.string.photoupload_info), photo.Width, photo.Height, Utility.formatFileSize(photo.Size / 1024)));
		((TextView) innerView.findViewById(R.id.labStatus)).setText(photo.UploadStatus);
		((ProgressBar) innerView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);

		final EditText txtIntro = (EditText) innerView.findViewById(R.id.txtIntro);
		txtIntro.setText(photo.Intro);

		builder.setPositiveButton(getString(R.string.photoupload_btn_upload), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// If no service is connected the dialog simply closes. Otherwise FileId is set
				// from the photo's hash code and the typed caption becomes Intro before the photo
				// is queued.
				if (daemonService != null) {
					photo.FileId = String.valueOf(photo.hashCode());
					photo.Intro = txtIntro.getText().toString();

					// 加入上传队列
					daemonService.addUpload(photo);
				}
				dialog.dismiss();
			}
		}).setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * 校验数据
	 * 
	 * @return
	 */
	private boolean checkData() {
		// 酒名
		if (txtName.getText().length() <= 0 && txtEName.getText().length() <= 0) {
			// Checks run in a fixed order and stop at the first failure: a name or English name,
			// then type, then country, then at least one year row, then the first row's year.
			txtName.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtName.requestFocus();
			return false;
		}

		if (btnType.getTag() == null) {
			Utility.showToast(this, R.string.cangjiuedit_txt_type, Toast.LENGTH_LONG);
			btnType.requestFocus();
			return false;
		}

		if (btnCountry.getTag() == null) {
			Utility.showToast(this, R.string.cangjiuedit_txt_country, Toast.LENGTH_LONG);
			btnCountry.requestFocus();
			return false;
		}

		if (pnlYears.getChildCount() <= 0) {
			Utility.showToast(this, "请添加葡萄酒年份", Toast.LENGTH_SHORT);
			return false;
		}

		// 第一条记录做为必填
		EditText txtYear = (EditText) pnlYears.getChildAt(0).findViewById(R.id.txtYear);
		if (txtYear.getText().length() <= 0) {
			txtYear.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtYear.requestFocus();
			return false;
		}
		String year = txtYear.getText().toString().trim();
		// The year may be "0" or four digits starting with 1 or 2; for example, 1998 passes, while
		// 998 and 3001 fail.
		if (!year.equals("0") && !RegexUtil.isMatchRegex("^[12]{1}[0-9]{3}$", year)) {
			txtYear.setError(Utility.creadSpannableStringBuilder(getString(R.string.cangjiuedit_error_year), Color.RED));
			txtYear.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * 提交
	 * 
	 * @param wine
	 */
	private void submit(final Wine wine, String photoIds, String copyPhotoIds) {
		// The request is handed to the wait dialog along with the message; the header spinner is
		// hidden again only on the error path.
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);

		prsHeader.setVisibility(View.VISIBLE);
		RequestPacket httpData = new RequestPacket();
		httpData.servicePath = "/WineService/";
		httpData.action = "CreateTemp";
		httpData.addArgument("authCode", Utility.ticket.AuthCode);
		httpData.addArgument("wine", wine.toJson());
		// Photo id lists and copyWineId are sent only when they are non-empty or positive.
		if (photoIds != null && photoIds.length() > 0) {
			httpData.addArgument("photoIds", photoIds);
		}
		if(copyPhotoIds !=null && copyPhotoIds.length()>0){
			httpData.addArgument("copyPhotoIds", copyPhotoIds);
		}
		if (copyWineId > 0) {
			httpData.addArgument("copyWineId", copyWineId);
		}
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			public void OnPostExecute(ResponsePacket httpPacket) {
				if (httpPacket.Error != null) {
					// 有错误
					Utility.cancelWaitDialog();
					prsHeader.setVisibility(View.GONE);
					Utility.showToast(WineAdd.this, httpPacket.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.cancelWaitDialog();
					// 解析
					int wineId = Integer.valueOf(httpPacket.ResponseHTML);

					wine.WineId = wineId;
					wine.Status = Wine.STATUS_WIKI;
					wine.Creator = Utility.ticket.UserId;
					wine.Photos = new ArrayList<Photo>();

					Utility.showToast(WineAdd.this, R.string.wineadd_success, Toast.LENGTH_LONG);

					// Gallery photos with positive ids are moved to the new wine and copied into
					// the wine handed on, so the detail screen starts with them.
					if (adapter != null) {
						for (int i = 0; i < adapter.getAllItem().size(); i++) {
							Photo photo = adapter.getAllItem().get(i);
							if (photo.PhotoId != null && photo.PhotoId > 0) {
								photo.WineId = wineId;
								wine.Photos.add(photo);
							}
						}
					}
					// 进入简介详情页面
					Intent intent = new Intent(WineAdd.this, WineInfoTabs.class);
					// The detail screen receives the wine as JSON, and this form then closes.
					intent.putExtra("WineJson", wine.toJson());
					startActivity(intent);
					finish();
				}
			}
		});
		taskRequest.execute(httpData);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key asks for confirmation only while the name field has text; otherwise the
		// default handling applies.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && txtName.getText().length() > 0) {
			Utility.showConfirmDialog(this, getString(R.string.wineadd_quit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Any request still running is cancelled so its callback does not act on a destroyed
		// screen. The service is unbound only if the bind succeeded, and failures while unbinding
		// are only logged.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		if (taskRequestWine != null && taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestWine.cancel(true);
		}

		// 解绑定daemonService
		if (serviceBound) {
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

}
