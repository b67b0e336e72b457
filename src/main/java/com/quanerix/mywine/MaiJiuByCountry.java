/*
 * Lets the user pick a country from a list. A "hot" section comes first, followed by all countries
 * sorted by the uppercase pinyin of their names, and an A–Z side bar jumps to the first row whose
 * Code sorts at or after the touched letter. AsyncTaskLoadData builds the rows in the background.
 * Hot countries come from a Utility cache, or from requestHotCountrys when the cache returns null;
 * the full list comes from the "Country" dictionary. Section header rows have a null Code and are
 * ignored when tapped. A tapped country is either returned as the activity result or passed on to
 * MaiJiuList, depending on whether the launching intent had an action.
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

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 
 * @ClassName: MaiJiuByCountry
 * @Description: 国家筛选
 */
public class MaiJiuByCountry extends Activity implements View.OnClickListener {

	private TextView labTitle;
	private Button btnBack;
	private ProgressBar progHeader;
	private ListView listView;
	private LinearLayout barAbcIndex;

	private DictItemAdapter adapter;

	/*
	 * A-Z
	 */
	private static final char[] abcChars = new char[] { 'A', 'B', 'C', 'D',
			'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getParameters returns true as shown, so the layout setup and the load always run.
		if (!getParameters())
			return;

		setContentView(R.layout.maijiu_bycountry);
		initView();
		// loadData must come after initView because it shows progHeader.
		loadData();
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DictItem dictItem = (DictItem) adapter.getItem(position);
				// 热门和全部选项
				if (dictItem.Code == null)
					return;

				// An intent with an action means the caller expects a result. It receives the
				// country's Name and ItemId, and the screen then closes.
				if (getIntent().getAction() != null) {
					// getAction() != null 发出的意图
					Intent intent = new Intent();
					intent.putExtra("Name", dictItem.Name);
					intent.putExtra("Id", dictItem.ItemId);
					MaiJiuByCountry.this.setResult(RESULT_OK, intent);
					finish();
				} else {
					Intent intent = new Intent(MaiJiuByCountry.this,
							MaiJiuList.class);
					// The country id is passed as a string.
					intent.putExtra("country", dictItem.ItemId.toString());
					startActivity(intent);
					// Finishing here means Back from MaiJiuList skips this picker.
					finish();
				}
			}
		});

		barAbcIndex = (LinearLayout) findViewById(R.id.barAbcIndex);
		// Builds the 26-letter index bar on barAbcIndex; touches on the bar are routed to it
		// further down.
		AbcIndexChangedListener abcIndexView = new AbcIndexChangedListener(
				barAbcIndex, abcChars, Color.rgb(170, 170, 170), Color.rgb(
						231, 84, 135), 15);
		abcIndexView
				.setOnAbcIndexChangedListener(new OnAbcIndexChangedListener() {
					@Override
					public void onAbcIndexChangedListener(String letter,
							int position) {
						if (adapter != null) {
							// Scans linearly for the first row whose Code compares >= the letter.
							// Header rows (null Code) are skipped, and hot rows with an empty Code
							// compare lower than any letter. For example, "F" passes "DEGUO" and
							// selects "FAGUO". If no row matches, nothing scrolls.
							for (int i = 0; i < adapter.getCount(); i++) {
								if (adapter.getItem(i).Code != null
										&& adapter.getItem(i).Code
												.compareTo(letter) >= 0) {
									listView.setSelection(i);
									break;
								}
							}
						}
					}
				});

		barAbcIndex.setOnTouchListener(abcIndexView);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	/**
	 * 获取参数
	 * 
	 * @return
	 */
	private boolean getParameters() {
		Intent intent = this.getIntent();

		return true;
	}

	/**
	 * 动态加载数据
	 */
	AsyncTaskLoadData asyncLoadData = null;

	private void loadData() {
		// A still-running load is cancelled before a new one starts.
		if (asyncLoadData != null
				&& asyncLoadData.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncLoadData.cancel(true);
		}

		// "Country" is the dictionary name given to Utility.getDictItems.
		asyncLoadData = new AsyncTaskLoadData("Country");
		progHeader.setVisibility(View.VISIBLE);
		asyncLoadData.execute();
	}

	/**
	 * 将查询记录显示到界面上。
	 */
	private void bindList(List<DictItem> dt) {
		// A fresh adapter is created for each result.
		adapter = new DictItemAdapter(this, dt);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btnBack:
		case R.id.btnCancel:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 加载异步数据
	 * 
	 * @ClassName: AsyncTaskLoadData
	 */
	class AsyncTaskLoadData extends AsyncTask<Void, Void, List<DictItem>> {
		String dict;

		public AsyncTaskLoadData(String dict) {
			this.dict = dict;
		}

		@Override
		protected List<DictItem> doInBackground(Void... params) {
			// Pinyin is produced in uppercase without tone marks and joined with no separator, so
			// "法国" becomes "FAGUO".
			HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
			pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

			List<DictItem> list = new ArrayList<DictItem>();

			// 热门国家
			List<DictItem> dt = Utility.getHotCountrys(MaiJiuByCountry.this);
			// The cached hot list is tried first; the network request runs only when the cache
			// returns null.
			if (dt == null)
				dt = requestHotCountrys();
			if (dt != null) {
				// The header row has only a Name, so its null Code makes a tap on it do nothing.
				DictItem di = new DictItem();
				di.Name = "热门国家";
				list.add(di);
				list.addAll(dt);
			}

			// 全部
			dt = Utility.getDictItems(MaiJiuByCountry.this, dict);
			if (dt != null) {
				DictItem di0 = new DictItem();
				di0.Name = "全部国家";
				list.add(di0);

				for (DictItem info : dt) {
					// "不详" keeps its own text as its Code. Its characters sort above ASCII
					// letters, so it ends up after every pinyin code.
					if (info.Name.equals("不详")) {
						info.Code = "不详";
					} else {
						try {
							info.Code = PinyinHelper.toHanyuPinyinString(info.Name,
									pinyinFormat, "").toUpperCase();
						} catch (BadHanyuPinyinOutputFormatCombination e) { info.Code = info.Name; }
					}
				}
				// Sorts the full dictionary ascending by Code. Each item has been given a non-null
				// Code by the loop above.
				Collections.sort(dt, new Comparator<DictItem>() {
					@Override
					public int compare(DictItem s1, DictItem s2) {
						return s1.Code.compareTo(s2.Code);
					}
				});

				list.addAll(dt);
			}
			// Never null. It is empty when both sources return null, which leaves an empty list
			// bound.
			return list;
		}

		@Override
		protected void onPostExecute(List<DictItem> result) {
			progHeader.setVisibility(View.GONE);
			if (result != null)
				bindList(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation only logs; the spinner is left as it was.
			Utility.println("AsyncTaskLoadData Canceled");
		}
	}

	/**
	 * 重新获取热门国家
	 * 
	 * @return
	 */
	private List<DictItem> requestHotCountrys() {
		// Requests the hot Country dictionary items with only ItemId and Name.
		RequestPacket request = new RequestPacket();
		request.servicePath = "/WineService/";
		request.action = "GetDictItemRecently";
		request.addArgument("fields", "ItemId,Name");
		request.addArgument("dicts", "Country");
		request.addArgument("searchHot", "true");

		// Final so the handler can fill it in. It is read right after request returns.
		final ResponsePacket response = new ResponsePacket();

		TransServer transServer = new TransServer(
				Utility.getHttpServerHost(this));
		transServer.request(request, new ResponseHandler() {
			@Override
			public void onError(Object sender, RequestPacket request, Exception e) {
				response.Error = new ResponseError();
				// Only an exact ServerException maps to the server-error message; any other
				// exception maps to the network-error message.
				if (e.getClass().equals(ServerException.class)) {
					response.Error.Code = R.string.alert_ServerErr;
					response.Error.Message = getString(R.string.alert_ServerErr);
				} else {
					response.Error.Code = R.string.alert_NetWorkErr;
					response.Error.Message = getString(R.string.alert_NetWorkErr);
				}
			}

			@Override
			public void onReceive(Object sender, RequestPacket request,
					String responseBody) {
				// An error parsed from the body takes precedence; the body is kept only when no
				// error is found.
				response.Error = ResponseError.parseJson(responseBody);
				if (response.Error == null) {
					response.ResponseHTML = responseBody;
				}
			}
		});

		if (response.Error == null) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject jsonObject = (JSONObject) parser
						.parse(response.ResponseHTML);

				// The body is expected to be a JSON object whose "Country" key holds an array of
				// items.
				List<DictItem> dt = DictItem.parseJsonArray((JSONArray) jsonObject
						.get("Country"));
				if (dt != null && dt.size() > 0) {
					for (DictItem category : dt) {
						category.Code = "";// 用于区分筛选和全部国家
					}
					// 更新热门国家缓存
					Utility.setHotCountrys(this, dt);
					// The list is returned, and cached just before, only when it is non-empty.
					return dt;
				}
			} catch (ParseException e) {
				// A malformed body falls through and returns null.
				e.printStackTrace();
			}
		}

		// Null means error, parse failure or an empty list, and the caller then leaves out the hot
		// section.
		return null;
	}
}
