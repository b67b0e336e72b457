/*
 * Sends HTTP requests by hand over a raw socket, with TLS layered on for https URLs, and returns
 * the response body as bytes. Each request method connects, then writes the request line, the
 * headers and a body, which is either url-encoded pairs or multipart form parts with files. It
 * then reads header lines one at a time through putResponseHeader and reads the body through
 * readContent. Status code, status message and response headers are instance fields that each
 * request overwrites, so the getters report the last response read. Multipart lengths are computed
 * before sending, so the length helpers must match exactly the bytes the writers emit.
 */
package com.quanerix.mywine.trans;

import com.quanerix.mywine.Utility;
import com.quanerix.mywine.entity.UploadFile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SimpleWebClient {
	/**
	 * Replaced by a new map on each status line, so it holds only the last response's headers;
	 * null before any response is read.
	 */
	private Map<String, String> responseHeaders;
	private int statusCode;
	private String statusMessage;
	/**
	 * Hint for the socket send buffer, and the chunk size of the multi-file upload loop.
	 */
	private int writeBufferLength = 1024 * 8;
	/**
	 * Hint for the socket receive buffer, and the chunk size of writeFile and sendData.
	 */
	private int readBufferLength = 1024 * 8;
	/**
	 * Read timeout in milliseconds, applied through setSoTimeout; connecting uses a fixed 5000 ms
	 * limit instead.
	 */
	private int timeout = 30 * 1000;
	/**
	 * Encodes request lines, headers and url-encoded bodies, and decodes header lines; several
	 * multipart writes use the platform default charset instead.
	 */
	private String charSet = "UTF-8";
	
	public static final String PREFIX = "--";
    /**
     * 换行 
     */
    public static final String LINEND = "\r\n";
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    
	/**
	 * @param writeBufferLength the writeBufferLength to set
	 */
	public void setWriteBufferLength(int writeBufferLength) {
		this.writeBufferLength = writeBufferLength;
	}

	/**
	 * @return the writeBufferLength
	 */
	public int getWriteBufferLength() {
		return writeBufferLength;
	}

	/**
	 * @param readBufferLength the readBufferLength to set
	 */
	public void setReadBufferLength(int readBufferLength) {
		this.readBufferLength = readBufferLength;
	}

	/**
	 * @return the readBufferLength
	 */
	public int getReadBufferLength() {
		return readBufferLength;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @return the charSet
	 */
	public String getCharSet() {
		return charSet;
	}

	/**
	 * @param charSet the charSet to set
	 */
	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}
	
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
	
	
	/**
	 * 转换内容头信息
	 * 
	 * @param linetxt
	 */
	private void putResponseHeader(String linetxt) throws IOException {
		// Splits on the first colon, so "Content-Length: 12\r\n" stores key "Content-Length" with
		// value "12"; a line with the colon at index 0, or with none, falls to the status-line
		// check.
		int p = linetxt.indexOf(":");
		if (p > 0) {
			String key = linetxt.substring(0, p);
			String val = linetxt.substring(p + 1, linetxt.length());
			if (responseHeaders == null) {
				responseHeaders = new HashMap<String, String>();
			}
			// A later header with the same name overwrites the earlier value.
			responseHeaders.put(key.trim(), val.trim());
		} else {
			// A status line such as "HTTP/1.1 200 OK" starts a fresh header map before it is
			// parsed; other colon-free lines, such as the blank line that ends the headers, are
			// ignored.
			if (linetxt.toUpperCase().startsWith("HTTP/")) {
				responseHeaders = new HashMap<String, String>();
				parseStatus(linetxt);
			}
		}
	}
	private void parseStatus(String statusString) throws IOException{
		statusString=statusString.replaceAll("\t", " ");
		// Drops the protocol token, so "HTTP/1.1 200 OK\r\n" becomes "200 OK\r\n".
		statusString=statusString.substring(statusString.indexOf(" ")+1,statusString.length());
		// The appended space guarantees a separator, so "404\r\n" becomes "404 " and yields code
		// 404 with an empty message.
		statusString=statusString.trim()+" ";
		int p=statusString.indexOf(" ");
		// A non-numeric code throws NumberFormatException out of the calling request method.
		statusCode=Integer.parseInt(statusString.substring(0,p).trim());
		statusMessage=statusString.substring(p+1, statusString.length()).trim();
	}
	
	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusMessage
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * @param statusMessage the statusMessage to set
	 */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Sends a request with no body and returns the response body; the status and headers are
	 * parsed into the instance fields as they arrive.
	 */
	public byte[] httpGet(String urlString) throws IOException {
		URL requestUrl = SimpleWebClient.parseURL(urlString);

		// A URL with no explicit port uses the scheme default, 80 for http or 443 for https.
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
				requestUrl.getHost(),
				requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort());
		Socket socket = new Socket();
		// The finally block closes whichever socket is current, which is the TLS wrapper once
		// secure succeeds, so a failure while reading still releases the connection.
		try {
		socket.setReceiveBufferSize(readBufferLength);
		socket.setSendBufferSize(writeBufferLength);
		socket.setSoTimeout(timeout);
		socket.connect(inetSocketAddress, 5000);
		// Must follow connect, because the TLS layer wraps a socket that is already connected.
		socket = secure(socket, requestUrl);

		StringBuffer headerLine = new StringBuffer();
		headerLine.append("POST " + requestUrl.getFile() + " HTTP/1.0\r\n")
				.append("Host: " + getRequestHeaderHost(requestUrl) + "\r\n")
				.append("Accept: www/source; text/html; image/gif; */*\r\n")
				.append("Charsert: " + charSet + "\r\n")
				.append("Connection: Keep-Alive\r\n")
				.append("\r\n");
		sendData(socket.getOutputStream(), headerLine.toString().getBytes(
				charSet));
		InputStream netIn = socket.getInputStream();
		String line = null;
		// -1 marks a missing Content-Length; the body is then read until the server closes the
		// stream.
		int contentLength = -1;
		// Header lines keep their CRLF, so the blank separator line is exactly "\r\n".
		do {
			line = readHeaderLine(netIn);
			if (line.toLowerCase().startsWith("content-length")) {
				// Matched case-insensitively here; "content-length: 42\r\n" splits to " 42\r\n",
				// which trims to 42.
				contentLength = Integer.parseInt(line.split(":")[1].trim());
			}
			System.out.print(line);
			putResponseHeader(line);
		} while (!line.equals("\r\n"));
		// Integer.MAX_VALUE lets readContent run to the end of the stream when no length was
		// given.
		byte[] result = readContent(netIn, contentLength < 0 ? Integer.MAX_VALUE : contentLength);
		System.out.print(new String(result,charSet));
		netIn.close();
		socket.close();
		return result;
		} finally {
			socket.close();
		}
	}
	/**
	 * Sends paramMap as an application/x-www-form-urlencoded body and returns the response body; a
	 * null map sends an empty body with Content-Length 0.
	 */
	public byte[] httpPost(String urlString, Map<String,String> paramMap) throws IOException {
		URL requestUrl = SimpleWebClient.parseURL(urlString);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
				requestUrl.getHost(),
				requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort());
		Socket socket = new Socket();
		socket.setReceiveBufferSize(readBufferLength);
		socket.setSendBufferSize(writeBufferLength);
		socket.setSoTimeout(timeout);
		socket.connect(inetSocketAddress, 5000);
		socket = secure(socket, requestUrl);
		OutputStream netOut = socket.getOutputStream();
		
		byte[] param=buildParams(paramMap);
		int datalen=0;
		// The body length is the encoded parameter bytes alone, so "a=1&b=2" gives Content-Length
		// 7.
		datalen+=param.length;
		
		// A fresh map per request, so adding Host and Content-Type does not carry over to other
		// calls; header order follows HashMap iteration.
		Map<String,String> header=buildBaseHeader();
		header.put("Host", getRequestHeaderHost(requestUrl));
		header.put("Content-Type", "application/x-www-form-urlencoded");
		netOut.write(("POST " + requestUrl.getFile() + " HTTP/1.0\r\n").getBytes(charSet));
		for(String key:header.keySet()){
			// Skips any Content-Length entry so that exactly one is sent, the computed one written
			// next.
			if(!key.toLowerCase().equals("content-length")){
				writeHeaderLine(netOut, key, header.get(key));	
			}
		}
		writeHeaderLine(netOut, "Content-Length", String.valueOf(datalen));
		// The empty line ends the headers; the body follows it.
		netOut.write("\r\n".getBytes());
		netOut.flush();
		if(param.length>0){
			netOut.write(param);
			netOut.flush();
		}
		
		InputStream netIn = socket.getInputStream();
		String line = null;
		// Stays 0 when no line starts with exactly "Content-Length", and readContent then returns
		// an empty body.
		int contentLength = 0;
		do {
			line = readHeaderLine(netIn);
			// Unlike the check in httpGet, this match is case-sensitive.
			if (line!=null&&line.startsWith("Content-Length")) {
				contentLength = Integer.parseInt(line.split(":")[1].trim());
			}
			System.out.print(line);
			putResponseHeader(line);
		} while (line!=null&&line.trim().length()>0);
		byte[]  result = readContent(netIn, contentLength);
		System.out.print(new String(result,charSet));
		netIn.close();
		socket.close();
		return result;
	}
	
	/**
	 * Sends paramMap and one file as multipart/form-data under a random UUID boundary; the file
	 * goes in a part named form1.
	 */
	public byte[] httpPost(String urlString, Map<String,Object> paramMap, File file) throws IOException {
		URL requestUrl = SimpleWebClient.parseURL(urlString);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
				requestUrl.getHost(),
				requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort());
		Socket socket = new Socket();
		socket.setReceiveBufferSize(readBufferLength);
		socket.setSendBufferSize(writeBufferLength);
		socket.setSoTimeout(timeout);
		socket.connect(inetSocketAddress, 5000);
		socket = secure(socket, requestUrl);
		
		String BOUNDARY = UUID.randomUUID().toString();
		
		OutputStream netOut = socket.getOutputStream();
		
		// Content-Length must equal the field parts plus the file part and the closing boundary,
		// which is why prevWriteFile mirrors exactly what writeFile emits.
		byte[] param=buildFormParams(paramMap,BOUNDARY);
		int datalen=0;
		datalen+=param.length;
		datalen+=prevWriteFile(file, BOUNDARY);
		
		Map<String,String> header=buildBaseHeader();
		header.put("Host", getRequestHeaderHost(requestUrl));
		header.put("Content-Type", MULTIPART_FORM_DATA + ";boundary="+ BOUNDARY);
		netOut.write(("POST " + requestUrl.getFile() + " HTTP/1.0\r\n").getBytes(charSet));
		for(String key:header.keySet()){
			if(!key.toLowerCase().equals("content-length")){
				writeHeaderLine(netOut, key, header.get(key));	
			}
		}
		writeHeaderLine(netOut, "Content-Length", String.valueOf(datalen));
		netOut.write("\r\n".getBytes());
		netOut.flush();
		if(param.length>0){
			netOut.write(param);
			netOut.flush();
		}
		// Writes the file part after the fields; it ends with the closing boundary.
		writeFile(netOut, file, BOUNDARY);
		
		InputStream netIn = socket.getInputStream();
		String line = null;
		int contentLength = 0;
		do {
			line = readHeaderLine(netIn);
			if (line!=null&&line.startsWith("Content-Length")) {
				contentLength = Integer.parseInt(line.split(":")[1].trim());
			}
			System.out.print(line);
			putResponseHeader(line);
		} while (line!=null&&line.trim().length()>0);
		byte[]  result = null;
		// Without a positive Content-Length the body is not read at all, and an empty array is
		// returned.
		if(contentLength>0){
			result	= readContent(netIn, contentLength);
			System.out.print(new String(result,charSet));
		}else{
			result=new byte[0];
		}
		
		netIn.close();
		socket.close();
		return result;
	}
	
	/**
	 * Works like the File overload but streams from the UploadFile's input stream, and lets the
	 * handler cancel the upload or watch its progress; returns null when cancelled. handler must
	 * not be null, because callStop is read directly.
	 */
	public byte[] httpPost(String urlString, Map<String,Object> paramMap,UploadFile file,ResponseHandler handler) throws IOException {
		URL requestUrl = SimpleWebClient.parseURL(urlString);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
				requestUrl.getHost(),
				requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort());
		Socket socket = new Socket();
		socket.setReceiveBufferSize(readBufferLength);
		socket.setSendBufferSize(writeBufferLength);
		socket.setSoTimeout(timeout);
		socket.connect(inetSocketAddress, 5000);
		socket = secure(socket, requestUrl);
		
		Utility.println("Request:"+urlString);
		Utility.println("Host:"+getRequestHeaderHost(requestUrl));
		Utility.println(inetSocketAddress.toString());
		String BOUNDARY = UUID.randomUUID().toString();
		// A stop requested before anything is sent closes the socket and reports onStop with a
		// null packet.
		if(handler.callStop){
			socket.close();
			handler.onStop(this,null);
			return null;
		}
		
		
		OutputStream netOut = socket.getOutputStream();
		
		byte[] param=buildFormParams(paramMap,BOUNDARY);
		int datalen=0;
		datalen+=param.length;
		// Uses the UploadFile's declared length, which must match the bytes its stream yields for
		// Content-Length to be right.
		datalen+=prevWriteFile(file.getFileName(),file.getLength(), BOUNDARY);
		
		Map<String,String> header=buildBaseHeader();
		header.put("Host", getRequestHeaderHost(requestUrl));
		header.put("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);
		netOut.write(("POST " + requestUrl.getFile() + " HTTP/1.0\r\n").getBytes(charSet));
		for(String key:header.keySet()){
			if(!key.toLowerCase().equals("content-length")){
				writeHeaderLine(netOut, key, header.get(key));	
			}
		}
		writeHeaderLine(netOut, "Content-Length", String.valueOf(datalen));
		netOut.write("\r\n".getBytes());
		netOut.flush();
		if(param.length>0){
			netOut.write(param);
			netOut.flush();
		}
		// On cancellation writeFile closes the socket itself; the isClosed check below is how this
		// method learns to return null.
		writeFile(netOut, file, BOUNDARY,handler,socket);
		if(socket.isClosed()){
			return null;
		}
		
		InputStream netIn = socket.getInputStream();
		String line = null;
		int contentLength = 0;
		// Checks for a stop request before each header line, so cancellation also works while
		// waiting for the response.
		while(true){
			if(handler.callStop){
				socket.close();
				handler.onStop(this,null);
				return null;
			}
			line = readHeaderLine(netIn);
			if (line!=null&&line.startsWith("Content-Length")) {
				contentLength = Integer.parseInt(line.split(":")[1].trim());
			}
			System.out.print(line);
			putResponseHeader(line);
			if(!(line!=null&&line.trim().length()>0)) break;
		};
		byte[]  result = null;
		if(contentLength>0){
			result	= readContent(netIn, contentLength);
			System.out.print(new String(result,charSet));
		}else{
			result=new byte[0];
		}
		
		netIn.close();
		socket.close();
		return result;
	}
	
	/**
	 * 以multipart/form-data格式上传表单字段和多个文件
	 */
	public byte[] httpPost(String urlString, Map<String,Object> paramMap,List<UploadFile> files,ResponseHandler handler) throws Exception {
		
		// The literal delimiter lines written for the file parts and the closing line must stay in
		// step with this value.
		String BOUNDARY = "---------------------------7da2137580612";	// 数据分隔线
		String contentType = MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY;
		
		// Content-Length is computed up front, before any connection, from the same strings that
		// are written later.
		int datalen=0;		//计算提交内容的总长度
		//首先计算文件部分
		for(UploadFile file:files){
			StringBuilder sb=new StringBuilder();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINEND);
			sb.append("Content-Disposition: form-data;" +
					"name=\"" + file.getFormName() + "\"" +
					";filename=\"" + file.getFileName() + "\""+ LINEND);
			sb.append("Content-Type: "+file.getContentType()+LINEND+LINEND);
			// Stands for the CRLF written after each file's bytes; a part whose header lines take
			// 120 bytes, with a 1000-byte file, adds 1122.
			sb.append(LINEND);
			datalen+=sb.toString().getBytes().length+file.getLength();
		}
		//计算表单部分
		StringBuilder sb=new StringBuilder();
		// paramMap must not be null; these field parts are sent first, before any file part.
		for (Map.Entry<String, Object> entry : paramMap.entrySet()) 		//构造表单字段内容
        {			
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND+LINEND);
            sb.append(entry.getValue());
            sb.append(LINEND);
          }
		// Uses the platform default charset, matching the getBytes calls that later write these
		// bytes.
		datalen+=sb.toString().getBytes().length;		//计算表单部分长度，获得真实要提交内容的长度
		// Adds the length of the closing delimiter line written after the last file.
		datalen+=("-----------------------------7da2137580612--\r\n").getBytes().length;
		URL requestUrl = SimpleWebClient.parseURL(urlString);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(
				requestUrl.getHost(),
				requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort());
		Socket socket = new Socket();
		socket.setReceiveBufferSize(readBufferLength);
		socket.setSendBufferSize(writeBufferLength);
		socket.setSoTimeout(timeout);
		socket.connect(inetSocketAddress, 5000);
		socket = secure(socket, requestUrl);
		
		Utility.println("Request:"+urlString);
		Utility.println("Host:"+getRequestHeaderHost(requestUrl));
		Utility.println(inetSocketAddress.toString());
				
		OutputStream netOut = socket.getOutputStream();
		//依据http协议格式，组织要上传的内容
		if(handler!=null&&handler.callStop){
			handler.onStop(this,null);
			socket.close();
			return null;
		}
		
		// The request line uses the URL path only, without any query part, and declares HTTP/1.1.
		netOut.write(("POST "+requestUrl.getPath()+" HTTP/1.1\r\n").getBytes());
		netOut.write("Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*\r\n".getBytes());
		netOut.write("Accept-Language: zh-CN\r\n".getBytes());
		netOut.write(("Content-Type: " + contentType + LINEND).getBytes());
		netOut.write(("Content-Length: " + datalen + LINEND).getBytes());
		netOut.write("Connection: Keep-Alive\r\n".getBytes());
		netOut.write(("Host: " + getRequestHeaderHost(requestUrl) + "\r\n").getBytes());
		netOut.write("\r\n".getBytes());	//开始
		
		byte[] param	=	sb.toString().getBytes();
		netOut.write( param);
		// written counts the body bytes sent so far, starting with the field parts, and feeds the
		// progress callback.
		int	written=param.length;
		
		//遍历文件列表，上传每一个文件
		if(handler!=null&&handler.callStop){
			handler.onStop(this,null);
			socket.close();
			return null;
		}
		for(UploadFile file:files){
			StringBuilder sbfile=new StringBuilder();
			sbfile.append("-----------------------------7da2137580612\r\n");
			sbfile.append("Content-Disposition: form-data;name=\""+file.getFormName()+"\";filename=\""+file.getFileName()+"\"\r\n");
			sbfile.append("Content-Type: "+file.getContentType()+"\r\n\r\n");
			netOut.write(sbfile.toString().getBytes());
			// Reads from the supplied stream, or opens getFilePath when there is none.
			InputStream in=file.getInStream();
			if(in==null){
				in=new FileInputStream(file.getFilePath());	
			}
			if(in!=null){
				System.out.println("formname="+file.getFormName()+",filename="+file.getFileName()+",length="+file.getLength());
				byte[] bytes=new byte[writeBufferLength];
				int n = 0;
				try {
				// A stop request is checked between chunks, so it takes effect within one
				// writeBufferLength read.
				while ((n=in.read(bytes, 0, writeBufferLength)) != -1) {
					if(handler!=null&&handler.callStop){
						in.close();
						socket.close();
						handler.onStop(this,null);
						return null;
					}
					netOut.write(bytes, 0, n);
					written+=n;
					if(handler!=null){
						// Reports the total body length, this chunk's size and the bytes written
						// so far; with 300 bytes of fields, the first 8192-byte chunk reports
						// 8492. File header lines are not counted in written.
						handler.onArriveSlice(this,datalen, n, written);
					}
		        }
				} catch (IOException e) {
					in.close();
					socket.close();
					throw e;
				}
				in.close();
			}
			// Ends each file's data; this CRLF is counted by the extra LINEND in the length loop.
			netOut.write("\r\n".getBytes());
		}
		
		netOut.write("-----------------------------7da2137580612--\r\n".getBytes());
		InputStream netIn = socket.getInputStream();
		String line = null;
		int contentLength = 0;
		while(true){
			if(handler!=null){
				if(handler.callStop){
					socket.close();
					handler.onStop(this,null);
					return null;
				}
			}
			line = readHeaderLine(netIn);
			if (line!=null&&line.startsWith("Content-Length")) {
				contentLength = Integer.parseInt(line.split(":")[1].trim());
			}
			System.out.println(line);
			putResponseHeader(line);
			if(!(line!=null&&line.trim().length()>0)) break;
		}
		byte[]  result = null;
		if(contentLength>0){
			result	= readContent(netIn, contentLength);
			System.out.println(new String(result,charSet));
		}else{
			result=new byte[0];
		}
		
		netIn.close();
		netOut.flush();
		netOut.close();
		socket.close();
		return result;
	}
	
	/**
	 * Returns a new mutable map on each call, holding the headers shared by the form and multipart
	 * requests; callers add Host and Content-Type.
	 */
	private Map<String, String> buildBaseHeader() {
		Map<String,String> result=new java.util.HashMap<String, String>();
		result.put("User-Agent", "Android_SimpleHttpClient/1.0");
		result.put("Accept", "www/source; text/html; image/gif; */*");
		result.put("connection", "keep-alive");
		result.put("Charsert",charSet);
		
		return result;
	}
	
	/**
	 * Joins the pairs as key=value with '&' in map iteration order, keys and values as they are,
	 * then encodes with charSet; {a=1,b=x} gives "a=1&b=x" in some order. A null map gives an
	 * empty array.
	 */
	private byte[] buildParams(Map<String,String> params) throws UnsupportedEncodingException{
		if(params==null)return new byte[0];
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (sb.length() > 0)
				sb.append("&");
			sb.append(key + "=" +params.get(key));
		}
		return sb.toString().getBytes(charSet);
	}
	
	/**
	 * Builds one part per entry: a boundary line, Content-Disposition with the key as name,
	 * text/plain in charSet, 8bit transfer encoding, a blank line, the value's string form and
	 * CRLF. No closing boundary is added, because the file part writes it. A null map gives an
	 * empty array.
	 */
	private byte[] buildFormParams(Map<String,Object> params,String boundary) throws UnsupportedEncodingException{
		if(params==null)return new byte[0];
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			sb.append(PREFIX);
            sb.append(boundary);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINEND);
            sb.append("Content-Type: text/plain; charset=" + charSet+LINEND);
            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
            sb.append(LINEND);
            sb.append(params.get(key));
            sb.append(LINEND);
            Utility.println(key+"="+params.get(key));
		}
		return sb.toString().getBytes(charSet);
	}
	/**
	 * Returns the byte count that writeFile(OutputStream, File, String) emits: the header lines,
	 * the file length, the CRLF after the data and the closing "--boundary--" line. A change to
	 * one must be made to the other.
	 */
	private int prevWriteFile(File file,String boundary){
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX);
        sb.append(boundary);
        sb.append(LINEND);
        sb.append("Content-Disposition: form-data; name=\"form1\"; filename=\""
                + file.getName()+"\"" + LINEND);
        sb.append("Content-Type: application/octet-stream; charset=utf-8"
        		+ LINEND);
        sb.append(LINEND);
        String boundarySplit=PREFIX + boundary+PREFIX+LINEND;
		return sb.toString().getBytes().length+(int)file.length()+LINEND.getBytes().length+(boundarySplit).getBytes().length;
	}
	/**
	 * Gives the same count for a named stream of len bytes, matching what the UploadFile writer
	 * emits.
	 */
	private int prevWriteFile(String filename,int len,String boundary){
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX);
        sb.append(boundary);
        sb.append(LINEND);
        sb.append("Content-Disposition: form-data; name=\"form1\"; filename=\""
        		+ filename+"\"" + LINEND);
        sb.append("Content-Type: application/octet-stream; charset=utf-8"
        		+ LINEND);
        sb.append(LINEND);
        String boundarySplit=PREFIX + boundary+PREFIX+LINEND;
		return sb.toString().getBytes().length+len+LINEND.getBytes().length+(boundarySplit).getBytes().length;
	}
	
	/**
	 * Streams the file in readBufferLength chunks, flushing each one, then ends the part and the
	 * whole body with "--boundary--"; the finally block closes the file even when a write fails.
	 */
	private  void writeFile(OutputStream out,File file,String boundary) throws IOException{
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX);
        sb.append(boundary);
        sb.append(LINEND);
        sb.append("Content-Disposition: form-data; name=\"form1\"; filename=\"" + file.getName()+"\"" + LINEND);
        sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINEND);
        sb.append(LINEND);
        out.write(sb.toString().getBytes());
        out.flush();
        
        InputStream in = new FileInputStream(file);
        try {
        byte[] bytes = new byte[readBufferLength];
        int n = 0;
        while ((n=in.read(bytes)) != -1) {
            out.write(bytes, 0, n);
            out.flush();
        }
        } finally {
        in.close();
        }
        out.write(LINEND.getBytes());
        String entBoundary=PREFIX + boundary+PREFIX+LINEND;
        out.write(entBoundary.getBytes());
        out.flush();
	}
	
	/**
	 * Writes the same layout as the File writer, reading from the UploadFile's stream, and reports
	 * each chunk to the handler. On a stop request it closes the output, the input and the socket,
	 * calls onStop and returns without writing the closing boundary.
	 */
	private void writeFile(OutputStream out,UploadFile file,String boundary,ResponseHandler handler,Socket socket) throws IOException{
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX);
        sb.append(boundary);
        sb.append(LINEND);
        sb.append("Content-Disposition: form-data; name=\"form1\"; filename=\"" + file.getFileName()+"\"" + LINEND);
        sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINEND);
        sb.append(LINEND);
        out.write(sb.toString().getBytes());
        out.flush();
        
        InputStream in = file.getInStream();
        byte[] bytes = new byte[readBufferLength];
        int n = 0;
        int sum=0;
        // The declared length drives the progress figures, not the count of bytes actually read.
        int len=file.getLength();
        while ((n=in.read(bytes)) != -1) {
        	if(handler.callStop){
        		out.close();
				in.close();
				socket.close();
				handler.onStop(this,null);
				return;
			}
            out.write(bytes, 0, n);
            out.flush();
            sum+=n;
            handler.onArriveSlice(this,len, n, sum);
            // Prints the percent done; with len 20000, after 8192 bytes this prints 40%.
            System.out.println(((int)(sum/(double)len*100))+"%,");
        }
        in.close();
        out.write(LINEND.getBytes());
        String entBoundary=PREFIX + boundary+PREFIX+LINEND;
        out.write(entBoundary.getBytes());
        out.flush();
	}
	

	/**
	 * Writes "name: value\r\n" encoded in charSet.
	 */
	private void writeHeaderLine(OutputStream e, String headName,
			String headValue) throws UnsupportedEncodingException, IOException {
		e.write((headName + ": " + headValue + "\r\n").getBytes(charSet));
	}

	public void sendData(OutputStream e, byte[] bs) throws IOException {
		e.write(bs);
		e.flush();
	}

	/**
	 * Copies until read returns 0 or -1, then flushes; neither stream is closed here.
	 */
	public void sendData(OutputStream e, InputStream binIn) throws IOException {
		byte[] bs = new byte[readBufferLength];
		int l = -1;
		while ((l = binIn.read(bs)) > 0) {
			e.write(bs, 0, l);
		}
		e.flush();
	}

	/**
	 * Reads byte by byte until contentLength bytes have arrived or the stream ends, whichever
	 * comes first; a length of 5 with 3 bytes left returns those 3, and a length of 0 or less
	 * returns an empty array without reading.
	 */
	private byte[] readContent(InputStream e, int contentLength)
			throws IOException {
		ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		if (contentLength > 0) {
			int i = 0;
			do {
				int c = e.read();
				if (c == -1) {
					break;
				}
				out.write(c);
				i++;
			} while (i < contentLength);
		}
		out.close();
		return out.toByteArray();
	}

	/**
	 * Returns one line including its terminating "\n" and any "\r" before it, decoded with
	 * charSet; the stream ending before "\n" throws EOFException.
	 */
	private String readHeaderLine(InputStream e) throws IOException {
		ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int c = 0;
		do {
			c = e.read();
			if (c == -1) {
				out.close();
				throw new EOFException();
			}
			out.write(c);
		} while (c != '\n');
		out.close();
		return new String(out.toByteArray(), charSet);
	}

    /**
     * Accepts only http and https, in any letter case; other schemes and malformed strings both
     * surface as ProtocolException.
     */
    public static URL parseURL(String urlString) throws ProtocolException {
		URL requestUrl;
		try {
			requestUrl = new URL(urlString);
			if (!requestUrl.getProtocol().equalsIgnoreCase("http") && !requestUrl.getProtocol().equalsIgnoreCase("https")) {
				throw new ProtocolException("请求非HTTP/HTTPS协议");
			}
			return requestUrl;
		} catch (MalformedURLException e) {
			throw new ProtocolException("协议格式错误");
		}
	}
	
	
	/** For an https URL, layers TLS over the connected socket, with the certificate checked for the URL's host. */
	private static Socket secure(Socket socket, URL requestUrl) throws IOException {
		// A plain http URL keeps the connected socket unchanged.
		if (!requestUrl.getProtocol().equalsIgnoreCase("https")) return socket;
		// autoClose true means closing the TLS socket also closes the socket beneath it;
		// socket.getPort() is the remote port just connected.
		return SSLSocketFactory.getSocketFactory().createSocket(socket, requestUrl.getHost(), socket.getPort(), true);
	}

	private static String getRequestHeaderHost(URL requestUrl) {
		return requestUrl.getHost()
				+ (requestUrl.getPort() == -1 ? "" : ":" + requestUrl.getPort());
	}
}
