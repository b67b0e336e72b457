/*
 * Lists the user's browsing history and lets them reopen an entry or clear them all. onCreate
 * wires up the buttons. It sets an item-click listener that switches on the entry's Type and
 * starts the matching detail activity, with int extras parsed from the entry's string list Pars.
 * It then loads the history through Utility and calls bindView. bindView creates the
 * HistoryViewAdapter on its first call and afterwards only notifies it, because the adapter holds
 * the same list object that the clear action empties in place. The adapter draws each row with a
 * thumbnail, a type label, a title and a time.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.HistoryView;

import java.util.ArrayList;
import java.util.List;

public class HistoryList extends Activity implements View.OnClickListener {

	private Button btnBack ;
	private Button btnClear ;
	private ListView listView;
	private HistoryViewAdapter adapter;
	private LinearLayout pnlWhenEmpty;

	/**
	 * This same instance is handed to the adapter, so clearing it in place is enough for
	 * notifyDataSetChanged to show an empty list.
	 */
	private List<HistoryView> historyViewList = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.history_list);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
        // Taps on the empty panel reach onClick's default branch, which does nothing.
        pnlWhenEmpty.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position maps directly into the adapter's list.
                HistoryView historyView = (HistoryView) adapter.getItem(position);
                switch (historyView.Type)
                {
                    case HistoryView.HISTORY_TYPE_PINGJIU:
                    {
                        Intent intent = new Intent(HistoryList.this, WineInfoTabs.class);
                        // Pars values are strings parsed with Integer.parseInt; for example, Pars
                        // ["12","2015"] opens WineInfoTabs with WineId 12 and Year 2015.
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            intent.putExtra("WineId", Integer.parseInt(historyView.Pars.get(0)));
                            intent.putExtra("Year", Integer.parseInt(historyView.Pars.get(1)));
                        }
                        startActivity(intent);
                    }
                    break;
                    case HistoryView.HISTORY_TYPE_SHOPDETAIL:
                    {
                        Intent intent = new Intent(HistoryList.this, WineShopDetail.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            // Shop entries carry only the shop id in Pars.
                            intent.putExtra("ShopId", Integer.parseInt(historyView.Pars.get(0)));
                        }
                        startActivity(intent);
                    }
                    break;
                    case HistoryView.HISTORY_TYPE_MAIJIUDETAIL:
                    {
                        Intent intent = new Intent(HistoryList.this, MaiJiuDetail.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            intent.putExtra("WineItemId", Integer.parseInt(historyView.Pars.get(0)));
                            intent.putExtra("WineId", Integer.parseInt(historyView.Pars.get(1)));
                            // Year is added only when the third element is non-null; for example,
                            // ["7","12",null] sends WineItemId 7 and WineId 12 without a Year.
                            if (historyView.Pars.get(2) != null)
                                intent.putExtra("Year", Integer.parseInt(historyView.Pars.get(2)));
                        }
                        startActivity(intent);
                    }
                    break;
                    case HistoryView.HISTORY_TYPE_JIUXUNDETAIL:
                    {
                        Intent intent = new Intent(HistoryList.this, JiuXunDetail.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            intent.putExtra("JiuXunId", Integer.parseInt(historyView.Pars.get(0)));
                        }
                        startActivity(intent);
                    }
                    break;
                    case HistoryView.HISTORY_TYPE_CANGJIUDETAIL:
                    {
                        Intent intent = new Intent(HistoryList.this, CangJiuDetail.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            // Pars layout for cellar entries: cellar id, wine id, year.
                            intent.putExtra("CangJiuId", Integer.parseInt(historyView.Pars.get(0)));
                            intent.putExtra("WineId", Integer.parseInt(historyView.Pars.get(1)));
                            intent.putExtra("Year", Integer.valueOf(historyView.Pars.get(2)));
                        }
                        startActivity(intent);
                    }
                    break;
                    case HistoryView.HISTORY_TYPE_CANGJIUADD:
                    {
                        Intent intent = new Intent(HistoryList.this, CangJiuAdd.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            intent.putExtra("WineId", Integer.parseInt(historyView.Pars.get(0)));
                            intent.putExtra("Year", Integer.parseInt(historyView.Pars.get(1)));
                        }
                        startActivity(intent);
                    }
                    break;
                    case HistoryView.HISTORY_TYPE_GRAPEDETAIL:
                    {
                        Intent intent = new Intent(HistoryList.this, GrapeDetail.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            // Reads back the single id written by GrapeDetail.bindView into the
                            // "grapeId" extra that GrapeDetail expects.
                            intent.putExtra("grapeId", Integer.parseInt(historyView.Pars.get(0)));
                        }
                        startActivity(intent);
                    }
					break;
                    case HistoryView.HISTORY_TYPE_WINERYDETAIL:
                    {
                        Intent intent = new Intent(HistoryList.this, WineryDetailTabHost.class);
                        if (historyView.Pars != null && historyView.Pars.size() >0) {
                            // The winery id is passed under the lower-case key "wineryId".
                            intent.putExtra("wineryId", Integer.parseInt(historyView.Pars.get(0)));
                        }
                        startActivity(intent);
                    }
                    break;
					default:
                        break;
                }
            }
        });

        // History is loaded once, here; onResume does not reload it.
        historyViewList = Utility.getHistoryView(this);
        bindView();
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
    	
		switch( v.getId() ){
			case R.id.btnBack:
				this.finish();
				break;
			case R.id.btnClear:
				// On confirm, the stored history and the shared in-memory list are both cleared,
				// and bindView then switches to the empty panel. The negative button does nothing.
				Utility.showConfirmDialog(this, getString(R.string.history_clear_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						Utility.clearHistoryView(HistoryList.this);
						historyViewList.clear();
						bindView();
					}
				}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
				break;
			default:
				break;
		}
    }
	
	private void bindView(){

        // The first call creates the adapter; later calls only refresh it, since it already holds
        // a reference to historyViewList.
        if (adapter == null) {
            adapter = new HistoryViewAdapter(historyViewList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

		// When the list is empty, the list and the clear button are hidden and the empty panel is
		// shown.
		if (adapter.getCount() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			btnClear.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			btnClear.setVisibility(View.VISIBLE);
		}
	}
    
    public class HistoryViewAdapter extends BaseAdapter {
    	
		/**
		 * Placeholder drawables are decoded once per adapter and shared by every row.
		 */
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;
		
    	private List<HistoryView> historyViewList ;
    	
    	private LayoutInflater inflater = null;
    	public HistoryViewAdapter(List<HistoryView> historyViewList){

    		inflater = getLayoutInflater();
    		this.historyViewList = historyViewList;
    		
    		iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_waiting));
    		iconNone = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_winenone));
    		
    	}
    	
    	@Override
    	public int getCount() {
    		
    		// A null list counts as zero rows.
    		if (this.historyViewList == null) {
				return 0;
			} else {
				return this.historyViewList.size();
			}
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		
    		// A position past the end returns null.
    		if (position < this.historyViewList.size()) {
				return this.historyViewList.get(position);
			} else {
				return null;
			}
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		
    		// The row id is simply its position.
    		return (long)position;
    	}
    	
    	/**
    	 * Swaps in a different list without notifying. The caller must refresh, and the activity's
    	 * own historyViewList field is then no longer the adapter's list.
    	 */
    	public void reload(ArrayList<HistoryView> historyViewList){

    		this.historyViewList = historyViewList;
    	}
    	
    	public void addItem(HistoryView item){
    		
    		this.historyViewList.add(item);
    	}
    	
    	public void removeItem(int position){
    		
    		this.historyViewList.remove(position);
    	}
    	
    	public List<HistoryView> getAllItem(){
    		
    		return historyViewList;
    	}
    	
    	public void clear(){
    		
    		this.historyViewList.clear();
    	}
    	
    	private class ViewHolder {
    		AutoImageView imgThumb ;
    		TextView labType ;
    		TextView labTitle ;
    		TextView labCreated ;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View view = null;
    		ViewHolder holder = null;
    		final HistoryView item = this.historyViewList.get(position);
    		
    		if(convertView == null ) {
    			// A new row caches its child views in a ViewHolder stored as the view's tag, so
    			// recycled rows skip findViewById.
    			view = this.inflater.inflate(R.layout.history_listitem, null);
        		
    			holder = new ViewHolder();
    			holder.imgThumb = (AutoImageView) view.findViewById(R.id.imgThumb);
    			holder.labType = (TextView) view.findViewById(R.id.labType);
    			holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
    			holder.labCreated = (TextView) view.findViewById(R.id.labCreated);

    			view.setTag(holder);
    		}
    		else {
    			// A recycled row reuses the holder cached in its tag.
    			holder = (ViewHolder) convertView.getTag();
    			view = convertView;
    		}

    		// Each recycled thumbnail gets one listener. A download for a URL the view no longer
    		// shows (currentUrl false) refreshes the list.
    		if(holder.imgThumb.getOnImageDownloadedListener() == null){
    			holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener() {
					
					@Override
					public void OnImageDownloaded(String imgUrl, String filePath, boolean currentUrl) {
						
	    	    		if (!currentUrl)
	    	    		{
					         adapter.notifyDataSetChanged();
	    	    		}
					}
				});
    		}

			// Only "http" URLs are downloaded; the loading icon shows until the download replaces
			// it.
			if(item.PicUrl != null && item.PicUrl.startsWith("http")){
				holder.imgThumb.setImageDrawable(iconLoading);
                // Grape and winery entries load the full picture URL; the other types request a 90
                // by 90 thumbnail URL from Utility.getThumbByPicUrl.
                if (item.Type == HistoryView.HISTORY_TYPE_GRAPEDETAIL || item.Type == HistoryView.HISTORY_TYPE_WINERYDETAIL)
                {//葡萄品种、酒庄
                    holder.imgThumb.setUrl(item.PicUrl);
                }
                else {
                    holder.imgThumb.setUrl(Utility.getThumbByPicUrl(item.PicUrl, 90, 90));
                }
    			holder.imgThumb.autoDownload();
    		}else{
    			// Entries without a usable URL show the no-picture icon.
    			holder.imgThumb.setImageDrawable(iconNone);
    		}

    		switch (item.Type) {
			case HistoryView.HISTORY_TYPE_PINGJIU:
				holder.labType.setText("评酒");
				break;
			case HistoryView.HISTORY_TYPE_SHOPDETAIL:
				holder.labType.setText("酒市");
				break;
			case HistoryView.HISTORY_TYPE_MAIJIUDETAIL:
				holder.labType.setText("买酒");
				break;
			case HistoryView.HISTORY_TYPE_JIUXUNDETAIL:
				holder.labType.setText("酒讯");
				break;
			case HistoryView.HISTORY_TYPE_CANGJIUDETAIL:
				holder.labType.setText("我的藏酒");
				break;
			case HistoryView.HISTORY_TYPE_CANGJIUADD:
				holder.labType.setText("添加藏酒");
				break;
			case HistoryView.HISTORY_TYPE_GRAPEDETAIL:
				holder.labType.setText("葡萄品种资料");
				break;
			case HistoryView.HISTORY_TYPE_WINERYDETAIL:
				holder.labType.setText("酒庄资料");
				break;
			default:
				// Unknown type codes are shown as their number.
				holder.labType.setText(item.Type.toString());
				break;
			}

			holder.labTitle.setText(item.Title);
			if(item.Created != null){
				// Created is epoch milliseconds, formatted with the pattern year/month/day
				// hour:minute.
				holder.labCreated.setText(Utility.formatDateTime(new java.util.Date(item.Created), "yyyy/MM/dd HH:mm"));
			}
			
			return view;
    	}
    }
}
