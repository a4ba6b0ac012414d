// Stands in for the app's own HTTP server: the /inter/ API on every host name of stubs/hosts, and its /media/ files.
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import static java.nio.charset.StandardCharsets.*;

public class StubServer {
	static final String MEDIA = "http://www.scenicguide.example/media/";
	static JsonObject db;
	static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private static HttpServer server;

	public static synchronized void start() {
		if (server != null) return;
		if (db == null) reset();
		try {
			for (int i = 0; server == null; i++) {
				try {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				} catch (BindException e) { // another test JVM holds port 80: wait for it
					if (i == 0) System.err.println("StubServer: port 80 busy, waiting");
					if (i > 1200) throw e;
					Thread.sleep(500);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		server.createContext("/", StubServer::serve);
		server.start();
	}

	public static synchronized void reset() {
		try (Reader r = new InputStreamReader(new FileInputStream("stubs/data/seed.json"), UTF_8)) {
			db = JsonParser.parseReader(r).getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		uploads.clear();
	}

	public static void main(String[] args) {
		start();
	}

	static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath(), type = "application/json; charset=utf-8";
		byte[] out, body = ex.getRequestBody().readAllBytes();
		synchronized (StubServer.class) {
			if (path.startsWith("/media/")) {
				String name = path.substring(7);
				boolean video = name.matches(".*\\.(3gp|mp4)");
				out = uploads.containsKey(name) ? uploads.get(name)
						: Files.readAllBytes(Paths.get("stubs/media/placeholder." + (video ? "3gp" : "png")));
				type = video ? "video/3gpp" : name.endsWith(".jpg") ? "image/jpeg" : "image/png";
			} else {
				JsonObject reply;
				try {
					reply = route(new Req(ex, path, body));
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = err("请求有误");
				}
				out = reply.toString().getBytes(UTF_8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static JsonObject route(Req r) {
		switch (r.module) {
		case "user": case "set": case "sign": return UserApi.handle(r);
		case "weibo": case "event": return PostApi.handle(r);
		case "custom": case "map": case "tiyanshi": return SpotApi.handle(r);
		case "ticket": case "cstmana": return TicketApi.handle(r);
		}
		return err("未知接口");
	}

	/** A request: /inter/<module>/<action>/key/value/... plus form or multipart fields. */
	static class Req {
		String module = "", action = "", host;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Req(HttpExchange ex, String path, byte[] body) {
			host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
			String[] s = path.split("/", -1);
			if (s.length > 3) { module = s[2]; action = s[3]; }
			for (int i = 4; i < s.length; i++) {
				if (s[i].isEmpty()) continue;
				String k = s[i], v = i + 1 < s.length ? s[++i] : "";
				boolean plus = k.equals("comment_content") || k.equals("content"); // URLEncoder-encoded
				p.put(k, URLDecoder.decode(plus ? v : v.replace("+", "%2B"), UTF_8));
			}
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("boundary=(\\S+)").matcher(ct);
			if (b.find()) {
				for (String part : new String(body, ISO_8859_1).split("--" + Pattern.quote(b.group(1)))) {
					int h = part.indexOf("\r\n\r\n");
					Matcher n = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
					if (h < 0 || !n.find()) continue;
					String v = part.substring(h + 4).replaceAll("\r\n$", "");
					if (part.substring(0, h).contains("filename=")) files.put(n.group(1), v.getBytes(ISO_8859_1));
					else p.put(n.group(1), new String(v.getBytes(ISO_8859_1), UTF_8));
				}
			} else if (body.length > 0) {
				for (String kv : new String(body, UTF_8).split("&")) {
					String[] a = kv.split("=", 2);
					p.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
				}
			}
		}

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(get(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Page /p/ of the list, sized by /nm/ or /num/ (else def). */
		<T> JsonArray page(List<T> all, int def) {
			int n = num("nm", num("num", def)), from = (Math.max(1, num("p", 1)) - 1) * n;
			JsonArray a = new JsonArray();
			for (int i = from; i < Math.min(all.size(), from + n); i++) a.add(json(all.get(i)));
			return a;
		}
	}

	// ---- replies ----
	static JsonObject reply(int errno, String error, Object data) {
		return obj("errno", errno, "error", error, "data", data);
	}

	static JsonObject ok(Object data) {
		return reply(0, "", data);
	}

	static JsonObject err(String msg) {
		return reply(1, msg, obj("success", false, "msg", msg));
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
		return o;
	}

	static JsonElement json(Object v) {
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof List) {
			JsonArray a = new JsonArray();
			for (Object e : (List<?>) v) a.add(json(e));
			return a;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	// ---- data ----
	static List<JsonObject> all(String table) {
		if (!db.has(table)) db.add(table, new JsonArray());
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : db.getAsJsonArray(table)) l.add(e.getAsJsonObject());
		return l;
	}

	static List<JsonObject> where(String table, String... kv) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		rows: for (JsonObject o : all(table)) {
			for (int i = 0; i < kv.length; i += 2) if (!s(o, kv[i]).equals(kv[i + 1])) continue rows;
			l.add(o);
		}
		return l;
	}

	static JsonObject one(String table, String... kv) {
		List<JsonObject> l = where(table, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	static JsonObject add(String table, JsonObject o) {
		all(table);
		db.getAsJsonArray(table).add(o);
		return o;
	}

	static String nextId(String table, String key) {
		int max = 0;
		for (JsonObject o : all(table)) max = Math.max(max, i(o, key));
		return String.valueOf(max + 1);
	}

	static String s(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	static int i(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsInt() : 0;
	}

	static double d(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsDouble() : 0;
	}

	static void inc(JsonObject o, String k, int by) {
		o.addProperty(k, i(o, k) + by);
	}

	static String url(String file) {
		return file.isEmpty() ? "" : MEDIA + file;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static JsonObject user(String uid) {
		return one("users", "uid", uid);
	}

	static String face(JsonObject u) {
		return url(u.has("u_cover") ? s(u, "u_cover") : "u" + s(u, "uid") + ".png");
	}

	static JsonObject spot(String cid) {
		return one("spots", "cid", cid);
	}

	/** Kilometres between two positions. */
	static double km(double wd1, double jd1, double wd2, double jd2) {
		double x = Math.toRadians(jd2 - jd1) * Math.cos(Math.toRadians((wd1 + wd2) / 2)), y = Math.toRadians(wd2 - wd1);
		return Math.sqrt(x * x + y * y) * 6371;
	}

	/** Stores an uploaded file and returns its name under /media/. */
	static String store(byte[] data, String ext) {
		String name = "up" + (uploads.size() + 1) + ext;
		uploads.put(name, data);
		return name;
	}
}
