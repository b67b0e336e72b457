/*
 * Static helpers shared by the app's screens and service. Login state is the static ticket:
 * getTicket restores it from saved JSON, saveTicket sets it and optionally persists it, and logout
 * clears it and restarts the background service through BootUpReceiver broadcasts. Dictionaries,
 * areas, hot lists, browsing history, the home ad and pending fast-wine uploads are stored as JSON
 * strings; dictionary and area reads are parsed once per distinct text through parsedCache. Only
 * one static waitDialog is shown at a time. The version values stay at 0 and an empty string until
 * loadAppVersion runs.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.quanerix.mywine.entity.AreaItem;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.FastWine;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.HomeAd;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.Tag;
import com.quanerix.mywine.entity.Ticket;
import com.quanerix.mywine.view.OnBarcodeInputed;

import org.json.simple.JSONObject;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共方法: 登录票据、本地存储、对话框、格式化及系统信息。
 * Stored values live in the SharedPreferences file "MyWine"; the server host in the default
 * SharedPreferences ("ServerHost").
 */
public class Utility {
	/** 应用目录, 缓存目录, 照片目录(均以/结尾) */
	public static String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/MyWine/";
	/**
	 * Built from APP_DIR when the class loads, so changing APP_DIR later does not move these
	 * paths.
	 */
	public static String CACHE_DIR = APP_DIR + "cache/";
	public static String PHOTO_DIR = APP_DIR + "photo/";
	/** 藏酒标签分组缓存(仅内存) */
	public static Map<String, ArrayList<Tag>> cangJiuTagSet = null;
	/**
	 * Gates println and log; while false, nothing is written to Logcat.
	 */
	public static boolean debug = false;
	/** 当前登录票据, null为未登录 */
	public static Ticket ticket = null;

	private static final String TAG = "MyWine";
	private static final String PREFS_NAME = "MyWine";
	private static final String KEY_TICKET = "Ticket";
	private static final String KEY_LAST_USER = "LastUser";
	private static final String KEY_DICT = "Dict_";
	private static final String KEY_AREAS = "Areas";
	private static final String KEY_HOT_COUNTRYS = "HotCountrys";
	private static final String KEY_HOT_VINIFERAS = "HotViniferas";
	private static final String KEY_HISTORY = "HistoryView";
	private static final String KEY_HOME_AD = "HomeAd";
	private static final String KEY_PHOTO_OUT_FILE = "PhotoOutFile";
	private static final String KEY_FAST_WINE = "FastWineTasks";
	private static final String UPLOAD_CHANNEL_ID = "PhotoUpload";
	/**
	 * Upper bound on stored history entries; older ones are dropped from the end.
	 */
	private static final int MAX_HISTORY = 50;

	/**
	 * Only one wait dialog is tracked; showing a new one dismisses the previous one.
	 */
	private static ProgressDialog waitDialog = null;
	private static int versionCode = 0;
	private static String versionName = "";
	private static String localIP = null;
	/** 已解析的字典/地区: 存储键 -> {JSON文本, 列表}, 文本变化后重新解析 */
	private static Map<String, Object[]> parsedCache = new HashMap<String, Object[]>();

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ---------------------- 登录 ----------------------

	public static boolean isLogin() {
		return ticket != null;
	}

	/**
	 * 已登录时返回true; 否则记下登录后要打开的returnIntent, 打开登录页, 关闭当前页并返回false。
	 */
	public static boolean checkLogin(Activity activity, Intent returnIntent) {
		// Login.ReturnIntent is a single static slot, so a second checkLogin before logging in
		// replaces the first target.
		if (isLogin()) return true;
		Login.ReturnIntent = returnIntent;
		activity.startActivity(new Intent(activity, Login.class));
		activity.finish();
		return false;
	}

