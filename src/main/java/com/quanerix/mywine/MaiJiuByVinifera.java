/*
 * Shows the grape-variety dictionary as a list with an A–Z index bar, then returns or searches by
 * the chosen entries. loadData starts a background task that builds one list. The list holds a hot
 * section, taken from a local cache or else from the server, followed by the full dictionary
 * sorted by upper-cased name, and each section starts with a header row whose Code is null.
 * bindList pre-checks the ids passed in the CheckedItems extra and installs the adapter. In check
 * mode, taps toggle rows and submit returns the checked entries; otherwise a tap picks a single
 * item.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;
import com.quanerix.mywine.view.AbcIndexChangedListener;
import com.quanerix.mywine.view.OnAbcIndexChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MaiJiuByVinifera extends Activity implements View.OnClickListener {
	private final static int RESULT_OAUTH = 101;
	private static final char[] abcChars = {'A','B','C','D','E','F','G','H','I',
		'J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

	private TextView labTitle;
	private Button btnBack;
	private Button btnSubmit;
	private ProgressBar progHeader;
	private ListView listView;
	private DictItemAdapter adapter;
	private LinearLayout barAbcIndex;
	
	/**
	 * Set from the CheckMode extra. It decides whether a tap toggles a check mark or selects one
	 * item, and it hides submit while the list loads.
	 */
	private boolean checkMode = false;
	/**
	 * Comma-separated item ids from the CheckedItems extra, used by bindList to pre-check rows;
	 * when it is null, the Checked flags stay as loaded.
	 */
	private String checkedItems = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getParameters()) {
			return;
		}
		setContentView(R.layout.maijiu_byvinifera);
		getParameters();
		initView();
		loadData();
	}

	private void initView() {
		labTitle = (TextView)findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		
		listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DictItem ft = (DictItem)adapter.getItem(position);
				// Header rows have a null Code and cannot be selected. Hot items carry an empty
				// Code, so they still pass this check.
				if (ft.Code == null) {
					return;
				}
				if (checkMode) {
					ft.Checked = !ft.Checked;
					adapter.notifyDataSetChanged();
				} else {
					// A launch that carries an action is treated as a picker, and the chosen name
					// and id are returned to the caller. Without an action, the list screen opens
					// with the id as the vintage extra.
					if (getIntent().getAction() != null) {
						Intent intent = new Intent();
						intent.putExtra("Name", ft.Name);
						intent.putExtra("Id", ft.ItemId);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Intent intent = new Intent(MaiJiuByVinifera.this, MaiJiuList.class);
						intent.putExtra("vintage", ft.ItemId.toString());
						startActivity(intent);
						finish();
					}
				}
			}
			
		});
		
		barAbcIndex = (LinearLayout)findViewById(R.id.barAbcIndex);
		AbcIndexChangedListener onAbcIndexTouchListener = new AbcIndexChangedListener(barAbcIndex, 
				abcChars, Color.rgb(170, 170, 170), Color.rgb(231, 84, 135), 15);
		onAbcIndexTouchListener.setOnAbcIndexChangedListener(new OnAbcIndexChangedListener() {

			@Override
			public void onAbcIndexChangedListener(String code, int idxName) {
				if (adapter != null) {
					for(int i=0; i<adapter.getCount(); i++) {
						if (adapter.getItem(i).Code != null && adapter.getItem(i).Code.compareTo(code) >= 0) {
							listView.setSelection(i);
							break;
						}
					}
				}
			}
		});
		barAbcIndex.setOnTouchListener(onAbcIndexTouchListener);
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

	private boolean getParameters() {
		Intent intent = getIntent();
		checkMode = intent.getBooleanExtra("CheckMode", false);
		checkedItems = intent.getStringExtra("CheckedItems");
		return true;
	}
	
	AsyncTaskLoadData asyncLoadData = null;
	/**
	 * A load that is still running is cancelled before a new one starts, so only the newest task's
	 * result reaches bindList.
	 */
	private void loadData() {
		if (asyncLoadData != null) {
			if (asyncLoadData.getStatus().equals(AsyncTask.Status.RUNNING)) {
				asyncLoadData.cancel(true);
			}
		}
		asyncLoadData = new AsyncTaskLoadData("Vinifera");
		progHeader.setVisibility(View.VISIBLE);
		// In check mode, submit stays hidden until onPostExecute shows it again, so nothing can be
		// submitted before the list exists.
		if (checkMode) btnSubmit.setVisibility(View.GONE);
		asyncLoadData.execute();
	}

	private void bindList(List<DictItem> list) {
		//根据已选内容，做勾选
		if (checkedItems != null) {
			for(DictItem item: list) {
				if (item.ItemId != null) {
					// Wrapping both sides in commas makes the match exact. With CheckedItems
					// "3,12", id 12 finds ",12," in ",3,12,", while id 1 finds no ",1,".
					String checkedItemsCmp = "," + checkedItems + ",";
					int i = checkedItemsCmp.indexOf("," + item.ItemId.toString() + ",");
					if (i >= 0) {
						item.Checked = true;
					} else {
						item.Checked = false;
					}
				}
			}
		}
		
		adapter = new DictItemAdapter(this, list);
		adapter.setCheckMode(checkMode);
		listView.setAdapter(adapter);
	}

	class AsyncTaskLoadData extends AsyncTask<Void, Void, List<DictItem>> {
		String dict;
		public AsyncTaskLoadData(String dict) {
			this.dict = dict;
		}

		@Override
		protected List<DictItem> doInBackground(Void... args) {
			List<DictItem> list = new ArrayList<DictItem>();
			// The cache is tried first. Only when it returns null does the task fall back to a
			// server request, which also refills the cache.
			List<DictItem> hotViniferas = Utility.getHotViniferas(MaiJiuByVinifera.this);
			if (hotViniferas == null) {
				hotViniferas = requestHotViniferas();
			}
			if (hotViniferas != null) {
				DictItem header = new DictItem();
				header.Name = "热门品种";
				list.add(header);
				list.addAll(hotViniferas);
			}
			
			List<DictItem> items = Utility.getDictItems(MaiJiuByVinifera.this, dict);
			if (items != null) {
				DictItem header = new DictItem();
				header.Name = "全部品种";
				list.add(header);
				// Sorting by upper-cased name makes the order case-insensitive. Code is then set
				// to that same upper-cased name, so the index bar's >= search follows this order.
				Collections.sort(items, new Comparator<DictItem>() {
					public int compare(DictItem arg0, DictItem arg1) {
						return arg0.Name.toUpperCase()
						.compareTo(arg1.Name.toUpperCase());
					}
				});
				for(DictItem item : items) {
					item.Code = item.Name.toUpperCase();
				}
				list.addAll(items);
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<DictItem> list) {
			progHeader.setVisibility(View.GONE);
			if (checkMode) btnSubmit.setVisibility(View.VISIBLE);
			if (list != null) {
				bindList(list);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLoadData Canceled");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
			case R.id.btnCancel: {
				finish();
				break;
			}
			case R.id.btnSubmit: {
				if (adapter != null) {
					// Joins the checked rows in the same order for both strings: names A and B
					// with ids 4 and 9 return "A,B" and "4,9". With nothing checked, or no list
					// yet, the screen closes without setting a result.
					List<DictItem> items = adapter.getCheckedItems();
					if (items != null && items.size() > 0) {
						StringBuilder Names = new StringBuilder();
						StringBuilder Ids = new StringBuilder();
						for(DictItem item : items) {
							if (Names.length() > 0) {
								Names.append(",");
								Ids.append(",");
							}
							Names.append(item.Name);
							Ids.append(item.ItemId);
						}
						Intent intent = new Intent();
						intent.putExtra("Name", Names.toString());
						intent.putExtra("Id", Ids.toString());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						finish();
					}
				} else {
					finish();
				}
				break;
			}
		}
	}
	
	private List<DictItem> requestHotViniferas() {
		RequestPacket request = new RequestPacket();
		request.servicePath = "/WineService/";
		request.action = "GetDictItemRecently";
		request.addArgument("fields", "ItemId,Name");
		request.addArgument("dicts", "Vinifera");
		request.addArgument("searchHot", "true");
		final ResponsePacket response = new ResponsePacket();
		// The checks after this call read what the handler stored in response, so they see its
		// outcome only if request has run a handler before it returns.
		TransServer server = new TransServer(Utility.getHttpServerHost(this));
		server.request(request, new ResponseHandler() {
			@Override
			public void onError(Object source, RequestPacket packet,
					Exception e) {
				response.Error = new ResponseError();
				// Only an exact ServerException maps to the server-error message. Every other
				// exception, subclasses included, is reported as a network error.
				if (e.getClass().equals(ServerException.class)) {
					response.Error.Code = R.string.alert_ServerErr;
					response.Error.Message = getString(R.string.alert_ServerErr);
				} else {
					response.Error.Code = R.string.alert_NetWorkErr;
					response.Error.Message = getString(R.string.alert_NetWorkErr);
				}
			}

			@Override
			public void onReceive(Object source, RequestPacket packet,
					String json) {
				response.Error = ResponseError.parseJson(json);
				if (response.Error == null) {
					response.ResponseHTML = json;
				}
			}
		});
		if (response.Error == null) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject doc = (JSONObject)parser.parse(response.ResponseHTML);
				List<DictItem> items = DictItem.parseJsonArray((JSONArray)doc.get("Vinifera"));
				if (items != null && items.size() > 0) {
					for(DictItem item : items) {
						// An empty Code keeps hot rows clickable, since headers are the null-Code
						// rows, while keeping them out of the index-bar jump.
						item.Code = "";
					}
					// Only a non-empty result is cached and returned. Anything else, including a
					// parse failure, yields null, and the hot section is then left out.
					Utility.setHotViniferas(this, items);
					return items;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
