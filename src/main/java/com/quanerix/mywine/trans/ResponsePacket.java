/*
 * Holds a response's markup, error and result, each null until set.
 */
package com.quanerix.mywine.trans;

import com.quanerix.mywine.entity.ResponseError;

public class ResponsePacket {
	public String ResponseHTML = null;
	public ResponseError Error = null;
	public Object Result = null;
}
