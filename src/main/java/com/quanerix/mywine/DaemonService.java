/*
 * Runs a background Android service that keeps one queue of photo uploads, sends them to the
 * server one at a time, and downloads dictionary and province/city reference data when started.
 * Bound clients use ServiceBinder to add, cancel, stop or restart uploads and to register Handlers
 * that receive queue and progress messages. Each upload runs in an AsyncTaskUpload whose socket
 * ResponseHandler is stored by file id in a shared map, so cancel and stop can reach it from the
 * main thread. Task callbacks update the Photo's status, notify listeners and call uploadNext,
 * which starts the first waiting photo only when none is uploading. The queue and maps are static,
 * built in onCreate and set to null by exit, which is why task callbacks test uploadQueue for
 * null.
 */
package com.quanerix.mywine;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quanerix.mywine.entity.AreaItem;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.UploadFile;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 后台服务
 */
public class DaemonService extends Service {
    /**
     * Intent actions handled by onStartCommand; the download action reads its URL from the "Url"
     * extra.
     */
    public static final String ACTION_DOWNLOAD_APP = "DownloadApp";
    public static final String ACTION_START = "Start";

    /**
     * Built in onCreate; callers still test it for null before use.
     */
    DownloadManager downloader = null;
    private ServiceBinder binder = null;
    /**
     * Registered by requestLocation only when there is no last known fix, so each later fix
     * overwrites the static location; stopLocalListener unregisters it.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            DaemonService.location = loc;
            Utility.println("onLocationChanged, lat:"+loc.getLatitude()+", lon:"+loc.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("onProviderDisabled:"+provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("onProviderEnabled:"+provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("onStatusChanged:"+provider);
        }
    };

    /**
     * Values written to Message.arg1 for upload listeners. Success messages carry
     * R.string.photoupload_status_finish in arg1 instead of ON_UPLOAD_SUCCESS, so receivers have
     * to match on that resource id.
     */
    public static final int ON_QUEUE_CHANGED = 1;
    public static final int ON_UPLOAD_STATUS_CHANGED = 2;
    public static final int ON_UPLOAD_SUCCESS = 3;
    public static final int ON_UPLOAD_ERROR = 4;
    public static final int ON_UPLOAD_CANCEL = 5;

    /**
     * Photos in insertion order. Each UploadStatus holds a string resource id (wait, uploading,
     * finish or error) that serves as the task state; uploadNext keeps at most one photo in the
     * uploading state.
     */
    private static ArrayList<Photo> uploadQueue;
    /**
     * Keyed by the Handler's hashCode, so registering the same Handler twice leaves one entry, and
     * removal uses the same key.
     */
    private static HashMap<Integer, Handler> uploadListeners;
    /**
     * Socket handlers keyed by file id. Upload worker threads write this map while the main thread
     * reads it, so every access locks DaemonService.class.
     */
    private static HashMap<String, ResponseHandler> responseHandlers;
    /**
     * When true, exit also ends the whole client through Utility.exitClient. exit resets it to
     * true, so setting it to false spares the process for one destroy only.
     */
    public static boolean killProcess = true;
    /**
     * Set by requestLocation or the listener; kept after location updates stop.
     */
    public static Location location = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Each creation replaces the shared collections; exit sets them to null again.
        uploadQueue = new ArrayList<Photo>();
        uploadListeners = new HashMap<Integer, Handler>();
        responseHandlers = new HashMap<String, ResponseHandler>();
        binder = new ServiceBinder();
        downloader = new DownloadManager(this);
        Utility.loadAppVersion(this);

        // 读取Debug配置
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Debug flag from the default preferences key "Debug", false when absent.
        Utility.debug = preferences.getBoolean("Debug", false);

        System.out.println("DaemonService created, debug="+Utility.debug);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // The system may restart the service with a null intent; that start is ignored and super's
        // default start mode is returned.
        if (intent == null) return result;

