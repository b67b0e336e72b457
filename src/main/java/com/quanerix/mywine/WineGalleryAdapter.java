/*
 * Feeds a list of photo thumbnails from a Photo list using two row types. Entries whose Url is
 * "ADD" get the foot layout, and all others get the configurable item layout. getView turns each
 * Url into an image: http or https addresses download a 180x180 thumbnail through AutoImageView,
 * other non-empty values are scaled from a local path, and "ADD" or empty Urls show the no-wine
 * icon. The list is held by reference, and reload, addItem, removeItem and clear change it without
 * calling notifyDataSetChanged, so the caller must call it afterwards.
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
import android.widget.ImageView;

import com.quanerix.mywine.entity.Photo;

import java.util.ArrayList;
import java.util.List;

public class WineGalleryAdapter extends BaseAdapter {
	
	private boolean editable = false;

	private Context mContext;
	private List<Photo> list;
	private LayoutInflater inflater;

	/**
	 * Read each time a new row view is inflated, so a change through setLayoutListitemRes applies
	 * only to views created afterwards; recycled views keep their earlier layout.
	 */
	private int layoutListitemRes = R.layout.wine_gallery_listitem;
	
	/**
	 * Both placeholder drawables are decoded once in the constructor and shared by every row.
	 */
	BitmapDrawable iconLoading = null;
	BitmapDrawable iconNone = null;

	public int getLayoutListitemRes() {
		return layoutListitemRes;
	}

	public void setLayoutListitemRes(int layoutListitemRes) {
		this.layoutListitemRes = layoutListitemRes;
	}
	
	public Context getContext(){
		return mContext;
	}

	public WineGalleryAdapter(Context context, List<Photo> list,boolean editable) {
		this.mContext = context;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.editable = editable;
		
		Bitmap bmnoloading = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_waiting);
		iconLoading = new BitmapDrawable(bmnoloading);
		
		Bitmap bmnonone = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_winenone);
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
	public void reload(ArrayList<Photo> newlist) {
		this.list = newlist;
	}

	// Inserts the photo after the last real photo, ahead of any trailing "ADD" placeholders
	public void addItem(Photo item) {
		// Example: [A, B, ADD] finds B at 1 and inserts at 2, giving [A, B, new, ADD]; with [ADD]
		// alone index stays -1 and becomes 0; with an empty list the item is appended.
		int index = -1;
		for (int idx = list.size() - 1; idx >= 0; idx--) {
			if (!list.get(idx).Url.equals("ADD")) {
				index = idx;
				break;
			}
		}
		index++;
		if(index >= list.size()){
			list.add(item);
		}else{
			list.add(index, item);
		}
	}

	public void removeItem(int idx) {
		list.remove(idx);
	}

	public List<Photo> getAllItem() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	@Override
	public int getItemViewType(int pos) {
		if ("ADD".equals(list.get(pos).Url))
			return 0;
		else
			return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public boolean isEmpty() {
		return list == null || list.size() <= 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Photo newsItem = list.get(position);

		ViewHolder holder;
		if (convertView == null) {
			if (getItemViewType(position) == 1)
				convertView = inflater.inflate(getLayoutListitemRes(), null);
			else {
				convertView = inflater
						.inflate(R.layout.wine_gallery_listitem_foot, null);
			}
			holder = new ViewHolder();
			holder.imgThumb = (AutoImageView) convertView
					.findViewById(R.id.imgThumb);
			holder.imgDel = (ImageView) convertView
					.findViewById(R.id.imgDel);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		if (holder.imgThumb != null) {
			// The listener is attached only once per view and stays across recycling. A callback
			// with currentUrl false redraws the whole list.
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
			if (!newsItem.Url.equals("ADD") && newsItem.Url.length() > 0) {
				if(newsItem.Url.toLowerCase().startsWith("http://") || 
						newsItem.Url.toLowerCase().startsWith("https://")){
					// The loading icon replaces whatever a recycled view last showed until the
					// download finishes.
					holder.imgThumb.setImageDrawable(iconLoading);
					holder.imgThumb.setUrl(
							Utility.getThumbByPicUrl(newsItem.Url, 180, 180));
					holder.imgThumb.autoDownload();
				}else{
					holder.imgThumb.setImageBitmap(
							ImageUtil.zoomBitmap(newsItem.Url, 180, 180));
				}
			} else {
				holder.imgThumb.setImageDrawable(iconNone);
			}
			
			// The delete icon follows the editable flag fixed at construction.
			if(editable){
				holder.imgDel.setVisibility(View.VISIBLE);
			}else{
				holder.imgDel.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
	
	private class ViewHolder {
		AutoImageView imgThumb;
		ImageView imgDel;
	}

}
