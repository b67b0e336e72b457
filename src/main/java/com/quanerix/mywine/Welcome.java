/*
 * Runs the launch screen. It requests any missing location, storage, camera and phone-state
 * permissions, then doNext binds the daemon service and shows either a cached ad image or the
 * default panel before moving on to Home. doNext runs directly when nothing is missing, otherwise
 * from the permission result, sometimes after a warning dialog. The ad waits its Duration in
 * seconds, the default panel two seconds. A tap on the ad routes by its click URL to a browser or
 * an in-app screen. onDestroy recycles the bitmap, stops location and unbinds.
 */
package com.quanerix.mywine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.HomeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Welcome extends Activity implements View.OnClickListener {
	private RelativeLayout pnlDefault;
	private RelativeLayout pnlAd;
	private Button btnClose;
	private ImageView imgStart;
	private LinearLayout pnlBG;
	/**
	 * Kept in a field so onDestroy can recycle it.
	 */
	private Bitmap startBitmap = null;

	private IDaemonService daemonService;
	/**
	 * On connection, a location request is made only while the service has no location yet. The
	 * binder is cast to IDaemonService, so the service must return such an object.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daemonService = (IDaemonService) service;
			if (DaemonService.location == null) {
				daemonService.requestLocation();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			daemonService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		pnlDefault = (RelativeLayout) findViewById(R.id.pnlDefault);
		pnlAd = (RelativeLayout) findViewById(R.id.pnlAd);

		imgStart = (ImageView) findViewById(R.id.imgStart);
		imgStart.setOnClickListener(this);
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);

		// The default panel is visible right away, so the screen is not blank while permissions
		// are pending.
		pnlDefault.setVisibility(View.VISIBLE);
		pnlAd.setVisibility(View.GONE);

		// Each permission not yet granted is collected so that a single request covers all of
		// them; with none missing the flow goes straight to doNext.
		List<String> permissionList = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(Welcome.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(Welcome.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(Welcome.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(Welcome.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(Welcome.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(Welcome.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (permissionList.size() > 0) {
			// Request code 1 is the value onRequestPermissionsResult matches to resume the flow.
			ActivityCompat.requestPermissions(Welcome.this, (String[]) permissionList.toArray(new String[permissionList.size()]), 1);
		} else {
			doNext();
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

	/**
	 * Binding with BIND_AUTO_CREATE starts the daemon service if needed. The ad is shown only when
	 * its image already exists in the local cache; otherwise the default screen is used.
	 */
	private void doNext() {
		// daemon服务要确保运行。
		bindService(new Intent(this, DaemonService.class), serviceConnection, BIND_AUTO_CREATE);

		HomeAd ad = Utility.getHomeAd(this);
		if (ad == null || ad.PicUrl == null) {
			showDefault();
			return;
		}

		// The cache path is APP_DIR plus the MD5 of the picture URL plus its extension, so a given
		// URL always maps to the same file.
		String filename = Utility.APP_DIR + StringUtils.MD5Encode(ad.PicUrl) + FileUtils.getExtensionName(ad.PicUrl);
		File file = new File(filename);
		if (!file.exists()) {
			Utility.println("home ad pic is not exist:" + file);
			showDefault();
			return;
		}

		pnlDefault.setVisibility(View.GONE);
		pnlAd.setVisibility(View.VISIBLE);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// These options are hints to the decoder. The file is treated as high-density source,
			// and the purgeable options allow its pixel memory to be reclaimed.
			options.inDensity = DisplayMetrics.DENSITY_HIGH;
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;
			options.inPurgeable = true;
			options.inInputShareable = true;
			startBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			ImageUtil.addBitmapRef(startBitmap);
			if (startBitmap != null) {
				imgStart.setImageBitmap(startBitmap);
				// The click URL is stored in the view's tag and read back in onClick to decide
				// where a tap leads.
				imgStart.setTag(ad.ClickUrl);
				// An ad Duration of 3 waits 3000 ms before opening Home. The isFinishing check
				// prevents a second Home launch if the user already tapped or closed the ad.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!Welcome.this.isFinishing()) {
							Intent i = new Intent(Welcome.this, Home.class);
							Welcome.this.startActivity(i);
							Welcome.this.finish();
						}
					}
				}, ad.Duration * 1000);
			} else {
				Utility.println("decode loading.png faild");
				showDefault();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void showDefault() {
		pnlAd.setVisibility(View.GONE);
		pnlDefault.setVisibility(View.VISIBLE);
		// Fixed two-second pause before Home, skipped if the activity is already finishing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!Welcome.this.isFinishing()) {
					Intent i = new Intent(Welcome.this, Home.class);
					Welcome.this.startActivity(i);
					Welcome.this.finish();
				}
			}
		}, 2000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Close skips the rest of the ad and opens Home at once.
		case R.id.btnClose:
			startActivity(new Intent(this, Home.class));
			finish();
			break;
		case R.id.imgStart:
			if (!isFinishing()) {
				// Home is started first, so any target opened below sits on top of it and backing
				// out lands on Home.
				startActivity(new Intent(this, Home.class));

				String clickUrl = (String) imgStart.getTag();
				if (clickUrl == null) {
					clickUrl = "";
				}

				// The http check ignores case and opens the URL in a viewer app, recommend opens
				// MaiJiuAd, and name@ids forms open an in-app screen. For example, wine@12,2010
				// opens WineInfoTabs with WineId 12 and Year 2010.
				if (clickUrl.toLowerCase().startsWith("http")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(clickUrl);
					intent.setData(content_url);
					startActivity(intent);
				} else if (clickUrl.toLowerCase().equals("recommend")) {
					startActivity(new Intent(this, MaiJiuAd.class));
				} else if (clickUrl.split("@").length == 2) {
					String objName = clickUrl.split("@")[0];
					String id = clickUrl.split("@")[1];
					if (objName.toLowerCase().equals("wine")) {
						String[] array = id.split(",");
						Intent intent = new Intent(this, WineInfoTabs.class);
						intent.putExtra("WineId", Integer.parseInt(array[0]));
						if (array.length > 1) {
							intent.putExtra("Year", Integer.parseInt(array[1]));
						}
						startActivity(intent);
					} else if (objName.toLowerCase().equals("jiuxun")) {
						Intent intent = new Intent(this, JiuXunDetail.class);
						intent.putExtra("JiuXunId", Integer.parseInt(id));
						startActivity(intent);
					} else if (objName.toLowerCase().equals("appraise")) {

					} else if (objName.toLowerCase().equals("cangjiu")) {

					} else if (objName.toLowerCase().equals("shop")) {
						Intent intent = new Intent(this, WineShopDetail.class);
						intent.putExtra("ShopId", Integer.parseInt(id));
						startActivity(intent);
					} else if (objName.toLowerCase().equals("shopitem")) {
						// Needs an item id and a wine id, as in shopitem@5,12,2010; with only one
						// id, reading array[1] throws.
						String[] array = id.split(",");
						Intent intent = new Intent(this, MaiJiuDetail.class);
						intent.putExtra("WineItemId", Integer.parseInt(array[0]));
						intent.putExtra("WineId", Integer.parseInt(array[1]));
						if (array.length > 2 && array[2] != null) {
							intent.putExtra("Year", Integer.parseInt(array[2]));
						}
						startActivity(intent);
					}
				}
				// Welcome finishes after routing, whichever target the click URL matched.
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check keeps the bitmap from being recycled twice.
		if (startBitmap != null && !startBitmap.isRecycled()) {
			startBitmap.recycle();
		}

		if (daemonService != null) {
			// 退出时要结束定位服务，关闭unbind service会有异常。
			daemonService.stopLocation();
		}
		try {
			// Unbinding is attempted even when no connection is active, and any exception it
			// throws is swallowed.
			unbindService(serviceConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1, sent from onCreate, is handled.
		switch (requestCode) {
		case 1:
			String message = "";
			// Only denied coarse location and denied storage writing produce warnings; other
			// denials, such as camera, continue silently. If both are denied, both messages are
			// shown together.
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					message += "您没有授权获取您的位置信息，相关功能将不可使用。";
				}
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					message += "您没有授权读写设备的存储卡，图片显示可能会不正常。";
				}
			}
			// This compares references. It works because message stays the same empty literal
			// until text is appended, which creates a new string.
			if (message != "") {
				AlertDialog.Builder builder = new AlertDialog.Builder(Welcome.this);
				// The dialog cannot be cancelled, so the OK button is the only way forward, and it
				// continues to doNext.
				builder.setCancelable(false);
				builder.setTitle("消息");
				builder.setMessage(message);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doNext();
					}
				});
				builder.show();
			} else {
				doNext();
			}
			break;
		}
	}
}
