/*
 * Lets the user pick a winery from the list for a country and area given as intent extras. On
 * create it fetches the whole list once in a background task, keeps it in wineryInfos and shows
 * it. Typing then filters that cached list locally, after a 500 ms delay through searchHandler,
 * with no further network calls. Every shown list begins with a "不详" entry whose Id is 0. When
 * started with action "ForResult", tapping an entry returns its combined name and Id to the
 * caller.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.WineryInfo;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;

import java.util.ArrayList;
import java.util.List;

public class WinerySelection extends Activity implements View.OnClickListener {
	/**
	 * Message code for a delayed search; it is also the code removed on each new keystroke and in
	 * onDestroy.
	 */
	private static final int MSG_SEARCH = 1; 
	private Integer country;
	private Integer area;
	private EditText txtKeyword;
	private ListView lvList;
	private Button btnBack;
	private Button btnSearch;
    private ProgressBar progHeader;
	
    private AsyncTaskLoadData asyncLoadData = null;
    private WinerySelectionAdapter adapter = null;
    /**
     * Full list from the server, never containing the "不详" entry; each search filters from it.
     */
    private List<WineryInfo> wineryInfos = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!getParameters())
			return;
		
		setContentView(R.layout.winery_selection);

		initView();
		
    	wineryInfos = new ArrayList<WineryInfo>();
    	// The adapter starts with its own empty list; bindList later swaps in each result list.
    	adapter = new WinerySelectionAdapter(WinerySelection.this);

    	loadData();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the load and dropping a pending search keep either one from calling into the
		// activity after it is destroyed.
		if (asyncLoadData != null)
			asyncLoadData.cancel(true);
		searchHandler.removeMessages(MSG_SEARCH);
		super.onDestroy();
	}
	
	private void initView() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		txtKeyword = (EditText)findViewById(R.id.txtKeyword);
		txtKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke drops any pending search and schedules a new one, so typing "abc"
				// quickly runs one search 500 ms after the last key; clearing the box searches at
				// once and shows the full list.
				if (searchHandler.hasMessages(MSG_SEARCH))
					searchHandler.removeMessages(MSG_SEARCH);
				
				if (s == null || s.length() <= 0)
					onSearch();
				else {
					searchHandler.sendEmptyMessageDelayed(MSG_SEARCH, 500);
				}
			}
			
		});
		
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		lvList = (ListView)findViewById(R.id.lvList);
		lvList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// getItem returns null past the end, and such taps are ignored.
				WineryInfo item = (WineryInfo) WinerySelection.this.adapter.getItem(position);
				if (item == null) 
					return;
				
				// Only "ForResult" callers get "Name" (Chinese and English names joined by a
				// space) and "Id"; picking "不详" returns Id 0. Other callers just close.
				if ("ForResult".equals(getIntent().getAction())) {
		            Intent rt = new Intent();
		            rt.putExtra("Name", item.NameCN + " " + item.NameEN);
		            rt.putExtra("Id", item.Id);
		            setResult(RESULT_OK, rt);
		            finish();
				} else {
	                finish();
				}
			}
		});
	}
	
	private boolean getParameters() {
		Intent intent = getIntent();
		
		// Missing extras default to 0, which is sent to the server as "0".
		country = intent.getIntExtra("country", 0);
		area = intent.getIntExtra("area", 0);
		
		return true;
	}
	
	private void loadData() {
		if (asyncLoadData != null && asyncLoadData.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncLoadData.cancel(true);
		asyncLoadData = new AsyncTaskLoadData();
		progHeader.setVisibility(View.VISIBLE);
		asyncLoadData.execute(country.toString(), area.toString());
	}
	
	private void bindList(List<WineryInfo> results) {
		lvList.setVisibility(View.VISIBLE);
		// The "不详" entry with Id 0 is inserted at the front of results itself, so the list passed
		// in is modified in place.
		WineryInfo none = new WineryInfo();
		none.NameCN = "不详";
		none.NameEN = "";
		none.Id = 0;
		results.add(0, none);
		// addItem with a list replaces the adapter's list with this one rather than copying it,
		// and setAdapter rebinds the view to it.
		adapter.addItem(results);
		lvList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack || id == R.id.btnCancel) {
			finish();
		} else if (id == R.id.btnSearch) {
			onSearch();
		}
	}

	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onSearch();
		};
	};
	
	private void onSearch() {
		String s =  txtKeyword.getText().toString();
		
		// A fresh list is built on each search, so the entry bindList inserts never reaches
		// wineryInfos.
		List<WineryInfo> results = new ArrayList<WineryInfo>();
		if (s == null || s.length() <= 0)
			results.addAll(wineryInfos);
		else {
			// The match is a case-sensitive substring test on either name; "Ch" matches "Chateau"
			// but not "chateau".
			for (WineryInfo winery : wineryInfos)
				if (winery.NameCN.indexOf(s) >= 0 || winery.NameEN.indexOf(s) >= 0)
					results.add(winery);
		}
		
		bindList(results);
	}
	class AsyncTaskLoadData extends AsyncTask<String, Void, List<WineryInfo>> {
		
		@Override
		protected List<WineryInfo> doInBackground(String... params) {
			String strCountryId = params[0];
			String strAreaId = params[1];
			List<WineryInfo> results = new ArrayList<WineryInfo>();
			
			RequestPacket packet = new RequestPacket();
    		packet.servicePath = "/NewsService/";
    		packet.action = "GetWineryList";

			// The auth code is sent only when a login ticket exists.
			if (Utility.ticket != null) 
				packet.addArgument("authCode", Utility.ticket.AuthCode);	
			packet.addArgument("countryId", strCountryId);
			packet.addArgument("areaId", strAreaId);

    		final ResponsePacket result = new ResponsePacket();
			 
			// result is filled by the handler callbacks and read right after request returns, so
			// this code expects request to have called them by then.
			TransServer transServer = new TransServer(Utility.getHttpServerHost(WinerySelection.this));
			transServer.request(packet, new ResponseHandler() {

				@Override
				public void onError(Object sender, RequestPacket request, Exception ex) {
					result.Error = new ResponseError();
					// Only an exception of exactly ServerException maps to the server error; any
					// other class, subclasses included, maps to the network error.
					if(ex.getClass().equals(ServerException.class)) {
						result.Error.Code = R.string.alert_ServerErr;
						result.Error.Message = getString(R.string.alert_ServerErr);
					} else {
						result.Error.Code = R.string.alert_NetWorkErr;
						result.Error.Message = getString(R.string.alert_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket request, String data) {
		            // A reply that parses as an error is kept as the error, and its body is not
		            // stored.
		            result.Error = ResponseError.parseJson(data);
		            if(result.Error == null)              
		            	result.ResponseHTML = data;
				}
				
			});

            // On any error, or a reply with no rows, the task returns an empty list.
            if(result.Error == null) {
            	List<WineryInfo> tempList = WineryInfo.parseJsonArray(result.ResponseHTML);
            	if(tempList != null && tempList.size() > 0)
            		results.addAll(tempList);
            }
            
			return results;
		}
		
		
        @Override
        protected void onPostExecute(List<WineryInfo> result) {
			progHeader.setVisibility(View.GONE);
		
			// The rows are copied into wineryInfos before bindList inserts its "不详" entry into
			// result, so the cache holds only server rows.
			wineryInfos.addAll(result);
			bindList(result);
        }
	    
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        Utility.println("AsyncTaskLoadData Canceled");
	    }

		
	}
	
	class WinerySelectionAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater = null;
		private List<WineryInfo> list;
		
		public WinerySelectionAdapter(Context context, List<WineryInfo> list) {
			super();
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}
		public WinerySelectionAdapter(Context context) {
			super();
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = new ArrayList<WineryInfo>();
		}
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < list.size())
				return list.get(position);
			else
				return null;
		}
		
		public void addItem(WineryInfo item) {
			this.list.add(item);
		}
		
		public void addItem(int index,WineryInfo item) {
			this.list.add(index,item);
		}
		
		/**
		 * This replaces the backing list with the given one instead of adding to it.
		 */
		public void addItem(List<WineryInfo> item) {
			this.list = item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WineryInfo item = list.get(position);

			ViewHolder holder;
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.winery_selection_item, null);
	        	holder = new ViewHolder();
	        	holder.labItemText = (TextView) convertView.findViewById(R.id.labItemText);
	        	convertView.setTag(holder);
	        } else
	        	holder = (ViewHolder) convertView.getTag();
			
			holder.labItemText.setText(item.NameCN + " " + item.NameEN);

			return convertView;
		}
		
		private class ViewHolder {
			TextView labItemText;
		}
		
	}
}
