/*
 * Supplies auto-complete suggestions for a wine search. Its filter sends the typed text as the
 * name argument of a SearchWine request to WineService, then publishes the parsed wines as the
 * adapter's list. The adapter and filter share the notifyOnChange flag, which turns searching off.
 * progressHandler receives PROGRESS_SEARCH_BEGIN and PROGRESS_SEARCH_FINISH around each search
 * that gets past the filter's checks. The filter remembers queries that came back empty and skips
 * any later text that contains one of them.
 */
package com.quanerix.mywine;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.TransServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wine搜索的自动补全数据库.
 * 
 * 
 */
public class WineAutoCompAdapter extends BaseAdapter implements Filterable{
	private Context mContext;
	private LayoutInflater mInflater=null;
	private ArrayList<Wine> wineList;
	private WineArrayFilter mFilter;
	/**
	 * This lock is held while a request is built and its results returned, and while parsed wines
	 * are added to the shared result list.
	 */
	private final Object mLock = new Object();
	/**
	 * Read once from Utility in init and used for every search request.
	 */
	private String httpServerHost;
	private Handler progressHandler;
	public static final int PROGRESS_SEARCH_BEGIN=0;
	public static final int PROGRESS_SEARCH_FINISH=1;
	private static final String tag="APP"; 
	
	private boolean notifyOnChange=true;
	@Override
	public void notifyDataSetChanged() {
		// Any data change turns searching back on after setNotifyOnChange(false) turned it off.
		super.notifyDataSetChanged();
		notifyOnChange=true;
	}

	/**
	 * While the flag is false, performFiltering returns null, so typed text starts no search until
	 * the next notifyDataSetChanged resets it.
	 */
	public void setNotifyOnChange(boolean notifyOnChange){
		this.notifyOnChange=notifyOnChange;
	}
	private void init(Context context,Handler handler) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.progressHandler=handler;
		this.httpServerHost=Utility.getHttpServerHost(context);
	}

	public Context getContext(){
		return mContext;
	}
	public WineAutoCompAdapter(Context context,Handler handler) {
		super();
		init(context,handler);
	}

	@Override
	public int getCount() {
		if (wineList!=null) return wineList.size();
		return 0;
	}

	@Override
	public Wine getItem(int position) {
		if (wineList!=null) return wineList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		LinearLayout pnlThumb;
		TextView labName;
		TextView labEName;
		TextView labType;
		TextView labCountry;
		TextView labYear;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Wine wine = wineList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wine_search_item, null);
			holder = new ViewHolder();
			holder.pnlThumb=(LinearLayout) convertView.findViewById(R.id.pnlThumb);
			holder.labName = (TextView) convertView.findViewById(R.id.labName);
			holder.labEName = (TextView) convertView.findViewById(R.id.labEName);
			holder.labType = (TextView) convertView.findViewById(R.id.labType);
			holder.labCountry = (TextView) convertView.findViewById(R.id.labCountry);
			holder.labYear = (TextView) convertView.findViewById(R.id.labYear);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows in this adapter never show the thumbnail panel.
		holder.pnlThumb.setVisibility(View.GONE);
		holder.labName.setText(wine.Name);
		holder.labEName.setText(wine.EName);
		if (wine.EName != null && wine.EName.length()>0) 
			holder.labEName.setVisibility(View.VISIBLE);
		else
			holder.labEName.setVisibility(View.GONE);

		// Type, like Country, is a numeric key into its dictionary; a wine without one shows none.
		holder.labType.setText(wine.Type != null && wine.Type.length() > 0 ? Utility.getDictItemText(convertView.getContext(), "Type", Integer.parseInt(wine.Type)) : null);

		// Country is parsed as an integer key into the Country dictionary.
		holder.labCountry.setText(Utility.getDictItemText(convertView.getContext(), "Country",Integer.parseInt(wine.Country) ));


		String year="NV";
		// Only the first vintage's year is shown. No vintages, or a year of 0 or less, gives NV.
		if (wine.Vintages != null && wine.Vintages.size()>0 && wine.Vintages.get(0).Year>0){
			year=wine.Vintages.get(0).Year.toString()+"年";
		}
		holder.labYear.setText(year);

		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new WineArrayFilter();
		}
		return mFilter;
	}

	private class WineArrayFilter extends Filter {
		/**
		 * The keys are queries whose search returned an empty response. The stored values are
		 * never read.
		 */
		Map<String, Boolean> historys=new HashMap<String, Boolean>();

		@Override
		protected FilterResults performFiltering(final CharSequence prefix) {
			// A null result makes publishResults do nothing: the current list stays and no finish
			// message is sent.
			if (prefix==null) return null;
			if (prefix.toString().startsWith("["))return null; //选择型
			
			Utility.println("notifyOnChange:"+ notifyOnChange);
			if (notifyOnChange==false) return null;

			//如果包含在历史变量中
			if(historys.containsKey(prefix.toString())) return null;
			// A query that contains an earlier empty query is skipped as well. For example, if ab
			// returned nothing, then xabc and abd send no request.
			for(String key:historys.keySet()){
				if (prefix.toString().indexOf(key)>=0) return null;
			}
			// The begin message is sent only for text that passed the checks above, so a skipped
			// query sends neither begin nor finish.
			progressHandler.sendEmptyMessage(PROGRESS_SEARCH_BEGIN);
			final FilterResults results= new FilterResults();
			final ArrayList<Wine> searchResult=new ArrayList<Wine>();
			// A one-character query sends no request and returns zero results, which
			// publishResults turns into an invalidated list.
			if (prefix == null || prefix.length() <=1) {
				results.count=0;
				results.values=searchResult;
				return results;
			}

			synchronized (mLock) {
				{
					RequestPacket packet=new RequestPacket();
					packet.servicePath="/WineService/";
					packet.action="SearchWine";
					packet.addArgument("fields", "WineId,Name,EName,Type,Country,Vintages.Year");
					packet.addArgument("name", prefix.toString());
					(new TransServer(httpServerHost)).request(packet,new ResponseHandler() {
						@Override
						public void onReceive(Object sender, RequestPacket req, String resp) {
							ResponseError error = ResponseError.parseJson(resp);
							if (error==null){								
								//如果返回的结果是空的，将key保存在hashmap中。
								if (resp.length()>3)
								{
									synchronized(mLock){
										searchResult.addAll(Wine.parseJsonArray(resp));
									}
								}
								else{
									// A response of three characters or fewer counts as empty. Its
									// query is recorded so that later text containing it is not
									// searched.
									historys.put((String)req.getArgument("name"),null);
								}
								results.values=searchResult;
								results.count=searchResult.size();
							}else{
								// A count of -1 marks a server error, or a failed request in
								// onError. publishResults then invalidates the list.
								results.count=-1;
							}
						}
						
						@Override
						public void onError(Object sender, RequestPacket req, Exception e) {
							results.count=-1;
						}
					});
				}
				return results;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint,FilterResults results) {
			if (results==null) return;
			progressHandler.sendEmptyMessage(PROGRESS_SEARCH_FINISH);
			// Only a positive count replaces wineList. Zero or -1 invalidates the view and leaves
			// the old list in place.
			if (results.count > 0) {
				wineList = (ArrayList<Wine>) results.values;
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// Picking a suggestion puts the wine's Name into the text field.
			return ((Wine) resultValue).Name;
		}
		
	}

}
