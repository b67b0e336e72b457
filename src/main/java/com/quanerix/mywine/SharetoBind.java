/*
 * Lists the account bindings fetched from the server and lets the user bind one through OAuthWeb.
 * onCreate requires a login and then loads the list in the background. An item click starts
 * OAuthWeb for a result with that item's URL and code. When OAuthWeb reports success, the entry
 * with the returned code is marked bound with the returned user name, and the list is redrawn in
 * place. A load error or an unparsable response shows a dialog whose OK closes the screen.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.OAuthBind;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.List;

public class SharetoBind extends Activity implements View.OnClickListener {
	/**
	 * Request code for OAuthWeb; onActivityResult handles only this code.
	 */
	private static final int RESULT_OAUTH = 101;

	private Button btnBack;
	private ProgressBar progHeader;
	private ListView listView;
	private SharetoAdapter adapter;
	private AsyncTaskRequestAPI taskRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the login check fails, onCreate returns before the layout is set, so no views or
		// requests exist. An intent for this activity is passed to the check.
		if (!Utility.checkLogin(this, new Intent(this, this.getClass())))
			return;

		this.setContentView(R.layout.shareto_bind);

		initView();
		loadData();
	}
	
	private void initView() {
		progHeader = (ProgressBar) this.findViewById(R.id.progHeader);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count header views, so the header count is subtracted to get
				// the adapter index; with no headers the offset is zero.
				OAuthBind bind = adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(SharetoBind.this, OAuthWeb.class);
				intent.putExtra("Url", bind.OAuthUrl);
				intent.putExtra("Code", bind.Code);

				startActivityForResult(intent, RESULT_OAUTH);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case RESULT_OAUTH: {
				// The adapter check covers a result that arrives before the list has loaded; the
				// intent is only read once the result code is RESULT_OK.
				if (resultCode == RESULT_OK && adapter != null) {
					if (intent.getBooleanExtra("Result", false)) {
						String code = intent.getStringExtra("Code");
						for (int i = 0; i < adapter.getCount(); i++) {
							OAuthBind bind = adapter.getItem(i);
							// Only the first entry whose Code matches is updated. Setting Status
							// to 1 makes getView show the account and hide the unbind label.
							if (bind.Code.equals(code)) {
								bind.Account = intent.getStringExtra("UserName");
								bind.Status = 1;
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack: {
				finish();
				break;
			}
		}
	}


	private void loadData() {
		// Cancels and replaces a running load so that only the newest request's listener updates
		// the list.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);

		taskRequest = new AsyncTaskRequestAPI(this);

		progHeader.setVisibility(View.VISIBLE);

		RequestPacket requestPacket = new RequestPacket();
		requestPacket.servicePath = "/WineAppraiseService/";
		requestPacket.action = "GetOAuthBinds";
		if (Utility.ticket != null)
			requestPacket.addArgument("authCode", Utility.ticket.AuthCode);
		// These fields must cover every OAuthBind property that the adapter and the click handler
		// read.
		requestPacket.addArgument("fields", "BindId,Name,Code,Logo,Status,OAuthUrl,Account");

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				// The progress bar is left showing in this branch, since OK on the dialog finishes
				// the activity.
				if (result.Error != null) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(SharetoBind.this);
					dialog.setTitle(getString(R.string.alert_title));
					dialog.setMessage(result.Error.Message);
					dialog.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					dialog.create().show();
				} else {
					progHeader.setVisibility(View.GONE);
					ArrayList<OAuthBind> list = OAuthBind.parseJsonArray(result.ResponseHTML);
					// A null parse result is treated as a parameter error, while an empty list
					// binds an empty adapter.
					if (list != null) {
						bindList(list);
					} else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(SharetoBind.this);
						dialog.setTitle(getString(R.string.alert_title));
						dialog.setMessage(getString(R.string.alert_ParameterErr));
						dialog.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						dialog.create().show();
					}
				}
			}
		});
		taskRequest.execute(requestPacket);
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

	private void bindList(List<OAuthBind> list) {
		// The first call creates the adapter and attaches it to the ListView; later calls only
		// notify the existing adapter.
		if (adapter == null) {
			adapter = new SharetoAdapter(list);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the list by reference, so items changed in onActivityResult appear after
	 * notifyDataSetChanged.
	 */
	protected class SharetoAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<OAuthBind> list;
		private BitmapDrawable iconLoading = null;

		public SharetoAdapter(List<OAuthBind> list) {
			this.inflater = getLayoutInflater();
			this.list = list;
			// One loading placeholder is decoded once and shared by all rows.
			this.iconLoading = new BitmapDrawable(BitmapFactory.decodeResource(SharetoBind.this.getResources(), R.drawable.icon_waiting));
		}

		@Override
		public int getCount() {
			if (list == null)
				return 0;
			else
				return list.size();
		}

		@Override
		public OAuthBind getItem(int position) {
			// Only the upper bound is checked: positions at or past the size give null, and a
			// negative position reaches list.get and throws.
			if (position < list.size())
				return list.get(position);
			else
				return null;

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(List<OAuthBind> array) {
			this.list = array;
		}

		public void addItem(OAuthBind item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public List<OAuthBind> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			OAuthBind bind = list.get(position);
			// Rows are recycled, and the ViewHolder in the view's tag avoids repeating
			// findViewById on reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_to_item1, null);
				holder = new ViewHolder();

				holder.imgLogo = (AutoImageView) convertView.findViewById(R.id.imgLogo);
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labUser = (TextView) convertView.findViewById(R.id.labUser);
				holder.labUnbind = (TextView) convertView.findViewById(R.id.labUnbind);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (bind.Logo != null && bind.Logo.startsWith("http://")) {
				holder.imgLogo.setImageDrawable(iconLoading);
				holder.imgLogo.setUrl(bind.Logo);
				holder.imgLogo.autoDownload();
				holder.imgLogo.setOnImageDownloadedListener(onImageDownloadedListener);
			}
			holder.labName.setText(bind.Name);

			// Status is a boxed number compared with equals, so it must be non-null. Status 1
			// shows the account and hides the unbind label; any other value clears the account
			// text and shows the label.
			if (bind.Status.equals(1)) {
				holder.labUser.setText(bind.Account);
				holder.labUnbind.setVisibility(View.GONE);
			} else {
				holder.labUser.setText(null);
				holder.labUnbind.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		private OnImageDownloadedListener onImageDownloadedListener = new OnImageDownloadedListener() {
			@Override
			public void OnImageDownloaded(String url, String fileName, boolean currentUrl) {
				// A finished download that no longer matches a view's current URL triggers a
				// redraw, so every row rebinds its own logo.
				if (!currentUrl) {
					notifyDataSetChanged();
				}
			}
		};

		private class ViewHolder {
			private AutoImageView imgLogo;
			private TextView labName;
			private TextView labUser;
			private TextView labUnbind;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
