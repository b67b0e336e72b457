/*
 * Builds rows for a list of WineItem entries, each inflated from the maijiu_listitem layout with
 * its views cached in a ViewHolder. For an item with a Wine_2, getView fills in the thumbnail,
 * names, country, rounded price and shop line. It also shows the vintage with the highest
 * Recommend score and its star rating. An item without Wine_2 has every field cleared. The list is
 * held by reference and the mutators do not notify the view, so callers must call
 * notifyDataSetChanged themselves.
 */
package com.quanerix.mywine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.WineItem;

import java.util.ArrayList;
import java.util.List;

public class WineItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<WineItem> list;
	private LayoutInflater inflater;

	BitmapDrawable iconLoading = null;
	BitmapDrawable iconNone = null;

	public Context getContext() {
		return mContext;
	}

	/**
	 * Decodes both placeholder icons once so all rows share them.
	 */
	public WineItemAdapter(Context context, List<WineItem> list) {
		this.mContext = context;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;

		Bitmap bmnoloading = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.icon_waiting);
		iconLoading = new BitmapDrawable(bmnoloading);

		Bitmap bmnonone = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_winenone);
		iconNone = new BitmapDrawable(bmnonone);
	}

	@Override
	public int getCount() {
		if (this.list == null) {
			return 0;
		} else {
			return this.list.size();
		}
	}

	@Override
	public Object getItem(int idx) {
		if (idx < list.size()) {
			return list.get(idx);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int idx) {
		return idx;
	}

	/**
	 * 用新的列表对原有的列表进行重新初始化
	 * 
	 * @param newlist
	 */
	public void reload(ArrayList<WineItem> newlist) {
		this.list = newlist;
	}

	public void addItem(WineItem item) {
		list.add(item);
	}

	public void addAllItems(List<WineItem> items) {
		list.addAll(items);
	}

	public void removeItem(int idx) {
		list.remove(idx);
	}

	public List<WineItem> getAllItem() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WineItem wineItem = list.get(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.maijiu_listitem, null);

			holder = new ViewHolder();
			holder.labName = (TextView) convertView.findViewById(R.id.labName);
			holder.labEName = (TextView) convertView
					.findViewById(R.id.labEName);
			holder.labShopName = (TextView) convertView
					.findViewById(R.id.labShopName);
			holder.labCountry = (TextView) convertView
					.findViewById(R.id.labCountry);
			holder.labPrice = (TextView) convertView
					.findViewById(R.id.labPrice);
			holder.labYear = (TextView) convertView.findViewById(R.id.labYear);
			holder.imgThumb = (AutoImageView) convertView
					.findViewById(R.id.imgThumb);
			holder.rtbStar = (RatingBar) convertView.findViewById(R.id.rtbStar);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// When Wine_2 is null, the row's fields are cleared and the no-wine icon is shown.
		if (wineItem.Wine_2 != null) { 			
			// The listener is attached only once per view. A callback with currentUrl false redraws
			// the whole list.
			if (holder.imgThumb.getOnImageDownloadedListener() == null) {
				holder.imgThumb
						.setOnImageDownloadedListener(new OnImageDownloadedListener() {

							@Override
							public void OnImageDownloaded(String url,
									String path, boolean currentUrl) {
								if (!currentUrl) {
									notifyDataSetChanged();
								}
							}
						});
			}

			// A non-empty PicUrl is downloaded as a 90x90 thumbnail, with the loading icon shown
			// in the meantime.
			if (wineItem.Wine_2.PicUrl != null
					&& wineItem.Wine_2.PicUrl.length() > 0) {
				holder.imgThumb.setImageDrawable(iconLoading);
				holder.imgThumb.setUrl(Utility.getThumbByPicUrl(
						wineItem.Wine_2.PicUrl, 90, 90));
				holder.imgThumb.autoDownload();
			} else {
				holder.imgThumb.setImageDrawable(iconNone);
			}

			holder.labName.setText(wineItem.Wine_2.Name);
			// The English name appears only when it is longer than two characters, so a two-letter
			// value is hidden.
			if (wineItem.Wine_2.EName != null
					&& wineItem.Wine_2.EName.length() > 2) {
				holder.labEName.setText(wineItem.Wine_2.EName);
				holder.labEName.setVisibility(View.VISIBLE);
			} else {
				holder.labEName.setVisibility(View.GONE);
			}

			// Country holds a numeric code as a string, which is parsed and looked up in the
			// "Country" dictionary.
			if (wineItem.Wine_2.Country != null) {
				holder.labCountry.setText(Utility.getDictItemText(getContext(),
						"Country", Integer.parseInt(wineItem.Wine_2.Country)));
			} else {
				holder.labCountry.setText(null);
			}

			// Price is rounded to a whole number, e.g. 128.5 becomes 129; Price must be non-null.
			holder.labPrice.setText("￥"
					+ Math.round(wineItem.Price.doubleValue()));

			// The shop line is the city name, a space, then the shop name.
			if (wineItem.WineShop_2 != null) {
				holder.labShopName.setVisibility(View.VISIBLE);
				holder.labShopName.setText(Utility.getCityName(getContext(),
						wineItem.WineShop_2.CityId)
						+ " " + wineItem.WineShop_2.Name);
			} else {
				holder.labShopName.setVisibility(View.GONE);
			}
			
			if (wineItem.Wine_2.Vintages != null
					&& wineItem.Wine_2.Vintages.size() > 0) {
				// Picks the vintage with the highest Recommend; e.g. 2008 at 7, 2010 at 9 and 2012
				// without an appraisal give year 2010 and v 9. The strict comparison keeps the
				// first of equal scores.
				Integer year = -1, v = -1;
				for (Vintage vintage : wineItem.Wine_2.Vintages) {
					if (vintage.Appraise != null
							&& vintage.Appraise.Recommend != null) {
						if (vintage.Appraise.Recommend > v) {
							v = vintage.Appraise.Recommend;
							year = vintage.Year;
						}
					}
				}
				// No vintage had a score, so the first vintage's year is used and v stays -1.
				if (year < 0) {
					year = wineItem.Wine_2.Vintages.get(0).Year;
				}

				// A year of 0 or below is shown as "NV".
				holder.labYear.setText(year > 0 ? year.toString() + "年" : "NV");

				if (v >= 0) {
					// With a maximum of 10, a score of 9 fills nine tenths of the bar; without any
					// score only the progress is reset.
					holder.rtbStar.setMax(10);
					holder.rtbStar.setProgress(v);
				} else {
					holder.rtbStar.setProgress(0);
				}
			} else {
				// A wine with no vintages shows "NA" and an empty rating.
				holder.labYear.setText("NA");
				holder.rtbStar.setProgress(0);
			}
		} else {
			// Every field is reset because a recycled view would otherwise still show the previous
			// row's wine.
			holder.imgThumb.setImageDrawable(iconNone);
			holder.labName.setText(null);
			holder.labEName.setVisibility(View.GONE);
			holder.labCountry.setText(null);
			holder.labPrice.setText(null);
			holder.labShopName.setVisibility(View.GONE);
			holder.labYear.setText(null);
			holder.rtbStar.setProgress(0);
		}

		return convertView;
	}

	private class ViewHolder {
		AutoImageView imgThumb;
		TextView labName;
		TextView labEName;
		TextView labShopName;
		TextView labCountry;
		TextView labYear;
		TextView labPrice;
		RatingBar rtbStar;
	}

}
