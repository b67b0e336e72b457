/*
 * Image view that shows a picture from a URL through a file cache named by the MD5 of the
 * lower-cased URL. An existing cache file is shown at once, and a background task downloads the
 * image unless the cached file matches the remote length. A static map shared by all instances
 * marks cache paths already checked in this process. When a download ends, the image is shown only
 * if the view still holds that URL, and the listener is told in both cases.
 */
package com.quanerix.mywine;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.quanerix.mywine.trans.TransServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AutoImageView extends AppCompatImageView {
    private OnImageDownloadedListener onImageDownloadedListener;
    private String url;
    private AsyncTaskRequest task = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnImageDownloadedListener(OnImageDownloadedListener onImageDownloadedListener) {
        this.onImageDownloadedListener = onImageDownloadedListener;
    }

    public OnImageDownloadedListener getOnImageDownloadedListener() {
        return onImageDownloadedListener;
    }

    public AutoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * URLs that differ only in case share one cache file. A cached path already in requestHistorys
     * returns after showing the file; any other path starts a new task, which replaces the task
     * field.
     */
    public synchronized void autoDownload(){
        if (url == null || (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))) return;

        if (!FileUtils.isFileExist(Utility.CACHE_DIR)) {
            FileUtils.createDir(Utility.CACHE_DIR);
        }

        String savePath = Utility.CACHE_DIR + CodeUtils.MD5Encode(url.toLowerCase()) + ".img";

        if (FileUtils.isFileExist(savePath)){
            setImageSrc(savePath);
            synchronized (requestHistorys) {
                if (requestHistorys.containsKey(savePath))
                    return;
            }
        }
        task = new AsyncTaskRequest();
        task.execute(url, savePath);
    }

    public void setImageSrc(String location){
        setImageDrawable(BitmapDrawable.createFromPath(location));
    }

    class AsyncTaskRequest extends AsyncTask<String,Void,String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String imageUrl = params[0];
            String savePath = params[1];

            // The path is recorded before any network work, so later autoDownload calls for the
            // same path skip the check even while this one is still running.
            addHistory(savePath);

            if (FileUtils.isFileExist(savePath)) {
                long remoteFileLen = TransServer.requestContentLength(imageUrl);
                // A negative length means the remote size could not be read, so the cached copy is
                // kept.
                if (remoteFileLen < 0) {
                    return null;
                }

                File f = new File(savePath);
                long localFileLen = f.length();
                Utility.println("remoteFileLen=" + remoteFileLen + ",localFileLen=" + localFileLen);
                // Equal sizes are taken as an up-to-date cache: 2048 bytes remote and 2048 bytes
                // local skips the download.
                if (remoteFileLen == localFileLen)
                    return null;
            }
            Utility.println("AutoImageView begin download image:" + imageUrl);

            if (TransServer.Download(imageUrl, savePath)) {
                return new String[]{imageUrl, savePath};
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] params) {
            if (params!=null){
                String imageUrl = params[0];
                String savePath = params[1];
                Utility.println("AutoImageView finish download image:"+ imageUrl + ", save as " + savePath);
                boolean currentUrl = false;
                // The view may have been given another URL since the task started. In that case
                // the file is saved but not shown, and currentUrl tells the listener which case
                // happened.
                if (imageUrl.equals(getUrl())) {
                    setImageSrc(savePath);
                    currentUrl = true;
                }
                if (onImageDownloadedListener!=null) onImageDownloadedListener.OnImageDownloaded(imageUrl, savePath, currentUrl);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskLogin Canceled");
        }
    }

    /**
     * Keys are cache paths. Values are always null, and only the presence of a key is used. The
     * map is shared by every instance and guarded by synchronizing on the map.
     */
    public static Map<String, Object> requestHistorys = new HashMap<String, Object>();
    private void addHistory(String key){
        synchronized (requestHistorys){
            if (!requestHistorys.containsKey(key)) requestHistorys.put(key, null);
        }
    }
}
