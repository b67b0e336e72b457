/*
 * Shows the details of one grape variety, chosen by the "grapeId" intent extra. onCreate checks
 * the id, inflates the layout and looks up the views, then loadData sends a GetGrapeInfo request
 * through an AsyncTaskRequestAPI. The request's listener either shows an error dialog that
 * finishes the activity, or parses the JSON into grapeInfo and calls bindView. bindView fills the
 * labels and starts the header picture download. It renders the HTML content with an image getter
 * and a tag handler that put a ClickableImage over inline images, so a tap opens
 * PhotoBrowerActivity, and it records a history entry. The taskRequest field is shared by
 * loadData, which replaces it, and onDestroy, which cancels it while it is running.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.GrapeInfo;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GrapeDetail extends Activity implements View.OnClickListener {

	/**
	 * Holds the current request. loadData cancels a running one before replacing it, and onDestroy
	 * cancels it, so a callback never outlives the request it belongs to.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * Null until a response parses successfully; bindView and the share button read it.
	 */
	private GrapeInfo grapeInfo = null;
	/**
	 * Boxed id read from the intent. Its toString form is sent as the request argument and as the
	 * photo browser's FromId.
	 */
	private Integer grapeId;

	private AutoImageView imgPic;
	private TextView labName;
	private TextView labType;
	private TextView labContent;
	private ProgressBar progHeader;
	private Button btnBack;
	private Button btnShare;
	private LinearLayout pnlGrapeInfo;

	/**
	 * Built in bindView only when Content is non-null, so both stay null for grapes without
	 * content.
	 */
	private ImgTagHandler imgTagHandler;
	private HtmlHttpImageGetter htmlHttpImageGetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a bad id, getParameters has already shown a dialog; returning here skips the layout
		// and loading, and the dialog's OK button finishes the activity.
		if (this.getParameters() == false) return;
		this.setContentView(R.layout.grape_detail);

		this.initView();
		this.loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a task that is still RUNNING is cancelled; cancel(true) also allows its worker
		// thread to be interrupted.
		if (taskRequest != null)
		{
			if (taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				taskRequest.cancel(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is also passed to the UMeng share API after the default handling.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}


	private boolean getParameters() {
		Intent intent = this.getIntent();
		// A missing extra reads as 0, so absent, zero or negative ids (e.g. -3) all show the
		// parameter error dialog and return false.
		grapeId = intent.getIntExtra("grapeId", 0);
		if (grapeId <= 0) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog
                    .setTitle(this.getString(R.string.alert_title))
                    .setMessage(this.getString(R.string.alert_ParameterErr))
                    .setNeutralButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create().show();

            return false;
		}
		return true;
	}
	private void initView() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar)findViewById(R.id.progHeader);

		pnlGrapeInfo = (LinearLayout) findViewById(R.id.pnlGrapeInfo);
		labName = (TextView) findViewById(R.id.labName);
		labType = (TextView) findViewById(R.id.labType);

		imgPic = (AutoImageView) findViewById(R.id.imgPic);

		labContent = (TextView) findViewById(R.id.labContent);

		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
	}
	private void loadData() {

		// Cancels an earlier request that is still running, so only the newest listener updates
		// the views.
		if (taskRequest != null)
		{
			if (taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				taskRequest.cancel(true);
			}
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		// The progress bar shows and the info panel stays hidden until the response arrives.
		progHeader.setVisibility(View.VISIBLE);
		pnlGrapeInfo.setVisibility(View.GONE);

		// Construct data
		RequestPacket rp = new RequestPacket();
		rp.servicePath = "/NewsService/";
		rp.action = "GetGrapeInfo";
		// authCode is sent only when a login ticket exists; otherwise the request carries just the
		// id.
		if (Utility.ticket != null) {
			rp.addArgument("authCode", Utility.ticket.AuthCode);
		}
		rp.addArgument("id", grapeId.toString());

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {

				// The progress bar is hidden on both the success path and the error path.
				progHeader.setVisibility(View.GONE);
				// The server's error message is shown, and OK closes the screen.
				if (response.Error != null) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(GrapeDetail.this);
					alertDialog
						.setTitle(GrapeDetail.this.getString(R.string.alert_title))
						.setMessage(response.Error.Message)
						.setNeutralButton(GrapeDetail.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GrapeDetail.this.finish();
							}
						})
						.create().show();
				} else {
					// A null parse result is treated like a bad parameter and shows the same
					// dialog as getParameters.
					grapeInfo = GrapeInfo.parseJson(response.ResponseHTML);
					if (grapeInfo != null)
					{
						bindView();
					}
					else
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(GrapeDetail.this);
						alertDialog
							.setTitle(GrapeDetail.this.getString(R.string.alert_title))
							.setMessage(GrapeDetail.this.getString(R.string.alert_ParameterErr))
							.setNeutralButton(GrapeDetail.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									GrapeDetail.this.finish();
								}
							})
							.create().show();
					}
				}
			}
		});
		// Runs only after the listener is attached, so OnPostExecute is in place when the result
		// is delivered.
		taskRequest.execute(rp);
	}

	private void bindView() {

		pnlGrapeInfo.setVisibility(View.VISIBLE);

		labName.setText(grapeInfo.Name);

        // Type codes 1 to 3 map to fixed labels; any other value hides the type label instead of
        // leaving it blank.
        switch (grapeInfo.Type)
        {
            case 1://红葡萄品种
                labType.setText("红葡萄品种");
                break;
            case 2://white
                labType.setText("白葡萄品种");
                break;
            case 3:
                labType.setText("染色葡萄品种");
                break;
            default:
                labType.setVisibility(View.GONE);
                break;
        }

		// Only values starting with "http" (http and https) are downloaded. The header image
		// becomes clickable only in this branch, so a missing picture never opens the browser.
		if (grapeInfo.Pic != null && grapeInfo.Pic.startsWith("http")) {
			imgPic.setUrl(grapeInfo.Pic);
			imgPic.autoDownload();
            imgPic.setOnClickListener(this);
		} else {
			imgPic.setVisibility(View.GONE);
		}

        //提取内容中的图片地址,全幅图片显示
        if (grapeInfo.Content != null) {

            // The measured content width is passed to the image getter together with the raw HTML.
            int viewWidth = Utility.getViewWidth(this, labContent);
            String grape_id = grapeId.toString();
            // FromType 5 and the grape id given here are copied by every ClickableImage into the
            // photo browser extras, the same values onClick uses for the header picture.
            imgTagHandler = new ImgTagHandler(this, 5, grape_id, grapeInfo.Name);
            htmlHttpImageGetter = new HtmlHttpImageGetter(labContent, grapeInfo.Content, viewWidth, imgTagHandler);

            int sdk_ver = android.os.Build.VERSION.SDK_INT;
            // On API 24 and later the overload with flags is used (compact mode); older versions
            // use the two-argument form. Both get the same getter and tag handler.
            if( sdk_ver >= 24){
                labContent.setText(Html.fromHtml(grapeInfo.Content, Html.FROM_HTML_MODE_COMPACT, htmlHttpImageGetter, imgTagHandler));
            }
            else{
                labContent.setText(Html.fromHtml(grapeInfo.Content,htmlHttpImageGetter, imgTagHandler));
            }
            // LinkMovementMethod is what routes taps to ClickableSpans such as ClickableImage;
            // without it the inline images would not respond.
            labContent.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Records the visit. Pars holds only the grape id, which HistoryList parses back into the
        // "grapeId" extra.
        if (this.grapeInfo != null) {
            HistoryView historyView = new HistoryView();
            historyView.Type = HistoryView.HISTORY_TYPE_GRAPEDETAIL;
            historyView.Pars = new ArrayList<String>();
            historyView.Pars.add(this.grapeInfo.Id.toString());
            historyView.Title = this.grapeInfo.Name;
            historyView.PicUrl = this.grapeInfo.Pic;
            // Stored as epoch milliseconds, which HistoryList formats for display.
            historyView.Created = (new java.util.Date()).getTime();
            Utility.setHistoryView(GrapeDetail.this, historyView);
        }
	}

	@Override
	public void onClick(View v) {

        switch (v.getId())
        {
            // The cancel and back buttons both close the screen.
            case R.id.btnCancel:
            case R.id.btnBack:
                this.finish();
                break;
            case R.id.btnShare:
	            SharetoUtils.shareGrapeInfo(this, grapeInfo);
                break;
            case R.id.imgPic:
                {
                    // Parallel single-element lists: url, title and id at index 0 describe the one
                    // picture sent to the browser.
                    ArrayList<String> urls = new ArrayList<>();
                    ArrayList<String> titles = new ArrayList<>();
                    ArrayList<Integer> ids = new ArrayList<>();

                    urls.add(imgPic.getUrl());
                    titles.add(labName.getText().toString());
                    ids.add(grapeId);

                    Intent i = new Intent(GrapeDetail.this, PhotoBrowerActivity.class);
                    i.putExtra("FromType", 5);
                    i.putExtra("FromId", grapeId.toString());
                    i.putExtra("Urls", urls);
                    i.putExtra("Titles", titles);
                    i.putExtra("Ids", ids);

                    startActivity(i);
                }
                break;
            default:
                break;
                }

	}
    /**
     * 可点击的图片，点击后打开图片浏览
     */
    private class ClickableImage extends ClickableSpan {

        private String imgURL;
        private Context context;
        private int fromType;
        private String fromId;
        private int imgId;
        private String imgTitle;
        /**
         * Captures everything the photo browser needs at span creation, because the span is
         * clicked long after parsing has finished.
         */
        public ClickableImage(Context context, int fromType, String fromId, int imgId, String imgTitle, String imgURL) {

            this.context = context;
            this.fromType = fromType;
            this.fromId = fromId;
            this.imgId = imgId;
            this.imgTitle = imgTitle;
            this.imgURL = imgURL;
        }

        @Override
        public void onClick(View v) {

            // A tap is ignored unless both a context and an image URL were captured.
            if (context != null && imgURL != null) {
                ArrayList<String> urls = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<Integer> ids = new ArrayList<>();

                urls.add(imgURL);
                titles.add(imgTitle);
                ids.add(imgId);

                Intent i = new Intent(context, PhotoBrowerActivity.class);
                i.putExtra("FromType", fromType);
                i.putExtra("FromId", fromId);
                i.putExtra("Urls", urls);
                i.putExtra("Titles", titles);
                i.putExtra("Ids", ids);

                GrapeDetail.this.startActivity(i);
            }
        }
    }

    /**
     * 实现Html.TagHandler接口来解析适配自定义的标签
     */
    private class ImgTagHandler implements Html.TagHandler {

        private Context context;
        private int fromType;
        private String fromId;
        private String imgTitle;

        public ImgTagHandler(Context context, int fromType, String fromId, String imgTitle) {

            this.context = context;
            this.fromType = fromType;
            this.fromId = fromId;
            this.imgTitle = imgTitle;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

            // Tag names are compared in lower case, so IMG and img are treated the same.
            if (tag.toLowerCase().equals("img")) {
                int len = output.length();
                // Looks for the ImageSpan on the last character of the output, the range where the
                // tag's image sits.
                ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
                String imgURL = images[0].getSource();

                // Lays the clickable span over the same single character. EXCLUSIVE_EXCLUSIVE
                // keeps text appended later outside the tap area, and every inline image gets
                // imgId 0.
                output.setSpan(new ClickableImage(context, fromType, fromId, 0, imgTitle, imgURL), len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
