/*
 * Shows one shop's wines for sale as a paged list. It fetches PAGE_SIZE items per page from the
 * shop search service with an asynchronous request and appends them to the static wineItems list.
 * onResume starts the first load only while no adapter exists. Each successful response that fills
 * a whole page shows the footer button and advances pageIndex, so the next click requests the
 * following page. bindView creates the adapter on first data and later only notifies it, switching
 * between the list and the empty panel. The loading spinner belongs to the hosting WineShopDetail
 * activity.
 */
package com.quanerix.mywine;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TabWineShopSale extends ListActivity implements View.OnClickListener {
	private static final int PAGE_SIZE = 15;
	/**
	 * Static, so its contents outlive this activity and are shared by every instance. It is
	 * cleared only when page 1 arrives, and the adapter holds this same list object.
	 */
	public static List<WineItem> wineItems = new ArrayList<WineItem>();
	/**
	 * One-based number of the next page to request. It is reset to 1 before the first load and
	 * advanced only after a full page arrives.
	 */
	private int pageIndex = 1;

	private Button btnLoadMore = null;
	private ListView listView;
	private View listFooter;

	private Integer shopId;
	private LinearLayout pnlWhenEmpty;
	private WineItemAdapter adapter = null;
	private WineShopDetail parent = null;
	private AsyncTaskRequestAPI taskRequest = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_wine_shop_sale);
		if (!getParameters())
			return;

		// The cast requires this tab to be hosted inside WineShopDetail. loadData uses parent for
		// the header spinner, so it must be set before onResume triggers the first load.
		parent = (WineShopDetail) getParent();
		initView();
	}

	private boolean getParameters() {
		// Defaults to 0 when the launching intent carries no ShopId; the value is sent unchanged
		// as the shopId request argument.
		shopId = getIntent().getIntExtra("ShopId", 0);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Returning to this tab keeps the pages already loaded instead of refetching them. After a
		// failed request bindView has not run, so the adapter is still null and the next resume
		// retries page 1.
		if (adapter == null) {
			pageIndex = 1;
			loadData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);

		listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The click position counts header rows, so the header count is subtracted before
				// indexing the adapter.
				WineItem wine = (WineItem) adapter
						.getItem(position - listView.getHeaderViewsCount());

				// Rows without nested wine data ignore taps. The Year extra comes from the first
				// vintage only and is left out when there are none.
				if (wine.Wine_2 != null) {
					Intent intent = new Intent(TabWineShopSale.this,
							MaiJiuDetail.class);					
					intent.putExtra("WineItemId", wine.ItemId);
					intent.putExtra("WineId", wine.WineId);
					if (wine.Wine_2.Vintages != null
							&& wine.Wine_2.Vintages.size() > 0) {
						intent.putExtra("Year",
								wine.Wine_2.Vintages.get(0).Year);
					}
					startActivity(intent);
				}
			}
		});

		// 读更多
		listFooter = getLayoutInflater().inflate(R.layout.foot_more, null);
		// Hidden until a response returns a full page, since a shorter page means nothing more is
		// left to load.
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		// Added as not selectable so the footer row itself is not treated as a list item; only its
		// button reacts.
		listView.addFooterView(listFooter, null, false);
	}

	private void loadData() {
		// Only one request runs at a time: a request still running is cancelled before a new one
		// replaces it.
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(this);
		parent.setHeaderProgressVisibility(View.VISIBLE);
		btnLoadMore.setText(R.string.alert_loading);

		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/WineShopService/";
		packet.action = "SearchWineItem";
		// The adapter reads the wine name, English name, country, picture and the first vintage's
		// year and recommend score from each item, so these fields feed every row.
		packet.addArgument(
				"fields",
				"ItemId,WineId,Price,ShopId,WineId,Wine.Name,Wine.EName,Wine.Country,Wine.PicUrl,Wine.Vintages.Year,Wine.Vintages.Price,Wine.Vintages.Appraise.Recommend");
		packet.addArgument("pageIndex", pageIndex);
		packet.addArgument("pageSize", PAGE_SIZE);
		packet.addArgument("shopId", shopId);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket container) {
				// 旋转中..隐藏...
				parent.setHeaderProgressVisibility(View.GONE);
				btnLoadMore.setText(R.string.footer_loadmore);
				// Page 1 replaces the list. Clearing happens before the error check, so a failed
				// page-1 request still leaves the shared list empty.
				if (pageIndex == 1)
					wineItems.clear();
				if (container.Error != null) {
					Utility.showToast(TabWineShopSale.this,
							container.Error.Message, Toast.LENGTH_LONG);
				} else {
					List<WineItem> list = null;
					// A body of two characters or fewer, such as an empty JSON array, is not
					// parsed and counts as no items.
					if (container.ResponseHTML.length() > 2)
						list = WineItem.parseJsonArray(container.ResponseHTML);

					if (list != null && list.size() > 0) {
						wineItems.addAll(list);
					}
					bindView();

					// With PAGE_SIZE 15, a page of 15 items shows the button and moves pageIndex
					// from 1 to 2, while a page of 14 hides the footer and ends paging.
					if (list != null && list.size() >= PAGE_SIZE) {
						listFooter.setVisibility(View.VISIBLE);
						btnLoadMore.setVisibility(View.VISIBLE);
						pageIndex++;
					} else {
						listFooter.setVisibility(View.GONE);
					}
				}
			}
		});

		taskRequest.execute(packet);
	}

	/**
	 * The adapter wraps wineItems itself, so pages later appended to that list only need a change
	 * notification. With no items, the list view is hidden and the empty panel shown.
	 */
	private void bindView() {
		if (adapter == null) {
			adapter = new WineItemAdapter(this, wineItems);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		if (adapter.getCount() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The completion listener touches this activity's views and its parent, so a request still
		// running is cancelled when the activity goes away.
		if (taskRequest != null
				&& taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
	}

	/**
	 * Binds each WineItem of the given list into a recycled row layout, using a ViewHolder cached
	 * in the row's tag to skip repeated view lookups.
	 */
	private class WineItemAdapter extends BaseAdapter {
		/**
		 * Decoded once per adapter: iconLoading is shown while a thumbnail downloads, iconNone
		 * when the wine has no picture.
		 */
		BitmapDrawable iconLoading = null;
		BitmapDrawable iconNone = null;

		private class ViewHolder {
			TextView labName;
			TextView labEName;
			TextView labCountry;
			TextView labYear;
			TextView labPrice;
			AutoImageView imgThumb;
			RatingBar rtbStar;
		}

		private List<WineItem> list = null;
		private LayoutInflater inflater;
		private Context mContext;

		public WineItemAdapter(Context context, List<WineItem> data) {
			this.mContext = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = data;

			iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon_waiting));
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon_winenone));
		}

		public Context getContext() {
			return mContext;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			if (position < list.size())
				return list.get(position);
			return null;
		}

		public void reload(ArrayList<WineItem> aList) {
			list = aList;
		}

		public void addItem(WineItem item) {
			list.add(item);
		}

		public void addAllItems(List<WineItem> items) {
			list.addAll(items);
		}

		public void removeItem(int pos) {
			list.remove(pos);
		}

		public List<WineItem> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids change when items are inserted or
			// removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final WineItem wine = list.get(position);
			ViewHolder holder;
			// A row is inflated and its child views looked up only when there is no view to
			// recycle. Recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.maijiu_self_listitem,
						null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView
						.findViewById(R.id.labName);
				holder.labEName = (TextView) convertView
						.findViewById(R.id.labEName);
				holder.labCountry = (TextView) convertView
						.findViewById(R.id.labCountry);
				holder.labYear = (TextView) convertView
						.findViewById(R.id.labYear);
				holder.imgThumb = (AutoImageView) convertView
						.findViewById(R.id.imgThumb);
				holder.labPrice = (TextView) convertView
						.findViewById(R.id.labPrice);
				holder.rtbStar = (RatingBar) convertView
						.findViewById(R.id.rtbStar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Within this branch, every view is set or hidden on every path, because a recycled
			// row still shows the previous wine's values.
			if (wine.Wine_2 != null) {
				if (wine.Wine_2.PicUrl != null && wine.Wine_2.PicUrl.length() > 0) {
					// Setting the loading icon before the new URL keeps a recycled row from
					// showing the previous wine's image while the download runs.
					holder.imgThumb.setImageDrawable(iconLoading);
					holder.imgThumb.setUrl(Utility.getThumbByPicUrl(
							wine.Wine_2.PicUrl, 90, 90));
					holder.imgThumb.autoDownload();
				} else {
					holder.imgThumb.setImageDrawable(iconNone);
				}
				holder.labName.setText(wine.Wine_2.Name);
				// An English name of two characters or fewer is treated as absent and its line is
				// hidden.
				if (wine.Wine_2.EName != null && wine.Wine_2.EName.length() > 2) {
					holder.labEName.setText(wine.Wine_2.EName);
					holder.labEName.setVisibility(View.VISIBLE);
				} else {
					holder.labEName.setVisibility(View.GONE);
				}

				if (wine.Wine_2.Country != null) {
					// Country holds a numeric string that is looked up in the Country dictionary;
					// a non-numeric value makes parseInt throw NumberFormatException.
					holder.labCountry.setText(Utility.getDictItemText(
							getContext(), "Country",
							Integer.parseInt(wine.Wine_2.Country)));
				} else {
					holder.labCountry.setText(null);
				}

				// Hidden by default so a recycled row drops its previous stars; it is shown only
				// for a recommend score of 0 or more.
				holder.rtbStar.setVisibility(View.GONE);
				if (wine.Wine_2.Vintages != null
						&& wine.Wine_2.Vintages.size() > 0) {

					Integer year = wine.Wine_2.Vintages.get(0).Year;
					// -1 marks a missing appraisal. Otherwise the bar's maximum is 10, so a
					// Recommend of 7 sets progress 7 of 10.
					Integer star = -1;
					if (wine.Wine_2.Vintages.get(0).Appraise != null)
						star = wine.Wine_2.Vintages.get(0).Appraise.Recommend;
					// A year above 0 shows as, for example, 2015年, while 0 or less shows NV.
					holder.labYear.setText(year > 0 ? year + "年" : "NV");
					if (star != null && star >= 0) {
						holder.rtbStar.setVisibility(View.VISIBLE);
						holder.rtbStar.setMax(10);
						holder.rtbStar.setProgress(star);
					}
				} else {
					holder.labYear.setText("NV");
				}
			}
			// The # pattern drops the fraction using half-even rounding, so 128.5 prints as ￥128
			// and 129.5 as ￥130.
			DecimalFormat df = new DecimalFormat("#");
			holder.labPrice.setText("￥" + df.format(wine.Price));

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {

	}
}