        String action = intent.getAction();
        Utility.println("Deamon Service onStart, action:" + action);
        if (action == null) return result;                      // 默认行为
        if (action.equals(ACTION_START)) {                      // 启动下载词典
            // Both loaders return early when their data is already cached, so repeated Start
            // intents only fetch what is missing.
            loadDicts(false);
            loadAreas();
        } else if (action.equals(ACTION_DOWNLOAD_APP)) {        // 下载安装客户端
            if (this.downloader != null) this.downloader.downloadApk(intent.getStringExtra("Url"));
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utility.println( "PlayService onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        Utility.println("DaemonService onDestroy");
        super.onDestroy();
        exit();
    }

    public void exit(){
        // The running upload's socket is stopped and marked as an error before the queue is
        // cleared, because clearUploadQueue cancels tasks and drops the photos that later steps
        // look up.
        String fileId = getCurrUpload();                // 停止上传线程
        if (fileId !=null) {
            stopResponseHandler(fileId);
            setUploadStatus(fileId, R.string.photoupload_status_error);
        }
        clearUploadQueue();

        uploadListeners.clear();
        uploadListeners = null;

        // Same lock as the upload threads, so a worker registering its handler sees either the
        // full map or null, and never a map being cleared.
        synchronized (DaemonService.class) {
            responseHandlers.clear();
            responseHandlers = null;
        }

        stopLocalListener();
        NotificationManager notifiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifiMgr.cancelAll();

        if (killProcess) {
            Utility.exitClient(this);
        }
        killProcess = true;
    }

    private void stopLocalListener() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(locationListener);
    }

