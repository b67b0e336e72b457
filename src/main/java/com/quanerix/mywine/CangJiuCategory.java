/*
 * Lets the user pick at most one tag in each of five wine-cellar categories (place, type, country,
 * year, best-drink time) from an expandable list, and returns the picks to the calling activity.
 * The tag lists come from the shared cache Utility.cangJiuTagSet, or from an asynchronous GetTags
 * request when the cache is empty. bindView then arranges them into categoryList under indexes
 * 0–4. Clicking a child toggles its Checked flag and shows or hides the tag-bar TextView at the
 * same index in pnlTagLink's second child, so the bar's child order must match those group
 * indexes. Finish packs every visible bar tag into the result intent.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Tag;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 藏酒分类页
 */
public class CangJiuCategory extends Activity implements View.OnClickListener {
	private ProgressBar progHeader;
	private ExpandableListView listView;
	private TextView tagPlace, tagType, tagCountry, tagYear, tagBestDrink;
	private CategoryAdapter adapter;
	private LinearLayout pnlTagLink;

	/**
	 * Keys 0–4 are place, type, country, year and best-drink. The same key is used as the child
	 * index of the tag bar panel and as the index into the adapter's icon and title arrays.
	 */
	private Map<Integer, ArrayList<Tag>> categoryList;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = new Intent(this, getClass());
		// When checkLogin returns false, onCreate stops before setContentView, so none of the view
		// fields are assigned.
		if (!Utility.checkLogin(this, intent))
			return;

		this.setContentView(R.layout.cangjiucategory);
		initView();
		if (Utility.cangJiuTagSet != null)
			bindView();
		else {
			loadCangJiuTags();
		}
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

	private void initView() {
		progHeader = (ProgressBar) this.findViewById(R.id.progHeader);
		pnlTagLink = (LinearLayout) this.findViewById(R.id.pnlTagLink);
		// The bar starts hidden; refreshTagsBar shows it once any bar view is visible and carries
		// a tag.
		pnlTagLink.setVisibility(View.GONE);
		listView = (ExpandableListView) this.findViewById(R.id.ListView01);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Utility.println("groupPosition:" + groupPosition
						+ ",childPosition=" + childPosition);
				if (groupPosition < 0 || childPosition < 0)
					return false;

				ArrayList<Tag> list = categoryList.get(groupPosition);
				Tag tag = list.get(childPosition);
				// The group position is used directly as the bar child index, so for example group
				// 3 (year) drives the fourth TextView in this panel.
				LinearLayout pnlTag = (LinearLayout) pnlTagLink.getChildAt(1);
				TextView tagView=(TextView)pnlTag.getChildAt(groupPosition);
				// A checked tag is unchecked and its bar view is hidden. Otherwise every tag in
				// the group is cleared first, which keeps at most one selection per group.
				if (tag.Checked) {
					tag = list.get(childPosition);
					tag.Checked = false;
					tagView.setVisibility(View.GONE);
					refreshTagsBar();
				} else {
					for (Tag tagItem : list) {
						tagItem.Checked = false;
					}
					tag = list.get(childPosition);
					tag.Checked = true;
					
					tagView.setVisibility(View.VISIBLE);
					tagView.setText(tag.Name);
					// the best-drink group (index 4) carries the tag id instead of the name
					if(groupPosition<4)
						tagView.setTag(tag.Name);
					else
						tagView.setTag(tag.TagId.toString());
					refreshTagsBar();
				}
				// Redraws the list so the check icons and the group header's selected-tag label
				// follow the new flags.
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		// The empty footer, at least 100 pixels tall, only adds blank space below the last row.
		TextView footerView = new TextView(this);
		footerView.setMinHeight(100);
		listView.addFooterView(footerView);
		
		tagPlace = (TextView) this.findViewById(R.id.tagPlace);
		tagPlace.setOnClickListener(tagOnClickListener);
		tagType = (TextView) this.findViewById(R.id.tagType);
		tagType.setOnClickListener(tagOnClickListener);
		tagCountry = (TextView) this.findViewById(R.id.tagCountry);
		tagCountry.setOnClickListener(tagOnClickListener);
		tagYear = (TextView) this.findViewById(R.id.tagYear);
		tagYear.setOnClickListener(tagOnClickListener);
		tagBestDrink = (TextView) this.findViewById(R.id.tagBestDrink);
		tagBestDrink.setOnClickListener(tagOnClickListener);

		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Button btnFinish = (Button) this.findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
	}

