/*
 * Pairs a stored value with display text, and builds such pairs from dictionary items.
 */
package com.quanerix.mywine.entity;

import java.util.ArrayList;
import java.util.List;

public class Option {
	public String Value;
	public String Text;
	
	public Option(String value, String text) {
		this.Value = value;
		this.Text = text;
	}
	
	@Override
	public String toString() {
		// Returning Text means anything that renders an Option through toString shows the label,
		// while Value keeps the id.
		return this.Text;
	}
	
	/*
	 * 从字典项列表转换为选项列表
	 */
	public static List<Option> parseFromDictItems(List<DictItem> dictItems) {
		List<Option> options = new ArrayList<Option>();
		for (DictItem item : dictItems) {
			// Each item's ItemId must be non-null, because toString is called on it.
			options.add(new Option(item.ItemId.toString(), item.Name));
		}
		return options;
	}
}
