/*
 * Home screen activity. It wires the menu buttons to other screens and, on displays taller than
 * 480 pixels, offers a name search box with autocomplete. At creation it starts two background
 * requests. One asks the server about a newer client version and shows an update dialog. The other
 * fetches the boot cover ad, stores it and caches its picture under the app directory. A barcode
 * scan comes back through onActivityResult under request code 104, and the Back key asks for
 * confirmation before exiting.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.HomeAd;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.Version;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;
import com.quanerix.mywine.view.OnBarcodeInputed;

import java.io.File;

public class Home extends Activity implements View.OnClickListener {
	/**
	 * Kept as a field so the autocomplete progress handler can swap it with prsSearch while a
	 * lookup runs.
	 */
	private Button btnSearch;
	/**
	 * txtFirst, txtName and prsSearch are only assigned when the search bar is shown, which needs
	 * a screen height above 480.
	 */
	private EditText txtFirst;
	private AutoCompleteTextView txtName;
	private ProgressBar prsSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		((Button) findViewById(R.id.btnCJ)).setOnClickListener(this);
		((Button) findViewById(R.id.btnPJ)).setOnClickListener(this);
		((Button) findViewById(R.id.btnMJ)).setOnClickListener(this);
		((Button) findViewById(R.id.btnScan)).setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.btnCreate);
		btnSearch.setOnClickListener(this);
		((Button) findViewById(R.id.btnSetting)).setOnClickListener(this);
		((Button) findViewById(R.id.btnJS)).setOnClickListener(this);
		((Button) findViewById(R.id.btnJX)).setOnClickListener(this);
		((Button) findViewById(R.id.btnHistory)).setOnClickListener(this);

		WindowManager wm = this.getWindowManager();
		int sHeight = wm.getDefaultDisplay().getHeight();
		// At 480 pixels or less the whole search bar is hidden and its views are never looked up,
		// so the autocomplete setup is skipped as well.
		if (sHeight <= 480) {
			LinearLayout pnl = (LinearLayout) findViewById(R.id.pnlSearchBar);
			pnl.setVisibility(View.GONE);
		} else {
			txtName = (AutoCompleteTextView) findViewById(R.id.txtName);
			txtFirst = (EditText) findViewById(R.id.txtFirst);
			prsSearch = (ProgressBar) findViewById(R.id.prsSearch);

			initNameSearchBox();
		}
		// The version check is held in the taskRequest field, which onDestroy cancels if it is
		// still running; the ad load is not kept in any field.
		checkUpdate();
		loadHomeAd();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the onPause call below so the analytics library can time this screen's
		// session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initNameSearchBox() {
		// The handler receives progress messages from the adapter's lookups. While a lookup runs,
		// the progress bar replaces the search button. Messages that arrive once the activity is
		// finishing are ignored.
		WineAutoCompAdapter mAutoAdapter = new WineAutoCompAdapter(this, new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (!isFinishing() && prsSearch != null) {
					if (message.what == WineAutoCompAdapter.PROGRESS_SEARCH_BEGIN) {
						prsSearch.setVisibility(View.VISIBLE);
						btnSearch.setVisibility(View.GONE);
					} else if (message.what == WineAutoCompAdapter.PROGRESS_SEARCH_FINISH) {
						prsSearch.setVisibility(View.GONE);
						btnSearch.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		txtName.setAdapter(mAutoAdapter);
		txtName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Wine wine = (Wine) parent.getItemAtPosition(pos);
				// Only a wine with at least one vintage opens the detail tabs, and the first entry
				// of Vintages supplies the Year extra; a pick with no vintages leaves the box
				// untouched.
				if (wine.Vintages != null && wine.Vintages.size() >= 1) {
					Utility.closeKeyboard(Home.this);
					WineAutoCompAdapter adpt = (WineAutoCompAdapter) txtName.getAdapter();
					// Adapter change notification is switched off only while the chosen name is
					// written into the box, then switched back on.
					adpt.setNotifyOnChange(false);
					txtName.setText(wine.Name);
					adpt.setNotifyOnChange(true);
					// Moving focus to txtFirst means the focus listener below clears the name the
					// next time the user returns to the box.
					txtFirst.requestFocus();

					Intent i = new Intent(Home.this, WineInfoTabs.class);
					i.putExtra("WineId", wine.WineId);
					i.putExtra("Year", wine.Vintages.get(0).Year);
					startActivity(i);
				}
			}
		});
		txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus always empties the box, so each search starts from blank text.
				if (hasFocus) {
					txtName.setText("");
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a check that is still running is cancelled; cancel(true) allows its worker thread
		// to be interrupted.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
	}
	

	@Override
	public void onClick(View view) {
		// The keyboard is closed for every button before the switch picks a target.
		Utility.closeKeyboard(this);

		Intent i = null;
		switch (view.getId()) {
		case R.id.btnCJ:
			i = new Intent(this, CangJiuList.class);
			startActivity(i);
			break;
		case R.id.btnPJ:
			i = new Intent(this, PingJiuTabs.class);
			startActivity(i);
			break;
		case R.id.btnMJ:
			i = new Intent(this, MaiJiu.class);
			startActivity(i);
			break;
		case R.id.btnScan:
			i = new Intent(this, com.zxing.activity.CaptureActivity.class);
			// 104 is the request code that onActivityResult matches to recognise the scanner's
			// reply.
			startActivityForResult(i, 104);
			break;
		case R.id.btnCreate:
			String name = txtName.getText().toString().trim();
			// Trimmed, non-empty text runs a name search. Blank or whitespace-only text opens the
			// general Search screen with action "Info" instead.
			if (name.length() > 0) {
				i = new Intent(this, SearchResult.class);
				i.putExtra("Name", name);
				startActivity(i);
			} else {
				i = new Intent(this, Search.class);
				i.setAction("Info");
				startActivity(i);
			}
			break;
		case R.id.btnSetting:
			i = new Intent(this, Setting.class);
			startActivity(i);
			break;
		case R.id.btnJS:
			i = new Intent(this, WineShopList.class);
			startActivity(i);
			break;
		case R.id.btnJX:
			i = new Intent(this, JiuXunList.class);
			startActivity(i);
			break;
		case R.id.btnHistory:
			startActivity(new Intent(this,HistoryList.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Back is consumed by returning true and replaced by an exit confirmation. The negative button
	 * does nothing, so the dialog closes and the activity stays.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utility.showConfirmDialog(this, getString(R.string.other_exit_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utility.exitClient(Home.this);
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			return true;
		} else {
			return super.onKeyDown(keyCode, ev);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("Home.onActivityResult requestCode:" + requestCode);
		// Any other request code, or a scan that did not return RESULT_OK, is ignored.
		if (requestCode == 104 && resultCode == RESULT_OK) {
			Utility.log("Format={0},Code={1}", data.getStringExtra("Format"), data.getStringExtra("Code"));
			String code = data.getStringExtra("Code");
			// There are three outcomes. A scanned code searches by barcode. An empty code with the
			// Input flag set opens a manual entry dialog. Anything else shows a scan error toast.
			if (code != null && code.length() > 0) {
				Intent i = new Intent(this, SearchResult.class);
				i.putExtra("Barcode", code);
				startActivity(i);
			} else if (data.getBooleanExtra("Input", false)) {
				Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
					@Override
					public void onBarcodeInputed(String barcode) {
						// Null or empty manual input is dropped without any message.
						if (barcode != null && barcode.length() > 0) {
							Intent i = new Intent(Home.this, SearchResult.class);
							i.putExtra("Barcode", barcode);
							startActivity(i);
						}
					}
				});
			} else
				Utility.showToast(this, R.string.cangjiuadd_scanbarcode_error, Toast.LENGTH_LONG);
		}
	}

	AsyncTaskRequestAPI taskRequest = null;

	private void checkUpdate() {
		Utility.loadAppVersion(this);
		// A check still running from an earlier call is cancelled before the field is replaced, so
		// only one update request is tracked.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		RequestPacket pct = new RequestPacket();
		pct.servicePath = "/SystemService/";
		pct.action = "CheckVersion";
		pct.addArgument("client", "android");
		// The request names the client type and sends the installed version code.
		pct.addArgument("versionCode", Utility.getVersionCode());
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket packet) {
				Utility.cancelWaitDialog();

				// A body that is empty after trimming, or any error, means no dialog. Otherwise
				// the trimmed body is parsed as Version JSON and shown with its name and update
				// log.
				if (packet.Error == null && packet.ResponseHTML.trim().length() > 0) {
					final Version version = Version.parseJson(packet.ResponseHTML.trim());

					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Home.this).setTitle(getString(R.string.Setting_version_foundnew))
							.setMessage(Utility.format(getString(R.string.Setting_version_updatelog), version.VersionName, version.UpdateLog))
							// 设置显示的内容
							.setPositiveButton(getString(R.string.btn_updatenow), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Utility.showToast(Home.this, R.string.Setting_version_updateing_wait, Toast.LENGTH_SHORT);
									Intent i = new Intent(Home.this, DaemonService.class);
									i.setAction("DownloadApp");
									// The download itself is handed to DaemonService under action
									// DownloadApp, using the version's Url.
									i.putExtra("Url", version.Url);
									startService(i);
								}
							});

					// The Ignore button is added only when the update is not marked Necessary, so
					// a necessary update's dialog offers only the update button.
					if (!version.Necessary) {
						dialogBuilder.setNeutralButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
					}

					dialogBuilder.create().show();
				}
			}
		});
		taskRequest.execute(pct);
	}

	private void loadHomeAd() {
		new AsyncTaskDownload().execute();
	}

	/**
	 * Fetches the boot cover ad in doInBackground; the picture download is started from inside the
	 * response callback.
	 */
	class AsyncTaskDownload extends AsyncTask<String, Integer, ResponseError> {

		@Override
		protected ResponseError doInBackground(String... arg0) {
			final ResponseError error = new ResponseError();

			RequestPacket pct = new RequestPacket();
			pct.servicePath = "/SystemService/";
			pct.action = "GetBootCovers";

			final ResponsePacket response = new ResponsePacket();
			TransServer trans = new TransServer(Utility.getHttpServerHost(Home.this));
			ApiUtils.packagingArgument(pct);
			trans.request(pct, new ResponseHandler() {
				@Override
				public void onReceive(Object sender, RequestPacket packet, String html) {
					// A body that parses as an error leaves the stored ad unchanged.
					response.Error = ResponseError.parseJson(html);
					if (response.Error == null) {
						response.ResponseHTML = html;

						// To be read as an ad, the trimmed body must be longer than 5 characters
						// and start with "{". For example, "null" (4 characters) fails and clears
						// the stored ad through setHomeAd(null). A body that passes but parses to
						// a null HomeAd leaves the stored ad as it was.
						if (response.ResponseHTML.trim().length() > 5 && response.ResponseHTML.trim().startsWith("{")) {
							HomeAd homeAd = HomeAd.parseJson(response.ResponseHTML);
							if (homeAd != null) {
								Utility.setHomeAd(Home.this, homeAd);
								downloadAdPic(homeAd.PicUrl);
							}
						} else {
							Utility.setHomeAd(Home.this, null);
						}
					}
				}

				@Override
				public void onError(Object sender, RequestPacket rp, Exception e) {
					response.Error = new ResponseError();
				}
			});

			return error;
		}

		@Override
		protected void onCancelled() {
			Utility.println("AsyncTaskDownload.onCancelled");
		}
	}

	/**
	 * Caches the ad picture at APP_DIR plus the MD5 of its URL plus the URL's extension. It
	 * downloads into a ".tmp" file beside that path and moves it onto the final name only if no
	 * callback set error.Code.
	 */
	private void downloadAdPic(String url) {
		final String adPic = url;
		Utility.println("begin download:" + adPic);

		final String saveAs = Utility.APP_DIR + StringUtils.MD5Encode(adPic) + FileUtils.getExtensionName(adPic);

		// 写入本地文件过程
		final ResponseError error = new ResponseError();

		TransServer trans = new TransServer();
		trans.Download(adPic, saveAs + ".tmp", new ResponseHandler() {
			@Override
			public void onError(Object sender, RequestPacket packet, Exception e) {
				// The class must match exactly: only a ServerException itself maps to the server
				// message, and subclasses or any other exception count as network errors.
				if (e.getClass().equals(ServerException.class)) {
					error.Code = R.string.alert_ServerErr;
					error.Message = getString(R.string.alert_ServerErr);
				} else {
					error.Code = R.string.alert_NetWorkErr;
					error.Message = getString(R.string.alert_NetWorkErr);
				}
			}

			@Override
			public boolean onContented(Object sender, String fileName, long serverFileLen, Long curPos) {
				// Returning false asks the download to stop when the cached file's length equals a
				// positive server-reported length. For example, a cached 20480-byte file against a
				// 20480-byte remote stops. A reported length of 0 or less always continues.
				long downloadLen = 0;
				File oldFile = new File(saveAs);
				if (oldFile.exists()) {
					downloadLen = oldFile.length();// 读取已下载的大小
					Utility.println("local.len=" + downloadLen + " remote.len=" + serverFileLen);
					if (serverFileLen > 0 && serverFileLen == downloadLen) {
						Utility.println("file is newest, stop download.");
						return false;
					}
				}
				return true;
			}

			@Override
			public void onStop(Object sender, RequestPacket packet) {
				error.Code = R.string.alert_download_fail;
				error.Message = getString(R.string.alert_download_fail);
				Utility.println("onStop:" + adPic);
			}
		});

		// This check runs after Download returns, so it depends on any failure callback having set
		// error.Code by then.
		if (error.Code == null) {
			File localFile = new File(saveAs);
			// The previous picture is deleted first so the .tmp file can take its name.
			if (localFile.exists()) {
				localFile.delete();
			}
			File tmpFile = new File(saveAs + ".tmp");
			if (tmpFile.renameTo(localFile)) {
				Utility.println("rename download cache to:" + localFile.getName() + ",size=" + localFile.length());
			}
		}
	}
}
