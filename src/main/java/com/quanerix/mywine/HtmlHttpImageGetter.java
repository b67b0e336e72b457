/*
 * Supplies images to Html.fromHtml for a TextView, loading http and https sources from a local
 * cache keyed by the MD5 of the lowercased URL. A missing image first yields null while a
 * background task downloads it, at most once per cache path. When that task ends, the whole HTML
 * is rendered again into the container, and getDrawable now finds the file. Cached images are
 * scaled to the given width limit.
 */
package com.quanerix.mywine;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import com.quanerix.mywine.trans.TransServer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class HtmlHttpImageGetter implements Html.ImageGetter {  
    private TextView container;  
    private String containerText;  
    private Html.TagHandler tagHandler;  
    private int maxWidth = 0;  
    /**
     * Cache paths already handed to a download task; this keeps repeated renders of the same HTML
     * from starting a second download of one image.
     */
    private final Set<String> requested = new HashSet<String>();
  
    public HtmlHttpImageGetter(TextView textView, String htmlText,  
            int textLimitWidth, Html.TagHandler tagHandler) {  
        this.container = textView;  
        this.containerText = htmlText;  
        this.maxWidth = textLimitWidth;  
        this.tagHandler = tagHandler;  
    }  
  
    @Override  
    public Drawable getDrawable(String source) {  
   	 	// Sources not starting with "http" (a test that also matches https) are never loaded and
   	 	// render with no image.
   	 	if(source.startsWith("http"))
        {
            String localFile=Utility.CACHE_DIR+CodeUtils.MD5Encode(source.toLowerCase())+".img";
            if(FileUtils.isFileExist(localFile))
            {
                Drawable drawable = Drawable.createFromPath(localFile);
                if(drawable == null)
                    return null;
                //放大，缩小图片才会显示
                float scale = getScale(drawable);
                // Both dimensions use the same factor, so the aspect ratio is kept.
                drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*scale), (int)(drawable.getIntrinsicHeight()*scale));
                return drawable;
            }
            if(requested.add(localFile))
                new ImageGetterAsyncTask(this).execute(source,localFile);
        }
  
        return null;  
    }  
  
    /**
     * The scale is maxWidth divided by the intrinsic width. For example, a limit of 600 over a
     * 300-pixel-wide image gives 2.0, so a 300x200 image draws at 600x400. With no container the
     * image keeps its own size.
     */
    private float getScale(Drawable drawable) {
    	if(container == null) 
    		return 1f;
    	float w = drawable.getIntrinsicWidth();
    	float scale = this.maxWidth/w;
    	return scale;
	}

    @SuppressWarnings("deprecation")
	public void reContainerText()  
    {  
        // Re-parsing the full HTML makes Html call getDrawable again for every image, which picks
        // up newly cached files.
        container.invalidate();  
        // From API 24 the overload with flags is used in compact mode; older versions use the
        // three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			container.setText(Html.fromHtml(containerText, Html.FROM_HTML_MODE_COMPACT, this, tagHandler));
		} else {
			container.setText(Html.fromHtml(containerText, this, tagHandler));
		}
    }  
  
    /** 
     * Downloads the image into the local cache, then re-renders the container text. 
     */  
    final class ImageGetterAsyncTask extends AsyncTask<String, Void, Void> {  
        private HtmlHttpImageGetter imageGetter;  
  
        public ImageGetterAsyncTask(HtmlHttpImageGetter imageGetter) {  
            this.imageGetter = imageGetter;  
        }  
  
        @Override  
        protected void onPostExecute(Void result) {  
           	super.onPostExecute(result);  
            // Runs on the main thread after every task, whether or not a download happened.
            imageGetter.reContainerText();  
        }

		@Override
		protected Void doInBackground(String... params) {
			String url=params[0];
            String localFile=params[1];
            // An existing cache file is kept when the server length can't be read (negative) or
            // equals the local length; otherwise the image is downloaded again over it.
            if(FileUtils.isFileExist(localFile))
            {
                long remoteFileLen = TransServer.requestContentLength(url);
                if(remoteFileLen<0) return null;
                
                long localFileLen = new File(localFile).length();
        		Utility.println("remoteFileLen="+remoteFileLen+",localFileLen="+localFileLen);
                if(remoteFileLen==localFileLen)
                {
                    return null;
                } 
            }
            if(TransServer.Download(url, localFile))
            {
            }
            return null;
		}
    }  
  
}