	private void loadCangJiuTags() {
		Utility.println("loadCangJiuTags");
		// Drops the old cache before reloading, so bindView always works from the fresh response.
		if (Utility.cangJiuTagSet != null) {
			Utility.cangJiuTagSet.clear();
			Utility.cangJiuTagSet = null;
		}
		progHeader.setVisibility(View.VISIBLE);
		AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(this);

		RequestPacket req = new RequestPacket();
		req.servicePath = "/CangJiuService/";
		req.action = "GetTags";
		req.addArgument("authCode", Utility.ticket.AuthCode);
		req.addArgument("fields", "TagId,Name");
		// The best-drink group is not requested; bindView builds it locally.
		req.addArgument("groups", "Place,Country,Type,Year");
		task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket resp) {
				progHeader.setVisibility(View.GONE);
				// On error the spinner is already hidden and only a log line is written. No
				// adapter is ever set, so the list stays empty.
				if (resp.Error != null) {
					Utility.println("request dicts data errpr:"
							+ resp.Error.Message);
				} else {
					// Storing the parsed map in the static cache lets later openings of this
					// screen skip the request.
					Utility.cangJiuTagSet = Tag.parseTagMap(resp.ResponseHTML);
					bindView();
				}
			}
		});

		task.execute(req);
	}

	private void bindView() {
		// A missing group gets an empty list, so adapter lookups never return null and
		// getGroupCount is always 5.
		categoryList = new HashMap<Integer, ArrayList<Tag>>();
		if (Utility.cangJiuTagSet.containsKey("Place"))
			categoryList.put(0, Utility.cangJiuTagSet.get("Place"));
		else
			categoryList.put(0, new ArrayList<Tag>());
		if (Utility.cangJiuTagSet.containsKey("Type"))
			categoryList.put(1, Utility.cangJiuTagSet.get("Type"));
		else
			categoryList.put(1, new ArrayList<Tag>());
		if (Utility.cangJiuTagSet.containsKey("Country"))
			categoryList.put(2, Utility.cangJiuTagSet.get("Country"));
		else
			categoryList.put(2, new ArrayList<Tag>());
		if (Utility.cangJiuTagSet.containsKey("Year")) {
			categoryList.put(3, Utility.cangJiuTagSet.get("Year"));
			ArrayList<Tag> yearList=categoryList.get(3);
			// The rename happens on the cached Tag objects themselves, so a year tag named "0"
			// stays "NV" in Utility.cangJiuTagSet for later visits and in the returned Name.
			for(Tag tag:yearList){
				if("0".equals(tag.Name))
					tag.Name="NV";
			}
		}
		else {
			categoryList.put(3, new ArrayList<Tag>());
		}
		// The ids 1–3 are what the best-drink bar view stores as its tag and returns in the
		// result.
		ArrayList<Tag> bestList = new ArrayList<Tag>();
		bestList.add(new Tag(1, "适合当前饮用"));
		bestList.add(new Tag(2, "已过饮用期"));
		bestList.add(new Tag(3, "适合明年以后饮用"));
		categoryList.put(4, bestList);

		// Cached Tag objects are shared between visits, so their Checked flags are reset here;
		// otherwise the list would open with earlier selections marked.
		for (int i = 0; i < 5; i++) {
			ArrayList<Tag> list=categoryList.get(i);
			for (Tag tag : list) {
				tag.Checked = false;
			}
		}
		
		bindData(categoryList);
	}

	private void bindData(Map<Integer, ArrayList<Tag>> listSet) {
		adapter = new CategoryAdapter(listSet);
		listView.setAdapter(adapter);
		// Only the place group starts expanded.
		listView.expandGroup(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			CangJiuCategory.this.finish();
			break;
		case R.id.btnFinish:
			returnResult();
			break;
		}
	}
	
	private void returnResult(){
		Intent intent = new Intent();
		
		// Hidden bar views are skipped even if they still hold a tag from an earlier pick. Each
		// value comes from buildTagResult, e.g. "1,适合当前饮用" for the first best-drink option.
		if(tagPlace.getVisibility()==View.VISIBLE && tagPlace.getTag()!=null)
			intent.putExtra("Place", buildTagResult(tagPlace));
		if(tagType.getVisibility()==View.VISIBLE && tagType.getTag()!=null)
			intent.putExtra("Type", buildTagResult(tagType));
		if(tagCountry.getVisibility()==View.VISIBLE && tagCountry.getTag()!=null)
			intent.putExtra("Country", buildTagResult(tagCountry));
		if(tagYear.getVisibility()==View.VISIBLE && tagYear.getTag()!=null)
			intent.putExtra("Year", buildTagResult(tagYear));
		if(tagBestDrink.getVisibility()==View.VISIBLE && tagBestDrink.getTag()!=null)
			intent.putExtra("BestDrink", buildTagResult(tagBestDrink));
		
		// RESULT_OK is set even when no extra was added.
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	View.OnClickListener tagOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Hides the clicked bar view and clears every tag in the group whose bar slot has the
			// same view id. If no child matches, index stays 0 and the place group is cleared. The
			// view's tag is left set, but returnResult ignores it while the view is hidden.
			v.setVisibility(View.GONE);
			LinearLayout pnlTags = (LinearLayout) pnlTagLink.getChildAt(1);
			int index = 0;
			for (int i = 0; i < pnlTags.getChildCount(); i++) {
				if (pnlTags.getChildAt(i).getId() == v.getId()) {
					index = i;
					break;
				}
			}
			ArrayList<Tag> list = categoryList.get(index);
			for (Tag tag : list) {
				tag.Checked = false;
			}
			adapter.notifyDataSetChanged();
			refreshTagsBar();
		}
	};

	private class CategoryAdapter extends BaseExpandableListAdapter {
		public final static int DICT_PLACE = 0;
		public final static int DICT_TYPE = 1;
		public final static int DICT_COUNTRY = 2;
		public final static int DICT_YEAR = 3;
		public final static int DICT_BESTDRINK = 4;

		private Map<Integer, ArrayList<Tag>> listSet;
		/**
		 * Both arrays are indexed by group position and hold five entries, one per categoryList
		 * key.
		 */
		private int[] groupIcons = new int[] { R.drawable.icon_place,
				R.drawable.icon_winetype, R.drawable.icon_country,
				R.drawable.icon_year, R.drawable.icon_bestdrink };
		private int[] groupTitle = new int[] { R.string.cangjiucategory_group_0,
				R.string.cangjiucategory_group_1,
				R.string.cangjiucategory_group_2,
				R.string.cangjiucategory_group_3,
				R.string.cangjiucategory_group_4 };
		private LayoutInflater inflater = getLayoutInflater();

		public CategoryAdapter(Map<Integer, ArrayList<Tag>> listSet) {
			this.listSet = listSet;
		}

		public int getGroupCount() {
			return listSet.size();
		}

		public int getChildrenCount(int groupPosition) {
			return listSet.get(groupPosition).size();
		}

		public ArrayList<Tag> getGroup(int groupPosition) {
			return listSet.get(groupPosition);
		}

		public Tag getChild(int groupPosition, int childPosition) {
			return listSet.get(groupPosition).get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Every child id is 0, and hasStableIds returns false, so the list cannot rely on ids
			// to track rows.
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.category_group, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				holder.labTag = (TextView) convertView.findViewById(R.id.labTag);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.labTitle.setText(getString(groupTitle[groupPosition]));
			holder.imgIcon.setImageResource(groupIcons[groupPosition]);

			// The header shows the name of the last checked tag in the group. With none checked,
			// tag stays null and the label is emptied.
			String tag = null;
			for (int i = 0; i < listSet.get(groupPosition).size(); i++) {
				if (listSet.get(groupPosition).get(i).Checked) {
					tag = listSet.get(groupPosition).get(i).Name;
				}
			}
			holder.labTag.setText(tag);
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Tag item = listSet.get(groupPosition).get(childPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.category_item, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIconH);
				holder.imgIcon1 = (ImageView) convertView
						.findViewById(R.id.imgIconG);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			
			// The year group shows "0" as "NV" even if a name has not yet been renamed by
			// bindView.
			if(groupPosition==3&&"0".equals(item.Name))
				holder.labTitle.setText("NV");
			else
				holder.labTitle.setText(item.Name);

			// imgIconG marks a checked row and imgIconH an unchecked one; exactly one of the two
			// is visible.
			if (item.Checked) {
				holder.imgIcon.setVisibility(View.GONE);
				holder.imgIcon1.setVisibility(View.VISIBLE);
			} else {
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.imgIcon1.setVisibility(View.GONE);
			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Stored as the row view's tag so recycled views skip findViewById. Group rows fill
		 * labTag, while child rows fill imgIcon1 instead.
		 */
		private class ViewHolder {
			TextView labTag;
			TextView labTitle;
			ImageView imgIcon;
			ImageView imgIcon1;
		}
	}
	
	private void refreshTagsBar(){
		// The bar panel is shown when at least one of its tag views is visible and has a non-null
		// tag; otherwise it is hidden.
		Boolean ret=false;
		LinearLayout pnlTag=(LinearLayout)pnlTagLink.getChildAt(1);
		for(int i=0;i<pnlTag.getChildCount();i++){
			if(pnlTag.getChildAt(i).getTag() != null
					&& pnlTag.getChildAt(i).getVisibility() == View.VISIBLE){
				ret=true;
				break;
			}
		}
		if(ret)
			pnlTagLink.setVisibility(View.VISIBLE);
		else
			pnlTagLink.setVisibility(View.GONE);
	}
	
	private String buildTagResult(TextView tagView){
		// The result is the stored tag and the shown text joined by a comma, e.g. tag "2005" with
		// text "2005" gives "2005,2005". A best-drink pick gives its id followed by its label.
		return tagView.getTag()+","+tagView.getText();
	}
}