	/**
	 * 当前票据, 未登录时从自动登录保存的票据恢复; 都没有时为null。
	 */
	public static Ticket getTicket(Context ctx) {
		if (ticket == null) {
			// Runs only while no ticket is set; once a ticket is restored or saved, later calls
			// return the in-memory ticket without reading preferences.
			ticket = Ticket.parseJson(getPrefs(ctx).getString(KEY_TICKET, null));
		}
		return ticket;
	}

	/**
	 * 设置当前票据; remember(自动登录)时保存到本机, 否则删除已保存的票据。
	 */
	@SuppressWarnings("unchecked")
	public static void saveTicket(Context ctx, Ticket t, boolean remember) {
		// The in-memory ticket is replaced even when remember is false, so the user stays logged
		// in for this process, but getTicket finds nothing saved after a restart.
		ticket = t;
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		if (remember && t != null) {
			Map map = new HashMap();
			map.put("UserId", t.UserId);
			map.put("UserName", t.UserName);
			map.put("RealName", t.RealName);
			map.put("NickName", t.NickName);
			map.put("Email", t.Email);
			map.put("Sex", t.Sex);
			map.put("UserIcon", t.UserIcon);
			map.put("City", t.City);
			map.put("Sign", t.Sign);
			map.put("AuthCode", t.AuthCode);
			// Stored as a JSON object of these ten fields, which Ticket.parseJson in getTicket
			// reads back; a field added to Ticket must also be added here to survive a restart.
			editor.putString(KEY_TICKET, JSONObject.toJSONString(map));
		} else {
			editor.remove(KEY_TICKET);
		}
		// commit writes synchronously, so the saved ticket is on disk before this returns.
		editor.commit();
	}

	/**
	 * 注销: 清除票据, 重启后台服务(停止时不结束进程), 丢弃上一用户的上传任务, 关闭调用它的界面。
	 */
	public static void logout(Context ctx) {
		ticket = null;
		cangJiuTagSet = null;
		getPrefs(ctx).edit().remove(KEY_TICKET).commit();
		// The flag is set before either broadcast is sent, and exit is sent before boot-up, so the
		// service is stopped and then started again.
		DaemonService.killProcess = false;
		ctx.sendBroadcast(new Intent(ctx, BootUpReceiver.class).setAction(BootUpReceiver.APP_EXIT_ACTION));
		ctx.sendBroadcast(new Intent(ctx, BootUpReceiver.class).setAction(BootUpReceiver.APP_BOOT_UP_ACTION));
		if (ctx instanceof Activity) ((Activity) ctx).finish();
	}

	public static String getLastUser(Context ctx) {
		return getPrefs(ctx).getString(KEY_LAST_USER, "");
	}

	/**
	 * 记住最后登录的用户名(密码不保存)。
	 */
	public static void setLastUser(Context ctx, String userName, String password) {
		getPrefs(ctx).edit().putString(KEY_LAST_USER, userName).commit();
	}

	/**
	 * 退出应用: 由页面调用时停止后台服务并关闭页面, 服务停止时(DaemonService.exit)再结束进程。
	 */
	public static void exitClient(Context ctx) {
		if (ctx instanceof DaemonService) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		// Setting killProcess to true before the exit broadcast is what makes the later stop end
		// the process, unlike logout, which sets it to false.
		DaemonService.killProcess = true;
		ctx.sendBroadcast(new Intent(ctx, BootUpReceiver.class).setAction(BootUpReceiver.APP_EXIT_ACTION));
		if (ctx instanceof Activity) ((Activity) ctx).finish();
	}

	// ---------------------- 本地存储 ----------------------

