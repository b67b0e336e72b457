/*
 * Shows the daemon service's photo upload queue as a list and lets the user cancel, stop or
 * restart single uploads. After a login check, onCreate binds DaemonService. Once connected, the
 * activity takes the service's queue list itself, wraps it in PhotoAdapter and registers a Handler
 * that the service signals on changes; each signal redraws the rows and the title count. Row
 * buttons carry the photo's FileId as their tag and send clicks to onClick, which passes the id to
 * the service. onDestroy removes the listener before unbinding.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Photo;

import java.util.ArrayList;

public class PhotoUploadList extends Activity implements View.OnClickListener {

	private TextView labTitle;
	private ListView list;
	//无内容时显示
	private LinearLayout pnlWhenEmpty;

	/**
	 * Same list object the service returns from getUploadQueue. It stays null until the connection
	 * is made, so refreshQueue and the adapter may only run after onServiceConnected.
	 */
	private ArrayList<Photo> uploadList = null;
	private PhotoAdapter adapter;
	private IDaemonService daemonService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the login check fails, nothing below runs: no layout, no views and no binding.
		// onDestroy still runs later with no connection in place.
		if (!Utility.checkLogin(this, new Intent(this, this.getClass()))) {
			return;
		}
		setContentView(R.layout.photoupload_list);
		initView();
		Intent bindIntent = new Intent(this, DaemonService.class);
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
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
		labTitle = (TextView) findViewById(R.id.labTitle);
		// The title starts with a count of 0 until the service connects and refreshQueue fills in
		// the real queue size.
		labTitle.setText(getString(R.string.photoupload_title, 0));
		list = (ListView) findViewById(R.id.ListView01);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utility.println("onItemClick,Position:" + position);
				// The click position includes header views, so they are subtracted to index the
				// adapter; the chosen photo's CangJiuId then opens CangJiuEdit.
				Photo cj = (Photo)adapter.getItem(position - list.getHeaderViewsCount());
				Intent intent = new Intent(PhotoUploadList.this, CangJiuEdit.class);
				intent.putExtra("CangJiuId", cj.CangJiuId);
				startActivity(intent);
			}
		});
		pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (daemonService != null) {
			daemonService.removeUploadChangeListener(uploadStatusListener);
		}
		// Unbinding also runs when the screen closes before the connection was made.
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindListView() {
		// The first call creates the adapter over uploadList. Later calls only notify, because the
		// adapter still holds the same list object.
		if (adapter == null) {
			adapter = new PhotoAdapter(uploadList);
			list.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		refreshQueue();
	}

	private void refreshQueue() {
		labTitle.setText(getString(R.string.photoupload_title,
				uploadList.size()));
		// An empty queue hides the list and shows pnlWhenEmpty instead; with zero photos the title
		// shows a count of 0 above the empty panel.
		if (uploadList.size() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		String fileId;
		switch (v.getId()) {
		// Each button's tag is the FileId set in getView, so the id reaches the service without
		// looking up the row.
		case R.id.btnRemove: {
			fileId = v.getTag().toString();
			daemonService.cancelUpload(fileId);
		}
			break;
		case R.id.btnStop: {
			fileId = v.getTag().toString();
			daemonService.stopUpload(fileId, true);
		}
			break;
		case R.id.btnReUpload: {
			fileId = v.getTag().toString();
			daemonService.restartUpload(fileId);
		}
			break;
		}
	}

	/**
	 * service接口
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// uploadList must be set before bindListView, since refreshQueue reads its size.
			daemonService = (IDaemonService) service;
			uploadList = daemonService.getUploadQueue();
			bindListView();
			// The listener is added only after the adapter exists; the handler also checks adapter
			// for null.
			daemonService.addUploadChangeListener(uploadStatusListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is cleared, so onDestroy skips removeUploadChangeListener after a
			// disconnect.
			daemonService = null;
		}
	};

	private Handler uploadStatusListener = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message contents are ignored: any message redraws every row and the title count,
			// unless the activity is finishing.
			if (isFinishing())
				return;
			if (adapter != null) {
				((PhotoAdapter) list.getAdapter()).notifyDataSetChanged();
				refreshQueue();
			}
		}
	};

	protected class PhotoAdapter extends BaseAdapter {
		private ArrayList<Photo> list;
		private LayoutInflater inflater;
		/**
		 * Decoded once per adapter and shared by all rows that have no usable thumbnail.
		 */
		BitmapDrawable iconNone = null;

		public PhotoAdapter(ArrayList<Photo> a) {
			inflater = PhotoUploadList.this.getLayoutInflater();
			list = a;
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), R.drawable.icon_winenone));
		}

		@Override
		public int getCount() {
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

		public void reload(ArrayList<Photo> a) {
			list = a;
		}

		public void addItem(Photo c) {
			list.add(c);
		}

		public void removeItem(int index) {
			list.remove(index);
		}

		public ArrayList<Photo> getAllItem() {
			return list;
		}

		public void clear() {
			list.clear();
		}

		private class ViewHolder {
			public TextView labName, labInfos, labStatus;
			public Button btnRemove, btnStop, btnReUpload;
			public ProgressBar progressBar1;
			ImageView imgThumb;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Photo uploadObj = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photoupload_list_item,
						null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView
						.findViewById(R.id.labName);
				holder.labInfos = (TextView) convertView
						.findViewById(R.id.labInfos);
				holder.labStatus = (TextView) convertView
						.findViewById(R.id.labStatus);
				holder.progressBar1 = (ProgressBar) convertView
						.findViewById(R.id.progressBar1);
				holder.btnRemove = (Button) convertView
						.findViewById(R.id.btnRemove);
				holder.btnStop = (Button) convertView
						.findViewById(R.id.btnStop);
				holder.btnReUpload = (Button) convertView
						.findViewById(R.id.btnReUpload);
				holder.imgThumb = (ImageView) convertView
						.findViewById(R.id.imgThumb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows keep the visibility of the row they last showed. So all three buttons
			// and the progress bar are hidden first, and only the ones for the current status are
			// shown below.
			holder.btnRemove.setVisibility(View.GONE);
			holder.btnRemove.setTag(uploadObj.FileId);
			holder.btnRemove.setOnClickListener(PhotoUploadList.this);
			holder.btnStop.setVisibility(View.GONE);
			holder.btnStop.setTag(uploadObj.FileId);
			holder.btnStop.setOnClickListener(PhotoUploadList.this);
			holder.btnReUpload.setVisibility(View.GONE);
			holder.btnReUpload.setTag(uploadObj.FileId);
			holder.btnReUpload.setOnClickListener(PhotoUploadList.this);
			holder.progressBar1.setVisibility(View.GONE);

			// An empty Intro falls back to the no-title string.
			if (uploadObj.Intro.length() > 0) {
				holder.labName.setText(uploadObj.Intro);
			} else {
				holder.labName.setText(R.string.photoupload_txt_nonetitle);
			}
			// Size is divided by 1024 before formatting, e.g. 2048 gives 2.
			holder.labInfos.setText(Utility.format(
					getString(R.string.photoupload_notify_info), uploadObj.Width,
					uploadObj.Height,
					Utility.formatFileSize(uploadObj.Size / 1024)));
			holder.labStatus.setText(uploadObj.UploadStatus);

			// A recycled bitmap can no longer be drawn, so it is treated like a missing thumbnail.
			if (uploadObj.Thumb == null || uploadObj.Thumb.isRecycled()) {
				holder.imgThumb.setImageDrawable(iconNone);
			} else {
				holder.imgThumb.setImageBitmap(uploadObj.Thumb);
			}

			// UploadStatus is a string resource id, used both as the label text and as the case
			// key. Statuses other than these three show no buttons.
			switch (uploadObj.UploadStatus) {
			case R.string.photoupload_status_error: {
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
			}
				break;
			case R.string.photoupload_status_uploading: {
				holder.progressBar1.setVisibility(View.VISIBLE);
				holder.progressBar1.setMax(Integer.valueOf(uploadObj.Size
						.toString()));
				holder.progressBar1.setProgress(uploadObj.UploadCompleted);
				// The percentage is completed over size times 100, rounded: 512 of 2048 gives 0.25
				// × 100 = 25, shown as the status text followed by 25%. The Size check avoids
				// dividing by zero.
				if (uploadObj.Size > 0) {
					holder.labStatus.setText(getString(uploadObj.UploadStatus)
							+ Math.round(uploadObj.UploadCompleted
									/ (float) uploadObj.Size.longValue() * 100)
							+ "%");
				}
				holder.btnStop.setVisibility(View.VISIBLE);
			}
				break;
			case R.string.photoupload_status_wait: {
				holder.btnRemove.setVisibility(View.VISIBLE);
			}
				break;
			}
			return convertView;
		}
	}
}
