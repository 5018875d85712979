/*
 * Stand-in for telreto's ad and points service, which can't be had here. It listens on 127.0.0.1
 * and is reached through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=its
 * port), so it sees the absolute URLs the SDK names and answers by their path: the points wall
 * lists, the points account, each offer's detail, the ad request, the report URLs, the files and
 * the screenshot upload. Every answer is computed from the data file (see data/sample.json) and
 * the request. Uses only the JDK.
 *
 * Standalone: java stubs/server/stub/StubServer.java stubs/server/data/sample.json [port]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubServer {
	private static final String LIST_PATH = "/wall/points/list";
	private static final String EXTRA_PATH = "/wall/points/extra";
	private static final String QUERY_PATH = "/wall/points/query";
	private static final String AWARD_PATH = "/wall/points/award";
	private static final String SPEND_PATH = "/wall/points/spend";
	private static final String RESET_PATH = "/wall/points/reset";
	private static final String AD_PATH = "/17un/";
	private static final String UPLOAD_PATH = "/api/integral/wall/upload/action/index";
	private static final String[] REPORT_FIELDS = {"clickUrl", "downloadedURL", "installedAppURL",
			"uninstalledAppURL", "activatedAppURL", "monitorClickURL", "monitorExposeURL",
			"monitorDownloadedURL", "monitorInstalledAppURL", "monitorUninstalledAppURL",
			"monitorActivatedAppURL"};
	private static final String[] FILE_FIELDS = {"iconURL", "imgURL", "fileURL", "pic_url"};

	private final Map<String, Object> data;
	private final File folder;
	private final File uploadFolder;
	private final HttpServer server;
	private final Map<String, Object> details = new HashMap<String, Object>();
	private final Set<String> reportPaths = new HashSet<String>();
	private final Set<String> filePaths = new HashSet<String>();
	private final Map<String, Long> balances = new HashMap<String, Long>();
	private final List<String> reports = new ArrayList<String>();
	private final List<File> uploads = new ArrayList<File>();
	private int wallCount;
	private int adCount;

	@SuppressWarnings("unchecked")
	private StubServer(File dataFile, int port) throws IOException {
		data = (Map<String, Object>) new Json(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).value();
		folder = dataFile.getAbsoluteFile().getParentFile();
		uploadFolder = Files.createTempDirectory("stubserver-uploads").toFile();
		reportPaths.add(path(data.get("exposeURL")));
		for (Object offer : offers()) {
			Map<String, Object> detail = (Map<String, Object>) ((Map<String, Object>) offer).get("detail");
			details.put(path(((Map<String, Object>) offer).get("detailAppURL")), detail);
			collect((Map<String, Object>) offer);
			collect(detail);
			for (Object shot : (List<Object>) detail.get("screenshot")) {
				filePaths.add(path(shot));
			}
			for (Object rule : (List<Object>) detail.get("ruleList")) {
				collect((Map<String, Object>) rule);
			}
		}
		for (Object ad : (List<Object>) data.get("ads")) {
			collect((Map<String, Object>) ad);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	/** Starts a server on 127.0.0.1 for the given data file; port 0 takes any free port. */
	public static StubServer start(File dataFile, int port) throws IOException {
		StubServer stub = new StubServer(dataFile, port);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The report requests received, in order, each as its path plus "?query" when there is one. */
	public synchronized List<String> reports() {
		return new ArrayList<String>(reports);
	}

	/** The uploaded screenshot files kept, in order. */
	public synchronized List<File> uploads() {
		return new ArrayList<File>(uploads);
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("StubServer listening on 127.0.0.1:" + stub.port());
	}

	@SuppressWarnings("unchecked")
	private List<Object> offers() {
		List<Object> all = new ArrayList<Object>((List<Object>) data.get("tasks"));
		all.addAll((List<Object>) data.get("extras"));
		return all;
	}

	private void collect(Map<String, Object> object) {
		for (String field : REPORT_FIELDS) {
			if (object.get(field) != null) {
				reportPaths.add(path(object.get(field)));
			}
		}
		for (String field : FILE_FIELDS) {
			if (object.get(field) != null) {
				filePaths.add(path(object.get(field)));
			}
		}
	}

	private static String path(Object url) {
		return URI.create((String) url).getPath();
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, Part> fields = fields(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			Map<String, Object> params = fields.containsKey("requestParams")
					? object(new Json(fields.get("requestParams").text()).value()) : new HashMap<String, Object>();
			if (filePaths.contains(path)) {
				sendFile(exchange, new File(folder, path.substring(path.lastIndexOf('/') + 1)));
			} else if (LIST_PATH.equals(path)) {
				send(exchange, 200, result(true, "ok", wall(params, "tasks")));
			} else if (EXTRA_PATH.equals(path)) {
				send(exchange, 200, result(true, "ok", wall(params, "extras")));
			} else if (QUERY_PATH.equals(path) || AWARD_PATH.equals(path) || SPEND_PATH.equals(path) || RESET_PATH.equals(path)) {
				send(exchange, 200, points(path, params));
			} else if (AD_PATH.equals(path)) {
				send(exchange, 200, result(true, "ok", ad(params)));
			} else if (details.containsKey(path)) {
				send(exchange, 200, result(true, "ok", details.get(path)));
			} else if (reportPaths.contains(path)) {
				String report = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
				reports.add(report);
				System.out.println("StubServer report: " + report);
				send(exchange, 200, result(true, "ok", new LinkedHashMap<String, Object>()));
			} else if (UPLOAD_PATH.equals(path)) {
				send(exchange, 200, upload(fields.get("file")));
			} else {
				send(exchange, 404, result(false, "not found: " + path, new LinkedHashMap<String, Object>()));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, result(false, e.toString(), new LinkedHashMap<String, Object>()));
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> wall(Map<String, Object> params, String listName) {
		List<Object> offers = (List<Object>) data.get(listName);
		int pageSize = ((Number) data.get("pageSize")).intValue();
		int currentPage = Math.max(1, (int) number(params.get("currentPage")));
		List<Object> apps = new ArrayList<Object>();
		for (int i = (currentPage - 1) * pageSize; i < Math.min(offers.size(), currentPage * pageSize); i++) {
			Map<String, Object> app = new LinkedHashMap<String, Object>((Map<String, Object>) offers.get(i));
			app.remove("detail");
			apps.add(app);
		}
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put("pageSize", pageSize);
		page.put("currentPage", currentPage);
		Map<String, Object> wall = new LinkedHashMap<String, Object>();
		wall.put("id", "wall-" + (++wallCount));
		wall.put("requestId", params.get("id"));
		wall.put("apps", apps);
		wall.put("style", data.get("style"));
		wall.put("page", page);
		wall.put("exposeURL", data.get("exposeURL"));
		return wall;
	}

	private Map<String, Object> points(String path, Map<String, Object> params) {
		String deviceId = String.valueOf(params.get("deviceId"));
		Long known = balances.get(deviceId);
		long balance = known != null ? known : number(data.get("startPoints"));
		String msg = "ok";
		boolean success = true;
		if (AWARD_PATH.equals(path)) {
			balance += number(params.get("addPoints"));
		} else if (SPEND_PATH.equals(path)) {
			long spend = number(params.get("spendPoints"));
			if (spend > balance) {
				success = false;
				msg = "积分不足";
			} else {
				balance -= spend;
			}
		} else if (RESET_PATH.equals(path)) {
			balance = 0;
		}
		balances.put(deviceId, balance);
		Map<String, Object> points = new LinkedHashMap<String, Object>();
		points.put("currentPoints", balance);
		return result(success, msg, points);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> ad(Map<String, Object> params) {
		List<Object> ads = (List<Object>) data.get("ads");
		Map<String, Object> style = new LinkedHashMap<String, Object>();
		style.put("autoRefreshDuration", data.get("adRefreshMillis"));
		Map<String, Object> ad = new LinkedHashMap<String, Object>();
		ad.put("id", params.get("spaceId") + "-" + (adCount + 1));
		ad.put("requestId", params.get("id"));
		ad.put("advert", ads.get(adCount % ads.size()));
		ad.put("style", style);
		adCount++;
		return ad;
	}

	private Map<String, Object> upload(Part file) throws IOException {
		if (file == null || file.data.length == 0) {
			return result(false, "缺少截图文件", new LinkedHashMap<String, Object>());
		}
		String name = file.filename == null ? "screenshot" : new File(file.filename).getName();
		File kept = new File(uploadFolder, (uploads.size() + 1) + "-" + name);
		Files.write(kept.toPath(), file.data);
		uploads.add(kept);
		return result(true, "上传成功", new LinkedHashMap<String, Object>());
	}

	private static Map<String, Object> result(boolean success, String msg, Object data) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("success", success);
		result.put("msg", msg);
		result.put("data", data);
		return result;
	}

	private static long number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || "".equals(value) ? 0 : Long.parseLong((String) value);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Object value) {
		return (Map<String, Object>) value;
	}

	private static void send(HttpExchange exchange, int status, Map<String, Object> result) throws IOException {
		StringBuilder json = new StringBuilder();
		Json.write(result, json);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		sendBytes(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: "application/octet-stream";
		exchange.getResponseHeaders().set("Content-Type", type);
		sendBytes(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The form fields of a request body: url-encoded, or multipart/form-data with file parts. */
	private static Map<String, Part> fields(String contentType, byte[] body) throws IOException {
		Map<String, Part> fields = new HashMap<String, Part>();
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0 && !(body.length >= at + delimiter.length + 2 && body[at + delimiter.length] == '-' && body[at + delimiter.length + 1] == '-')) {
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
				int next = indexOf(body, delimiter, headersEnd + 4);
				String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
				byte[] content = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				fields.put(attribute(headers, "name"), new Part(attribute(headers, "filename"), content));
				at = next;
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), new Part(null, value.getBytes(StandardCharsets.UTF_8)));
				}
			}
		}
		return fields;
	}

	/** A Content-Disposition attribute (name="...") from a part's headers, or null. */
	private static String attribute(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + name + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int start = at + name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/** One form field: its bytes, and for a file part its file name. */
	private static class Part {
		final String filename;
		final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** A small JSON reader (objects as LinkedHashMap, arrays as ArrayList, Long/Double numbers) and writer. */
	private static class Json {
		private final String text;
		private int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skipSpace();
			char c = text.charAt(at);
			if (c == '{') {
				Map<String, Object> object = new LinkedHashMap<String, Object>();
				at++;
				skipSpace();
				if (text.charAt(at) == '}') {
					at++;
					return object;
				}
				do {
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					object.put(key, value());
					skipSpace();
				} while (text.charAt(at++) == ',');
				check(text.charAt(at - 1) == '}');
				return object;
			}
			if (c == '[') {
				List<Object> array = new ArrayList<Object>();
				at++;
				skipSpace();
				if (text.charAt(at) == ']') {
					at++;
					return array;
				}
				do {
					array.add(value());
					skipSpace();
				} while (text.charAt(at++) == ',');
				check(text.charAt(at - 1) == ']');
				return array;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (text.startsWith(word, at)) {
					at += word.length();
					return "null".equals(word) ? null : Boolean.valueOf(word);
				}
			}
			int start = at;
			while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
				at++;
			}
			String number = text.substring(start, at);
			check(number.length() > 0);
			if (number.matches("-?\\d+")) {
				return Long.valueOf(number);
			}
			return Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			char c;
			while ((c = text.charAt(at++)) != '"') {
				if (c == '\\') {
					c = text.charAt(at++);
					if (c == 'u') {
						out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
						at += 4;
					} else {
						out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
					}
				} else {
					out.append(c);
				}
			}
			return out.toString();
		}

		private void skipSpace() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}

		private void expect(char c) {
			check(text.charAt(at++) == c);
		}

		private void check(boolean ok) {
			if (!ok) {
				throw new IllegalArgumentException("bad JSON at " + at + ": " + text);
			}
		}

		@SuppressWarnings("unchecked")
		static void write(Object value, StringBuilder out) {
			if (value instanceof Map) {
				out.append('{');
				String comma = "";
				for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
					out.append(comma);
					write(entry.getKey(), out);
					out.append(':');
					write(entry.getValue(), out);
					comma = ",";
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				String comma = "";
				for (Object item : (List<Object>) value) {
					out.append(comma);
					write(item, out);
					comma = ",";
				}
				out.append(']');
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else {
				out.append(value);
			}
		}
	}
}