	/**
	 * 已存储的字典(副本, 调用者可修改); 未存储的"PriceRate"、"OverallScore"、"Year"由本地数组生成;
	 * 其它未存储的为null。
	 */
	public static List<DictItem> getDictItems(Context ctx, String dictName) {
		List<DictItem> stored = readDictItems(ctx, dictName);
		// The fallbacks apply only when readDictItems gives null.
		if (stored == null) {
			if ("PriceRate".equals(dictName))
				return createDictItems(ctx.getResources().getStringArray(R.array.PriceRateText));
			if ("OverallScore".equals(dictName))
				return createDictItems(ctx.getResources().getStringArray(R.array.OverallScoreText));
			if ("Year".equals(dictName)) {
				List<DictItem> years = new ArrayList<DictItem>();
				// Years run from the current calendar year down to 1950 inclusive, newest first,
				// each with the year as both ItemId and Name.
				for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= 1950; year--) {
					DictItem item = new DictItem();
					item.ItemId = year;
					item.Name = String.valueOf(year);
					years.add(item);
				}
				return years;
			}
			return null;
		}
		List<DictItem> list = new ArrayList<DictItem>();
		// Each item is copied field by field because readDictItems hands out the cached list
		// shared with other callers; editing a copy, as MaiJiuByType does with Code, cannot leak
		// into later reads.
		for (DictItem source : stored) {
			DictItem item = new DictItem();
			item.ItemId = source.ItemId;
			item.Name = source.Name;
			item.Code = source.Code;
			item.Parent = source.Parent;
			list.add(item);
		}
		return list;
	}

	/** 由文字数组生成字典, ItemId从1开始 */
	private static List<DictItem> createDictItems(String[] names) {
		List<DictItem> list = new ArrayList<DictItem>();
		for (int i = 0; i < names.length; i++) {
			DictItem item = new DictItem();
			// ItemId starts at 1, so the third string of the array gets ItemId 3.
			item.ItemId = i + 1;
			item.Name = names[i];
			list.add(item);
		}
		return list;
	}

	/** 读取已存储的字典(共享对象, 不可修改) */
	@SuppressWarnings("unchecked")
	private static List<DictItem> readDictItems(Context ctx, String dictName) {
		String key = KEY_DICT + dictName;
		String json = getPrefs(ctx).getString(key, null);
		if (json == null) return null;
		Object[] cached = parsedCache.get(key);
		// The cache entry is reused only when the stored JSON text is identical; after
		// setDictItems writes new text, the next read parses again and replaces the entry.
		if (cached != null && json.equals(cached[0])) return (List<DictItem>) cached[1];
		List<DictItem> list = DictItem.parseJsonArray(json);
		parsedCache.put(key, new Object[] { json, list });
		return list;
	}

	public static void setDictItems(Context ctx, String dictName, List<DictItem> items) {
		// parsedCache is not touched here; the changed text alone makes the next read parse again.
		getPrefs(ctx).edit().putString(KEY_DICT + dictName, DictItem.toJsonArray(items)).commit();
	}

	public static void clearDictItems(Context ctx) {
		SharedPreferences prefs = getPrefs(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key starting with Dict_, covering all dictionary names at once, and keeps
		// other stored values. Cached parses stay in parsedCache but are not reached, because
		// readDictItems returns null once the key is gone.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(KEY_DICT)) editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * 字典项的名称, 未找到时为null。
	 */
	public static String getDictItemText(Context ctx, String dictName, Integer itemId) {
		if (itemId == null) return null;
		// Reads the stored dictionary directly, so the PriceRate, OverallScore and Year fallbacks
		// of getDictItems never supply names here.
		List<DictItem> items = readDictItems(ctx, dictName);
		if (items == null) return null;
		for (DictItem item : items) {
			if (itemId.equals(item.ItemId)) return item.Name;
		}
		return null;
	}

	/**
	 * 上级为parentId的地区: 0为省份(ParentId<=0), -1为全部; 未存储时为null。
	 */
	public static List<AreaItem> getAreaItems(Context ctx, int parentId) {
		List<AreaItem> areas = readAreaItems(ctx);
		if (areas == null) return null;
		List<AreaItem> list = new ArrayList<AreaItem>();
		for (AreaItem item : areas) {
			// A null ParentId counts as 0. With parentId 0, both 0 and negative parents match, so
			// provinces stored with ParentId -1 or null are returned. With parentId 5, only areas
			// whose ParentId is 5 match, and any negative parentId returns every area in a new
			// list.
			int parent = item.ParentId == null ? 0 : item.ParentId;
			if (parentId < 0 || parent == parentId || (parentId == 0 && parent < 0)) list.add(item);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<AreaItem> readAreaItems(Context ctx) {
		String json = getPrefs(ctx).getString(KEY_AREAS, null);
		if (json == null) return null;
		Object[] cached = parsedCache.get(KEY_AREAS);
		if (cached != null && json.equals(cached[0])) return (List<AreaItem>) cached[1];
		List<AreaItem> list = AreaItem.parseJsonArray(json);
		parsedCache.put(KEY_AREAS, new Object[] { json, list });
		return list;
	}

	public static void setAreaItems(Context ctx, List<AreaItem> items) {
		getPrefs(ctx).edit().putString(KEY_AREAS, AreaItem.toJsonArray(items)).commit();
	}

	public static boolean isExistAreaItems(Context ctx) {
		// Checks only that the key exists, without parsing it.
		return getPrefs(ctx).contains(KEY_AREAS);
	}

	/**
	 * 城市名称, 未找到时为null。
	 */
	public static String getCityName(Context ctx, Integer cityId) {
		List<AreaItem> areas = readAreaItems(ctx);
		if (cityId == null || areas == null) return null;
		for (AreaItem item : areas) {
			if (cityId.equals(item.Id)) return item.Name;
		}
		return null;
	}

	public static List<DictItem> getHotCountrys(Context ctx) {
		// Unlike the dictionaries, the hot lists are parsed on every call and not cached; a
		// missing key passes null to DictItem.parseJsonArray.
		return DictItem.parseJsonArray(getPrefs(ctx).getString(KEY_HOT_COUNTRYS, null));
	}

	public static void setHotCountrys(Context ctx, List<DictItem> items) {
		getPrefs(ctx).edit().putString(KEY_HOT_COUNTRYS, DictItem.toJsonArray(items)).commit();
	}

	public static List<DictItem> getHotViniferas(Context ctx) {
		return DictItem.parseJsonArray(getPrefs(ctx).getString(KEY_HOT_VINIFERAS, null));
	}

	public static void setHotViniferas(Context ctx, List<DictItem> items) {
		getPrefs(ctx).edit().putString(KEY_HOT_VINIFERAS, DictItem.toJsonArray(items)).commit();
	}

	/**
	 * 浏览历史, 最新的在前; 无记录时为空列表。
	 */
	public static List<HistoryView> getHistoryView(Context ctx) {
		String json = getPrefs(ctx).getString(KEY_HISTORY, null);
		// A missing key or a null parse result both give a new empty list, so callers can iterate
		// without a null check.
		List<HistoryView> list = json == null ? null : HistoryView.parseJsonArray(json);
		return list == null ? new ArrayList<HistoryView>() : list;
	}

	/**
	 * 记录一次浏览: 放在最前, 替换同类型同参数的旧记录, 最多保留MAX_HISTORY条。
	 */
	public static void setHistoryView(Context ctx, HistoryView item) {
		ArrayList<HistoryView> list = new ArrayList<HistoryView>(getHistoryView(ctx));
		// Walking backwards keeps the remaining indices valid while matching entries are removed.
		// An entry matches only when its Type and Pars are both non-null and equal to the new
		// item's.
		for (int i = list.size() - 1; i >= 0; i--) {
			HistoryView old = list.get(i);
			if (old.Type != null && old.Type.equals(item.Type) && old.Pars != null && old.Pars.equals(item.Pars))
				list.remove(i);
		}
		// With 50 entries stored and a new, non-duplicate visit, the list reaches 51 and the loop
		// below drops the oldest entry at the end.
		list.add(0, item);
		while (list.size() > MAX_HISTORY) list.remove(list.size() - 1);
		getPrefs(ctx).edit().putString(KEY_HISTORY, HistoryView.toJsonArray(list)).commit();
	}

	public static void clearHistoryView(Context ctx) {
		getPrefs(ctx).edit().remove(KEY_HISTORY).commit();
	}

	public static HomeAd getHomeAd(Context ctx) {
		return HomeAd.parseJson(getPrefs(ctx).getString(KEY_HOME_AD, null));
	}

	/**
	 * 保存开机广告, null为清除。
	 */
	public static void setHomeAd(Context ctx, HomeAd ad) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		if (ad == null) editor.remove(KEY_HOME_AD);
		else editor.putString(KEY_HOME_AD, ad.toJson());
		editor.commit();
	}

	public static String getPhotoOutFile(Context ctx) {
		return getPrefs(ctx).getString(KEY_PHOTO_OUT_FILE, null);
	}

	public static void setPhotoOutFile(Context ctx, String path) {
		getPrefs(ctx).edit().putString(KEY_PHOTO_OUT_FILE, path).commit();
	}

	/**
	 * 快速采集待上传列表, 从不为null。
	 */
	public static List<FastWine> getFastWineTasks(Context ctx) {
		String json = getPrefs(ctx).getString(KEY_FAST_WINE, null);
		List<FastWine> list = json == null ? null : FastWine.parseJsonArray(json);
		return list == null ? new ArrayList<FastWine>() : list;
	}

	public static void setFastWineTasks(Context ctx, List<FastWine> tasks) {
		// Builds the JSON array by hand from each task's toJson. A comma goes before every element
		// except the first, which is detected by the builder still holding only [, so an empty
		// list is stored as [].
		StringBuilder sb = new StringBuilder("[");
		for (FastWine task : tasks) {
			if (sb.length() > 1) sb.append(",");
			sb.append(task.toJson());
		}
		getPrefs(ctx).edit().putString(KEY_FAST_WINE, sb.append("]").toString()).commit();
	}

	// ---------------------- 对话框、提示 ----------------------

	public static void showToast(Context ctx, String text, int duration) {
		Toast.makeText(ctx, text, duration).show();
	}

	public static void showToast(Context ctx, int resId, int duration) {
		Toast.makeText(ctx, resId, duration).show();
	}

	public static void showMessageDialog(Context ctx, String message) {
		showMessageDialog(ctx, message, null);
	}

	/**
	 * 单按钮消息框, 按确定后执行onOk。
	 */
	public static void showMessageDialog(Context ctx, String message, DialogInterface.OnClickListener onOk) {
		// Not cancelable, so the dialog closes only through the OK button; a null onOk just closes
		// it.
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.alert_title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, onOk)
			.show();
	}

	public static void showConfirmDialog(Context ctx, String message, DialogInterface.OnClickListener onOk,
			DialogInterface.OnClickListener onCancel) {
		// Unlike the message dialog, this one stays cancelable, and cancelling with Back calls
		// neither listener.
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.alert_title)
			.setMessage(message)
			.setPositiveButton(R.string.btn_ok, onOk)
			.setNegativeButton(R.string.btn_cancel, onCancel)
			.show();
	}

	public static void showWaitDialog(Context ctx, int resId) {
		showWaitDialog(ctx, resId, true);
	}

	public static void showWaitDialog(Context ctx, int resId, boolean cancelable) {
		showWaitDialog(ctx, resId, cancelable, null);
	}

	/**
	 * 等待框; 用户按返回取消时同时取消task。
	 */
	public static void showWaitDialog(Context ctx, int resId, AsyncTask<?, ?, ?> task) {
		showWaitDialog(ctx, resId, true, task);
	}

	private static void showWaitDialog(Context ctx, int resId, boolean cancelable, final AsyncTask<?, ?, ?> task) {
		// Dismisses any dialog still shown, so the static reference never loses track of an open
		// one.
		cancelWaitDialog();
		waitDialog = new ProgressDialog(ctx);
		waitDialog.setMessage(ctx.getString(resId));
		waitDialog.setCancelable(cancelable);
		// Touching outside never closes it; only Back can, and only when cancelable is true.
		waitDialog.setCanceledOnTouchOutside(false);
		if (task != null) {
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt the task's worker thread; the task still has to
					// check isCancelled or handle the interrupt to stop early.
					task.cancel(true);
				}
			});
		}
		waitDialog.show();
	}

	/**
	 * 关闭等待框, 没有显示时什么也不做。
	 */
	public static void cancelWaitDialog() {
		if (waitDialog != null) {
			// dismiss can throw when the dialog's window is already gone, for example after its
			// activity finished; the error is logged and the reference is cleared either way.
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			waitDialog = null;
		}
	}

	/**
	 * 手工输入条码, 按确定后交给listener。
	 */
	public static void showInputBarcodeDialog(Context ctx, final OnBarcodeInputed listener) {
		final EditText txtCode = new EditText(ctx);
		txtCode.setSingleLine(true);
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.utility_input_barcode)
			.setView(txtCode)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The entered text is trimmed, and an empty string is still passed to the
					// listener.
					listener.onBarcodeInputed(txtCode.getText().toString().trim());
				}
			})
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
	}

	public static void closeKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view, the window's decor view supplies a token, so the keyboard is still
		// hidden.
		if (view == null) view = activity.getWindow().getDecorView();
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus 0.5 is 5.0,
		// giving 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 控件可用于显示内容的宽度(像素); 尚未布局时按屏幕宽度计算。
	 */
	public static int getViewWidth(Activity activity, View view) {
		int width = view.getWidth();
		// Before layout, getWidth is 0, so the screen width stands in; padding is subtracted in
		// both cases.
		if (width <= 0) width = activity.getResources().getDisplayMetrics().widthPixels;
		return width - view.getPaddingLeft() - view.getPaddingRight();
	}

	public static SpannableStringBuilder creadSpannableStringBuilder(String text, int color) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// The color span covers the whole text; EXCLUSIVE_EXCLUSIVE leaves text inserted at either
		// end uncolored.
		builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	// ---------------------- 通知 ----------------------

	/**
	 * 照片上传通知, 编号为photo.hashCode(); 点击打开上传队列。
	 */
	@SuppressWarnings("deprecation")
	public static void showUploadNotification(Context ctx, int status, String tickerText, Photo photo) {
		int icon = android.R.drawable.stat_sys_upload;
		// Finished and error each get their own icon; any other status keeps the uploading icon.
		if (status == R.string.photoupload_status_finish) icon = android.R.drawable.stat_sys_upload_done;
		if (status == R.string.photoupload_status_error) icon = android.R.drawable.stat_notify_error;
		// Size and UploadCompleted are divided by 1024 below to display KB, e.g. 1572864 becomes
		// 1536 and prints as 1.50MB.
		int size = photo.Size == null ? 0 : photo.Size.intValue();
		String title = photo.Intro != null && photo.Intro.length() > 0 ? photo.Intro : ctx.getString(R.string.photoupload_txt_nonetitle);

		Intent intent = new Intent(ctx, PhotoUploadList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0;
		// FLAG_IMMUTABLE is required when targeting Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Auto-cancel is on only for finished and failed uploads, so in-progress notifications
		// stay after a tap.
		Notification.Builder builder = new Notification.Builder(ctx)
			.setSmallIcon(icon)
			.setTicker(tickerText)
			.setContentTitle(title)
			.setContentText(ctx.getString(status) + " " + formatFileSize(photo.UploadCompleted / 1024) + "/" + formatFileSize(size / 1024))
			.setContentIntent(pendingIntent)
			.setAutoCancel(status == R.string.photoupload_status_error || status == R.string.photoupload_status_finish);
		// The progress bar shows only while uploading, with the size as its maximum.
		if (status == R.string.photoupload_status_uploading) builder.setProgress(size, photo.UploadCompleted, false);

		NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Re-creating an existing channel keeps its settings, so this runs on every update.
			notificationMgr.createNotificationChannel(new NotificationChannel(UPLOAD_CHANNEL_ID, ctx.getString(R.string.photoupload_new_title), NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(UPLOAD_CHANNEL_ID);
		}
		try {
			// Using photo.hashCode() as the id means an update with an equal hashCode replaces the
			// earlier notification instead of adding another.
			notificationMgr.notify(photo.hashCode(), builder.getNotification());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void cancelNotification(Context ctx, int id) {
		NotificationManager notificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancel(id);
	}

	// ---------------------- 格式化 ----------------------

	public static String format(String pattern, Object... args) {
		return StringUtils.format(pattern, args);
	}

	public static String formatDateTime(Date date, String pattern) {
		return StringUtils.formatDateTime(date, pattern);
	}

	/**
	 * 以KB计的大小转为友好显示, 如 500 得 500KB, 1536 得 1.50MB。
	 */
	public static String formatFileSize(long sizeInKB) {
		if (sizeInKB < 1024) return sizeInKB + "KB";
		// 2097152 KB passes this check and divides by 1048576 to give 2.00GB; both branches round
		// half-up to two places.
		if (sizeInKB < 1024 * 1024)
			return new BigDecimal(sizeInKB / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		return new BigDecimal(sizeInKB / 1048576.0).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	}

	public static String innerText(String html) {
		return StringUtils.innerText(html);
	}

	/** 精确乘法 */
	public static double arithMul(double v1, double v2) {
		// Going through Double.toString uses the short decimal form, so 0.1 times 3 gives 0.3
		// instead of the 0.30000000000000004 of plain double multiplication.
		return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/** 四舍五入到scale位小数 */
	public static double arithRound(double v, int scale) {
		// Double.toString(2.675) is 2.675, which rounds half-up to 2.68 at scale 2.
		return new BigDecimal(Double.toString(v)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 服务器缩略图地址: 原地址加 w、h 参数, 如 http://host/p/1.jpg?w=90&h=90。
	 */
	public static String getThumbByPicUrl(String url, int width, int height) {
		if (url == null) return null;
		// A URL that already has a query string gets the size appended with & instead of a second
		// ?.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + "w=" + width + "&h=" + height;
	}

	// ---------------------- 应用与系统信息 ----------------------

	/**
	 * 服务器地址(主机[:端口]), 取自默认设置"ServerHost"。
	 */
	public static String getHttpServerHost(Context ctx) {
		// Falls back to localhost:8443 when no server host has been set.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ServerHost", "localhost:8443");
	}

	@SuppressWarnings("deprecation")
	public static void loadAppVersion(Context ctx) {
		try {
			// Reads the app's own package info; on failure the previous values stay, which are 0
			// and an empty string if never loaded.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersionName() {
		return versionName;
	}

	public static String getSystemVersionName() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 本机IPv4地址(非回环), 没有时为null。
	 */
	public static String getLocalIP() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Four address bytes mean IPv4. The first non-loopback IPv4 address in
					// interface order is returned, and localIP is overwritten on every call, set
					// to null when none exists or interfaces can't be listed.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						localIP = address.getHostAddress();
						return localIP;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		localIP = null;
		return null;
	}

	public static boolean isApkInDebug(Context ctx) {
		// True when the installed APK was built debuggable; the debug field is left unchanged.
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	// ---------------------- 日志 ----------------------

	public static void println(String msg) {
		// String.valueOf turns a null message into the text null before logging.
		if (debug) Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String pattern, Object... args) {
		if (debug) Log.d(TAG, format(pattern, args));
	}
}
