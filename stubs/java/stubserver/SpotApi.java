// Stands in for the app server's /inter/custom/, /inter/map/ and /inter/tiyanshi/ endpoints (scenic spots, marks, works).
package stubserver;

import java.util.*;

import com.google.gson.*;

import static stubserver.StubServer.*;

class SpotApi {
	static JsonObject handle(Req r) {
		String a = r.module + "/" + r.action, cid = r.get("cid");
		JsonObject sp = spot(cid);
		switch (a) {
		case "custom/list": {
			List<JsonObject> l = r.get("city").isEmpty() ? all("spots") : where("spots", "city", r.get("city"));
			if (r.get("od").equals("gold")) l.sort((x, y) -> i(y, "gold") - i(x, "gold"));
			JsonArray out = new JsonArray();
			for (JsonElement e : r.page(l, 10)) {
				JsonObject o = e.getAsJsonObject();
				out.add(obj("cid", s(o, "cid"), "name", s(o, "name"), "c_cover", url("c" + s(o, "cid") + ".png"),
						"city", s(o, "city"), "gold", i(o, "gold")));
			}
			if (out.size() == 0) return ok(out);
			JsonObject rcd = obj("title", "", "event_id", "");
			for (JsonObject e : all("events")) {
				JsonObject es = spot(s(e, "cid"));
				if (PostApi.state(e).equals("1") && (r.get("city").isEmpty() || s(es, "city").equals(r.get("city"))))
					rcd = obj("title", s(e, "title"), "event_id", s(e, "event_id"));
			}
			return ok(obj("rcd_event", rcd, "cst_list", out));
		}
		case "custom/nlist": {
			String city = r.get("sltcity").isEmpty() ? r.get("city") : r.get("sltcity");
			List<JsonObject> l = city.isEmpty() ? all("spots") : where("spots", "city", city);
			return ok(r.page(near(r, l), 10));
		}
		case "custom/near": {
			String area = r.get("city"), type = r.get("type"), name = r.get("cstname");
			boolean known = one("spots", "city", area) != null, whole = r.get("dist").equals("all");
			double dist = whole ? 0 : Double.parseDouble(r.get("dist"));
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject o : all("spots")) {
				if (known ? !s(o, "city").equals(area)
						: whole ? !r.get("addr").isEmpty() && !s(o, "city").equals(r.get("addr")) : km(r, o) > dist) continue;
				if (!type.equals("0") && !type.equals(kind(o)) || !s(o, "name").contains(name)) continue;
				l.add(o);
			}
			return ok(obj("dtlst", r.page(near(r, l), 100)));
		}
		case "map/getcstlist": {
			JsonArray out = new JsonArray();
			for (JsonObject o : where("spots", "city", r.get("city")))
				out.add(obj("cid", i(o, "cid"), "name", s(o, "name"), "jd", Math.round(d(o, "jd") * 1e6), "wd",
						Math.round(d(o, "wd") * 1e6), "gone", marks(s(o, "cid"), "2"), "wantto", marks(s(o, "cid"), "1"),
						"going", marks(s(o, "cid"), "3")));
			return ok(out);
		}
		case "tiyanshi/index": {
			List<JsonObject> l = all("works");
			Collections.reverse(l);
			String oth = r.get("oth"), city = r.get("city"), type = r.get("type");
			for (Iterator<JsonObject> it = l.iterator(); it.hasNext();) {
				JsonObject w = it.next();
				if (oth.equals("我喜欢作品") ? one("votes", "id", s(w, "id"), "uid", r.get("uid")) == null
						: one("spots", "city", city) != null && !s(w, "city").equals(city)
								|| type.matches("游记|视频") && !s(w, "type").equals(type)) it.remove();
			}
			if (oth.equals("人气最高")) l.sort((x, y) -> i(y, "likenum") - i(x, "likenum"));
			if (oth.equals("最新发布")) l.sort((x, y) -> s(y, "ctime").compareTo(s(x, "ctime")));
			JsonArray out = new JsonArray();
			for (JsonElement w : r.page(l, 10)) out.add(work(w.getAsJsonObject()));
			return ok(out);
		}
		case "tiyanshi/info": {
			JsonObject w = one("works", "id", r.get("id"));
			if (w == null) return err("作品不存在");
			JsonObject o = work(w);
			o.addProperty("likenum", s(w, "likenum"));
			o.addProperty("intro", "<p>" + s(w, "intro") + "</p>");
			return ok(o);
		}
		}
		if (a.equals("custom/latest")) { // type: 1 去过, 2 想去, 3 途中
			String t = r.get("type"), m = t.equals("1") ? "2" : t.equals("2") ? "1" : t;
			List<JsonObject> l = m.matches("[123]") ? where("marks", "cid", cid, "type", m) : where("marks", "cid", cid);
			Collections.reverse(l);
			Set<String> seen = new HashSet<String>();
			l.removeIf(mk -> !seen.add(s(mk, "uid")));
			JsonArray out = new JsonArray();
			for (JsonElement e : r.page(l, 100)) {
				JsonObject mk = e.getAsJsonObject(), u = user(s(mk, "uid"));
				out.add(obj("uid", s(u, "uid"), "nickname", s(u, "nickname"), "u_cover", face(u), "type", s(mk, "type"),
						"ctime", s(mk, "ctime")));
			}
			return ok(out);
		}
		if (a.equals("tiyanshi/toupiao")) {
			JsonObject u = user(r.get("uid")), w = one("works", "id", r.get("id"));
			if (u == null || w == null) return err("作品不存在");
			if (one("votes", "id", r.get("id"), "uid", s(u, "uid")) != null) return err("您已经投过票了");
			add("votes", obj("id", r.get("id"), "uid", s(u, "uid")));
			inc(w, "likenum", 1);
			inc(u, "gold", 1);
			return ok(obj("success", true, "gold", "1"));
		}
		if (sp == null) return err("景区不存在");
		switch (a) {
		case "custom/index": {
			JsonObject t = one("tickets", "cid", cid), u = user(r.get("uid"));
			Set<String> hd = new LinkedHashSet<String>();
			for (JsonObject e : where("events", "cid", cid)) hd.addAll(PostApi.joined(s(e, "event_id")));
			return ok(obj("cst_name", s(sp, "name"), "vurl", url("c" + cid + ".3gp"), "tid",
					t == null ? "0" : s(t, "ticket_id"), "wantgo", marks(cid, "1"), "been", marks(cid, "2"), "onroad",
					marks(cid, "3"), "jd", s(sp, "jd"), "wd", s(sp, "wd"), "vid", cid, "is_custom",
					u != null && cid.equals(s(u, "cid")) ? "1" : "0", "c_cover", url("c" + cid + ".png"), "hd_user_list",
					PostApi.users(hd)));
		}
		case "custom/getweibo":
			return ok(obj("wblist", PostApi.items(r, where("posts", "cid", cid))));
		case "custom/info":
			return ok(obj("name", s(sp, "name"), "info", sp.has("info") ? s(sp, "info") : s(sp, "name") + "位于" + s(sp, "city") + "。",
					"jd", s(sp, "jd"), "wd", s(sp, "wd"), "c_cover", url("c" + cid + ".png")));
		case "custom/addbeen": case "custom/going": {
			JsonObject u = user(r.get("uid"));
			String type = a.endsWith("going") ? "3" : r.get("type");
			if (u == null) return err("用户不存在");
			if (!type.matches("[123]")) return err("类型有误");
			if (one("marks", "uid", s(u, "uid"), "cid", cid, "type", type) != null) return err("您已经标记过了");
			add("marks", obj("uid", s(u, "uid"), "cid", cid, "type", type, "ctime", now()));
			inc(u, "score", 2);
			inc(u, "gold", 1);
			return ok(obj("success", true, "score", "2", "gold", "1"));
		}
		}
		return err("未知接口");
	}

	/** Users who marked the spot: type 1 想去, 2 去过, 3 途中. */
	static int marks(String cid, String type) {
		return where("marks", "cid", cid, "type", type).size();
	}

	static String kind(JsonObject sp) {
		return sp.has("type") ? s(sp, "type") : "814";
	}

	static String province(JsonObject sp) {
		return sp.has("province") ? s(sp, "province") : s(sp, "city");
	}

	static double km(Req r, JsonObject sp) {
		return StubServer.km(Double.parseDouble(r.get("wd")), Double.parseDouble(r.get("jd")), d(sp, "wd"), d(sp, "jd"));
	}

	/** The spots as nearby rows (FujinEntity), nearest first; jd/wd in millionths of a degree. */
	static List<JsonObject> near(Req r, List<JsonObject> spots) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : spots) {
			String cid = s(o, "cid");
			l.add(obj("cid", cid, "name", s(o, "name"), "city", s(o, "city"), "type", kind(o), "c_cover",
					url("c" + cid + ".png"), "jd", String.valueOf(Math.round(d(o, "jd") * 1e6)), "wd",
					String.valueOf(Math.round(d(o, "wd") * 1e6)), "gone", marks(cid, "2"), "wantto", marks(cid, "1"),
					"going", marks(cid, "3"), "dist", String.format(Locale.ROOT, "%.1f", km(r, o))));
		}
		l.sort((x, y) -> Double.compare(d(x, "dist"), d(y, "dist")));
		return l;
	}

	static JsonObject work(JsonObject w) {
		boolean video = s(w, "type").equals("视频");
		return obj("id", s(w, "id"), "title", s(w, "title"), "author", s(user(s(w, "uid")), "nickname"), "uid",
				s(w, "uid"), "city", s(w, "city"), "type", s(w, "type"), "is_video", video ? 1 : 0, "likenum",
				i(w, "likenum"), "ctime", s(w, "ctime"), "cover", url("w" + s(w, "id") + ".png"), "vurl",
				video ? url("w" + s(w, "id") + ".3gp") : "");
	}
}
