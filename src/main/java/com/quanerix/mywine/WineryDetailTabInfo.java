/*
 * Shows the details of one winery, given by the integer "WineryId" extra, as a tab hosted by a
 * WineryDetailTabHost. onCreate checks the id, looks up the views, then loadData sends a
 * GetWineryInfo request through AsyncTaskRequestAPI. Its listener parses the JSON reply into
 * wineryInfo, and bindView fills each labeled row, hides rows whose value is empty, renders the
 * HTML intro with tappable images and saves a history entry. Later taps on address, phone,
 * website, email, picture and share read the values already bound into the rows. Each row panel is
 * expected to hold its value view at child index 1.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.GrapeInfo;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.WineryInfo;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.XMLReader;

public class WineryDetailTabInfo extends Activity implements View.OnClickListener {
	/**
	 * Hosting tab activity, used only to show and hide the header progress indicator; it is
	 * assigned in onCreate and must be set before loadData runs.
	 */
	private WineryDetailTabHost parent = null;

	/**
	 * Winery id from the intent; it is positive once getParameters has returned true.
	 */
	private Integer wineryId;
	/**
	 * Request in flight, kept so loadData and onDestroy can cancel a running one.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * Created in bindView only when the intro text is non-empty; it stays null otherwise.
	 */
	private HtmlHttpImageGetter htmlHttpImageGetter;
	private ImgTagHandler imgTagHandler;

	/**
	 * Shown while the request runs, while pnlWineryInfo is hidden; the listener swaps them back.
	 */
	private LinearLayout pnlWhenLoad;

	private LinearLayout pnlWineryInfo;
	private TextView labNameCN;
	private TextView labNameEN;
	private AutoImageView imgPic;
	/**
	 * Each of these row panels keeps its value TextView at child 1; pnlMajorVarieties instead
	 * keeps a LinearLayout there that receives one row per grape.
	 */
	private LinearLayout pnlOwner;
	private LinearLayout pnlCountryArea;
	private LinearLayout pnlGrade;
	private LinearLayout pnlVineyardArea;
	private LinearLayout pnlAverageAge;
	private LinearLayout pnlSoilType;
	private LinearLayout pnlPickingMethod;
	private LinearLayout pnlProduction;
	private LinearLayout pnlRedProportion;
	private LinearLayout pnlWhiteProportion;
	private LinearLayout pnlMajorVarieties;
	private LinearLayout pnlAddress;
	private LinearLayout pnlTel;
	private LinearLayout pnlFax;
	private LinearLayout pnlWebsite;
	private LinearLayout pnlEmail;
	private LinearLayout pnlReceptionHours;
	private TextView labContent;
	private Button btnShare;
	/**
	 * Stays null until a reply parses; the share button passes it as is.
	 */
	private WineryInfo wineryInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.winery_detail_tabinfo);

		// On a bad id the method returns before parent, views or request are set up, so nothing is
		// loaded; the dialog's OK button closes the activity.
		if (getParameters() == false) {
			return;
		}

		// The cast requires this activity to run inside a WineryDetailTabHost, and it must happen
		// before loadData, which uses parent right away.
		parent = (WineryDetailTabHost) getParent();

		initView();

		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a task in the RUNNING state is cancelled; a pending or finished task is left as is.
		if ((taskRequest != null)
				&& (taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))) {
			taskRequest.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is also forwarded to UMShareAPI after the normal handling.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	private boolean getParameters() {
		// A missing extra gives the default 0, so it fails the check below just as a negative id
		// does; for example WineryId=57 passes and the method returns true.
		wineryId = getIntent().getIntExtra("WineryId", 0);

		if (wineryId <= 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.alert_title));
			alertDialog.setMessage(getString(R.string.alert_ParameterErr));
			alertDialog.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDialog.create().show();

			return false;
		}

		return true;
	}

	private void initView() {
		pnlWhenLoad = (LinearLayout) findViewById(R.id.pnlWhenLoad);
		pnlWineryInfo = (LinearLayout) findViewById(R.id.pnlWineryInfo);

		labNameCN = (TextView) findViewById(R.id.labNameCN);
		labNameEN = (TextView) findViewById(R.id.labNameEN);
		imgPic = (AutoImageView) findViewById(R.id.imgPic);
		pnlOwner = (LinearLayout) findViewById(R.id.pnlOwner);
		pnlCountryArea = (LinearLayout) findViewById(R.id.pnlCountryArea);
		pnlGrade = (LinearLayout) findViewById(R.id.pnlGrade);
		pnlVineyardArea = (LinearLayout) findViewById(R.id.pnlVineyardArea);
		pnlAverageAge = (LinearLayout) findViewById(R.id.pnlAverageAge);
		pnlSoilType = (LinearLayout) findViewById(R.id.pnlSoilType);
		pnlPickingMethod = (LinearLayout) findViewById(R.id.pnlPickingMethod);
		pnlProduction = (LinearLayout) findViewById(R.id.pnlProduction);
		pnlRedProportion = (LinearLayout) findViewById(R.id.pnlRedProportion);
		pnlWhiteProportion = (LinearLayout) findViewById(R.id.pnlWhiteProportion);
		pnlMajorVarieties = (LinearLayout) findViewById(R.id.pnlMajorVarieties);
		pnlAddress = (LinearLayout) findViewById(R.id.pnlAddress);
		// Only these four rows and the share button use this activity as click listener; imgPic is
		// wired later in bindView, and only when it has a URL.
		pnlAddress.setOnClickListener(this);
		pnlTel = (LinearLayout) findViewById(R.id.pnlTel);
		pnlTel.setOnClickListener(this);
		pnlFax = (LinearLayout) findViewById(R.id.pnlFax);
		pnlWebsite = (LinearLayout) findViewById(R.id.pnlWebsite);
		pnlWebsite.setOnClickListener(this);
		pnlEmail = (LinearLayout) findViewById(R.id.pnlEmail);
		pnlEmail.setOnClickListener(this);
		pnlReceptionHours = (LinearLayout) findViewById(R.id.pnlReceptionHours);
		labContent = (TextView) findViewById(R.id.labContent);

		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
	}

	private void loadData() {
		// A task instance can execute only once, so each call cancels a still-running earlier task
		// and creates a new one.
		if ((taskRequest != null)
				&& (taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))) {
			taskRequest.cancel(true);
		}

		taskRequest = new AsyncTaskRequestAPI(this);

		// Loading state: header progress and placeholder shown, details hidden until the listener
		// runs.
		parent.setHeaderProgressVisibility(View.VISIBLE);
		pnlWhenLoad.setVisibility(View.VISIBLE);
		pnlWineryInfo.setVisibility(View.GONE);

		RequestPacket packet = new RequestPacket();

		// servicePath and action together pick the remote call; authCode is added only when a
		// login ticket exists.
		packet.servicePath = "/NewsService/";
		packet.action = "GetWineryInfo";

		// AuthCode
		if (null != Utility.ticket) {
			packet.addArgument("authCode", Utility.ticket.AuthCode);
		}

		// 酒庄编号
		packet.addArgument("id", wineryId.toString());

		// The first three lines run on every outcome, so the loading state is always cleared
		// before any dialog or binding.
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				parent.setHeaderProgressVisibility(View.GONE);
				pnlWhenLoad.setVisibility(View.GONE);
				pnlWineryInfo.setVisibility(View.VISIBLE);

				// A server error shows its message; pressing OK closes the activity, so no partial
				// detail stays on screen.
				if (response.Error != null) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							WineryDetailTabInfo.this);
					alertDialog.setTitle(getString(R.string.alert_title));
					alertDialog.setMessage(response.Error.Message);
					alertDialog.setNeutralButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					alertDialog.create().show();
				} else {
					// A null result means the body could not be turned into a WineryInfo, which is
					// reported with the parameter-error text.
					wineryInfo = WineryInfo.parseJson(response.ResponseHTML);

					if (wineryInfo != null) {
						bindView();
					} else {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								WineryDetailTabInfo.this);
						alertDialog.setTitle(getString(R.string.alert_title));
						alertDialog.setMessage(getString(R.string.alert_ParameterErr));
						alertDialog.setNeutralButton(getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						alertDialog.create().show();
					}
				}
			}
		});

		taskRequest.execute(packet);
	}

	/**
	 * Each optional field is either written into child 1 of its row or the row is hidden; rows are
	 * never made visible again and grape rows are appended, so this relies on running once per
	 * loaded winery.
	 */
	private void bindView() {
		pnlWineryInfo.setVisibility(View.VISIBLE);

		labNameCN.setText(wineryInfo.NameCN);
		labNameEN.setText(wineryInfo.NameEN);
		// Only values beginning with "http" (which includes https) are loaded; anything else hides
		// the picture, and it then gets no click listener.
		if ((wineryInfo.Pic != null) && (wineryInfo.Pic.startsWith("http"))){
			imgPic.setUrl(wineryInfo.Pic);
			imgPic.autoDownload();
			imgPic.setOnClickListener(this);
		} else {
			imgPic.setVisibility(View.GONE);
		}


		if ((wineryInfo.Owner != null) && (wineryInfo.Owner.length() > 0)) {
			TextView labOwner = (TextView) pnlOwner.getChildAt(1);
			labOwner.setText(wineryInfo.Owner);
		} else {
			pnlOwner.setVisibility(View.GONE);
		}

		if (((wineryInfo.CountryName != null) && (wineryInfo.CountryName.length() > 0))
				|| ((wineryInfo.AreaName != null) && (wineryInfo.AreaName.length() > 0))) {
			TextView labCountryArea = (TextView) pnlCountryArea.getChildAt(1);
			// Country and area are joined with one space, and a missing part becomes empty:
			// CountryName "France" with AreaName null gives "France " with a trailing space.
			labCountryArea.setText(((wineryInfo.CountryName != null) ? wineryInfo.CountryName : "")
					+ " " + ((wineryInfo.AreaName != null) ? wineryInfo.AreaName : ""));
		} else {
			pnlCountryArea.setVisibility(View.GONE);
		}

		if ((wineryInfo.Grade != null) && (wineryInfo.Grade.length() > 0)) {
			TextView labGrade = (TextView) pnlGrade.getChildAt(1);
			labGrade.setText(wineryInfo.Grade);
		} else {
			pnlGrade.setVisibility(View.GONE);
		}

		if ((wineryInfo.VineyardArea != null)
				&& (wineryInfo.VineyardArea.length() > 0)) {
			TextView labVineyardArea = (TextView) pnlVineyardArea.getChildAt(1);
			labVineyardArea.setText(wineryInfo.VineyardArea);
		} else {
			pnlVineyardArea.setVisibility(View.GONE);
		}

		if ((wineryInfo.AverageAge != null)
				&& (wineryInfo.AverageAge.length() > 0)) {
			TextView labAverageAge = (TextView) pnlAverageAge.getChildAt(1);
			labAverageAge.setText(wineryInfo.AverageAge);
		} else {
			pnlAverageAge.setVisibility(View.GONE);
		}

		if ((wineryInfo.SoilType != null) && (wineryInfo.SoilType.length() > 0)) {
			TextView labSoilType = (TextView) pnlSoilType.getChildAt(1);
			labSoilType.setText(wineryInfo.SoilType);
		} else {
			pnlSoilType.setVisibility(View.GONE);
		}

		if ((wineryInfo.PickingMethod != null)
				&& (wineryInfo.PickingMethod.length() > 0)) {
			TextView labPickingMethod = (TextView) pnlPickingMethod.getChildAt(1);
			labPickingMethod.setText(wineryInfo.PickingMethod);
		} else {
			pnlPickingMethod.setVisibility(View.GONE);
		}

		if ((wineryInfo.Production != null)
				&& (wineryInfo.Production.length() > 0)) {
			TextView labProduction = (TextView) pnlProduction.getChildAt(1);
			labProduction.setText(wineryInfo.Production);
		} else {
			pnlProduction.setVisibility(View.GONE);
		}

		if ((wineryInfo.RedProportion != null)
				&& (wineryInfo.RedProportion.length() > 0)) {
			TextView labRedProportion = (TextView) pnlRedProportion.getChildAt(1);
			labRedProportion.setText(wineryInfo.RedProportion);
		} else {
			pnlRedProportion.setVisibility(View.GONE);
		}

		if ((wineryInfo.WhiteProportion != null)
				&& (wineryInfo.WhiteProportion.length() > 0)) {
			TextView labWhiteProportion = (TextView) pnlWhiteProportion
					.getChildAt(1);
			labWhiteProportion.setText(wineryInfo.WhiteProportion);
		} else {
			pnlWhiteProportion.setVisibility(View.GONE);
		}

		// 品种
		if (((wineryInfo.MajorVarietiesInfo != null) && (wineryInfo.MajorVarietiesInfo
				.size() > 0))
				|| ((wineryInfo.OtherVarietiesInfo != null) && (wineryInfo.OtherVarietiesInfo
				.size() > 0))) {
			// Major varieties are appended first, then other varieties, each as one row built by
			// creadGrapeItem; item.Id is dereferenced, so every item needs an id.
			LinearLayout pnlMV = (LinearLayout) pnlMajorVarieties.getChildAt(1);

			if (wineryInfo.MajorVarietiesInfo != null) {
				for (GrapeInfo item : wineryInfo.MajorVarietiesInfo) {
					LinearLayout pnlItem = creadGrapeItem(item.Id.toString(),
							item.Name);
					pnlMV.addView(pnlItem);
				}
			}

			if (wineryInfo.OtherVarietiesInfo != null) {
				for (GrapeInfo item : wineryInfo.OtherVarietiesInfo) {
					LinearLayout pnlItem = creadGrapeItem(item.Id.toString(),
							item.Name);
					pnlMV.addView(pnlItem);
				}
			}
		} else {
			pnlMajorVarieties.setVisibility(View.GONE);
		}

		if ((wineryInfo.Address != null) && (wineryInfo.Address.length() > 0)) {
			TextView labAddress = (TextView) pnlAddress.getChildAt(1);
			labAddress.setText(wineryInfo.Address);
		} else {
			pnlAddress.setVisibility(View.GONE);
		}

		if ((wineryInfo.Tel != null) && (wineryInfo.Tel.length() > 0)) {
			TextView labTel = (TextView) pnlTel.getChildAt(1);
			labTel.setText(wineryInfo.Tel);
		} else {
			pnlTel.setVisibility(View.GONE);
		}

		if ((wineryInfo.Fax != null) && (wineryInfo.Fax.length() > 0)) {
			TextView labFax = (TextView) pnlFax.getChildAt(1);
			labFax.setText(wineryInfo.Fax);
		} else {
			pnlFax.setVisibility(View.GONE);
		}

		if ((wineryInfo.Website != null) && (wineryInfo.Website.length() > 0)) {
			TextView labWebsite = (TextView) pnlWebsite.getChildAt(1);
			labWebsite.setText(wineryInfo.Website);
		} else {
			pnlWebsite.setVisibility(View.GONE);
		}

		if ((wineryInfo.Email != null) && (wineryInfo.Email.length() > 0)) {
			TextView labEmail = (TextView) pnlEmail.getChildAt(1);
			labEmail.setText(wineryInfo.Email);
		} else {
			pnlEmail.setVisibility(View.GONE);
		}

		if ((wineryInfo.ReceptionHours != null)
				&& (wineryInfo.ReceptionHours.length() > 0)) {
			TextView labReceptionHours = (TextView) pnlReceptionHours.getChildAt(1);
			labReceptionHours.setText(wineryInfo.ReceptionHours);
		} else {
			pnlReceptionHours.setVisibility(View.GONE);
		}

		if ((wineryInfo.Intro != null) && (wineryInfo.Intro.length() > 0)) {
			// The view's width is passed to the image getter as the limit for inline pictures.
			int maxWidth = Utility.getViewWidth(WineryDetailTabInfo.this, labContent);
			// Type 6 and the two names joined by a space are the same origin values the imgPic tap
			// passes to PhotoBrowerActivity.
			imgTagHandler = new ImgTagHandler(WineryDetailTabInfo.this, 6,
					wineryId.toString(), (wineryInfo.NameCN + " " + wineryInfo.NameEN));
			htmlHttpImageGetter = new HtmlHttpImageGetter(labContent, wineryInfo.Intro, maxWidth, imgTagHandler);

			// API 24 and later use the overload with FROM_HTML_MODE_COMPACT; older versions have
			// only the legacy overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				labContent.setText(Html.fromHtml(wineryInfo.Intro, Html.FROM_HTML_MODE_COMPACT, htmlHttpImageGetter, imgTagHandler));
			} else {
				labContent.setText(Html.fromHtml(wineryInfo.Intro, htmlHttpImageGetter, imgTagHandler));
			}
			// Without LinkMovementMethod, ClickableSpans such as links and ClickableImage would
			// not receive taps.
			labContent.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			labContent.setVisibility(View.GONE);
		}

		// 更新访问记录
		if (wineryInfo != null) {
			HistoryView hv = new HistoryView();
			hv.Type = HistoryView.HISTORY_TYPE_WINERYDETAIL;
			hv.Pars = new ArrayList<String>();
			hv.Pars.add(wineryInfo.Id.toString());
			hv.Title = wineryInfo.NameCN + " " + wineryInfo.NameEN;
			hv.PicUrl = wineryInfo.Pic;
			hv.Created = (new Date()).getTime();
			Utility.setHistoryView(WineryDetailTabInfo.this, hv);
		}
	}

	/**
	 * Builds one horizontal row: the title has weight 9 and takes the spare width, and the button
	 * wraps its content on the right. The row has a 5dp bottom margin and 5dp bottom padding.
	 */
	private LinearLayout creadGrapeItem(String id, String title) {
		LinearLayout pnlItem = new LinearLayout(this);
		LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsItem.setMargins(0, 0, 0, Utility.dip2px(this, 5));
		pnlItem.setLayoutParams(paramsItem);
		pnlItem.setPadding(0, 0, 0, Utility.dip2px(this, 5));

		TextView labTitle = new TextView(this);
		LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 9.0f);
		paramsTitle.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		labTitle.setLayoutParams(paramsTitle);
		labTitle.setTextSize(14);
		labTitle.setTextColor(getResources().getColor(R.color.font_black));
		labTitle.setText(title);
		pnlItem.addView(labTitle);

		Button btnGrape = new Button(this);

		int buttonWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		int buttonHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		btnGrape.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth,
				buttonHeight));

		btnGrape.setPadding(0, 0, 0, 0);

		Drawable drawableImg = getResources().getDrawable(R.drawable.btn_other_year);
		btnGrape.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableImg, null);
		btnGrape.setCompoundDrawablePadding(Utility.dip2px(this, 5));
		// A null background leaves only the text and the right-hand icon, so it looks like a link.
		btnGrape.setBackground(null);
		btnGrape.setTextSize(14);
		btnGrape.setTextColor(getResources().getColor(R.color.font_gray1));
		btnGrape.setText("品种资料");
		// The id travels as a string tag and is parsed back on click: id 12 becomes tag "12",
		// which is sent as grapeId 12.
		btnGrape.setTag(id);
		btnGrape.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WineryDetailTabInfo.this, GrapeDetail.class);
				intent.putExtra("grapeId", Integer.parseInt(v.getTag().toString()));
				startActivity(intent);
			}
		});
		pnlItem.addView(btnGrape);

		return pnlItem;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pnlAddress:
				String address = ((TextView)pnlAddress.getChildAt(1)).getText().toString();
				if ((address != null) && (address.length() > 0)) {
					try {
						// A maps URL is built from the URL-encoded address; the first try targets
						// a specific maps activity by class name.
						Intent map = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + Uri.encode(address)));
						map.addFlags(0);
						map.setClassName("com.google.android.apps.maps",
								"com.google.android.maps.MapsActivity");
						startActivity(map);
					} catch (ActivityNotFoundException e) {
						Intent maps = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + Uri.encode(address)));
						maps.addFlags(0);
						startActivity(maps);
					}
				}
				break;

			case R.id.pnlEmail:
				String mail = ((TextView) pnlEmail.getChildAt(1)).getText().toString();

				if ((mail != null) && (mail.length() > 0)) {
					Uri uri = Uri.parse("mailto:" + mail);
					// ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and the
					// chooser is shown every time.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(Intent.createChooser(emailIntent, "请选择发送邮件的应用"));
				}
				break;

			case R.id.pnlTel:
				String tel = ((TextView) pnlTel.getChildAt(1)).getText().toString();

				if ((tel != null) && (tel.length() > 0)) {
					// ACTION_DIAL only opens the dialer with the number filled in; nothing is
					// dialed.
					Intent dialIntent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + tel));
					startActivity(dialIntent);
				}
				break;

			case R.id.pnlWebsite:
				String website = ((TextView) pnlWebsite.getChildAt(1)).getText().toString();

				if ((website != null) && (website.length() > 0)) {
					if (!website.startsWith("http://") && !website.startsWith("https://")) {
						website = "http://" + website;
					}

					try {
						Intent webIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(website));
						webIntent.addFlags(0);
						startActivity(webIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case R.id.imgPic:
				// The photo browser gets one image: the loaded picture URL, the Chinese name as
				// title and the winery id, with origin type 6.
				ArrayList<String> Urls = new ArrayList<String>();
				ArrayList<String> Titles = new ArrayList<String>();
				ArrayList<Integer> Ids = new ArrayList<Integer>();
				Urls.add(imgPic.getUrl());
				Titles.add(labNameCN.getText().toString());
				Ids.add(wineryId);

				Intent intent = new Intent(this, PhotoBrowerActivity.class);
				intent.putExtra("FromType", 6);
				intent.putExtra("FromId", wineryId.toString());
				intent.putExtra("Urls", Urls);
				intent.putExtra("Titles", Titles);
				intent.putExtra("Ids", Ids);
				startActivity(intent);
				break;

			case R.id.btnShare:
				// Before a reply has parsed, wineryInfo is still null when passed here.
				SharetoUtils.shareWineryInfo(this, wineryInfo);
				break;
		}
	}

	/**
	 * When Html reports an "img" tag (case-insensitive, on both opening and closing calls), this
	 * puts a ClickableImage over the same last character that holds the ImageSpan. It needs output
	 * to be non-empty and an ImageSpan to cover that last character, or images[0] fails.
	 */
	private class ImgTagHandler implements Html.TagHandler {
		private Context context;
		private int fromType = 0;
		private String fromId = "0";
		private String imgTitle = "";

		public ImgTagHandler(Context c, int type, String id, String title) {
			context = c;
			fromType = type;
			fromId = id;
			imgTitle = title;
		}

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.toLowerCase().equals("img")) {
				int len = output.length();
				// The range len-1 to len is the single placeholder character Html uses for an
				// image.
				ImageSpan[] images = output.getSpans(len-1, len, ImageSpan.class);
				String imgURL = images[0].getSource();
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
				// either edge.
				output.setSpan(new ClickableImage(context, fromType, fromId, 0, imgTitle, imgURL), len-1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Tappable overlay for one inline image, which opens the photo browser with just that image;
	 * the handler above always passes 0 as imgId.
	 */
	private class ClickableImage extends ClickableSpan {
		private Context context;
		private int fromType = 0;
		private String fromId = "0";
		private int imgId = 0;
		private String imgTitle = "";
		private String imgURL = "";

		public ClickableImage(Context c, int type, String id, int img_id,
							  String img_title, String img_url) {
			context = c;
			fromType = type;
			fromId = id;
			imgId = img_id;
			imgTitle = img_title;
			imgURL = img_url;
		}

		@Override
		public void onClick(View widget) {
			// A null context or URL makes the tap do nothing.
			if ((context != null) && (imgURL != null)) {
				ArrayList<String> Urls = new ArrayList<String>();
				ArrayList<String> Titles = new ArrayList<String>();
				ArrayList<Integer> Ids = new ArrayList<Integer>();
				Urls.add(imgURL);
				Titles.add(imgTitle);
				Ids.add(imgId);

				Intent intent = new Intent(context, PhotoBrowerActivity.class);
				intent.putExtra("FromType", fromType);
				intent.putExtra("FromId", fromId);
				intent.putExtra("Urls", Urls);
				intent.putExtra("Titles", Titles);
				intent.putExtra("Ids", Ids);
				// The launch goes through the outer activity's startActivity; context is only used
				// to build the Intent.
				startActivity(intent);
			}
		}
	}
}
