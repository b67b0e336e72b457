/*
 * Shows one wine appraisal in a dialog and lets a logged-in viewer follow or unfollow its author,
 * or open the author's detail screen. onCreate sets the layout, initView looks up the widgets,
 * bindData fills them from appraise, and for a logged-in user checkAttention asks the server
 * whether the author is already followed. checkAttention, attention and cancelAttention all share
 * the taskAttention field, so starting one cancels another that is still running. loadDaren uses
 * its own taskDaren. Each request goes to the WineAppraiseService path and sends the author's id
 * as both userId and appraiserId.
 */
package com.quanerix.mywine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.entity.WineAppraiser;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.Date;

public class PingJiuViewDialog extends AlertDialog implements android.view.View.OnClickListener {

	private Context context = null;

	/**
	 * The appraisal being shown. bindData and every click handler read it, so it must be set
	 * before onCreate runs. Only the two-argument constructor sets it.
	 */
	private WineAppraise appraise;

	/**
	 * Current request tasks. They are kept so that a new request of the same kind can cancel one
	 * that is still running.
	 */
	private AsyncTaskRequestAPI taskDaren;
	private AsyncTaskRequestAPI taskAttention;

	private TextView labTitle;
	private TextView labOverallScore;
	private RatingBar rtbMyRecommend;
	private TextView labMyRecommend;
	private TextView labComment;
	private TextView labPrice;
	private TextView labPriceUnit;
	private TextView labDate;
	private Button btnCancel;

	private LinearLayout pnlButtonBar;
	private Button btnGJ;
	private Button btnCancelGJ;
	private Button btnDetail;

	public PingJiuViewDialog(Context context) {
		super(context);
		this.context = context;
	}

	public PingJiuViewDialog(Context context, WineAppraise appraise) {
		super(context);

		this.context = context;
		this.appraise = appraise;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initView, because its findViewById calls look up views
		// inside it.
		setContentView(R.layout.dialog_pingjiu_view);

		initView();

		bindData();

		// The follow buttons apply only to a logged-in user. Otherwise both are hidden and no
		// check request is sent.
		if (Utility.isLogin()) {
			checkAttention();
		} else {
			btnGJ.setVisibility(View.GONE);
			btnCancelGJ.setVisibility(View.GONE);
		}
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		labOverallScore = (TextView) findViewById(R.id.labOverallScore);
		rtbMyRecommend = (RatingBar) findViewById(R.id.rtbMyRecommend);
		labMyRecommend = (TextView) findViewById(R.id.labMyRecommend);
		labComment = (TextView) findViewById(R.id.labComment);
		labPrice = (TextView) findViewById(R.id.labPrice);
		labPriceUnit = (TextView) findViewById(R.id.labPriceUnit);
		labDate = (TextView) findViewById(R.id.labDate);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		pnlButtonBar = (LinearLayout) findViewById(R.id.pnlButtonBar);

		btnGJ = (Button) findViewById(R.id.btnGJ);
		btnGJ.setOnClickListener(this);

		btnCancelGJ = (Button) findViewById(R.id.btnCancelGJ);
		btnCancelGJ.setOnClickListener(this);

		btnDetail = (Button) findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(this);
	}

	private void bindData() {
		// The title's text from the layout is used as the format template and filled with the
		// author's nick. Calling bindData a second time would format a title that is already
		// filled.
		labTitle.setText(Utility.format(labTitle.getText().toString(), appraise.UserNick));
		labOverallScore.setText(appraise.OverallScore.toString());
		// A null Recommend shows as an empty bar. The label shows half the bar's progress:
		// Recommend 7 gives progress 7 and the text 3.5.
		rtbMyRecommend.setProgress(appraise.Recommend == null ? 0 : appraise.Recommend.intValue());
		labMyRecommend.setText(String.valueOf(rtbMyRecommend.getProgress() * 0.5));
		labComment.setText(appraise.Comment);

		// Only a positive price is shown, together with its unit. A null or zero price shows a
		// fixed placeholder text and hides the unit.
		if (appraise.Price != null && appraise.Price.intValue() > 0) {
			labPrice.setText(appraise.Price.toString());
			labPriceUnit.setVisibility(View.VISIBLE);
		} else {
			labPrice.setText("未提供");
			labPriceUnit.setVisibility(View.GONE);
		}

		if (appraise.ModifiedTime != null) {
			// ModifiedTime is taken as epoch milliseconds and shown as year-month-day only.
			labDate.setText(Utility.formatDateTime(new Date(appraise.ModifiedTime.longValue()), "yyyy-MM-dd"));
		} else {
			labDate.setText(null);
		}

		// Viewers looking at their own appraisal get no button bar, so they cannot follow
		// themselves or open their own details from here.
		if (Utility.ticket != null && appraise.UserId.equals(Utility.ticket.UserId)) {
			pnlButtonBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGJ:
			attention(appraise.UserId);
			break;

		case R.id.btnCancelGJ:
			cancelAttention(appraise.UserId);
			break;

		case R.id.btnDetail:
			loadDaren(appraise.UserId);
			break;

		case R.id.btnCancel:
			cancel();
			break;
		}
	}

