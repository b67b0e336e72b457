/*
 * Shows the quick-add wine entries saved on the device and uploads each one, with its two photos,
 * to the server. On its first resume the screen loads the saved list and binds it to the adapter;
 * later resumes only redraw it. Each row button carries its entry's Id as a tag, so the click
 * handler finds the entry, changes its UploadStatus or starts an upload, and then redraws.
 * AsyncTaskUpload posts one entry, reports progress and sets the final status. When the screen is
 * destroyed, it frees the thumbnails, drops entries that uploaded successfully and saves the rest
 * back.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.FastWine;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.UploadFile;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.SimpleWebClient;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for both the header buttons and every row's Remove, Stop and
 * Re-upload buttons.
 */
public class WineFastUploadList extends Activity implements View.OnClickListener {

	private TextView labTitle;
	private LinearLayout pnlWhenEmpty;
	private Button btnBack;
	private Button btnCreate;
	private Button btnCreate1;
	private ListView list;

	private FastWineAdapter adapter;
	/**
	 * The adapter holds this same list object, so adding to or removing from it here changes what
	 * the list shows once refreshList runs. It stays null until loadData runs.
	 */
	private List<FastWine> uploadList = null;
	private String serverHost = null;// 服务器HOST

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the login check fails, setup stops before the layout is set. The check is given an
		// Intent for this same activity.
		if (!Utility.checkLogin(this, new Intent(this, this.getClass()))) {
			return;
		}

		setContentView(R.layout.wine_fast_upload_list);

		initView();

