/*
 * Callback base for async data loading, with empty default handlers for completion, cancellation
 * and progress. Subclasses override only the events they need.
 */
package com.quanerix.mywine;

import com.quanerix.mywine.trans.ResponsePacket;

import java.util.EventListener;

/**
 * 下载数据的事件处理，用于AsyncTaskInvoker再获取数据完毕后执行。
 * 
 */
public abstract class  OnAsyncTaskEventListener implements EventListener  {
	/**
	 * 数据获取完毕事件
	 * @param packet 服务端返回数据包
	 */
	public void OnPostExecute(ResponsePacket packet) {
		
	}

	/**
	 * 取消事件
	 */
	public void onCancelled() {
		  
	}
	  
	public void onProgressUpdate(int prog,int maxProg){
		
	}
}
