/*
 * Lists the wine types from the stored Type dictionary and, when one is tapped, opens MaiJiuList
 * with that type's id and closes itself. initView sets up the listeners first, then bindList
 * creates the adapter that the click handler reads rows back from.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quanerix.mywine.entity.DictItem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 按酒类选酒：列出Type字典的酒类，点选后打开该酒类的在售酒款。
 */
public class MaiJiuByType extends Activity implements View.OnClickListener {
	private Button btnBack;
	private ListView listView;
	private DictItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maijiu_bytype);
		initView();
		bindList();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DictItem dictItem = adapter.getItem(position);
				Intent intent = new Intent(MaiJiuByType.this, MaiJiuList.class);
				// The type id travels as a String extra named type, not as an int; finish then
				// drops this picker, so going back from the list skips it.
				intent.putExtra("type", dictItem.ItemId.toString());
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * 将酒类字典显示到列表上。
	 */
	private void bindList() {
		List<DictItem> dt = Utility.getDictItems(this, "Type");
		// Without a stored Type dictionary the list stays empty and adapter stays null; with no
		// rows, no click can reach the handler.
		if (dt == null)
			return;
		// Code为null的项是分组标题，酒类都作为普通行显示
		for (DictItem info : dt) {
			// Setting Code to an empty string makes every row an ordinary item; getDictItems
			// returns copies, so the stored dictionary is unchanged.
			info.Code = "";
		}
		adapter = new DictItemAdapter(this, dt);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
