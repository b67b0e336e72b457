/*
 * Shows one cellar entry for a wine and vintage year. It reads the cellar id, wine id and year
 * from the launching intent, then starts two independent background requests: one for the wine
 * with its vintages and photos, and one for the cellar record. Each response fills its own part of
 * the screen and appends its photos to the single gallery adapter that initView creates empty, so
 * initView must run before either response arrives. The parsed wine and cellar are shared fields,
 * and history saving, editing and cellar sharing act only once both are non-null. Buttons open the
 * wine page, the editor or a share flow, or close the screen, and an options-menu item deletes the
 * entry after confirmation.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.CangJiu;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.SpecialistAppraise;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//根据酒品ID、酒窖ID和年份显示酒窖详情
/*
 传入：WineId；CangJiuId ； （Year）
 显示图片+几个按钮：返回，编辑，查看酒品，分享
 */

public class CangJiuDetail extends Activity implements View.OnClickListener
{
	/**
	 * Url marker for a placeholder tile rather than a real photo; bindGallery and the gallery
	 * click handler both skip entries whose Url equals it.
	 */
	private static final String FLAG_ADD_PHOTO = "ADD";
	private Integer wineId; // 酒品ID
	/**
	 * Set to -1 by getParameters when the intent has no Year. bindView shows any value not above
	 * zero as NV and matches this value against Vintage.Year to pick the vintage.
	 */
	private Integer year; // 年份 ， NV-年份不明
	private Integer cangJiuId;
	
	private LinearLayout pnlWhenLoadWineInfo; // 加载酒品信息时随之显示的一个提示面板

	private LinearLayout pnlPhoto; // 图片面板
	
	private LinearLayout pnlWineInfo; // 酒品信息面板
	private LinearLayout pnlSpecialistAppraise; // 专家点评面板
	private LinearLayout pnlWhenSpecialistAppraiseEmpty; // 当没有专家点评时随之显示的一个提示面板

	private Wine wine;
	
	private TextView labTitle;
	private TextView labCountry;
	private TextView labNetWeight;
	
	private Button btnWineInfo;
	private Button btnBack; // 返回按钮
	private Button btnEdit; // 编辑按钮
	private ProgressBar prsHeader; // 进度条

	/**
	 * Writes the bar's value into the third child of the bar's parent, so it depends on that
	 * layout order. Progress counts half steps, e.g. progress 7 is shown as 3.5.
	 */
	RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener()
	{
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
		{
			ViewGroup vg = (ViewGroup) ratingBar.getParent();
			TextView labScore = (TextView) vg.getChildAt(2);
			labScore.setText(String.valueOf(ratingBar.getProgress() * 0.5));
		}
	};

	/**
	 * There is one task per request so each can be cancelled on its own; onDestroy cancels
	 * whichever is still running.
	 */
	private AsyncTaskRequestAPI taskRequestWine = null; // 数据访问
	private AsyncTaskRequestAPI taskRequestCangJiu = null; // 数据访问

	/**
	 * Created once by bindGallery. Both response handlers add to this same instance, so the
	 * gallery holds wine photos and cellar photos together, in arrival order.
	 */
	private WineGalleryAdapter adapter;
	
