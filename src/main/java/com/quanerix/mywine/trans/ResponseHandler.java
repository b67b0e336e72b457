package com.quanerix.mywine.trans;

import java.util.EventListener;

public abstract class ResponseHandler implements EventListener {
	public boolean callStop = false;

	public void Stop() {
		callStop = true;
	}

	public void onStop(Object sender, RequestPacket packet) {
		callStop = false;
	}

	public boolean isStop() {
		return callStop;
	}
	/**
	 * 
	 *  @param sender 委托调用的对象
	 * @param packet 发送的数据包
	 * @param dataString         返回的内容
	 */
	public void onReceive(Object sender, RequestPacket packet, String dataString) {
	}
	/**
	 * 
	 *  @param sender 委托调用的对象
	 * @param packet 发送的数据包
	 * @param dataString         返回的内容
	 */
	public void onReceive(Object sender, RequestPacket packet, byte[] dataString) {
	}
	
	/**
	 * 
	 * @param sender 委托调用的对象
	 * @param packet 发送的数据包
	 * @param e 异常
	 */
	public abstract void onError(Object sender, RequestPacket packet, Exception e);

	public void onTimeout(Object sender, RequestPacket packet) {
	}
	/**
	 * 输入内容类型
	 * 
	 * @param sender      委托调用的对象
	 * @param contentType 内容类型
	 * @param clen        数据总长度
	 * @return
	 */
	public boolean onContented(Object sender, String contentType, long clen,
			Long index) {
		return true;
	}
	/**
	 * @param sender 委托调用的对象
	 * @param len    总长度
	 * @param toLen  本次分片长度
	 * @param cpos   当前位置
	 */
	public void onArriveSlice(Object sender, int len, int toLen, int cpos) {
	}

    public void onArriveSlice(Object sender,int len,int toLen,int cpos,byte[] data,int index){	
    }
}
