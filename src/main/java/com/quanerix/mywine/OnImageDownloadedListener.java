/*
 * Callback for a finished image download, given the URL, the local path and a flag for whether
 * that URL is current.
 */
package com.quanerix.mywine;

import java.util.EventListener;

public abstract class OnImageDownloadedListener implements EventListener {
  public abstract void OnImageDownloaded(String url,String fullPath,boolean currentUrl);
}