    private void loadDicts(final boolean showToast){
        // The "Type" dictionary acts as the marker for the whole set: if it is cached, no
        // dictionary is downloaded. showToast is true only when reloadDicts has just cleared the
        // cache.
        if(Utility.getDictItems(this, "Type")!=null){
            Utility.println("dicts had exists");
            return;
        }else{
            if (showToast) Utility.showToast(this, R.string.alert_waitForDownload, Toast.LENGTH_LONG);
        }

        AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(this);
        RequestPacket dicts = new RequestPacket();
        dicts.servicePath = "/WineService/";
        dicts.action = "GetDicts";
        dicts.addArgument("fields", "ItemId,Name,Parent");
        dicts.addArgument("dicts", "Country,Type,Area,Sugar,Vinifera,NetWeight,Cork");
        task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket response) {
                if (response.Error != null) {
                    Utility.println("request dicts data errpr:" + response.Error.Message);
                } else {
                    Map<String, ArrayList<DictItem>> mapDicts = DictItem.parseDictMap(response.ResponseHTML);
                    Set<String> keys = mapDicts.keySet();
                    for (String key : keys) {
                        // Empty dictionaries are not stored. For example, if Cork arrives empty,
                        // no Cork entry is saved, and later starts still skip the download because
                        // Type exists.
                        if (mapDicts.get(key).size()>0) {
                            Utility.setDictItems(DaemonService.this, key, mapDicts.get(key));
                            Utility.println("saved dicts<"+key+"> data size=" + mapDicts.get(key).size());
                        }
                    }
                    if (showToast) Utility.showToast(DaemonService.this, R.string.setting_clear_dicts_ok, Toast.LENGTH_SHORT);
                }
            }
        });
        task.execute(dicts);
    }

    private void loadAreas(){
        if(Utility.isExistAreaItems(this)){
            Utility.println("areas had exists");
            return;
        }

        AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(this);
        RequestPacket areas = new RequestPacket();
        areas.servicePath = "/SystemService/";
        areas.action = "GetProvinceCity";
        areas.addArgument("fields", "Id,Name,ParentId");
        task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket response) {
                if (response.Error != null) {
                    Utility.println("request areas data errpr:" + response.Error.Message);
                } else {
                    List<AreaItem> items = AreaItem.parseJsonArray(response.ResponseHTML);
                    // A null parse result stores nothing, so isExistAreaItems stays false and the
                    // next Start retries.
                    if(items!=null){
                        Utility.setAreaItems(DaemonService.this, items);
                        Utility.println("saved areas size=" + items.size());
                    }
                }
            }
        });
        task.execute(areas);
    }

    /** 获取上传队列中的上传中的文件ID */
    private String getCurrUpload(){
        // Returns the first photo whose status is uploading, or null if there is none.
        for(Photo photo : uploadQueue){
            if(photo.UploadStatus== R.string.photoupload_status_uploading){
                return photo.FileId;
            }
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utility.println("DaemonService onUnbind");
        return super.onUnbind(intent);
    }

    /** 获取上传队列中对象 */
    private Photo getUpload(String fileId){
        // Linear match on FileId, so every queued photo needs a non-null FileId; returns null when
        // no photo matches.
        for(Photo item : DaemonService.uploadQueue){
            if(item.FileId.equals(fileId)) return item;
        }
        return null;
    }

    /** 修改上传队列中对应项状态 */
    private void setUploadStatus(String fileId, int status){
        Photo item = getUpload(fileId);
        if(item!=null){
            item.UploadStatus = status;
        }
    }

    /** 修改上传队列中对应项已上传量 */
    private void setUploadProgress(String fileId, int completed){
        Photo item = getUpload(fileId);
        if(item!=null) {
            item.UploadCompleted = completed;
        }
    }

    /** 向上传列表中添加上传任务 */
    private boolean addUploadTask(Photo photo){
        // A photo whose FileId is already queued is rejected with false, and no notification is
        // shown.
        if(getUpload(photo.FileId)==null){          // 该任务不存在于列表中时添加
            boolean result = uploadQueue.add(photo);
            if (result) {                            // 添加结果通知
                Utility.showUploadNotification(this, R.string.photoupload_status_wait, getString(R.string.photoupload_notify_newtask), photo);
            }
            return result;
        }
        return false;
    }

    /** 取消并删除某个上传任务 */
    private boolean removeUploadTask(String fileId){
        Iterator<Photo> it = uploadQueue.iterator();
        while (it.hasNext()) {
            Photo item = it.next();
            if(item.FileId.equals(fileId)){
                // Upload notifications are identified by the photo's hashCode, here and in
                // onUploadSuccess and onUploadCancel.
                Utility.cancelNotification(this, item.hashCode());
                return removeUploadTask(item);
            }
        }
        return false;
    }

    /** 取消并删除某个上传任务 */
    private boolean removeUploadTask(Photo photo){
        // Recycles the thumbnail bitmap to release its pixels before the photo leaves the queue.
        if (photo.Thumb!=null && !photo.Thumb.isRecycled()){
            photo.Thumb.recycle();
            photo.Thumb = null;
        }
        // cancel(true) interrupts a running task. Its onCancelled then calls onUploadCancel, but
        // the photo is already removed, so only listeners hear of it and no notification is
        // touched.
        if (photo.UploadTask!=null && photo.UploadTask.getStatus().equals(AsyncTask.Status.RUNNING)){
            photo.UploadTask.cancel(true);
        }
        return uploadQueue.remove(photo);
    }

    /** 清空上传队列中的所有任务 */
    private void clearUploadQueue(){
        // Iterates over a copy, because removeUploadTask removes from uploadQueue and changing the
        // list under its own iterator would throw ConcurrentModificationException.
        Iterator<Photo> it = new ArrayList<Photo>(uploadQueue).iterator();
        while (it.hasNext()) {
            removeUploadTask(it.next());
        }
        uploadQueue.clear();
        uploadQueue = null;
    }

    /** 上传队列发生修改的事件，通知列表中所有Handler接收修改通知 */
    private void onQueueChanged(){
        // The message carries no data; listeners are expected to re-read the queue through
        // getUploadQueue.
        for (int key : uploadListeners.keySet()) {
            Handler handler = uploadListeners.get(key);
            if(handler!=null){
                Message message = handler.obtainMessage();
                message.arg1 = ON_QUEUE_CHANGED;
                handler.sendMessage(message);
            }
        }
        // Once the queue is empty, every notification from this app is cancelled, not only upload
        // ones.
        if (uploadQueue.size() <=0) {           // 如果最后一个任务完成，删除所有通知
            NotificationManager notifiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notifiMgr.cancelAll();
        }
    }

    /**
     * 上传状态发生修改事件，通知列表中所有Handler接收修改通知
     * @param fileId 修改状态的文件ID
     * @param completed 已完成大小
     * @param total 总大小
     */
    private void onUploadStatusChanged(String fileId, int completed, int total){
        // Listeners get FileId, Completed and Total in a Bundle; the queued photo's
        // UploadCompleted is then updated and its notification redrawn.
        Utility.log("onUploadStatusChanged fileId={0}, completed={1}, total={2}", fileId, completed, total);
        for (int key : uploadListeners.keySet()) {
            Handler handler = uploadListeners.get(key);
            if(handler!=null){
                Message message = handler.obtainMessage();
                message.arg1 = ON_UPLOAD_STATUS_CHANGED;
                Bundle bundle = new Bundle();
                bundle.putString("FileId", fileId);
                bundle.putInt("Completed", completed);
                bundle.putInt("Total", total);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        Photo item = getUpload(fileId);
        if(item!=null){         // 显示状态栏通知
            item.UploadCompleted = completed;
            Utility.showUploadNotification(this, R.string.photoupload_status_uploading, "", item);
        }
    }

    /**
     * On success the photo is marked finished, listeners get the server reply as PhotoId along
     * with the photo's fields, and the photo is dropped from the queue before the next one starts.
     */
    private void onUploadSuccess(String photoUUId, String responseHtml){
        Photo item = getUpload(photoUUId);
        setUploadStatus(photoUUId, R.string.photoupload_status_finish);
        for (int key : uploadListeners.keySet()) {
            Handler handler = uploadListeners.get(key);
            if(handler!=null){
                Message message = handler.obtainMessage();
                message.arg1 = R.string.photoupload_status_finish;
                Bundle bundle = new Bundle();
                bundle.putString("FileId", photoUUId);
                bundle.putString("PhotoId", responseHtml);
                bundle.putString("LocaPath", item.LocaPath);
                bundle.putInt("WineId", item.WineId);
                bundle.putInt("CangJiuId", item.CangJiuId);
                bundle.putString("Intro", item.Intro);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        if(item!=null){
            Utility.showToast(this, Utility.format(getString(R.string.photoupload_notify_success), item.Intro), Toast.LENGTH_SHORT);
            Utility.cancelNotification(this, item.hashCode());
            removeUploadTask(item);
            uploadNext();
        }
    }

    /**
     * Unlike success, the failed photo stays queued with error status so restartUpload can requeue
     * it; the next waiting photo then starts.
     */
    private void onUploadError(String photoUUId){
        setUploadStatus(photoUUId, R.string.photoupload_status_error);
        for (int key : uploadListeners.keySet()) {
            Handler handler = uploadListeners.get(key);
            if(handler!=null){
                Message message = handler.obtainMessage();
                message.arg1 = ON_UPLOAD_ERROR;
                Bundle bundle = new Bundle();
                bundle.putString("FileId", photoUUId);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        Photo item = getUpload(photoUUId);
        if(item!=null){
            Utility.showUploadNotification(this, R.string.photoupload_status_error, getString(R.string.photoupload_notify_error), item);
            uploadNext();
        }
    }

    /** Stops the socket handler registered for an upload, if there is one. */
    private static void stopResponseHandler(String fileId){
        // The handler is read under the lock but stopped outside it, so Stop does not run while
        // the lock is held.
        ResponseHandler handler;
        synchronized (DaemonService.class) {
            handler = responseHandlers.get(fileId);
        }
        if (handler != null) {
            handler.Stop();
        }
    }

    private void onUploadCancel(String photoUUId){
        // A cancelled photo gets error status; its notification is cancelled only if it is still
        // queued.
        setUploadStatus(photoUUId, R.string.photoupload_status_error);
        for (int key : uploadListeners.keySet()) {
            Handler handler = uploadListeners.get(key);
            if(handler!=null){
                Message message = handler.obtainMessage();
                message.arg1 = ON_UPLOAD_CANCEL;
                Bundle bundle = new Bundle();
                bundle.putString("FileId", photoUUId);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }

        Photo item = getUpload(photoUUId);
        if(item!=null){
            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancel(item.hashCode());
        }
    }

    /**
     * Binder returned from onBind; bound clients call these methods to drive the queue.
     */
    protected class ServiceBinder extends Binder implements IDaemonService {
        @Override
        public void addUpload(Photo photo){
            // A duplicate FileId is not added, but listeners are still notified and uploadNext
            // still runs.
            addUploadTask(photo);
            onQueueChanged();
            Utility.log("addUploadTask fileId=" + photo.FileId);
            uploadNext();
        }

        @Override
        public ArrayList<Photo> getUploadQueue(){
            // Returns the live list itself, which becomes null after exit.
            return uploadQueue;
        }

        @Override
        public void cancelUpload(String fileId){
            // Stops the socket first and records whether this photo was the uploading one before
            // removal. A running photo reports cancellation through its task's onCancelled, so
            // onUploadCancel is called here only for photos that were not running; uploadNext then
            // fills the free slot.
            stopResponseHandler(fileId);
            boolean running = fileId.equals(getCurrUpload());
            if(removeUploadTask(fileId)){
                if (!running) onUploadCancel(fileId);
                uploadNext();
            }
            synchronized (DaemonService.class) {
                responseHandlers.remove(fileId);
            }
        }

        @Override
        public void stopUpload(String fileId, boolean uploadNext){
            // onUploadError already starts the next waiting photo when the file is queued, so a
            // further uploadNext usually returns false because a photo is then uploading.
            stopResponseHandler(fileId);
            setUploadStatus(fileId, R.string.photoupload_status_error);
            onUploadError(fileId);
            if(uploadNext) uploadNext();
        }

        @Override
        public void restartUpload(String fileId){
            // Resets the photo to waiting with zero progress. It starts at once only if nothing is
            // uploading; otherwise it waits its turn in queue order.
            Photo photo = getUpload(fileId);
            if(photo!=null){
                photo.UploadStatus = R.string.photoupload_status_wait;
                photo.UploadCompleted = 0;
                onQueueChanged();
                Utility.showUploadNotification(DaemonService.this, R.string.photoupload_status_wait, getString(R.string.photoupload_notify_newtask), photo);
                if (getCurrUpload()==null) uploadNext();
            }
        }

        @Override
        public void addUploadChangeListener(Handler handler){
            uploadListeners.put(handler.hashCode(), handler);
        }

        @Override
        public void removeUploadChangeListener(Handler handler){
            uploadListeners.remove(handler.hashCode());
        }

        @Override
        public void reloadDicts() {
            // The cache is cleared first so loadDicts' "Type" check fails and it downloads again,
            // with toasts.
            Utility.clearDictItems(DaemonService.this);
            loadDicts(true);
        }

        @Override
        public void loadAreas(){
            DaemonService.this.loadAreas();
        }

        @Override
        public void downloadApk(String url) {
            if (downloader!=null) downloader.downloadApk(url);
        }

        @Override
        public void requestLocation() {
            // A last known fix is used at once. Otherwise updates are requested every 3000 ms with
            // 0 m minimum distance, and the fix arrives later through locationListener. A
            // SecurityException, such as a missing permission, is printed and location stays
            // unchanged.
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            String provider = getLocationProvider(lm);
            Utility.println("requestLocation provider="+provider);
            if (provider!=null) {
                Location loc = null;
                try {
                    loc = lm.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (loc !=null) {
                    location = loc;
                    Utility.println("requestLocation location="+location);
                } else {
                    try {
                        lm.requestLocationUpdates(provider, 3000, 0, locationListener);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void stopLocation() {
            stopLocalListener();
        }
    }

    /**
     * One task per photo. doInBackground blocks in uploadWithSocket on a worker thread while the
     * handler fills a shared ResponsePacket; fileId is set there and read by the later callbacks.
     */
    public class AsyncTaskUpload extends AsyncTask<RequestPacket, Integer, ResponsePacket> {
        String fileId = null;

        @Override
        protected ResponsePacket doInBackground(RequestPacket[] params) {
            final RequestPacket packet = params[0];
            // uploadFile always supplies the fileId argument.
            fileId = packet.getArgument("fileId").toString();

            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer();
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public void onError(Object sender, RequestPacket request, Exception e) {
                    response.Error = new ResponseError();
                    // An exact ServerException class maps to the server-error code; any other
                    // exception, subclasses included, maps to the network-error code.
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.alert_ServerErr;
                        response.Error.Message = "Server error";
                    } else {
                        response.Error.Code = R.string.alert_NetWorkErr;
                        response.Error.Message = "Network unavailable";
                    }
                }

                @Override
                public void onReceive(Object sender, RequestPacket request, String responseData) {
                    // A null parse means the body is not an error reply, so the body is kept as
                    // the result; onUploadSuccess passes it to listeners as PhotoId.
                    ResponseError err = ResponseError.parseJson(responseData);
                    response.Error = err;
                    if (err==null) {
                        response.ResponseHTML = responseData;
                    }
                }

                @Override
                public void onStop(Object sender, RequestPacket request) {
                    boolean registered;
                    synchronized (DaemonService.class) {
                        registered = responseHandlers != null && responseHandlers.containsKey(fileId);
                    }
                    Utility.println("upload<"+ registered+"> is stoped");
                }

                @Override
                public void onArriveSlice(Object sender, int totalSize, int current, int completeSize) {
                    // Published as (completed, total), which onProgressUpdate reads as values[0]
                    // and values[1].
                    publishProgress(completeSize, totalSize);
                }
            };
            synchronized (DaemonService.class) {
                // Registered before the upload starts so cancelUpload and stopUpload can reach it;
                // skipped if exit has already set the map to null.
                if (responseHandlers != null) responseHandlers.put(fileId, handler);
            }
            server.uploadWithSocket(packet, handler);
            return response;
        }

        @Override
        protected void onPostExecute(ResponsePacket response) {
            // Any error recorded by onError or onReceive sends the photo down the error path.
            if (response.Error != null) {
                onUploadError(fileId);
                Utility.log("Response Error:" + response.Error.Message);
            } else {
                onUploadSuccess(fileId, response.ResponseHTML);
                Utility.log("Response Success:" + response.ResponseHTML);
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After exit the queue is null, so the cancellation is only logged.
            if (uploadQueue != null) onUploadCancel(fileId);
            Utility.log("AsyncTaskUpload fileId={0} canceled", fileId);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (uploadQueue != null) onUploadStatusChanged(fileId, values[0], values[1]);
        }
    }

    /** 使用异步任务上传照片至服务器 */
    private boolean uploadNext(){
        // 是否有上传中在的任务，如果有直接返回
        for(Photo photo : uploadQueue){
            // Only one upload may run at a time.
            if (photo.UploadStatus == R.string.photoupload_status_uploading) {
                return false;
            }
        }

        // 尝试上传下一个等待的任务
        for(Photo item : uploadQueue){
            // Picks the first waiting photo in queue order. For a queue of [error, wait A, wait
            // B], A starts and true is returned.
            if(item.UploadStatus==R.string.photoupload_status_wait) {
                uploadFile(item);
                Utility.log("Begin upload file:"+item.FileId);
                Utility.showUploadNotification(this, R.string.photoupload_status_uploading, getString(R.string.photoupload_notify_upload), item);
                return true;
            }
        }

        Utility.println("all items are uploaded.");
        return false;
    }

    @SuppressWarnings("unchecked")
    private void uploadFile(Photo photo){
        RequestPacket packet = new RequestPacket();
        packet.servicePath = Utility.format("https://{0}/"+(photo.CangJiuId > 0 ? "CangJiuService" : "WineService")+"/AddPhoto.aspx", Utility.getHttpServerHost(this));
        if(Utility.ticket!=null) packet.addArgument("authCode", Utility.ticket.AuthCode);
        packet.addArgument("fileId", photo.FileId);
        packet.addArgument("cangJiuId", photo.CangJiuId);
        packet.addArgument("wineId", photo.WineId);
        packet.addArgument("photo", photo.toJson());
        // In-memory bitmap bytes take priority over a local path; with neither, no file is
        // attached.
        if(photo.BitmapData!=null){
            packet.uploadFile = new UploadFile(photo.BitmapData, "temp.jpg", "stream","image/jpeg");
        }else if(photo.LocaPath!=null && photo.LocaPath.length()>0){
            packet.uploadFile = new UploadFile(photo.LocaPath, "stream", "image/jpeg");
        }

        photo.UploadTask = new AsyncTaskUpload();
        photo.UploadTask.execute(packet);
        // Status is set after execute, but the task's callbacks run on the main thread afterwards,
        // so they see the uploading state. The first progress report is 0 of the photo's Size.
        photo.UploadStatus = R.string.photoupload_status_uploading;
        onUploadStatusChanged(photo.FileId, 0, Integer.valueOf(photo.Size.toString()));
    }

    private String getLocationProvider(LocationManager lm){
        // Every provider name is only logged; the network provider is returned whatever the list
        // holds.
        List<String> providers = lm.getAllProviders();
        for(String name : providers){
            System.out.println("Provider:"+name);
        }
        return LocationManager.NETWORK_PROVIDER;
    }
}
