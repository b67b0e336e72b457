package com.quanerix.mywine;

import java.util.EventListener;

/**
 * 获取微信支付订单后的事件处理。
 *
 */
public class OnWeixinPayListener implements EventListener {

	/**
	 * 获取微信订单，并执行支付。
	 * @param xmlData XML格式订单数据
	 * @param prepayId 预支付ID
	 */
	public void onPrepayIdResult(String xmlData, String prepayId) {
		
	}
}
