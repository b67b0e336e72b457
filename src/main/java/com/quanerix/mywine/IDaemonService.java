/*
 * Contract for the background service: starting an app package download, loading area and
 * dictionary data, managing a photo upload queue whose changes are reported to registered
 * Handlers, and starting or stopping location requests.
 */
package com.quanerix.mywine;

import android.os.Handler;

import com.quanerix.mywine.entity.Photo;

import java.util.ArrayList;

public interface IDaemonService {

	void downloadApk(String url);

	void loadAreas();
	void reloadDicts();
	
	ArrayList<Photo> getUploadQueue();
	void addUpload(Photo photo);
	void cancelUpload(String uuid);
	void stopUpload(String uuid, boolean byUser);
	void restartUpload(String uuid);
	void addUploadChangeListener(Handler handler);
	void removeUploadChangeListener(Handler handler);
	
	void requestLocation();
	void stopLocation();
}
