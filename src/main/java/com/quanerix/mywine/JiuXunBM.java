/*
 * Activity that shows the record passed in through intent extras, collects a participant's name,
 * count and contact details, and submits them to the server. Control runs from onCreate through
 * getParameters, then the Utility.checkLogin gate, then initView. The submit button goes through
 * checkData to submit, which sends a RequestPacket through AsyncTaskRequestAPI. After a successful
 * response, a record with a positive charge goes on to the WeChat prepay and pay calls in
 * PayGateway; a free record only shows a success dialog. Fields filled from the extras are shared
 * by the view setup, the count listener and the response callback.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.EditNumber;

public class JiuXunBM extends Activity implements View.OnClickListener {

	private Integer jiuXunId; 
	private Integer baomingId; 
	private String name;
	private String startTime;
	private String address;
	private Integer cityId;
	private Double chargesAmount;
	private TextView labName;
	private TextView labStartTime;
	private TextView labAddress;
	private EditText txtName;
	private EditNumber txtCount;
	private EditText txtMobile;
	private EditText txtOrganization;
	private EditText txtQQ;
	private EditText txtEmail;
	private TextView labMyBaoming;
	private LinearLayout pnlAmount;
	private TextView labAmount;
	private LinearLayout pnlPayAmount;
	private TextView labPayAmount;
	private LinearLayout pnlPayType;
	
	TextWatcher countTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private AsyncTaskRequestAPI	taskRequest = null;
	/**
	 * Replaced on every submit, after a still-running earlier submission is cancelled. onDestroy
	 * cancels it if it is still running.
	 */
	private AsyncTaskRequestAPI	taskSubmit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a positive JiuXunId, the layout is never set, and the error dialog from
		// getParameters closes the activity.
		if(!this.getParameters()) return;
		
		// Repacks the current extras under the same keys that getParameters reads, including
		// "JaomingId". When Utility.checkLogin returns false, onCreate stops before the layout is
		// set.
		Intent intent = new Intent(this, this.getClass());
		intent.putExtra("JiuXunId", this.jiuXunId);
		intent.putExtra("JaomingId", this.baomingId);
		intent.putExtra("Name", this.name);
		intent.putExtra("StartTime", this.startTime);
		intent.putExtra("Address", this.address);
		intent.putExtra("CityId", this.cityId);
		intent.putExtra("ChargesAmount", this.chargesAmount);
		if(!Utility.checkLogin(this, intent)) return;
		
		this.setContentView(R.layout.jiuxun_baoming);
		this.initView();
		
		// A charged record needs the WeChat payment API. Without it, the form is shown under a
		// dialog that closes the screen.
		if(this.chargesAmount > 0 && !this.isWXAppInstalledAndSupported()) {
			Utility.showMessageDialog(this, "报名此活动需要能过微信在线付款,请安装微信APP后在尝试报名", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		
		
	}

	/**
	 * Must run after getParameters, because it reads name, startTime, address, cityId, baomingId
	 * and chargesAmount.
	 */
	private void initView() {
		((Button)this.findViewById(R.id.btnBack)).setOnClickListener(this); //返回按钮
		
		this.labName = (TextView)this.findViewById(R.id.labName);
		this.labStartTime = (TextView)this.findViewById(R.id.labStartTime);
		this.labAddress = (TextView)this.findViewById(R.id.labAddress);
		this.labAddress.setOnClickListener(this);
		this.txtName = (EditText)this.findViewById(R.id.txtName);
		this.txtName.setText(Utility.ticket.RealName);
		this.txtCount = (EditNumber)this.findViewById(R.id.txtCount);
		// The count is limited to the range 1 to 100. Each change recomputes the total from
		// chargesAmount times the new value with Utility.arithMul and arithRound, then shows it
		// and keeps it as a Double tag.
		this.txtCount.setValueRange(1.0, 100.0);
		this.txtCount.addValueChangeListener(new EditNumber.IValueChangeListener(){
			@Override
			public void valueChange(EditNumber.ValueChangeEvent event) {
				Double payAmount = Utility.arithRound(Utility.arithMul(chargesAmount, event.getNewValue()), 2);
				
				labPayAmount.setText("￥"+ payAmount + "元");
				labPayAmount.setTag(payAmount);
			}
		});
		this.txtMobile = (EditText)this.findViewById(R.id.txtMobile);
		this.txtOrganization = (EditText)this.findViewById(R.id.txtOrganization);
		this.txtQQ = (EditText)this.findViewById(R.id.txtQQ);
		this.txtEmail = (EditText)this.findViewById(R.id.txtEmail);
		
		this.labMyBaoming = (TextView)this.findViewById(R.id.labMyBaoming);
		this.labMyBaoming.setOnClickListener(this);
		this.pnlAmount = (LinearLayout)this.findViewById(R.id.pnlAmount);
		this.labAmount = (TextView)this.findViewById(R.id.labAmount);
		
		this.pnlPayAmount = (LinearLayout)this.findViewById(R.id.pnlPayAmount);
		this.labPayAmount = (TextView)this.findViewById(R.id.labPayAmount);
		// Holds 0 until the first count change sets the real total.
		this.labPayAmount.setTag(0d);
		this.pnlPayType = (LinearLayout)this.findViewById(R.id.pnlPayType);
		
		this.labName.setText(name);
		this.labStartTime.setText(startTime);
		this.labAddress.setText(address);
		// The city id is kept on the label so that a click on the address can resolve it to a city
		// name.
		this.labAddress.setTag(cityId);
		// The link to JiuXunJoinList appears only when a positive JaomingId extra was passed.
		if(baomingId > 0) {
			this.labMyBaoming.setVisibility(View.VISIBLE);
		}else{
			this.labMyBaoming.setVisibility(View.GONE);
		}
		if(chargesAmount > 0) {
			this.pnlAmount.setVisibility(View.VISIBLE);
			this.pnlPayAmount.setVisibility(View.VISIBLE);
			this.pnlPayType.setVisibility(View.VISIBLE);
			
			this.labAmount.setText("￥"+ Utility.arithRound(chargesAmount, 2) + "元/每人");
		}else{
			this.pnlAmount.setVisibility(View.GONE);
			this.pnlPayAmount.setVisibility(View.GONE);
			this.pnlPayType.setVisibility(View.GONE);
		}
		
		((Button)this.findViewById(R.id.btnSubmit)).setOnClickListener(this);
		((Button)this.findViewById(R.id.btnCancel)).setOnClickListener(this);
		
		// Set after the value listener is attached, so any change event it raises fills
		// labPayAmount.
		this.txtCount.setInt(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the session to the Umeng analytics agent; onPause below closes it.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private boolean getParameters() {
		Intent intent = this.getIntent();
		// Missing numeric extras default to 0, and missing strings are null. Only jiuXunId is
		// validated.
		this.jiuXunId = intent.getIntExtra("JiuXunId", 0);
		this.baomingId = intent.getIntExtra("JaomingId", 0);
		this.name = intent.getStringExtra("Name");
		this.startTime = intent.getStringExtra("StartTime");
		this.address = intent.getStringExtra("Address");
		this.cityId = intent.getIntExtra("CityId", 0);
		this.chargesAmount = intent.getDoubleExtra("ChargesAmount", 0);
		
		if(this.jiuXunId <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels with interruption allowed, but only for tasks still in the RUNNING state.
		if(this.taskRequest != null && this.taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) this.taskRequest.cancel(true);
		if(this.taskSubmit != null && this.taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) this.taskSubmit.cancel(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
		case R.id.btnCancel:
			this.finish();
			break;
			
		case R.id.btnSubmit:
			// Only name and mobile are checked. Count comes from the numeric field, and the other
			// fields are sent as typed, even if empty.
			if(this.checkData()) {
				this.submit(txtName.getText().toString(), txtMobile.getText().toString(), txtCount.getInt(), txtOrganization.getText().toString(),
						txtQQ.getText().toString(), txtEmail.getText().toString());
			}
			break;
			
		case R.id.labMyBaoming:
			this.startActivity(new Intent(this, JiuXunJoinList.class));
			break;
			
		case R.id.labAddress:
			// Does nothing for an empty address. The query is the resolved city name, when there
			// is one, followed by the address, URL-encoded. The maps app's activity is tried
			// first, and the same URL goes to any ACTION_VIEW handler if that app is absent.
			if(this.labAddress.getText().length() > 0) {
				String city = null;
				if(this.labAddress.getTag() != null) city = Utility.getCityName(this, (Integer)this.labAddress.getTag());
				try {
			        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ Uri.encode((city != null ? city : "") + this.labAddress.getText())));
			        i.addFlags(0);
			        i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			        startActivity(i);
				}catch (ActivityNotFoundException ex) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+ Uri.encode((city != null ? city : "") + this.labAddress.getText())));
			        i.addFlags(0);
			        startActivity(i);
				}
			}
			break;
		}
	}

	/** 数据检查
	 * @return
	 */
	private boolean checkData() {
		// Checks run in order and stop at the first failure, which gets a red error message and
		// the focus.
		if(txtName.getText().length() <= 0) {
			txtName.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtName.requestFocus();
			return false;
		}
		
		if(txtMobile.getText().length() <= 0) {
			txtMobile.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtMobile.requestFocus();
			return false;
		}else if(!RegexUtil.isMatch("mobile", txtMobile.getText().toString())) {
			txtMobile.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_format), Color.RED));
			txtMobile.requestFocus();
			return false;
		}
		
		return true;
	}

	/** 提价报名
	 * @param name
	 * @param mobile
	 * @param count
	 * @param organization
	 * @param qq
	 * @param email
	 */
	private void submit(String name, String mobile, int count, String organization, String qq, String email) {
		if(this.taskSubmit != null && this.taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) this.taskSubmit.cancel(true);
		this.taskSubmit = new AsyncTaskRequestAPI(this);
		// The wait dialog is given the task, and the response callback dismisses it.
		Utility.showWaitDialog(this, R.string.alert_wait, this.taskSubmit);
		
		RequestPacket rp = new RequestPacket();
        rp.servicePath = "/NewsService/";
        rp.action = "JiuXunBaoming";
        // authCode is sent only with a login ticket, and baomingId only when it is positive.
        if(Utility.ticket != null) rp.addArgument("authCode", Utility.ticket.AuthCode);
        rp.addArgument("jiuxiuId", jiuXunId);
        if(baomingId > 0) rp.addArgument("baomingId", baomingId);
		rp.addArgument("name", name);
		rp.addArgument("mobile", mobile);
		rp.addArgument("count", count);
		rp.addArgument("organization", organization);
		rp.addArgument("qq", qq);
		rp.addArgument("email", email);
		
		this.taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){
			@Override
			public void OnPostExecute(ResponsePacket response) {
				Utility.cancelWaitDialog();
				// On a server error, a long toast shows the message and the form stays open for
				// another try.
				if(response.Error != null) {
					Utility.showToast(JiuXunBM.this, response.Error.Message, Toast.LENGTH_LONG );
				}else {
					// The total is recomputed from chargesAmount and the submitted count, not read
					// from labPayAmount's tag. It is sent in hundredths, truncated by the int
					// cast, and the response body serves as the order reference.
					Double payAmount = Utility.arithRound(Utility.arithMul(chargesAmount, count), 2);
					if(payAmount > 0){
						String payTotal = String.valueOf((int) Utility.arithMul(payAmount, 100));
						PayGateway.weixinPrepayId(response.ResponseHTML.toString(), "酒讯活动报名", payTotal, new OnWeixinPayListener(){
							@Override
							public void onPrepayIdResult(String prepayId, String orderInfo) {
								// An empty prepay id ends in a failure dialog that closes the
								// screen. Otherwise, payment starts with business data built from
								// type 1 and orderInfo.
								if(!TextUtils.isEmpty(prepayId)){
									PayGateway.weixinPay(JiuXunBM.this, prepayId, PayGateway.CreadPayBusinessData(1, orderInfo));
								}else{
									Utility.showMessageDialog(JiuXunBM.this, getString(R.string.jiuxiu_baoming_failed, "无法获取微信预支付交易会话标识"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									});
								}
							}
						});
					}else{
						// A free sign-up is complete once the server accepts it.
						Utility.showMessageDialog(JiuXunBM.this, getString(R.string.jiuxiu_baoming_success), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				}
			}
		});
		
		this.taskSubmit.execute(new RequestPacket[] { rp });
	}
	
	/** 检查是否安装微信
	 * @return
	 */
	private boolean isWXAppInstalledAndSupported() {
		// No app id is passed. Support needs an installed WeChat app whose API level is at least
		// the SDK's payment minimum.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

		if(msgApi.isWXAppInstalled() && msgApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
			return true;
		}
		
		return false;
	}
}
