package com.quanerix.mywine.view;

/**
 * 字母索引条选中字母改变的事件处理。
 */
public interface OnAbcIndexChangedListener {
	/**
	 * 选中的字母改变。
	 * @param letter 选中的字母
	 * @param index 字母的序号
	 */
	void onAbcIndexChangedListener(String letter, int index);
}
