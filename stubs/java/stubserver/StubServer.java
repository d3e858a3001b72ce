/*
 * StubServer: a stand-in for the app's server, written for this project (the real one is not
 * available). It answers every Config.PATH_ the app calls, in the shapes the app parses, from the
 * catalogue data file stubs/catalogue.json, and serves the pictures, H5 pages and video bytes that
 * its answers link to. Runs on 127.0.0.1 with com.sun.net.httpserver.
 *
 * Paths (GET, query params as util/HttpUtil sends them):
 *   coverPage?devicetype=2[&datetime=D]          {"datetime","picture"}; {"datetime":0} when D is not older
 *   programsList?datetime=D                      {"datetime","list":[{"id","title","sort"}]}
 *   videoList?programid=P&page=N                 {"pageCount","pageSize","kv":[{"id","type","title","picture"}],
 *                                                 "list":[{"id","title","picture","new"}]}
 *   videoDetail?id=V                             {"videoId","title","picture","video240","video360","video720","content","column"}
 *   videoSubjectList?subjectid=S&page=N          {"pageCount","pageSize","list":[{"id","title","picture"}]}
 *   searchResultList?keyword=K&mobile=1&page=N   {"pageCount","pageSize","list":[{"type","target_id","title","picture"[,"url"]}]}
 *   coolH5List?page=N                            {"pageCount","pageSize","list":[{"h5Subject_Id","title","picture","url"}]}
 *   coolPosterList?page=N                        {"pageCount","pageSize","list":[{"postSubject_Id","title","picture"}]}
 *   coolPosterDetailImageList?postsubjectid=S&page=N  {"pageCount","pageSize","list":[{"postSubject_Sub_Id","picture"}]}
 *   statistic?platform=android&action=A&type=T&id=I   counts one hit of (A, T, I), answers {"count":n}
 *   pic/...png (solid PNG, colour from the path), h5/ID.html, video/ID/DEF.mp4 (DEF 240, 360 or 720;
 *   48 KiB of bytes fixed by the path, Range "bytes=N-" answered with 206, sent 8 KiB every 400 ms).
 * Titles in videoList and videoDetail are written with their quotes unescaped, as the app's
 * getFilteredString expects of its server; every other answer is plain JSON.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer {

	public static final int DEFAULT_PORT = 8790;
	public static final String DEFAULT_CATALOGUE = "stubs/catalogue.json";
	/** Bytes of every video file, and how they are paced. */
	public static final int VIDEO_LENGTH = 48 * 1024;
	public static final int CHUNK_SIZE = 8 * 1024;
	public static final long CHUNK_DELAY_MS = 400;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Pattern VIDEO_PATH = Pattern.compile("video/(\\d+)/(240|360|720)\\.mp4");
	private static final Pattern H5_PATH = Pattern.compile("h5/(\\d+)\\.html");

	private final HttpServer server;
	private final ExecutorService executor;
	private final String base;
	private final Map<String, AtomicInteger> stats = new ConcurrentHashMap<String, AtomicInteger>();

	private final JSONObject pageSizes;
	private final JSONObject cover;
	private final long programsDatetime;
	private final JSONArray programs;
	private final JSONObject kv;
	private final Map<Integer, JSONObject> programById = new HashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> videoById = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> subjectById = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> h5ById = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> posterById = new LinkedHashMap<Integer, JSONObject>();
	/** Titles holding a quote, written raw where the app filters them. */
	private final List<String> quotedTitles = new ArrayList<String>();

	/** Starts on 127.0.0.1:port (0 = any free port) with the catalogue named by stubserver.catalogue. */
	public static StubServer start(int port) throws IOException {
		return start(port, new File(System.getProperty("stubserver.catalogue", DEFAULT_CATALOGUE)));
	}

	public static StubServer start(int port, File catalogue) throws IOException {
		String text = new String(Files.readAllBytes(catalogue.toPath()), UTF8);
		return new StubServer(port, JSON.parseObject(text));
	}

	private StubServer(int port, JSONObject cat) throws IOException {
		pageSizes = cat.getJSONObject("pageSize");
		cover = cat.getJSONObject("coverPage");
		programsDatetime = cat.getLongValue("programsDatetime");
		programs = cat.getJSONArray("programs");
		kv = cat.getJSONObject("kv");
		index(programs, programById);
		index(cat.getJSONArray("videos"), videoById);
		index(cat.getJSONArray("videoSubjects"), subjectById);
		index(cat.getJSONArray("h5Subjects"), h5ById);
		index(cat.getJSONArray("posterSubjects"), posterById);
		for (JSONObject v : videoById.values()) {
			if (v.getString("title").indexOf('"') >= 0) {
				quotedTitles.add(v.getString("title"));
			}
		}

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Video bytes are sent slowly, so every exchange gets its own (daemon) thread.
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger n = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex);
				} catch (RuntimeException e) {
					send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void index(JSONArray rows, Map<Integer, JSONObject> map) {
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			map.put(row.getInteger("id"), row);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/ : the value for the app's joymainvision.server property. */
	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Statistic hits counted for action, type and id, e.g. ("view", "vod", "101"). */
	public int statCount(String action, String type, String id) {
		AtomicInteger n = stats.get(action + "/" + type + "/" + id);
		return n == null ? 0 : n.get();
	}

	/** Statistic hits for type and id, all actions together. */
	public int statCount(String type, String id) {
		int sum = 0;
		for (Map.Entry<String, AtomicInteger> e : stats.entrySet()) {
			if (e.getKey().endsWith("/" + type + "/" + id)) {
				sum += e.getValue().get();
			}
		}
		return sum;
	}

	/** Copy of all counts, keyed "action/type/id". */
	public Map<String, Integer> statCounts() {
		Map<String, Integer> copy = new HashMap<String, Integer>();
		for (Map.Entry<String, AtomicInteger> e : stats.entrySet()) {
			copy.put(e.getKey(), e.getValue().get());
		}
		return copy;
	}

	public void resetStats() {
		stats.clear();
	}

	private void dispatch(HttpExchange ex) throws IOException {
		// Every answer closes its connection, so no client reuses one the server has let go.
		ex.getResponseHeaders().set("Connection", "close");
		String path = ex.getRequestURI().getPath().substring(1);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		Object answer;
		switch (path) {
		case "coverPage":
			answer = coverPage(q);
			break;
		case "programsList":
			answer = programsList();
			break;
		case "videoList":
			answer = videoList(intParam(q, "programid"), intParam(q, "page"));
			break;
		case "videoDetail":
			answer = videoDetail(intParam(q, "id"));
			break;
		case "videoSubjectList":
			answer = videoSubjectList(intParam(q, "subjectid"), intParam(q, "page"));
			break;
		case "searchResultList":
			answer = searchResultList(q.get("keyword"), intParam(q, "page"));
			break;
		case "coolH5List":
			answer = coolH5List(intParam(q, "page"));
			break;
		case "coolPosterList":
			answer = coolPosterList(intParam(q, "page"));
			break;
		case "coolPosterDetailImageList":
			answer = coolPosterDetailImageList(intParam(q, "postsubjectid"), intParam(q, "page"));
			break;
		case "statistic":
			answer = statistic(q);
			break;
		default:
			serveFile(ex, path);
			return;
		}
		if (answer == null) {
			send(ex, 404, "text/plain; charset=utf-8", ("no such item: " + path).getBytes(UTF8));
			return;
		}
		String json = JSON.toJSONString(answer);
		if (path.equals("videoList") || path.equals("videoDetail")) {
			json = rawTitles(json);
		}
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF8));
	}

	// ---- the app's paths ----

	private JSONObject coverPage(Map<String, String> q) {
		long datetime = cover.getLongValue("datetime");
		JSONObject o = new JSONObject(true);
		// A client that already holds this cover page (its datetime is not older) gets datetime 0:
		// nothing newer.
		String known = q.get("datetime");
		if (known != null && Long.parseLong(known) >= datetime) {
			o.put("datetime", 0);
			return o;
		}
		o.put("datetime", datetime);
		o.put("picture", base + "pic/cover/" + datetime + ".png");
		return o;
	}

	private JSONObject programsList() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < programs.size(); i++) {
			JSONObject p = programs.getJSONObject(i);
			JSONObject o = new JSONObject(true);
			o.put("id", p.getIntValue("id"));
			o.put("title", p.getString("title"));
			o.put("sort", p.getIntValue("sort"));
			list.add(o);
		}
		JSONObject o = new JSONObject(true);
		o.put("datetime", programsDatetime);
		o.put("list", list);
		return o;
	}

	private JSONObject videoList(int programId, int page) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject v : videoById.values()) {
			if (v.getIntValue("program") == programId) {
				JSONObject o = video(v);
				o.put("new", v.getString("new"));
				all.add(o);
			}
		}
		JSONObject answer = page(all, page, pageSize("videoList"));
		// Every page carries the program's banners: the app replaces its kv with each answer's.
		List<JSONObject> banners = new ArrayList<JSONObject>();
		JSONArray rows = kv.getJSONArray(String.valueOf(programId));
		for (int i = 0; rows != null && i < rows.size(); i++) {
			String type = rows.getJSONObject(i).getString("type");
			int id = rows.getJSONObject(i).getIntValue("id");
			JSONObject target = "subject".equals(type) ? subjectById.get(id) : videoById.get(id);
			JSONObject o = new JSONObject(true);
			o.put("id", id);
			o.put("type", type);
			o.put("title", target.getString("title"));
			o.put("picture", base + "pic/kv/" + type + "-" + id + ".png");
			banners.add(o);
		}
		answer.put("kv", banners);
		return answer;
	}

	private JSONObject videoDetail(int id) {
		JSONObject v = videoById.get(id);
		if (v == null) {
			return null;
		}
		JSONObject o = new JSONObject(true);
		o.put("videoId", id);
		o.put("title", v.getString("title"));
		o.put("picture", base + "pic/video/" + id + ".png");
		for (String definition : new String[] { "240", "360", "720" }) {
			o.put("video" + definition, base + "video/" + id + "/" + definition + ".mp4");
		}
		o.put("content", v.getString("content"));
		o.put("column", programById.get(v.getIntValue("program")).getString("title"));
		return o;
	}

	private JSONObject videoSubjectList(int subjectId, int page) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONObject s = subjectById.get(subjectId);
		JSONArray ids = s == null ? new JSONArray() : s.getJSONArray("videos");
		for (int i = 0; i < ids.size(); i++) {
			all.add(video(videoById.get(ids.getInteger(i))));
		}
		return page(all, page, pageSize("videoSubjectList"));
	}

	/** Keyword search over the titles of videos, video subjects, H5 subjects and poster subjects. */
	private JSONObject searchResultList(String keyword, int page) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		if (k.length() > 0) {
			addMatches(all, k, videoById, "video", "pic/video/");
			addMatches(all, k, subjectById, "videosubject", "pic/videosubject/");
			addMatches(all, k, h5ById, "h5subject", "pic/h5/");
			addMatches(all, k, posterById, "postsubject", "pic/poster/");
		}
		return page(all, page, pageSize("searchResultList"));
	}

	private void addMatches(List<JSONObject> out, String k, Map<Integer, JSONObject> rows, String type, String picture) {
		for (JSONObject row : rows.values()) {
			if (row.getString("title").toLowerCase(Locale.ROOT).contains(k)) {
				JSONObject o = new JSONObject(true);
				o.put("type", type);
				o.put("target_id", row.getIntValue("id"));
				o.put("title", row.getString("title"));
				o.put("picture", base + picture + row.getIntValue("id") + ".png");
				if ("h5subject".equals(type)) {
					o.put("url", base + "h5/" + row.getIntValue("id") + ".html");
				}
				out.add(o);
			}
		}
	}

	private JSONObject coolH5List(int page) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject h : h5ById.values()) {
			int id = h.getIntValue("id");
			JSONObject o = new JSONObject(true);
			o.put("h5Subject_Id", id);
			o.put("title", h.getString("title"));
			o.put("picture", base + "pic/h5/" + id + ".png");
			o.put("url", base + "h5/" + id + ".html");
			all.add(o);
		}
		return page(all, page, pageSize("coolH5List"));
	}

	private JSONObject coolPosterList(int page) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject p : posterById.values()) {
			int id = p.getIntValue("id");
			JSONObject o = new JSONObject(true);
			o.put("postSubject_Id", id);
			o.put("title", p.getString("title"));
			o.put("picture", base + "pic/poster/" + id + ".png");
			all.add(o);
		}
		return page(all, page, pageSize("coolPosterList"));
	}

	private JSONObject coolPosterDetailImageList(int postSubjectId, int page) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONObject p = posterById.get(postSubjectId);
		int count = p == null ? 0 : p.getIntValue("pictures");
		for (int n = 1; n <= count; n++) {
			JSONObject o = new JSONObject(true);
			o.put("postSubject_Sub_Id", postSubjectId * 100 + n);
			o.put("picture", base + "pic/poster/" + postSubjectId + "/" + n + ".png");
			all.add(o);
		}
		return page(all, page, pageSize("coolPosterDetailImageList"));
	}

	private JSONObject statistic(Map<String, String> q) {
		String key = q.get("action") + "/" + q.get("type") + "/" + q.get("id");
		AtomicInteger n = stats.get(key);
		if (n == null) {
			stats.putIfAbsent(key, new AtomicInteger());
			n = stats.get(key);
		}
		JSONObject o = new JSONObject(true);
		o.put("count", n.incrementAndGet());
		return o;
	}

	// ---- helpers for the answers ----

	private JSONObject video(JSONObject v) {
		JSONObject o = new JSONObject(true);
		o.put("id", v.getIntValue("id"));
		o.put("title", v.getString("title"));
		o.put("picture", base + "pic/video/" + v.getIntValue("id") + ".png");
		return o;
	}

	private int pageSize(String path) {
		return pageSizes.getIntValue(path);
	}

	/** Page N (from 1) of all, with pageCount and pageSize; a page past the end has an empty list. */
	private static JSONObject page(List<JSONObject> all, int page, int pageSize) {
		int from = (page - 1) * pageSize;
		JSONObject o = new JSONObject(true);
		o.put("pageCount", (all.size() + pageSize - 1) / pageSize);
		o.put("pageSize", pageSize);
		o.put("list", page < 1 || from >= all.size()
				? Collections.<JSONObject>emptyList() : all.subList(from, Math.min(all.size(), from + pageSize)));
		return o;
	}

	private String rawTitles(String json) {
		for (String title : quotedTitles) {
			json = json.replace(JSON.toJSONString(title), "\"" + title + "\"");
		}
		return json;
	}

	private static int intParam(Map<String, String> q, String name) {
		String value = q.get(name);
		if (value == null) {
			throw new IllegalArgumentException("missing param " + name);
		}
		return Integer.parseInt(value.trim());
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	// ---- files: pictures, H5 pages, videos ----

	private void serveFile(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("pic/") && path.endsWith(".png")) {
			String kind = path.substring(4, path.indexOf('/', 4) > 0 ? path.indexOf('/', 4) : path.length());
			int w = 160, h = 120;
			if (kind.equals("cover")) {
				w = 180;
				h = 320;
			} else if (kind.equals("kv")) {
				w = 320;
				h = 160;
			} else if (kind.equals("poster")) {
				w = 180;
				h = 270;
			}
			send(ex, 200, "image/png", png(w, h, path.hashCode()));
			return;
		}
		Matcher m = H5_PATH.matcher(path);
		if (m.matches() && h5ById.containsKey(Integer.valueOf(m.group(1)))) {
			JSONObject h = h5ById.get(Integer.valueOf(m.group(1)));
			String title = html(h.getString("title"));
			String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
					+ title + "</h1>\n<p>" + html(h.getString("text")) + "</p>\n<img src=\"/pic/h5/" + m.group(1) + ".png\"></body></html>\n";
			send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF8));
			return;
		}
		m = VIDEO_PATH.matcher(path);
		if (m.matches() && videoById.containsKey(Integer.valueOf(m.group(1)))) {
			serveVideo(ex, path);
			return;
		}
		send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(UTF8));
	}

	/** The video's bytes from the Range start (206) or whole (200), paced in chunks. */
	private void serveVideo(HttpExchange ex, String path) throws IOException {
		byte[] data = videoBytes(path);
		int start = 0, end = data.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			start = Integer.parseInt(m.group(1));
			if (m.group(2).length() > 0) {
				end = Math.min(end, Integer.parseInt(m.group(2)));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(status, end - start + 1);
		OutputStream out = ex.getResponseBody();
		try {
			for (int pos = start; pos <= end; pos += CHUNK_SIZE) {
				out.write(data, pos, Math.min(CHUNK_SIZE, end - pos + 1));
				out.flush();
				if (pos + CHUNK_SIZE <= end) {
					Thread.sleep(CHUNK_DELAY_MS);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The client went away (a paused or cancelled download).
		}
	}

	/** VIDEO_LENGTH bytes that depend only on the path. */
	static byte[] videoBytes(String path) {
		byte[] data = new byte[VIDEO_LENGTH];
		int x = path.hashCode() | 1;
		for (int i = 0; i < data.length; i++) {
			x ^= x << 13;
			x ^= x >>> 17;
			x ^= x << 5;
			data[i] = (byte) x;
		}
		return data;
	}

	/** A w x h PNG of one colour taken from seed. */
	static byte[] png(int w, int h, int seed) throws IOException {
		int r = 64 + ((seed >>> 16) & 0x7f), g = 64 + ((seed >>> 8) & 0x7f), b = 64 + (seed & 0x7f);
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) r;
				raw[i++] = (byte) g;
				raw[i++] = (byte) b;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, w);
		writeInt(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(UTF8);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** Runs the server: args[0] the port (default 8790), args[1] the catalogue (or stubserver.catalogue). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File catalogue = new File(args.length > 1 ? args[1] : System.getProperty("stubserver.catalogue", DEFAULT_CATALOGUE));
		StubServer s = start(port, catalogue);
		System.out.println("StubServer at " + s.getBaseUrl() + " from " + catalogue.getPath());
	}
}
