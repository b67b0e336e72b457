/*
 * Shows a two-level area list (top-level areas, then their children) and returns the chosen area's
 * id and name to the caller as the activity result. On create it binds from area items Utility
 * already holds; if there are none, it first requests GetProvinceCity through AsyncTaskRequestAPI,
 * stores the parsed list with Utility.setAreaItems, then binds. The parentId field is the shared
 * state: bindList reads it to pick which level to show, while item taps and the back button change
 * it and rebind. A pick is returned through setResult with CityId and City extras, and the
 * activity finishes.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.AreaItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

public class MaiJiuDGCity extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * Backing list shared with CityAdapter; bindList clears and refills this same object so
	 * notifyDataSetChanged is enough to refresh the view.
	 */
	private List<AreaItem> areas;
	private ListView listView;
	private CityAdapter adapter;
	private TextView labTitle;
	private ProgressBar progHeader;
	private Button btnBack;

	/**
	 * 0 means the top level is shown; a positive value is the Id of the top-level area whose
	 * children are listed.
	 */
	private int parentId = 0;
	private AsyncTaskRequestAPI taskRequest = null;
	private final static int RESULT_OAUTH = 100 + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!this.getParameters())
			return;

		setContentView(R.layout.maijiu_dg_city);
		initView();
		if (Utility.isExistAreaItems(this)) {
			bindList();
		} else {
			loadData();
		}
	}

	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header count is subtracted so the tap maps to the adapter index; with no
				// headers, position 0 at the top level is the added "全国" entry.
				AreaItem item = (AreaItem) adapter.getItem(position
						- listView.getHeaderViewsCount());
				// An item with a non-null ParentId of 0 or less is treated as top level, so
				// tapping it drills into its children instead of returning.
				if (item.ParentId != null && item.ParentId <= 0) {
					parentId = item.Id;
					bindList();
				} else {
					Intent intent = new Intent();
					intent.putExtra("CityId", item.Id.intValue());
					intent.putExtra("City", item.Name);
					MaiJiuDGCity.this.setResult(RESULT_OK, intent);
					MaiJiuDGCity.this.finish();
				}
			}
		});
	}

	private void loadData() {
		this.progHeader.setVisibility(View.VISIBLE);
		// Only a task still running is cancelled; a finished one is simply replaced by the new
		// task.
		if (this.taskRequest != null
				&& taskRequest.getStatus().equals(
						android.os.AsyncTask.Status.RUNNING)) {
			this.taskRequest.cancel(true);// 取消之前未完成的访问请求
		}
		taskRequest = new AsyncTaskRequestAPI(this);

		RequestPacket request = new RequestPacket();
		request.servicePath = "/SystemService/";
		request.action = "GetProvinceCity";
		request.addArgument("fields", "Id,Name,ParentId");

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				progHeader.setVisibility(View.GONE);
				// On error the progress bar is already hidden and the list stays as it was; a null
				// parse result likewise leaves the display unchanged.
				if (result.Error != null) {
					Log.e("APP", result.Error.toString());
					Utility.showToast(MaiJiuDGCity.this,
							result.Error.toString(), Toast.LENGTH_SHORT);
				} else {
					ArrayList<AreaItem> list = AreaItem
							.parseJsonArray(result.ResponseHTML);
					if (list != null) {
						Utility.setAreaItems(MaiJiuDGCity.this, list);
						bindList();
					}
				}
			}
		});

		taskRequest.execute(request);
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

	/*
	 * 获取传递过来的参数
	 */
	private boolean getParameters() {
		// Always returns true, so onCreate never stops here.
		this.getIntent();
		return true;
	}

	private void bindList() {
		// The list object is reused rather than replaced so the adapter, which keeps this
		// reference, sees the new contents.
		if (areas == null) {
			areas = new ArrayList<AreaItem>();
		} else {
			areas.clear();
		}
		List<AreaItem> list = Utility.getAreaItems(this, parentId);
		if (list != null) {
			// A child level with exactly one entry is returned at once without being shown, e.g.
			// an area with a single city closes the screen with that city.
			if (list.size() == 1 && parentId > 0) {
				Intent intent = new Intent();
				intent.putExtra("CityId", list.get(0).Id.intValue());
				intent.putExtra("City", list.get(0).Name);
				MaiJiuDGCity.this.setResult(RESULT_OK, intent);
				MaiJiuDGCity.this.finish();
				return;
			}

			// Only the top level gets an extra entry with Id 0 placed before the loaded areas.
			if (parentId == 0) {
				AreaItem allCountry = new AreaItem();
				allCountry.Name = "全国";
				allCountry.Id = 0;
				areas.add(allCountry);
			}
			areas.addAll(list);
		}
		// The adapter is created on the first bind; later binds only notify it, because it already
		// wraps areas.
		if (adapter == null) {
			adapter = new CityAdapter(areas);
			this.listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			// At the top level back closes the screen; inside a child level it returns to the top
			// level.
			if (parentId <= 0) {
				finish();
			} else {
				parentId = 0;
				bindList();
			}
		}
	}

	protected class CityAdapter extends BaseAdapter {
		private List<AreaItem> list;
		private LayoutInflater inflater;

		public CityAdapter(List<AreaItem> list) {
			this.list = list;
			this.inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return this.list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an index at or past the end instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Replaces the backing reference; after this, bindList's changes to areas reach the
		 * adapter only if areas itself was passed in.
		 */
		public void reload(List<AreaItem> list) {
			this.list = list;
		}

		public void addItem(AreaItem entity) {
			this.list.add(entity);
		}

		public void removeItem(final int index) {
			list.remove(index);
		}

		public List<AreaItem> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		private class ViewHolder {
			TextView labName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AreaItem entity = list.get(position);
			ViewHolder holder = null;
			// A recycled row carries its ViewHolder in its tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.maijiu_byvinifera_item,
						null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView
						.findViewById(R.id.labName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labName.setText(entity.Name);
			return convertView;
		}
	}

}