		serverHost = Utility.getHttpServerHost(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The adapter exists only after the first load, so later resumes, such as coming back from
		// the add screen, just redraw the list that is already in memory.
		if (adapter == null) {
			loadData();
		} else {
			refreshList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {

		labTitle = (TextView) this.findViewById(R.id.labTitle);
		labTitle.setText(getString(R.string.wine_fast_upload_title, 0));
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnCreate = (Button) this.findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(this);
		btnCreate1 = (Button) this.findViewById(R.id.btnCreate1);
		btnCreate1.setOnClickListener(this);
		list = (ListView) findViewById(R.id.ListView01);
		pnlWhenEmpty = (LinearLayout) this.findViewById(R.id.pnlWhenEmpty);
	}

	/**
	 * Reads the saved entries and puts the count into the title. It then shows either the list or
	 * the empty-state panel, depending on whether any entries exist.
	 */
	private void loadData() {

		uploadList = Utility.getFastWineTasks(this);

		adapter = new FastWineAdapter(uploadList);
		list.setAdapter(adapter);

		labTitle.setText(getString(R.string.wine_fast_upload_title, adapter.getCount() ));
		// 判断暂无数据
		if (adapter.getCount() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 刷新列表
	 */
	private void refreshList() {
		// Posts the redraw to the UI thread, so upload callbacks and background code can ask for a
		// redraw safely. The isFinishing check skips the work once the screen is closing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!WineFastUploadList.this.isFinishing()) {
					adapter.notifyDataSetChanged();
					labTitle.setText(getString(R.string.wine_fast_upload_title, adapter.getCount() ));
					// 判断暂无数据
					if (adapter.getCount() <= 0) {
						pnlWhenEmpty.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
					} else {
						pnlWhenEmpty.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			askFinish();
			break;
		case R.id.btnRemove:
		{
			// The tag is the entry Id set in getView. Setting callStop asks a running upload to
			// stop before the entry is dropped from the shared list.
			FastWine wine = findFastWine(v.getTag().toString());
			Utility.println("btnRemove:" + wine);
			if (wine != null) {
				if (wine.UploadHandler != null) {
					wine.UploadHandler.callStop = true;
				}
				uploadList.remove(wine);
				refreshList();
			}
		}
			break;
		case R.id.btnStop:
		{
			FastWine wine = findFastWine(v.getTag().toString());
			Utility.println("btnStop:" + wine);
			if (wine != null) {
				// The status is set to 5 (interrupted) right away, so the row shows Re-upload even
				// before the upload handler reacts to callStop.
				wine.UploadStatus = 5;
				if (wine.UploadHandler != null) {
					wine.UploadHandler.callStop = true;
				}
				refreshList();
			}
		}
			break;
		case R.id.btnReUpload:
		{
			FastWine wine = findFastWine(v.getTag().toString());
			Utility.println("btnReUpload:" + wine);
			if (wine != null) {
				// execute only queues the background work. Marking the entry as 2 (uploading) on
				// the UI thread right after is seen before onPostExecute can run, so the final
				// status is not overwritten.
				AsyncTaskUpload task = new AsyncTaskUpload(wine);
				task.execute();
				wine.UploadStatus = 2;
				refreshList();
			}
		}
			break;
		case R.id.btnCreate:
		case R.id.btnCreate1:
		{
			Intent intent = new Intent(this, WineFastAdd.class);
			this.startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search by Id that returns the first match, or null when no entry has that Id.
	 */
	private FastWine findFastWine(String id){
		for (int i = 0, count = uploadList.size(); i < count; i++) {
			FastWine o = uploadList.get(i);
			if(o.Id.equals(id)){
				return o;
			}
		}
		return null;
	}

	/*监听Back键按下事件*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			askFinish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void askFinish() {

		// Only entries with status 2 count as still uploading. If there are any, the user must
		// confirm before the screen closes, and choosing no does nothing.
		List<FastWine> doingTasks = new ArrayList<FastWine>();
		for (FastWine wine : uploadList){
			if(wine.UploadStatus == 2){
				doingTasks.add(wine); // 找到有任务在上传中
			}
		}
		Utility.println("doingTasks:" + doingTasks);
		if (doingTasks.size() > 0) {// 未完成任务提示
			Utility.showConfirmDialog(WineFastUploadList.this, "还有文件正在上传中，是否放弃上传？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WineFastUploadList.this.finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			WineFastUploadList.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(uploadList != null){
			
			// Frees each thumbnail bitmap that getView decoded, skipping any that are already
			// recycled.
			for (int i = 0, count = uploadList.size(); i < count; i++) {
				FastWine wine = uploadList.get(i);
				if(wine.Thumb != null && !wine.Thumb.isRecycled()){
					wine.Thumb.recycle();
				}
			}
			
			// 删除已经成功的
			for (int i = uploadList.size() - 1; i >= 0; i--) {
				// The loop walks backwards so a removal never shifts an index that has not been
				// visited yet. For statuses [1,0,1], it removes index 2, keeps index 1, removes
				// index 0 and leaves [0].
				if (uploadList.get(i).UploadStatus == 1) {
					uploadList.remove(i);
				}
			}
			// Saves the remaining entries, including failed and interrupted ones, so they appear
			// again the next time the screen loads.
			Utility.setFastWineTasks(this, uploadList);
		}
	}

	/** 上传酒单任务 **/
	class AsyncTaskUpload extends AsyncTask<Void, Integer, ResponsePacket> {

		private FastWine wine = null;

		/**
		 * Installs the upload handler on the entry itself. This lets the Stop and Remove buttons
		 * set callStop, and lets the handler's callbacks update the status directly.
		 */
		public AsyncTaskUpload(FastWine wine) {
			super();
			this.wine = wine;
			wine.UploadHandler = new ResponseHandler() {
				@Override
				public void onArriveSlice(Object target, int totalBytes, int sliceBytes, int uploadedBytes) {
					// The byte ratio is turned into a whole percent. For example, 1500 of 6000
					// bytes gives 25, which publishProgress sends to onProgressUpdate.
					int percent = (int) ((double) uploadedBytes / totalBytes * 100.0);
					System.out.println(percent + "%");
					AsyncTaskUpload.this.publishProgress(percent);
				}

				@Override
				public void onError(Object target, RequestPacket req, Exception error) {
					wine.UploadStatus = 9;
					refreshList();

				}

				@Override
				public void onStop(Object target, RequestPacket req) {
					wine.UploadStatus = 5;
					refreshList();
				}
			};
		}

		@Override
		protected ResponsePacket doInBackground(Void... params) {

			// Fixed form fields: the auth code is always sent, while barcode and name are sent
			// only when they are set.
			Map<String, Object> paras = new HashMap<String, Object>();
			paras.put("authCode", Utility.ticket.AuthCode);
			// 非变量参数处理

			if (wine.Barcode != null) {
				paras.put("barcode", wine.Barcode);
			}

			if (wine.Name != null) {
				paras.put("name", wine.Name);
			}

			// A price of zero or less is left out of the form.
			if (wine.Price > 0) {
				paras.put("price", wine.Price);
			}

			// 变量参数处理
			List<UploadFile> files = new ArrayList<UploadFile>();
			// The front photo is shrunk to fit 800x800 and saved as JPEG at quality 70 under
			// PHOTO_DIR, named "frontPhoto" plus the original file name. That new file is what
			// gets uploaded. If the photo is missing, cannot be decoded or fails to write, it is
			// left out of the upload.
			if (wine.FrontPhoto != null && FileUtils.isFileExist(wine.FrontPhoto)) {
				// 压缩处理
				Bitmap bm = ImageUtil.zoomBitmap(wine.FrontPhoto, 800, 800);
				if (bm != null) {
					FileOutputStream fos = null;
					try {
						String newImage = Utility.PHOTO_DIR + "frontPhoto" + FileUtils.getFileName(wine.FrontPhoto);
						fos = new FileOutputStream(newImage);
						bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
						fos.flush();
						fos.close();
						if (!bm.isRecycled()) {
							bm.recycle();
						}
						Utility.println("frontPhoto:" + newImage);
						files.add(new UploadFile(newImage, "frontPhoto", "image/jpeg"));// 压缩处理后上传
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (fos != null)
							try { fos.close(); } catch (Exception e) { }
					}
				}
			}

			// Same steps as the front photo, with "backPhoto" used as the file prefix and the form
			// field name.
			if (wine.BackPhoto != null && FileUtils.isFileExist(wine.BackPhoto)) {
				// 压缩处理
				Bitmap bm = ImageUtil.zoomBitmap(wine.BackPhoto, 800, 800);
				if (bm != null) {
					FileOutputStream fos = null;
					try {
						String newImage = Utility.PHOTO_DIR + "backPhoto" + FileUtils.getFileName(wine.BackPhoto);
						fos = new FileOutputStream(newImage);
						bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
						fos.flush();
						fos.close();
						if (!bm.isRecycled()) {
							bm.recycle();
						}
						Utility.println("backPhoto:" + newImage);
						files.add(new UploadFile(newImage, "backPhoto", "image/jpeg"));// 压缩处理后上传
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (fos != null)
							try { fos.close(); } catch (Exception e) { }
					}
				}
			}

			// 处理提交
			ResponsePacket resp = new ResponsePacket();

			// Both photos are required. With fewer than two files no request is sent, and the
			// parameter-error code set here becomes status 6 in onPostExecute.
			if (files.size() < 2) {
				resp.Error = new ResponseError();
				resp.Error.Code = R.string.alert_ParameterErr;
				resp.Error.Message = getString(R.string.alert_ParameterErr);
			} else {
				String httpUrl = "https://" + serverHost + "/WineService/FastAddWine.aspx";
				SimpleWebClient client = new SimpleWebClient();
				client.setTimeout(180000);// 设置3分钟

				try {
					byte[] bytes = client.httpPost(httpUrl, paras, files, wine.UploadHandler);// 提交到服务器
					// An HTTP 200 means only that the exchange finished. The body is parsed for an
					// error, and a null Error counts as success. Any other status code raises
					// ServerException so the catch below can tell it apart from network failures.
					if (client.getStatusCode() == 200) {// 请求/响应全部完成，但不代表处理成功
						String responseText = new String(bytes, "UTF-8");
						resp.Error = ResponseError.parseJson(responseText);
						resp.ResponseHTML = responseText;
					} else {
						throw new ServerException(client.getStatusMessage());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					resp.Error = new ResponseError();
					// ServerException maps to the server-error code (status 4 later). Any other
					// exception maps to the network-error code (status 3 later).
					if (ex.getClass().equals(ServerException.class)) {
						resp.Error.Code = R.string.alert_ServerErr;
						resp.Error.Message = getString(R.string.alert_ServerErr);
					} else {
						resp.Error.Code = R.string.alert_NetWorkErr;
						resp.Error.Message = getString(R.string.alert_NetWorkErr);
					}
				} catch (OutOfMemoryError ex) {// 内存不足异常
					ex.printStackTrace();
					resp.Error = new ResponseError();
					if (ex.getClass().equals(ServerException.class)) {
						resp.Error.Code = R.string.alert_ServerErr;
						resp.Error.Message = getString(R.string.alert_ServerErr);
					} else {
						resp.Error.Code = R.string.alert_NetWorkErr;
						resp.Error.Message = getString(R.string.alert_NetWorkErr);
					}
				}
			}
			return resp;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread. It stores the percent so that getView can set the progress
			// bar for rows in status 2.
			if(!WineFastUploadList.this.isFinishing()){
				wine.UploadProgress = values[0];
				refreshList();
			}
		}

		@Override
		protected void onPostExecute(ResponsePacket resp) {
			if(!WineFastUploadList.this.isFinishing()){
				// Maps the error code to a row status: server error becomes 4, network error 3,
				// parameter error 6 and anything else 9. No error means 1 (uploaded).
				if (resp.Error != null) {
					if (resp.Error.Code == R.string.alert_ServerErr) {
						wine.UploadStatus = 4;
					} else if (resp.Error.Code == R.string.alert_NetWorkErr) {
						wine.UploadStatus = 3;
					}else if (resp.Error.Code == R.string.alert_ParameterErr) {
						wine.UploadStatus = 6;// 客户端参数错误
					} else {
						wine.UploadStatus = 9;
					}
				} else {
					wine.UploadStatus = 1;
				}
				refreshList();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task marks the entry as interrupted (5), the same as the Stop button
			// does.
			if(!WineFastUploadList.this.isFinishing()){
				wine.UploadStatus = 5;
				refreshList();
			}
		}
	}

	protected class FastWineAdapter extends BaseAdapter {
		/**
		 * Reads from the activity's shared entry list and binds each row to one FastWine. The
		 * placeholder icon is decoded once and used for every row without a thumbnail.
		 */
		private LayoutInflater inflater = getLayoutInflater();// 布局装载器对象
		private List<FastWine> list;
		BitmapDrawable iconNone = null;

		public FastWineAdapter(List<FastWine> list) {
			this.list = list;
			iconNone = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_winenone));
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the empty panel shows instead of a crash.
			return list == null ? 0 : list.size();
		}

		@Override
		public FastWine getItem(int position) {
			// Positions past the end return null instead of throwing.
			if (position < list.size()) {
				return list.get(position);
			}
			return null;
		}

		public void reload(List<FastWine> data) {
			this.list = data;
		}

		public void addItem(FastWine wine) {
			list.add(wine);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public List<FastWine> getAllItem() {
			return this.list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public long getItemId(int position) {
			// Rows are identified by their position, not by the entry Id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final FastWine wine = list.get(position); // 得到当前数据对象
			ViewHolder holder;
			// Views are reused: a new row is inflated and its child views cached in a ViewHolder
			// tag, while a reused row takes its holder back from the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.wine_fast_upload_list_item, null);
				holder = new ViewHolder();
				holder.labName = (TextView) view.findViewById(R.id.labName);
				holder.labStatus = (TextView) view.findViewById(R.id.labStatus);

				holder.progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
				holder.btnRemove = (Button) view.findViewById(R.id.btnRemove);
				holder.btnStop = (Button) view.findViewById(R.id.btnStop);
				holder.btnReUpload = (Button) view.findViewById(R.id.btnReUpload);

				holder.imgThumb = (ImageView) view.findViewById(R.id.imgThumb);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// A reused view keeps the visibility from its previous row, so every button and the
			// progress bar is hidden first and only the ones the status needs are shown again.
			holder.btnRemove.setVisibility(View.GONE);
			holder.btnRemove.setTag(wine.Id);
			holder.btnRemove.setOnClickListener(WineFastUploadList.this);

			holder.btnStop.setVisibility(View.GONE);
			holder.btnStop.setTag(wine.Id);
			holder.btnStop.setOnClickListener(WineFastUploadList.this);

			holder.btnReUpload.setVisibility(View.GONE);
			holder.btnReUpload.setTag(wine.Id);
			holder.btnReUpload.setOnClickListener(WineFastUploadList.this);

			holder.progressBar1.setVisibility(View.GONE);

			// The label falls back from name to barcode to an unnamed placeholder. For example, a
			// blank name with barcode 123 shows "<条码:123>".
			if (wine.Name != null && wine.Name.length() > 0) {
				holder.labName.setText(wine.Name);
			} else if (wine.Barcode != null && wine.Barcode.length() > 0) {
				holder.labName.setText("<条码:" + wine.Barcode + ">");
			} else {
				holder.labName.setText("<未命名>");
			}

			// Each status chooses its label and buttons. Uploading shows only Stop and the
			// progress bar, uploaded shows only Remove, and the other listed statuses show Remove
			// and Re-upload.
			switch (wine.UploadStatus) {
			case 1: // 已上传
				holder.labStatus.setText("上传成功");
				holder.btnRemove.setVisibility(View.VISIBLE);
				break;
			case 0: // 待上传
				holder.labStatus.setText("待上传");
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
				break;
			case 2: // 上传中
				holder.labStatus.setText("上传中");
				holder.btnStop.setVisibility(View.VISIBLE);
				holder.progressBar1.setVisibility(View.VISIBLE);
				holder.progressBar1.setMax(100);
				holder.progressBar1.setProgress(wine.UploadProgress);
				break;
			case 3: // 网络错误
				holder.labStatus.setText("网络错误");
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
				break;
			case 4: // 服务器错误
				holder.labStatus.setText("服务器错误");
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
				break;
			case 9: // 未知错误
				holder.labStatus.setText("未知错误");
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
				break;
			case 5: // 上传中断
				holder.labStatus.setText("上传中断");
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.btnReUpload.setVisibility(View.VISIBLE);
				break;
			}

			// The thumbnail is kept on the entry after the first decode. It is read from a cached
			// file (FrontPhoto plus "_s") when one exists. Otherwise it is shrunk to fit 120x120
			// and written to that file for later use, and if it cannot be produced the placeholder
			// is shown.
			if (wine.Thumb != null && !wine.Thumb.isRecycled()) { // 有缩略图
				holder.imgThumb.setImageBitmap(wine.Thumb);
			} else if (wine.FrontPhoto != null && FileUtils.isFileExist(wine.FrontPhoto)) {// 图像文件存在
				if (FileUtils.isFileExist(wine.FrontPhoto + "_s")) {// 有小缩略图
					wine.Thumb = BitmapFactory.decodeFile(wine.FrontPhoto + "_s");
				} else {
					wine.Thumb = ImageUtil.zoomBitmap(wine.FrontPhoto, 120, 120);
					if (wine.Thumb != null) { // 转换成功
						try {
							FileOutputStream fos = new FileOutputStream(wine.FrontPhoto + "_s");
							wine.Thumb.compress(Bitmap.CompressFormat.JPEG, 70, fos);
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (wine.Thumb != null) { // 转换成功
					ImageUtil.addBitmapRef(wine.Thumb);
					holder.imgThumb.setImageBitmap(wine.Thumb);
				} else {
					holder.imgThumb.setImageDrawable(iconNone); // 空图片
				}

			} else { // 空图片
				holder.imgThumb.setImageDrawable(iconNone);
			}

			return view;
		}

		/**
		 * Caches a row's child views so that reused rows skip findViewById.
		 */
		private class ViewHolder { // 自定义视图渲染类
			TextView labName;
			TextView labStatus;

			ProgressBar progressBar1;
			ImageView imgThumb;

			Button btnRemove;// 移除
			Button btnStop;// 停止上传
			Button btnReUpload;// 重新上传
		}
	}

}
