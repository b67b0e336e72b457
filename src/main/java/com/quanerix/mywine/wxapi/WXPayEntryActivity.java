/*
 * Receives the WeChat payment response, then asks the app's server whether the paid business went
 * through, and shows a success or failure panel. onCreate and onNewIntent hand each incoming
 * intent to the WeChat API, which calls back into onResp. On success onResp sets a one-minute
 * deadline and starts getPayResult. Its request callback either fills the success panel, reposts
 * another poll one second later through pollHandler while the deadline lasts, or shows the failure
 * panel via setShowFailed. taskPayResult and pollHandler carry the pending poll, and onDestroy
 * stops both.
 */
package com.quanerix.mywine.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.quanerix.mywine.AsyncTaskRequestAPI;
import com.quanerix.mywine.JiuXunJoinList;
import com.quanerix.mywine.OnAsyncTaskEventListener;
import com.quanerix.mywine.PayGateway;
import com.quanerix.mywine.R;
import com.quanerix.mywine.Utility;
import com.quanerix.mywine.entity.PayBusinessResult;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.Date;
import java.util.Map;

public class WXPayEntryActivity extends Activity  implements IWXAPIEventHandler {
	
	/**
	 * Application id passed to WXAPIFactory in onCreate.
	 */
	public final static String WX_APP_ID="YOUR_WX_APP_ID";
	private IWXAPI api;
	private Button btnBack,btnSubmit;
	private LinearLayout pnlResultSuccess,pnlResultFailed,pnlSubmit;
	private TextView labResult,labPayAmount,labBusiness,labError;
    /**
     * Latest poll request; each poll replaces it, cancelling the previous one first if it is still
     * running.
     */
    private AsyncTaskRequestAPI taskPayResult=null;
    /**
     * Set once, when ERR_OK arrives, so later polls compare against the same deadline and do not
     * extend it.
     */
    private Date getPayResultTimeout;
    /**
     * Created with the activity, so its delayed polls run on the thread that built the activity
     * and can touch the views.
     */
    private final Handler pollHandler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_pay_result);

        api = WXAPIFactory.createWXAPI(this,  WX_APP_ID);
        // handleIntent dispatches to onReq or onResp; views are only bound later, inside onResp.
        api.handleIntent(getIntent(), this);
    }

	/**
	 * The back button's listener is fixed here, while btnSubmit gets its text and listener only
	 * once a result is shown.
	 */
	private void initView()
	{
		pnlResultSuccess=(LinearLayout)findViewById(R.id.pnlResultSuccess);
		pnlResultFailed=(LinearLayout)findViewById(R.id.pnlResultFailed);
		pnlSubmit=(LinearLayout)findViewById(R.id.pnlSubmit);
		labResult=(TextView)findViewById(R.id.labResult);
		labBusiness=(TextView)findViewById(R.id.labBusiness);
		labPayAmount=(TextView)findViewById(R.id.labPayAmount);
		labError=(TextView)findViewById(R.id.labError);
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(gobackClickListener);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Makes getIntent return the newest intent when an already running instance is reused.
	    setIntent(intent);
	    api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Utility.println("WXPayEventProcessor req");
	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// Stops a pending or scheduled poll so its callback does not update views of a destroyed activity.
    	if (this.taskPayResult!=null && this.taskPayResult.getStatus().equals(AsyncTask.Status.RUNNING)) this.taskPayResult.cancel(true);
    	// A null token removes every queued poll Runnable, not just one.
    	pollHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResp(BaseResp resp) {
		Utility.println("onPayFinish, errCode = " + resp.errCode);
		this.initView();
		Utility.showWaitDialog(this, R.string.alert_wait);

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayResp payResp = (PayResp)resp;
			String prepayid=payResp.prepayId;
			// These defaults are sent to the server when extData yields no map.
			int business=0;
			String tradeNo =null;
			Map<String,String> payResult= PayGateway.SplitPayBusinessData(payResp.extData);
			if (payResult!=null) {
				// When a map is returned, its business entry must parse as an int, or parseInt
				// throws.
				business = Integer.parseInt(payResult.get("business"));
				tradeNo=payResult.get("outTradeNo");
			}
			switch (resp.errCode){
				case BaseResp.ErrCode.ERR_OK:
					// Deadline is now plus 60 × 1000 = 60000 ms; a payment made at 12:00:00 stops
					// polling after 12:01:00.
					this.getPayResultTimeout=new Date(new Date().getTime()+60*1000);
					this.getPayResult(business,tradeNo);
					return;
				// A cancelled payment closes the screen without showing any panel.
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					Utility.cancelWaitDialog();
					this.finish();
					return;
				case BaseResp.ErrCode.ERR_COMM:
					Utility.cancelWaitDialog();
					this.setShowFailed("支付失败",payResp.errStr);
					return;
				// Other codes return with the wait dialog still showing and no panel visible.
				default:
					return;
			}
		}
	}
	
	private void getPayResult(int business,String tradeNo)
	{
		// Keeps at most one request in flight when polls overlap.
		if (taskPayResult!=null && taskPayResult.getStatus().equals(AsyncTask.Status.RUNNING)) taskPayResult.cancel(true);
        taskPayResult = new AsyncTaskRequestAPI(this);
        
        RequestPacket packet=new RequestPacket();
        packet.servicePath = "/SystemService/";
        packet.action = "GetPayBusinessResult";
    	// authCode is added only when a login ticket exists.
    	if (Utility.ticket!=null) packet.addArgument("authCode", Utility.ticket.AuthCode);
    	packet.addArgument("business",String.valueOf(business));
    	packet.addArgument("tradeNo",tradeNo);
        taskPayResult.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
                public void OnPostExecute(ResponsePacket response) {
                	// A transport or server error ends polling at once, with no retry.
                	if (response.Error != null) {
                		Utility.cancelWaitDialog();
                		setShowFailed("获取支付结果错误",response.Error.Message);
                	}
                	else {
                		final PayBusinessResult payResult=PayBusinessResult.parseJson(response.ResponseHTML);
                		if (payResult.PaySuccess) {
                			Utility.cancelWaitDialog();
            				pnlResultSuccess.setVisibility(View.VISIBLE);
            				pnlSubmit.setVisibility(View.VISIBLE);
            				labResult.setText("支付成功");
            				labResult.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wxpay_success, 0, 0, 0);
            				// Only business 1 gets a description; for any other value labBusiness
            				// keeps its layout text.
            				if (payResult.Business.intValue()==1) labBusiness.setText("酒讯活动报名("+payResult.TradeNo+")");
            				// The charge is shown as its String.valueOf text between the currency
            				// sign and 元.
            				labPayAmount.setText("￥"+String.valueOf(payResult.ActualCharges)+"元");
            				btnSubmit.setText("查看已报名的活动");
            				btnSubmit.setOnClickListener(new View.OnClickListener() {
            					public void onClick(View v) {
                					Intent intent = new Intent(WXPayEntryActivity.this,JiuXunJoinList.class);
                					startActivity(intent);
            					}
            				});          				
                		}
                		else {
                			// payment not confirmed yet: poll again until the timeout expires
        					if (getPayResultTimeout.getTime()>new Date().getTime()) {
        						// The next poll runs one second later, off a posted message, so the
        						// screen stays responsive until the one-minute deadline. Later polls
        						// use the business and trade number echoed by the server.
        						pollHandler.postDelayed(new Runnable() {
        							public void run() {
        								// Responses take extra time, so with one-second gaps there
        								// are at most about 60 polls before the deadline.
        								getPayResult(payResult.Business,payResult.TradeNo);
        							}
        						}, 1000);
        					}
        					else {
        						Utility.cancelWaitDialog();
        						setShowFailed("获取支付结果超时","请销后查看支付的业务是否成功");
        					}
                		}
                	}
                }
        });	
        taskPayResult.execute(packet);
	}
	
	/**
	 * Leaves the success panel untouched and turns the submit button into a second way to close
	 * the screen.
	 */
	private void setShowFailed(String result,String Error)
	{
		pnlResultFailed.setVisibility(View.VISIBLE);
		pnlSubmit.setVisibility(View.VISIBLE);						
		labResult.setText(result);
		labResult.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wxpay_failed, 0, 0, 0);
		labError.setText(Error);
		btnSubmit.setText("返 回");
		btnSubmit.setOnClickListener(this.gobackClickListener);
	}
	
	/**
	 * Shared by btnBack and the failure panel's submit button.
	 */
	View.OnClickListener gobackClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			WXPayEntryActivity.this.finish();
		}
	};
}
