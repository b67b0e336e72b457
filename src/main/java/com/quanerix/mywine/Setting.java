/*
 * Settings screen that shows the app version and either the logged-in user's profile with a logout
 * button or a login button. It also hosts click handlers for feedback, version checks, dictionary
 * reloads, and navigation to other screens. It binds to DaemonService in onCreate and unbinds in
 * onDestroy; the connection callbacks fill the daemonService field, which stays null until binding
 * completes. Feedback submission and the version check share one taskRequest field, so starting
 * either cancels the other if it is still running. The profile panel is rebuilt from
 * Utility.ticket on every resume, so it reflects a login or logout made on another screen.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.Version;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

public class Setting extends Activity implements View.OnClickListener {

	private TextView labVersion;
	private Button btnLogout;
	private Button btnLogin;

	private LinearLayout pnlUserInfo;
	private AutoImageView imgUserFace;
	private TextView labUserNick;
	private TextView labUserCity;
	private TextView labUserSign;

	private LinearLayout pnlDebugTest;

	/**
	 * Holds the latest network task from submitFeedback or checkUpdate; each call replaces it with
	 * a fresh task, because an AsyncTask can be executed only once.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * Null before the binding completes and again after a disconnect, so callers must check it as
	 * clearDicts does.
	 */
	private IDaemonService daemonService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);

		// BIND_AUTO_CREATE creates the service if it is not running; the matching unbindService
		// call is in onDestroy.
		bindService(new Intent(this, DaemonService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		labVersion = (TextView) findViewById(R.id.labVersion);
		labVersion.setText(Utility.format(getString(R.string.setting_version_summ), Utility.getVersionName()));

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

		pnlUserInfo = (LinearLayout) findViewById(R.id.pnlUserInfo);

		imgUserFace = (AutoImageView) findViewById(R.id.imgUserFace);

		labUserNick = (TextView) findViewById(R.id.labUserNick);
		labUserCity = (TextView) findViewById(R.id.labUserCity);
		labUserSign = (TextView) findViewById(R.id.labUserSign);

		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(this);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);

		pnlDebugTest = (LinearLayout) findViewById(R.id.pnlDebugTest);
		// The debug panel is only ever made visible here; in other builds it keeps whatever
		// visibility the layout gives it.
		if(Utility.isApkInDebug(Setting.this)){
			pnlDebugTest.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent's onResume and onPause calls are paired across the two lifecycle
		// methods.
		MobclickAgent.onResume(this);

		// This runs in onResume rather than onCreate so that returning from Login, or from a
		// logout elsewhere, refreshes the panel and the buttons.
		if (Utility.isLogin()) {
			pnlUserInfo.setVisibility(View.VISIBLE);

			btnLogout.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.GONE);

			btnLogout.setText(getString(R.string.Setting_logout, Utility.ticket.UserName));

			// A download starts only for a non-empty icon URL, with the waiting icon shown until
			// it finishes; otherwise the view keeps its current image.
			if (Utility.ticket.UserIcon!=null && Utility.ticket.UserIcon.length()>0) {
				imgUserFace.setImageResource(R.drawable.icon_waiting);
				imgUserFace.setUrl(Utility.ticket.UserIcon);
				imgUserFace.autoDownload();
			}

			// When a finished download was not for the view's current URL, the URL is set back to
			// the ticket's icon.
			imgUserFace.setOnImageDownloadedListener(new OnImageDownloadedListener() {
				@Override
				public void OnImageDownloaded(String url, String fileName, boolean currentUrl) {
					if (!currentUrl) {
						imgUserFace.setUrl(Utility.ticket.UserIcon);
					}
				}
			});

			labUserNick.setText(Utility.ticket.NickName);
			labUserCity.setText(Utility.ticket.City);

			// Sign is read without a null check, so the ticket must supply a non-null value; an
			// empty sign leaves the label's existing text.
			if (Utility.ticket.Sign.length()>0)
				labUserSign.setText("签名："+ Utility.ticket.Sign);

			// Any value other than these two sets no drawable here. setBounds is required because
			// setCompoundDrawables draws with the drawable's own bounds, which are empty until
			// they are set.
			if(Utility.ticket.Sex.equals("男")){
				Drawable drawableLeft = getResources().getDrawable(R.drawable.v2_icon_sex_male);
				drawableLeft.setBounds(0, 0,drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				labUserCity.setCompoundDrawables(drawableLeft, null, null, null);
			}else if(Utility.ticket.Sex.equals("女")){
				Drawable drawableLeft = getResources().getDrawable(R.drawable.v2_icon_sex_female);
				drawableLeft.setBounds(0, 0,drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				labUserCity.setCompoundDrawables(drawableLeft, null, null, null);
			}

		} else {
			pnlUserInfo.setVisibility(View.GONE);

			btnLogout.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack: {
				finish();
				break;
			}
			case R.id.btnLogin: {
				// Finishing here means Back from Login does not return to this screen; on
				// reopening, onResume shows the new login state.
				startActivity(new Intent(this, Login.class));
				finish();
				break;
			}
			case R.id.btnLogout: {
				// Only the positive button logs out; the negative listener does nothing, and the
				// dialog closes on its own.
				Utility.showConfirmDialog(this,
						getString(R.string.login_comfing_logout, Utility.ticket.UserName),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Utility.logout(Setting.this);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				break;
			}
		}
	}

	public void debugTest(View v) {


		Intent intent=new Intent(this, WinerySelection.class);
		intent.putExtra("country",9);
		intent.putExtra("area", 0);
		startActivity(intent);

	}

	public void clearDicts(View v) {

		// Before the service binding completes this silently does nothing.
		if (this.daemonService != null)
			this.daemonService.reloadDicts();

	}


	public void fastWineUpload(View v){
		Intent intent=new Intent(this, WineFastUploadList.class);
		startActivity(intent);

	}


	public void shareToBind(View v) {
		Intent intent = new Intent(this, SharetoBind.class);
		startActivity(intent);
	}

	public void checkVersion(View v) {
		this.checkUpdate();
	}

	public void businessmanEnter(View v) {
		Intent intent = new Intent(this, ExplanationBusinessmanEnter.class);
		startActivity(intent);
	}

	public void question(View v) {
		// The EditText is built in code as the dialog body and is final so the OK listener can
		// read it.
		final EditText txtMsg = new EditText(this);
		txtMsg.setHint(R.string.setting_question);
		txtMsg.setLines(4);
		txtMsg.setGravity(Gravity.TOP);
		AlertDialog alertDialog = new AlertDialog.Builder(Setting.this)
				.setTitle(getString(R.string.setting_question))
				.setView(txtMsg)
				.setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String feedback = txtMsg.getText().toString();
								// AlertDialog buttons dismiss the dialog, so empty input closes it
								// with only a toast, and the typed text is not kept.
								if (feedback.length() <= 0) {
									Utility.showToast(Setting.this, R.string.setting_question_empty, Toast.LENGTH_SHORT);
									return;
								}
								submitFeedback(feedback);
							}
						})
				.setNeutralButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	public void aboutMe(View v) {
		AboutmeDialog dialog=new AboutmeDialog(this);
		dialog.show();
		// The width is the screen width minus 40dp in pixels; for example, on a 1080 px screen
		// where 40dp is 120 px, the dialog is 960 px wide.
		dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth()-Utility.dip2px(this, 40), LayoutParams.WRAP_CONTENT);
	}

	public void userCentent(View v) {
		Utility.showToast(this, R.string.alert_please_login, Toast.LENGTH_SHORT);
	}

	public void userCenter(View v) {
		// For a logged-in user this handler does nothing.
		if(!Utility.isLogin()){
			Utility.showToast(this, R.string.alert_please_login, Toast.LENGTH_SHORT);
		}
	}

	public void goQuaneRixWebsite(View v) {
		// startActivity throws when no app handles the view intent; the exception is caught and
		// only printed.
		try {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.wineportal.example"));
			webIntent.addFlags(0);
			startActivity(webIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitFeedback(final String feedback) {
		// Cancelling a running task keeps a late result from an earlier request from reaching this
		// screen's listeners.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);

		RequestPacket requestPacket = new RequestPacket();
		requestPacket.servicePath = "/SystemService/";
		requestPacket.action = "Feedback";
		// authCode is sent only when a ticket exists, so feedback can go out without a login.
		if (Utility.ticket!=null)
			requestPacket.addArgument("authCode", Utility.ticket.AuthCode);
		requestPacket.addArgument("type", 1);
		requestPacket.addArgument("content", feedback);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				Utility.cancelWaitDialog();

				// Success is judged only by a missing Error; the response body is not read.
				if (result.Error != null) {
					Utility.showToast(Setting.this, result.Error.Message, Toast.LENGTH_LONG);
				} else{
					Utility.showToast(Setting.this, getString(R.string.setting_question_success), Toast.LENGTH_LONG);
				}
			}
		});
		taskRequest.execute(requestPacket);

	}

	private void checkUpdate() {
		// Same cancel-and-replace sequence as submitFeedback, on the same shared field.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		taskRequest = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskRequest);

		RequestPacket requestPacket = new RequestPacket();
		requestPacket.servicePath = "/SystemService/";
		requestPacket.action = "CheckVersion";
		requestPacket.addArgument("client", "android");
		requestPacket.addArgument("versionCode", Utility.getVersionCode());

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				Utility.cancelWaitDialog();

				if (result.Error != null) {
					Utility.showToast(Setting.this, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					// A blank or whitespace-only body means no newer version; otherwise the body
					// is parsed as a Version JSON object.
					if (result.ResponseHTML.trim().length() <= 0) {
						Utility.showToast(Setting.this, getString(R.string.Setting_version_updated), Toast.LENGTH_LONG);
					} else {
						final Version version = Version.parseJson(result.ResponseHTML.trim());
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Setting.this)
								.setTitle(getString(R.string.Setting_version_foundnew))
								.setMessage(Utility.format(getString(R.string.Setting_version_updatelog), version.VersionName, version.UpdateLog))
								.setPositiveButton(getString(R.string.btn_updatenow), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Utility.showToast(Setting.this, R.string.Setting_version_updateing_wait, Toast.LENGTH_SHORT);
										// daemonService is used without a null check, so this
										// requires the service binding to have completed.
										daemonService.downloadApk(version.Url);
									}
								});

						// A version marked Necessary gets no Ignore button, leaving Update as the
						// only button offered.
						if (!version.Necessary) {
							dialogBuilder.setNeutralButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
						}
						dialogBuilder.create().show();
					}
				}
			}
		});
		taskRequest.execute(requestPacket);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource IDs double as the menu item IDs, and onOptionsItemSelected switches
		// on those same IDs.
		menu.add(0, R.string.optionmenu_save, 1, R.string.optionmenu_save).setIcon(android.R.drawable.ic_menu_revert);

		menu.add(2, R.string.optionmenu_exit, 1, R.string.optionmenu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.string.optionmenu_save: {
				finish();
				break;
			}
			case R.string.optionmenu_exit: {
				Utility.logout(this);
				break;
			}
		}

		// Returning true marks every item as handled, including items neither case matches.
		return true;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the service's binder to implement IDaemonService.
			daemonService = (IDaemonService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			daemonService = null;
		}
	};


	@Override
	protected void onDestroy() {
		try {
			// unbindService throws if the activity is not bound; the exception is caught and
			// printed so that super.onDestroy still runs.
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

}
