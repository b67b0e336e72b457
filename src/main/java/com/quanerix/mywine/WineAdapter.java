/*
 * Adapts a list of Wine objects to rows inflated from pingjiu_listitem, and reuses row views
 * through a ViewHolder kept in each view's tag. Each row shows the names, the country text from a
 * dictionary, a thumbnail that AutoImageView downloads, and the year, score and stars of the
 * wine's first vintage. The list is held by reference. reload, addItem, removeItem and clear
 * change it without notifying the list view, so callers must call notifyDataSetChanged afterwards.
 */
package com.quanerix.mywine;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.Wine;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒的列表
 *
 */
public class WineAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<Wine> list;
	/**
	 * Both icons are decoded once in the constructor and shared by every row: iconLoading is shown
	 * while a thumbnail downloads, and iconNone when a wine has no PicUrl.
	 */
	BitmapDrawable iconLoading=null;
	BitmapDrawable iconNone=null;
	
	public WineAdapter(Context context, List<Wine> list) {
		this.mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		
		this.iconLoading=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_waiting));
		this.iconNone=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_winenone));
	}

	public Context getContext() {
		return this.mContext;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so an adapter built with null shows no rows.
		if (list == null) return 0;
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of an exception.
		if (position < list.size()) return list.get(position);
		return null;
	}

	public void reload(ArrayList<Wine> list) {
		this.list = list;
	}

	public void addItem(Wine item) {
		list.add(item);
	}

	public void removeItem(int position) {
		list.remove(position);
	}

	public List<Wine> getAllItem() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a row's id shifts when items are added or removed.
		return position;
	}

	private class ViewHolder {
		TextView labName;
		TextView labEName;
		TextView labCountry;
		TextView labYear;
		AutoImageView imgThumb;
		TextView labScore;
		RatingBar rtbStar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Wine wine = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView =inflater.inflate(R.layout.pingjiu_listitem, null);
			holder = new ViewHolder();
			holder.labName = (TextView) convertView.findViewById(R.id.labName);
			holder.labEName = (TextView) convertView.findViewById(R.id.labEName);
			holder.labCountry = (TextView) convertView.findViewById(R.id.labCountry);
			holder.labYear = (TextView) convertView.findViewById(R.id.labYear);
			holder.imgThumb = (AutoImageView) convertView.findViewById(R.id.imgThumb);
			holder.labScore = (TextView) convertView.findViewById(R.id.labScore);
			holder.rtbStar = (RatingBar) convertView.findViewById(R.id.rtbStar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is attached once per recycled view. A download for a URL the view no
		// longer shows (currentUrl false) refreshes the whole list.
		if (holder.imgThumb.getOnImageDownloadedListener() == null){
			holder.imgThumb.setOnImageDownloadedListener(new OnImageDownloadedListener() {
				
				@Override
				public void OnImageDownloaded(String url, String path, boolean currentUrl) {
					if (currentUrl==false) 
						WineAdapter.this.notifyDataSetChanged();
				}
			});
		}		
		if (wine.PicUrl != null && wine.PicUrl.length()>0) {
			// The loading icon is set before the download starts, so a recycled row does not keep
			// showing the previous wine's thumbnail.
			holder.imgThumb.setImageDrawable(iconLoading);
			// The thumbnail URL is derived from PicUrl for a 90 by 90 image.
			holder.imgThumb.setUrl(Utility.getThumbByPicUrl(wine.PicUrl, 90, 90));
			holder.imgThumb.autoDownload();
		}else{
			holder.imgThumb.setImageDrawable(iconNone);
		}

		holder.labName.setText(wine.Name);
		// An English name that is missing or two characters long or shorter is hidden.
		if (wine.EName != null && wine.EName.length()>2) {
			holder.labEName.setText(wine.EName);
			holder.labEName.setVisibility(View.VISIBLE);
		}
		else{
			holder.labEName.setVisibility(View.GONE);
		}
		// Country holds a numeric key, which is parsed and looked up in the Country dictionary.
		if (wine.Country != null)
			holder.labCountry.setText(Utility.getDictItemText(this.getContext(), "Country", Integer.parseInt(wine.Country)));
		else
			holder.labCountry.setText(null);
		// Score and stars are hidden first, so a recycled row shows them only when the current
		// wine's first vintage sets them.
		holder.labScore.setVisibility(View.GONE);
		holder.rtbStar.setVisibility(View.GONE);
		// Without vintages the row shows NV and returns early, with score and stars still hidden.
		if (wine.Vintages == null || wine.Vintages.size()<=0) {
			holder.labYear.setText("NV");
			return convertView;
		}
		Integer year=wine.Vintages.get(0).Year;
		// -1 marks a missing appraisal. The checks below treat a null Recommend or OverallScore
		// the same way.
		Integer star=-1;
		Integer score=-1;
		if (wine.Vintages.get(0).Appraise!=null)
		{
			star=wine.Vintages.get(0).Appraise.Recommend;
			score=wine.Vintages.get(0).Appraise.OverallScore;
		}
		// A year of 0 or less shows NV. A positive year is shown followed by 年.
		holder.labYear.setText(year>0?year+"年":"NV");
		if (star!=null && star>=0)
		{
			holder.rtbStar.setVisibility(View.VISIBLE);
			// With a max of 10, Recommend sets the filled share of the bar: a value of 7 fills
			// seven tenths of it.
			holder.rtbStar.setMax(10);
			holder.rtbStar.setProgress(star);
		}
		if (score!=null && score>=0)
		{
			holder.labScore.setVisibility(View.VISIBLE);
			holder.labScore.setText(score.toString());
		}
		return convertView;
	}
}
