/*
 * Turns a list of wine appraisals into rows of the pingjiu_my_listitem layout, reusing recycled
 * row views through a ViewHolder kept in each view's tag. Each row shows the appraised wine's
 * names, country, date, comment and user, plus year, score and a star rating. It fetches a 90 by
 * 90 thumbnail through AutoImageView. The list passed in is held by reference, so addItem,
 * removeItem and clear change the caller's list, and reload only swaps the reference. None of them
 * notify, so callers call notifyDataSetChanged afterwards.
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

import com.quanerix.mywine.entity.WineAppraise;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PingJiuAdapter extends BaseAdapter {
	private Context mContext;
	private List<WineAppraise> list;
	private LayoutInflater inflater;
	BitmapDrawable iconLoading = null;
	/**
	 * Both icons are decoded once per adapter and shared by all rows. The loading icon covers the
	 * thumbnail while it downloads; the other stands in when there is no picture URL or no wine.
	 */
	BitmapDrawable iconNone = null;

	public PingJiuAdapter(Context context, List<WineAppraise> a) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = a;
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
		// A null list counts as empty, so the list view asks for no rows.
		if (list == null) {
			return 0;
		}
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < list.size()) {
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void reload(ArrayList<WineAppraise> a) {
		list = a;
	}

	public void addItem(WineAppraise c) {
		list.add(c);
	}

	public void removeItem(int index) {
		list.remove(index);
	}

	public List<WineAppraise> getAllItem() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	private class ViewHolder {
		TextView labName;
		TextView labEName;
		TextView labUser;
		TextView labYear;
		TextView labDate;
		TextView labCountry;
		TextView labScore;
		RatingBar rtbStar;
		TextView labComment;
		AutoImageView imgThumb;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		WineAppraise wineAppraise = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pingjiu_my_listitem, null);
			holder = new ViewHolder();
			holder.labName = (TextView) convertView.findViewById(R.id.labName);
			holder.labEName = (TextView) convertView
					.findViewById(R.id.labEName);
			holder.labDate = (TextView) convertView.findViewById(R.id.labDate);
			holder.labCountry = (TextView) convertView
					.findViewById(R.id.labCountry);
			holder.labYear = (TextView) convertView.findViewById(R.id.labYear);
			holder.imgThumb = (AutoImageView) convertView
					.findViewById(R.id.imgThumb);
			holder.labScore = (TextView) convertView
					.findViewById(R.id.labScore);
			holder.rtbStar = (RatingBar) convertView
					.findViewById(R.id.rtbStar);
			holder.labComment = (TextView) convertView
					.findViewById(R.id.labComment);
			holder.labUser = (TextView) convertView
					.findViewById(R.id.labUser);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// When Wine_2 is null, the wine fields are cleared, but year, score and stars are
		// still set.
		if (wineAppraise.Wine_2 != null) {
			if (wineAppraise.Wine_2.PicUrl != null
					&& wineAppraise.Wine_2.PicUrl.length() > 0) {
				// The loading icon is set before the new URL, so a recycled view does not keep
				// showing the previous row's picture while the download runs.
				holder.imgThumb.setImageDrawable(iconLoading);
				holder.imgThumb.setUrl(Utility.getThumbByPicUrl(
						wineAppraise.Wine_2.PicUrl, 90, 90));
				holder.imgThumb.autoDownload();
			} else {
				holder.imgThumb.setImageDrawable(iconNone);
			}
			holder.labName.setText(wineAppraise.Wine_2.Name);
			holder.labEName.setText(wineAppraise.Wine_2.EName);
			// ModifiedTime is passed to Date as milliseconds since the epoch and shown as
			// yyyy/MM/dd, or left blank when missing.
			if (wineAppraise.ModifiedTime != null) {
				holder.labDate.setText(Utility.formatDateTime(new Date(
						wineAppraise.ModifiedTime), "yyyy/MM/dd"));
			} else {
				holder.labDate.setText(null);
			}

			// Country holds a numeric string, which is parsed and looked up in the Country
			// dictionary for its display text.
			if (wineAppraise.Wine_2.Country != null) {
				holder.labCountry.setText(Utility.getDictItemText(
						getContext(), "Country",
						Integer.parseInt(wineAppraise.Wine_2.Country)));
			} else {
				holder.labCountry.setText(null);
			}

			if (wineAppraise.Comment != null) {
				holder.labComment.setText(wineAppraise.Comment);
			} else {
				holder.labComment.setText(null);
			}
			
			// With no nickname, the user label is hidden entirely rather than left blank.
			if (wineAppraise.UserNick != null) {
				holder.labUser.setText(wineAppraise.UserNick);
				holder.labUser.setVisibility(View.VISIBLE);
			} else {
				holder.labUser.setVisibility(View.GONE);
			}
		} else {
			holder.imgThumb.setImageDrawable(iconNone);
			holder.labName.setText(null);
			holder.labEName.setText(null);
			holder.labDate.setText(null);
			holder.labCountry.setText(null);
			holder.labComment.setText(null);
			holder.labUser.setVisibility(View.GONE);
		}
		// Any year above 0 is shown with 年, e.g. 2015 becomes 2015年; 0 or less shows NV.
		holder.labYear
				.setText(Integer.parseInt(wineAppraise.Year) > 0 ? wineAppraise.Year
						+ "年"
						: "NV");
		
		holder.labScore.setText(String.valueOf(wineAppraise.OverallScore));
		// The bar's maximum is 10, so Recommend is read on a 0 to 10 scale, e.g. 7 fills seven
		// tenths of the stars.
		holder.rtbStar.setMax(10);
		holder.rtbStar.setProgress(wineAppraise.Recommend);

		// The listener is attached only once per recycled view. A download for a URL the view no
		// longer shows (currentUrl false) rebinds the whole list.
		if (holder.imgThumb.getOnImageDownloadedListener() == null) {
			holder.imgThumb
					.setOnImageDownloadedListener(new OnImageDownloadedListener() {
						@Override
						public void OnImageDownloaded(String url,
								String filepath, boolean currentUrl) {
							if (currentUrl)
								return;
							PingJiuAdapter.this.notifyDataSetChanged();
						}
					});
		}
		return convertView;
	}
}
