/*
 * Stand-in for the maker's backend server (which can't be had): a small working replacement, its own program.
 * One port serves HTTPS (the app's API calls and socket uploads) and plain HTTP (pictures, files).
 */
package com.quanerix.mywine.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.simple.JSONValue;

/**
 * The replacement server: {@code /<Service>/<Action>.aspx}, {@code /files/<name>} (pictures and the APK),
 * {@code /pay/unifiedorder} (WeChat Pay's order service) and {@code /OAuth/Bind.aspx} (the binding page).
 */
public class MyWineServer {
	/** Everything the server holds; tests read it and may mark an order paid. */
	public final Store store;
	private Server server;
	private ServerConnector connector;

	public MyWineServer(Store store) {
		this.store = store;
	}

	/** Starts the server on the port (0 = a free one) with the PKCS12 key store and the data file. */
	public static MyWineServer start(int port, String keystore, String password, String dataFile) throws Exception {
		final MyWineServer s = new MyWineServer(new Store(dataFile));
		s.server = new Server();
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStorePath(keystore);
		tls.setKeyStorePassword(password);
		tls.setKeyStoreType("PKCS12");
		tls.setProvider("SunJSSE");
		HttpConnectionFactory http = new HttpConnectionFactory(new HttpConfiguration());
		s.connector = new ServerConnector(s.server,
				new DetectorConnectionFactory(new SslConnectionFactory(tls, http.getProtocol())), http);
		s.connector.setPort(port);
		s.server.addConnector(s.connector);
		s.server.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				return s.handle(request, response, callback);
			}
		});
		s.server.start();
		return s;
	}

	public int getPort() {
		return connector.getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Marks the sign-up with this trade number paid (only tests do this). */
	public void setPaid(String outTradeNo) {
		store.setPaid(outTradeNo);
	}

	/** args: port, keystore path, keystore password, data.json path. Stops when stdin closes. */
	public static void main(String[] args) throws Exception {
		final MyWineServer s = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		s.server.setStopAtShutdown(true);
		System.out.println("PORT " + s.getPort());
		System.out.flush();
		while (System.in.read() >= 0) {
		}
		s.stop();
		System.exit(0);
	}

	private boolean handle(Request request, Response response, Callback callback) throws Exception {
		String path = request.getHttpURI().getPath();
		String host = request.getHeaders().get(HttpHeader.HOST);
		if (host == null) host = "localhost:" + getPort();
		Req r = new Req(store, host);
		parseQuery(r.p, request.getHttpURI().getQuery());
		byte[] body = Content.Source.asInputStream(request).readAllBytes();
		String type = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(r, type, body);
		else if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
			parseQuery(r.p, new String(body, StandardCharsets.UTF_8));
		boolean head = "HEAD".equals(request.getMethod());
		if (path.startsWith("/files/")) {
			byte[] file;
			synchronized (store) {
				file = file(path.substring(7));
			}
			if (file == null) send(response, callback, 404, "text/plain", "Not Found".getBytes(), head);
			else send(response, callback, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive"
					: path.endsWith(".png") ? "image/png" : "image/jpeg", file, head);
			return true;
		}
		if (path.equals("/pay/unifiedorder")) {
			String xml;
			synchronized (store) {
				xml = unifiedOrder(new String(body, StandardCharsets.UTF_8));
			}
			send(response, callback, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), head);
			return true;
		}
		if (path.equals("/OAuth/Bind.aspx")) {
			String html;
			synchronized (store) {
				html = oauthPage(r);
			}
			send(response, callback, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), head);
			return true;
		}
		Matcher m = Pattern.compile("^/(\\w+)/(\\w+)\\.aspx$").matcher(path);
		if (!m.matches()) {
			send(response, callback, 404, "text/plain", "Not Found".getBytes(), head);
			return true;
		}
		String text;
		try {
			Object result;
			// a sign-in code is taken over TLS only, never in clear
			if (!request.isSecure() && r.has("authCode")) throw new Req.Fail("登录凭据须经HTTPS发送");
			synchronized (store) {
				result = call(m.group(1), m.group(2), r);
			}
			text = result == null ? "" : result instanceof String || result instanceof Number ? result.toString()
					: JSONValue.toJSONString(Req.abs(result, "http://" + host));
		} catch (Req.Fail e) {
			text = Req.error(e.code, e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			text = Req.error(1, "服务器错误：" + e);
		}
		send(response, callback, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), head);
		return true;
	}

	private static Object call(String service, String action, Req r) {
		switch (service) {
		case "SecurityService":
			return SecurityService.handle(r, action);
		case "SystemService":
			return SystemService.handle(r, action);
		case "WineService":
			return WineService.handle(r, action);
		case "CangJiuService":
			return CangJiuService.handle(r, action);
		case "WineAppraiseService":
			return WineAppraiseService.handle(r, action);
		case "NewsService":
			return NewsService.handle(r, action);
		case "WineShopService":
			return WineShopService.handle(r, action);
		}
		throw new Req.Fail("未知的服务：" + service);
	}

	/** Answers with a Content-Length and no chunking (the app's socket clients read exactly that many bytes). */
	private static void send(Response response, Callback callback, int status, String type, byte[] body, boolean head) {
		response.setStatus(status);
		response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
		response.getHeaders().put(HttpHeader.CONTENT_LENGTH, String.valueOf(body.length));
		response.write(true, head ? ByteBuffer.allocate(0) : ByteBuffer.wrap(body), callback);
	}

	private static void parseQuery(Map<String, String> p, String q) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Text parts go to the arguments, file parts (with a filename) to the uploads. */
	private static void parseMultipart(Req r, String type, byte[] body) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			if (headEnd < 0) break;
			int next = indexOf(body, delim, headEnd + 4);
			if (next < 0) break;
			int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
			String heads = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Matcher nm = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(heads);
			Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(heads);
			if (nm.find()) {
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
				if (fm.find()) {
					r.files.put(nm.group(1), content);
					r.fileNames.put(nm.group(1), fm.group(1));
				} else {
					r.p.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * A stored file by name; a thumbnail form (any size suffix such as {@code _90x90.jpg}) gives the original;
	 * an unknown picture name gives a generated solid-colour PNG (the sample pictures); any .apk a small package.
	 */
	private byte[] file(String name) throws Exception {
		name = URLDecoder.decode(name, StandardCharsets.UTF_8);
		byte[] f = store.files.get(name);
		if (f == null) {
			Matcher m = Pattern.compile("^(.+?\\.(?:jpg|jpeg|png|gif))[_!.-]?\\d+[xX]\\d+(?:\\.\\w+)?$").matcher(name);
			if (m.matches()) f = store.files.get(m.group(1));
		}
		if (f != null) return f;
		String lower = name.toLowerCase();
		if (lower.endsWith(".apk")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("readme.txt"));
				zip.write("MyWine update".getBytes(StandardCharsets.UTF_8));
			}
			f = out.toByteArray();
		} else if (lower.matches(".+\\.(png|jpg|jpeg|gif)(.*)")) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.replaceAll("[_!.-]?\\d+[xX]\\d+(\\.\\w+)?$", "").hashCode() & 0xff) / 255f, 0.5f, 0.8f);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			f = out.toByteArray();
		} else {
			return null;
		}
		store.files.put(name, f);
		return f;
	}

	/** WeChat Pay's order service stand-in: a prepay id for any order that names a trade number and a fee. */
	private String unifiedOrder(String xml) {
		// Only out_trade_no and a positive whole-number total_fee are read and checked here,
		// whereas WeChat Pay's own unified order service also requires and verifies the app id,
		// merchant id, nonce and signature, and answers FAIL when any of them is missing or wrong.
		String tradeNo = xmlValue(xml, "out_trade_no");
		String fee = xmlValue(xml, "total_fee");
		if (tradeNo == null || tradeNo.isEmpty() || fee == null || !fee.matches("\\d+") || Long.parseLong(fee) <= 0)
			return "<xml><return_code>FAIL</return_code><return_msg>参数错误</return_msg></xml>";
		String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
		store.prepayIds.put(prepayId, tradeNo);
		store.prepayFees.put(prepayId, Long.parseLong(fee));
		System.out.println("PAY " + tradeNo + " " + fee + " " + prepayId);
		// The success answer holds only the two codes and the prepay id, whereas WeChat Pay's own
		// answer is signed and also carries the app id, merchant id, nonce and trade type.
		return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>" + prepayId
				+ "</prepay_id></xml>";
	}

	private static String xmlValue(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	/** The page OAuthWeb opens to bind a platform account; it answers by a JavaScript alert. */
	private String oauthPage(Req r) {
		Object user = r.user();
		String code = r.str("code");
		String msg;
		if (user == null) msg = "error:请先登录";
		else if (code == null || store.oauthBind(code) == null) msg = "error:不支持的平台";
		else {
			String account = Req.str(((Map) user).get("NickName"));
			store.bindings.put(Req.num(((Map) user).get("UserId")) + ":" + code, account);
			store.bindTimes.put(Req.num(((Map) user).get("UserId")) + ":" + code, System.currentTimeMillis());
			msg = "success:" + account;
		}
		return "<html><head><meta charset=\"utf-8\"></head><body><script>alert(" + JSONValue.toJSONString(msg)
				+ ");</script></body></html>";
	}
}