	/**
	 * Closes the dialog and does nothing else, the same as the cancel button.
	 */
	protected void apply() {
		cancel();
	}

	private void loadDaren(int appraiserId) {
		// Cancels a detail request that is still running, so that only the newest one goes on to
		// open a screen.
		if (taskDaren != null && taskDaren.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskDaren.cancel(true);
		}
		taskDaren = new AsyncTaskRequestAPI(context);
		Utility.showWaitDialog(context, R.string.alert_wait, taskDaren);

		RequestPacket param = new RequestPacket();

		param.servicePath = "/WineAppraiseService/";
		param.action = "GetWineAppraiser";
		param.addArgument("userId", appraiserId);
		param.addArgument("appraiserId", appraiserId);
		taskDaren.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {

				Utility.cancelWaitDialog();

				if (result.Error != null) {
					Utility.showToast(context, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					// On success the response body is parsed into the appraiser. It is passed as
					// JSON in the Appraiser extra to PingJiuDRDetail, and then this dialog closes.
					WineAppraiser appraiser = WineAppraiser.parseJson(result.ResponseHTML);

					Intent intent = new Intent(context, PingJiuDRDetail.class);
					intent.putExtra("Appraiser", appraiser.toJson());
					context.startActivity(intent);

					PingJiuViewDialog.this.cancel();
				}
			}

		});

		taskDaren.execute(param);
	}

	private void checkAttention() {
		if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		taskAttention = new AsyncTaskRequestAPI(context);
		// Both buttons stay hidden until the server answers. If the server returns an error, they
		// stay hidden.
		btnGJ.setVisibility(View.GONE);
		btnCancelGJ.setVisibility(View.GONE);

		RequestPacket param = new RequestPacket();

		param.servicePath = "/WineAppraiseService/";
		param.action = "CheckAttention";

		if (Utility.ticket != null) {
			param.addArgument("authCode", Utility.ticket.AuthCode);
		}
		param.addArgument("userId", appraise.UserId);
		param.addArgument("appraiserId", appraise.UserId);
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {

				if (result.Error == null) {
					// The response body is read as a number. Above zero means the author is
					// already followed, so only the unfollow button shows. Zero or less shows only
					// the follow button.
					if (Integer.valueOf(result.ResponseHTML) > 0) {
						btnGJ.setVisibility(View.GONE);
						btnCancelGJ.setVisibility(View.VISIBLE);
					} else {
						btnGJ.setVisibility(View.VISIBLE);
						btnCancelGJ.setVisibility(View.GONE);
					}
				}
			}

		});

		taskAttention.execute(param);
	}

	private void attention(int appraiserId) {
		if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		taskAttention = new AsyncTaskRequestAPI(context);
		Utility.showWaitDialog(context, R.string.alert_wait, taskAttention);

		RequestPacket param = new RequestPacket();

		param.servicePath = "/WineAppraiseService/";
		param.action = "Attention";

		if (Utility.ticket != null) {
			param.addArgument("authCode", Utility.ticket.AuthCode);
		}
		param.addArgument("userId", appraiserId);
		param.addArgument("appraiserId", appraiserId);
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {

				Utility.cancelWaitDialog();

				if (result.Error != null) {
					Utility.showToast(context, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					Utility.showToast(context, R.string.attention_success, Toast.LENGTH_LONG);
					// Switches to the unfollow button directly, without sending another check
					// request.
					btnGJ.setVisibility(View.GONE);
					btnCancelGJ.setVisibility(View.VISIBLE);
				}
			}

		});

		taskAttention.execute(param);
	}

	private void cancelAttention(int appraiserId) {
		if (taskAttention != null && taskAttention.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskAttention.cancel(true);
		}
		taskAttention = new AsyncTaskRequestAPI(context);
		Utility.showWaitDialog(context, R.string.alert_wait, taskAttention);
		// The unfollow button is hidden at once. If the request fails, it is shown again.
		btnCancelGJ.setVisibility(View.GONE);

		RequestPacket param = new RequestPacket();

		param.servicePath = "/WineAppraiseService/";
		param.action = "CancelAttention";

		if (Utility.ticket != null) {
			param.addArgument("authCode", Utility.ticket.AuthCode);
		}
		param.addArgument("appraiserId", appraiserId);
		param.addArgument("userId", appraiserId);
		taskAttention.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {

				Utility.cancelWaitDialog();

				if (result.Error != null) {
					Utility.showToast(context, result.Error.Message, Toast.LENGTH_LONG);
					btnCancelGJ.setVisibility(View.VISIBLE);
				} else {
					Utility.showToast(context, R.string.cancel_attention_success, Toast.LENGTH_LONG);
					// Success shows the follow button, the reverse of the success branch in
					// attention.
					btnGJ.setVisibility(View.VISIBLE);
					btnCancelGJ.setVisibility(View.GONE);
				}
			}

		});

		taskAttention.execute(param);
	}
}
