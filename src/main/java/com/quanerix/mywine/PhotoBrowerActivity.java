/*
 * Full-screen photo pager. The Urls and Titles string lists from the intent drive a
 * FragmentStatePagerAdapter that builds one FragmentImage per page, and every page change rewrites
 * the label with the position and title. getParameters runs first and finishes the activity when
 * no photos are given; onCreate then returns before setting any content.
 */
package com.quanerix.mywine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanerix.mywine.view.FragmentImage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 全屏浏览照片，左右滑动切换，每页一个FragmentImage，底部显示序号和标题。
 */
public class PhotoBrowerActivity extends FragmentActivity {
	private ViewPager viewPager;
	private TextView labTitle;
	private ArrayList<String> urls;		//照片地址
	private ArrayList<String> titles;	//照片标题，与urls一一对应

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getParameters())
			return;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_brower);
		initView();
	}

	/**
	 * 取得界面数据。
	 * @return 成功true,失败false
	 */
	private boolean getParameters() {
		urls = getIntent().getStringArrayListExtra("Urls");
		titles = getIntent().getStringArrayListExtra("Titles");
		// no photos: nothing to browse
		if (urls == null || urls.isEmpty()) {
			finish();
			return false;
		}
		return true;
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				// Each page gets only its URL, under the key url; the state adapter may destroy
				// off-screen fragments and recreate them through this method.
				args.putString("url", urls.get(position));
				FragmentImage fragment = new FragmentImage();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return urls.size();
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle(position);
			}
		});
		// onPageSelected does not fire for the initial page, so the label for page 0 is set here.
		showTitle(0);
	}

	/** 显示第position张照片的序号和标题。 */
	private void showTitle(int position) {
		// Titles may be missing or shorter than urls; such pages show only the counter, e.g. 2/5
		// instead of 2/5 followed by a title.
		String title = titles != null && position < titles.size() ? titles.get(position) : null;
		labTitle.setText((position + 1) + "/" + urls.size() + (title == null ? "" : "  " + title));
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
}
