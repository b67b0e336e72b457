package com.quanerix.mywine.view;

/**
 * 手工输入条码后的事件处理。
 */
public interface OnBarcodeInputed {
	/**
	 * 条码已输入。
	 * @param barcode 输入的条码
	 */
	void onBarcodeInputed(String barcode);
}
