/*
 * Sends requests to a web service and downloads resources over HTTP, reporting results through
 * ResponseHandler callbacks or plain return values. The instance methods pass success, progress,
 * stop and error to the handler on the calling thread. The static helpers return the data, true or
 * the headers, and null, false or -1 when something fails. Only serverAddress is shared state, and
 * request needs it from the one-argument constructor because it is the host part of every service
 * URL.
 */
package com.quanerix.mywine.trans;

import com.quanerix.mywine.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TransServer {
	/**
	 * Read timeout in milliseconds, so a stalled response fails after 30 seconds.
	 */
	public static final int SO_TIMEOUT = 30000;
	
	/**
	 * Connect timeout in milliseconds for service requests; downloads use their own 10-second
	 * connect timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	
	public static final String CHARSET = "UTF-8";

	private String serverAddress;

	public TransServer(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	public TransServer() {
	}

	public void request(RequestPacket request, ResponseHandler responseHandler) {
		String serviceUrl = "https://" + serverAddress + request.servicePath
				+ request.action + ".aspx";
		HttpPost httpRequest = new HttpPost(serviceUrl);
		httpRequest.setHeader(
				"User-Agent",
				"Android/" + Utility.getSystemVersionName() + " MyWine/"
						+ Utility.getVersionName());
		Utility.println("Request(" + Thread.currentThread().getId() + "):"
				+ serviceUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (String name : request.arguments.keySet()) {
			params.add(new BasicNameValuePair(name, request
					.getArgument(name).toString()));
			Utility.println(name + "=" + request.getArgument(name).toString());
		}
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		// A new client is created for each call and its connection manager is shut down in
		// finally, so no connection outlives the request.
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, CHARSET));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only status 200 counts as success; every other code, including other 2xx codes,
			// reaches onError as a ServerException carrying the code.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(
						httpResponse.getEntity(), CHARSET);
				Utility.println("Response(" + Thread.currentThread().getId()
						+ "):" + result);
				if (responseHandler != null)
					responseHandler.onReceive(this, request, result);
			} else {
				Utility.println("Response(" + Thread.currentThread().getId()
						+ "):Server error code:"
						+ httpResponse.getStatusLine().getStatusCode());
				if (responseHandler != null)
					responseHandler.onError(this, request, new ServerException(
							"Server error code:"
									+ httpResponse.getStatusLine()
											.getStatusCode()));
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if (responseHandler != null)
				responseHandler.onError(this, request, e);
		} catch (Exception e) {
			e.printStackTrace();
			if (responseHandler != null)
				responseHandler.onError(this, request, e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private final static int WRITE_BUFFER_SIZE = 4096;
	private final static int READ_BUFFER_SIZE = 4096;
	/**
	 * Streams the resource in 2048-byte reads without saving it. The same buffer is reused on each
	 * read, so onArriveSlice must use or copy the first read bytes before it returns.
	 */
	public void Download(String URL, ResponseHandler handler) {
		InputStream finstrm = null;
		try {
			URLConnection conn = new URL(URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			finstrm = conn.getInputStream();
			
			int read;
			int size = conn.getContentLength();
			byte[] cache = new byte[2048];
			int totalRead = 0;
			int chunk = 0;
			
			while ((read = finstrm.read(cache)) >= 0) {
				// Stop is checked after each read, so the bytes just read are dropped and onStop
				// is called instead of onReceive.
				if(handler.callStop){
					finstrm.close();
					handler.onStop(this, null);
					return;
				}
				if (read == 0)
					continue;
				totalRead += read;
				chunk++;
				
				handler.onArriveSlice(this, size, chunk, totalRead, cache,
						read);
			}

			// getContentLength() gives -1 when the length is unknown, so any total passes and
			// onReceive gets "-1". A stream that ends short of the declared length calls neither
			// onReceive nor onError.
			if(totalRead >= size){
				handler.onReceive(this, null, String.valueOf(size));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.onError(this, null, e);
		} catch (IOException e) {
			e.printStackTrace();
			handler.onError(this, null, e);
		} finally {
			if (finstrm != null)
				try {
					finstrm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}
	/**
	 * Gathers the whole body in memory and returns null on a bad URL or I/O failure.
	 */
	public static byte[] Download(String URL) {
		try {
			URLConnection conn = new URL(URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			InputStream iStream = conn.getInputStream();
			
			int read;
			conn.getContentLength();
			byte[] cache = new byte[2048];
			try {
			ByteArrayOutputStream byteArrayOutputStream = null;

			byteArrayOutputStream = new ByteArrayOutputStream();
			
			while ((read = iStream.read(cache)) >= 0) {
				if (read == 0)
					continue;
				byteArrayOutputStream.write(cache, 0, read);
			}

			byteArrayOutputStream.close();
			iStream.close();

			return byteArrayOutputStream.toByteArray();
			} finally {
				iStream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * FileOutputStream truncates any file already at localPath, so an old file is replaced rather
	 * than appended to. Returns false on any failure, and a partly written file can be left
	 * behind.
	 */
	public static boolean Download(String URL, String localPath) {
		try {
			URLConnection conn = new URL(URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			InputStream iStream = conn.getInputStream();
			
			int read;
			conn.getContentLength();
			byte[] cache = new byte[2048];
			OutputStream os = null;

			File file = new File(localPath);
			try {
			file.createNewFile();
			os = new FileOutputStream(
					file);
			
			while ((read = iStream.read(cache)) >= 0) {
				if (read == 0)
					continue;
				os.write(cache, 0, read);
			}

			os.close();
			iStream.close();

			return true;
			} finally {
				try {
					if (os != null)
						os.close();
				} finally {
					iStream.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Saves to localPath while reporting 10 KB slices. onContented sees the type, length and
	 * last-modified time first and can refuse before the file is created.
	 */
	public void Download(String url, String localPath, ResponseHandler handler) {
		InputStream finstrm = null;
		OutputStream outstrm = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			finstrm = conn.getInputStream();
			int size = conn.getContentLength();
			if(!handler.onContented(this, conn.getContentType(), size, conn.getLastModified())){
				handler.onStop(this, null);
				return;
			}
			outstrm = new FileOutputStream(
					new File(localPath));
			int read;
			
			byte[] cache = new byte[1024 * 10];
			int totalRead = 0;
			int chunk = 0;
			while ((read = finstrm.read(cache)) >= 0) {
				// break instead of return, so the code after the loop runs; the isStop() check
				// there keeps onReceive from firing after a stop.
				if(handler.isStop()){
					handler.onStop(this, null);
					break;
				}
				if (read == 0)
					continue;
				outstrm.write(cache, 0, read);

				totalRead += read;
				chunk++;

				handler.onArriveSlice(this, size, chunk, totalRead, cache,
						read);
			}

			if(!handler.isStop() && totalRead >= size){
				handler.onReceive(this, null, String.valueOf(size));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.onError(this, null, e);
		} catch (IOException e) {
			e.printStackTrace();
			handler.onError(this, null, e);
		} finally {
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output close.
			if (finstrm != null)
				try {
					finstrm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			try {
				if (outstrm != null)
					outstrm.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Issues a HEAD request and keeps only the first value of each header under a lower-case key.
	 * The status line, which has a null key, is skipped. Returns null on failure or when no
	 * headers come back.
	 */
	public static Map<String, String> requestHeaders(String location) {
		Map<String, String> result = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(location)
					.openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(3000);
			Map<String, List<String>> headerFields = conn.getHeaderFields();
			if (headerFields != null && headerFields.size() > 0) {
				result = new HashMap<String, String>();
				for (String key : headerFields.keySet()) {
					List<String> value = headerFields.get(key);
					if (value != null && value.size() > 0 && key != null
							&& key.length() > 0) {
						result.put(key.toLowerCase(), value.get(0));
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static long requestContentLength(String location) {
		Map<String, String> m = requestHeaders(location);
		// Returns -1 when the lookup failed or has no content-length. A non-numeric value throws
		// NumberFormatException to the caller.
		return  m!= null && m.containsKey("content-length") ? Long
				.parseLong(m.get("content-length")) : -1;
	}
	
	/**
	 * Uploads the arguments and file through SimpleWebClient with a 3-minute timeout. The handler
	 * is passed on, so it may receive progress during the upload, and it must not be null here.
	 */
	public void uploadWithSocket(RequestPacket request,
			ResponseHandler responseHandler) {
		com.quanerix.mywine.trans.SimpleWebClient swc = new SimpleWebClient();
		swc.setTimeout(180000);
		try {
			byte[] response = swc.httpPost(request.servicePath, request.arguments
					, request.uploadFile, responseHandler);
			// A non-200 status is turned into an IOException with the status message so that it
			// reaches onError like any other failure.
			if(swc.getStatusCode() != 200) throw new IOException(swc.getStatusMessage());
			String res = new String(response, "UTF-8");
			responseHandler.onReceive(this, request, res);
		} catch (Exception e) {
			e.printStackTrace();
			responseHandler.onError(this, request, e);
		}
	}

}
