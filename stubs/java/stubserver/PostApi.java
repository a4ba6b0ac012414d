// Stands in for the app server's /inter/weibo/ and /inter/event/ endpoints (posts, comments, likes, events).
package stubserver;

import java.util.*;

import com.google.gson.*;

import static stubserver.StubServer.*;

class PostApi {
	static JsonObject handle(Req r) {
		String a = r.module + "/" + r.action;
		switch (a) {
		case "event/detail": {
			JsonObject e = one("events", "event_id", r.get("etid"));
			if (e == null) return err("活动不存在");
			JsonObject o = event(e);
			o.addProperty("uid", s(e, "uid"));
			o.addProperty("info", s(e, "info"));
			o.add("ulist", users(joined(s(e, "event_id"))));
			return ok(o);
		}
		case "event/getwblist":
			return ok(obj("wblist", items(r, where("posts", "etid", r.get("etid")))));
		case "event/list": {
			List<JsonObject> l = new ArrayList<JsonObject>();
			String st = r.get("st");
			for (JsonObject e : all("events")) {
				if (r.p.containsKey("et")) { // SearchActyActivity: by name
					if (s(e, "title").contains(r.get("et"))) l.add(e);
				} else if (r.host.equals("www.travelguide.example")) { // PersonalActy: cid names the user; st 1 参加, 2 收藏
					String act = st.equals("1") ? "2" : st.equals("2") ? "1" : null;
					if (act == null ? !where("eventops", "etid", s(e, "event_id"), "uid", r.get("cid")).isEmpty()
							: one("eventops", "etid", s(e, "event_id"), "uid", r.get("cid"), "act", act) != null) l.add(e);
				} else if (s(e, "cid").equals(r.get("cid")) && (st.equals("0") || st.isEmpty() || st.equals(state(e)))) {
					l.add(e); // JingquHuodonglist: the spot's events; st 1 进行中, 2 未开始, 3 已结束
				}
			}
			JsonArray out = new JsonArray();
			for (JsonElement e : r.page(l, 10)) out.add(event(e.getAsJsonObject()));
			return ok(out);
		}
		}
		JsonObject u = user(r.get("uid"));
		if (u == null) return err("用户不存在");
		String uid = s(u, "uid");
		if (a.equals("event/optevent")) {
			JsonObject e = one("events", "event_id", r.get("etid"));
			String act = r.get("act");
			if (e == null || !act.matches("[12]")) return err("活动不存在");
			if (act.equals("2") && state(e).equals("3")) return err("活动已结束");
			if (one("eventops", "etid", r.get("etid"), "uid", uid, "act", act) != null)
				return err(act.equals("2") ? "您已经参加过了" : "您已经收藏过了");
			add("eventops", obj("etid", r.get("etid"), "uid", uid, "act", act));
			return ok(obj());
		}
		if (a.equals("weibo/publish")) {
			String text = r.get("content").trim();
			if (text.isEmpty() || text.length() > 140) return err("内容须为1到140字");
			JsonObject p = obj("id", nextId("posts", "id"), "uid", uid, "content", text, "ctime", now());
			// objid names an event only beside a cid; a home post sends objid alone.
			JsonObject e = r.get("cid").isEmpty() ? null : one("events", "event_id", r.get("objid"));
			if (e != null) p.addProperty("etid", s(e, "event_id"));
			if (spot(r.get("cid")) != null) p.addProperty("cid", r.get("cid"));
			byte[] f = r.files.get("publish_type_data");
			if (f != null) p.addProperty(r.get("publish_type").equals("3") ? "video" : "pic",
					store(f, r.get("publish_type").equals("3") ? ".3gp" : ".jpg"));
			add("posts", p);
			int score = f == null ? 2 : 5, gold = f == null ? 1 : 2;
			inc(u, "score", score);
			inc(u, "gold", gold);
			JsonObject rep = ok(obj("id", s(p, "id")));
			rep.addProperty("score", String.valueOf(score));
			rep.addProperty("gold", String.valueOf(gold));
			return rep;
		}
		JsonObject p = one("posts", "id", r.get(a.equals("weibo/addcmt") ? "weibo_id" : a.equals("weibo/addtranspond") ? "transpond_id" : "id"));
		if (p == null) return err("微博不存在");
		String pid = s(p, "id");
		switch (a) {
		case "weibo/ding":
			if (one("diggs", "id", pid, "uid", uid) != null) return err("您已经顶过了");
			add("diggs", obj("id", pid, "uid", uid));
			inc(p, "digg", 1);
			return ok(obj("num", i(p, "digg")));
		case "weibo/stow":
			if (one("stows", "id", pid, "uid", uid) != null) return err("已经收藏过了");
			add("stows", obj("id", pid, "uid", uid));
			return ok(obj());
		case "weibo/addcmt": {
			String text = r.get("comment_content").trim();
			if (text.isEmpty()) return err("评论内容不能为空");
			String reply = r.get("reply_comment_id");
			if (!reply.isEmpty() && one("comments", "comment_id", reply, "weibo_id", pid) == null) return err("评论不存在");
			JsonObject c = add("comments", obj("comment_id", nextId("comments", "comment_id"), "weibo_id", pid, "uid",
					uid, "content", text, "reply", reply));
			return ok(obj("comment_id", s(c, "comment_id")));
		}
		case "weibo/addtranspond": {
			JsonObject f = add("posts", obj("id", nextId("posts", "id"), "uid", uid, "content", r.get("content").trim(),
					"ctime", now(), "expend", p.has("expend") ? s(p, "expend") : pid));
			// The forward stays in its original's spot and event streams.
			for (String k : new String[] { "cid", "etid" }) if (p.has(k)) f.addProperty(k, s(p, k));
			inc(p, "transpond", 1);
			return ok(obj("id", s(f, "id")));
		}
		}
		return err("未知接口");
	}