	private Gallery galleryView;
	/**
	 * Stays null until the cellar response parses, which keeps edit, cellar sharing and history
	 * saving inactive.
	 */
	private CangJiu cangjiu;

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Utility.println("onItemClickListener:"+position);
			// A placeholder tile does nothing on click. A real photo opens the browser with every
			// real photo in the gallery, not just the one clicked.
			Photo clickedPhoto = (Photo) parent.getAdapter().getItem(position);
			if (!clickedPhoto.Url.equals(FLAG_ADD_PHOTO))
			{
				ArrayList<String> urls = new ArrayList<String>();
				ArrayList<String> titles = new ArrayList<String>();
				ArrayList<Integer> ids = new ArrayList<Integer>();
				
				// Keeps only entries with a non-blank Url that is not the placeholder, building
				// three parallel lists whose indexes line up per photo.
				for (int i = 0; i < galleryView.getAdapter().getCount(); i++)
				{
					Photo p = (Photo) galleryView.getAdapter().getItem(i);
					if (p.Url != null && !p.Url.equals(FLAG_ADD_PHOTO) && p.Url.trim().length() > 0)
					{
						urls.add(p.Url);
						titles.add(p.Intro);
						ids.add(p.PhotoId);
					}
				}

				Context context = view.getContext();
				Intent intent = new Intent(context, PhotoBrowerActivity.class);
				
				intent.putExtra("FromType", 1);
				// The wine id is sent as the source id even when some of the photos came from the
				// cellar record.
				intent.putExtra("FromId", wineId.toString());

		      	intent.putExtra("Urls", urls);
		      	intent.putExtra("Titles", titles);
		      	intent.putExtra("Ids", ids);
		      	
		    	startActivity(intent);
			}
		}
	};

	/**
	 * Used only by submitDelete; onDestroy cancels it if it is running.
	 */
	AsyncTaskRequestAPI taskRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 获取关键参数
		if (!getParameters())
			return;

		// 初始化界面
		this.setContentView(R.layout.cangjiu_detail);
		// Must precede both loads, because it creates the adapter that their responses add photos
		// to.
		initView();

		// The two requests run concurrently and may finish in either order. Each binder calls
		// saveHistory, which acts only once both results are present.
		loadData();

		//获取酒窖详情
		loadCangJiu();
	}

	// 初始化界面
	private void initView()
	{
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		pnlPhoto = (LinearLayout) findViewById(R.id.pnlPhoto);

		pnlWhenLoadWineInfo = (LinearLayout) findViewById(R.id.pnlWhenLoadWineInfo);
		pnlWineInfo = (LinearLayout) findViewById(R.id.pnlWineInfo);
		labCountry = (TextView) findViewById(R.id.labCountry);
		labNetWeight = (TextView) findViewById(R.id.labNetWeight);
		
		btnWineInfo = (Button) findViewById(R.id.btnWineInfo);
		btnWineInfo.setOnClickListener(this);
		pnlSpecialistAppraise = (LinearLayout) findViewById(R.id.pnlSpecialistAppraise);
		pnlWhenSpecialistAppraiseEmpty = (LinearLayout) findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);
		Button btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		Button btnShareCJ = (Button) findViewById(R.id.btnShareCJ);
		btnShareCJ.setOnClickListener(this);

		galleryView = (Gallery) findViewById(R.id.galleryView);
		galleryView.setOnItemClickListener(onItemClickListener);
		bindGallery(new ArrayList<Photo>());
	}

	protected void onResume() {
		super.onResume();
		// 页面统计
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		// 页面统计
		MobclickAgent.onPause(this);
	}
	
	// 获取关键参数
	private boolean getParameters()
	{
		Intent it = this.getIntent();
		// Missing ids default to 0, which the check below rejects; a missing year defaults to -1,
		// which is not checked here.
		this.cangJiuId = it.getIntExtra("CangJiuId", 0);
		this.wineId = it.getIntExtra("WineId", 0);

		this.year = it.getIntExtra("Year", -1);

		// On a bad id, the dialog's OK button closes the screen. Returning false makes onCreate
		// stop before it sets the layout.
		if (this.wineId <= 0 || cangJiuId <= 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			return false;
		}

		return true;
	}

	// 填充数据显示界面
	private void loadData()
	{
		// A running earlier request is cancelled before a new task is made, since an AsyncTask
		// instance can execute only once.
		if (this.taskRequestWine != null && this.taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			this.taskRequestWine.cancel(true);
		}
		this.taskRequestWine = new AsyncTaskRequestAPI(this);

		// 等待面板显示，数据面板隐藏
		this.pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
		this.pnlWineInfo.setVisibility(View.GONE);
		this.pnlPhoto.setVisibility(View.GONE);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineService/";
		p.action = "GetWine";
		p.addArgument("authCode", Utility.ticket.AuthCode);
		// Names the properties the service should return; dotted paths select nested vintage,
		// appraisal and photo fields.
		p.addArgument("fields",
				"WineId,Name,EName,CNAlias,Barcode,Country,Type,Area,NetWeight,PicUrl,"
						+ "Vintages.Year,Vintages.Price,"
						+ "Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore,Vintages.Appraise.OverallScore,Vintages.Appraise.Comment,"
						+ "Photos.PhotoId,Photos.Url,Photos.Intro,Photos.UserId"
						);
		p.addArgument("WineId", wineId);

		this.taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener()
		{
			@Override
			public void OnPostExecute(ResponsePacket response)
			{
				// 如果有异常错误
				if (response.Error != null)
				{
					// On a service error the message is shown and OK closes the screen; the return
					// below skips hiding the loading panel.
					AlertDialog.Builder builder = new AlertDialog.Builder(CangJiuDetail.this);
					builder.setTitle(getString(R.string.alert_title));
					builder.setMessage(response.Error.Message);
					builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

					return;
				}

				pnlWhenLoadWineInfo.setVisibility(View.GONE);
				// A response that does not parse into a Wine gets the same parameter error and
				// close-on-OK dialog.
				Wine w = Wine.parseJson(response.ResponseHTML);
				if (w != null)
					bindView(w);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(CangJiuDetail.this);
					builder.setTitle(getString(R.string.alert_title));
					builder.setMessage(getString(R.string.alert_ParameterErr));
					builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		this.taskRequestWine.execute(p); // 执行数据加载操作
	}

	// 绑定数据至界面
	private void bindView(Wine pWine)
	{
		// Stored before the vintage check, so the wine is kept even if the lookup below fails.
		this.wine = pWine;
		int i;

		this.pnlWineInfo.setVisibility(View.VISIBLE);

		Vintage vi = null;
		// Picks the first vintage whose Year equals the requested year. For example, year 2010
		// against vintages 2008 and 2010 selects the second. Integer.equals compares values, not
		// boxed identity.
		for (i = 0; i < wine.Vintages.size(); i++)
		{
			if (year.equals(wine.Vintages.get(i).Year))
			{
				vi = wine.Vintages.get(i);
				break;
			}
		}

		// If the requested year is not among this wine's vintages, the parameter error is shown
		// and nothing else is filled in.
		if (vi == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			return;
		}

		((TextView) findViewById(R.id.labName)).setText(wine.Name);
		// A missing or empty English name shows a placeholder text instead.
		String s = (wine.EName != null && wine.EName.length() > 0) ? wine.EName : "暂无";
		((TextView) findViewById(R.id.labEName)).setText(s);
		// Aliases arrive as one '|'-separated string and are shown one per line, e.g. "A|B"
		// becomes two lines. With no alias string the label is hidden.
		if (wine.CNAliasString != null)
			((TextView) findViewById(R.id.labNameAlias)).setText(wine.CNAliasString.replace('|', '\n'));
		else
			((TextView) findViewById(R.id.labNameAlias)).setVisibility(View.GONE);

		// Area, Country, Type and NetWeight hold dictionary codes as strings, which are parsed to
		// int and looked up for display text. An absent area, or a lookup that returns null, falls
		// back to an unknown-area label.
		String area = null;
		if (wine.Area != null && wine.Area.length() > 0)
			area = Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area));
		area = (area == null) ? "未知产区" : area;
		// The label reads "country-area".
		labCountry.setText(Utility.getDictItemText(this, "Country", Integer.parseInt(wine.Country)) + "-" + area);
		((TextView) findViewById(R.id.labType)).setText(Utility.getDictItemText(this, "Type", Integer.parseInt(wine.Type)));
		((TextView) findViewById(R.id.labYear)).setText((year > 0) ? String.valueOf(year) : "NV");

		// trim makes a whitespace-only weight count as blank too.
		if (wine.NetWeight.trim().length() <= 0 ) wine.NetWeight = "0"; //避免发生转换出错
		labNetWeight.setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));
		// The price label is left unchanged when the vintage has no price.
		if (vi.Price != null) ((TextView) findViewById(R.id.labPrice)).setText(String.valueOf(vi.Price));

		// With an appraisal, the panel keeps the appraisal object as its tag, which the share
		// button reads back. Without one, the tag is not set and the empty-appraisal panel is
		// shown instead.
		if (vi.Appraise != null)
		{
			this.pnlSpecialistAppraise.setVisibility(View.VISIBLE);
			this.pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);
			this.pnlSpecialistAppraise.setTag(vi.Appraise);
			((RatingBar) findViewById(R.id.rtbRecommend)).setProgress(vi.Appraise.Recommend);
			((TextView) findViewById(R.id.labComment)).setText(vi.Appraise.Comment);
			((TextView) findViewById(R.id.labOverallScore)).setText(vi.Appraise.OverallScore.toString());

			// The date is used as epoch milliseconds through new Date(long), and it is written
			// only if the layout contains the date label.
			if (vi.Appraise.Date != null)
			{
				TextView labDate = (TextView) findViewById(R.id.labDate);
				if (labDate != null)
				{
					labDate.setText(Utility.formatDateTime(new Date(vi.Appraise.Date), "yyyy/MM/dd"));
					labDate.setVisibility(View.VISIBLE);
				}
			}
		} else
		{
			this.pnlSpecialistAppraise.setVisibility(View.GONE);
			this.pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
		}
		
		// Each wine photo is tagged with the wine id and appended to the shared adapter. The panel
		// is shown whenever the gallery holds photos from either response.
		if(wine.Photos != null){
			for (Photo p : wine.Photos)
			{
				p.WineId = wine.WineId;
				adapter.addItem(p);
			
			}
			adapter.notifyDataSetChanged();
		}
		
		if (adapter.getCount() > 0)
			pnlPhoto.setVisibility(View.VISIBLE);
		else
			pnlPhoto.setVisibility(View.GONE);

		// Called only after a full bind; it does nothing until the cellar record has also arrived.
		saveHistory();
	}

	// 绑定Gallery内容
	private void bindGallery(List<Photo> photos)
	{
		// Filters placeholder entries into a new list and builds a fresh adapter on it, replacing
		// the field. The only call is from initView, with an empty list.
		List<Photo> showPhotos = new ArrayList<Photo>();
		
		if (photos != null)
		{
			for(int i = 0; i < photos.size(); i ++)
			{
				if (!photos.get(i).Url.equals(FLAG_ADD_PHOTO)) showPhotos.add(photos.get(i));
			}
		}
		
		adapter = new WineGalleryAdapter(this, showPhotos, false);
		galleryView.setAdapter(adapter);
		// With two or more items the gallery starts at the middle, e.g. 5 items select index 2,
		// and 4 items also select index 2.
		if (adapter.getCount() > 1)
		{
			int i = adapter.getCount() / 2;
			galleryView.setSelection(i);
		}
	}

	//获取酒窖详情
	private void loadCangJiu()
	{
		// Same rule as in loadData: a running request is cancelled before a new single-use task is
		// made.
		if (taskRequestCangJiu != null && taskRequestCangJiu.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			taskRequestCangJiu.cancel(true);
		}
		taskRequestCangJiu = new AsyncTaskRequestAPI(this);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/CangJiuService/";
		p.action = "GetCangJiu";
		p.addArgument("authCode", Utility.ticket.AuthCode);
		p.addArgument("fields", "CangJiuId,WineId,Name,Num,Price,Year,"
				+ "BestDrinkBegin,BestDrinkEnd,"
				+ "Place,Note,"
				+ "CreateDate,"
				+ "Intro,"
				+ "Photos.PhotoId,Photos.Url,Photos.Intro" 		
				);
		p.addArgument("cangJiuId", cangJiuId);

		
		taskRequestCangJiu.setOnAsyncTaskListener(new OnAsyncTaskEventListener()
		{
			@Override
			public void OnPostExecute(ResponsePacket response)
			{
				// 如果有异常错误
				if (response.Error != null)
				{
					// Errors here only show a toast; the screen stays open with whatever the wine
					// request has filled in.
					Utility.showToast(CangJiuDetail.this, response.Error.Message, Toast.LENGTH_LONG);
					return;
				}

				// If parsing fails, cangjiu stays null, so edit, cellar sharing and history saving
				// remain inactive.
				cangjiu = CangJiu.parseJson(response.ResponseHTML);
				if (cangjiu != null)
				{
					bindCangJiuView();
				}
			}
		});

		taskRequestCangJiu.execute(p); // 执行数据加载操作
	}

	/**
	 * Fills the cellar labels from cangjiu, which the response handler has just checked is
	 * non-null.
	 */
	private void bindCangJiuView(){
		TextView labPlace = (TextView)  findViewById(R.id.labPlace);
		TextView labIntro = (TextView)  findViewById(R.id.labIntro);
		TextView labPrice1 = (TextView)  findViewById(R.id.labPrice1);
		TextView labNum = (TextView)  findViewById(R.id.labNum);
		TextView labBestDrink = (TextView)  findViewById(R.id.labBestDrink);
		TextView labCreateDate = (TextView)  findViewById(R.id.labCreateDate);
		TextView labNote = (TextView)  findViewById(R.id.labNote);

		labPlace.setText(cangjiu.Place);
		labIntro.setText(cangjiu.Intro);
		if (cangjiu.Price != null) labPrice1.setText(cangjiu.Price.toString());
		else labPrice1.setText("none");
		// The quantity gets an X prefix, e.g. 6 is shown as X6.
		labNum.setText("X" +cangjiu.Num.toString());
	
		// The best-drinking window is shown as "begin 至 end", e.g. 2015 至 2025.
		labBestDrink.setText(cangjiu.BestDrinkBegin.toString() + " 至 " + cangjiu.BestDrinkEnd.toString());
		// CreateDate is epoch milliseconds. The pattern pads the month to two digits but leaves
		// the day unpadded.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月d日");
		String s = formatter.format(new Date(cangjiu.CreateDate));
		labCreateDate.setText(s);
		labNote.setText(cangjiu.Note);
		
		// Cellar photos are tagged with the cellar id and appended after any wine photos that are
		// already in the adapter.
		if(cangjiu.Photos != null){
			for (Photo p : cangjiu.Photos)
			{
				p.CangJiuId = cangjiu.CangJiuId;
				adapter.addItem(p);
			}
			adapter.notifyDataSetChanged();
		}
		
		if (adapter.getCount() > 0)
			pnlPhoto.setVisibility(View.VISIBLE);
		else
			pnlPhoto.setVisibility(View.GONE);
		
		
		// Saves history if the wine response has already been bound; otherwise bindView's call
		// will do it later.
		saveHistory();
	}

	// History is saved once both the wine and the cellar responses have arrived, in either order.
	private void saveHistory()
	{
		if (cangjiu != null && wine != null)
		{
			// 正确获取酒品信息，即保存查看历史
			HistoryView hv = new HistoryView();
			hv.Type = HistoryView.HISTORY_TYPE_CANGJIUDETAIL;
			// Pars order is cellar id, wine id, year. The year is the requested one, and "-1"
			// stands for a missing Year, the same value getParameters uses.
			hv.Pars = new ArrayList<String>();
			hv.Pars.add(cangjiu.CangJiuId.toString());
			hv.Pars.add(wine.WineId.toString());
			hv.Pars.add(year.toString());
			hv.Title = wine.Name;
			hv.PicUrl = wine.PicUrl;
			// The time of viewing, in epoch milliseconds.
			hv.Created = (new Date()).getTime();
			Utility.setHistoryView(this, hv);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any of the three requests still running when the screen is destroyed.
		if (this.taskRequestWine != null && taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING))
		{ taskRequestWine.cancel(true); }
		if (this.taskRequestCangJiu != null && taskRequestCangJiu.getStatus().equals(AsyncTask.Status.RUNNING))
		{ taskRequestCangJiu.cancel(true); }
		if (this.taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
		{ taskRequest.cancel(true); }
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnEdit: //编辑
			// Editing needs both loaded objects, which are passed on as JSON. This screen then
			// finishes, so going back from the editor does not return here.
			if (cangjiu != null && wine != null) {
				Intent itEdit = new Intent(this, CangJiuEdit.class);
				itEdit.putExtra("WineJson", wine.toJson());
				itEdit.putExtra("CangJiuJson", cangjiu.toJson());
				startActivity(itEdit);
				finish();
			} else {
				Utility.showToast(CangJiuDetail.this, R.string.alert_waitForRead, Toast.LENGTH_SHORT);
			}
			break;
		case R.id.btnWineInfo: //查看酒品
			Intent intent = new Intent(this, WineInfoTabs.class);
			// Uses the ids from the intent, so this works before either response arrives.
			intent.putExtra("WineId", wineId);
			intent.putExtra("Year", year);
			startActivity(intent);
			break;
		case R.id.btnBack: //返回
		case R.id.btnCancel: 
			this.finish();
			break;
		case R.id.btnCreate:
			startActivity(new Intent(this, Search.class));
			this.finish();
			break;

		case R.id.btnShare: //分享专家点评
			// The tag is set only when bindView finds an appraisal, so sharing does nothing until
			// then.
			SpecialistAppraise appraise = (SpecialistAppraise) this.pnlSpecialistAppraise.getTag();
			if (this.wine != null && appraise != null)
				SharetoUtils.shareAppraise(this, this.wine.Name, this.wine.EName, this.wine.PicUrl,
						this.year, appraise, this.wineId);
			break;
		case R.id.btnShareCJ:
			// Cellar sharing uses the rendered country and weight label texts, so it reflects what
			// bindView displayed.
			if (this.wine != null && cangjiu != null) {
				SharetoUtils.shareCangJiu(
						this,
						this.wine.Name, this.wine.EName, this.wine.PicUrl, year, wine,
						labCountry.getText().toString(),
						labNetWeight.getText().toString(),
						cangjiu.Intro,
						cangJiuId						
						);
			}
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, which onOptionsItemSelected matches.
		MenuItem item1 = menu.add(0, R.string.btn_delete, 1, R.string.btn_delete);
		item1.setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.btn_delete:
			Utility.showConfirmDialog(this, this.getString(R.string.cangjiuedit_delete_msg),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitDelete(cangJiuId);
						}
					}, null);
			break;
		}
		// Reports every selected item as handled.
		return true;
	}

	/**
	 * Deletes the cellar entry on the server behind a wait dialog tied to the task; the dialog is
	 * dismissed whatever the result.
	 */
	private void submitDelete(int pCangJiuId) {
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, this.taskRequest);

		RequestPacket p = new RequestPacket();
		p.servicePath = "/CangJiuService/";
		p.action = "Delete";
		p.addArgument("authCode", Utility.ticket.AuthCode);
		p.addArgument("cangJiuId", pCangJiuId);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				Utility.cancelWaitDialog();
				// 如果有异常错误
				if (response.Error != null) {
					Utility.showToast(CangJiuDetail.this, response.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(CangJiuDetail.this, R.string.cangjiuedit_delete_success, Toast.LENGTH_LONG);
					// On success the screen closes and the cellar list is flagged to reload when
					// shown again.
					CangJiuDetail.this.finish();
					CangJiuList.requestRefresh = true;
					Utility.cangJiuTagSet = null; // the filter screen fetches the changed tags
				}
			}
		});
		taskRequest.execute(p); // 执行信息提交操作
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result on to the share API, which handles the results of share
		// flows started from this screen.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
