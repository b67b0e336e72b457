/*
 * Downloads a file from a URL into the app cache directory on a background AsyncTask, shows
 * progress, error and completion in one custom notification, and then asks the system to open the
 * saved file. downloadApk first rejects an unwritable SD card or a download that is still running,
 * then starts AsyncTaskDownload. Its doInBackground streams each slice from TransServer into the
 * file, while the ResponseHandler callbacks fill a shared ResponsePacket and refresh the
 * notification. onPostExecute reads that packet on the UI thread and either toasts the error or
 * launches a view intent for the saved path.
 */
package com.quanerix.mywine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadManager {

	private static final String DOWNLOAD_CHANNEL_ID = "AppDownload";
	/**
	 * Holds the most recent download so that a later call to downloadApk can see whether it is
	 * still running.
	 */
	AsyncTaskDownload task = null;
	
	private Context context;
	
	public DownloadManager(Context context){
		this.context = context;
	}

	/**
	 * 下载APK文件
	 * @param fileUrl
	 */
	public void downloadApk(String fileUrl){
		if(!FileUtils.isSDWriteable()){
			Utility.showToast(context, R.string.alert_SDCardInvalid, Toast.LENGTH_SHORT);
			return ;
		}
		// Only one download runs at a time. While the previous task reports RUNNING, the call just
		// toasts and returns; a finished task is simply replaced.
		if(task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)){
			Utility.showToast(context, R.string.Setting_version_updateing, Toast.LENGTH_SHORT);
			return ;
		}
		task = new AsyncTaskDownload();
		task.execute(fileUrl);
	}
	
	/**
	 * 异步线程下载文件
	 *
	 */
	class AsyncTaskDownload extends AsyncTask<String, Void, ResponsePacket> {
		
		/**
		 * Last percentage sent to the notification. onError reuses it so the failure notification
		 * keeps the bar where the download stopped.
		 */
		int progress = 0;
		
		public AsyncTaskDownload(){
		}

		@Override
		protected void onPostExecute(ResponsePacket packet) {
			
			// Error can be set by a failed write, by onError or by an IOException in
			// doInBackground, and any of them takes precedence over a stored path.
			if(packet.Error != null){
				Utility.showToast(context, packet.Error.Message, Toast.LENGTH_LONG);
			}else{
				String path = (String) packet.Result;
				if(path != null && FileUtils.isFileExist(path)){
					File file = new File(path);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// This flag is required when context is not an Activity, because starting an
					// activity from another context needs a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The MIME type is looked up from the file's extension so the system can pick
					// an app that handles that type.
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));
					intent.setDataAndType(Uri.fromFile(file), type);
					context.startActivity(intent);
				}				
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected ResponsePacket doInBackground(final String... params) {
			
			final String fileUrl = params[0];
			final String fileName = FileUtils.getFileName(fileUrl);
			// The file keeps the name taken from the URL, so FileOutputStream overwrites any
			// earlier file of the same name in CACHE_DIR.
			final String saveAs = Utility.CACHE_DIR + fileName;
			
			if(!FileUtils.isFileExist(Utility.CACHE_DIR)){
				FileUtils.createDir(Utility.CACHE_DIR);
			}		
			// Shared by the callbacks below and returned to onPostExecute. Result stays null
			// unless onReceive runs with no error recorded.
			final ResponsePacket response = new ResponsePacket();
			
			try {
				final FileOutputStream fileStream = new FileOutputStream(new File(saveAs));
				TransServer tServer = new TransServer();
				tServer.Download(fileUrl, new ResponseHandler(){

					@Override
					public void onArriveSlice(Object userData, int contentSize,	int offset, int length, byte[] chunk, int chunkLength) {
						try {
							fileStream.write(chunk, 0, chunkLength);
						} catch (IOException e) {
							e.printStackTrace();
							// Only the first failed write is recorded. Later slices are still
							// written and still update the progress.
							if(response.Error == null){
								response.Error = new ResponseError();
								response.Error.Message = context.getString(R.string.alert_download_fail);
							}
						}
						
						// The float cast avoids integer division, which would give 0 until the
						// end. For example, length 512000 of contentSize 1024000 gives 0.5 * 100 =
						// 50.
						progress = Math.round((float)length / contentSize * 100);
						// contentSize is in bytes and is divided by 1024 before formatting, so
						// 1048576 bytes is passed as 1024.
						String contentText = fileName + " (" + Utility.formatFileSize(contentSize / 1024)+ ")";
						showDownloadNotification(R.string.photoupload_status_uploading, context.getString(R.string.alert_waitForDownload), contentText, progress);
					}

					@Override
					public void onError(Object userData, RequestPacket request, Exception e) {
						response.Error = new ResponseError();
						// This is an exact class match: only ServerException itself maps to the
						// server message, and any other exception, subclasses included, is
						// reported as a network error.
						if(e.getClass().equals(ServerException.class)){
							response.Error.Code = R.string.alert_ServerErr;
							response.Error.Message = context.getString(R.string.alert_ServerErr);
						}else{
							response.Error.Code = R.string.alert_NetWorkErr;
							response.Error.Message = context.getString(R.string.alert_NetWorkErr);
						}
						String contentText = fileName + ", " + response.Error.Message;
						showDownloadNotification(R.string.photoupload_status_error, context.getString(R.string.alert_download_fail), contentText, progress);
					}

					@Override
					public void onReceive(Object userData, RequestPacket request, String result) {
						// A write failure seen in onArriveSlice turns a completed transfer into a
						// failure notification and leaves Result null, so nothing is opened.
						if(response.Error != null){
							showDownloadNotification(R.string.photoupload_status_error, context.getString(R.string.alert_download_fail), fileName + ", " + response.Error.Message, progress);
							return;
						}
						response.Result = saveAs;
						// result is the body text parsed as a byte count; a non-numeric value
						// throws NumberFormatException here.
						String contentText = fileName + " (" + Utility.formatFileSize(Integer.parseInt(result) / 1024)+ ")";
						showDownloadNotification(R.string.photoupload_status_finish, context.getString(R.string.alert_download_success), contentText, 100);
						// The finish notification is shown and then cancelled at once, so on
						// success it is removed from the status bar.
						cancelDownloadNotification();
					}});
				// The stream is closed once Download returns; an exception from close lands in the
				// catch below.
				fileStream.close();
				
			} catch (IOException e) {
				response.Error = new ResponseError();
				response.Error.Message = e.getMessage();
				e.printStackTrace();
			}
			return response;			
		}		
	}

	/**
	 * Builds the notification for one download state. status must be one of the three
	 * photoupload_status string ids, which choose the icon, sound and auto-cancel; progress is a
	 * percentage on a bar whose maximum is 100.
	 */
	public void showDownloadNotification(int status, String tickerText, String contentText, int progress){
		
		Notification notification = new Notification();
		notification.tickerText = tickerText;
		
		if(status == R.string.photoupload_status_uploading){
			notification.icon = android.R.drawable.stat_sys_download;
		}else if(status == R.string.photoupload_status_finish){
			notification.icon = android.R.drawable.stat_sys_download_done;
		}
		// Error is checked separately, so it overrides any icon chosen above; an unknown status
		// leaves the icon unset.
		if(status == R.string.photoupload_status_error){
			notification.icon = android.R.drawable.stat_notify_error;
		}
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// Only the end states (error and finish) play a sound and dismiss on tap. The running
		// state stays lights-only, so repeated progress updates stay quiet.
		if(status == R.string.photoupload_status_error || status == R.string.photoupload_status_finish){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if(status == R.string.photoupload_status_error || status == R.string.photoupload_status_finish){
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		
		Intent intent = new Intent(context, Setting.class);
		// Tapping the notification opens the Setting screen.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download);
		contentView.setTextViewText(R.id.labInfo, contentText);
		contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
		
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		
		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O a notification needs a channel. Creating a channel that already
			// exists is harmless, and recoverBuilder copies the legacy fields into a builder so
			// the channel id can be added.
			notificationMgr.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL_ID, context.getString(R.string.btn_updatenow), NotificationManager.IMPORTANCE_LOW));
			notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(DOWNLOAD_CHANNEL_ID).build();
		}
		try{
			// The id is this manager's hashCode, so each update replaces the same notification and
			// cancelDownloadNotification removes it.
			notificationMgr.notify(this.hashCode(), notification);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void cancelDownloadNotification(){
		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancel(this.hashCode());
	}
}
