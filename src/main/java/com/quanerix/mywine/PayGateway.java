/*
 * Runs the WeChat payment flow in two steps: weixinPrepayId posts the order to the server's
 * /pay/unifiedorder endpoint on a background thread and hands the prepay id back on the main
 * thread, then weixinPay uses that id to build a signed PayReq and send it to the WeChat client.
 * CreadPayBusinessData packs the business type and order number into the extData string carried
 * with the request, and SplitPayBusinessData unpacks it when the result comes back.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quanerix.mywine.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 微信支付：获取预支付ID、发起支付、打包/拆分支付的业务数据。
 */
public class PayGateway {
	private final static String WX_MCH_ID = "YOUR_WX_MCH_ID";		//商户号
	private final static String WX_API_KEY = "YOUR_WX_API_KEY";		//商户支付密钥

	/**
	 * 向微信支付下单服务获取预支付ID，完成后在UI线程调用监听器。
	 * @param orderData 订单号（报名接口的返回）
	 * @param body 商品描述
	 * @param totalFee 金额（分）
	 * @param l 监听器，参数为预支付ID（失败时为null）和订单号
	 */
	public static void weixinPrepayId(final String orderData, final String body, final String totalFee,
			final OnWeixinPayListener l) {
		// No Context is passed in, so the host is read from the current application's default
		// settings, once, on the calling thread.
		final String host = Utility.getHttpServerHost(ActivityThread.currentApplication());
		new Thread() {
			@Override
			public void run() {
				String prepayId = null;
				try {
					String xml = "<xml><body>" + body + "</body><out_trade_no>" + orderData
							+ "</out_trade_no><total_fee>" + totalFee + "</total_fee></xml>";
					HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host
							+ "/pay/unifiedorder").openConnection();
					// Connect and read each time out after 30 seconds; a timeout throws and ends
					// with a null prepay id.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(xml.getBytes("UTF-8"));
					out.close();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) > 0)
						buf.write(b, 0, n);
					in.close();
					String reply = buf.toString("UTF-8");
					Utility.println("unifiedorder:" + reply);
					// A prepay id is taken only when both the communication result and the
					// business result are SUCCESS; otherwise the result stays null.
					if ("SUCCESS".equals(getXmlValue(reply, "return_code"))
							&& "SUCCESS".equals(getXmlValue(reply, "result_code")))
						prepayId = getXmlValue(reply, "prepay_id");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = prepayId;
				// The listener runs on the main thread whether the request succeeded or failed, so
				// it may touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						l.onPrepayIdResult(result, orderData);
					}
				});
			}
		}.start();
	}

	/** 取XML中一个元素的文本（去掉CDATA），没有该元素时返回null。 */
	private static String getXmlValue(String xml, String name) {
		int begin = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		if (begin < 0 || end < begin)
			return null;
		// Skips the opening tag, whose length is the name plus two angle brackets. For
		// <prepay_id><![CDATA[wx1]]></prepay_id> the slice is <![CDATA[wx1]]>; cutting the
		// nine-character CDATA head and three-character tail gives wx1. Only the first occurrence
		// of the tag is used.
		String value = xml.substring(begin + name.length() + 2, end).trim();
		if (value.startsWith("<![CDATA[") && value.endsWith("]]>"))
			value = value.substring(9, value.length() - 3);
		return value;
	}

	/**
	 * 通过微信客户端发起支付。
	 * @param activity 发起支付的界面
	 * @param prepayId 预支付ID
	 * @param extData 业务数据，支付结果中原样返回
	 */
	public static void weixinPay(Activity activity, String prepayId, String extData) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WXPayEntryActivity.WX_APP_ID);
		// Without the WeChat app installed, only a toast is shown and no request is sent.
		if (!api.isWXAppInstalled()) {
			Utility.showToast(activity, activity.getString(R.string.pay_weixin_not_installed), Toast.LENGTH_LONG);
			return;
		}
		api.registerApp(WXPayEntryActivity.WX_APP_ID);
		PayReq req = new PayReq();
		req.appId = WXPayEntryActivity.WX_APP_ID;
		req.partnerId = WX_MCH_ID;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		// A random UUID without its four hyphens gives a 32-character hex nonce; the timestamp is
		// in seconds.
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The sign is the uppercased MD5 of the parameters in alphabetical key order, joined as
		// key=value with &, followed by the merchant key; any change to the order or to a value
		// yields a different sign.
		req.sign = CodeUtils.MD5Encode("appid=" + req.appId + "&noncestr=" + req.nonceStr
				+ "&package=" + req.packageValue + "&partnerid=" + req.partnerId
				+ "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + WX_API_KEY).toUpperCase();
		req.extData = extData;
		api.sendReq(req);
	}

	/**
	 * 打包支付的业务数据。
	 * @param business 业务类型，1为酒讯活动报名
	 * @param orderInfo 订单号
	 * @return 业务数据
	 */
	public static String CreadPayBusinessData(int business, String orderInfo) {
		// For example, business 1 and order A100 give business=1&outTradeNo=A100.
		return "business=" + business + "&outTradeNo=" + orderInfo;
	}

	/**
	 * 拆分支付的业务数据。
	 * @param extData CreadPayBusinessData生成的业务数据
	 * @return 含business和outTradeNo的Map，无法拆分时返回null
	 */
	public static Map<String, String> SplitPayBusinessData(String extData) {
		if (extData == null)
			return null;
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : extData.split("&")) {
			int i = pair.indexOf('=');
			// Pairs without '=' or with an empty key are skipped; the value keeps everything after
			// the first '='.
			if (i > 0)
				result.put(pair.substring(0, i), pair.substring(i + 1));
		}
		try {
			// Integer.parseInt also throws NumberFormatException on null, so a missing business
			// key returns null too.
			Integer.parseInt(result.get("business"));
		} catch (NumberFormatException e) {
			return null;
		}
		return result.containsKey("outTradeNo") ? result : null;
	}
}