	/** A page of post items, newest first. */
	static JsonArray items(Req r, List<JsonObject> posts) {
		Collections.reverse(posts);
		JsonArray out = new JsonArray();
		for (JsonElement p : r.page(posts, 10)) out.add(item(p.getAsJsonObject()));
		return out;
	}

	/** The post item the four post streams draw. */
	static JsonObject item(JsonObject p) {
		JsonArray cl = new JsonArray();
		for (JsonObject c : where("comments", "weibo_id", s(p, "id")))
			cl.add(obj("nickname", s(user(s(c, "uid")), "nickname"), "content", s(c, "content"), "weibo_id",
					s(p, "id"), "comment_id", s(c, "comment_id")));
		JsonObject o = media(obj("id", s(p, "id"), "uid", s(p, "uid"), "uname", s(user(s(p, "uid")), "nickname"),
				"uface", face(user(s(p, "uid"))), "content", s(p, "content"), "ctime", s(p, "ctime")), p);
		JsonObject orig = one("posts", "id", s(p, "expend"));
		o.add("expend", orig == null ? new JsonArray()
				: media(obj("uname", s(user(s(orig, "uid")), "nickname"), "content", s(orig, "content")), orig));
		o.addProperty("transpond", i(p, "transpond"));
		o.addProperty("comment", cl.size());
		o.addProperty("digg", i(p, "digg"));
		o.add("cmtlist", cl);
		return o;
	}

	static JsonObject media(JsonObject o, JsonObject p) {
		o.addProperty("picurl", url(s(p, "pic")));
		o.addProperty("picurl2", url(s(p, "pic")));
		o.addProperty("videourl", url(s(p, "video")));
		return o;
	}

	/** "1" 进行中, "2" 未开始, "3" 已结束. */
	static String state(JsonObject e) {
		String today = now().substring(0, 10);
		return today.compareTo(s(e, "stime")) < 0 ? "2" : today.compareTo(s(e, "etime")) > 0 ? "3" : "1";
	}

	static JsonObject event(JsonObject e) {
		JsonObject sp = spot(s(e, "cid"));
		String st = state(e);
		return obj("event_id", s(e, "event_id"), "title", s(e, "title"), "cid", s(e, "cid"), "cstname",
				sp == null ? "" : s(sp, "name"), "e_cover", url("e" + s(e, "event_id") + ".png"), "stime",
				s(e, "stime"), "etime", s(e, "etime"), "state", st, "statename",
				st.equals("1") ? "进行中" : st.equals("2") ? "未开始" : "已结束", "joinnum", joined(s(e, "event_id")).size());
	}

	static List<String> joined(String etid) {
		List<String> l = new ArrayList<String>();
		for (JsonObject o : where("eventops", "etid", etid, "act", "2")) l.add(s(o, "uid"));
		return l;
	}

	/** [{uid, u_cover}] for the given user ids. */
	static JsonArray users(Collection<String> uids) {
		JsonArray a = new JsonArray();
		for (String id : uids) a.add(obj("uid", id, "nickname", s(user(id), "nickname"), "u_cover", face(user(id))));
		return a;
	}
}
