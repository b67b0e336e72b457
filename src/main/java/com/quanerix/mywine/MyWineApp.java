/*
 * Sets up the whole application at startup. It creates the app directory if it is missing, calls
 * Utility's setup routines, starts DaemonService with the action Start, configures the global
 * image loader, and initialises the analytics and social-sharing SDKs. It also exposes a shared
 * loading listener and icon display options that screens can pass to ImageLoader. These are
 * static, so they exist before onCreate runs.
 */
package com.quanerix.mywine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;

/**
 * MyWineApp 全局应用
 */
public class MyWineApp extends Application {
	/**
	 * Logs each failed image load with its URI and reason. A successful load needs no extra work.
	 */
	public static SimpleImageLoadingListener 
		imageLoadingListener=new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Utility.println("onLoadingFailed:"+imageUri+","+failReason);
			}
	};
	/**
	 * Icons are cached in memory and on disk and decoded with power-of-two sampling in RGB_565.
	 * RGB_565 uses two bytes per pixel instead of the four ARGB_8888 uses.
	 */
	public static DisplayImageOptions iconOptions= new DisplayImageOptions.Builder()
    	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
    	.cacheInMemory(true)
    	.cacheOnDisk(true)
    	.bitmapConfig(Bitmap.Config.RGB_565)
    	.build();
	
	@Override
	public void onCreate() {
		super.onCreate();
		//创建应用程序所需要的目录
		if(!FileUtils.isFileExist(Utility.APP_DIR))
			FileUtils.createDir(Utility.APP_DIR);
		Utility.getLocalIP();
		Utility.getTicket(this);			//初始化资源
		//开启后台服务
		Intent servIntent=new Intent(this,DaemonService.class);
		servIntent.setAction("Start");
		startService(servIntent);
		Utility.println("app is created");
		// The image loader is set up here, before any screen asks ImageLoader.getInstance() to
		// display an image.
		initImageLoader(this);
		Config.DEBUG = true;
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", null);
	}
	
	/**
	 * 初始化ImageLoader类。
	 * @param context 上下文
	 */
	public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them, 
		// or you can create default configuration by ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        	.threadPriority(Thread.NORM_PRIORITY-2)
	        .threadPoolSize(3)
	        .denyCacheImageMultipleSizesInMemory()
	        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	        .memoryCache(new WeakMemoryCache())
	        .tasksProcessingOrder(QueueProcessingType.FIFO)
	        .build();
		// ImageLoader must be initialised before any display call. This setup uses 3 threads at
		// two steps below normal priority, FIFO task order, MD5-named disk files and a
		// weak-reference memory cache that keeps one size per image.
		ImageLoader.getInstance().init(config);
    }	
}
